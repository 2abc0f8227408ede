package com.jalmelia.consejera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Láminas para compartir, dibujadas con Canvas sobre un bitmap.
 *
 * La lámina nace del versículo y de su referencia, con la fuente Lora propia.
 * El texto no se corta: se achica hasta caber o hasta un piso de tamaño.
 */
object Lamina {
    private const val NOCHE_CLARA = 0xFF222B5E.toInt()
    private const val NOCHE_OSCURA = 0xFF0B0F24.toInt()
    private const val NOCHE = 0xFF141A3A.toInt()
    private const val PAPEL = 0xFFF7F2E8.toInt()
    private const val ORO = 0xFFE9C46A.toInt()
    /**
     * The first result, including the serif fallback, is cached for the rest of the process, so
     * later calls never retry the asset.
     */
    private var normal: Typeface? = null
    private var italica: Typeface? = null

    /** Se carga una vez desde assets/fuentes; si falla, queda la serif del sistema. */
    fun lora(ctx: Context): Typeface = normal ?: runCatching {
        Typeface.createFromAsset(ctx.assets, "fuentes/lora.ttf")
    }.getOrDefault(Typeface.SERIF).also { normal = it }

    fun loraItalica(ctx: Context): Typeface = italica ?: runCatching {
        Typeface.createFromAsset(ctx.assets, "fuentes/lora-italica.ttf")
    }.getOrDefault(Typeface.create(Typeface.SERIF, Typeface.ITALIC)).also { italica = it }

    /**
     * Midiendo y rearmando hasta que entre bajo `maxH`. Arranca desde `spMax` y baja de a
     * poco; por debajo de `spMin * 0.72` se rinde y devuelve el último armado.
     */
    private fun ajustar(texto: String, paint: TextPaint, ancho: Int, maxH: Int, spMax: Float, spMin: Float): StaticLayout {
        var sp = spMax
        var layout: StaticLayout
        while (true) {
            paint.textSize = sp
            layout = armar(texto, paint, ancho)
            // The real floor is 72% of spMin, not spMin, and the last layout is returned even if
            // it is still taller than maxH. Each step is spMax/30. With spMax 42 and spMin 26 it
            // tries 42, 40.6 and so on, stopping at 18.2 after at most 18 layouts.
            if (layout.height <= maxH || sp <= spMin * 0.72f) break
            sp -= spMax / 30f
        }
        return layout
    }

    /** La tarjeta del versículo: cita y referencia, y nada más. */
    fun tarjeta(ctx: Context, texto: String, ref: String, anchoPx: Int): Bitmap {
        val d = ctx.resources.displayMetrics.density
        val pad = (14 * d).toInt()
        val altoMax = (236 * d).toInt()
        val inner = anchoPx - pad * 2

        val pCita = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PAPEL
            typeface = loraItalica(ctx)
        }
        val pRef = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ORO
            textSize = 15 * d
            typeface = Typeface.create(lora(ctx), Typeface.BOLD)
        }

        // La referencia necesita su renglón debajo, así que la cita entra en lo que sobra.
        val altoRef = (15 * d * 1.6f).toInt()
        val cita = ajustar("«$texto»", pCita, inner, altoMax - altoRef - pad * 2, 21 * d, 13 * d)
        // The height is capped at altoMax, so if the quote hit the size floor and still overflows,
        // the bottom of the card is cut. With d = 2 the quote may use 472 − 48 − 56 = 368 px.
        val alto = minOf(altoMax, (cita.height + altoRef + pad * 2 + 6 * d).toInt())

        val bmp = Bitmap.createBitmap(anchoPx, alto, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Fondo en degradado de noche.
        val fondo = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, alto.toFloat(),
                NOCHE_CLARA, NOCHE, Shader.TileMode.CLAMP)
        }
        // A new ARGB_8888 bitmap starts transparent, so the rounded corners stay see-through.
        c.drawRoundRect(0f, 0f, anchoPx.toFloat(), alto.toFloat(), 16 * d, 16 * d, fondo)

        c.save(); c.translate(pad.toFloat(), pad.toFloat()); cita.draw(c); c.restore()

        val r = armar(ref, pRef, inner)
        val y = pad + cita.height + 6 * d
        c.save(); c.translate(pad.toFloat(), y); r.draw(c); c.restore()
        return bmp
    }

    /**
     * La lámina entera: fondo de noche con un resplandor bajo el versículo,
     * la Cruz, la cita y la referencia.
     */
    fun fondo(ctx: Context, texto: String, ref: String, ancho: Int, alto: Int): Bitmap {
        val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val w = ancho.toFloat(); val h = alto.toFloat()

        val fondo = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h,
                intArrayOf(NOCHE_CLARA, NOCHE, NOCHE_OSCURA), null, Shader.TileMode.CLAMP)
        }
        c.drawPaint(fondo)
        // Resplandor dorado tenue bajo el versículo.
        val halo = Paint().apply {
            shader = RadialGradient(w / 2f, h * 0.62f, w * 0.75f,
                0x33E9C46A, 0x00E9C46A, Shader.TileMode.CLAMP)
        }
        c.drawPaint(halo)

        val pCruz = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ORO; textSize = w * 0.07f; textAlign = Paint.Align.CENTER
        }

        val pad = w * 0.09f
        val inner = (w - 2 * pad).toInt()
        // Franja vertical donde va el texto; si se achica, se achica entero.
        val topTexto = h * 0.40f
        val basTexto = h * 0.84f

        val pCita = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = PAPEL; typeface = loraItalica(ctx) }
        val pRef = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ORO
            textSize = w * 0.045f
            letterSpacing = 0.04f
            typeface = Typeface.create(lora(ctx), Typeface.BOLD)
        }

        val espacioCruz = w * 0.12f
        val espacioRef = w * 0.11f
        // With w 1080 and h 1920 the band runs from 768 to 1612.8, so the quote may take 844.8 −
        // 129.6 − 118.8, which is 596 px.
        val cita = ajustar("«$texto»", pCita, inner, (basTexto - topTexto - espacioCruz - espacioRef).toInt(),
            w * 0.075f, w * 0.042f)
        val refLayout = armar(ref, pRef, inner)

        // El bloque (cruz, cita, referencia) va centrado en la franja.
        val bloque = espacioCruz + cita.height + espacioRef
        // If the block is taller than the band, y starts above topTexto and the text spills past
        // both edges.
        var y = topTexto + (basTexto - topTexto - bloque) / 2f
        // drawText positions the baseline, so adding textSize keeps the cross inside espacioCruz.
        c.drawText("✝", w / 2f, y + pCruz.textSize, pCruz)
        y += espacioCruz
        c.save(); c.translate(pad, y); cita.draw(c); c.restore()
        // Only 45% of espacioRef sits above the reference; the rest is left as margin at the
        // bottom of the block.
        y += cita.height + espacioRef * 0.45f
        c.save(); c.translate(pad, y); refLayout.draw(c); c.restore()
        return bmp
    }

    /**
     * Font padding is off, so height counts only the lines at 1.22 spacing, and ajustar measures
     * its fit with that height.
     */
    private fun armar(texto: CharSequence, p: TextPaint, ancho: Int): StaticLayout =
        StaticLayout.Builder.obtain(texto, 0, texto.length, p, ancho)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.22f).setIncludePad(false).build()
}
