/*
 * Each command reaches onStartCommand as an intent and is routed to startStream, toggle or
 * applyVolume. These change the single MediaPlayer held in player and then write a new
 * PlaybackUiState through publish, which copies the store's current value, so fields a change does
 * not name are kept. toggle only acts once startStream has loaded a player. Volume lives in the
 * store and is read again when a stream starts, so a level set earlier carries over to the next
 * player. Any failure while preparing or playing goes through fail, which releases the player and
 * removes the foreground notification.
 */
package br.com.cyvirel.radioguacu.app.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Plays one stream at a time with the platform MediaPlayer, driven by intents from the companion
 * calls, and publishes every change to PlaybackStateStore. It stays in the foreground with one
 * ongoing notification while a stream is loaded, so playback goes on with the screen off.
 */
class RadioPlaybackService : Service() {

    /**
     * The only player; null means nothing is loaded, which makes onStartCommand stop the service
     * and toggle ignore the command.
     */
    private var player: MediaPlayer? = null

    /**
     * Binding is refused, so callers reach the service only through the companion's intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An unknown or missing action changes nothing. Missing string extras become empty strings
        // through orEmpty.
        when (intent?.action) {
            ACTION_PLAY -> startStream(
                intent.getStringExtra(EXTRA_URL).orEmpty(),
                intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                intent.getStringExtra(EXTRA_SUBTITLE).orEmpty()
            )
            ACTION_TOGGLE -> toggle()
            // A missing volume extra defaults to full volume, 1.0; applyVolume clamps whatever
            // arrives.
            ACTION_VOLUME -> applyVolume(intent.getFloatExtra(EXTRA_VOLUME, 1.0f))
        }
        // Toggle and volume also reach a service that has nothing loaded; it does not linger.
        if (player == null) stopSelf(startId)
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    private fun startStream(url: String, title: String, subtitle: String) {
        // Releasing first makes a second play replace the current stream instead of running two
        // players side by side.
        releasePlayer()
        // The volume is read before the store is overwritten, because the fresh PlaybackUiState
        // below gives every field it does not pass its default value.
        val volume = PlaybackStateStore.state.value.volume
        PlaybackStateStore.update(
            PlaybackUiState(currentUrl = url, title = title, subtitle = subtitle, isBuffering = true, volume = volume)
        )
        // The companion's play uses startForegroundService, and Android requires startForeground
        // soon after that call.
        startInForeground(title, subtitle)

        val mediaPlayer = MediaPlayer()
        // Stored before preparing so that fail, toggle and onDestroy can reach it.
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        mediaPlayer.setVolume(volume, volume)
        // This runs once prepareAsync finishes, and only then does the state move from buffering
        // to playing.
        mediaPlayer.setOnPreparedListener {
            it.start()
            publish { copy(isPlaying = true, isBuffering = false) }
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        mediaPlayer.setOnErrorListener { _, _, _ ->
            fail()
            true
        }
        // Exceptions thrown by setDataSource or prepareAsync go to fail instead of escaping
        // onStartCommand.
        runCatching {
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        }.onFailure { fail() }
    }

    private fun toggle() {
        val mediaPlayer = player ?: return
        val state = PlaybackStateStore.state.value
        // The choice rests on the stored state. Playing pauses. Paused resumes. While buffering
        // nothing happens, because calling start before preparation ends is an illegal MediaPlayer
        // state.
        if (state.isPlaying) {
            mediaPlayer.pause()
            publish { copy(isPlaying = false) }
        } else if (!state.isBuffering) {
            mediaPlayer.start()
            publish { copy(isPlaying = true) }
        }
    }

    private fun applyVolume(value: Float) {
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0. The value is published even with no
        // player, so startStream picks it up later.
        val volume = value.coerceIn(0f, 1f)
        player?.setVolume(volume, volume)
        publish { copy(volume = volume) }
    }

    private fun fail() {
        releasePlayer()
        publish {
            copy(
                isPlaying = false,
                isBuffering = false,
                hasError = true,
                errorMessage = "Não foi possível reproduzir o áudio."
            )
        }
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun startInForeground(title: String, subtitle: String) {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // keeps the existing one, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reprodução", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setOngoing(true)
            .build()
        // ServiceCompat passes the media-playback type only on platform versions that accept a
        // foreground service type.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
    }

    /**
     * The lambda runs with the current state as its receiver, so callers write only copy(...) with
     * the fields that change.
     */
    private fun publish(change: PlaybackUiState.() -> PlaybackUiState) {
        PlaybackStateStore.update(PlaybackStateStore.state.value.change())
    }

    /**
     * Clearing the field keeps later calls away from a released player. With nothing loaded, this
     * does nothing.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onDestroy() {
        releasePlayer()
        // Clears the playing and buffering flags so observers of the store do not keep showing a
        // stream that is gone.
        publish { copy(isPlaying = false, isBuffering = false) }
        super.onDestroy()
    }

    companion object {
        private const val ACTION_PLAY = "br.com.cyvirel.radioguacu.app.player.PLAY"
        private const val ACTION_TOGGLE = "br.com.cyvirel.radioguacu.app.player.TOGGLE"
        private const val ACTION_VOLUME = "br.com.cyvirel.radioguacu.app.player.VOLUME"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SUBTITLE = "subtitle"
        private const val EXTRA_VOLUME = "volume"
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1

        /**
         * Only play uses startForegroundService, and it is paired with startInForeground. toggle
         * and setVolume use plain startService and never promote the service.
         */
        fun play(context: Context, url: String, title: String, subtitle: String) {
            ContextCompat.startForegroundService(
                context,
                intent(context, ACTION_PLAY)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_SUBTITLE, subtitle)
            )
        }

        fun toggle(context: Context) {
            context.startService(intent(context, ACTION_TOGGLE))
        }

        fun setVolume(context: Context, volume: Float) {
            context.startService(intent(context, ACTION_VOLUME).putExtra(EXTRA_VOLUME, volume))
        }

        /**
         * An explicit intent aimed at this class, carrying the action that onStartCommand switches
         * on.
         */
        private fun intent(context: Context, action: String): Intent =
            Intent(context, RadioPlaybackService::class.java).setAction(action)
    }
}
