package br.com.cyvirel.radioguacu.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import br.com.cyvirel.radioguacu.app.data.LiveProgram
import br.com.cyvirel.radioguacu.app.data.ScheduleProgram
import br.com.cyvirel.radioguacu.app.data.StationInfo
import br.com.cyvirel.radioguacu.app.data.TeamMember
import br.com.cyvirel.radioguacu.app.player.PlaybackUiState
import coil.compose.AsyncImage

/**
 * Declaration order is the order of the bottom bar items, because the bar iterates
 * Section.entries.
 */
private enum class Section(val label: String, val icon: ImageVector) {
    LIVE("Ao vivo", Icons.Default.Home),
    NEWS("Notícias", Icons.AutoMirrored.Filled.List),
    PODCASTS("Podcasts", Icons.Default.PlayArrow),
    SETTINGS("Ajustes", Icons.Default.Settings)
}

/**
 * Index 0 is Sunday. Every value in ScheduleProgram.dias must be 0 to 6, or the lookup throws; for
 * example [1, 2] gives "Seg, Ter".
 */
private val DAY_NAMES = listOf("Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb")

@Composable
fun RadioGuacuApp(viewModel: AppViewModel) {
    val context = LocalContext.current
    // Keyed on Unit, so it runs once each time this composable enters composition, including after
    // the activity is recreated.
    LaunchedEffect(Unit) { viewModel.initializeApp(context) }

    var section by rememberSaveable { mutableStateOf(Section.LIVE) }
    // A blank slug means the list is shown. Slugs are saveable, so an open detail survives
    // configuration changes.
    var newsSlug by rememberSaveable { mutableStateOf("") }
    var podcastSlug by rememberSaveable { mutableStateOf("") }
    val playback by viewModel.playbackState.collectAsState()

    // Enabled only while a detail is open, so otherwise back goes to the system. It clears both
    // slugs, which closes a detail left open on the other tab too.
    BackHandler(enabled = newsSlug.isNotBlank() || podcastSlug.isNotBlank()) {
        newsSlug = ""
        podcastSlug = ""
    }

    Scaffold(
        bottomBar = {
            Column {
                // Shown from the first stream request onward, also after an error or after the
                // service is destroyed, since currentUrl is never cleared.
                if (playback.currentUrl.isNotBlank()) {
                    MiniPlayer(playback) { viewModel.togglePlaybackAction(context) }
                }
                NavigationBar {
                    Section.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = section == entry,
                            onClick = { section = entry },
                            icon = { Icon(entry.icon, contentDescription = null) },
                            label = { Text(entry.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Order matters: the slug checks must come before the plain list cases. Because each
            // tab keeps its own slug, switching tabs returns to an open detail.
            when {
                section == Section.LIVE -> LiveScreen(viewModel, playback)
                section == Section.NEWS && newsSlug.isNotBlank() -> NewsDetailScreen(viewModel, newsSlug) { newsSlug = "" }
                section == Section.NEWS -> NewsScreen(viewModel) { newsSlug = it }
                section == Section.PODCASTS && podcastSlug.isNotBlank() -> PodcastDetailScreen(viewModel, podcastSlug) { podcastSlug = "" }
                section == Section.PODCASTS -> PodcastsScreen(viewModel) { podcastSlug = it }
                else -> SettingsScreen(viewModel)
            }
        }
    }
}

@Composable
private fun LiveScreen(viewModel: AppViewModel, playback: PlaybackUiState) {
    val context = LocalContext.current
    val liveState = viewModel.liveState.collectAsState()
    val live = liveState.value
    val snapshot = live.snapshot

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ao vivo", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                IconButton(onClick = { viewModel.refreshLiveAction() }, content = refreshIcon)
            }
        }
        if (live.isLoading) item { Loading() }
        if (live.errorMessage.isNotBlank()) item { PlayerErrorItem(live) }
        if (snapshot != null) {
            item { StationCard(snapshot.station) }
            item {
                // True only if the live stream is the loaded one and has not failed. Otherwise,
                // for example after a podcast or an error, the button starts the live stream
                // afresh instead of toggling.
                val liveLoaded = playback.currentUrl == snapshot.station.streamUrl && !playback.hasError
                NowPlayingCard(
                    program = snapshot.nowPlaying,
                    playing = liveLoaded && playback.isPlaying,
                    volume = playback.volume,
                    onPlay = {
                        if (liveLoaded) viewModel.togglePlaybackAction(context) else viewModel.playLive(context, liveState)
                    },
                    onVolume = viewModel.setVolume(context)
                )
            }
            item { Text("Programação", style = MaterialTheme.typography.titleLarge) }
            items(snapshot.schedule) { ScheduleRow(it) }
            item { Text("Equipe", style = MaterialTheme.typography.titleLarge) }
            items(snapshot.team) { TeamRow(it) }
        }
        item(content = footerCredit)
    }
}

@Composable
private fun StationCard(station: StationInfo) {
    Card(Modifier.fillMaxWidth()) {
        RemoteImage(station.coverImageUrl, Modifier.fillMaxWidth().height(140.dp))
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(station.logoUrl, Modifier.size(56.dp))
            Column(Modifier.padding(start = 12.dp)) {
                Text(station.nome, style = MaterialTheme.typography.titleLarge)
                Text(station.descricao, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            // Empty frequencies are dropped before joining; FM "98,1" with AM "" gives "FM 98,1".
            InfoLine(listOf("FM " to station.frequenciaFm, "AM " to station.frequenciaAm)
                .filter { it.second.isNotBlank() }.joinToString(" · ") { it.first + it.second })
            InfoLine(joinFilled(" – ", station.cidade, station.estado))
            InfoLine(station.whatsapp.takeIf { it.isNotBlank() }?.let { "WhatsApp: $it" }.orEmpty())
            InfoLine(station.email.takeIf { it.isNotBlank() }?.let { "E-mail: $it" }.orEmpty())
        }
    }
}

@Composable
private fun NowPlayingCard(
    program: LiveProgram,
    playing: Boolean,
    volume: Float,
    onPlay: () -> Unit,
    onVolume: (Float) -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(program.coverUrl, Modifier.size(72.dp))
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                if (program.isLive) LiveMark()
                Text(program.nome, style = MaterialTheme.typography.titleMedium)
                InfoLine(program.apresentador)
                // The separator has no spaces: "06:00" and "12:00" give "06:00–12:00". If either
                // end is blank, only the other one shows.
                InfoLine(joinFilled("–", program.inicio, program.fim))
            }
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = onPlay) {
                Text(if (playing) "Pausar" else "Ouvir ao vivo")
            }
            Slider(value = volume, onValueChange = onVolume, modifier = Modifier.padding(start = 12.dp))
        }
    }
}

