/*
 * Holds direct references to the login screen's views: two input fields, the error text, the
 * submit button and the settings link. All are resolved when inflate runs, and requireViewById
 * throws there if an id is absent from the layout.
 */
package com.dalsavik.driver.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalsavik.driver.R

/** Liga os views de activity_login.xml, como o view binding os geraria. */
class ActivityLoginBinding private constructor(val root: View) {
    val campoLogin: EditText = root.requireViewById(R.id.campo_login)
    val campoSenha: EditText = root.requireViewById(R.id.campo_senha)
    val textoErro: TextView = root.requireViewById(R.id.texto_erro)
    val botaoEntrar: Button = root.requireViewById(R.id.botao_entrar)
    val linkConfiguracoes: TextView = root.requireViewById(R.id.link_configuracoes)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
