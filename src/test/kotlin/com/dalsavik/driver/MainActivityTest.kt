/*
 * Checks MainActivity's routing. In each case it finishes itself and starts one screen:
 * IncompativelActivity on the default small screen, LoginActivity on a tablet without token_login,
 * and PlayerActivity once a token is stored.
 */
package com.dalsavik.driver

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun abrir(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        return main
    }

    private fun telaSeguinte(main: MainActivity) = shadowOf(main).nextStartedActivity.component!!.className

    @Test
    fun telaPequenaAbreIncompativel() {
        val intent = shadowOf(abrir()).nextStartedActivity
        assertEquals(IncompativelActivity::class.java.name, intent.component!!.className)

        // The incompatible screen is opened with the very intent MainActivity started, and it must
        // show msg_tela_incompativel.
        val tela = Robolectric.buildActivity(IncompativelActivity::class.java, intent).setup().get()
        assertEquals(
            tela.getString(R.string.msg_tela_incompativel),
            tela.requireViewById<TextView>(R.id.texto_incompativel).text.toString()
        )
    }

    @Test
    @Config(qualifiers = TABLET)
    fun tabletSemTokenAbreLogin() {
        assertEquals(LoginActivity::class.java.name, telaSeguinte(abrir()))
    }

    @Test
    @Config(qualifiers = TABLET)
    fun tabletComTokenAbrePlayer() {
        // Any stored token value is enough to skip the login.
        prefs().edit().putString("token_login", "t").commit()
        assertEquals(PlayerActivity::class.java.name, telaSeguinte(abrir()))
    }

    companion object {
        /**
         * Robolectric qualifiers for a large landscape screen of 1280 by 800 dp, which
         * LoginActivityTest reuses.
         */
        const val TABLET = "w1280dp-h800dp-land-mdpi"
    }
}
