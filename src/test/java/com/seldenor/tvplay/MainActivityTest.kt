/*
 * Checks that clicking ingresar starts HomeActivity with the typed user and password and with the
 * ipservidor resource in both server extras, and that the login screen finishes.
 */
package com.seldenor.tvplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun ingresarAbreHomeConServidorYUsuario() {
        val main = Servidor.ingresar("ana", "ana123")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("http://localhost:8088/", intent.getStringExtra("ipservidor"))
        assertEquals("http://localhost:8088/", intent.getStringExtra("urlhot"))
        assertEquals("ana", intent.getStringExtra("username"))
        assertEquals("ana123", intent.getStringExtra("pass"))
        assertTrue(main.isFinishing)
    }
}
