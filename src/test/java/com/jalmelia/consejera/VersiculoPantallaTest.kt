package com.jalmelia.consejera

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersiculoPantallaTest {

    @Test fun pantallaCompleta() {
        val app = RuntimeEnvironment.getApplication()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        VersiculoDiario.mostrar(app)
        assertNotNull(nm.getNotification(VersiculoDiario.AVISO))

        // El intent tal como lo arma VersiculoDiario.mostrar.
        val i = Intent(app, VersiculoPantalla::class.java)
            .putExtra("t", "Jehová es mi pastor; nada me faltará.").putExtra("r", "Salmos 23:1")
            .putExtra("u", "/versiculo/salmos-23-1").putExtra("s", "Lo que necesitas ya está en sus manos.")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        val p = Robolectric.buildActivity(VersiculoPantalla::class.java, i).setup().get()
        val raiz = p.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val frase = raiz.getChildAt(1) as TextView
        assertEquals("Lo que necesitas ya está en sus manos.", frase.text.toString())
        assertEquals(p.getColor(R.color.papel), frase.currentTextColor)
        val lamina = ((raiz.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        val m = p.resources.displayMetrics
        assertEquals(listOf(m.widthPixels, m.heightPixels), listOf(lamina.width, lamina.height))
        assertNull(nm.getNotification(VersiculoDiario.AVISO))

        raiz.performClick()
        val abre = shadowOf(p).nextStartedActivity
        assertEquals(MainActivity::class.java.name, abre.component!!.className)
        assertEquals("/versiculo/salmos-23-1", abre.getStringExtra("url"))
        assertTrue(p.isFinishing)
    }
}
