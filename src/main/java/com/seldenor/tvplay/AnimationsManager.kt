/*
 * Plays view animations loaded from animation resource ids and reports when they finish through
 * callbacks, and hides the soft keyboard. In transition, the exit animation's end listener swaps
 * which view is visible and starts the entry animation, and the entry animation's end listener
 * runs the callback. The class holds no state, so each call loads its own Animation objects.
 */
package com.seldenor.tvplay

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

class AnimationsManager {

    /**
     * The callback runs only after both animations have ended, one after the other, so it can rely
     * on itemin being visible.
     */
    fun transition(itemout: View, itemin: View, context: Context, animationout: Int, animationin: Int, callback: () ->Unit)
    {
        val animoutmini=AnimationUtils.loadAnimation(context,animationout)
        val animinmini=AnimationUtils.loadAnimation(context,animationin)
        animoutmini.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                // The outgoing view is hidden only here, so it stays on screen for its whole exit
                // animation.
                itemout.visibility=View.GONE
                itemin.visibility=View.VISIBLE
                itemin.startAnimation(animinmini)
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

        })
        animinmini.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
               callback()
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

        })
        // Both listeners are attached before this call, so no end event can be missed.
        itemout.startAnimation(animoutmini)

    }

    fun hidekeyboard(context: Activity)
    {
        var view = context.currentFocus
        var imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // With no focused view there is no window token to use, and the method does nothing.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


    /**
     * Plays one animation on item and runs callback after it ends.
     */
    fun setAnimation(item: View, context: Activity, animation: Int, callback: () ->Unit)
    {
        val animmini=AnimationUtils.loadAnimation(context,animation)
        animmini.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                callback()
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

        })
        item.startAnimation(animmini)
    }
}
