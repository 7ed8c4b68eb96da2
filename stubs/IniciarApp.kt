// The app's start, with Robolectric as its Android host: opens MainActivity on a tablet display
// (1280x800 dp) as the launcher does, follows each activity that is started, as Android would,
// and prints which screen shows and its texts. Not part of the test suite (README: "Start").
package stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dalsavik.driver.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class IniciarApp {

    @Test
    fun iniciar() {
        var intent: Intent? = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val classe = Class.forName(intent.component!!.className) as Class<Activity>
            val tela = Robolectric.buildActivity(classe, intent).setup().get()
            if (!tela.isFinishing) {
                println("Tela: ${classe.simpleName}")
                mostrarTextos(tela.window.decorView)
            }
            intent = shadowOf(tela).nextStartedActivity
        }
    }

    private fun mostrarTextos(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("  [campo] ${view.hint}")
            is TextView -> if (view.text.isNotEmpty()) println("  ${view.text}")
            is WebView -> println("  [página] ${shadowOf(view).lastLoadedUrl}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { mostrarTextos(view.getChildAt(it)) }
    }
}
