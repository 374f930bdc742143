/*
 * Reads the user and password fields. On the ingresar button it calls hidekeyboard, then starts
 * HomeActivity with both values and with the ipservidor string resource as both the ipservidor and
 * urlhot extras. It then calls finish(), so the back key does not return to this screen.
 */
package com.seldenor.tvplay

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher's login screen: hands the user and password to HomeActivity, with the TV server
 * of the ipservidor setting.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Both fields are bound in onCreate; reading either before that throws, as any unset lateinit
     * does.
     */
    lateinit var textousuario: EditText
    lateinit var textopass: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        textousuario = findViewById(R.id.textousuario)
        textopass = findViewById(R.id.textopass)
        findViewById<Button>(R.id.botoningresar).setOnClickListener {
            AnimationsManager().hidekeyboard(this)
            val intentmini = Intent(this, HomeActivity::class.java)
            intentmini.putExtra("ipservidor", getString(R.string.ipservidor))
            intentmini.putExtra("urlhot", getString(R.string.ipservidor))
            intentmini.putExtra("username", textousuario.text.toString())
            intentmini.putExtra("pass", textopass.text.toString())
            startActivity(intentmini)
            finish()
        }
    }
}
