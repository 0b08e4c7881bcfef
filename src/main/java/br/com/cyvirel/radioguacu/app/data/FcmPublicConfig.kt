/*
 * Carries four values matching the Firebase options built in MainActivity.
 */
package br.com.cyvirel.radioguacu.app.data

data class FcmPublicConfig(
    val appId: String,
    val projectId: String,
    val apiKey: String,
    val senderId: String,
)
