package com.seldenor.tvplay

import android.os.AsyncTask
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Posts params form-encoded to url off the main thread and hands the response body to
 * delegate.processFinish on the main thread, or null when the request fails.
 */
@Suppress("DEPRECATION")
class APIConsumer(private val url: String, private val params: HashMap<String, String>, private val delegate: AsyncResponse) :
    AsyncTask<Void, Void, String?>() {

    override fun doInBackground(vararg p0: Void?): String? {
        return try {
            val body = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(result: String?) {
        delegate.processFinish(result)
    }
}
