/*
 * Immutable station profile held entirely as strings: image and stream URLs, location, FM and AM
 * frequencies, contacts.
 */
package br.com.cyvirel.radioguacu.app.data

data class StationInfo(
    val nome: String,
    val descricao: String,
    val logoUrl: String,
    val coverImageUrl: String,
    val streamUrl: String,
    val cidade: String,
    val estado: String,
    val frequenciaFm: String,
    val frequenciaAm: String,
    val whatsapp: String,
    val email: String
)
