/*
 * Runs the home screen of a TV app. It shows a greeting and a rotating promo panel, and once a
 * session id arrives it shows channel rows grouped by category. A WebView loads a server page with
 * the user's name and token and reloads it every 10 seconds. obtenersesion stores each session id
 * it receives and, until one attempt succeeds, fetches the channel list, building one horizontal
 * RecyclerView per category. Digits typed on the remote collect into a number that is matched
 * against the fetched channels 1.5 seconds after the last key, opening TVWatchActivity. The promo
 * and reload loops run on main-thread handlers that onDestroy clears.
 */
package com.seldenor.tvplay

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser

class HomeActivity : AppCompatActivity() {

    lateinit var panelnumerohome: LinearLayout
    lateinit var textonumerobuscarhome: TextView
    /**
     * Flat list of every fetched channel across all categories, used only by the number lookup; it
     * is empty until obtenersesion succeeds, so a number typed earlier finds nothing.
     */
    lateinit var listacanales: ArrayList<CanalModel>
    /**
     * Channels of the category row being built; each category change hands this list to a new
     * adapter and then points the field at a fresh list, so earlier adapters keep the channels
     * they were given.
     */
    var canales: ArrayList<CanalTVPlay>? = null
    lateinit var mainscroll: ScrollView
    lateinit var textosaludo: TextView
    lateinit var panelcargandohomeinicio: LinearLayout
    lateinit var panelventainicio: LinearLayout
    lateinit var textreferencia: TextView
    lateinit var cardfondoinicio: CardView
    lateinit var imagenventafondoinicio: ImageView
    lateinit var textoventainicio: TextView
    /**
     * Debounce pair for remote digit entry: onKeyUp reposts runnablenumero on this handler after
     * every digit.
     */
    lateinit var handlernumero: Handler
    lateinit var runnablenumero: Runnable
    val handlerventa = Handler(Looper.getMainLooper())
    val handlersesion = Handler(Looper.getMainLooper())
    /**
     * Set only after a channel list is fully built, so the fetch happens once while later
     * obtenersesion calls still update sessionid.
     */
    var canalesbuscados = false
    var sessionid: String = ""

    var ipservidor: String = ""
    lateinit var streamwebview: WebView
    var username = ""
    var pass = ""
    /**
     * Promo slide shown on the next carousel turn, cycling 1, 2, 3 and back to 1.
     */
    var step = 1
    lateinit var contenedorgrillainicio: LinearLayout
    var ultimonumerodigitado = ""
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getActionBar()?.hide()
        mainscroll = findViewById(R.id.mainscroll)
        textosaludo = findViewById(R.id.textosaludo)
        panelcargandohomeinicio = findViewById(R.id.panelcargandohomeinicio)
        handlernumero = Handler()
        panelventainicio = findViewById(R.id.panelventainicio)
        contenedorgrillainicio = findViewById(R.id.contenedorgrillainicio)
        // getStringExtra gives null for an absent extra, and Kotlin's toString on null yields the
        // text "null", so these fields are never null but may hold that word.
        ipservidor = intent.getStringExtra("ipservidor").toString()

