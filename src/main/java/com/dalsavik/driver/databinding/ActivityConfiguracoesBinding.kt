/*
 * Holds direct references to the settings screen's views, looked up once from the inflated root.
 * inflate builds the view tree with no parent, so the caller must put root on screen itself. Each
 * property uses requireViewById, which throws if the layout lacks that id, so a missing view fails
 * during construction instead of turning up later as null.
 */
package com.dalsavik.driver.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.dalsavik.driver.R

/** Liga os views de activity_configuracoes.xml, como o view binding os geraria. */
class ActivityConfiguracoesBinding private constructor(val root: View) {
    val grupoModoAtualizacao: RadioGroup = root.requireViewById(R.id.grupo_modo_atualizacao)
    val radioAutomatico: RadioButton = root.requireViewById(R.id.radio_automatico)
    val radioPerguntar: RadioButton = root.requireViewById(R.id.radio_perguntar)
    val botaoVerificarAgora: Button = root.requireViewById(R.id.botao_verificar_agora)
    val botaoNovaVersao: Button = root.requireViewById(R.id.botao_nova_versao)
    val textoStatusNotificacao: TextView = root.requireViewById(R.id.texto_status_notificacao)
    val botaoAtivarNotificacao: Button = root.requireViewById(R.id.botao_ativar_notificacao)
    val botaoVoltar: Button = root.requireViewById(R.id.botao_voltar)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityConfiguracoesBinding(inflater.inflate(R.layout.activity_configuracoes, null, false))
    }
}
