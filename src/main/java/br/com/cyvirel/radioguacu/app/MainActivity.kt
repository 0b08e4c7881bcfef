/*
 * Sets up the app's entry screen: onCreate shows the splash screen, asks for notification
 * permission when it is missing, tries to set up Firebase, and then builds the Compose UI around
 * one view model. The theme reads its mode from that view model as observed state, so a change of
 * mode redraws the themed app. The permission request does not wait for the user's answer before
 * the UI is built.
 */
package br.com.cyvirel.radioguacu.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.cyvirel.radioguacu.app.ui.AppViewModel
import br.com.cyvirel.radioguacu.app.ui.RadioGuacuApp
import br.com.cyvirel.radioguacu.app.ui.theme.RadioGuacuTheme
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        requestNotificationPermissionIfNeeded()

        ensureFirebaseInitialized()

        setContent {
            // viewModel() keeps the same instance across configuration changes such as rotation.
            val appViewModel: AppViewModel = viewModel()
            val themeMode by appViewModel.themeMode.collectAsState()
            RadioGuacuTheme(themeMode = themeMode) {
                RadioGuacuApp(viewModel = appViewModel)
            }
        }
    }

    private fun ensureFirebaseInitialized() {
        // Skips setup when a Firebase app is already registered, so initializeApp is not called a
        // second time.
        if (FirebaseApp.getApps(this).isNotEmpty()) {
            return
        }
        // Firebase credentials are not configured in this build, so manual initialization is skipped.
        if ("".isBlank() ||
            "".isBlank() ||
            "".isBlank() ||
            "".isBlank()
        ) {
            return
        }

        val options = FirebaseOptions.Builder()
            .setApplicationId("")
            .setProjectId("")
            .setApiKey("")
            .setGcmSenderId("")
            .build()
        FirebaseApp.initializeApp(this, options)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Posting notifications is a runtime permission only from Android 13 (API 33); older
        // versions need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val permissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (permissionGranted) return

        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            1037,
        )
    }
}
