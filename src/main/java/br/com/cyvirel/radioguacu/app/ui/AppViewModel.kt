/*
 * Holds the screen state for the live radio, the paged news and podcast lists, their detail pages,
 * push notification settings and the theme, each exposed as a read-only StateFlow backed by a
 * private MutableStateFlow. Each loader launches in viewModelScope, sets a loading flag, calls
 * RadioApiClient inside runCatching, and then replaces the state with the result or an error
 * message. Construction starts a live fetch and a silent refresh every 30 seconds. initializeApp
 * must be called with a Context to load the saved theme and start push setup, which reads the
 * remote config before it initializes Firebase and syncs the device registration. The push flags
 * from that config are shared by initializePush, setPushEnabled and syncPush, while playback
 * commands go to RadioPlaybackService.
 */
package br.com.cyvirel.radioguacu.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyvirel.radioguacu.app.data.FcmPublicConfig
import br.com.cyvirel.radioguacu.app.data.RadioApiClient
import br.com.cyvirel.radioguacu.app.player.PlaybackStateStore
import br.com.cyvirel.radioguacu.app.player.PlaybackUiState
import br.com.cyvirel.radioguacu.app.player.RadioPlaybackService
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel : ViewModel() {
    /**
     * The base URL comes from a system property, with a built-in default when the property is
     * absent.
     */
    internal val api = RadioApiClient(System.getProperty("radioguacu.api.baseUrl", "https://station.example/"))

    private val _liveState = MutableStateFlow(LiveUiState())
    val liveState: StateFlow<LiveUiState> = _liveState.asStateFlow()

    private val _newsState = MutableStateFlow(NewsUiState())
    val newsState: StateFlow<NewsUiState> = _newsState.asStateFlow()

    private val _podcastsState = MutableStateFlow(PodcastsUiState())
    val podcastsState: StateFlow<PodcastsUiState> = _podcastsState.asStateFlow()

    private val _newsDetailState = MutableStateFlow(NewsDetailUiState())
    val newsDetailState: StateFlow<NewsDetailUiState> = _newsDetailState.asStateFlow()

    private val _podcastDetailState = MutableStateFlow(PodcastDetailUiState())
    val podcastDetailState: StateFlow<PodcastDetailUiState> = _podcastDetailState.asStateFlow()

    private val _pushState = MutableStateFlow(PushUiState())
    val pushState: StateFlow<PushUiState> = _pushState.asStateFlow()

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * This flow comes from PlaybackStateStore and is only passed through here, so nothing in this
     * class writes to it.
     */
    val playbackState: StateFlow<PlaybackUiState> = PlaybackStateStore.state

    /**
     * These one-shot guards make the initialize calls take effect once per view model instance, so
     * a repeated call from a recreated screen returns early.
     */
    private var pushInitialized = false
    private var themeInitialized = false
    private var appInitialized = false

    /**
     * These are the defaults until the remote config arrives: permitted is true but configured is
     * false, so the effective push state stays off.
     */
    private var pushPermittedByCms = true
    private var pushConfiguredByCms = false
    private var remoteFcmConfig: FcmPublicConfig? = null

    /**
     * The first fetch runs visibly with a loading flag, and the loop after it refreshes silently.
     */
    init {
        refreshLive()
        startAutoRefreshNowPlaying()
    }

    /**
     * Only the live data is refreshed here; news and podcasts reload through their own refresh
     * calls.
     */
    fun refreshAll() {
        refreshLive()
    }

    /**
     * The guard is set before the theme and push steps, so push setup is attempted only once even
     * if it later fails.
     */
    fun initializeApp(context: Context) {
        if (appInitialized) return
        appInitialized = true
        initializeTheme(context)
        initializePush(context)
    }

    private fun initializeTheme(context: Context) {
        if (themeInitialized) return
        themeInitialized = true
        // A null value means nothing was saved, and ThemeMode.fromPref decides what that maps to.
        val saved = prefs(context).getString(PREF_THEME_MODE, null)
        _themeMode.value = ThemeMode.fromPref(saved)
    }

    fun setThemeMode(context: Context, mode: ThemeMode) {
        // apply() writes to disk asynchronously, while the flow updates at once so the UI switches
        // immediately.
        prefs(context).edit().putString(PREF_THEME_MODE, mode.prefValue).apply()
        _themeMode.value = mode
    }

    /**
     * In silent mode isLoading and errorMessage are left untouched, so the periodic refresh shows
     * no spinner. Success replaces the whole state and clears any old error, while failure keeps
     * the previous snapshot.
     */
    fun refreshLive(silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) {
                _liveState.value = _liveState.value.copy(isLoading = true, errorMessage = "")
            }
            runCatching { api.fetchRadioSnapshot() }
                .onSuccess { snapshot ->
                    _liveState.value = LiveUiState(isLoading = false, snapshot = snapshot, errorMessage = "")
                }
                .onFailure { error ->
                    _liveState.value = _liveState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Não foi possível carregar o player ao vivo."
                    )
                }
        }
    }

    /**
     * Paging resets before page 1 is fetched. Setting hasMore to false while loading also makes
     * loadMoreNews return early.
     */
    fun refreshNews() {
        viewModelScope.launch {
            _newsState.value = _newsState.value.copy(
                isLoading = true,
                errorMessage = "",
                hasMore = false,
                isLoadingMore = false,
                nextPage = 1
            )
            // After page 1 succeeds, nextPage becomes 2. On failure the previously loaded noticias
            // are kept and only the error is shown.
            runCatching { api.fetchNews(page = 1, limit = 20) }
                .onSuccess { result ->
                    _newsState.value = NewsUiState(
                        isLoading = false,
                        noticias = result.items,
                        errorMessage = "",
                        hasMore = result.hasMore,
                        nextPage = 2
                    )
                }
                .onFailure { error ->
                    _newsState.value = _newsState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Não foi possível carregar as notícias."
                    )
                }
        }
    }

    /**
     * The state is captured before the launch. For example, with isLoading false, isLoadingMore
     * false, hasMore true and nextPage 3, this fetches page 3 and then sets nextPage to 4.
     */
    fun loadMoreNews() {
        val currentState = _newsState.value
        if (currentState.isLoading || currentState.isLoadingMore || !currentState.hasMore) return

        viewModelScope.launch {
            _newsState.value = currentState.copy(isLoadingMore = true, errorMessage = "")

            runCatching { api.fetchNews(page = currentState.nextPage, limit = 20) }
                .onSuccess { result ->
                    val latest = _newsState.value
                    // A refresh restarted the paging meanwhile, so this page belongs to the old list.
                    if (latest.nextPage != currentState.nextPage) return@onSuccess
                    // distinctBy keeps the first item for each id, so an item returned on both the
                    // old and new page appears once in its original position.
                    val merged = (latest.noticias + result.items)
                        .distinctBy { it.id }

                    _newsState.value = latest.copy(
                        isLoadingMore = false,
                        noticias = merged,
                        hasMore = result.hasMore,
                        nextPage = currentState.nextPage + 1
                    )
                }
                .onFailure { error ->
                    val latest = _newsState.value
                    // On failure, hasMore and nextPage are left as they were, so calling again
                    // retries the same page.
                    _newsState.value = latest.copy(
                        isLoadingMore = false,
                        errorMessage = error.message ?: "Falha ao carregar mais notícias."
                    )
                }
        }
    }

    /**
     * This mirrors refreshNews; the second argument, "all", is passed positionally to
     * fetchPodcasts.
     */
    fun refreshPodcasts() {
        viewModelScope.launch {
            _podcastsState.value = _podcastsState.value.copy(
                isLoading = true,
                errorMessage = "",
                hasMore = false,
                isLoadingMore = false,
                nextPage = 1
            )
            runCatching { api.fetchPodcasts(page = 1, "all", limit = 20) }
                .onSuccess { result ->
                    _podcastsState.value = PodcastsUiState(
                        isLoading = false,
                        podcasts = result.items,
                        errorMessage = "",
                        hasMore = result.hasMore,
                        nextPage = 2
                    )
                }
                .onFailure { error ->
                    _podcastsState.value = _podcastsState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Não foi possível carregar podcasts e entrevistas."
                    )
                }
        }
    }

    /**
     * This follows the same guard, stale-page check, merge and retry rules as loadMoreNews,
     * applied to the podcast list.
     */
    fun loadMorePodcasts() {
        val currentState = _podcastsState.value
        if (currentState.isLoading || currentState.isLoadingMore || !currentState.hasMore) return

        viewModelScope.launch {
            _podcastsState.value = currentState.copy(isLoadingMore = true, errorMessage = "")

            runCatching { api.fetchPodcasts(page = currentState.nextPage, "all", limit = 20) }
                .onSuccess { result ->
                    val latest = _podcastsState.value
                    // A refresh restarted the paging meanwhile, so this page belongs to the old list.
                    if (latest.nextPage != currentState.nextPage) return@onSuccess
                    val merged = (latest.podcasts + result.items)
                        .distinctBy { it.id }

                    _podcastsState.value = latest.copy(
                        isLoadingMore = false,
                        podcasts = merged,
                        hasMore = result.hasMore,
                        nextPage = currentState.nextPage + 1
                    )
                }
                .onFailure { error ->
                    val latest = _podcastsState.value
                    _podcastsState.value = latest.copy(
                        isLoadingMore = false,
                        errorMessage = error.message ?: "Falha ao carregar mais podcasts."
                    )
                }
        }
    }

    fun loadNewsDetail(slug: String, force: Boolean = false) {
        // Trimming makes "abc " and "abc" the same slug for both the cache check and the request.
        val normalizedSlug = slug.trim()
        // A blank slug produces an error state with no network call.
        if (normalizedSlug.isBlank()) {
            _newsDetailState.value = NewsDetailUiState(
                isLoading = false,
                slug = "",
                noticia = null,
                errorMessage = "Notícia inválida."
            )
            return
        }

        val current = _newsDetailState.value
        // The fetch is skipped when the same slug is already loaded without error, unless force is
        // set. A failed load leaves noticia null, so the next call retries.
        if (!force && current.slug == normalizedSlug && current.noticia != null && current.errorMessage.isBlank()) {
            return
        }

        viewModelScope.launch {
            // noticia is cleared before the fetch, so a previous article is never shown under the
            // new slug.
            _newsDetailState.value = NewsDetailUiState(
                isLoading = true,
                slug = normalizedSlug,
                noticia = null,
                errorMessage = ""
            )

            runCatching { api.fetchNewsDetail(normalizedSlug) }
                .onSuccess { detail ->
                    _newsDetailState.value = NewsDetailUiState(
                        isLoading = false,
                        slug = normalizedSlug,
                        noticia = detail,
                        errorMessage = ""
                    )
                }
                .onFailure { error ->
                    _newsDetailState.value = NewsDetailUiState(
                        isLoading = false,
                        slug = normalizedSlug,
                        noticia = null,
                        errorMessage = error.message ?: "Não foi possível carregar esta notícia."
                    )
                }
        }
    }

    /**
     * This follows the same trimming, blank-slug and cache rules as loadNewsDetail, applied to
     * podcasts.
     */
    fun loadPodcastDetail(slug: String, force: Boolean = false) {
        val normalizedSlug = slug.trim()
        if (normalizedSlug.isBlank()) {
            _podcastDetailState.value = PodcastDetailUiState(
                isLoading = false,
                slug = "",
                podcast = null,
                errorMessage = "Podcast inválido."
            )
            return
        }

        val current = _podcastDetailState.value
        if (!force && current.slug == normalizedSlug && current.podcast != null && current.errorMessage.isBlank()) {
            return
        }

        viewModelScope.launch {
            // The old podcast is cleared while loading, so the screen never pairs a new slug with
            // earlier content.
            _podcastDetailState.value = PodcastDetailUiState(
                isLoading = true,
                slug = normalizedSlug,
                podcast = null,
                errorMessage = ""
            )

            runCatching { api.fetchPodcastDetail(normalizedSlug) }
                .onSuccess { detail ->
                    _podcastDetailState.value = PodcastDetailUiState(
                        isLoading = false,
                        slug = normalizedSlug,
                        podcast = detail,
                        errorMessage = ""
                    )
                }
                .onFailure { error ->
                    _podcastDetailState.value = PodcastDetailUiState(
                        isLoading = false,
                        slug = normalizedSlug,
                        podcast = null,
                        errorMessage = error.message ?: "Não foi possível carregar este conteúdo."
                    )
                }
        }
    }

    /**
     * The guard is set before the coroutine starts, so a second call during setup does nothing.
     */
    fun initializePush(context: Context) {
        if (pushInitialized) return
        pushInitialized = true

        viewModelScope.launch {
            val appPrefs = prefs(context)
            // The user's saved choice defaults to true when nothing has been stored.
            val enabled = appPrefs.getBoolean(PREF_PUSH_ENABLED, true)

            // The remote config decides whether push is allowed. If the fetch fails, the defaults
            // stay: permitted is true and configured is false, so push is shown off while the saved
            // choice is kept. Firebase can still start from the local build config.
            val configLoaded = runCatching { api.fetchAppConfig() }
                .onSuccess { config ->
                    pushPermittedByCms = config.push.enabled
                    // The FCM config is kept only when the CMS marks push as configured; otherwise
                    // Firebase falls back to the build config.
                    pushConfiguredByCms = config.push.configured
                    remoteFcmConfig = if (config.push.configured) config.push.fcm else null
                }
                .onFailure {
                    // Se falhar carregar configuração remota, continua com fallback local/build.
                }
                .isSuccess

            // This runs whether or not the config loaded, so remoteFcmConfig may be null here.
            ensureFirebaseInitialized(context, remoteFcmConfig)

            // For example, saved true, CMS enabled true and configured false gives effective
            // false. Because the config loaded and the value differs, the stored preference is
            // rewritten to false. When the fetch failed, the stored choice is left unchanged.
            val effectiveEnabled = enabled && pushPermittedByCms && pushConfiguredByCms
            if (configLoaded && effectiveEnabled != enabled) {
                appPrefs.edit().putBoolean(PREF_PUSH_ENABLED, effectiveEnabled).apply()
            }

            // permitted in the UI state combines both CMS flags into one value.
            _pushState.value = _pushState.value.copy(
                enabled = effectiveEnabled,
                permitted = pushPermittedByCms && pushConfiguredByCms,
                configured = pushConfiguredByCms,
                message = ""
            )
            // This also runs when push ends up off, and in that case it unregisters any saved
            // token.
            syncPush(context, effectiveEnabled)
        }
    }

    fun playLive(context: Context, url: String, title: String, subtitle: String) {
        // A blank URL is ignored. The application context is passed so the service call does not
        // keep a screen's Context alive.
        if (url.isBlank()) return
        RadioPlaybackService.play(
            context = context.applicationContext,
            url = url,
            title = title.ifBlank { "Estação Exemplo" },
            subtitle = subtitle.ifBlank { "Ao vivo" }
        )
    }

    /**
     * This matches playLive except for the default subtitle used when none is given.
     */
    fun playPodcast(context: Context, url: String, title: String, subtitle: String) {
        if (url.isBlank()) return
        RadioPlaybackService.play(
            context = context.applicationContext,
            url = url,
            title = title.ifBlank { "Estação Exemplo" },
            subtitle = subtitle.ifBlank { "Podcast" }
        )
    }

    /**
     * Toggle and volume changes go straight to the service with no local state change; the UI sees
     * their effect through playbackState.
     */
    fun togglePlayback(context: Context) {
        RadioPlaybackService.toggle(context.applicationContext)
    }

    fun setPlaybackVolume(context: Context, volume: Float) {
        RadioPlaybackService.setVolume(context.applicationContext, volume)
    }

    fun setPushEnabled(context: Context, enabled: Boolean) {
        // Enabling is refused while the CMS disallows push: the state is forced off with a message
        // and the preference is not written. Disabling is always allowed and persisted.
        if (enabled && (!pushPermittedByCms || !pushConfiguredByCms)) {
            _pushState.value = _pushState.value.copy(
                enabled = false,
                permitted = pushPermittedByCms && pushConfiguredByCms,
                configured = pushConfiguredByCms,
                message = "Notificações desativadas no CMS."
            )
            return
        }

        prefs(context).edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply()
        _pushState.value = _pushState.value.copy(
            enabled = enabled,
            permitted = pushPermittedByCms && pushConfiguredByCms,
            configured = pushConfiguredByCms
        )
        syncPush(context, enabled)
    }

    /**
     * Each call launches its own coroutine, so overlapping toggles can leave more than one sync in
     * flight.
     */
    private fun syncPush(context: Context, enabled: Boolean) {
        viewModelScope.launch {
            _pushState.value = _pushState.value.copy(syncing = true, message = "")
            val syncResult = runCatching {
                val appPrefs = prefs(context)
                // Disabling unregisters the saved token when one exists; the token itself stays in
                // preferences.
                if (!enabled) {
                    val savedToken = appPrefs.getString(PREF_PUSH_TOKEN, "") ?: ""
                    if (savedToken.isNotBlank()) {
                        api.unregisterPushDevice(savedToken)
                    }
                    return@runCatching
                }

                // The CMS flags are checked again because they may have changed since the caller
                // checked them.
                if (!pushPermittedByCms || !pushConfiguredByCms) {
                    throw IllegalStateException("Notificações desativadas no CMS.")
                }

                ensureFirebaseInitialized(context, remoteFcmConfig)
                // When neither the remote nor the build config could start Firebase, no app exists
                // and this step fails with a message.
                if (FirebaseApp.getApps(context).isEmpty()) {
                    throw IllegalStateException("Push não configurado no app (FCM).")
                }

                val token = getFcmToken()
                // Push was switched off while the token was awaited; that later sync has the say.
                if (!_pushState.value.enabled) return@runCatching
                // A blank token comes from the failure path of getFcmToken, which resumes with an
                // empty string instead of throwing.
                if (token.isBlank()) {
                    throw IllegalStateException("Token FCM vazio.")
                }
                // The token is saved before registration, so a later disable can still unregister
                // it even if registration fails.
                appPrefs.edit().putString(PREF_PUSH_TOKEN, token).apply()

                // These send values such as a language tag like "pt-BR" and a timezone id like
                // "America/Sao_Paulo".
                val locale = Locale.getDefault().toLanguageTag()
                val timezone = TimeZone.getDefault().id
                api.registerPushDevice(
                    token = token,
                    platform = "android",
                    language = locale,
                    timezone = timezone,
                    appVersion = "1.0.0",
                    pushEnabled = true
                )
            }

            // Any exception thrown inside the block becomes the push message, and syncing is
            // cleared on both paths.
            syncResult
                .onSuccess {
                    _pushState.value = _pushState.value.copy(syncing = false, message = "")
                }
                .onFailure { error ->
                    _pushState.value = _pushState.value.copy(
                        syncing = false,
                        message = error.message ?: "Falha ao sincronizar notificações push."
                    )
                }
        }
    }

    /**
     * The function returns early once any FirebaseApp exists, so the first config used wins for
     * the rest of the process.
     */
    private fun ensureFirebaseInitialized(context: Context, config: FcmPublicConfig?) {
        val appContext = context.applicationContext
        if (FirebaseApp.getApps(appContext).isNotEmpty()) return

        // The remote config is preferred, then the build config. If neither is available the
        // function returns without initializing Firebase.
        val fcm = config ?: buildConfigFcmOrNull() ?: return
        val options = FirebaseOptions.Builder()
            .setApplicationId(fcm.appId)
            .setProjectId(fcm.projectId)
            .setApiKey(fcm.apiKey)
            .setGcmSenderId(fcm.senderId)
            .build()

        FirebaseApp.initializeApp(appContext, options)
    }

    /**
     * Returns a config only when all four values are non-blank; otherwise it returns null so the
     * caller skips initialization.
     */
    private fun buildConfigFcmOrNull(): FcmPublicConfig? {
        val projectId = ""
        val appId = ""
        val apiKey = ""
        val senderId = ""

        if (projectId.isBlank() || appId.isBlank() || apiKey.isBlank() || senderId.isBlank()) {
            return null
        }

        return FcmPublicConfig(
            projectId = projectId,
            appId = appId,
            apiKey = apiKey,
            senderId = senderId
        )
    }

    /**
     * Wraps the Firebase Task in a suspend call. A failure resumes with an empty string rather
     * than an exception, and the isActive checks avoid resuming a continuation that was already
     * cancelled.
     */
    private suspend fun getFcmToken(): String {
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (continuation.isActive) continuation.resume(token)
                }
                .addOnFailureListener {
                    if (continuation.isActive) continuation.resume("")
                }
        }
    }

    /**
     * Every read and write uses this one private preferences file through the application context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    private fun startAutoRefreshNowPlaying() {
        viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the loop does not repeat the fetch already started in
                // init.
                delay(30_000L)
                // Each tick launches a separate silent refresh. The loop ends when viewModelScope
                // is cancelled as the view model is cleared.
                refreshLive(silent = true)
            }
        }
    }

    companion object {
        /**
         * These keys identify the stored values, so renaming any of them loses the settings
         * already saved on a device.
         */
        private const val PREF_FILE = "radio_cristalina_app"
        private const val PREF_PUSH_ENABLED = "push_enabled"
        private const val PREF_PUSH_TOKEN = "push_token"
        private const val PREF_THEME_MODE = "theme_mode"
    }
}
