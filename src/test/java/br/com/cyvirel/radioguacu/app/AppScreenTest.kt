/*
 * Robolectric UI tests that launch MainActivity against a TestCms server. Each test builds its
 * TestCms before launching, so the base URL property already points at that server. The screens
 * covered are the live screen, error recovery, paged news and podcast lists with their detail
 * pages, and a theme that survives a relaunch. scenario is closed after every test, so every test
 * has to assign it.
 */
package br.com.cyvirel.radioguacu.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import br.com.cyvirel.radioguacu.app.TestCms.Companion.RADIO
import br.com.cyvirel.radioguacu.app.TestCms.Companion.item
import br.com.cyvirel.radioguacu.app.TestCms.Companion.launch
import br.com.cyvirel.radioguacu.app.TestCms.Companion.page
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppScreenTest {
    /**
     * The rule starts no activity itself; each test launches MainActivity through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * lateinit: closeActivity throws if a test never assigns it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeActivity() = scenario.close()

    /**
     * Lazy lists compose only visible items, so off-screen text must be scrolled into the
     * composition before it can be found or clicked.
     */
    private fun scrollTo(text: String) {
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun liveScreenShowsStationNowPlayingScheduleAndTeam() {
        // Only the radio route exists, so every other request gets a 404.
        TestCms("api/radio-app.php" to RADIO)
        scenario = launch()
        compose.waitForText("Rádio Teste")
        compose.onNodeWithText("Manhã Teste").assertExists()
        compose.onNodeWithText("06:00–12:00").assertExists()
        scrollTo("Tarde Teste")
        // The RADIO "dias" value [1,2] appears as "Seg, Ter", followed by the inicio–fim range.
        compose.onNodeWithText("Seg, Ter · 12:00–18:00").assertExists()
        scrollTo("Bruno Reis")
        compose.onNodeWithText("Locutor").assertExists()
        // Scrolls to the last text of the screen before checking the permission request.
        scrollTo("Por: Nordvale Labs")
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // The activity asked for exactly one permission, POST_NOTIFICATIONS, in its last
            // request.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        }
    }

    @Test
    fun failingApiShowsErrorCardAndRefreshLoadsAgain() {
        // The "HTTP 500" body makes TestCms reply with status 500, and the app shows "Falha HTTP
        // 500 em " followed by the URL.
        val cms = TestCms("api/radio-app.php" to "HTTP 500")
        scenario = launch()
        compose.waitForText("Falha HTTP 500 em ", substring = true)
        // routes is mutable, so the next refresh succeeds without a new server.
        cms.routes["api/radio-app.php"] = RADIO
        compose.onNodeWithContentDescription("Atualizar").performClick()
        compose.waitForText("Rádio Teste")
        compose.onAllNodesWithText("Falha HTTP", substring = true).assertCountEquals(0)
    }

    @Test
    fun newsListLoadsNextPageAndOpensDetail() {
        // Routes keyed by path plus query keep page 1 and page 2 apart; the detail route is keyed
        // by slug.
        TestCms(
            "api/noticias.php?page=1&limit=20&exclude_destaque=0" to page("noticias", true, item(1, "a", "Primeira"), item(2, "b", "Segunda")),
            "api/noticias.php?page=2&limit=20&exclude_destaque=0" to page("noticias", false, item(3, "c", "Terceira")),
            "api/noticia.php?slug=c" to """{"success":true,"noticia":{"id":3,"titulo":"Terceira","autor_nome":"Ana",
                "conteudo":"<p>Corpo <b>em negrito</b></p>","fonte":"Agência"}}"""
        )
        scenario = launch()
        compose.onNodeWithText("Notícias").performClick()
        compose.waitForText("Segunda")
        compose.waitForText("Terceira")
        scrollTo("Terceira")
        compose.onNodeWithText("Terceira").performClick()
        // The HTML conteudo is shown as plain text, with the tags stripped.
        compose.waitForText("Corpo em negrito", substring = true)
        compose.onNodeWithText("Fonte: Agência").assertExists()
    }

    @Test
    fun podcastListLoadsNextPageAndDetailPlays() {
        TestCms(
            "api/audios.php?type=all&page=1&limit=20" to page("audios", true, item(1, "p1", "Episódio 1")),
            "api/audios.php?type=all&page=2&limit=20" to page("audios", false, item(2, "p2", "Episódio 2")),
            "api/audio.php?slug=p2" to """{"success":true,"audio":{"id":2,"titulo":"Episódio 2","apresentador":"Carlos",
                "duracao":754,"audio_url":"audios/ep2.mp3","descricao":"Sobre o tema"}}"""
        )
        scenario = launch()
        compose.onNodeWithText("Podcasts").performClick()
        compose.waitForText("Episódio 1")
        // duracao 754 s becomes 12:34 (12 × 60 + 34), followed by tempo_relativo.
        compose.onAllNodesWithText("12:34 · há 2 horas").onFirst().assertExists()
        compose.waitForText("Episódio 2")
        scrollTo("Episódio 2")
        compose.onNodeWithText("Episódio 2").performClick()
        compose.waitForText("Sobre o tema")
        compose.onNodeWithText("Ouvir").performClick()
        // Ouvir starts RadioPlaybackService; Robolectric only records the started intent and does
        // not run the service.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val started = shadowOf(app).nextStartedService
        // The relative audio_url "audios/ep2.mp3" is resolved under /publico/uploads/.
        assertTrue(started.getStringExtra("url")!!.endsWith("/publico/uploads/audios/ep2.mp3"))
        assertEquals("Episódio 2", started.getStringExtra("title"))
    }

    @Test
    fun chosenThemeIsRestoredInANewActivity() {
        // With no routes, every request gets a 404, which the theme setting does not depend on.
        TestCms()
        scenario = launch()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Escuro").performClick()
        // Relaunching shows the choice is stored outside the activity.
        scenario.close()
        scenario = launch()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Escuro").assertIsSelected()
    }
}
