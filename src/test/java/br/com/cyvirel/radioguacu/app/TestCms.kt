/*
 * Each instance starts its own MockWebServer and overwrites the base URL system property, so the
 * last one built is the one the app uses, and it must exist before app code reads the property.
 * dispatch runs on server threads, so access to requests is synchronized. The companion builds
 * JSON bodies. waitForText and waitFor poll until something appears, failing after 15 s.
 */
package br.com.cyvirel.radioguacu.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * A local test server standing for the CMS: answers "path?query", else "path", from [routes]
 * (a missing route is a 404) and keeps every request; the app is pointed at it.
 */
class TestCms(vararg routes: Pair<String, String>) : Dispatcher() {
    /**
     * Mutable, so a test can change an answer partway through.
     */
    val routes = mutableMapOf(*routes)
    val requests = mutableListOf<RecordedRequest>()
    /**
     * Started during construction, and the property is set at once.
     */
    val server = MockWebServer().also {
        it.dispatcher = this
        it.start()
        System.setProperty("radioguacu.api.baseUrl", it.url("/").toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Recorded before routing, so requests that get a 404 are counted too.
        synchronized(requests) { requests += request }
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/")
        // "api/noticias.php?page=1&…" is tried first, then "api/noticias.php". With no query, the
        // key ends in "?null", so only the path matches.
        val body = routes["$path?${url.encodedQuery}"] ?: routes[path] ?: return MockResponse().setResponseCode(404)
        // "HTTP 500" produces status 500 with no body.
        return if (body.startsWith("HTTP ")) MockResponse().setResponseCode(body.removePrefix("HTTP ").toInt())
        else MockResponse().setBody(body)
    }

    /**
     * A prefix match: "api/noticias.php" covers every page and query.
     */
    fun requestsTo(path: String) = synchronized(requests) { requests.filter { it.path!!.startsWith("/$path") } }

    companion object {
        const val RADIO = """{"success":true,"data":{
            "station":{"nome":"Rádio Teste","stream_url":"http://127.0.0.1:9/live.mp3","site_logo":"logo.png"},
            "now_playing":{"nome":"Manhã Teste","apresentador":"Ana Souza","inicio":"06:00","fim":"12:00","is_live":true},
            "schedule":[{"id":"7","nome":"Tarde Teste","inicio":"12:00","fim":"18:00","apresentador":"Carlos","dias":[1,2]}],
            "team":[{"nome":"Bruno Reis","cargo":"Locutor"}]}}"""

        fun page(key: String, hasMore: Boolean, vararg items: String) =
            """{"success":true,"has_more":$hasMore,"$key":[${items.joinToString(",")}]}"""

        /**
         * The same item shape serves news and podcasts alike, including duracao 754 and
         * tempo_relativo.
         */
        fun item(id: Int, slug: String, title: String) =
            """{"id":$id,"slug":"$slug","titulo":"$title","tipo":"podcast","duracao":754,"tempo_relativo":"há 2 horas"}"""

        fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Waits, running the main looper, until [text] is on the screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    // After 15 s, waitUntil fails the test.
    waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits, running the main looper, until [condition] holds (for work on Dispatchers.IO). */
fun waitFor(condition: () -> Boolean) {
    // After 15 s, check throws "timed out". Each round runs the main looper so posted results
    // apply, then sleeps 10 ms.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
