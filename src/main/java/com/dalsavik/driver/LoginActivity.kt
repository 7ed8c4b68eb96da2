/*
 * Login screen for drivers. It reads the credentials, calls the login API in a coroutine tied to
 * the activity's lifecycle, and on success stores the returned token and driver id in private
 * shared preferences. It then checks fine location and, on Android 13+, notification permission,
 * and asks for any that are missing in one request. PlayerActivity opens once location is granted
 * or was not needed, and login failures appear in the error text view.
 */
package com.dalsavik.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dalsavik.driver.databinding.ActivityLoginBinding
import com.dalsavik.driver.network.LoginRequest
import com.dalsavik.driver.network.RetrofitClient
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult; the same request
     * also carries the notification permission.
     */
    private val REQUEST_CODE_LOCALIZACAO = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.botaoEntrar.setOnClickListener { fazerLogin() }
        binding.linkConfiguracoes.setOnClickListener {
            startActivity(Intent(this, ConfiguracoesActivity::class.java))
        }
    }

    private fun fazerLogin() {
        val login = binding.campoLogin.text.toString().trim()
        val senha = binding.campoSenha.text.toString()

        // A login that is empty after trimming, or an empty password, returns silently with no
        // error shown; the password itself is not trimmed.
        if (login.isEmpty() || senha.isEmpty()) return

        // lifecycleScope cancels the call if the activity is destroyed while the request is still
        // running.
        lifecycleScope.launch {
            try {
                val api = RetrofitClient.getApi(this@LoginActivity)
                val resposta = api.login(LoginRequest(login, senha))

                // Success needs both a 2xx response and a non-null body; anything else shows the
                // erro_login string.
                if (resposta.isSuccessful && resposta.body() != null) {
                    val corpo = resposta.body()!!
                    val prefs = getSharedPreferences("dalsavik", MODE_PRIVATE)
                    // The token and driver id are saved before the permission step, so they stay
                    // stored even if location is later denied.
                    prefs.edit()
                        .putString("token_login", corpo.token)
                        .putString("motorista_id", corpo.motoristaId)
                        .apply()
                    garantirPermissaoLocalizacaoESeguir()
                } else {
                    mostrarErro(getString(R.string.erro_login))
                }
            } catch (e: Exception) {
                // Any exception thrown by the API lookup or the call, network or parsing, ends
                // here with this fixed message.
                mostrarErro("Não foi possível conectar ao servidor. Verifique sua internet.")
            }
        }
    }

    private fun mostrarErro(mensagem: String) {
        binding.textoErro.text = mensagem
        binding.textoErro.visibility = View.VISIBLE
    }

    private fun garantirPermissaoLocalizacaoESeguir() {
        val temPermissaoLocalizacao = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Only missing permissions are collected, so a single system dialog asks for all of them
        // at once.
        val permissoesFaltando = mutableListOf<String>()
        if (!temPermissaoLocalizacao) {
            permissoesFaltando.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // No Android 13+, a permissão de notificação precisa ser pedida em runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val temPermissaoNotificacao = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!temPermissaoNotificacao) {
                permissoesFaltando.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // With nothing missing there is no callback round trip, so the player opens directly.
        if (permissoesFaltando.isEmpty()) {
            irParaPlayer()
        } else {
            // Registra que pedimos a permissão de notificação.
            if (permissoesFaltando.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                // The flag is written before the dialog appears, whatever the user then answers.
                getSharedPreferences("dalsavik", MODE_PRIVATE)
                    .edit().putBoolean(UpdateWorker.CHAVE_NOTIFICACAO_JA_SOLICITADA, true).apply()
            }
            ActivityCompat.requestPermissions(this, permissoesFaltando.toTypedArray(), REQUEST_CODE_LOCALIZACAO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCALIZACAO) {
            // Só bloqueia o acesso quando a própria ACCESS_FINE_LOCATION for negada.
            val idxLocalizacao = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // For example, if only POST_NOTIFICATIONS was requested, the index is -1 and the flow
            // proceeds, so denying notifications alone never blocks. An empty grantResults gives
            // null here, which counts as denied.
            val localizacaoOk = if (idxLocalizacao != -1) {
                grantResults.getOrNull(idxLocalizacao) == PackageManager.PERMISSION_GRANTED
            } else {
                // A permissão de localização não estava na lista pedida:
                // deixa prosseguir.
                true
            }

            if (localizacaoOk) {
                irParaPlayer()
            } else {
                // After a denial the user stays on this screen and must press the login button
                // again to retry.
                Toast.makeText(this, R.string.permissao_localizacao_necessaria, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun irParaPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        finish()
    }
}