@Composable
private fun ScheduleRow(program: ScheduleProgram) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(program.capaUrl, Modifier.size(48.dp))
            Column(Modifier.padding(start = 12.dp)) {
                if (program.isLive) LiveMark()
                Text(program.nome, style = MaterialTheme.typography.titleSmall)
                // Example: dias [1, 2], 12:00 to 18:00 gives "Seg, Ter · 12:00–18:00".
                InfoLine(program.dias.joinToString(", ") { DAY_NAMES[it] } + " · ${program.inicio}–${program.fim}")
                InfoLine(joinFilled(" · ", program.apresentador, program.banda))
            }
        }
    }
}

@Composable
private fun TeamRow(member: TeamMember) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(member.fotoUrl, Modifier.size(48.dp))
            Column(Modifier.padding(start = 12.dp)) {
                Text(member.nome, style = MaterialTheme.typography.titleSmall)
                InfoLine(member.cargo)
            }
        }
    }
}

@Composable
private fun NewsScreen(viewModel: AppViewModel, onOpen: (String) -> Unit) {
    val state by viewModel.newsState.collectAsState()
    // Loads only when the list is empty, so coming back to the tab keeps the pages already
    // fetched.
    LaunchedEffect(Unit) { if (viewModel.newsState.value.noticias.isEmpty()) viewModel.refreshNews() }

    PagedList("Notícias", state.isLoading, state.errorMessage, { viewModel.refreshNews() }) {
        // Lazy list keys must be unique, so an id repeated across pages would throw.
        items(state.noticias, key = { it.id }) { news ->
            ListEntry(news.imagemUrl, news.categoriaNome, news.titulo, news.resumo, news.tempoRelativo) { onOpen(news.slug) }
        }
        // The item count is the effect key. If a page adds no items, the key stays the same and no
        // further load fires.
        nextPage(state.hasMore, state.noticias.size) { viewModel.loadMoreNews() }
    }
}

