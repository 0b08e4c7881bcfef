/*
 * Immutable team entry holding a name, cargo text and photo URL.
 */
package br.com.cyvirel.radioguacu.app.data

data class TeamMember(
    val nome: String,
    val cargo: String,
    val fotoUrl: String
)
