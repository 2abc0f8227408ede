package com.jalmelia.consejera

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Actualización del .apk fuera de la tienda. El sitio publica el último en `base/consejera.apk`
 * y su número en `base/version.json`: {"versionCode": 12, "versionName": "1.11"}.
 */
object Actualizador {

    /** versionName de `base/version.json` si es más nueva que la instalada; si no (o si falla), null.
     *  Hace red: nunca en el hilo principal. */
    fun versionNueva(base: String): String? = runCatching {
        val c = URL("$base/version.json").openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 5000
        try {
            val o = JSONObject(c.inputStream.bufferedReader().readText())
            o.getString("versionName").takeIf { o.getInt("versionCode") > BuildConfig.VERSION_CODE }
        } finally { c.disconnect() }
    }.getOrNull()

    /** Si hay una versión nueva, lo dice con un diálogo que lleva a bajarla en el navegador. */
    fun revisar(activity: Activity, base: String, apk: String) = thread {
        val nombre = versionNueva(base) ?: return@thread
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            AlertDialog.Builder(activity)
                .setTitle("Nueva versión")
                .setMessage("Ya está la versión $nombre de Consejera.")
                .setPositiveButton("Descargar") { _, _ ->
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/$apk"))) }
                }
                .setNegativeButton("Ahora no", null)
                .show()
        }
    }
}
