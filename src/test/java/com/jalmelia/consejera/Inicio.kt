package com.jalmelia.consejera

import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * El arranque: Robolectric hace de teléfono y abre la app desde el lanzador, como Android.
 * Se corre aparte: mvn -q test -Dtest=Inicio
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test fun arrancar() {
        val app = abrir().get()
        println("Página cargada: " + shadowOf(app.web).lastLoadedUrl)
        alarmas(VersiculoDiario.Alarma::class.java).forEach {
            println("Versículo diario: " + Date(it.triggerAtTime))
        }
    }
}
