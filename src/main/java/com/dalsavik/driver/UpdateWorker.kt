/*
 * Keeps a local cache of ad images, and a JSON manifest of them in the "dalsavik" shared
 * preferences, in step with the server's list of active ads, and also checks for a newer app
 * build. doWork reads the driver id and the stored manifest, fetches the cloud list using the last
 * location held by LocationForegroundService, and runs the version check. It then either downloads
 * every image and rewrites the manifest, or, in ask mode, posts a notification whose button
 * broadcasts to AtualizacaoActionReceiver when unseen campaign ids appear. The version check
 * records the remote code and APK URL and remembers the last code it announced, so each build is
 * notified once.
 */
package com.dalsavik.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalsavik.driver.network.AnuncioAtivo
import com.dalsavik.driver.network.RetrofitClient
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class UpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val TRABALHO_SOB_DEMANDA = "dalsavik_atualizacao_sob_demanda"
        const val TRABALHO_PERIODICO = "dalsavik_atualizacao_periodica"
        /**
         * Read from the worker's inputData, so only a request built with this flag set to true
         * skips the ask-mode comparison.
         */
        const val CHAVE_FORCAR_DOWNLOAD = "forcar_download"
        const val MODO_PERGUNTAR = "perguntar"
        const val MODO_AUTOMATICO = "automatico"
        /**
         * When this key is absent doWork falls back to MODO_AUTOMATICO, so any stored value other
         * than exactly MODO_PERGUNTAR leads to a full download.
         */
        const val CHAVE_MODO_ATUALIZACAO = "modo_atualizacao"
        const val CHAVE_NOTIFICACAO_JA_SOLICITADA = "notificacao_ja_solicitada"
        /**
         * This key and the next one are written by verificarVersaoDoApp on every successful
         * version response, newer or not.
         */
        const val CHAVE_VERSAO_REMOTA_CONHECIDA = "versao_remota_conhecida"
        const val CHAVE_URL_APK_CONHECIDA = "url_apk_conhecida"
        private const val CHAVE_ULTIMA_VERSAO_APP_NOTIFICADA = "ultima_versao_app_notificada"
        /**
         * The two notification ids differ so the ad notice and the app-update notice can be shown
         * together without replacing each other.
         */
        private const val NOTIFICATION_ID_ATUALIZACAO = 2
        private const val NOTIFICATION_ID_ATUALIZACAO_APP = 3
        private const val CANAL_ATUALIZACAO = "dalsavik_atualizacao"
        private const val CANAL_ATUALIZACAO_APP = "dalsavik_atualizacao_app"
    }

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("dalsavik", Context.MODE_PRIVATE)
        // Without a driver id the run ends in failure rather than retry, so WorkManager does not
        // reschedule this run.
        val motoristaId = prefs.getString("motorista_id", null)
            ?: return Result.failure()
        val forcarDownload = inputData.getBoolean(CHAVE_FORCAR_DOWNLOAD, false)
        val modoAtualizacao = prefs.getString(CHAVE_MODO_ATUALIZACAO, MODO_AUTOMATICO)

        val jsonAntigo = prefs.getString("manifest_anuncios", null)
        // No stored manifest counts as a first run, which forces a full download even in ask mode.
        val primeiraExecucao = jsonAntigo == null
        val manifestAtual: List<AnuncioLocal> = if (jsonAntigo != null) {
            // The anonymous TypeToken keeps the generic element type, so Gson builds AnuncioLocal
            // objects instead of untyped maps.
            Gson().fromJson(jsonAntigo, object : TypeToken<List<AnuncioLocal>>() {}.type)
        } else {
            emptyList()
        }

        return try {
            val api = RetrofitClient.getApi(applicationContext)

            // Última localização conhecida, guardada pelo serviço de localização
            val lat = LocationForegroundService.ultimaLatitude
            val lng = LocationForegroundService.ultimaLongitude
            
            val response = api.buscarAnunciosAtivos(motoristaId, lat, lng)
            // A non-2xx status or empty body returns retry before anything is written, leaving the
            // cache and manifest as they were.
            if (!response.isSuccessful || response.body() == null) return Result.retry()

            val manifestoNuvem = response.body()!!

            // Falha ao checar a versão do app não impede a atualização das propagandas
            try {
                verificarVersaoDoApp(applicationContext, prefs)
            } catch (e: Exception) {
            }

            // Primeira execução, download forçado ou modo automático: baixa tudo agora
            if (primeiraExecucao || forcarDownload || modoAtualizacao != MODO_PERGUNTAR) {
                // Any exception thrown while downloading reaches the outer catch and turns into
                // retry.
                baixarImagensEAtualizarCache(manifestoNuvem, prefs)
                return Result.success()
            }

            // Modo "perguntar": compara IDs do manifesto local com os da nuvem
            val idsCacheados = manifestAtual.map { it.campanhaId }.toSet()
            val idsNaNuvem = manifestoNuvem.map { it.campanhaId }

            val temPropagandaNova = idsNaNuvem.any { it !in idsCacheados }

            if (temPropagandaNova) {
                avisarNovidadeDisponivel(applicationContext)
            }

            // In ask mode the cache is never touched here; the new images are fetched only by a
            // later run that downloads everything.
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    /**
     * Downloads the images one after another into filesDir/ads/<campanhaId>.jpg, overwriting files
     * with the same id. The manifest is saved only after every download has finished. If a
     * download throws midway, the old manifest stays, but files that were already overwritten keep
     * their new content. Files of campaigns that are no longer listed are not deleted.
     */
    private fun baixarImagensEAtualizarCache(
        manifestoNuvem: List<AnuncioAtivo>,
        prefs: SharedPreferences
    ) {
        val dir = File(applicationContext.filesDir, "ads").also { it.mkdirs() }

        val novoManifesto = manifestoNuvem.map { anuncio ->
            val arquivo = File(dir, "${anuncio.campanhaId}.jpg")
            // openStream blocks on the network. The nested use calls close both streams even when
            // the copy throws.
            URL(anuncio.urlImagem).openStream().use { input ->
                FileOutputStream(arquivo).use { output -> input.copyTo(output) }
            }
            AnuncioLocal(
                campanhaId = anuncio.campanhaId,
                caminhoLocal = arquivo.absolutePath,
                urlDestino = anuncio.urlDestino,
                duracaoSegundos = anuncio.duracaoSegundos,
                raioKm = anuncio.raioKm,
                latitudeAlvo = anuncio.latitudeAlvo,
                longitudeAlvo = anuncio.longitudeAlvo,
                horarioInicio = anuncio.horarioInicio,
                horarioFim = anuncio.horarioFim,
                ehReserva = anuncio.ehReserva
            )
        }

        // apply writes asynchronously. ultima_atualizacao holds epoch milliseconds of this
        // rewrite.
        prefs.edit()
            .putString("manifest_anuncios", Gson().toJson(novoManifesto))
            .putLong("ultima_atualizacao", System.currentTimeMillis())
            .apply()
    }

    private suspend fun verificarVersaoDoApp(context: Context, prefs: SharedPreferences) {
        val api = RetrofitClient.getApi(context)
        // Network errors thrown here propagate to the try block around the call in doWork, which
        // ignores them.
        val responseVersao = api.buscarVersaoAtual()
        if (responseVersao.isSuccessful && responseVersao.body() != null) {
            val versaoRemota = responseVersao.body()!!
            // getLongVersionCode returns the installed version code as a Long, and the Int remote
            // code is compared against it.
            val versaoAtual = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )

            prefs.edit()
                .putInt(CHAVE_VERSAO_REMOTA_CONHECIDA, versaoRemota.versionCode)
                .putString(CHAVE_URL_APK_CONHECIDA, versaoRemota.url)
                .apply()

            // Só notifica se (1) a versão remota é realmente maior que a atual, e
            // (2) ainda não notificamos nada igual ou mais novo que isso. Assim o
            // motorista nunca é incomodado duas vezes pela mesma atualização.
            val ultimaNotificada = prefs.getInt(CHAVE_ULTIMA_VERSAO_APP_NOTIFICADA, 0)
            // Notifies only when the remote code is above the installed version code and above the
            // last code already notified. For example, remote 17 with 16 stored notifies and stores
            // 17, and the next run with 17 stays silent because 17 < 17 is false.
            if (versaoRemota.versionCode > versaoAtual && ultimaNotificada < versaoRemota.versionCode) {
                avisarNovaVersaoDoApp(context, versaoRemota.url)
                prefs.edit().putInt(CHAVE_ULTIMA_VERSAO_APP_NOTIFICADA, versaoRemota.versionCode).apply()
            }
        }
    }

    /**
     * Opens the APK URL in whatever activity handles ACTION_VIEW for it. This happens from both
     * the action button and a tap on the notification body.
     */
    private fun avisarNovaVersaoDoApp(context: Context, urlApk: String) {
        // Below Android 13 notifications need no runtime permission, so only newer versions check
        // the grant and silently return without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val canal = NotificationChannel(
            CANAL_ATUALIZACAO_APP,
            "Atualização do app",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel whose id already exists does not reset the importance or other
        // settings the user chose for it.
        manager.createNotificationChannel(canal)

        // Abre o navegador padrão do aparelho no link do APK mais recente.
        val intentBaixar = Intent(Intent.ACTION_VIEW, Uri.parse(urlApk))
        // FLAG_IMMUTABLE keeps the intent fixed as built, carrying this call's URL.
        val pendingIntentBaixar = PendingIntent.getActivity(
            context,
            0,
            intentBaixar,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificacao = NotificationCompat.Builder(context, CANAL_ATUALIZACAO_APP)
            .setContentTitle(context.getString(R.string.notif_titulo_atualizacao_app))
            .setContentText(context.getString(R.string.notif_texto_atualizacao_app))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.notif_texto_atualizacao_app))
            )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .addAction(
                0,
                context.getString(R.string.notif_acao_atualizar),
                pendingIntentBaixar
            )
            // Um toque simples na notificação também já abre o link direto de download.
            .setContentIntent(pendingIntentBaixar)
            .setAutoCancel(true)
            .build()

        // The fixed id means a later app-update notice replaces an earlier one instead of
        // stacking.
        manager.notify(NOTIFICATION_ID_ATUALIZACAO_APP, notificacao)
    }

    /**
     * Posts the "new ads available" notice in ask mode. Its button sends an explicit broadcast
     * with ACAO_BAIXAR_AGORA to AtualizacaoActionReceiver, and the notification sets no content
     * intent, so only that button sends it.
     */
    private fun avisarNovidadeDisponivel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val canal = NotificationChannel(
            CANAL_ATUALIZACAO,
            "Atualização de propagandas",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        manager.createNotificationChannel(canal)

        val intentBaixar = Intent(context, AtualizacaoActionReceiver::class.java).apply {
            action = AtualizacaoActionReceiver.ACAO_BAIXAR_AGORA
        }
        // This reuses request code 0 but is a broadcast PendingIntent, which is kept apart from
        // the activity one built for the app-update notice.
        val pendingIntentBaixar = PendingIntent.getBroadcast(
            context,
            0,
            intentBaixar,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificacao = NotificationCompat.Builder(context, CANAL_ATUALIZACAO)
            .setContentTitle(context.getString(R.string.notif_titulo_atualizacao_disponivel))
            .setContentText(context.getString(R.string.notif_texto_atualizacao_disponivel))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.notif_texto_atualizacao_disponivel)))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .addAction(
                0,
                context.getString(R.string.notif_acao_baixar),
                pendingIntentBaixar
            )
            .setAutoCancel(true)
            .build()

        // Id 2 replaces any previous ad notice, so repeated runs that find new ids show a single
        // notification.
        manager.notify(NOTIFICATION_ID_ATUALIZACAO, notificacao)
    }
}
