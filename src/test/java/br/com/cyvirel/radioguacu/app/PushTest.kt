/*
 * Checks the push settings: Firebase is initialized from credentials served by the CMS, and the
 * saved choice and token live in the shared preferences. Each test seeds the preferences, serves
 * an app-config answer, waits until the app has asked for it, then opens Ajustes. close deletes
 * the Firebase apps so the next test can initialize again.
 */
package br.com.cyvirel.radioguacu.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() {
        scenario.close()
        // FirebaseApp instances last for the whole process; deleting them lets the next test start
        // its own.
        FirebaseApp.getApps(app).forEach { it.delete() }
    }

    /**
     * enabled turns push on or off in the CMS; the fcm block supplies the options the app
     * initializes Firebase with.
     */
    private fun config(enabled: Boolean) = """{"success":true,"data":{"push":{"enabled":$enabled,"configured":true,
        "fcm":{"app_id":"1:123:android:abc","project_id":"radio-teste","api_key":"key","sender_id":"123"}}}}"""

    private fun openSettings(cms: TestCms) {
        scenario = TestCms.launch()
        // The settings screen is opened only after the config request, so it reflects the CMS
        // answer.
        waitFor { cms.requestsTo("api/app-config.php").isNotEmpty() }
        compose.onNodeWithText("Ajustes").performClick()
    }

    @Test
    fun cmsCredentialsStartFirebaseAndSwitchingOffUnregistersTheSavedToken() {
        // commit writes synchronously, so the token is stored before the activity starts.
        app.getSharedPreferences("radio_cristalina_app", Context.MODE_PRIVATE).edit().putString("push_token", "tok-1").commit()
        val cms = TestCms("api/app-config.php" to config(true), "api/push-unregister.php" to """{"success":true}""")
        openSettings(cms)
        compose.waitForText("Token FCM vazio.")
        // The default Firebase app takes its project_id from the CMS config.
        assertEquals("radio-teste", FirebaseApp.getInstance().options.projectId)

        compose.onNode(isToggleable()).performClick()
        waitFor { cms.requestsTo("api/push-unregister.php").isNotEmpty() }
        // The unregister body carries the saved token.
        assertTrue(cms.requestsTo("api/push-unregister.php")[0].body.readUtf8().contains("\"token\":\"tok-1\""))
    }

    @Test
    fun switchingOnIsRefusedWhileTheCmsForbidsPush() {
        val cms = TestCms("api/app-config.php" to config(false))
        openSettings(cms)
        compose.waitForText("Notificações indisponíveis", substring = true)
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("Notificações desativadas no CMS.")
        // The switch is refused in the app, so no register request is sent.
        assertTrue(cms.requestsTo("api/push-register.php").isEmpty())
    }

    @Test
    fun aFailedConfigRequestKeepsTheUsersSavedPushChoice() {
        val prefs = app.getSharedPreferences("radio_cristalina_app", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("push_enabled", true).commit()
        // With no routes, app-config returns 404.
        openSettings(TestCms())
        compose.waitForText("Notificações indisponíveis", substring = true)
        assertTrue(prefs.getBoolean("push_enabled", false))
    }
}
