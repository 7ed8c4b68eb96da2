package com.dalsavik.driver

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.gson.Gson
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("dalsavik", Context.MODE_PRIVATE)

fun gravarManifest(vararg anuncios: AnuncioLocal) {
    prefs().edit().putString("manifest_anuncios", Gson().toJson(anuncios)).commit()
}

/** Runs the main looper, where replies from the network land, until [condicao] holds (about 10 s at most). */
fun esperarAte(condicao: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        Thread.sleep(20)
    }
    fail("a condição não se cumpriu a tempo")
}

/** The player's page, the one view that PlayerActivity shows. */
fun PlayerActivity.pagina(): WebView = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Robolectric's WebView never finishes loading a page: this tells the activity's WebViewClient that it did. */
fun WebView.terminarCarregamento() = shadowOf(this).webViewClient.onPageFinished(this, shadowOf(this).lastLoadedUrl)
