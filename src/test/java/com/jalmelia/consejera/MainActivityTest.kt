package com.jalmelia.consejera

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech

/** Abre MainActivity como lo haría Android. */
fun abrir(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, i).setup()

/** Llama al puente "ConsejeraApp" como lo haría la página. */
fun MainActivity.puente(metodo: String, vararg args: Any): Any? {
    val p = shadowOf(web).getJavascriptInterface("ConsejeraApp")
    return p.javaClass.methods.single { it.name == metodo }.apply { isAccessible = true }.invoke(p, *args)
}

/** Las alarmas puestas para el receptor r. */
fun alarmas(r: Class<*>): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == r.name }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun cargada(i: Intent) = shadowOf(abrir(i).get().web).lastLoadedUrl

    @Test fun abrirLaApp() {
        val a = abrir().get()
        val w = shadowOf(a.web)
        assertEquals("$BASE/", w.lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        assertTrue(a.web.settings.userAgentString.endsWith(" ConsejeraApp/1"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions)
        val alarma = alarmas(VersiculoDiario.Alarma::class.java).single()
        val c = Calendar.getInstance().apply { timeInMillis = alarma.triggerAtTime }
        assertEquals(listOf(7, 0), listOf(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE]))
        assertEquals(1, alarmas(AvisoVersion.Alarma::class.java).size)
    }

    @Test fun enlaces() {
        assertEquals("$BASE/x", cargada(Intent().putExtra("url", "/x")))
        assertEquals("$BASE/", cargada(Intent().putExtra("url", "https://otro.example/x")))
        assertEquals("$BASE/api/auth/app?pase=a%20b",
            cargada(Intent(Intent.ACTION_VIEW, Uri.parse("consejera://entrar?pase=a b"))))

        val c = abrir()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("consejera://entrar?pase=p")))
        assertEquals("$BASE/api/auth/app?pase=p", shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(Intent().putExtra("url", "/y"))
        assertEquals("$BASE/y", shadowOf(c.get().web).lastLoadedUrl)
        // Volver a abrirla sin enlace deja la página donde estaba.
        c.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals("$BASE/y", shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test fun navegacion() {
        val a = abrir().get()
        shadowOf(a).clearNextStartedActivities()
        val cliente = shadowOf(a.web).webViewClient
        fun pide(url: String) = cliente.shouldOverrideUrlLoading(a.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(pide("$BASE/api/auth/google"))
        assertEquals("$BASE/api/auth/google?app=1", shadowOf(a).nextStartedActivity.dataString)
        assertFalse(pide("$BASE/consejos"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(pide("https://otro.example/x"))
        assertEquals("https://otro.example/x", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun atrasYRestaurar() {
        val c = abrir()
        shadowOf(c.get().web).pushEntryToHistory("$BASE/y")
        shadowOf(c.get().web).setCanGoBack(true)
        c.get().onBackPressed()
        assertEquals(1, shadowOf(c.get().web).goBackInvocations)
        assertFalse(c.get().isFinishing)

        // Sin enlace, al recrearse vuelve a la página guardada en vez de cargar la de inicio.
        c.recreate()
        assertEquals("$BASE/y", shadowOf(c.get().web).lastLoadedUrl)

        shadowOf(c.get().web).setCanGoBack(false)
        c.get().onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    @Test fun ajustesDelVersiculo() {
        val a = abrir().get()
        fun ajuste() = JSONObject(a.puente("versiculoDiario") as String)
        val antes = ajuste()
        assertEquals(listOf(true, 7, 0, false, false),
            listOf("activo", "hora", "minuto", "permiso", "fondo").map { antes[it] })

        a.puente("guardarVersiculoDiario", true, 30, -5)
        assertEquals(listOf(true, 23, 0), listOf("activo", "hora", "minuto").map { ajuste()[it] })
        a.puente("guardarVersiculoDiario", true, 21, 45)
        val c = Calendar.getInstance().apply {
            timeInMillis = alarmas(VersiculoDiario.Alarma::class.java).single().triggerAtTime
        }
        assertEquals(listOf(21, 45), listOf(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE]))
        assertTrue(c.timeInMillis - System.currentTimeMillis() in 0..AlarmManager.INTERVAL_DAY)

        // Apagado, cancela la alarma, y abrir la app de nuevo no lo vuelve a encender.
        a.puente("guardarVersiculoDiario", false, 21, 45)
        assertTrue(alarmas(VersiculoDiario.Alarma::class.java).isEmpty())
        abrir()
        assertTrue(alarmas(VersiculoDiario.Alarma::class.java).isEmpty())
        assertEquals(false, ajuste()["activo"])
    }

    @Test fun leerEnVoz() {
        val a = abrir().get()
        a.puente("leerEnVoz", """["detenida antes de arrancar"]""")
        a.puente("detenerVoz")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.spokenTextList.isEmpty())

        a.puente("leerEnVoz", """["«Jehová es mi pastor»", "  ", "nada me faltará"]""")
        assertEquals(listOf("Jehová es mi pastor", "nada me faltará"), tts.spokenTextList)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("'voz-fin'"))

        a.puente("leerEnVoz", "no es json")
        assertEquals(2, tts.spokenTextList.size)

        a.web.evaluateJavascript("otra", null)
        a.puente("detenerVoz")
        assertTrue(tts.isStopped)
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("'voz-fin'"))
    }
}
