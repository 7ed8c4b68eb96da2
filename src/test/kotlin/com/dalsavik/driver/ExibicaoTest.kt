package com.dalsavik.driver

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExibicaoTest : TesteDoApp() {

    /** The page of a player opened at a known position reports each campaign as shown. */
    private fun exibir(vararg campanhas: String) {
        LocationForegroundService.ultimaLatitude = -23.55
        LocationForegroundService.ultimaLongitude = -46.63
        val tela = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val ponte = shadowOf(tela.pagina()).getJavascriptInterface("AndroidBridge") as PlayerActivity.AndroidBridge
        campanhas.forEach { ponte.onAnuncioExibido(it) }
    }

    @Test
    fun exibicaoChegaAoServidorComAPosicao() {
        val servidor = iniciarServidor()
        exibir("padaria-centro")
        esperarAte { servidor.exibicoes.isNotEmpty() }

        val registro = servidor.exibicoes.single()
        assertEquals(listOf("padaria-centro", -23.55, -46.63), listOf(registro.campanhaId, registro.latitude, registro.longitude))
        assertEquals(emptyList<Any>(), FilaExibicoesPendentes.ler(app))
    }

    @Test
    fun semServidorFicaNaFilaEOWorkerReenviaQuandoARedeVolta() {
        exibir("padaria-centro", "campanha-desconhecida")
        esperarAte { FilaExibicoesPendentes.ler(app).size == 2 }

        val servidor = iniciarServidor()
        internetValidada()
        esperarAte { servidor.exibicoes.isNotEmpty() && FilaExibicoesPendentes.ler(app).size == 1 }

        // The stand-in refuses the unknown campaign, so that item stays queued.
        assertEquals("padaria-centro", servidor.exibicoes.single().campanhaId)
        assertEquals("campanha-desconhecida", FilaExibicoesPendentes.ler(app).single().campanhaId)
    }
}
