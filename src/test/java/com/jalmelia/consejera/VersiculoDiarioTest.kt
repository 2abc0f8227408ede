package com.jalmelia.consejera

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersiculoDiarioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val versiculos = JSONArray(app.assets.open("versiculos.json").bufferedReader().readText())
        .let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun aviso(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VersiculoDiario.AVISO)

    @Test fun probarVersiculo() {
        val a = abrir().get()
        a.puente("probarVersiculo")
        val n = aviso()!!
        val v = versiculos.single { it.getString("t") == n.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals("✝ ${v.getString("r")}", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.layout.aviso_corto, n.contentView.layoutId)
        assertEquals(R.layout.aviso_grande, n.bigContentView.layoutId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(v.getString("u"), tap.getStringExtra("url"))

        // Ninguno se repite hasta haberlos mostrado todos; luego vuelve a empezar.
        val vistos = mutableSetOf(v.getString("t"))
        repeat(versiculos.size - 1) {
            a.puente("probarVersiculo")
            vistos += aviso()!!.extras.getString(Notification.EXTRA_TEXT)!!
        }
        assertEquals(versiculos.size, vistos.size)
        a.puente("probarVersiculo")
        assertTrue(aviso()!!.extras.getString(Notification.EXTRA_TEXT) in vistos)
    }

    @Test fun alarmaYArranque() {
        abrir()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        am.fireAlarm(alarmas(VersiculoDiario.Alarma::class.java).single())
        shadowOf(app.mainLooper).idle()
        assertNotNull(aviso())
        val otra = alarmas(VersiculoDiario.Alarma::class.java).single()
        assertTrue(otra.triggerAtTime > System.currentTimeMillis())

        // Al reiniciar: vuelve a fijarla si está activo, y solo entonces.
        VersiculoDiario.guardar(app, true, 6, 30)
        VersiculoDiario.cancelar(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        val c = Calendar.getInstance().apply {
            timeInMillis = alarmas(VersiculoDiario.Alarma::class.java).single().triggerAtTime
        }
        assertEquals(listOf(6, 30), listOf(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE]))
        VersiculoDiario.guardar(app, false, 6, 30)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        assertTrue(alarmas(VersiculoDiario.Alarma::class.java).isEmpty())
    }

    @Test fun fondoDePantalla() {
        val a = abrir().get()
        val wm = WallpaperManager.getInstance(app)
        fun rojo() = shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK)?.getPixel(0, 0) == Color.RED
        fun ponerRojo() = wm.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.RED) }, null, true, WallpaperManager.FLAG_LOCK)
        fun esperar(cond: () -> Boolean) {
            repeat(200) { if (cond()) return; Thread.sleep(25) }
            fail("no llegó")
        }
        ponerRojo()

        a.puente("guardarFondoVersiculo", true)
        esperar { !rojo() }
        assertEquals(true, JSONObject(a.puente("versiculoDiario") as String)["fondo"])
        // El aviso del versículo también lo pone.
        ponerRojo()
        a.puente("probarVersiculo")
        assertTrue(!rojo())

        // Al apagarlo vuelve el fondo de antes.
        a.puente("guardarFondoVersiculo", false)
        esperar { rojo() }
        assertEquals(false, JSONObject(a.puente("versiculoDiario") as String)["fondo"])
    }
}
