package com.jalmelia.consejera

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.RemoteViews
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import org.json.JSONArray

/**
 * Versículo del día. Cada día, a la hora elegida, se elige un versículo —sin
 * repetir— de assets/versiculos.json y se muestra en una notificación (a
 * pantalla completa si el sistema lo permite); opcionalmente se pone también
 * como fondo de la pantalla de bloqueo.
 */
object VersiculoDiario {
    private const val PREF = "versiculo_diario"
    private const val CANAL = "versiculo"
    private const val ALARMA = 5302
    const val AVISO = 5301
    private const val PANTALLA = 5303

    data class Ajuste(val activo: Boolean, val hora: Int, val minuto: Int)
    data class Vers(val t: String, val r: String, val u: String, val s: String)

    fun ajuste(ctx: Context): Ajuste {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return Ajuste(p.getBoolean("activo", false), p.getInt("hora", 7), p.getInt("minuto", 0))
    }

    /** Queda activo a las 7 de la mañana por defecto.
     *  Solo una vez: si luego lo apaga, no se vuelve a encender solo. */
    fun activarPorDefecto(ctx: Context) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (p.getBoolean("configurado", false)) return
        p.edit().putBoolean("configurado", true).putBoolean("activo", true)
            .putInt("hora", 7).putInt("minuto", 0).apply()
        programar(ctx)
    }

    fun guardar(ctx: Context, activo: Boolean, hora: Int, minuto: Int) {
        // Marking it configured stops activarPorDefecto from overriding the user's choice later.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean("configurado", true)
            .putBoolean("activo", activo).putInt("hora", hora.coerceIn(0, 23))
            .putInt("minuto", minuto.coerceIn(0, 59)).apply()
        if (activo) programar(ctx) else cancelar(ctx)
    }

    /**
     * Same request code and Intent every time, so a new call replaces the pending alarm and
     * cancelar() finds that same alarm.
     */
    private fun intentAlarma(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, ALARMA, Intent(ctx, Alarma::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Próxima ocurrencia HH:MM: alarma exacta si está permitida; si no (o si
     *  falla), setAndAllowWhileIdle, que no necesita permiso extra. */
    fun programar(ctx: Context) {
        val a = ajuste(ctx)
        if (!a.activo) return
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, a.hora)
            set(Calendar.MINUTE, a.minuto)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // With a 5 s margin, a time that is now or only seconds ahead moves to tomorrow, so the
        // call right after the alarm fires never re-arms today. Example: set to 07:00, now
        // 07:00:02, so it moves to tomorrow at 07:00.
        if (cal.timeInMillis <= System.currentTimeMillis() + 5000) cal.add(Calendar.DAY_OF_YEAR, 1)
        val t = cal.timeInMillis
        val pi = intentAlarma(ctx)
        // From API 31 exact alarms need permission. Without it an inexact alarm is used, and the
        // system may deliver it late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); return } catch (_: SecurityException) {}
        } else {
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); return } catch (_: SecurityException) {}
        }
        // Only reached when the attempt above threw SecurityException.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
    }

    fun cancelar(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(intentAlarma(ctx))
    }

    /** Elige un versículo aún no visto (cíclico: al agotarlos se vuelve a empezar). */
    private fun elegir(ctx: Context): Vers? {
        val arr = runCatching {
            JSONArray(ctx.assets.open("versiculos.json").bufferedReader().use { it.readText() })
        }.getOrNull() ?: return null
        // A missing, unreadable or empty asset gives null, and nothing is shown that day.
        if (arr.length() == 0) return null
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Stored as comma-separated indices. Blank or non-numeric pieces are dropped.
        val vistos = prefs.getString("vistos", "")!!
            .split(",").filter { it.isNotBlank() }.mapNotNull { it.toIntOrNull() }.toMutableSet()
        // After a full cycle the set is cleared, so every index is a candidate again.
        if (vistos.size >= arr.length()) vistos.clear()         // ciclo completo: a empezar
        val candidatos = (0 until arr.length()).filter { it !in vistos }
        val i = candidatos.random()
        vistos.add(i)
        // The pick is saved before the notification is built, so it counts as seen even if showing
        // it fails.
        prefs.edit().putString("vistos", vistos.joinToString(",")).apply()
        val o = arr.getJSONObject(i)
        return Vers(o.optString("t"), o.optString("r"), o.optString("u"), o.optString("s"))
    }

    fun mostrar(ctx: Context) {
        val v = elegir(ctx) ?: return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Versículo del día", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Un versículo de ánimo cada día a la hora que elijas"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        // Tocar → abre la app con la dirección del versículo.
        val tap = PendingIntent.getActivity(ctx, AVISO,
            Intent(ctx, MainActivity::class.java).putExtra("url", v.u).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Pantalla completa (en Android 14+ solo si el sistema lo permite).
        val tapFull = PendingIntent.getActivity(ctx, PANTALLA,
            Intent(ctx, VersiculoPantalla::class.java)
                .putExtra("t", v.t).putExtra("r", v.r).putExtra("u", v.u).putExtra("s", v.s)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Below API 34 the full-screen intent needs no runtime check.
        val fullOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent()

        val nb = Notification.Builder(ctx, CANAL)
            .apply { if (fullOk) setFullScreenIntent(tapFull, true) }    // heads-up que salta solo (si hay permiso)
            .setSmallIcon(R.drawable.ic_cruz)
            .setColor(0xFFB8862B.toInt())
            .setContentTitle("✝ ${v.r}")
            .setContentText(v.t)
        val styled = runCatching {
            // Contraída: el versículo con su referencia.
            val small = RemoteViews(ctx.packageName, R.layout.aviso_corto).apply {
                setTextViewText(R.id.texto, "«${v.t}» — ${v.r}")
            }
            // Desplegada: lámina pintada al ancho de la pantalla menos márgenes.
            val m = ctx.resources.displayMetrics
            // Leaves 64 dp of margin. Example: 1080 px at density 2.75 gives 1080 − 176 = 904 px.
            val ancho = m.widthPixels - (64 * m.density).toInt()
            val big = RemoteViews(ctx.packageName, R.layout.aviso_grande).apply {
                setImageViewBitmap(R.id.lamina, Lamina.tarjeta(ctx, v.t, v.r, ancho))
            }
            nb.setStyle(Notification.DecoratedCustomViewStyle())
                .setCustomContentView(small)
                .setCustomBigContentView(big)
        }
        // If the custom views or the picture throw, it falls back to plain big text.
        if (styled.isFailure) {
            nb.setStyle(Notification.BigTextStyle().bigText("«${v.t}»\n— ${v.r}"))
        }
        // Opción "usar como fondo": pone también el versículo de fondo.
        if (usaFondo(ctx)) runCatching { ponerFondo(ctx, v.t, v.r) }
        val notification = nb.setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Without notification permission this throws, and the day's verse is dropped silently.
        try { nm.notify(AVISO, notification) } catch (_: SecurityException) {}
    }

    // --- Fondo de la pantalla de bloqueo con el versículo (opcional) ---

    fun usaFondo(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("fondo", false)

    @Throws(IOException::class)
    fun guardarFondo(ctx: Context, si: Boolean) {
        // The flag is saved first, so it stays on even when no verse can be chosen.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("fondo", si).apply()
        if (si) {
            val v = elegir(ctx) ?: return
            guardarAnterior(ctx)          // guardar el que hubiera ANTES de tocarlo
            ponerFondo(ctx, v.t, v.r)
        } else {
            devolverAnterior(ctx)         // lo deja como estaba (una vez: si ya se devolvió, no toca nada)
        }
    }

    // Copia del fondo anterior, que se restaura al apagar la opción.
    private fun copiaAnterior(ctx: Context) = File(ctx.filesDir, "fondo-anterior.img")

    private fun guardarAnterior(ctx: Context) {
        val f = copiaAnterior(ctx)
        // Only the first copy is kept. Turning the option on twice would otherwise save the verse
        // picture as the "previous" wallpaper.
        if (f.exists()) return            // ya guardado: no lo pises
        runCatching {
            // Returns null when no wallpaper file is available for the lock screen. Then no copy
            // exists, and nothing is restored later.
            WallpaperManager.getInstance(ctx).getWallpaperFile(WallpaperManager.FLAG_LOCK)
                ?.use { pfd -> FileInputStream(pfd.fileDescriptor).use { inp -> FileOutputStream(f).use { out -> inp.copyTo(out) } } }
        }.onFailure { f.delete() }
    }

    private fun devolverAnterior(ctx: Context) {
        val f = copiaAnterior(ctx)
        // An empty file is never restored, but it is still deleted below.
        if (f.exists() && f.length() > 0) {
            runCatching {
                f.inputStream().use { WallpaperManager.getInstance(ctx).setStream(it, null, true, WallpaperManager.FLAG_LOCK) }
            }
        }
        f.delete()                        // una vez devuelto, ya no queda nada que restaurar
    }

    @Throws(IOException::class)
    private fun ponerFondo(ctx: Context, t: String, r: String) {
        val wm = WallpaperManager.getInstance(ctx)
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        ctx.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(dm)
        // Portrait sizes whatever the current rotation. Example: 2400×1080 in landscape gives
        // w=1080, h=2400.
        val w = minOf(dm.widthPixels, dm.heightPixels)
        val h = maxOf(dm.widthPixels, dm.heightPixels)
        wm.setBitmap(Lamina.fondo(ctx, t, r, w, h), null, true, WallpaperManager.FLAG_LOCK)
    }

    /** Al sonar la alarma: muestra el versículo y programa la del día siguiente. */
    class Alarma : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // The alarm is one-shot, so it has to be re-armed each time. Show first, then
            // schedule. The 5 s margin in programar pushes the next one to tomorrow.
            mostrar(ctx)
            programar(ctx)
        }
    }

    /** Tras reiniciar el móvil, las alarmas se pierden → se vuelven a fijar. */
    class Arranque : BroadcastReceiver() {
        /**
         * programar does nothing if the option is off.
         */
        override fun onReceive(ctx: Context, intent: Intent) { programar(ctx) }
    }
}
