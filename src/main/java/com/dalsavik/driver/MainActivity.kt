package com.dalsavik.driver

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    // Requisito mínimo de tela para rodar o app. Verifica o tamanho pela
    // diagonal em polegadas reais (usando o DPI informado pelo aparelho) e
    // pela dimensão do lado menor em dp (smallestScreenWidthDp). Basta
    // atender a UM dos dois critérios para ser considerado compatível.
    companion object {
        const val TAMANHO_MINIMO_POLEGADAS = 8.0
        const val LARGURA_MINIMA_DP = 640
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen check runs before token routing, so an unsupported device never reaches login
        // or the player.
        if (!telaAtendeRequisitoMinimo()) {
            startActivity(Intent(this, IncompativelActivity::class.java))
            finish()
            return
        }

        val prefs = getSharedPreferences("dalsavik", MODE_PRIVATE)
        // Only the presence of the token is checked, not whether it is still valid.
        val temToken = prefs.getString("token_login", null) != null

        // Roteamento direto por token: com login salvo vai para o player,
        // senão para a tela de login.
        val destino = if (temToken) PlayerActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, destino))
        finish()
    }

    private fun telaAtendeRequisitoMinimo(): Boolean {
        val metrics = resources.displayMetrics

        // Diagonal física = raiz de (largura_px/xdpi)² + (altura_px/ydpi)²,
        // tudo em polegadas.
        val larguraPol = metrics.widthPixels / metrics.xdpi
        val alturaPol = metrics.heightPixels / metrics.ydpi
        val diagonalPolegadas = Math.sqrt(
            (larguraPol * larguraPol + alturaPol * alturaPol).toDouble()
        )

        // smallestScreenWidthDp = menor lado físico convertido para dp, não
        // depende da orientação atual do aparelho.
        val larguraMinimaDp = resources.configuration.smallestScreenWidthDp

        // For example, 1920x1200 px at 240 dpi gives 8.0 x 5.0 in, which is a diagonal of about
        // 9.43 in, so the first check passes and the dp check is never evaluated.
        return diagonalPolegadas >= TAMANHO_MINIMO_POLEGADAS || larguraMinimaDp >= LARGURA_MINIMA_DP
    }
}
