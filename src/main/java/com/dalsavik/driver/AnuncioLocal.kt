package com.dalsavik.driver

/**
 * Representa um anúncio já disponível localmente, com a área e o horário em que deve ser exibido.
 */
data class AnuncioLocal(
    val campanhaId: String,
    val caminhoLocal: String,
    val urlDestino: String? = null,
    val duracaoSegundos: Int,
    val raioKm: Double,
    val latitudeAlvo: Double,
    val longitudeAlvo: Double,
    val horarioInicio: String,
    val horarioFim: String,
    val ehReserva: Boolean = false
)
