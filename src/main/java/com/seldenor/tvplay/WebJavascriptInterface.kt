package com.seldenor.tvplay

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Context must be a HomeActivity, since storesession casts it; a null session id becomes "null".
 */
class WebJavascriptInterface(var mContext: Context) {
    /** Get Session Id and send to the home activity */
    @JavascriptInterface
    fun storesession(sessionid: String?) {
        (mContext as HomeActivity).obtenersesion(sessionid.toString())
    }
}
