/*
 * Plain JUnit tests that run RadioApiClient directly against a TestCms server. They check how
 * media paths are resolved, how podcast parameters are bounded and which message a failure
 * carries.
 */
package br.com.cyvirel.radioguacu.app

import br.com.cyvirel.radioguacu.app.data.RadioApiClient
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RadioApiClientTest {
    /**
     * One path for each resolution case, ending with a blank value.
     */
    private val paths = listOf(
        "https://cdn.example/a.png", "//cdn.example/b.png", "/publico/uploads/c.png", "publico/uploads/d.png",
        "/uploads/e.png", "uploads/f.png", "/outra/g.png", "h.png", " "
    )
    private val cms = TestCms(
        "api/radio-app.php" to """{"success":true,"data":{"team":[${
            paths.mapIndexed { i, path -> """{"nome":"M$i","foto_url":"$path"}""" }.joinToString(",")
        }]}}""",
        "api/audios.php" to """{"success":true,"audios":[]}""",
        "api/noticias.php" to """{"success":false,"message":"Manutenção no CMS."}"""
    )
    private val base = cms.server.url("/").toString()
    private val api = RadioApiClient(base)

    @Test
    fun resolvesMediaPathsUnderTheUploadsFolder() = runBlocking {
        // Absolute URLs stay as they are, and protocol-relative ones get https. Paths under
        // publico/uploads or uploads land at base/publico/uploads. Another rooted path stays at
        // the base root. A bare file name goes under uploads, and a blank path becomes "".
        val expected = listOf(
            "https://cdn.example/a.png", "https://cdn.example/b.png", "${base}publico/uploads/c.png",
            "${base}publico/uploads/d.png", "${base}publico/uploads/e.png", "${base}publico/uploads/f.png",
            "${base}outra/g.png", "${base}publico/uploads/h.png", ""
        )
        assertEquals(expected, api.fetchRadioSnapshot().team.map { it.fotoUrl })
    }

    @Test
    fun boundsPodcastTypeAndLimit() = runBlocking {
        // Page 0 becomes 1 and limit 0 becomes 1, while the type is lowercased. The unknown type
        // "video" becomes all, and limit 99 is capped at 30.
        api.fetchPodcasts(page = 0, type = "Entrevista", limit = 0)
        api.fetchPodcasts(page = 2, type = "video", limit = 99)
        assertEquals(
            listOf("/api/audios.php?type=entrevista&page=1&limit=1", "/api/audios.php?type=all&page=2&limit=30"),
            cms.requestsTo("api/audios.php").map { it.path }
        )
    }

    @Test
    fun failuresCarryTheServerMessageOrTheHttpCode() {
        // success:false surfaces the server message. A missing route gives the HTTP code and the
        // full URL.
        assertEquals("Manutenção no CMS.", assertThrows(IOException::class.java) { runBlocking { api.fetchNews() } }.message)
        assertEquals(
            "Falha HTTP 404 em ${base}api/audio.php?slug=x",
            assertThrows(IOException::class.java) { runBlocking { api.fetchPodcastDetail("x") } }.message
        )
    }
}
