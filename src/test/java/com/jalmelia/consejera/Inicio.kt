package com.jalmelia.consejera

import android.content.Intent
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * El arranque: Robolectric hace de teléfono y abre la app desde el lanzador, como Android.
 * Se corre aparte: mvn -q test -Dtest=Inicio
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test fun arrancar() {
        val lanzador = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val app = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get()
        println("Página cargada: " + shadowOf(app.web).lastLoadedUrl)
        alarmas(VersiculoDiario.Alarma::class.java).forEach {
            println("Versículo diario: " + Date(it.triggerAtTime))
        }
    }
}
