/*
 * Follows a shown ad from the page's bridge to the /exibicoes endpoint. When the server answers,
 * the record is sent directly with the last GPS position. When it does not, the record is kept in
 * FilaExibicoesPendentes and EnvioExibicoesPendentesWorker resends it once the network is
 * validated. The last test shows that a record queued while a resend is under way is not dropped.
 */
package com.dalsavik.driver

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dalsavik.driver.network.RegistroExibicao
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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
        // The bridge is taken from the WebView under the name AndroidBridge and called directly,
        // as the page's script would call it.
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
        // A delivered record leaves nothing in the queue.
        assertEquals(emptyList<Any>(), FilaExibicoesPendentes.ler(app))
    }

    @Test
    fun semServidorFicaNaFilaEOWorkerReenviaQuandoARedeVolta() {
        // With no server yet, both records end up queued.
        exibir("padaria-centro", "campanha-desconhecida")
        esperarAte { FilaExibicoesPendentes.ler(app).size == 2 }

        val servidor = iniciarServidor()
        // Marking the network as validated is expected to let the queued work run.
        internetValidada()
        esperarAte { servidor.exibicoes.isNotEmpty() && FilaExibicoesPendentes.ler(app).size == 1 }

        // The stand-in refuses the unknown campaign, so that item stays queued.
        assertEquals("padaria-centro", servidor.exibicoes.single().campanhaId)
        assertEquals("campanha-desconhecida", FilaExibicoesPendentes.ler(app).single().campanhaId)
    }

    @Test
    fun exibicaoEnfileiradaDuranteOReenvioNaoSePerde() {
        fun registro(campanha: String) = RegistroExibicao(campanha, -23.55, -46.63, 0)
        FilaExibicoesPendentes.adicionar(app, registro("anterior"))
        // A server on which the player queues a new record while the worker's send is under way.
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0)
        servidor.createContext("/exibicoes") { troca ->
            FilaExibicoesPendentes.adicionar(app, registro("nova"))
            // A length of -1 sends the 200 with no body.
            troca.sendResponseHeaders(200, -1)
            troca.close()
        }
        servidor.start()
        try {
            val pedido = OneTimeWorkRequestBuilder<EnvioExibicoesPendentesWorker>().build()
            WorkManager.getInstance(app).enqueue(pedido)
            esperarAte {
                // The work counts as done once it has been attempted and is no longer running,
                // whether it succeeded or not.
                WorkManager.getInstance(app).getWorkInfoById(pedido.id).get().let { it.runAttemptCount > 0 && it.state != WorkInfo.State.RUNNING }
            }
        } finally {
            // The server is stopped in finally, so the port is free for the next test even if the
            // wait fails.
            servidor.stop(0)
        }
        // The record that was sent, anterior, is gone, while nova, added during the send,
        // survives.
        assertEquals(listOf("nova"), FilaExibicoesPendentes.ler(app).map { it.campanhaId })
    }
}
