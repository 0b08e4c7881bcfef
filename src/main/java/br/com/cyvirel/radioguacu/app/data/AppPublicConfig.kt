/*
 * Holds the public push-notification settings as one immutable value.
 */
package br.com.cyvirel.radioguacu.app.data

data class AppPublicConfig(
    val push: PushPublicConfig,
)
