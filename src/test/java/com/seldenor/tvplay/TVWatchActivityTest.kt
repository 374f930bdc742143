package com.seldenor.tvplay

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TVWatchActivityTest {
    private lateinit var tv: TVWatchActivity
    private lateinit var pantalla: ActivityController<TVWatchActivity>

    @Before
    fun preparar() = Servidor.preparar()

    /**
     * Releases whatever player the activity holds at the end, since a test can finish while one is
     * still playing; tv must have been set by abrir.
     */
    @After
    fun liberar() = tv.player.release()

    /** Opens channel 2 (ciudad) as a card of the home screen does, with a session of the stand-in. */
    private fun abrir(sesion: String = Servidor.sesion("ana", "ana123")!!): TVWatchActivity {
        // The extras a home card passes: the session, the server base URL and the stream name. The
        // activity joins them as base, Live/, session, then the stream name, as the assertion in
        // reproduceElCanalElegido shows.
        val intent = Intent(RuntimeEnvironment.getApplication(), TVWatchActivity::class.java)
            .putExtra("sessionid", sesion).putExtra("ipservidor", Servidor.url).putExtra("m3u8", "ciudad.playlist.m3u8")
        pantalla = Robolectric.buildActivity(TVWatchActivity::class.java, intent).setup()
        tv = pantalla.get()
        return tv
    }

    /** The channel list's answer sets the adapter and builds the first player, so the player is read only after it. */
    private fun reproduciendo() = Servidor.esperar {
        tv.recyclergrilla.adapter != null && tv.player.isPlaying && tv.panelcargandotvwatch.visibility == View.GONE
    }
    /**
     * The URI of the media item currently loaded; the !! throws when no item is loaded.
     */
    private fun stream() = tv.player.currentMediaItem!!.localConfiguration!!.uri.toString()
    private fun tecla(codigo: Int) = tv.onKeyUp(codigo, KeyEvent(KeyEvent.ACTION_UP, codigo))

    @Test
    fun reproduceElCanalElegido() {
        val sesion = Servidor.sesion("ana", "ana123")!!
        abrir(sesion)
        assertTrue(reproduciendo())
        assertEquals("${Servidor.url}Live/$sesion/ciudad.playlist.m3u8", stream())
        assertEquals("2", tv.textonumerocanalwatch.text.toString())
        assertEquals("Canal Ciudad", tv.textonombrecanaltvwatch.text.toString())
        assertEquals("Lo que pasa en tu ciudad.", tv.textodescripcioncanaltvwatch.text.toString())
        assertTrue(Servidor.esperar { tv.imagencanaltvwatch.drawable != null })
        assertEquals(5, tv.recyclergrilla.adapter!!.itemCount)
    }

    @Test
    fun arribaYAbajoCambianDeCanal() {
        abrir()
        assertTrue(reproduciendo())
        tecla(KeyEvent.KEYCODE_DPAD_UP)
        // The number text changes as soon as the key is handled, while the stream switches after a
        // delay, hence the 250 ms wait before reading it.
        assertEquals("12", tv.textonumerocanalwatch.text.toString())
        Servidor.esperar(250)
        assertTrue(stream().endsWith("/futbolhd.playlist.m3u8"))
        assertTrue(reproduciendo())
        // Three downs from index 2 reach index 0 after two presses; the third leaves it there.
        repeat(3) { tecla(KeyEvent.KEYCODE_DPAD_DOWN); Servidor.esperar(250) }
        assertEquals(0, tv.currentindex)
        assertEquals("1", tv.textonumerocanalwatch.text.toString())
        assertTrue(stream().endsWith("/noticias24.playlist.m3u8"))
        // Five ups from index 0 reach the last index, 4, after four presses. One more must keep
        // both the index and the same player object, so no new player is built at the end of the
        // list.
        repeat(5) { tecla(KeyEvent.KEYCODE_DPAD_UP); Servidor.esperar(250) }
        val ultimo = tv.player
        tecla(KeyEvent.KEYCODE_DPAD_UP)
        Servidor.esperar(250)
        assertEquals(4, tv.currentindex)
        assertSame(ultimo, tv.player)
        assertTrue(stream().endsWith("/cineclasico.playlist.m3u8"))
    }

    @Test
    fun numeroDigitadoCambiaDeCanalOCierra() {
        abrir()
        assertTrue(reproduciendo())
        // Each digit shows the number panel, and after 1.6 s without keys the number is applied.
        // 12 switches the stream, 9 matches no channel and keeps index 2 with a toast, and 0
        // closes the activity and idles the player.
        tecla(KeyEvent.KEYCODE_1)
        tecla(KeyEvent.KEYCODE_2)
        assertEquals(View.VISIBLE, tv.panelnumerotvwatch.visibility)
        Servidor.esperar(1600)
        assertEquals("12", tv.textonumerocanalwatch.text.toString())
        assertTrue(stream().endsWith("/futbolhd.playlist.m3u8"))
        tecla(KeyEvent.KEYCODE_9)
        Servidor.esperar(1600)
        assertEquals("No se encontró el canal", ShadowToast.getTextOfLatestToast())
        assertEquals(2, tv.currentindex)
        tecla(KeyEvent.KEYCODE_0)
        Servidor.esperar(1600)
        assertTrue(tv.isFinishing)
        assertEquals(Player.STATE_IDLE, tv.player.playbackState)
    }

    @Test
    fun izquierdaMuestraLosPanelesQueSeOcultanA3Segundos() {
        abrir()
        // The panels are hidden once loading ends. LEFT shows both; they are still up at 2.5 s and
        // gone by 4 s, which checks a 3 s timer with slack on each side.
        assertTrue(Servidor.esperar { tv.panelsuperiortvwatch.visibility == View.GONE })
        assertEquals(View.GONE, tv.panelinferiortvwatch.visibility)
        tecla(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(View.VISIBLE, tv.panelsuperiortvwatch.visibility)
        assertEquals(View.VISIBLE, tv.panelinferiortvwatch.visibility)
        Servidor.esperar(2500)
        assertEquals(View.VISIBLE, tv.panelsuperiortvwatch.visibility)
        Servidor.esperar(1500)
        assertEquals(View.GONE, tv.panelsuperiortvwatch.visibility)
        assertEquals(View.GONE, tv.panelinferiortvwatch.visibility)
    }

    @Test
    fun conexionPerdidaAvisaYCreaOtroPlayer() {
        abrir("sesionajena")
        assertTrue(Servidor.esperar { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Se ha perdido la conexión, intentando reconectar...", ShadowToast.getTextOfLatestToast())
        assertTrue(tv.iter > 1)
        // Retries keep the given session in the stream URL rather than obtaining a new one.
        assertTrue(stream().endsWith("/sesionajena/ciudad.playlist.m3u8"))
    }

    @Test
    fun atrasLiberaElPlayerYCierra() {
        abrir()
        assertTrue(reproduciendo())
        // onBackPressed is called directly, not through a key event.
        tv.onBackPressed()
        assertTrue(tv.isFinishing)
        assertEquals(Player.STATE_IDLE, tv.player.playbackState)
    }

    @Test
    fun salirSinAtrasLiberaElPlayerYCancelaElZapping() {
        // Runs twice. The second pass presses UP first, so a delayed channel switch is still
        // pending at destroy. The 500 ms wait gives such a switch time to run, and the test
        // expects the player to be idle all the same.
        for (zapping in listOf(false, true)) {
            abrir()
            assertTrue(reproduciendo())
            if (zapping) tecla(KeyEvent.KEYCODE_DPAD_UP)
            pantalla.pause().stop().destroy()
            Servidor.esperar(500)
            assertEquals(Player.STATE_IDLE, tv.player.playbackState)
        }
    }
}