@Composable
private fun NewsDetailScreen(viewModel: AppViewModel, slug: String, onBack: () -> Unit) {
    val state by viewModel.newsDetailState.collectAsState()
    // Keyed on slug, so opening another item reloads, while recomposing the same one does not.
    // Retry passes force = true.
    LaunchedEffect(slug) { viewModel.loadNewsDetail(slug) }

    DetailScreen(state.isLoading, state.errorMessage, state.noticia?.imagemUrl, onBack, { viewModel.loadNewsDetail(slug, force = true) }) {
        state.noticia?.let { news ->
            Text(news.categoriaNome, color = MaterialTheme.colorScheme.primary)
            Text(news.titulo, style = MaterialTheme.typography.headlineSmall)
            InfoLine(joinFilled(" · ", news.autorNome, news.tempoRelativo))
            // HTML tags become text styles, so "<p>Corpo <b>em negrito</b></p>" reads "Corpo em
            // negrito".
            Text(AnnotatedString.fromHtml(news.conteudoHtml))
            InfoLine(news.fonte.takeIf { it.isNotBlank() }?.let { "Fonte: $it" }.orEmpty())
        }
    }
}

@Composable
private fun PodcastsScreen(viewModel: AppViewModel, onOpen: (String) -> Unit) {
    val state by viewModel.podcastsState.collectAsState()
    LaunchedEffect(Unit) { if (viewModel.podcastsState.value.podcasts.isEmpty()) viewModel.refreshPodcasts() }

    PagedList("Podcasts", state.isLoading, state.errorMessage, { viewModel.refreshPodcasts() }) {
        items(state.podcasts, key = { it.id }) { podcast ->
            val details = joinFilled(" · ", podcast.apresentador, duration(podcast.duracaoSegundos), podcast.tempoRelativo)
            // The time is passed empty because the relative time is already inside details;
            // InfoLine draws nothing for "".
            ListEntry(podcast.capaUrl, podcast.tipo, podcast.titulo, details, "") {
                onOpen(podcast.slug)
            }
        }
        nextPage(state.hasMore, state.podcasts.size) { viewModel.loadMorePodcasts() }
    }
}

@Composable
private fun PodcastDetailScreen(viewModel: AppViewModel, slug: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val state by viewModel.podcastDetailState.collectAsState()
    LaunchedEffect(slug) { viewModel.loadPodcastDetail(slug) }

    // The content card appears as soon as a podcast is loaded, because capaUrl is then non-null
    // even when blank; RemoteImage then draws nothing.
    DetailScreen(state.isLoading, state.errorMessage, state.podcast?.capaUrl, onBack, { viewModel.loadPodcastDetail(slug, force = true) }) {
        state.podcast?.let { podcast ->
            Text(joinFilled(" · ", podcast.tipo, podcast.categoriaNome), color = MaterialTheme.colorScheme.primary)
            Text(podcast.titulo, style = MaterialTheme.typography.headlineSmall)
            InfoLine(podcast.apresentador)
            InfoLine(joinFilled(" · ", podcast.publicadoEm, duration(podcast.duracaoSegundos)))
            Text(podcast.descricao)
            Button(onClick = {
                viewModel.playPodcast(context, podcast.audioUrl, podcast.titulo, podcast.apresentador)
            }) { Text("Ouvir") }
        }
    }
}

/** A list screen's frame: title, loading mark and error card with retry, then [content]. */
@Composable
private fun PagedList(title: String, isLoading: Boolean, errorMessage: String, onRetry: () -> Unit, content: LazyListScope.() -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(title, style = MaterialTheme.typography.headlineSmall) }
        if (isLoading) item { Loading() }
        if (errorMessage.isNotBlank()) item { ErrorCard(errorMessage, onRetry) }
        content()
    }
}