        streamwebview = findViewById(R.id.tvplaywebview)
        streamwebview.getSettings().setJavaScriptEnabled(true)
        listacanales = ArrayList()
        streamwebview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false lets the WebView load every navigated link itself instead of
                // passing it to another app.
                return false
            }
        }
        // With JavaScript enabled, pages in this WebView can call the WebJavascriptInterface
        // object under the name Android.
        streamwebview.addJavascriptInterface(WebJavascriptInterface(this), "Android")
        streamwebview.loadUrl(intent.getStringExtra("urlhot").toString())
        username = intent.getStringExtra("username").toString()
        pass = intent.getStringExtra("pass").toString()
        canales = ArrayList()
        textonumerobuscarhome = findViewById(R.id.textonumerobuscarhome)
        panelnumerohome = findViewById(R.id.panelnumerohome)
        textosaludo.setText("Hola de nuevo, "+username.uppercase(Locale.getDefault()))
        AnimationsManager().setAnimation(panelcargandohomeinicio, this@HomeActivity, R.anim.fade_in) {
        }
        // onResume also calls crearsesion, and each call replaces the previous reload loop, so
        // this delayed call restarts the loop rather than adding a second one.
        Handler().postDelayed({
            crearsesion(View(this))
        }, 500)
        textreferencia = findViewById(R.id.textreferencia)

        cardfondoinicio = findViewById(R.id.cardfondoinicio)
        imagenventafondoinicio = findViewById(R.id.imagenventafondoinicio)
        textoventainicio=findViewById(R.id.textoventainicio)
        // Runs at once and then every 5 seconds. The image fades out, and only in that fade's
        // completion is the slide for step swapped in and faded in and step advanced; the text
        // fades out and back in alongside. Example: with step 3 the third slide shows, then step
        // becomes 4 and wraps to 1.
        handlerventa.post(object : Runnable {
            override fun run() {
                AnimationsManager().setAnimation(imagenventafondoinicio, this@HomeActivity, R.anim.fade_out) {
                        if(step==1){
                            imagenventafondoinicio.setImageResource(R.drawable.argtv)
                            textoventainicio.setText("Toda la programación local, nacional e internacional. Informate de todo con TV Play.")
                        }
                        if(step==2){
                            imagenventafondoinicio.setImageResource(R.drawable.futbol)
                            textoventainicio.setText("Disfrutá de toda la pasión de nuestro fútbol. Transmisión de todos los eventos en vivo.")
                        }
                        if(step==3){
                            imagenventafondoinicio.setImageResource(R.drawable.pelis)
                            textoventainicio.setText("Mirá la más amplia variedad de señales de series, novelas y películas de todo el mundo.")
                        }
                    AnimationsManager().setAnimation(imagenventafondoinicio, this@HomeActivity, R.anim.fade_in) {}
                    step+=1
                        if(step>3)
                            step = 1
                    }
                AnimationsManager().setAnimation(textoventainicio, this@HomeActivity, R.anim.fade_out) {
                    AnimationsManager().setAnimation(textoventainicio, this@HomeActivity, R.anim.fade_in) {}
                }
                handlerventa.postDelayed(this, 5000)
            }
        })

        // Scans every loaded channel and keeps the index of the last one whose numero equals the
        // typed number. On a match it opens TVWatchActivity with the session id, server address
        // and the channel's m3u8 plus ".playlist.m3u8" (e.g. "abc" becomes "abc.playlist.m3u8").
        // Every branch hides the number panel and clears the typed text so the next entry starts
        // empty.
        runnablenumero = Runnable {
            val numerobuscar = textonumerobuscarhome.text.toString()
            try {
                var numerocanal = numerobuscar.toInt()
                var indexfound = -1
                var contador = 0
                for(i in listacanales)
                {
                    if(i.numero != null && i.numero == numerocanal ) {
                        indexfound = contador
                    }
                    contador++
                }
                if(indexfound!=-1)
                {
                    val intentmini = Intent(this, TVWatchActivity::class.java)
                    intentmini.putExtra("sessionid", sessionid)
                    intentmini.putExtra("ipservidor", ipservidor)
                    intentmini.putExtra("m3u8", listacanales[indexfound].m3u8+".playlist.m3u8")
                    startActivity(intentmini)
                    panelnumerohome.visibility = View.GONE
                    textonumerobuscarhome.setText("")
                }
                else{
                    panelnumerohome.visibility = View.GONE
                    textonumerobuscarhome.setText("")
                    Toast.makeText(this, "No se encontró el canal", Toast.LENGTH_SHORT).show()
                }

            }
            catch(e: Exception)
            {
                // Número no válido (no entra en un Int): se descarta
                panelnumerohome.visibility = View.GONE
                textonumerobuscarhome.setText("")
            }
        }


    }

    /**
     * Asks before logging out: Si opens MainActivity with the logout extra set to "1" and finishes
     * this screen, No just closes the dialog. The View parameter matches the signature a layout
     * onClick handler needs.
     */
    fun cerrarsesion(view: View)
    {
        AlertDialog.Builder(this).setTitle("Cerrar sesión")
            .setMessage("¿Realmente desea salir de su cuenta?")
            .setPositiveButton(
                "Si",
                DialogInterface.OnClickListener { dialog, id ->
                    val intent = Intent(this@HomeActivity, MainActivity::class.java)
                    intent.putExtra("logout", "1")
                    startActivity(intent)
                    finish()
                })
            .setNegativeButton(
                "No",
                DialogInterface.OnClickListener { dialog, id ->

                }).show()
    }
    /**
     * Loads the server address with the user name and token as query values, then starts a loop
     * that reloads the WebView every 10 seconds. onCreate, onResume and any other caller can
     * invoke this repeatedly.
     */
    fun crearsesion(view: View)
    {
        // Una sola recarga periódica: la de una llamada anterior se cancela
        handlersesion.removeCallbacksAndMessages(null)

            // Uri.encode escapes characters such as & or spaces in the name and token so they
            // cannot split the query.
            val queryw = ipservidor + "?tvwatch&username=" + Uri.encode(username) + "&token=" + Uri.encode(pass) + "#CHS"
            streamwebview.loadUrl(queryw)
        // post rather than postDelayed, so the first reload is queued right behind the loadUrl
        // call above.
        handlersesion.post(object : Runnable {
            override fun run() {
                streamwebview.reload()
                handlersesion.postDelayed(this, 10000)
            }
        })

    }

    override fun onResume() {
        super.onResume()
        crearsesion(View(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the promo and reload loops so their runnables no longer touch this activity's
        // views after it is destroyed.
        handlerventa.removeCallbacksAndMessages(null)
        handlersesion.removeCallbacksAndMessages(null)
    }

    /**
     * Stores the latest session id on every call. The channel fetch repeats on each call until one
     * succeeds, because canalesbuscados is set only at the end of a successful build.
     * processFinish builds the category rows and reveals the home panels.
     */
    fun obtenersesion(sesionparam: String)
    {
         sessionid = sesionparam
        if(canalesbuscados)
            return
        APIConsumer(ipservidor+"tvplay/apis/obtenercanales.php", HashMap<String, String>(), object : AsyncResponse {
            override fun processFinish(output: String?) {
                try {
                    // Items are grouped by comparing each idcategoria with the previous one, so
                    // the list must arrive ordered by category; an id that reappears later starts
                    // a second header and row. Starting from "0" means the first item opens a
                    // header unless its id is "0".
                    var lastidcategoria = "0"
                    cardfondoinicio.visibility = View.VISIBLE
                    mainscroll.visibility = View.VISIBLE
                    panelventainicio.visibility = View.VISIBLE
                    var currenthorizontal = HorizontalScrollView(this@HomeActivity)
                    var currentlinear = LinearLayout(this@HomeActivity)
                    currentlinear.orientation = LinearLayout.HORIZONTAL
                    val parser = JSONParser()
                    val json = parser.parse(output) as JSONArray
                    var cindex = 0;
                    var contador = 0
                    // Example with categories A, A, B: the first A item adds a row from the still
                    // empty canales, then header A; the second A item joins canales; the B item
                    // adds the row holding both A channels, then header B; the B channel's row is
                    // added after the loop. Each header is thus followed by its own row.
                    for (i in json) {
                        val item = i as JSONObject
                        val minicanal = CanalModel()
                        minicanal.indice = contador
                        contador+=1
                        minicanal.nombre = item.get("nombre").toString()
                        minicanal.imagen = item.get("imagen").toString()
                        minicanal.m3u8 = item.get("m3u8").toString()
                        // A missing or non-numeric id makes toInt throw, which ends the build in
                        // the catch below.
                        minicanal.numero = item.get("id").toString().toInt()
                        minicanal.descripcion = item.get("descripcion").toString()

                        if(item.get("idcategoria").toString() != lastidcategoria)
                        {
                            lastidcategoria = item.get("idcategoria").toString()
                            val textocat = TextView(this@HomeActivity)
                            textocat.text = item.get("nombrecategoria").toString()
                            textocat.setTextColor(Color.WHITE)
                            textocat.typeface = textreferencia.typeface
                            textocat.textSize = 20f
                            textocat.setPadding(100, 0,0,0)
                            var currentlinear = LinearLayout(this@HomeActivity)
                            currentlinear.orientation = LinearLayout.HORIZONTAL
                            var currenthorizontal = HorizontalScrollView(this@HomeActivity)
                            currenthorizontal.addView(currentlinear)
                            val rvCanales: RecyclerView = RecyclerView(this@HomeActivity)
                            // Configurar el adapter
                            val adapter = CanalesAdapter(canales!!)
                            rvCanales.adapter = adapter
                            rvCanales.layoutManager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
                            contenedorgrillainicio.addView(rvCanales)
                            contenedorgrillainicio.addView(textocat)
                            canales = ArrayList()
                        }
                        // Image URLs take the server address with every "https" turned into "http"
                        // and every "8089" into "8088", followed by the image path and file name.
                        var miniip = ipservidor.replace("https", "http").replace("8089", "8088")
                        canales!!.add(
                            CanalTVPlay(
                                item.get("nombre").toString(),
                                item.get("url").toString(),
                                miniip +"tvplay/img/canales/"+ item.get("imagen").toString(),
                                sessionid,
                                ipservidor,
                                cindex,
                                item.get("id").toString().toInt(),
                                item.get("descripcion").toString()
                            )
                        )
                        // cindex and the CanalModel indice both count across all categories, not
                        // per row.
                        cindex += 1;
                        listacanales.add(minicanal)
                    }
                    // Adds the last category's row, which no later category change would add.
                    val rvCanales: RecyclerView = RecyclerView(this@HomeActivity)
                    // Configurar el adapter
                    val adapter = CanalesAdapter(canales!!)
                    rvCanales.adapter = adapter
                    rvCanales.layoutManager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
                    contenedorgrillainicio.addView(rvCanales)
                    AnimationsManager().setAnimation(panelcargandohomeinicio, this@HomeActivity, R.anim.fade_out) {
                        panelcargandohomeinicio.visibility = View.GONE
                    }
                    canalesbuscados = true

                }
                catch(e: Exception)
                {
                    // Shows the exception message with the request URL and raw response;
                    // canalesbuscados stays false, so the next obtenersesion call fetches again.
                    AlertDialog.Builder(this@HomeActivity).setTitle("error")
                        .setMessage(e.message.toString()+". "+ipservidor+"tvplay/apis/obtenercanales.php "+output)
                        .setPositiveButton(
                            "Ok",
                            DialogInterface.OnClickListener { dialog, id ->
                                {

                                }
                            }).show()
                }
            } })

            .execute()
    }

    /**
     * Each digit key appends its digit, shows the number panel and restarts the 1.5 second timer,
     * so the lookup runs only after a pause in typing. Every key, digit or not, still reaches the
     * default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if(event != null) {
             if(esnumero(keyCode))
             {
                 handlernumero.removeCallbacks(runnablenumero)
                 handlernumero = Handler()
                 handlernumero.postDelayed(runnablenumero, 1500)
                 panelnumerohome.visibility = View.VISIBLE
                 textonumerobuscarhome.setText(textonumerobuscarhome.text.toString()+obtenernumero(keyCode))
             }
        }
        return super.onKeyUp(keyCode, event)
    }
    fun obtenernumero(keyCode: Int): String
    {

        // Digit key codes are consecutive, so subtracting KEYCODE_0 gives the digit, e.g.
        // KEYCODE_7 gives 7.
        return (keyCode - KeyEvent.KEYCODE_0).toString()

    }
    fun esnumero(keyCode: Int): Boolean{

        // True only for the main digit keys 0 to 9; numeric keypad codes lie outside this range.
        return keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9

    }
}
