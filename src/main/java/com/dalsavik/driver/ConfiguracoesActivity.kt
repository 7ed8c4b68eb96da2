/*
 * Settings screen that stores the update mode in the private prefs file, queues a manual update
 * check, and shows a new-version button and notification-permission controls. onCreate wires the
 * radio group and the buttons once. onResume refreshes the version notice and the permission
 * status every time the screen comes back, because either can change while it is hidden. The
 * permission flow keeps an "already requested" flag in the same prefs to tell a first request
 * apart from a lasting denial.
 */
package com.dalsavik.driver

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.dalsavik.driver.databinding.ActivityConfiguracoesBinding

/**
 * Tela de configurações: modo de atualização, verificação manual de nova versão
 * e permissão de notificação.
 */
class ConfiguracoesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConfiguracoesBinding
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConfiguracoesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = getSharedPreferences("dalsavik", MODE_PRIVATE)
        // A missing mode defaults to automatic, and any stored value other than MODO_PERGUNTAR
        // also selects the automatic radio.
        val modoAtual = prefs.getString(UpdateWorker.CHAVE_MODO_ATUALIZACAO, UpdateWorker.MODO_AUTOMATICO)
        if (modoAtual == UpdateWorker.MODO_PERGUNTAR) {
            binding.radioPerguntar.isChecked = true
        } else {
            binding.radioAutomatico.isChecked = true
        }

        // The listener is attached after the initial isChecked calls, so restoring the saved mode
        // does not write it back. Any checked id other than radioPerguntar is saved as automatic.
        binding.grupoModoAtualizacao.setOnCheckedChangeListener { _, checkedId ->
            val novoModo = if (checkedId == binding.radioPerguntar.id) {
                UpdateWorker.MODO_PERGUNTAR
            } else {
                UpdateWorker.MODO_AUTOMATICO
            }
            prefs.edit().putString(UpdateWorker.CHAVE_MODO_ATUALIZACAO, novoModo).apply()
        }

        binding.botaoVerificarAgora.setOnClickListener {
            // Unlike the receiver's request, this one carries no force-download flag. Because it
            // shares the on-demand name, REPLACE also cancels a forced download still queued from
            // the notification.
            val pedido = OneTimeWorkRequest.Builder(UpdateWorker::class.java).build()
            WorkManager.getInstance(this).enqueueUniqueWork(
                UpdateWorker.TRABALHO_SOB_DEMANDA,
                ExistingWorkPolicy.REPLACE,
                pedido
            )
            Toast.makeText(this, R.string.msg_verificacao_solicitada, Toast.LENGTH_LONG).show()
        }

        binding.botaoAtivarNotificacao.setOnClickListener {
            pedirOuAbrirConfiguracaoDeNotificacao()
        }

        binding.botaoVoltar.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        atualizarAvisoDeNovaVersao()
        atualizarStatusNotificacao()
    }

    private fun atualizarAvisoDeNovaVersao() {
        // The stored code defaults to 0 when nothing is saved, which cannot exceed a positive
        // installed code, so the button stays hidden until both a newer code and a URL are stored.
        val versaoConhecida = prefs.getInt(UpdateWorker.CHAVE_VERSAO_REMOTA_CONHECIDA, 0)
        val urlApk = prefs.getString(UpdateWorker.CHAVE_URL_APK_CONHECIDA, null)
        // Compara com a versão instalada deste build
        val versaoInstalada = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // Example: known 42 against installed 41 with a stored URL shows the button, while known
        // 41 or a missing URL hides it. The Int is widened to Long for the comparison.
        if (versaoConhecida > versaoInstalada && urlApk != null) {
            binding.botaoNovaVersao.visibility = View.VISIBLE
            // The listener is set again on each resume, so it opens the URL read this time.
            binding.botaoNovaVersao.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlApk))
                startActivity(intent)
            }
        } else {
            binding.botaoNovaVersao.visibility = View.GONE
        }
    }

    private fun atualizarStatusNotificacao() {
        // Before Android 13 notifications need no runtime permission, so the warning and the
        // button are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            binding.textoStatusNotificacao.visibility = View.GONE
            binding.botaoAtivarNotificacao.visibility = View.GONE
            return
        }

        val autorizado = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        binding.textoStatusNotificacao.visibility = if (autorizado) View.GONE else View.VISIBLE
        binding.botaoAtivarNotificacao.visibility = if (autorizado) View.GONE else View.VISIBLE
    }

    private fun pedirOuAbrirConfiguracaoDeNotificacao() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val jaTentou = prefs.getBoolean(PREF_NOTIFICACAO_JA_SOLICITADA, false)
        // This returns false both before the first request and after the user blocks further
        // dialogs, so the stored flag is what tells the two cases apart.
        val permitiuDialogo = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        )

        // Já pedido e o sistema não mostra mais o diálogo: só resta abrir as configurações do app
        if (jaTentou && !permitiuDialogo) {
            abrirConfiguracoesDoApp()
            return
        }

        // The flag is saved before requesting, so even a dismissed dialog counts as an attempt.
        prefs.edit().putBoolean(PREF_NOTIFICACAO_JA_SOLICITADA, true).apply()
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_NOTIFICACAO
        )
    }

    private fun abrirConfiguracoesDoApp() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is not read, because atualizarStatusNotificacao checks the permission again
        // itself.
        if (requestCode == REQUEST_CODE_NOTIFICACAO) {
            atualizarStatusNotificacao()
        }
    }

    companion object {
        private const val PREF_NOTIFICACAO_JA_SOLICITADA = "notificacao_ja_solicitada"
        /**
         * This only has to match the check in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_NOTIFICACAO = 200
    }
}
