/*
 * Plays live HLS TV channels full screen, changed with the D-pad or by typing a channel number. On
 * creation it fetches the channel list as JSON, builds two lists that share indices (channel
 * models and grid entries), fills a horizontal grid and starts the stream named in the intent.
 * Zapping, number entry and the info panels each use a Handler and a delayed Runnable that is
 * cancelled and reposted on every key, so only the last input in a burst takes effect. Each
 * channel change releases the current ExoPlayer, and crearplayer builds a new one for the stream;
 * a playback error rebuilds it for the current index.
 */
package com.seldenor.tvplay

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.squareup.picasso.Picasso

import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser

/**
 * Shows the stream and the channel info panels, and handles remote-control keys for the playlist
 * fetched from the server.
 */
class TVWatchActivity : AppCompatActivity() {
    lateinit var playerView: PlayerView
    lateinit var player: ExoPlayer
    var sessionid = ""
    var ipservidor = ""
    /**
     * Position in both listacanales and listarv, which are filled in the same order; zapping keeps
     * it within 0 until size - 1.
     */
    var currentindex = 0
    private val playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0L
    lateinit var handlerpanelsuperior: Handler
    lateinit var handlerzapping: Handler
    lateinit var handlernumero: Handler
    lateinit var textonumerocanalwatch : TextView
    lateinit var imagencanaltvwatch : ImageView
    lateinit var textonombrecanaltvwatch : TextView
    lateinit var textodescripcioncanaltvwatch : TextView
    lateinit var panelnumerotvwatch: LinearLayout
    lateinit var panelsuperiortvwatch: LinearLayout
    lateinit var textonumerobuscartvwatch: TextView
    lateinit var panelinferiortvwatch: LinearLayout
    lateinit var recyclergrilla : RecyclerView
    /**
     * Channel models in server order; index i here matches grid entry i in listarv.
     */
    lateinit var listacanales : ArrayList<CanalModel>
    lateinit var listarv : ArrayList<CanalTVPlay>
    var textonumerobuscar = ""
    var ultimonumerodigitado = ""
    lateinit var panelcargandotvwatch : LinearLayout
    /**
     * Set by a playback error and cleared once playback starts.
     */
    var errorplay = false
    var iter = 0
    lateinit var handlertimeout : Handler
    lateinit var runnablecanal: Runnable
    lateinit var runnablepanel: Runnable
    lateinit var runnablenumero: Runnable

