/*
 * Drives RadioPlaybackService by hand under Robolectric. Intents that the app or the companion
 * start are recorded by Robolectric, and deliverStartedIntents passes them to one service instance
 * and runs the main looper so the shadow player finishes preparing. PlaybackStateStore is shared
 * across the process, so reset puts it back to its defaults. The stream URL needs registered media
 * info before it can be played.
 */
package br.com.cyvirel.radioguacu.app

import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import br.com.cyvirel.radioguacu.app.TestCms.Companion.RADIO
import br.com.cyvirel.radioguacu.app.player.PlaybackStateStore
import br.com.cyvirel.radioguacu.app.player.PlaybackUiState
import br.com.cyvirel.radioguacu.app.player.RadioPlaybackService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PlaybackServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built and created once per test, since JUnit makes a new instance for each test.
     */
    private val service = Robolectric.buildService(RadioPlaybackService::class.java).create()
    private val streamUrl = "http://127.0.0.1:9/live.mp3"
    /**
     * Each delivered intent gets a new start id, as the system gives one to every start.
     */
    private var startId = 1

    @After
    fun reset() {
        service.destroy()
        PlaybackStateStore.update(PlaybackUiState())
    }

    /** Hands the intents that the app started on to the service, as Android would. */
    private fun deliverStartedIntents() {
        while (true) {
            // nextStartedService removes the intent it returns and gives null once the queue is
            // empty.
            val intent = shadowOf(app).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, startId++)
        }
        // One second of looper time is longer than the 100 ms preparation delay, so the prepared
        // listener has run by the time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test
    fun liveScreenPlaysPausesResumesAndSetsVolume() {
        // MediaInfo(60_000, 100): a 60 s duration with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), ShadowMediaPlayer.MediaInfo(60_000, 100))
        TestCms("api/radio-app.php" to RADIO)
        TestCms.launch().use {
            compose.waitForText("Rádio Teste")
            // RADIO's stream_url is the same as streamUrl.
            compose.onNodeWithText("Ouvir ao vivo").performClick()
            deliverStartedIntents()
            val playing = PlaybackStateStore.state.value
            assertEquals(streamUrl, playing.currentUrl)
            assertEquals("Rádio Teste", playing.title)
            assertTrue(playing.isPlaying)
            assertFalse(playing.isBuffering)
            assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached)

            // The label can appear on more than one node, so the first match is clicked.
            compose.onAllNodesWithText("Pausar").onFirst().performClick()
            deliverStartedIntents()
            assertFalse(PlaybackStateStore.state.value.isPlaying)
            compose.onAllNodesWithText("Continuar").onFirst().performClick()
            deliverStartedIntents()
            assertTrue(PlaybackStateStore.state.value.isPlaying)

            // The volume slider is the node that offers SetProgress; 0.25 reaches applyVolume
            // through the setVolume intent.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
            deliverStartedIntents()
            assertEquals(0.25f, PlaybackStateStore.state.value.volume, 0.01f)
        }
    }

    @Test
    fun playerErrorEndsPlaybackWithMessage() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), ShadowMediaPlayer.MediaInfo(60_000, 100))
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of the player that the service creates.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        // Starts the service through the companion, with no UI involved.
        RadioPlaybackService.play(app, streamUrl, "Rádio Teste", "Ao vivo")
        deliverStartedIntents()
        // Triggers the error listener, which runs fail.
        player!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        val state = PlaybackStateStore.state.value
        assertTrue(state.hasError)
        assertEquals("Não foi possível reproduzir o áudio.", state.errorMessage)
        assertFalse(state.isPlaying || state.isBuffering)
    }
}
