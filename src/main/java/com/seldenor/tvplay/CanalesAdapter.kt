/*
 * Binds a list of CanalTVPlay channels to RecyclerView cards that show each channel's number and
 * image. Each card zooms in and raises its elevation when it gains focus, and zooms out and drops
 * it when focus leaves, through AnimationsManager.setAnimation. A click opens TVWatchActivity with
 * the channel's session id, server address and the last path segment of its url. The list must not
 * be null when RecyclerView asks for the count or binds a card.
 */
package com.seldenor.tvplay

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class CanalesAdapter(private var mcanales:List<CanalTVPlay>?) :
    RecyclerView.Adapter<CanalesAdapter.ViewHolder>() {

    inner class ViewHolder (itemView:View): RecyclerView.ViewHolder(itemView)
    {
        var mcard= itemView.findViewById<CardView>(R.id.cardcanal)
        var mimagen= itemView.findViewById<ImageView>(R.id.imagencanal)
        var mlinear=itemView.findViewById<LinearLayout>(R.id.linearmain)
        var mtextonumerocardcanal=itemView.findViewById<TextView>(R.id.textonumerocardcanal)

        /**
         * The focus listener is set once per holder, not on each bind, because it only touches
         * this holder's own views.
         */
        init {
            mcard.isFocusable=true
            mcard.setOnFocusChangeListener { view, b -> if(b){
                val animationsmanager=AnimationsManager()
                // The view's context must be an Activity, or this cast throws. Elevation changes
                // only in the callback, after the zoom has finished.
                animationsmanager.setAnimation(mlinear,mlinear.context as Activity,R.anim.zoom_in,callback = {
                    mlinear.elevation=5.0f
                })

            }
            else
            {
                val animationsmanager=AnimationsManager()
                animationsmanager.setAnimation(mlinear,mlinear.context as Activity,R.anim.zoom_out,callback = {
                    mlinear.elevation=0.0f
                })

            } }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CanalesAdapter.ViewHolder {
        val context=parent.context
        val inflater=LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the view itself.
        val vistacanal=inflater.inflate(R.layout.cardcanal,parent,false)
        return ViewHolder(vistacanal)
    }

    override fun onBindViewHolder(viewHolder: CanalesAdapter.ViewHolder, position: Int) {
        // The !! throws a NullPointerException if the list is null.
        val canal=mcanales!!.get(position)
        val card=viewHolder.mcard
        val mlinear=viewHolder.mlinear
        viewHolder.mtextonumerocardcanal.setText(canal.numero.toString())

         // The listener is replaced on every bind, so a recycled card opens the channel now bound
         // to it.
         card.setOnClickListener {
             val intentmini= Intent(card.context,TVWatchActivity::class.java)
             intentmini.putExtra("sessionid",canal.idsesion)
             // The server address comes from the bound channel, so the card works on either screen.
             intentmini.putExtra("ipservidor",canal.ipservidor)
            val arrayurlcompuesta=canal.url.split("/")
            intentmini.putExtra("m3u8",arrayurlcompuesta[arrayurlcompuesta.size-1])
            card.context.startActivity(intentmini)
         }

        val imagen=viewHolder.mimagen
        // Picasso loads the image asynchronously. Both callbacks are empty, so load errors are
        // ignored.
        Picasso.get().load(canal.imagen).into(imagen, object: Callback {
            override fun onSuccess() {

            }

            override fun onError(e: Exception?) {

            }

        })

    }

    override fun getItemCount(): Int {
        // Uses the same non-null rule as onBindViewHolder.
        return mcanales!!.size
    }
}
