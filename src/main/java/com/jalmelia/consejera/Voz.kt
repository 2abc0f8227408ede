package com.jalmelia.consejera

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Motor de voz (texto → palabra).
 *
 * Usa el TextToSpeech del teléfono. `hablar` recibe varias partes y les mete una pausa
 * de 600 ms entre cada una. Al terminar de TODAS avisa con `alTerminar`.
 */
class Voz(private val ctx: Context, val alTerminar: (Boolean) -> Unit) {

    private var tts: TextToSpeech? = null
    private var listo = false
    private var pendiente: List<String>? = null

    /** Pronuncia las partes con una pausa entre cada una. */
    fun hablar(partes: List<String>) {
        // Primera vez: inicializamos el motor y esperamos a que esté listo.
        if (tts == null) {
            pendiente = partes
            tts = TextToSpeech(ctx.applicationContext) { estado ->
                listo = estado == TextToSpeech.SUCCESS
                // Resetting tts to null lets the next call retry initialization.
                if (!listo) { tts?.shutdown(); tts = null; pendiente = null; alTerminar(false); return@TextToSpeech }
                // Voz en español de Perú; si el dispositivo no la tiene, cae al español genérico.
                val r = tts?.setLanguage(Locale("es", "PE")) ?: TextToSpeech.LANG_NOT_SUPPORTED
                if (r < 0) tts?.language = Locale("es")
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    // Only the last part has id "fin", so alTerminar fires once, when it ends or fails.
                    override fun onDone(id: String?) { if (id == "fin") alTerminar(true) }
                    @Deprecated("") override fun onError(id: String?) { if (id == "fin") alTerminar(true) }
                })
                // Replays the latest request now that tts is set and listo is true, so this call
                // takes the speaking path.
                pendiente?.let { pendiente = null; hablar(it) }
            }
            return
        }
        // While the engine starts, each call replaces the pending list, so only the newest one is
        // spoken.
        if (!listo) { pendiente = partes; return }

        val textos = partes
            .map { it.replace("«", "").replace("»", "") }
            .filter { it.isNotBlank() }
        if (textos.isEmpty()) { alTerminar(true); return }

        textos.forEachIndexed { i, texto ->
            val modo = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            val id = if (i == textos.lastIndex) "fin" else "p$i"
            tts?.speak(texto, modo, null, id)
            // Pausa entre frases para que no suenen pegadas.
            if (i < textos.lastIndex) tts?.playSilentUtterance(600, TextToSpeech.QUEUE_ADD, "pausa$i")
        }
    }

    /** Corta el audio y avisa que terminó. */
    fun detener() { pendiente = null; tts?.stop(); alTerminar(true) }

    fun cerrar() { tts?.stop(); tts?.shutdown(); tts = null; listo = false }
}
