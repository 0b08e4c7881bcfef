/*
 * Calls AppViewModel directly against TestCms, checking de-duplicated paging and the cache for
 * news details. The property initializers run in order, so the server exists before the view
 * model.
 */
package br.com.cyvirel.radioguacu.app

import br.com.cyvirel.radioguacu.app.TestCms.Companion.item
import br.com.cyvirel.radioguacu.app.TestCms.Companion.page
import br.com.cyvirel.radioguacu.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Page 2 repeats id 2, which tests de-duplication.
     */
    private val cms = TestCms(
        "api/noticias.php?page=1&limit=20&exclude_destaque=0" to page("noticias", true, item(1, "a", "A"), item(2, "b", "B")),
        "api/noticias.php?page=2&limit=20&exclude_destaque=0" to page("noticias", false, item(2, "b", "B"), item(3, "c", "C")),
        "api/noticia.php" to """{"success":true,"noticia":{"id":1,"titulo":"A"}}"""
    )
    /**
     * Declared after cms, so the base URL property is already set when the view model is built.
     */
    private val viewModel = AppViewModel()

    @Test
    fun newsPagingKeepsDistinctIdsAndStopsAtTheLastPage() {
        viewModel.refreshNews()
        waitFor { viewModel.newsState.value.noticias.size == 2 }
        viewModel.loadMoreNews()
        waitFor { !viewModel.newsState.value.isLoadingMore }
        // Page 1 gives [1,2] and page 2 gives [2,3]; dropping the repeated 2 leaves [1,2,3].
        assertEquals(listOf(1L, 2L, 3L), viewModel.newsState.value.noticias.map { it.id })
        assertFalse(viewModel.newsState.value.hasMore)
        viewModel.loadMoreNews()
        // With hasMore false, the third call sends nothing, so the count stays at 2.
        assertEquals(2, cms.requestsTo("api/noticias.php").size)
    }

    @Test
    fun newsDetailChecksTheSlugAndReusesALoadedDetailUnlessForced() {
        viewModel.loadNewsDetail("  ")
        // A blank slug is rejected at once, without a request.
        assertEquals("Notícia inválida.", viewModel.newsDetailState.value.errorMessage)
        viewModel.loadNewsDetail("a")
        waitFor { viewModel.newsDetailState.value.noticia != null }
        viewModel.loadNewsDetail("a")
        // The same slug reuses the loaded detail.
        assertEquals(1, cms.requestsTo("api/noticia.php").size)
        viewModel.loadNewsDetail("a", force = true)
        waitFor { cms.requestsTo("api/noticia.php").size == 2 }
    }
}
