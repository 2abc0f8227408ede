package com.jalmelia.consejera

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * El versículo a pantalla completa, desde el aviso (también sobre la pantalla de bloqueo).
 * La lámina entera y, abajo, la frase que lo acompaña. Tocar → abre la app en el versículo.
 */
class VersiculoPantalla : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val t = intent.getStringExtra("t") ?: ""
        val r = intent.getStringExtra("r") ?: ""
        val u = intent.getStringExtra("u") ?: ""
        // Ya se está viendo: el aviso sobra.
        getSystemService(NotificationManager::class.java)?.cancel(VersiculoDiario.AVISO)

        val m = resources.displayMetrics
        val lamina = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(Lamina.fondo(this@VersiculoPantalla, t, r, m.widthPixels, m.heightPixels))
        }
        val frase = TextView(this).apply {
            text = intent.getStringExtra("s") ?: ""
            setTextColor(getColor(R.color.papel))
            typeface = Lamina.loraItalica(this@VersiculoPantalla)
            textSize = 18f
            gravity = Gravity.CENTER
            val pad = (24 * m.density).toInt()
            setPadding(pad, pad, pad, pad * 2)
        }
        setContentView(FrameLayout(this).apply {
            addView(lamina, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(frase, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            // Tocar → la app con la dirección del versículo, como el aviso.
            setOnClickListener {
                startActivity(Intent(this@VersiculoPantalla, MainActivity::class.java).putExtra("url", u)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
        })
    }
}
