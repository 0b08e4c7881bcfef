/*
 * Immutable value pairing two push-notification flags with a nested FcmPublicConfig.
 */
package br.com.cyvirel.radioguacu.app.data

data class PushPublicConfig(
    val enabled: Boolean,
    val configured: Boolean,
    val fcm: FcmPublicConfig
)
