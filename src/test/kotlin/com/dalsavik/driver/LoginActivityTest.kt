/*
 * Drives LoginActivity against ServidorStub under MainActivityTest's tablet qualifiers. Good
 * credentials save the token and driver id and open the player. A denied location permission keeps
 * the driver on the login screen. A wrong password shows the error text and saves nothing. A
 * stopped server shows the connection message, and an empty field sends no request.
 */
package com.dalsavik.driver

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = MainActivityTest.TABLET)
class LoginActivityTest : TesteDoApp() {

    /**
     * Fills both fields and taps the button. The reply comes later on the main looper, so callers
     * wait with esperarAte.
     */
    private fun entrar(login: String, senha: String): LoginActivity {
        val tela = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tela.requireViewById<EditText>(R.id.campo_login).setText(login)
        tela.requireViewById<EditText>(R.id.campo_senha).setText(senha)
        tela.requireViewById<Button>(R.id.botao_entrar).performClick()
        return tela
    }

    private fun textoErro(tela: LoginActivity) = tela.requireViewById<TextView>(R.id.texto_erro)

    @Test
    fun credenciaisCertasGuardamTokenEAbremPlayer() {
        iniciarServidor()
        // With both permissions already granted, no request is shown, so a successful login goes
        // straight to the player.
        shadowOf(app)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

        // A login with spaces around it still succeeds with the same account.
        val tela = entrar(" motorista1 ", "senha123")
        esperarAte { tela.isFinishing }

        assertNotNull(prefs().getString("token_login", null))
        assertEquals("m-001", prefs().getString("motorista_id", null))
        assertEquals(PlayerActivity::class.java.name, shadowOf(tela).nextStartedActivity.component!!.className)
    }

    @Test
    fun localizacaoNegadaFicaNoLogin() {
        iniciarServidor()
        val tela = entrar("motorista1", "senha123")
        // With no permissions granted, the activity asks for them after the login reply.
        esperarAte { shadowOf(tela).lastRequestedPermission != null }

        val pedido = shadowOf(tela).lastRequestedPermission
        val negadas = IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // The result is delivered by hand, denying every requested permission.
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, negadas)

        assertEquals(tela.getString(R.string.permissao_localizacao_necessaria), ShadowToast.getTextOfLatestToast())
        assertFalse(tela.isFinishing)
        // generateSequence drains the started activities until it returns null, and the check
        // confirms that none of them is the player.
        val iniciadas = generateSequence { shadowOf(tela).nextStartedActivity }.map { it.component?.className }
        assertFalse(PlayerActivity::class.java.name in iniciadas.toList())
    }

    @Test
    fun senhaErradaMostraErroENadaGuarda() {
        iniciarServidor()
        val tela = entrar("motorista1", "errada")
        esperarAte { textoErro(tela).visibility == View.VISIBLE }

        assertEquals(tela.getString(R.string.erro_login), textoErro(tela).text.toString())
        // Nothing is written on a rejected login.
        assertNull(prefs().getString("token_login", null))
        assertNull(prefs().getString("motorista_id", null))
    }

    @Test
    fun servidorParadoMostraMensagemDeConexao() {
        val tela = entrar("motorista1", "senha123")
        esperarAte { textoErro(tela).visibility == View.VISIBLE }

        assertEquals("Não foi possível conectar ao servidor. Verifique sua internet.", textoErro(tela).text.toString())
    }

    @Test
    fun campoVazioNadaEnvia() {
        // With no server, a request sent would end in the connection message.
        val tela = entrar("motorista1", "")
        // About half a second of looper runs, with nothing to wait for, is long enough for a sent
        // request to have failed.
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(View.GONE, textoErro(tela).visibility)
    }
}
