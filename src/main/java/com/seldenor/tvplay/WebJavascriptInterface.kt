package com.seldenor.tvplay

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Context must be a HomeActivity, since storesession casts it; a null session id becomes "null".
 */
class WebJavascriptInterface(var mContext: Context) {
    //Instantiate the interface and set the context
    var minicontext: Context? = mContext

    /** Get Session Id and send to main activity */
    @JavascriptInterface
    fun storesession(sessionid: String?) {
        (minicontext as HomeActivity).obtenersesion(sessionid.toString())
    }
}
