/*
 * Draws one current-swell widget instance. After the config row and pro check, a configured
 * station's info and weather data go to FuncionesWid6, which stores values under keys ending in
 * the widget id. This code then reads those keys back into RemoteViews and pushes them once. It
 * shows the same current block as Wid19Provider, without the hourly forecast, using its own wid6
 * keys and view ids. The lifecycle callbacks schedule hourly work, redraw every instance on any
 * broadcast, and on removal cancel the work and delete that instance's keys.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Swell now: height, sea state, direction and period.
 */
class Wid6Provider : AppWidgetProvider() {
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
         * Each call builds a fresh scope on the Default dispatcher, so calls for the same id can
         * overlap, and the later push to the manager replaces the earlier one.
         */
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

        /**
         * Builds the whole view in one pass and pushes it once at the end, so a throw anywhere
         * before that push leaves the widget as it was last drawn.
         */
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                // Needs at least one config row: an empty list throws on [0], and the pass ends in
                // the generic catch with no update.
                val tConfig = TalrotraDbHelper(context).getAllTconfig()
                val localizedContext = Funciones.updateLocale(context, tConfig[0]["idioma"].toString())
                val views = RemoteViews(localizedContext.packageName, R.layout.wid6_layout)
                // The Boolean it returns gates all data drawing below; when it is false, only the
                // layout and whatever cabecera set on the views are pushed.
                val pagado = WidgetsPro.cabecera(context, localizedContext, views, appWidgetId, tConfig[0]["s_activa"].toString(),
                    R.id.pro_text6, R.id.pro_layout6, R.id.candado6, R.id.wid6Menu, R.id.wid6AbrirApp, R.id.overlay_layout6)

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // Each key is the prefix followed directly by the widget id, e.g. widget 42 reads
                // "wid6Zone42".
                val zone = prefs.getString("wid6Zone$appWidgetId", "-")
                val id = prefs.getString("wid6Id$appWidgetId", null)

                // A missing, empty or "0" station id skips all data drawing, and so does an unpaid
                // state, but the header views are still pushed below.
                if (!id.isNullOrEmpty() && id != "0" && pagado) {
                    // With no stored info the text is "{}", whose code reads as "" and skips the
                    // refresh; the drawing below then uses whatever the preferences already hold.
                    val info = JSONObject(TalrotraDbHelper.GetJsonInfo(id, context) ?: "{}")
                    if ("1" == info.optString("code", "")) {
                        FuncionesWid6.UsarJsonWid6(id, zone,
                            prefs.getString("wid6Unit$appWidgetId", "0"), prefs.getString("wid6Unit2$appWidgetId", "0"),
                            prefs.getString("wid6UnitTheme$appWidgetId", "0"), WidgetsPro.utcEstacion(info),
                            TalrotraDbHelper.GetJsonTiempo(id, info.optString("latitud", "0.0"), info.optString("longitud", "0.0"), context),
                            context, appWidgetManager, appWidgetId)
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    views.setTextViewText(R.id.wid6Zone, zone)
                    val unidad = prefs.getString("wid6Unit$appWidgetId", "0")
                    val douglas = prefs.getString("wid6Description$appWidgetId", "-")
                    val periodo = prefs.getString("wid6DateFooter2$appWidgetId", "-")
                    views.setTextViewText(R.id.wid6Date, localizedContext.getString(R.string.oleaje_titulo))
                    views.setImageViewResource(R.id.wid6DateIco, R.drawable.ic_weather_olas)
                    // "0" is feet, anything else metres.
                    views.setTextViewText(R.id.wid6Meter, prefs.getString("wid6Meter$appWidgetId", "-") + if (unidad == "0") " ft" else " m")
                    // The sea state is stored as its Douglas number, or "null" without data.
                    views.setTextViewText(R.id.wid6Description,
                        douglas?.toIntOrNull()?.let { Funciones.escalaDouglasDesc(it, localizedContext) } ?: "")
                    views.setTextViewText(R.id.wid6DateFooter1, prefs.getString("wid6DateFooter1$appWidgetId", "-"))
                    // flechaGirada can give null, and then the arrow image stays as the layout has
                    // it.
                    WidgetsPro.flechaGirada(context, R.drawable.ic_flecha_viento_1, prefs.getString("wid6IcoFooter1$appWidgetId", "0"))
                        ?.let { views.setImageViewBitmap(R.id.wid6IcoFooter1, it) }
                    // The period gets an " s" suffix even when it is the "-" default. A stored
                    // colour that Color.parseColor can't read throws on the next step, and the
                    // pass then ends in the generic catch without updating the widget.
                    views.setTextViewText(R.id.wid6DateFooter2, "$periodo s")
                    // The period's colour, from Funciones.colorPeriodo.
                    views.setInt(R.id.wid6IcoFooter2, "setBackgroundColor",
                        Color.parseColor(prefs.getString("wid6IcoFooter2$appWidgetId", null) ?: "#a97afd"))
                    WidgetsPro.colorear(context, views, prefs.getString("wid6UnitTheme$appWidgetId", "0"), R.id.wid6Zone,
                        intArrayOf(R.id.wid6Meter, R.id.wid6Date), intArrayOf(R.id.wid6Description),
                        intArrayOf(R.id.wid6DateFooter1, R.id.wid6DateFooter2))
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
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid6Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Exactly the keys FuncionesWid6 writes.
            for (clave in listOf("wid6Zone", "wid6Id", "wid6Meter", "wid6Unit", "wid6Unit2", "wid6UnitTheme", "wid6Description", "wid6DateFooter1", "wid6DateFooter2", "wid6IcoFooter1", "wid6IcoFooter2", "wid6Hora")) {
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
