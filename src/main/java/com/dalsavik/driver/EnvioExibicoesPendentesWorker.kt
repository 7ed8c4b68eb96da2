package com.dalsavik.driver

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalsavik.driver.network.RegistroExibicao
import com.dalsavik.driver.network.RetrofitClient

class EnvioExibicoesPendentesWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The queue is read once, and every item in this snapshot is sent one at a time.
        val pendentes = FilaExibicoesPendentes.ler(applicationContext)
        if (pendentes.isEmpty()) return Result.success()

        val api = RetrofitClient.getApi(applicationContext)
        val aindaPendentes = mutableListOf<RegistroExibicao>()

        pendentes.forEach { exibicao ->
            try {
                val response = api.registrarExibicao(exibicao)
                // A reply outside 2xx keeps the item, the same as a network exception.
                if (!response.isSuccessful) aindaPendentes.add(exibicao)
            } catch (_: Exception) {
                aindaPendentes.add(exibicao)
            }
        }

        // The stored list keeps the failed items and the records queued after the snapshot was
        // read, so items sent successfully leave the queue and none added meanwhile is lost.
        val restantes = synchronized(FilaExibicoesPendentes) {
            (aindaPendentes + FilaExibicoesPendentes.ler(applicationContext).drop(pendentes.size))
                .also { FilaExibicoesPendentes.salvar(applicationContext, it) }
        }
        // Retry makes WorkManager run the job again later while anything is still pending.
        return if (restantes.isEmpty()) Result.success() else Result.retry()
    }

    companion object {
        const val TRABALHO_FILA_EXIBICOES = "dalsavik_fila_exibicoes_pendentes"
    }
}
