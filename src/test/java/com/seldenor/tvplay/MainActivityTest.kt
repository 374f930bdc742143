package com.seldenor.tvplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.widget.Button
import android.widget.EditText

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun ingresarAbreHomeConServidorYUsuario() {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        main.findViewById<EditText>(R.id.textousuario).setText("ana")
        main.findViewById<EditText>(R.id.textopass).setText("ana123")
        main.findViewById<Button>(R.id.botoningresar).performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("http://localhost:8088/", intent.getStringExtra("ipservidor"))
        assertEquals("http://localhost:8088/", intent.getStringExtra("urlhot"))
        assertEquals("ana", intent.getStringExtra("username"))
        assertEquals("ana123", intent.getStringExtra("pass"))
        assertTrue(main.isFinishing)
    }
}
