/*
 * Checks how PlayerActivity picks ads from the stored manifest and hands them to its page. Paid
 * campaigns within their radius and time window go in the first list, reserve campaigns in the
 * second, and the lists are resent when the manifest changes. It also checks that opening the
 * player starts the location service and two unique works, that nothing reaches the page after
 * destroy, and the long-press and new-intent paths.
 */
package com.dalsavik.driver

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkManager
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest : TesteDoApp() {

    /**
     * Every ad sits at ALVO_LNG, so only latitude changes the distance. The defaults give a paid
     * ad at the target with a 1 km radius, valid all day.
     */
    private fun anuncio(
        id: String, latitude: Double = ALVO_LAT, raioKm: Double = 1.0,
        inicio: String = "0:00", fim: String = "23:59", reserva: Boolean = false
    ) = AnuncioLocal(id, "/ads/$id.jpg", null, 10, raioKm, latitude, ALVO_LNG, inicio, fim, reserva)

    /** Opens the player at the given position and finishes loading its page. */
    private fun abrir(latitude: Double?): Pair<ActivityController<PlayerActivity>, WebView> {
        LocationForegroundService.ultimaLatitude = latitude
        // Longitude is set only when a latitude is given, so null means no position at all.
        LocationForegroundService.ultimaLongitude = latitude?.let { ALVO_LNG }
        val controle = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val webView = controle.get().pagina()
        assertEquals("file:///android_asset/player.html", shadowOf(webView).lastLoadedUrl)
        // The tests read the lists right after this call, so they must be sent once the page has
        // finished loading.
        webView.terminarCarregamento()
        return controle to webView
    }

    /** The ids of the two lists of the last definirListasDeAnuncios call: paid, then reserve. */
    private fun listas(webView: WebView): List<List<String>> {
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The call's two arguments, such as [a], [b], are wrapped in brackets so they parse as one
        // JSON array of two arrays.
        val argumentos = JsonParser.parseString("[" + js.removePrefix("definirListasDeAnuncios(").removeSuffix(")") + "]")
        return argumentos.asJsonArray.map { lista -> (lista as JsonArray).map { it.asJsonObject["campanhaId"].asString } }
    }

    @Test
    fun tocaPagosNoRaioEReservaEIniciaServicoETrabalhos() {
        // longe sits one degree of latitude away, about 111 km, far beyond its 1 km radius.
        gravarManifest(anuncio("centro"), anuncio("longe", latitude = ALVO_LAT + 1), anuncio("reserva", reserva = true))
        val (controle, webView) = abrir(ALVO_LAT)

        assertEquals(listOf(listOf("centro"), listOf("reserva")), listas(webView))
        assertEquals(
            "definirListasDeAnuncios([{\"campanhaId\":\"centro\",\"caminho\":\"file:///ads/centro.jpg\",\"duracaoMs\":10000}], ",
            shadowOf(webView).lastEvaluatedJavascript.substringBefore("[{\"campanhaId\":\"reserva\"")
        )
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val trabalhos = WorkManager.getInstance(app)
        for (nome in listOf("dalsavik_atualizacao_periodica", "dalsavik_fila_exibicoes_pendentes")) {
            assertFalse(nome, trabalhos.getWorkInfosForUniqueWork(nome).get().isEmpty())
        }
        controle.pause().stop().destroy()
        // Once destroyed, neither the selection nor the GPS loop touches the page again.
        val ultimo = shadowOf(webView).lastEvaluatedJavascript
        // 31 s covers a full 30 s selection turn, so any loop still running would have called the
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(ultimo, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun foraDeTodoRaioSoReserva() {
        gravarManifest(anuncio("longe", latitude = ALVO_LAT + 1), anuncio("reserva", reserva = true))
        val (_, webView) = abrir(ALVO_LAT)
        assertEquals(listOf(emptyList(), listOf("reserva")), listas(webView))
    }

    @Test
    fun semReservaTocaOManifestInteiro() {
        gravarManifest(anuncio("longe", latitude = ALVO_LAT + 1), anuncio("outro", latitude = ALVO_LAT - 1))
        // With no position and no reserve in the manifest, every paid ad is expected in the first
        // list, whatever its distance.
        val (_, webView) = abrir(null)
        assertEquals(listOf(listOf("longe", "outro"), emptyList()), listas(webView))
    }

    @Test
    fun manifestNovoEnviadoNaHora() {
        gravarManifest(anuncio("centro"))
        val (_, webView) = abrir(ALVO_LAT)
        // No looper time passes between this write and the check, so the write itself must push
        // the new lists.
        gravarManifest(anuncio("novo"), anuncio("reserva", reserva = true))
        assertEquals(listOf(listOf("novo"), listOf("reserva")), listas(webView))
    }

    @Test
    fun toqueLongoAbreConfiguracoesENovoIntentPedeTelaInicial() {
        gravarManifest(anuncio("centro"))
        val (controle, webView) = abrir(ALVO_LAT)

        // Robolectric's WebView hands no long press on to its listener: the test calls it.
        shadowOf(webView).onLongClickListener.onLongClick(webView)
        assertEquals(
            ConfiguracoesActivity::class.java.name,
            shadowOf(controle.get()).nextStartedActivity.component!!.className
        )
        // A new intent for the player that is already open makes its page show the start screen
        // again.
        controle.newIntent(Intent(controle.get(), PlayerActivity::class.java))
        assertEquals("mostrarTelaInicialNovamente()", shadowOf(webView).lastEvaluatedJavascript)
    }

    /** Both rules hold at their edges: the Haversine radius and the time window, both ends inclusive. */
    @Test
    fun bordasDoRaioEDaJanelaDeHorario() {
        var agora = Calendar.getInstance()
        // Within 5 s of a new minute, the test waits 6 s so the clock cannot change minute while
        // it runs.
        if (agora.get(Calendar.SECOND) >= 55) Thread.sleep(6_000).also { agora = Calendar.getInstance() }
        val minutos = agora.get(Calendar.HOUR_OF_DAY) * 60 + agora.get(Calendar.MINUTE)
        // Formats unpadded H:M, so 605 minutes gives 10:5.
        fun horario(m: Int) = "${m / 60}:${m % 60}"

        // 0.01 degree of latitude is 1.11195 km.
        gravarManifest(
            anuncio("borda", latitude = ALVO_LAT + 0.01, raioKm = 1.112),
            anuncio("alem", latitude = ALVO_LAT + 0.01, raioKm = 1.111),
            anuncio("agora", inicio = horario(minutos), fim = horario(minutos)),
            anuncio("cedo", inicio = horario(minutos + 1), fim = horario(minutos + 1)),
            anuncio("tarde", inicio = horario(minutos - 1), fim = horario(minutos - 1)),
            anuncio("reserva", reserva = true)
        )
        val (_, webView) = abrir(ALVO_LAT)
        // borda's radius of 1.112 reaches the computed distance and alem's 1.111 does not. agora's
        // window starts and ends this minute, while cedo and tarde miss it by one.
        assertEquals(listOf(listOf("borda", "agora"), listOf("reserva")), listas(webView))
    }

    companion object {
        const val ALVO_LAT = -23.5505
        const val ALVO_LNG = -46.6333
    }
}
