package com.seldenor.tvplay

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.URL
import java.time.Duration

/**
 * Test helper: runs the TV server stand-in (stubs/TVPlayServer.java) as the README does, on the
 * port of the app's ipservidor setting, and waits on the main looper while the app's threads work.
 */
object Servidor {
    private var proceso: Process? = null
    val url: String get() = RuntimeEnvironment.getApplication().getString(R.string.ipservidor)

    /** Starts the stand-in once per run, and sets up Picasso's provider as the device would. */
    fun preparar() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        if (proceso != null) return
        val java = ProcessHandle.current().info().command().get()
        proceso = ProcessBuilder(java, "stubs/TVPlayServer.java", "${URI(url).port}")
            .redirectErrorStream(true).redirectOutput(File("target/tvplayserver.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { proceso?.destroy() })
        val fin = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("localhost", URI(url).port).close() }.isFailure) {
            check(System.currentTimeMillis() < fin) { "the stand-in did not start: see target/tvplayserver.log" }
            Thread.sleep(100)
        }
    }

    /**
     * Idles the main looper in steps of 50 ms, giving the app's threads 10 ms of real time a step,
     * until listo() holds or ms of looper time have passed.
     */
    fun esperar(ms: Long = 20_000, listo: () -> Boolean = { false }): Boolean {
        repeat((ms / 50).toInt()) {
            if (listo()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return listo()
    }

    /** The session id that the stand-in's login page hands on, or null when it hands none. */
    private fun idSesion(pagina: String) = Regex("Android\\.storesession\\(\"([^\"]*)\"\\)").find(pagina)?.groupValues?.get(1)

    /** Logs in to the stand-in as HomeActivity's WebView does and returns the session id. */
    fun sesion(usuario: String, pass: String) = idSesion(URL("${url}?tvwatch&username=$usuario&token=$pass").readText())

    /** Types the user and password into MainActivity and clicks "Ingresar". */
    fun ingresar(usuario: String, pass: String): MainActivity {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        main.findViewById<EditText>(R.id.textousuario).setText(usuario)
        main.findViewById<EditText>(R.id.textopass).setText(pass)
        main.findViewById<Button>(R.id.botoningresar).performClick()
        return main
    }

    /** The intent that MainActivity hands over to HomeActivity, with extras replaced as given. */
    fun intentHome(usuario: String, pass: String, vararg extras: Pair<String, String>): Intent {
        val intent: Intent = shadowOf(ingresar(usuario, pass)).nextStartedActivity
        extras.forEach { intent.putExtra(it.first, it.second) }
        return intent
    }

    /** Starts the HomeActivity of intentHome. */
    fun home(usuario: String, pass: String, vararg extras: Pair<String, String>): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intentHome(usuario, pass, *extras)).setup().get()

    /**
     * Plays the WebView's part, which Robolectric's does not: fetches the page that HomeActivity
     * last loaded and runs the page's storesession call on the "Android" interface it registered.
     */
    fun webview(home: HomeActivity) {
        val webview = shadowOf(home.streamwebview)
        val id = idSesion(URL(webview.lastLoadedUrl).readText()) ?: return
        (webview.getJavascriptInterface("Android") as WebJavascriptInterface).storesession(id)
    }
}
