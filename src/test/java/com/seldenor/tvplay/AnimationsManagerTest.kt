/*
 * Robolectric tests of AnimationsManager: two views share a LinearLayout, and the incoming one
 * starts GONE. The main looper is advanced so the animations run to their end and the callbacks
 * fire. transition must swap the two visibilities and call back only once the incoming animation
 * has ended. setAnimation must call back later, not during the call itself.
 */
package com.seldenor.tvplay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnimationsManagerTest {
    private val activity = Robolectric.setupActivity(Activity::class.java)
    private val sale = View(activity)
    private val entra = View(activity)

    init {
        entra.visibility = View.GONE
        activity.setContentView(LinearLayout(activity).apply { addView(sale); addView(entra) })
    }

    /**
     * Advances the paused main looper by one second of fake time; the assertions after it need the
     * fade and zoom durations set in the anim resources to fit within that second.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun transitionCambiaLasVistasYAvisaAlTerminarLasDos() {
        var alAvisar: List<Any>? = null
        // The callback records the state at the moment it runs, so the final assertion checks what
        // it saw then, not the state at the end of the test.
        AnimationsManager().transition(sale, entra, activity, R.anim.fade_out, R.anim.fade_in) {
            alAvisar = listOf(sale.visibility, entra.visibility, entra.animation.hasEnded())
        }
        assertEquals(View.VISIBLE, sale.visibility)
        assertEquals(View.GONE, entra.visibility)
        idle()
        assertEquals(listOf(View.GONE, View.VISIBLE, true), alAvisar)
    }

    @Test
    fun setAnimationAvisaAlTerminar() {
        var terminada: Boolean? = null
        AnimationsManager().setAnimation(sale, activity, R.anim.zoom_in) { terminada = sale.animation.hasEnded() }
        assertNull(terminada)
        idle()
        assertEquals(true, terminada)
    }
}
