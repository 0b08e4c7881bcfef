/*
 * Loads station data, news, podcasts and app settings from a JSON HTTP API, and registers or
 * removes push devices on it. Each public suspend method moves to Dispatchers.IO, builds its
 * address with apiUrl, and sends a blocking OkHttp call through requestJson or requestJsonPost. It
 * then checks the response's "success" flag and maps fields into model objects, using opt*
 * defaults wherever a field is missing. Every media path goes through resolveMediaUrl, so callers
 * get absolute URLs. The only state is the shared OkHttpClient and the normalized base URL, both
 * fixed at construction, so the methods can be called in any order.
 */
package br.com.cyvirel.radioguacu.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class RadioApiClient(baseUrl: String) {
    /**
     * One client per instance, reused by every request so connections can be pooled.
     */
    private val client = OkHttpClient()
    private val normalizedBaseUrl: String = baseUrl.trim().trimEnd('/') + "/"

    /**
     * Throws IOException when the API reports failure or omits "data". A missing "station" or
     * "now_playing" object is replaced by an empty one, so every field falls back to its default,
     * for example the program name "Programação Musical".
     */
    suspend fun fetchRadioSnapshot(): RadioSnapshot = withContext(Dispatchers.IO) {
        val root = requestJson(apiUrl("api/radio-app.php"))
        // optBoolean defaults to false here, so a response with no "success" key counts as a
        // failure and its "message" (or the fixed text) becomes the exception message.
        if (!root.optBoolean("success", false)) {
            throw IOException(root.optString("message", "Erro ao carregar dados da rádio."))
        }

        val data = root.optJSONObject("data") ?: throw IOException("Resposta inválida da API da rádio.")
        val stationRaw = data.optJSONObject("station") ?: JSONObject()
        val nowPlayingRaw = data.optJSONObject("now_playing") ?: JSONObject()

        val station = StationInfo(
            nome = stationRaw.optString("nome", ""),
            descricao = stationRaw.optString("descricao", ""),
            logoUrl = resolveMediaUrl(stationRaw.optString("site_logo", "")),
            coverImageUrl = resolveMediaUrl(stationRaw.optString("cover_image", "")),
            streamUrl = stationRaw.optString("stream_url", ""),
            cidade = stationRaw.optString("cidade", ""),
            estado = stationRaw.optString("estado", ""),
            frequenciaFm = stationRaw.optString("frequencia_fm", ""),
            frequenciaAm = stationRaw.optString("frequencia_am", ""),
            whatsapp = stationRaw.optString("social_whatsapp", ""),
            email = stationRaw.optString("site_email", "")
        )

        val nowPlaying = LiveProgram(
            nome = nowPlayingRaw.optString("nome", "Programação Musical"),
            apresentador = nowPlayingRaw.optString("apresentador", ""),
            inicio = nowPlayingRaw.optString("inicio", ""),
            fim = nowPlayingRaw.optString("fim", ""),
            coverUrl = resolveMediaUrl(nowPlayingRaw.optString("capa_url", "")),
            isLive = nowPlayingRaw.optBoolean("is_live", false)
        )

        RadioSnapshot(
            station = station,
            nowPlaying = nowPlaying,
            schedule = parseSchedule(data.optJSONArray("schedule")),
            team = parseTeam(data.optJSONArray("team"))
        )
    }

    /**
     * Unlike fetchRadioSnapshot, a missing "data", "push" or "fcm" object is tolerated and every
     * level falls back to empty values. Note that push "enabled" defaults to true while
     * "configured" defaults to false.
     */
    suspend fun fetchAppConfig(): AppPublicConfig = withContext(Dispatchers.IO) {
        val root = requestJson(apiUrl("api/app-config.php"))
        if (!root.optBoolean("success", false)) {
            throw IOException(root.optString("message", "Erro ao carregar configuração do app."))
        }

        val dataRaw = root.optJSONObject("data") ?: JSONObject()
        val pushRaw = dataRaw.optJSONObject("push") ?: JSONObject()
        val fcmRaw = pushRaw.optJSONObject("fcm") ?: JSONObject()

        AppPublicConfig(
            push = PushPublicConfig(
                enabled = pushRaw.optBoolean("enabled", true),
                configured = pushRaw.optBoolean("configured", false),
                fcm = FcmPublicConfig(
                    appId = fcmRaw.optString("app_id", ""),
                    projectId = fcmRaw.optString("project_id", ""),
                    apiKey = fcmRaw.optString("api_key", ""),
                    senderId = fcmRaw.optString("sender_id", "")
                )
            )
        )
    }

    /**
     * page and limit are sent exactly as given, with no clamping, and "exclude_destaque" is always
     * "0".
     */
    suspend fun fetchNews(page: Int = 1, limit: Int = 20): NewsPageResult = withContext(Dispatchers.IO) {
        val root = requestJson(
            apiUrl(
                path = "api/noticias.php",
                queryParams = mapOf(
                    "page" to page.toString(),
                    "limit" to limit.toString(),
                    "exclude_destaque" to "0"
                )
            )
        )

        if (!root.optBoolean("success", false)) {
            throw IOException(root.optString("message", "Erro ao carregar notícias."))
        }

        val array = root.optJSONArray("noticias")
        val items = mutableListOf<NewsItem>()
        if (array != null) {
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped. Entries whose slug is empty after
                // trimming are also dropped, because fetchNewsDetail rejects a blank slug, so such
                // items could never be opened.
                val item = array.optJSONObject(i) ?: continue
                val slug = item.optString("slug", "").trim()
                if (slug.isEmpty()) continue

                items.add(
                    NewsItem(
                        id = item.optLong("id", 0L),
                        titulo = item.optString("titulo", "Sem título"),
                        slug = slug,
                        resumo = item.optString("resumo", ""),
                        categoriaNome = item.optString("categoria_nome", "Notícia"),
                        tempoRelativo = item.optString("tempo_relativo", ""),
                        imagemUrl = resolveMediaUrl(item.optString("imagem_path", ""))
                    )
                )
            }
        }

        NewsPageResult(
            items = items,
            hasMore = root.optBoolean("has_more", false)
        )
    }

    /**
     * The slug is trimmed and its leading slashes removed, so " /abc " is requested as "abc". A
     * blank result throws before any request is made. If the response has no "slug", the requested
     * one is kept.
     */
    suspend fun fetchNewsDetail(slug: String): NewsDetail = withContext(Dispatchers.IO) {
        val safeSlug = slug.trim().trimStart('/')
        if (safeSlug.isBlank()) {
            throw IOException("Slug da notícia inválido.")
        }

        val root = requestJson(
            apiUrl(
                path = "api/noticia.php",
                queryParams = mapOf("slug" to safeSlug)
            )
        )

        if (!root.optBoolean("success", false)) {
            throw IOException(root.optString("message", "Erro ao carregar notícia."))
        }

        val item = root.optJSONObject("noticia")
            ?: throw IOException("Resposta inválida no detalhe da notícia.")

        NewsDetail(
            id = item.optLong("id", 0L),
            titulo = item.optString("titulo", "Sem título"),
            slug = item.optString("slug", safeSlug),
            resumo = item.optString("resumo", ""),
            conteudoHtml = item.optString("conteudo", ""),
            fonte = item.optString("fonte", ""),
            categoriaNome = item.optString("categoria_nome", "Notícia"),
            tempoRelativo = item.optString("tempo_relativo", ""),
            autorNome = item.optString("autor_nome", ""),
            imagemUrl = resolveMediaUrl(item.optString("imagem_path", ""))
        )
    }

    /**
     * type is lowercased and only "podcast", "entrevista" or "all" are sent: "Podcast" becomes
     * "podcast", and "video" falls back to "all". limit is clamped to 1..30 (50 becomes 30, 0
     * becomes 1), and page is raised to at least 1.
     */
    suspend fun fetchPodcasts(page: Int = 1, type: String = "all", limit: Int = 24): PodcastsPageResult = withContext(Dispatchers.IO) {
        val safeType = when (type.lowercase()) {
            "podcast", "entrevista", "all" -> type.lowercase()
            else -> "all"
        }
        val safeLimit = limit.coerceIn(1, 30)

        val root = requestJson(
            apiUrl(
                path = "api/audios.php",
                queryParams = mapOf(
                    "type" to safeType,
                    "page" to page.coerceAtLeast(1).toString(),
                    "limit" to safeLimit.toString()
                )
            )
        )

        if (!root.optBoolean("success", false)) {
            throw IOException(root.optString("message", "Erro ao carregar podcasts."))
        }

        val array = root.optJSONArray("audios")
        val items = mutableListOf<PodcastItem>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val slug = item.optString("slug", "").trim()
                if (slug.isBlank()) continue

                // optInt returns 0 when "duracao" is missing or not numeric. takeIf turns that 0,
                // or any negative value, into null, so a known duration is always positive.
                items += PodcastItem(
                    id = item.optLong("id", 0L),
                    titulo = item.optString("titulo", "Sem título"),
                    slug = slug,
                    descricao = item.optString("descricao", ""),
                    tipo = item.optString("tipo", "podcast"),
                    apresentador = item.optString("apresentador", ""),
                    duracaoSegundos = item.optInt("duracao").takeIf { it > 0 },
                    tempoRelativo = item.optString("tempo_relativo", ""),
                    categoriaNome = item.optString("categoria_nome", ""),
                    capaUrl = resolveMediaUrl(item.optString("capa_url", ""))
                )
            }
        }

        PodcastsPageResult(
            items = items,
            hasMore = root.optBoolean("has_more", false)
        )
    }

    /**
     * Uses the same slug cleanup and blank check as fetchNewsDetail. audioUrl and capaUrl both
     * pass through resolveMediaUrl, so relative upload paths become absolute.
     */
    suspend fun fetchPodcastDetail(slug: String): PodcastDetail = withContext(Dispatchers.IO) {
        val safeSlug = slug.trim().trimStart('/')
        if (safeSlug.isBlank()) {
            throw IOException("Slug do podcast inválido.")
        }

        val root = requestJson(
            apiUrl(
                path = "api/audio.php",
                queryParams = mapOf("slug" to safeSlug)
            )
        )

        if (!root.optBoolean("success", false)) {
            throw IOException(root.optString("message", "Erro ao carregar conteúdo."))
        }

        val item = root.optJSONObject("audio")
            ?: throw IOException("Resposta inválida no detalhe do podcast.")

        PodcastDetail(
            id = item.optLong("id", 0L),
            titulo = item.optString("titulo", "Sem título"),
            slug = item.optString("slug", safeSlug),
            descricao = item.optString("descricao", ""),
            tipo = item.optString("tipo", "podcast"),
            apresentador = item.optString("apresentador", ""),
            duracaoSegundos = item.optInt("duracao").takeIf { it > 0 },
            publicadoEm = item.optString("publicado_em", ""),
            tempoRelativo = item.optString("tempo_relativo", ""),
            categoriaNome = item.optString("categoria_nome", ""),
            audioUrl = resolveMediaUrl(item.optString("audio_url", "")),
            capaUrl = resolveMediaUrl(item.optString("capa_url", ""))
        )
    }

    /**
     * Returns the server's "success" flag instead of throwing when it is false. HTTP errors and
     * empty bodies still throw IOException from requestJsonPost.
     */
    suspend fun registerPushDevice(
        token: String,
        platform: String,
        language: String,
        timezone: String,
        appVersion: String,
        pushEnabled: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("token", token)
            put("plataforma", platform)
            put("idioma", language)
            put("timezone", timezone)
            put("app_versao", appVersion)
            // The flag is sent as 1 or 0, not as a JSON boolean.
            put("push_ativo", if (pushEnabled) 1 else 0)
        }

        val root = requestJsonPost(apiUrl("api/push-register.php"), payload)
        root.optBoolean("success", false)
    }

    /**
     * Sends only the token. As with registration, a false "success" gives false, while transport
     * failures throw.
     */
    suspend fun unregisterPushDevice(token: String): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("token", token)
        }
        val root = requestJsonPost(apiUrl("api/push-unregister.php"), payload)
        root.optBoolean("success", false)
    }

    /**
     * Blocks on execute(), so it must run off the main thread; every caller wraps it in
     * withContext(Dispatchers.IO). use closes the response on every path. A non-2xx status or a
     * blank body throws IOException naming the URL. A body that is not a JSON object makes the
     * JSONObject constructor throw JSONException, which is not an IOException.
     */
    private fun requestJson(url: String): JSONObject {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Falha HTTP ${response.code} em $url")
            }

            val raw = response.body?.string().orEmpty()
            if (raw.isBlank()) {
                throw IOException("Resposta vazia da API em $url")
            }

            return JSONObject(raw)
        }
    }

    /**
     * Matches requestJson except that the payload is serialized as a UTF-8 JSON POST body. Status,
     * empty-body and parsing failures are handled the same way.
     */
    private fun requestJsonPost(url: String, payload: JSONObject): JSONObject {
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Falha HTTP ${response.code} em $url")
            }

            val raw = response.body?.string().orEmpty()
            if (raw.isBlank()) {
                throw IOException("Resposta vazia da API em $url")
            }

            return JSONObject(raw)
        }
    }

    private fun apiUrl(path: String, queryParams: Map<String, String> = emptyMap()): String {
        val cleanPath = path.trimStart('/')
        val base = (normalizedBaseUrl + cleanPath).toHttpUrlOrNull()
            ?: throw IllegalArgumentException("URL base inválida: $normalizedBaseUrl")
        val builder = base.newBuilder()
        queryParams.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build().toString()
    }

    /**
     * Skips non-object entries and entries whose trimmed "nome" is blank. When "id" is missing, it
     * falls back to the entry's position in the raw array, counting skipped entries, so ids stay
     * tied to the server order.
     */
    private fun parseSchedule(rawArray: JSONArray?): List<ScheduleProgram> {
        if (rawArray == null) return emptyList()

        val result = mutableListOf<ScheduleProgram>()
        for (index in 0 until rawArray.length()) {
            val item = rawArray.optJSONObject(index) ?: continue
            val title = item.optString("nome", "").trim()
            if (title.isBlank()) continue

            val daysRaw = item.optJSONArray("dias")
            val days = mutableListOf<Int>()
            if (daysRaw != null) {
                for (dayIndex in 0 until daysRaw.length()) {
                    // Non-integer day entries become -1 here. The filter to 0..6 in the
                    // constructor call then drops them together with any out-of-range day, so [1,
                    // 9, "x"] yields [1].
                    days.add(daysRaw.optInt(dayIndex, -1))
                }
            }

            result.add(
                ScheduleProgram(
                    id = item.optString("id", index.toString()),
                    nome = title,
                    inicio = item.optString("inicio", ""),
                    fim = item.optString("fim", ""),
                    apresentador = item.optString("apresentador", ""),
                    banda = item.optString("banda", ""),
                    capaUrl = resolveMediaUrl(item.optString("capa_url", "")),
                    dias = days.filter { it in 0..6 },
                    isLive = item.optBoolean("is_live", false)
                )
            )
        }

        return result
    }

    /**
     * Same skipping rule as parseSchedule: non-objects and entries with a blank trimmed "nome" are
     * left out, and the rest keep server order.
     */
    private fun parseTeam(rawArray: JSONArray?): List<TeamMember> {
        if (rawArray == null) return emptyList()

        val result = mutableListOf<TeamMember>()
        for (index in 0 until rawArray.length()) {
            val item = rawArray.optJSONObject(index) ?: continue
            val name = item.optString("nome", "").trim()
            if (name.isBlank()) continue

            result.add(
                TeamMember(
                    nome = name,
                    cargo = item.optString("cargo", ""),
                    fotoUrl = resolveMediaUrl(item.optString("foto_url", ""))
                )
            )
        }
        return result
    }

    // Turns relative upload paths into absolute URLs under the site's "publico/uploads" folder.
    private fun resolveMediaUrl(rawPath: String): String {
        val cleanPath = rawPath.trim()
        // Blank input yields an empty string rather than the bare base URL, so callers can test
        // for "no image".
        if (cleanPath.isBlank()) return ""

        // Absolute http(s) URLs are returned unchanged, and may point to another host.
        if (cleanPath.startsWith("http://") || cleanPath.startsWith("https://")) {
            return cleanPath
        }

        // Protocol-relative URLs such as "//cdn.x/a.jpg" are forced to https.
        if (cleanPath.startsWith("//")) {
            return "https:$cleanPath"
        }

        // The first matching prefix wins. "/uploads/a.jpg" and "a.jpg" both become
        // "publico/uploads/a.jpg", and "/publico/uploads/a.jpg" just loses its slash. Any other
        // leading-slash path, such as "/img/a.jpg", becomes "img/a.jpg" at the site root, not
        // under uploads.
        val normalized = when {
            cleanPath.startsWith("/publico/uploads/") -> cleanPath.trimStart('/')
            cleanPath.startsWith("publico/uploads/") -> cleanPath
            cleanPath.startsWith("/uploads/") -> "publico$cleanPath"
            cleanPath.startsWith("uploads/") -> "publico/$cleanPath"
            cleanPath.startsWith("/") -> cleanPath.trimStart('/')
            else -> "publico/uploads/${cleanPath}"
        }

        return normalizedBaseUrl + normalized.trimStart('/')
    }
}
