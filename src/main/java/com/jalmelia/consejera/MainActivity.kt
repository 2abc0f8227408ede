package com.jalmelia.consejera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

const val BASE = "https://app.example"

/**
 * Cáscara WebView de la webapp.
 *
 *  - El login por pase sigue dentro del mismo WebView.
 *  - Google no se puede hacer dentro de un WebView → abre el navegador real,
 *    y el pase vuelve por el esquema `consejera://`, que se canjea en
 *    `/api/auth/app?pase=…` dentro del WebView.
 */
class MainActivity : Activity() {

    lateinit var web: WebView
    // Lectura en voz alta; avisa a la página cuando termina.
    private val voz: Voz by lazy {
        // Voz may report from another thread, so the call is posted to the UI thread before it
        // touches web.
        Voz(this) { ok ->
            runOnUiThread {
                // ok es un booleano, así que va directo sin comillas.
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('voz-fin',{detail:$ok}))", null)
            }
        }
    }

    override fun onDestroy() { voz.cerrar(); super.onDestroy() }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Programa el aviso de versión y el versículo diario.
        AvisoVersion.programar(this)
        VersiculoDiario.activarPorDefecto(this)
        pedirPermisoAvisos()

        web = WebView(this)
        setContentView(web)

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // This appends a marker to the stock user agent so that requests from the shell can be
            // told apart.
            userAgentString = userAgentString + " ConsejeraApp/1"
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val uri = req.url
                // "Entrar con Google" dentro de la app → navegador real (OAuth lo bloquea en WebView).
                if (uri.host == Uri.parse(BASE).host && uri.path == "/api/auth/google") {
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("$BASE/api/auth/google?app=1")))
                    }
                    return true
                }
                // A URL with no host, such as about: or data:, fails this check and is handed to
                // an outside app.
                if (uri.host == Uri.parse(BASE).host) return false // la app se queda dentro
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) } // afuera → navegador
                return true
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Guarda las cookies a disco para sobrevivir cierres.
                CookieManager.getInstance().flush()
            }
        }

        // Puente JS: versículo diario y lectura en voz.
        web.addJavascriptInterface(object {
            @android.webkit.JavascriptInterface
            fun versiculoDiario(): String {
                val a = VersiculoDiario.ajuste(this@MainActivity)
                return org.json.JSONObject()
                    .put("activo", a.activo)
                    .put("hora", a.hora)
                    .put("minuto", a.minuto)
                    .put("permiso", tienePermisoAvisos())
                    .put("fondo", VersiculoDiario.usaFondo(this@MainActivity))
                    .toString()
            }

            @android.webkit.JavascriptInterface
            fun guardarVersiculoDiario(activo: Boolean, hora: Int, minuto: Int) {
                VersiculoDiario.guardar(this@MainActivity, activo, hora, minuto)
                // Al activar, pide el permiso de avisos si falta.
                if (activo) runOnUiThread { pedirPermisoAvisos() }
            }

            @android.webkit.JavascriptInterface
            fun guardarFondoVersiculo(si: Boolean) {
                // Se guarda en otro hilo.
                Thread { runCatching { VersiculoDiario.guardarFondo(this@MainActivity, si) } }.start()
            }

            @android.webkit.JavascriptInterface
            fun leerEnVoz(partesJson: String) {
                // Malformed JSON drops the whole request without any notice to the page.
                val lista = runCatching {
                    val a = org.json.JSONArray(partesJson)
                    List(a.length()) { a.optString(it) }
                }.getOrNull() ?: return
                runOnUiThread { voz.hablar(lista) }
            }

            @android.webkit.JavascriptInterface
            fun detenerVoz() { runOnUiThread { voz.detener() } }

            @android.webkit.JavascriptInterface
            fun probarVersiculo() {
                // Pide el permiso si falta y muestra el versículo ya.
                runOnUiThread { pedirPermisoAvisos() }
                // This runs straight on the bridge thread and does not wait for the answer to the
                // permission request.
                VersiculoDiario.mostrar(this@MainActivity)
            }
        }, "ConsejeraApp")

        // Restaura el estado guardado si lo hay; si no, carga el destino del intent.
        if (savedInstanceState != null && intent.data == null && intent.getStringExtra("url") == null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(destino(intent))
        }
    }

    /** Android 13 y por encima les pregunta a los avisos. Más abajo les da el beneficio de la duda. */
    private fun tienePermisoAvisos(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Pide el permiso de avisos si falta (Android 13 y superiores). */
    private fun pedirPermisoAvisos() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (tienePermisoAvisos()) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
    }

    /** Busca una actualización del .apk en el mismo dominio. */
    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only at launch.
        Actualizador.revisar(this, BASE, "consejera.apk")
        web.onResume()
    }

    private fun destino(i: Intent): String {
        val data = i.data
        // A missing pase still builds the exchange URL, with an empty value. Uri.encode escapes
        // the rest, so "a b" becomes "a%20b".
        if (data != null && data.scheme == "consejera") {
            // Pase que vuelve de Google vía custom scheme → canjear contra el backend.
            return "$BASE/api/auth/app?pase=" + Uri.encode(data.getQueryParameter("pase") ?: "")
        }
        // Solo rutas del propio sitio: otra cosa podría cambiar el host.
        return BASE + (i.getStringExtra("url")?.takeIf { it.startsWith("/") } ?: "/")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A plain relaunch that carries no link keeps the current page.
        if (intent.data != null || intent.getStringExtra("url") != null) {
            web.loadUrl(destino(intent)) // llega un enlace con la app viva
        }
    }

    /**
     * Flushing here as well keeps cookies that were set after the last finished page load.
     */
    override fun onPause() { CookieManager.getInstance().flush(); web.onPause(); super.onPause() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState); web.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
