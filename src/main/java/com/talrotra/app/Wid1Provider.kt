/*
 * Draws one tide widget instance. After the config row and pro check, a configured station's info
 * and this month's tide data go to FuncionesWid1, which stores the next tide under keys ending in
 * the widget id. Those keys are then read back into RemoteViews and pushed once. The stored
 * next-tide time also schedules a refresh at that time, so each drawn pass sets up the next one.
 * The lifecycle callbacks schedule hourly work, redraw every instance on any broadcast, and on
 * removal cancel the work and delete that instance's keys.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.widget.RemoteViews
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Next tide: its time and type, and the coefficient and time of the tide after it.
 */
class Wid1Provider : AppWidgetProvider() {
    companion object {
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Only hands over to updateAppWidget, so it also returns at once and the exceptions it
            // declares never reach the caller.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // The work runs in its own coroutine, so this returns before the widget is drawn.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /** Minutes since midnight as the time, with the AM/PM part at half size. */
        fun horaConAMPM(minutos: String?, formato: String?): SpannableString {
            // Both parts need a numeric minutes value and a non-null format; otherwise each part
            // is null.
            val primeraParte = if (formato != null) minutos?.toIntOrNull()?.let { Funciones.convertirMinutosAFormatoHora(it, formato) } else null
            val segundaParte = if (formato != null) minutos?.toIntOrNull()?.let { Funciones.mostrarAMPM(it, formato) } else null
            // A single space joins the two parts, and the span below starts at that space.
            val textoCompleto = "$primeraParte $segundaParte"
            val spannableString = SpannableString(textoCompleto)
            if (primeraParte != null) {
                // Example: a first part of length 5 sets index 5 to the end, which is the space
                // and the AM/PM part, at half size; with no first part no span is set.
                spannableString.setSpan(RelativeSizeSpan(0.5f), primeraParte.length, textoCompleto.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannableString
        }

        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                // Needs at least one config row: an empty list throws on [0], and the pass ends in
                // the generic catch with no update.
                val tConfig = TalrotraDbHelper(context).getAllTconfig()
                val localizedContext = Funciones.updateLocale(context, tConfig[0]["idioma"].toString())
                val views = RemoteViews(localizedContext.packageName, R.layout.wid1_layout)
                // The Boolean it returns gates all data drawing below; when it is false, only the
                // layout and whatever cabecera set on the views are pushed.
                val pagado = WidgetsPro.cabecera(context, localizedContext, views, appWidgetId, tConfig[0]["s_activa"].toString(),
                    R.id.pro_text1, R.id.pro_layout1, R.id.candado1, R.id.wid1Menu, R.id.wid1AbrirApp, R.id.overlay_layout)

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // Each key is the prefix followed directly by the widget id, e.g. widget 42 reads
                // "wid1Zone42".
                val nombreSeleccionado = prefs.getString("wid1Zone$appWidgetId", "-")
                val id = prefs.getString("wid1Id$appWidgetId", null)

                // A missing, empty or "0" station id skips all data drawing, and so does an unpaid
                // state, but the header views are still pushed below.
                if (!id.isNullOrEmpty() && id != "0" && pagado) {
                    // With no stored info the text is "{}", whose code reads as "" and skips the
                    // refresh; the drawing below then uses whatever the preferences already hold.
                    val info = JSONObject(TalrotraDbHelper.GetJsonInfo(id, context) ?: "{}")
                    if ("1" == info.optString("code", "")) {
                        // Calendar.MONTH counts from 0, so adding 1 gives the calendar month:
                        // March reads 2 and is sent as "3".
                        val calendar = Calendar.getInstance()
                        // Unlike the swell widgets, this refresh gets no AppWidgetManager, only
                        // the context and the widget id.
                        FuncionesWid1.UsarJsonWid1(id, nombreSeleccionado,
                            prefs.getString("wid1Unit$appWidgetId", "0"), prefs.getString("wid1Unit2$appWidgetId", "0"),
                            prefs.getString("wid1UnitTheme$appWidgetId", "0"), WidgetsPro.utcEstacion(info),
                            TalrotraDbHelper.GetJsonMareas(id, (calendar.get(Calendar.MONTH) + 1).toString(),
                                calendar.get(Calendar.YEAR).toString(), context),
                            context, appWidgetId)
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    val hora = prefs.getString("wid1Hour$appWidgetId", "1441")
                    // With no stored time, hora is the "1441" default, which is used both to
                    // schedule and to draw. A stored time that isn't numeric makes hora.toInt()
                    // below throw, so the pass ends in the generic catch and nothing is pushed.
                    // formato is the same wid1Unit value passed to the refresh, and here it picks
                    // the format of both times.
                    val formato = prefs.getString("wid1Unit$appWidgetId", "0")
                    // A type of "1" is drawn as high tide, and any other value, including the "-"
                    // default, as low tide.
                    val tipo = prefs.getString("wid1Date$appWidgetId", "-")
                    val coeficiente = prefs.getString("wid1DateFooter1$appWidgetId", "-")

                    // The next refresh is at the next tide.
                    if (hora != null) WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, hora.toInt(), context)

                    views.setTextViewText(R.id.wid1Zone, nombreSeleccionado)
                    views.setTextViewText(R.id.wid1Hour, horaConAMPM(hora, formato))
                    views.setTextViewText(R.id.wid1Date, localizedContext.getString(
                        if (tipo == "1") R.string.tides_high_tide else R.string.tides_low_tide))
                    // A null type falls back to "0" for the icon, while the label above already
                    // treats it as low tide.
                    views.setImageViewResource(R.id.wid1DateIco, Funciones.getImageResource(tipo ?: "0"))
                    // The tide after the next one is of the other type.
                    views.setImageViewResource(R.id.wid1IcoFooter2, Funciones.getImageResource(if (tipo == "1") "0" else "1"))
                    // The footer time goes through horaConAMPM with the same format as the main
                    // time, so it gets the same half-size AM/PM part.
                    views.setTextViewText(R.id.wid1DateFooter2, horaConAMPM(prefs.getString("wid1DateFooter2$appWidgetId", "-"), formato))
                    views.setTextViewText(R.id.wid1DateFooter1, coeficiente)
                    // Coefficient bands: below 50, 50 to 70, 71 to 90 and above 90.
                    val valor = coeficiente?.toIntOrNull()
                    // Example: 70 falls in the average band and 71 in the high band. A coefficient
                    // that isn't numeric clears the description and leaves the footer icon as the
                    // layout has it.
                    if (valor != null) {
                        val (descripcion, icono) = when {
                            valor < 50 -> R.string.tides_low_coefficient to R.drawable.tide03_0
                            valor <= 70 -> R.string.tides_average_coefficient to R.drawable.tide03_1
                            valor <= 90 -> R.string.tides_high_coefficient to R.drawable.tide03_2
                            else -> R.string.tides_very_high_coefficient to R.drawable.tide03_3
                        }
                        views.setTextViewText(R.id.wid1Description, localizedContext.getString(descripcion))
                        views.setImageViewResource(R.id.wid1IcoFooter1, icono)
                    } else {
                        views.setTextViewText(R.id.wid1Description, "")
                    }
                    // Only the zone, the two main lines, the description and the two footer texts
                    // are passed to colorear; the icons are not.
                    WidgetsPro.colorear(context, views, prefs.getString("wid1UnitTheme$appWidgetId", "0"), R.id.wid1Zone,
                        intArrayOf(R.id.wid1Hour, R.id.wid1Date), intArrayOf(R.id.wid1Description),
                        intArrayOf(R.id.wid1DateFooter1, R.id.wid1DateFooter2))
                }
                // Runs even when the data section was skipped, so an unconfigured or unpaid widget
                // still receives its header views.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                // Clears the app's cache directory; this pass pushes nothing, so the widget keeps
                // its previous views until the next refresh.
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Each instance gets the hourly schedule here, and every drawn pass also schedules a
            // refresh at the stored tide time.
            WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super passes the standard widget actions on to onUpdate and onDeleted, so an update
        // broadcast draws each instance there and again in the loop below.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Every instance of this provider is redrawn for any intent that reaches the receiver,
        // whatever its action.
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid1Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Removes eleven keys for each instance, each one the prefix followed directly by the
            // widget id, e.g. "wid1Hour42" for widget 42.
            for (clave in listOf("wid1Zone", "wid1Id", "wid1Hour", "wid1Unit", "wid1Unit2", "wid1UnitTheme",
                    "wid1Description", "wid1Date", "wid1DateFooter1", "wid1DateFooter2", "wid1Hora")) {
                editor.remove(clave + appWidgetId)
            }
            // apply writes in the background and returns nothing to check; one editor is committed
            // this way for each removed instance.
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }
}
