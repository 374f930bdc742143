package com.seldenor.tvplay

import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun preparar() = Servidor.preparar()

    /** Logs in as ana, plays the WebView's part and waits for the grid. */
    private fun conCanales(): HomeActivity {
        val home = Servidor.home("ana", "ana123")
        Servidor.webview(home)
        // Fails if the loading panel is still visible after esperar's default 20 s of looper time.
        assertTrue(Servidor.esperar { home.panelcargandohomeinicio.visibility == View.GONE })
        return home
    }

    private fun hijos(grupo: android.view.ViewGroup) = (0 until grupo.childCount).map { grupo.getChildAt(it) }
    private fun numero(tarjeta: View) = tarjeta.findViewById<TextView>(R.id.textonumerocardcanal).text.toString()
    /**
     * Looks through every RecyclerView row of the grid and returns the first laid-out card whose
     * number text matches; first() throws NoSuchElementException when none does.
     */
    private fun tarjeta(home: HomeActivity, numero: String) = hijos(home.contenedorgrillainicio)
        .filterIsInstance<RecyclerView>().flatMap { hijos(it) }.first { numero(it) == numero }

    /** The grid as text: a category's title, or a row's card numbers; empty rows left out. */
    private fun grilla(home: HomeActivity) = hijos(home.contenedorgrillainicio)
        .map { v -> if (v is RecyclerView) hijos(v).joinToString(" ") { numero(it) } else (v as TextView).text.toString() }
        .filter { it.isNotEmpty() }

    @Test
    fun loginMuestraLaGrillaPorCategoria() {
        val home = conCanales()
        assertEquals(listOf("Noticias", "1 2", "Deportes", "12 13", "Películas", "20"), grilla(home))
        // The greeting shows the username upper-cased.
        assertEquals("Hola de nuevo, ANA", home.textosaludo.text.toString())
        assertEquals(View.VISIBLE, home.mainscroll.visibility)
    }

    @Test
    fun passIncorrectoNoDaSesionNiCanales() {
        val home = Servidor.home("ana", "otra")
        Servidor.webview(home)
        // Waits a fixed 1.5 s instead of a condition, since what is checked here is that nothing
        // happens.
        Servidor.esperar(1500)
        // sessionid stays the empty string, because the page has no storesession call and
        // Servidor.webview returns early without calling the interface.
        assertEquals("", home.sessionid)
        assertEquals(0, home.contenedorgrillainicio.childCount)
    }

    @Test
    fun servidorInalcanzableMuestraElError() {
        // Binds a free ephemeral port and closes it at once, so connections to that port are most
        // likely refused.
        val cerrado = ServerSocket(0).use { it.localPort }
        val home = Servidor.home("ana", "ana123", "ipservidor" to "http://localhost:$cerrado/", "urlhot" to "http://localhost:$cerrado/")
        (shadowOf(home.streamwebview).getJavascriptInterface("Android") as WebJavascriptInterface).storesession("x")
        // Any session id starts HomeActivity's request to the closed port; the test waits for the
        // error dialog that the failure should bring up.
        assertTrue(Servidor.esperar { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(0, home.contenedorgrillainicio.childCount)
    }

    @Test
    fun sesionEnElServidorDadoSeRecargaCada10SegundosHastaCerrar() {
        // Only the URL the WebView loads and the reload schedule are checked here, so no server
        // needs to answer on this address.
        val intent = Servidor.intentHome("ana", "ana123", "ipservidor" to "https://localhost:8089/")
        val pantalla = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        val webview = shadowOf(pantalla.get().streamwebview)
        // The loaded URL is ipservidor plus ?tvwatch, with the username, the password as token,
        // and a #CHS fragment.
        assertEquals("https://localhost:8089/?tvwatch&username=ana&token=ana123#CHS", webview.lastLoadedUrl)
        // A pause and resume runs onResume again. The first idle second is left out of the count,
        // so only reloads in the next 20 s are counted: two, at one every 10 s.
        pantalla.pause().resume()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        val recargas = webview.reloadInvocations
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(recargas + 2, webview.reloadInvocations)
        pantalla.pause().stop().destroy()
        looper.idleFor(Duration.ofSeconds(30))
        // After destroy and 30 more seconds, Robolectric reports Duration.ZERO only when nothing
        // is left queued on the main looper. So the reload timer and every other delayed task must
        // have been removed.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun panelPromocionalCambiaCada5Segundos() {
        val home = Servidor.home("ana", "ana123")
        val vistas = mutableListOf<Pair<Int, String>>()
        repeat(4) {
            // Samples at 2.5, 7.5, 12.5 and 17.5 s of looper time, halfway through each 5 s slot,
            // so a change at an exact 5 s mark never coincides with a sample. The fourth sample is
            // back on the first image, hence three slides.
            Servidor.esperar(if (it == 0) 2500 else 5000)
            // Robolectric records the resource id a drawable was created from, which identifies
            // the image shown.
            vistas += shadowOf(home.imagenventafondoinicio.drawable).createdFromResId to home.textoventainicio.text.toString()
        }
        assertEquals(listOf(R.drawable.argtv, R.drawable.futbol, R.drawable.pelis, R.drawable.argtv), vistas.map { it.first })
        assertTrue(vistas[1].second.contains("fútbol"))
        assertEquals(vistas[0].second, vistas[3].second)
        assertEquals(3, vistas.map { it.second }.toSet().size)
    }

    @Test
    fun tarjetaAbreElCanal() {
        val home = conCanales()
        // The click goes to the cardcanal view inside the card, not to the row item itself.
        tarjeta(home, "12").findViewById<View>(R.id.cardcanal).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(TVWatchActivity::class.java.name, intent.component!!.className)
        assertEquals(Servidor.sesion("ana", "ana123"), intent.getStringExtra("sessionid"))
        assertEquals(Servidor.url, intent.getStringExtra("ipservidor"))
        assertEquals("futbolhd.playlist.m3u8", intent.getStringExtra("m3u8"))
    }

    @Test
    fun tarjetaConFocoSeAgrandaYSeEleva() {
        val home = conCanales()
        val primera = tarjeta(home, "1")
        // requestFocus returns false when the view cannot take focus, so this also checks that the
        // card is focusable.
        assertTrue(primera.findViewById<View>(R.id.cardcanal).requestFocus())
        Servidor.esperar(300)
        // After 300 ms for the focus animation, the elevation is read on the card's root view, not
        // on cardcanal; it must drop back to 0 once focus moves to another card.
        assertEquals(5.0f, primera.elevation)
        tarjeta(home, "2").findViewById<View>(R.id.cardcanal).requestFocus()
        Servidor.esperar(300)
        assertEquals(0.0f, primera.elevation)
        assertEquals(5.0f, tarjeta(home, "2").elevation)
    }

    @Test
    fun numeroDigitadoAbreEseCanal() {
        val home = conCanales()
        // Digits are fed to onKeyUp directly, bypassing key dispatch, each as an ACTION_UP event
        // for that key.
        for (tecla in listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2)) home.onKeyUp(tecla, KeyEvent(KeyEvent.ACTION_UP, tecla))
        assertEquals(View.VISIBLE, home.panelnumerohome.visibility)
        assertEquals("12", home.textonumerobuscarhome.text.toString())
        // After 1.6 s with no further key, the typed number is looked up. 12 opens its channel and
        // hides the panel; 99 matches none and gives a toast without starting an activity.
        Servidor.esperar(1600)
        assertEquals("futbolhd.playlist.m3u8", shadowOf(home).nextStartedActivity.getStringExtra("m3u8"))
        assertEquals(View.GONE, home.panelnumerohome.visibility)

        for (tecla in listOf(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9)) home.onKeyUp(tecla, KeyEvent(KeyEvent.ACTION_UP, tecla))
        Servidor.esperar(1600)
        assertEquals("No se encontró el canal", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun cerrarSesionPreguntaAntesDeSalir() {
        val home = Servidor.home("ana", "ana123")
        // Finds the logout view by its text; single() fails if that text appears zero times or
        // more than once.
        val boton = ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "Cerrar sesión", View.FIND_VIEWS_WITH_TEXT) }
        boton.single().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button must leave the activity running and start nothing. The positive one
        // must start MainActivity with logout set to "1" and finish.
        Servidor.esperar(100)
        assertFalse(home.isFinishing)
        assertNull(shadowOf(home).nextStartedActivity)

        boton.single().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Servidor.esperar(100)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("logout"))
        assertTrue(home.isFinishing)
    }
}
