package com.dalsavik.driver

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalsavik.driver.databinding.ActivityIncompativelBinding

// Tela que apenas informa ao usuario, por texto, que o aparelho e incompativel.
class IncompativelActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityIncompativelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The text comes from a string resource, so it follows the device locale.
        binding.textoIncompativel.text = getString(R.string.msg_tela_incompativel)
    }
}