/** A detail screen's frame: back arrow, loading mark, error card with retry, then a card with the image (null: nothing loaded) and [content]. */
@Composable
private fun DetailScreen(
    isLoading: Boolean,
    errorMessage: String,
    imageUrl: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    content: @Composable () -> Unit
) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar") } }
        if (isLoading) item { Loading() }
        if (errorMessage.isNotBlank()) item { ErrorCard(errorMessage, onRetry) }
        if (imageUrl != null) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    RemoteImage(imageUrl, Modifier.fillMaxWidth().height(180.dp))
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
                }
            }
        }
    }
}

@Composable
private fun SettingsScreen(viewModel: AppViewModel) {
    val context = LocalContext.current
    val themeMode by viewModel.themeMode.collectAsState()
    val push by viewModel.pushState.collectAsState()
    val chooseTheme = viewModel.setTheme(context)

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Tema", style = MaterialTheme.typography.titleLarge)
        Card(Modifier.fillMaxWidth()) {
            ThemeMode.entries.forEach { mode ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = themeMode == mode, onClick = { chooseTheme(mode) }).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = themeMode == mode, onClick = null)
                    Text(
                        when (mode) {
                            ThemeMode.SYSTEM -> "Sistema"
                            ThemeMode.LIGHT -> "Claro"
                            ThemeMode.DARK -> "Escuro"
                        },
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
            }
        }
        Text("Notificações", style = MaterialTheme.typography.titleLarge)
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Receber notificações", modifier = Modifier.weight(1f))
                if (push.syncing) CircularProgressIndicator(Modifier.size(20.dp).padding(end = 8.dp))
                Switch(checked = push.enabled, onCheckedChange = { viewModel.setPushEnabled(context, it) })
            }
            if (!push.permitted) {
                InfoLine("Notificações indisponíveis: desativadas ou não configuradas no CMS.", Modifier.padding(12.dp))
            }
            if (push.message.isNotBlank()) {
                Text(push.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp))
            }
        }
    }
}

@Composable
private fun MiniPlayer(playback: PlaybackUiState, onToggle: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(playback.title, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                InfoLine(playback.subtitle)
                // An error wins over buffering, so only one status line ever shows.
                when {
                    playback.hasError -> Text(playback.errorMessage, color = MaterialTheme.colorScheme.error)
                    playback.isBuffering -> InfoLine("Carregando…")
                }
            }
            // Reads "Continuar" while buffering too; the service ignores a toggle until the stream
            // is prepared.
            TextButton(onClick = onToggle) { Text(if (playback.isPlaying) "Pausar" else "Continuar") }
        }
    }
}

@Composable
private fun ListEntry(imageUrl: String, label: String, title: String, text: String, time: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp)) {
            RemoteImage(imageUrl, Modifier.size(88.dp))
            Column(Modifier.padding(start = 12.dp)) {
                Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                Text(title, style = MaterialTheme.typography.titleMedium)
                InfoLine(text)
                InfoLine(time)
            }
        }
    }
}

/** The list's last item while more pages exist: reaching it loads the next page once per page. */
private fun LazyListScope.nextPage(hasMore: Boolean, loaded: Int, loadMore: () -> Unit) {
    if (hasMore) {
        item {
            LaunchedEffect(loaded) { loadMore() }
            Loading()
        }
    }
}

@Composable
private fun ErrorCard(message: String, onRetry: () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Text(message, modifier = Modifier.padding(14.dp))
        TextButton(onClick = onRetry) { Text("Tentar novamente") }
    }
}

@Composable
private fun LiveMark() {
    Text("AO VIVO", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
}

@Composable
private fun Loading() {
    CircularProgressIndicator(Modifier.padding(8.dp))
}

@Composable
private fun InfoLine(text: String, modifier: Modifier = Modifier) {
    // A blank text draws nothing, so callers pass "" to leave a line out.
    if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodySmall, modifier = modifier)
}

@Composable
private fun RemoteImage(url: String, modifier: Modifier) {
    if (url.isNotBlank()) {
        AsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}

/**
 * 754 gives "12:34". Minutes do not wrap into hours, so 3725 gives "62:05". A null duration gives
 * null, which joinFilled drops.
 */
private fun duration(seconds: Int?): String? = seconds?.let { "%02d:%02d".format(it / 60, it % 60) }

/** The parts that are neither null nor blank, joined with [separator]. */
private fun joinFilled(separator: String, vararg parts: String?): String =
    parts.filterNot { it.isNullOrBlank() }.joinToString(separator)
