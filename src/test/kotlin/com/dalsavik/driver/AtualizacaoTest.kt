/*
 * Exercises UpdateWorker against ServidorStub in five cases: a check requested from the settings
 * screen, the player asking for one when no manifest exists, the ask mode that notifies before
 * downloading, the one-time notice of a newer app version, and failure versus retry. Each test
 * starts with a driver id saved and reads the manifest back from the preferences key the worker
 * writes.
 */
package com.dalsavik.driver

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest : TesteDoApp() {

    /**
     * A getter, so each use takes a fresh shadow of the current NotificationManager.
     */
    private val notificacoes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun motoristaLogado() {
        // The worker needs a driver id; the last test removes it to make the run fail.
        prefs().edit().putString("motorista_id", "m-001").commit()
    }

    private fun manifest(): List<AnuncioLocal>? = prefs().getString("manifest_anuncios", null)?.let {
        // The anonymous TypeToken subclass keeps the List<AnuncioLocal> element type for Gson;
        // this returns null until the manifest key has been written.
        Gson().fromJson(it, object : TypeToken<List<AnuncioLocal>>() {}.type)
    }

    /**
     * Writes a one-entry manifest whose 0:00–23:59 window covers the whole day and whose image
     * path need not exist.
     */
    private fun gravarManifest(id: String) =
        gravarManifest(AnuncioLocal(id, "/ads/$id.jpg", null, 10, 1.0, 0.0, 0.0, "0:00", "23:59"))

    /** Runs UpdateWorker through WorkManager until it ends or asks to be retried. */
    private fun rodarUpdateWorker(): WorkInfo {
        val pedido = OneTimeWorkRequestBuilder<UpdateWorker>().build()
        val trabalhos = WorkManager.getInstance(app)
        trabalhos.enqueue(pedido)
        var info: WorkInfo? = null
        esperarAte {
            info = trabalhos.getWorkInfoById(pedido.id).get()
            // A retried run goes back to ENQUEUED with runAttemptCount above zero, so that state
            // also ends the wait; an ENQUEUED with no attempts yet does not.
            info!!.state.isFinished || info!!.runAttemptCount > 0 && info!!.state == WorkInfo.State.ENQUEUED
        }
        return info!!
    }

    @Test
    fun verificarAgoraBaixaAsImagensEGravaOManifest() {
        iniciarServidor()
        val tela = Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get()
        tela.requireViewById<Button>(R.id.botao_verificar_agora).performClick()
        // The toast appears at once, before any download has finished.
        assertEquals(tela.getString(R.string.msg_verificacao_solicitada), ShadowToast.getTextOfLatestToast())

        esperarAte { manifest() != null }
        val anuncios = manifest()!!
        assertEquals(listOf("padaria-centro", "academia-paulista", "reserva-dalsavik"), anuncios.map { it.campanhaId })
        // zip pairs each campaign, in server order, with its expected image (padaria-centro with
        // vermelho.jpg, for example), and the files are compared byte for byte.
        for ((anuncio, imagem) in anuncios.zip(listOf("vermelho", "azul", "cinza"))) {
            val arquivo = File(app.filesDir, "ads/${anuncio.campanhaId}.jpg")
            assertEquals(arquivo.absolutePath, anuncio.caminhoLocal)
            assertArrayEquals(File("stubs/imagens/$imagem.jpg").readBytes(), arquivo.readBytes())
        }
        assertTrue(anuncios.last().ehReserva)
    }

    @Test
    fun playerSemManifestPedeAtualizacaoEPassaATocar() {
        iniciarServidor()
        // The player opens with no GPS position.
        LocationForegroundService.ultimaLatitude = null
        val tela = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // A second apart, so that the selection loop's turns come after the GPS loop's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val webView = tela.pagina().apply { terminarCarregamento() }

        val trabalhos = WorkManager.getInstance(app)
        esperarAte {
            // The wait needs both the on-demand unique work to have succeeded and the page to have
            // received its lists, because either can be seen before the other.
            trabalhos.getWorkInfosForUniqueWork(UpdateWorker.TRABALHO_SOB_DEMANDA).get().any { it.state == WorkInfo.State.SUCCEEDED } &&
                shadowOf(webView).lastEvaluatedJavascript?.startsWith("definirListasDeAnuncios(") == true
        }
        assertEquals(3, manifest()!!.size)

        // The 30 s selection loop runs from then on: the car reaches academia-paulista's radius.
        LocationForegroundService.ultimaLatitude = -23.5614
        LocationForegroundService.ultimaLongitude = -46.6559
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("definirListasDeAnuncios([{\"campanhaId\":\"academia-paulista\""))
    }

    @Test
    fun modoPerguntarAvisaEAAcaoDaNotificacaoBaixa() {
        iniciarServidor()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs().edit().putString("modo_atualizacao", "perguntar").commit()
        gravarManifest("padaria-centro")

        // In ask mode the run succeeds but leaves the one-entry manifest as it was.
        assertEquals(WorkInfo.State.SUCCEEDED, rodarUpdateWorker().state)
        assertEquals(listOf("padaria-centro"), manifest()!!.map { it.campanhaId })
        // Notification id 2 is the download prompt, and its first action is the download button.
        val aviso = notificacoes.getNotification(2)!!
        assertEquals(app.getString(R.string.notif_acao_baixar), aviso.actions[0].title)

        // Firing the action's PendingIntent is expected to download, growing the manifest to the
        // server's three campaigns.
        aviso.actions[0].actionIntent.send()
        esperarAte { manifest()!!.size == 3 }
    }

    @Test
    fun novaVersaoDoAppAvisaUmaVezEApareceNasConfiguracoes() {
        iniciarServidor()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        gravarManifest("padaria-centro")

        rodarUpdateWorker()
        // The worker records the server's version and APK link in preferences, where the settings
        // screen later reads them.
        assertEquals(16, prefs().getInt("versao_remota_conhecida", 0))
        val url = prefs().getString("url_apk_conhecida", null)
        assertEquals("http://127.0.0.1:8080/apk/dalsavik-16.apk", url)
        assertEquals(app.getString(R.string.notif_titulo_atualizacao_app), shadowOf(notificacoes.getNotification(3)).contentTitle)

        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Notifications were cleared, so an absent id 3 after a second run shows that the same
        // version is not announced again.
        rodarUpdateWorker()
        assertNull(notificacoes.getNotification(3))

        val tela = Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get()
        val botao = tela.requireViewById<Button>(R.id.botao_nova_versao)
        assertEquals(View.VISIBLE, botao.visibility)
        botao.performClick()
        val aberto = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, aberto.action to aberto.dataString)
    }

    @Test
    fun semMotoristaFalhaESemServidorPedeNovaTentativa() {
        gravarManifest("padaria-centro")
        // No server is started, so the request fails and the worker asks for a retry, leaving the
        // saved manifest untouched.
        assertEquals(WorkInfo.State.ENQUEUED, rodarUpdateWorker().state)
        assertEquals(listOf("padaria-centro"), manifest()!!.map { it.campanhaId })

        prefs().edit().remove("motorista_id").commit()
        // Without a driver id the run fails outright instead of retrying.
        assertEquals(WorkInfo.State.FAILED, rodarUpdateWorker().state)
    }
}
