package com.jalmelia.consejera

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** app.example no se alcanza desde aquí: version.json lo sirve un servidor propio en loopback. */
@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
    private var codigo = 12
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/version.json") { ex ->
            val b = """{"versionCode": $codigo, "versionName": "1.11"}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${servidor.address.port}"

    @After fun parar() = servidor.stop(0)

    @Test fun revisar() {
        val a = abrir().get()
        shadowOf(a).clearNextStartedActivities()
        Actualizador.revisar(a, base, "consejera.apk").join()
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(d).message.contains("1.11"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("$base/consejera.apk", i.dataString)
    }

    @Test fun sinVersionNueva() {
        val a = abrir().get()
        codigo = BuildConfig.VERSION_CODE
        Actualizador.revisar(a, base, "consejera.apk").join()
        Actualizador.revisar(a, "$base/nada", "consejera.apk").join()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun avisoDeVersion() {
        val app = RuntimeEnvironment.getApplication()
        AvisoVersion.programar(app)
        AvisoVersion.programar(app)
        assertEquals(AlarmManager.INTERVAL_DAY, alarmas(AvisoVersion.Alarma::class.java).single().interval)

        AvisoVersion.avisar(app, base)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(n.extras.getString("android.title")!!.contains("1.11"))
        assertEquals(R.drawable.ic_cruz, n.smallIcon.resId)
        assertEquals("$base/consejera.apk", shadowOf(n.contentIntent).savedIntent.dataString)
    }
}
