/*
 * Draws one swell widget instance and keeps its stored values in step. A refresh first reads the
 * app config row and the pro check. For a configured station it then lets FuncionesWid19 store
 * fresh values under keys ending in the widget id, reads those keys back into RemoteViews and
 * pushes them once. Data goes from the local database through the "WidgetPrefs" preferences to the
 * views, so the writer and this reader must agree on every key name. The lifecycle callbacks
 * schedule hourly work, redraw every instance on any broadcast, and on removal cancel the work and
 * delete that instance's keys.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Swell now (height, sea state, direction, period) and its height and direction for the next six
 * hours.
 */
class Wid19Provider : AppWidgetProvider() {
    companion object {
        /**
         * Only hands over to updateAppWidget, so it also returns at once and the exceptions it
         * declares never reach the caller.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Each call builds a fresh scope on the Default dispatcher, so two calls for the same id
         * can run side by side, and the later push to the manager replaces the earlier one.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // The work runs in its own coroutine, so this returns before the widget is drawn.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    // The failure is only printed, and the widget keeps the views it last showed.
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds the whole view in one pass and pushes it once at the end, so a throw anywhere
         * before that push leaves the widget as it was last drawn.
         */
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                // Needs at least one config row: an empty list throws on [0], and the pass ends in
                // the generic catch with no update.
                val tConfig = TalrotraDbHelper(context).getAllTconfig()
                // A missing language value reaches updateLocale as the string "null", because
                // toString on a null gives that text.
                val localizedContext = Funciones.updateLocale(context, tConfig[0]["idioma"].toString())
                val views = RemoteViews(localizedContext.packageName, R.layout.wid19_layout)
                // The Boolean it returns gates all data drawing below; when it is false, only the
                // layout and whatever cabecera set on the views are pushed.
                val pagado = WidgetsPro.cabecera(context, localizedContext, views, appWidgetId, tConfig[0]["s_activa"].toString(),
                    R.id.pro_text19, R.id.pro_layout19, R.id.candado19, R.id.wid19Menu, R.id.wid19AbrirApp, R.id.overlay_layout19)

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // Each key is the prefix followed directly by the widget id, e.g. widget 42 reads
                // "wid19Zone42".
                val zone = prefs.getString("wid19Zone$appWidgetId", "-")
                val id = prefs.getString("wid19Id$appWidgetId", null)

                // A missing, empty or "0" station id skips all data drawing, and so does an unpaid
                // state, but the header views are still pushed below.
                if (!id.isNullOrEmpty() && id != "0" && pagado) {
                    // With no stored info the text is "{}", whose code reads as "" and skips the
                    // refresh; the drawing below then shows whatever the preferences already hold.
                    val info = JSONObject(TalrotraDbHelper.GetJsonInfo(id, context) ?: "{}")
                    if ("1" == info.optString("code", "")) {
                        FuncionesWid19.UsarJsonWid19(id, zone,
                            prefs.getString("wid19Unit$appWidgetId", "0"), prefs.getString("wid19Unit2$appWidgetId", "0"),
                            prefs.getString("wid19UnitTheme$appWidgetId", "0"), WidgetsPro.utcEstacion(info),
                            TalrotraDbHelper.GetJsonTiempo(id, info.optString("latitud", "0.0"), info.optString("longitud", "0.0"), context),
                            context, appWidgetManager, appWidgetId)
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    views.setTextViewText(R.id.wid19Zone, zone)
                    val unidad = prefs.getString("wid19Unit$appWidgetId", "0")
                    // Defaults to "1", the one value that leaves the 24-hour numbers below
                    // unchanged.
                    val formatoHora = prefs.getString("wid19Unit2$appWidgetId", "1")
                    val douglas = prefs.getString("wid19Description$appWidgetId", "-")
                    val periodo = prefs.getString("wid19DateFooter2$appWidgetId", "-")
                    views.setTextViewText(R.id.wid19Date, localizedContext.getString(R.string.oleaje_titulo))
                    views.setImageViewResource(R.id.wid19DateIco, R.drawable.ic_weather_olas)
                    // "0" is feet, anything else metres.
                    views.setTextViewText(R.id.wid19VelocidadActual, prefs.getString("wid19Meter$appWidgetId", "-") + if (unidad == "0") " ft" else " m")
                    // The sea state is stored as its Douglas number, or "null" without data.
                    views.setTextViewText(R.id.wid19Description,
                        douglas?.toIntOrNull()?.let { Funciones.escalaDouglasDesc(it, localizedContext) } ?: "")
                    views.setTextViewText(R.id.wid19DateFooter1, prefs.getString("wid19DateFooter1$appWidgetId", "-"))
                    // flechaGirada can give null, and then the arrow image stays as the layout has
                    // it.
                    WidgetsPro.flechaGirada(context, R.drawable.ic_flecha_viento_1, prefs.getString("wid19IcoFooter1$appWidgetId", "0"))
                        ?.let { views.setImageViewBitmap(R.id.wid19IcoFooter1, it) }
                    // The period gets an " s" suffix even when it is the "-" default. A stored
                    // colour that Color.parseColor can't read throws on the next step, and the
                    // pass then ends in the generic catch without updating the widget.
                    views.setTextViewText(R.id.wid19DateFooter2, "$periodo s")
                    // The period's colour, from Funciones.colorPeriodo.
                    views.setInt(R.id.wid19IcoFooter2, "setBackgroundColor",
                        Color.parseColor(prefs.getString("wid19IcoFooter2$appWidgetId", null) ?: "#a97afd"))

                    // The next six hours: hour, height and an arrow of the swell direction.
                    val horas = intArrayOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4, R.id.time5, R.id.time6)
                    val alturas = intArrayOf(R.id.velocidad1, R.id.velocidad2, R.id.velocidad3, R.id.velocidad4, R.id.velocidad5, R.id.velocidad6)
                    val flechas = intArrayOf(R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6)
                    // Slot n reads keys ending in _1 to _6 and then the widget id, e.g. n = 0 for
                    // widget 42 reads "wid19NumHora_142".
                    for (n in 0 until 6) {
                        // A missing or non-numeric hour leaves that slot's hour text as the layout
                        // has it, while its height and arrow are still set.
                        val hora = prefs.getString("wid19NumHora_${n + 1}$appWidgetId", null)?.toIntOrNull()
                        if (hora != null && formatoHora != null) {
                            // On a 12-hour clock 13 shows as 1; the suffix is worked out from the
                            // 24-hour value.
                            val horaMostrada = if (formatoHora != "1" && hora > 12) hora - 12 else hora
                            // Example: hora 15 with formatoHora "0" shows 3 and then the suffix,
                            // while hora 0 stays 0 and hora 12 stays 12, since only values above
                            // 12 are reduced.
                            val texto = "$horaMostrada ${Funciones.mostrarHorasAMPM(hora, formatoHora)}"
                            val spannable = SpannableString(texto)
                            // The span starts right after the digits, so the space and the suffix
                            // draw at half size; for horaMostrada 3 it covers index 1 to the end.
                            spannable.setSpan(RelativeSizeSpan(0.5f), horaMostrada.toString().length, texto.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            views.setTextViewText(horas[n], spannable)
                        }
                        // Heights are shown as stored, with no unit added, unlike the current
                        // height above.
                        views.setTextViewText(alturas[n], prefs.getString("wid19Velocidad_${n + 1}$appWidgetId", "-"))
                        WidgetsPro.flechaGirada(context, R.drawable.ic_flecha_viento_1, prefs.getString("wid19Dir16Point_${n + 1}$appWidgetId", null))
                            ?.let { views.setImageViewBitmap(flechas[n], it) }
                    }
                    // The hour and height views of all six slots go into the last id group through
                    // the spread arrays, together with the two footer texts.
                    WidgetsPro.colorear(context, views, prefs.getString("wid19UnitTheme$appWidgetId", "0"), R.id.wid19Zone,
                        intArrayOf(R.id.wid19VelocidadActual, R.id.wid19Date), intArrayOf(R.id.wid19Description),
                        intArrayOf(R.id.wid19DateFooter1, R.id.wid19DateFooter2, *horas, *alturas))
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
            // Scheduling comes before the asynchronous draw, so the next-hour work is queued even
            // if this draw later fails.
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
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid19Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Exactly the keys FuncionesWid19 writes.
            for (clave in listOf("wid19Zone", "wid19Id", "wid19Meter", "wid19Unit", "wid19Unit2", "wid19UnitTheme", "wid19Description", "wid19DateFooter1", "wid19DateFooter2", "wid19IcoFooter1", "wid19IcoFooter2", "wid19Hora",
                    *(1..6).flatMap { listOf("wid19Dir16Point_$it", "wid19Velocidad_$it", "wid19NumHora_$it") }.toTypedArray())) {
                // Each removal key is the prefix followed directly by the widget id, the same form
                // the keys are read in above.
                editor.remove(clave + appWidgetId)
            }
            // apply writes in the background and returns nothing to check; one editor is committed
            // this way for each removed instance.
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }
}
