/*
 * Checks the settings screen on its own. The update-mode radios read and write the
 * modo_atualizacao preference. The notification button first requests POST_NOTIFICATIONS and
 * afterwards sends the driver to the app's system settings. The back button closes the screen.
 */
package com.dalsavik.driver

import android.Manifest
import android.provider.Settings
import android.widget.Button
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfiguracoesActivityTest {

    /**
     * setup drives the activity through create, start and resume, so its listeners are wired
     * before any click.
     */
    private fun abrir() = Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get()

    @Test
    fun radiosGravamOModoDeAtualizacao() {
        // The mode is set before opening, so the checked radio must come from the stored value.
        prefs().edit().putString("modo_atualizacao", "perguntar").commit()
        val tela = abrir()
        assertTrue(tela.requireViewById<RadioButton>(R.id.radio_perguntar).isChecked)

        // Each click writes the preference at once, in both directions, as the reads right after
        // it confirm.
        tela.requireViewById<RadioButton>(R.id.radio_automatico).performClick()
        assertEquals("automatico", prefs().getString("modo_atualizacao", null))
        tela.requireViewById<RadioButton>(R.id.radio_perguntar).performClick()
        assertEquals("perguntar", prefs().getString("modo_atualizacao", null))
    }

    @Test
    fun notificacaoPedeAPermissaoEDepoisDeNegadaDeVezAbreAsConfiguracoesDoApp() {
        val tela = abrir()
        val botao = tela.requireViewById<Button>(R.id.botao_ativar_notificacao)
        botao.performClick()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(tela).lastRequestedPermission.requestedPermissions.toList())

        // The request shows as a started activity, which is set aside. Robolectric's system then
        // shows no rationale, as after a permanent denial.
        shadowOf(tela).nextStartedActivity
        botao.performClick()
        val aberta = shadowOf(tela).nextStartedActivity
        // The details screen is addressed by a package: URI for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.dalsavik.driver", aberta.action to aberta.dataString)
    }

    @Test
    fun voltarFechaATela() {
        val tela = abrir()
        tela.requireViewById<Button>(R.id.botao_voltar).performClick()
        assertTrue(tela.isFinishing)
    }
}
