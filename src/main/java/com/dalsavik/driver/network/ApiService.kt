package com.dalsavik.driver.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @POST("login")
    suspend fun login(@Body pedido: LoginRequest): Response<LoginResponse>

    // Without a GPS fix, lat and lng are null and Retrofit leaves them out of the query.
    @GET("anuncios/ativos")
    suspend fun buscarAnunciosAtivos(
        @Query("motoristaId") motoristaId: String,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?
    ): Response<List<AnuncioAtivo>>

    @POST("exibicoes")
    suspend fun registrarExibicao(@Body registro: RegistroExibicao): Response<Unit>

    @GET("versao")
    suspend fun buscarVersaoAtual(): Response<VersaoAppResponse>
}
