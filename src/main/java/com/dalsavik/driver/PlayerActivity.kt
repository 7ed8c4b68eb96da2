package com.dalsavik.driver

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalsavik.driver.network.RegistroExibicao
import com.dalsavik.driver.network.RetrofitClient
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var prefs: SharedPreferences

    private val handler = Handler(Looper.getMainLooper())
    private var manifestAtual: List<AnuncioLocal> = emptyList()

    /**
     * Listener que recebe notificacoes quando um novo manifest e gravado
     * no SharedPreferences. Recarrega a lista em memoria e
     * forca re-selecao de anuncios para refletir mudancas na hora.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, chave ->
        when (chave) {
            "manifest_anuncios" -> {
                // Novo manifest chegou — recarrega e atualiza a selecao
                recarregarManifestDoCache()
            }
        }
    }

    /** Cache da ultima selecao enviada ao JS, pra evitar chamadas redundantes */
    private var ultimaSelecaoEnviada: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("dalsavik", Context.MODE_PRIVATE)
        // SharedPreferences keeps listeners only weakly; holding it in a field keeps it alive
        // until unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)

        ativarModoTelaCheia()

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            addJavascriptInterface(AndroidBridge(), "AndroidBridge")

            webViewClient = object : WebViewClient() {
                // Runs after player.html has loaded, so the JS functions called later already
                // exist.
                override fun onPageFinished(view: WebView?, url: String?) {
                    carregarManifestLocalNoPlayer()
                }
            }
            loadUrl("file:///android_asset/player.html")

            // Long press abre as configuracoes do app
            setOnLongClickListener {
                startActivity(Intent(this@PlayerActivity, ConfiguracoesActivity::class.java))
                true
            }
        }
        setContentView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Garante que o servico de GPS esta rodando
        startService(Intent(this, LocationForegroundService::class.java))

        // Agenda atualizacao periodica do manifest em background
        agendarAtualizacaoPeriodica()
        // Agenda reenvio de exibicoes que ficaram pendentes
        agendarReenvioDePendentes()
        // Comeca a enviar a posicao atual do GPS pra WebView a cada 3s (debugger)
        iniciarEnvioDeGpsParaWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        // Stops the selection and GPS loops, which would otherwise run on past this activity.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the latest intent for this single running instance.
        setIntent(intent)
        // Pede ao JS pra voltar pra tela inicial
        webView.evaluateJavascript("mostrarTelaInicialNovamente()", null)
    }

    private fun ativarModoTelaCheia() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These flags are deprecated; the suppression keeps the build free of warnings.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    /**
     * Carrega os anuncios do cache local e envia ao JS pra rodar a rotacao.
     * Se nao houver manifest local ainda, dispara um UpdateWorker imediato.
     */
    private fun carregarManifestLocalNoPlayer() {
        val json = prefs.getString("manifest_anuncios", null)
        // Only a missing key triggers the download; an existing but empty list falls through.
        if (json == null) {
            // Sem manifest local: dispara atualizacao imediata
            dispararAtualizacaoImediata()
            // The loop starts now and selects once the downloaded manifest is in memory.
            iniciarSelecaoLocalDeAnuncios()
            return
        }
        recarregarManifestDoCache()
        // The manifest is loaded before the loop starts, so the first run already has data.
        iniciarSelecaoLocalDeAnuncios()
    }

    /**
     * Recarrega o manifest do SharedPreferences pra memoria e forca uma
     * re-selecao de anuncios imediata. Chamado quando um manifest novo
     * e gravado no SharedPreferences.
     */
    private fun recarregarManifestDoCache() {
        // A missing key leaves the current in-memory list untouched.
        val json = prefs.getString("manifest_anuncios", null) ?: return
        val tipo = object : TypeToken<List<AnuncioLocal>>() {}.type
        // The whole list is replaced, not merged.
        manifestAtual = Gson().fromJson(json, tipo)
        // Reavalia a selecao com o manifest novo
        atualizarSelecaoDeAnuncios()
    }

    /**
     * Seleciona quais anuncios tocar com base na posicao atual do motorista.
     * Utiliza as coordenadas do cliente a cada alvo, o raio de exibicao e
     * o horario de inicio/fim, como definidos no painel.
     *
     * Quando o motorista esta DENTRO do raio de algum anuncio: mostra esse anuncio.
     * Quando NAO esta em nenhum raio (ou GPS indisponivel): mostra apenas os anuncios
     * de "cobertura" (campanhas com ehReserva=true configuradas no painel).
     * Se uma campanha de cobertura estiver no raio, ela NAO participa do pool
     * normal pra evitar duplicidade.
     */
    private fun iniciarSelecaoLocalDeAnuncios() {
        val seletor = object : Runnable {
            override fun run() {
                atualizarSelecaoDeAnuncios()
                handler.postDelayed(this, 30_000) // reavalia a cada 30s
            }
        }
        // First evaluation runs immediately, then every 30s.
        handler.post(seletor)
    }

    private fun atualizarSelecaoDeAnuncios() {
        // With no ads, nothing is sent and the player keeps the last lists it received.
        if (manifestAtual.isEmpty()) return
        val lat = LocationForegroundService.ultimaLatitude
        val lng = LocationForegroundService.ultimaLongitude

        // Without a GPS fix no paid ad qualifies, so selection falls to the reserve list.
        val anunciosPagosNaRegiao: List<AnuncioLocal> = if (lat != null && lng != null) {
            manifestAtual.filter { anuncio ->
                !anuncio.ehReserva &&
                dentroDoRaio(lat, lng, anuncio.latitudeAlvo, anuncio.longitudeAlvo, anuncio.raioKm) &&
                dentroDoHorario(anuncio.horarioInicio, anuncio.horarioFim)
            }
        } else {
            emptyList()
        }

        // Reserve campaigns are not filtered by position or schedule.
        val anunciosReserva = manifestAtual.filter { it.ehReserva }

        // Decide o pool: se ha pagos no raio, usa so os pagos. Se nao ha,
        // o pool principal fica vazio e o player usa a cobertura; so se nao
        // houver nenhuma cobertura cadastrada, usa o manifest inteiro.
        val anunciosAtivos: List<AnuncioLocal> = when {
            anunciosPagosNaRegiao.isNotEmpty() -> anunciosPagosNaRegiao
            // With no reserve campaigns at all, the whole manifest plays regardless of distance or
            // time window.
            anunciosReserva.isEmpty() -> manifestAtual // sem lista nenhuma de reserva no painel: usa tudo por padrao
            else -> emptyList()
        }

        // Evita reenviar se a lista mantem os mesmos ids (ordem importa pra reordenar)
        val assinatura = (anunciosAtivos.map { it.campanhaId } +
                anunciosReserva.map { it.campanhaId }).joinToString(",")
        // Both lists go into the signature, in order, so a reordering or a change in the reserve
        // list still triggers a resend; only an identical sequence of ids is skipped.
        if (assinatura == ultimaSelecaoEnviada) return
        ultimaSelecaoEnviada = assinatura

        // Manda duas listas separadas: pagos (pool principal) e cobertura (fallback)
        val jsPagos = listaParaJs(anunciosAtivos)
        val jsReserva = listaParaJs(anunciosReserva)
        webView.evaluateJavascript("definirListasDeAnuncios($jsPagos, $jsReserva)", null)
    }

    /** Serializa uma lista de anuncios no formato JSON esperado pelo player */
    private fun listaParaJs(itens: List<AnuncioLocal>): String {
        val lista = itens.map {
            linkedMapOf<String, Any?>(
                "campanhaId" to it.campanhaId,
                "caminho" to "file://${it.caminhoLocal}",
                "duracaoMs" to it.duracaoSegundos * 1000
            )
        }
        return Gson().toJson(lista)
    }

    /** Verifica se uma coordenada esta dentro de um raio (em km) usando formula Haversine */
    private fun dentroDoRaio(
        lat1: Double, lng1: Double,
        lat2: Double, lng2: Double,
        raioKm: Double
    ): Boolean {
        val distanciaKm = distanciaHaversineKm(lat1, lng1, lat2, lng2)
        return distanciaKm <= raioKm
    }

    /** Distancia em km entre duas coordenadas com base na formula Haversine */
    private fun distanciaHaversineKm(
        lat1: Double, lng1: Double,
        lat2: Double, lng2: Double
    ): Double {
        val raioTerraKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
        // Example: 0.01° of latitude gives dLat ≈ 0.0001745 rad, c ≈ 0.0001745, distance ≈ 1.11
        // km.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return raioTerraKm * c
    }

    /** Verifica se o horario atual (HH:mm) esta dentro da janela configurada no painel */
    private fun dentroDoHorario(horarioInicio: String, horarioFim: String): Boolean {
        fun paraMinutos(horario: String): Int {
            // Expects "H:mm"-style text; a non-numeric part throws NumberFormatException, fewer
            // than two parts throws on destructuring, and extra parts are ignored.
            val (h, m) = horario.split(":").map { it.toInt() }
            return h * 60 + m
        }

        val agora = Calendar.getInstance()
        val minutosAgora = agora.get(Calendar.HOUR_OF_DAY) * 60 + agora.get(Calendar.MINUTE)
        val inicio = paraMinutos(horarioInicio)
        val fim = paraMinutos(horarioFim)
        // Both ends are inclusive: "08:00".."18:30" gives 480..1110, so 18:30 plays and 18:31 does
        // not. If the start is later than the end, the range is empty and the ad never matches.
        return minutosAgora in inicio..fim
    }

    /** Agenda o UpdateWorker pra rodar a cada 8h em segundo plano */
    private fun agendarAtualizacaoPeriodica() {
        val pedido = PeriodicWorkRequestBuilder<UpdateWorker>(
            8, TimeUnit.HOURS
        ).build()

        // KEEP preserves the existing 8h schedule each time the activity is created.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            UpdateWorker.TRABALHO_PERIODICO,
            ExistingPeriodicWorkPolicy.KEEP,
            pedido
        )
    }

    /** Executa um UpdateWorker imediatamente (usado quando nao ha manifest local) */
    private fun dispararAtualizacaoImediata() {
        val pedido = OneTimeWorkRequestBuilder<UpdateWorker>().build()
        // REPLACE cancels an in-progress one-off update and starts a new one.
        WorkManager.getInstance(this).enqueueUniqueWork(
            UpdateWorker.TRABALHO_SOB_DEMANDA,
            ExistingWorkPolicy.REPLACE,
            pedido
        )
    }

    /**
     * Registra, no backend, que um anuncio foi exibido em determinada localizacao.
     * Usa a ultima coordenada conhecida pelo LocationForegroundService.
     */
    private fun registrarExibicao(campanhaId: String) {
        // Without a known position the exhibition is dropped, not queued.
        val lat = LocationForegroundService.ultimaLatitude ?: return
        val lng = LocationForegroundService.ultimaLongitude ?: return
        val registro = RegistroExibicao(
            campanhaId = campanhaId,
            latitude = lat,
            longitude = lng,
            reproduzidoEm = System.currentTimeMillis()
        )
        lifecycleScope.launch {
            try {
                val api = RetrofitClient.getApi(this@PlayerActivity)
                val resposta = api.registrarExibicao(registro)
                // Non-2xx responses are queued exactly like network failures.
                if (!resposta.isSuccessful) {
                    // Falhou online: persiste offline pra reenvio quando internet voltar
                    enfileirarExibicaoPendente(registro)
                }
            } catch (e: Exception) {
                // Sem rede / servidor fora do ar: persiste offline pra reenvio
                enfileirarExibicaoPendente(registro)
            }
        }
    }

    /** Salva uma exibicao na fila pendente local e agenda o worker pra reenviar */
    private fun enfileirarExibicaoPendente(registro: RegistroExibicao) {
        FilaExibicoesPendentes.adicionar(this, registro)
        agendarReenvioDePendentes()
    }

    /**
     * Agenda o EnvioExibicoesPendentesWorker pra rodar assim que houver
     * internet disponivel.
     */
    private fun agendarReenvioDePendentes() {
        val restricoes = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val pedido = OneTimeWorkRequestBuilder<EnvioExibicoesPendentesWorker>()
            .setConstraints(restricoes)
            .build()

        // KEEP leaves an already pending retry job in place, so repeated failures don't stack
        // workers.
        WorkManager.getInstance(this).enqueueUniqueWork(
            EnvioExibicoesPendentesWorker.TRABALHO_FILA_EXIBICOES,
            ExistingWorkPolicy.KEEP,
            pedido
        )
    }

    /** Expoe metodos nativos pro JavaScript do WebView */
    inner class AndroidBridge {
        @JavascriptInterface
        fun onAnuncioExibido(campanhaId: String) {
            // JavascriptInterface calls arrive on a WebView background thread; posting moves the
            // work to the main thread where lifecycleScope and the location reads are used.
            handler.post { registrarExibicao(campanhaId) }
        }
    }

    /** Envia a posicao atual do GPS pro debugger JS a cada 3 segundos */
    private fun iniciarEnvioDeGpsParaWebView() {
        val atualizador = object : Runnable {
            override fun run() {
                val lat = LocationForegroundService.ultimaLatitude
                val lng = LocationForegroundService.ultimaLongitude
                val vel = LocationForegroundService.ultimaVelocidadeKmh
                if (lat != null && lng != null) {
                    webView.evaluateJavascript(
                        "atualizarDebugComGps($lat, $lng, ${"%.1f".format(Locale.US, vel)})",
                        null
                    )
                }
                // Reschedules even without a fix, so updates resume once GPS reports.
                handler.postDelayed(this, 3000)
            }
        }
        handler.post(atualizador)
    }
}
