/*
 * Turns a broadcast carrying the download-now action into a one-off UpdateWorker run whose input
 * data sets the force-download flag, and ignores any other action. The work is queued under the
 * same unique on-demand name that the settings screen uses, so both share one slot.
 */
package com.dalsavik.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Recebe a ação de baixar a atualização e enfileira o UpdateWorker forçando o download.
 */
class AtualizacaoActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACAO_BAIXAR_AGORA) return

        val parametros = Data.Builder()
            .putBoolean(UpdateWorker.CHAVE_FORCAR_DOWNLOAD, true)
            .build()

        val pedido = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
            .setInputData(parametros)
            .build()

        // REPLACE cancels any pending or running job under this name, so repeated taps leave only
        // the newest request, with the force flag set.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UpdateWorker.TRABALHO_SOB_DEMANDA,
            ExistingWorkPolicy.REPLACE,
            pedido
        )
    }

    companion object {
        const val ACAO_BAIXAR_AGORA = "com.dalsavik.driver.BAIXAR_ATUALIZACAO"
    }
}
