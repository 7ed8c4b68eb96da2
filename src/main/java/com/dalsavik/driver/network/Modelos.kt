package com.dalsavik.driver.network

/** Corpo do POST de login. */
data class LoginRequest(
    val login: String,
    val senha: String
)

/** Resposta de um login aceito. */
data class LoginResponse(
    val token: String,
    val motoristaId: String
)

/** Uma exibição de anúncio, com a posição do carro naquele momento. */
data class RegistroExibicao(
    val campanhaId: String,
    val latitude: Double,
    val longitude: Double,
    val reproduzidoEm: Long
)

/** Uma campanha ativa como o servidor a descreve; a imagem é baixada de urlImagem. */
data class AnuncioAtivo(
    val campanhaId: String,
    val urlImagem: String,
    val urlDestino: String? = null,
    val duracaoSegundos: Int,
    val raioKm: Double,
    val latitudeAlvo: Double,
    val longitudeAlvo: Double,
    val horarioInicio: String,
    val horarioFim: String,
    val ehReserva: Boolean = false
)

/** Versão mais recente do app publicada no servidor e o link do seu APK. */
data class VersaoAppResponse(
    val versionCode: Int,
    val url: String
)