    lateinit var globalkeyevent : KeyEvent
    var globalkeycode = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tvwatch)
        playerView = findViewById(R.id.video_view)
        handlerpanelsuperior = Handler()
        handlerzapping = Handler()
        handlernumero = Handler()
        textonumerocanalwatch = findViewById(R.id.textonumerocanalwatch)
        imagencanaltvwatch = findViewById(R.id.imagencanaltvwatch)
        textonombrecanaltvwatch = findViewById(R.id.textonombrecanaltvwatch)
        textodescripcioncanaltvwatch = findViewById(R.id.textodescripcioncanaltvwatch)
        panelnumerotvwatch = findViewById(R.id.panelnumerotvwatch)
        panelsuperiortvwatch = findViewById(R.id.panelsuperiortvwatch)
        textonumerobuscartvwatch = findViewById(R.id.textonumerobuscartvwatch)
        panelinferiortvwatch = findViewById(R.id.panelinferiortvwatch)
        recyclergrilla = findViewById(R.id.recyclergrilla)
        listacanales = ArrayList()
        listarv = ArrayList()
        // Hides the status bar so the video fills the screen.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
        // Server base prefix; URLs are built by appending paths with no separator, and a missing
        // extra becomes the text "null" through the string template.
        ipservidor = "${intent.getStringExtra("ipservidor")}"

        // Plays the channel already selected in onKeyUp once zapping settles
        runnablecanal = Runnable {
            // globalkeycode and globalkeyevent are set by onKeyUp just after posting this runnable,
            // and the 200 ms delay lets those assignments land before it runs.
            if(globalkeycode == KeyEvent.KEYCODE_DPAD_UP) {
                if(globalkeyevent.action == KeyEvent.ACTION_UP) {
                    if (currentindex < listacanales.size) {
                        panelinferiortvwatch.visibility = View.GONE
                        panelinferiortvwatch.visibility = View.VISIBLE
                        recyclergrilla.scrollToPosition(currentindex)
                        crearplayer(
                            sessionid,
                            listacanales.get(currentindex).m3u8+".playlist.m3u8",
                            "${listacanales.get(currentindex).nombre}",
                            currentindex
                        )
                    }
                }
            }
            // On DOWN, onKeyUp has already moved currentindex down and released the previous
            // player.
            if(globalkeycode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if(globalkeyevent.action == KeyEvent.ACTION_UP) {
                    if (currentindex >= 0) {
                        panelinferiortvwatch.visibility = View.GONE
                        panelinferiortvwatch.visibility = View.VISIBLE
                        recyclergrilla.scrollToPosition(currentindex)
                        crearplayer(
                            sessionid,
                            listacanales.get(currentindex).m3u8+".playlist.m3u8",
                            "${listacanales.get(currentindex).nombre}",
                            currentindex
                        )
                    }
                }
            }
        }
        // Hides both info panels with a fade-out and sets them GONE afterwards; the LEFT/RIGHT
        // handling in onKeyUp checks for GONE to decide whether to fade them back in.
        runnablepanel = Runnable {
            AnimationsManager().setAnimation(panelsuperiortvwatch,this,R.anim.fade_out,{
                panelsuperiortvwatch.visibility = View.GONE
            })
            AnimationsManager().setAnimation(panelinferiortvwatch,this,R.anim.fade_out,{
                panelinferiortvwatch.visibility = View.GONE
            })
        }

        // Runs 1.5 s after the last digit key and resolves the digits typed so far into a channel.
        runnablenumero = Runnable{
            val numerobuscar = textonumerobuscartvwatch.text.toString()
            try{
                // An entry too long for an Int makes toInt throw; the catch below hides the number
                // panel and clears it, as a channel that is not found does.
                val numerocanal = numerobuscar.toInt()
                // Any all-zero entry, such as "0" or "00", parses to 0 and closes the player
                // screen instead of searching.
                if(numerocanal == 0){
                    player.release()
                    finish()
                }
                else{
                    var indexfound = -1
                    var contador = 0
                    // Linear scan with no break, so if two channels share a number the last one in
                    // the list wins.
                    for(i in listacanales){
                        if(i.numero == numerocanal){
                            indexfound = contador
                        }
                        contador++
                    }
                    if(indexfound != -1){
                        currentindex= indexfound
                        // The panel is refreshed and the old player released before the new player
                        // is built.
                        configurarpanelsuperior(listacanales.get(currentindex))
                        player.release()
                        crearplayer(
                            sessionid,
                            listacanales.get(currentindex).m3u8+".playlist.m3u8",
                            "${listacanales.get(currentindex).nombre}",
                            currentindex
                        )
                        panelnumerotvwatch.visibility = View.GONE
                        textonumerobuscartvwatch.text = ""
                        recyclergrilla.scrollToPosition(currentindex)
                    }
                    else{
                        panelnumerotvwatch.visibility = View.GONE
                        textonumerobuscartvwatch.text = ""
                        Toast.makeText(this,"No se encontró el canal",Toast.LENGTH_SHORT).show()
                    }
                }
            }
            catch (e: Exception) {
                panelnumerotvwatch.visibility = View.GONE
                textonumerobuscartvwatch.text = ""
            }

        }

        // The callback fills both lists and starts the first stream; until it runs, listacanales
        // is empty, so zapping does nothing and number searches find no channel.
        APIConsumer(ipservidor+"tvplay/apis/obtenercanales.php", hashMapOf(),
            object : AsyncResponse {
                override fun processFinish(output: String?) {
                    val jParser = JSONParser()
                    val json = jParser.parse(output) as JSONArray
                    var contador = 0
                    for(i in json){
                        val item = i as JSONObject
                        val minicanal = CanalModel()
                        // contador is raised right after this, so contador - 1 below is this
                        // channel's list position.
                        minicanal.indice = contador
                        contador++
                        minicanal.nombre = "${item.get("nombre")}"
                        minicanal.imagen = "${item.get("imagen")}"
                        minicanal.m3u8 = "${item.get("m3u8")}"
                        // The id becomes the channel number that number entry searches for; a
                        // non-numeric id makes toInt throw.
                        minicanal.numero = "${item.get("id")}".toInt()
                        minicanal.descripcion = "${item.get("descripcion")}"
                        // The intent's stream name is matched against the channel's m3u8 plus
                        // ".playlist.m3u8", e.g. "canal5" matches "canal5.playlist.m3u8"; with no
                        // match currentindex stays 0.
                        if("${item.get("m3u8")}"+".playlist.m3u8" == intent.getStringExtra("m3u8")){
                            currentindex = contador-1
                            configurarpanelsuperior(minicanal)
                        }
                        // The image base is a textual rewrite of ipservidor; String.replace
                        // changes every occurrence of each substring, not just the scheme or port.
                        var miniip = ipservidor.replace("https","http")
                        miniip = miniip.replace("8089","8088")
                        // Each grid entry carries the full stream URL, the logo URL, the session
                        // and server values, its list index and the channel number.
                        listarv.add(CanalTVPlay(minicanal.nombre!!,ipservidor+"Live/"+sessionid+"/"+minicanal.m3u8+".playlist.m3u8",
                            miniip+"tvplay/img/canales/"+minicanal.imagen!!,sessionid,ipservidor,contador-1,
                            "${item.get("id")}".toInt(),minicanal.descripcion!!
                        ))
                        listacanales.add(minicanal)
                    }
                    val adapter = CanalesAdapter(listarv)
                    recyclergrilla.adapter = adapter
                    recyclergrilla.layoutManager = LinearLayoutManager(this@TVWatchActivity, LinearLayoutManager.HORIZONTAL, false)
                    // Starts the stream named in the intent verbatim, not one rebuilt from the
                    // list.
                    crearplayer(sessionid,"${intent.getStringExtra("m3u8")}",
                        "${listacanales.get(currentindex).nombre}",
                        currentindex)
                    recyclergrilla.scrollToPosition(currentindex)
                }
            }).execute()

        panelcargandotvwatch = findViewById(R.id.panelcargandotvwatch)
        sessionid = "${intent.getStringExtra("sessionid")}"

    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if(event != null){
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
                // UP moves to the next higher index and stops at the last channel without
                // wrapping.
                if(currentindex+1 < listacanales.size){
                    currentindex++
                    player.release()
                    configurarpanelsuperior(listacanales.get(currentindex))
                    // Cancelling the pending run means only the last press within 200 ms plays:
                    // three quick UP presses from index 2 show 3, 4 and 5 in the panel but start
                    // only index 5.
                    handlerzapping.removeCallbacks(runnablecanal)
                    handlerzapping = Handler()
                    handlerzapping.postDelayed(runnablecanal,200)
                    globalkeycode = keyCode
                    globalkeyevent = event
                }
            }
            else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                // DOWN stops at index 0 without wrapping.
                if(currentindex-1 >= 0){
                    currentindex--
                    player.release()
                    configurarpanelsuperior(listacanales.get(currentindex))
                    handlerzapping.removeCallbacks(runnablecanal)
                    handlerzapping = Handler()
                    handlerzapping.postDelayed(runnablecanal,200)
                    globalkeycode = keyCode
                    globalkeyevent = event
                }
            }
            else if(esnumero(keyCode)){
                // Each digit restarts the 1.5 s wait, so a multi-digit number resolves only after
                // typing pauses.
                handlernumero.removeCallbacks(runnablenumero)
                handlernumero = Handler()
                handlernumero.postDelayed(runnablenumero,1500)
                panelnumerotvwatch.visibility = View.VISIBLE
                // Digits accumulate as text: pressing 1 then 2 gives "12", which runnablenumero
                // looks up as channel 12.
                textonumerobuscartvwatch.text =
                    textonumerobuscartvwatch.text.toString()+obtenernumero(keyCode)
                ultimonumerodigitado = textonombrecanaltvwatch.text.toString()
            }
            else{
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    // Cancels any pending hide so that a shown panel stays up for a full 3 s after
                    // each LEFT or RIGHT press.
                    handlerpanelsuperior.removeCallbacks(runnablepanel)
                    if(panelsuperiortvwatch.visibility == View.GONE){
                        panelsuperiortvwatch.visibility = View.VISIBLE
                        panelinferiortvwatch.visibility = View.VISIBLE
                        AnimationsManager().setAnimation(panelsuperiortvwatch,this,R.anim.fade_in,{
                            handlerpanelsuperior.postDelayed(runnablepanel,3000)
                        })
                        AnimationsManager().setAnimation(panelinferiortvwatch,this,R.anim.fade_in,{})
                    }
                    else{
                        handlerpanelsuperior.postDelayed(runnablepanel,3000)
                    }
                }
            }
        }
        // The key is still passed to the superclass, so default handling keeps running.
        return super.onKeyUp(keyCode, event)
    }
    /**
     * Back stops playback before the activity closes.
     */
    override fun onBackPressed() {
        player.release()
        finish()
    }
    /**
     * Leaving by Home, a rotation or the system also releases the player and cancels the pending
     * zapping, panel and number runs; releasing again after onBackPressed does no harm.
     */
    override fun onDestroy() {
        super.onDestroy()
        handlerzapping.removeCallbacks(runnablecanal)
        handlerpanelsuperior.removeCallbacks(runnablepanel)
        handlernumero.removeCallbacks(runnablenumero)
        if(::player.isInitialized) player.release()
    }
    /**
     * Builds and starts a new player for one stream; callers release the previous player first,
     * since this one replaces the player field.
     */
    fun crearplayer(sessionid : String,m3u8 : String,nombrecanal : String,microindex : Int){
        iter++
        panelcargandotvwatch.visibility = View.VISIBLE
        // Each HTTP connection for the playlist and its segments gives up after 10 s of
        // connecting.
        val dataSourceFactory = DefaultHttpDataSource.Factory().setConnectTimeoutMs(10000)
        // The stream URL is ipservidor + "Live/" + session + "/" + m3u8, e.g. session "abc" and
        // "canal5.playlist.m3u8" give a URL ending in "Live/abc/canal5.playlist.m3u8".
        val hlsMediaSource: MediaSource = HlsMediaSource.Factory(dataSourceFactory)
            .createMediaSource(
                MediaItem.fromUri(
                Uri.parse(ipservidor+"Live/"+sessionid+"/"+m3u8))
            )
        // The new player is stored in the field so that later release calls from keys, back and
        // onDestroy act on it.
        val player = ExoPlayer.Builder(this).build()
        this.player = player
        player.setMediaSource(hlsMediaSource)
        handlertimeout = Handler()
        handlertimeout.postDelayed(Runnable {
            if(!this.player.isPlaying){
                if(!errorplay){
                    if(currentindex == microindex){
                    }
                }
            }
        },15000)
        player.addListener(object : Player.Listener {
            // Reconnects by releasing the failed player and building a new one for currentindex;
            // because each new player gets this same listener, every later error repeats the
            // cycle.
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(this@TVWatchActivity,"Se ha perdido la conexión, intentando reconectar...",Toast.LENGTH_SHORT).show()
                panelcargandotvwatch.visibility = View.GONE
                errorplay = true
                this@TVWatchActivity.player.release()
                crearplayer(sessionid,listacanales.get(currentindex).m3u8+".playlist.m3u8",
                    "${listacanales.get(currentindex).nombre}",
                    currentindex)

            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                // Only the switch into playing matters: it clears the error flag and removes the
                // loading panel.
                if(isPlaying){
                    errorplay = false
                    panelcargandotvwatch.visibility = View.GONE
                    handlertimeout = Handler()

                }
            }
        })
        // The view is bound and focused before prepare and play start loading the stream.
        playerView.player = player
        playerView.requestFocus()
        player.prepare()
        player.play()
    }
    /**
     * Android's digit key codes run in order from KEYCODE_0 to KEYCODE_9, so KEYCODE_5 gives "5".
     */
    fun obtenernumero(keyCode: Int) : String{
        return "${keyCode-KeyEvent.KEYCODE_0}"
    }
    /**
     * True only for the ten digit keys, KEYCODE_0 through KEYCODE_9.
     */
    fun esnumero(keyCode: Int) : Boolean{

        if(KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9 ){
            return true
        }
        return false
    }
    /**
     * Fills the info panels for one channel, shows them and schedules their fade-out.
     */
    fun configurarpanelsuperior(canalModel: CanalModel){
        textonumerocanalwatch.text = "${canalModel.numero}"
        // Cancels a pending hide so an earlier timer cannot fade out the panel just refreshed.
        handlerpanelsuperior.removeCallbacks(runnablepanel)
        var miniip = ipservidor.replace("https","http")
        miniip = miniip.replace("8089","8088")
        // The logo loads asynchronously through Picasso; the text fields below are set at once.
        Picasso.get().load(miniip+"tvplay/img/canales/"+
                canalModel.imagen).into(imagencanaltvwatch)
        textonombrecanaltvwatch.text = "${canalModel.nombre}"
        textodescripcioncanaltvwatch.text = "${canalModel.descripcion}"
        panelsuperiortvwatch.visibility = View.VISIBLE
        panelinferiortvwatch.visibility = View.VISIBLE
        // The 3 s hide is posted from the top panel's animation callback, so the panels stay up
        // while zapping and disappear 3 s after the callback runs.
        AnimationsManager().setAnimation(panelsuperiortvwatch,this,R.anim.fade_in,{
            handlerpanelsuperior.postDelayed(runnablepanel,3000)
        })
        AnimationsManager().setAnimation(panelinferiortvwatch,this,R.anim.fade_in,{
        })
    }
}
