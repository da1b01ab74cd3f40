/*
 * Draws one land-wind widget instance. After the config row and pro check, a configured station's
 * info and weather data go to FuncionesWid7, which stores values under keys ending in the widget
 * id. This code reads them back and works out a Beaufort force from the stored raw speeds. That
 * force picks the arrow and bar drawables and, for some unit settings, the text shown. Keys mix
 * "Wid7" and "wid7" prefixes, and preference keys are case-sensitive, so each read must match its
 * writer's exact spelling.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Wind on land now: speed in the unit set, gust, direction and its Beaufort force in bars.
 */
class Wid7Provider : AppWidgetProvider() {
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
                val views = RemoteViews(localizedContext.packageName, R.layout.wid7_layout)
                // The Boolean it returns gates all data drawing below; when it is false, only the
                // layout and whatever cabecera set on the views are pushed.
                val pagado = WidgetsPro.cabecera(context, localizedContext, views, appWidgetId, tConfig[0]["s_activa"].toString(),
                    R.id.pro_text7, R.id.pro_layout7, R.id.candado7, R.id.wid7Menu, R.id.wid7AbrirApp, R.id.overlay_layout7)

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // The zone and id keys use a capital W, e.g. widget 42 reads "Wid7Zone42", while
                // the unit keys below use a lower-case w.
                val zone = prefs.getString("Wid7Zone$appWidgetId", "-")
                val id = prefs.getString("Wid7Id$appWidgetId", null)

                // A missing, empty or "0" station id skips all data drawing, and so does an unpaid
                // state, but the header views are still pushed below.
                if (!id.isNullOrEmpty() && id != "0" && pagado) {
                    val info = JSONObject(TalrotraDbHelper.GetJsonInfo(id, context) ?: "{}")
                    if ("1" == info.optString("code", "")) {
                        FuncionesWid7.UsarJsonWid7(id, zone,
                            prefs.getString("wid7Unit$appWidgetId", "0"), prefs.getString("wid7Unit2$appWidgetId", "0"),
                            prefs.getString("wid7UnitTheme$appWidgetId", "0"), WidgetsPro.utcEstacion(info),
                            TalrotraDbHelper.GetJsonTiempo(id, info.optString("latitud", "0.0"), info.optString("longitud", "0.0"), context),
                            context, appWidgetManager, appWidgetId)
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    views.setTextViewText(R.id.wid7Zone, zone)
                    // unidad is passed to the refresh as the first unit and is also used below to
                    // turn the raw speeds into a force.
                    val unidad = prefs.getString("wid7Unit$appWidgetId", "0")
                    val unidad2 = prefs.getString("wid7Unit2$appWidgetId", "0")
                    val velocidad = prefs.getString("Wid7Meter$appWidgetId", "-")
                    // velocidad and racha are the stored display texts; the force works from
                    // separate raw keys instead.
                    val racha = prefs.getString("Wid7DateFooter2$appWidgetId", "-")
                    // The Beaufort force comes from the raw speeds in mph, as Wid8Provider has it.
                    val fuerzaViento = prefs.getString("wid7Velocidad$appWidgetId", "0")?.toDoubleOrNull()
                        ?.let { Funciones.fuerzaViento(it, unidad ?: "0") } ?: 0
                    // A missing or non-numeric raw speed gives a force of 0, and a null unit falls
                    // back to "0"; the gust force is worked out the same way as the wind force.
                    val fuerzaRacha = prefs.getString("wid7VelocidadRacha$appWidgetId", "0")?.toDoubleOrNull()
                        ?.let { Funciones.fuerzaViento(it, unidad ?: "0") } ?: 0
                    // Units "0" to "2" show the speeds as stored; any other shows the Beaufort force.
                    val beaufort = unidad2 != "0" && unidad2 != "1" && unidad2 != "2"
                    // Example: with unidad2 "3", the two force numbers are passed as text in place
                    // of the stored speeds, while textoVelocidad gets the same unit codes either
                    // way.
                    views.setTextViewText(R.id.wid7Meter, Funciones.textoVelocidad(if (beaufort) "$fuerzaViento" else "$velocidad",
                        unidad ?: "", unidad2 ?: "", localizedContext))
                    views.setTextViewText(R.id.wid7DateFooter2, Funciones.textoVelocidad(if (beaufort) "$fuerzaRacha" else "$racha",
                        unidad ?: "", unidad2 ?: "", localizedContext))
                    views.setTextViewText(R.id.wid7DateFooter1, prefs.getString("Wid7DateFooter1$appWidgetId", "-"))

                    // Arrow and bars in the colour of the force; bars 1 to the force are lit.
                    val colorBeaufort = Funciones.colorBeaufort(fuerzaViento)
                    // Colour codes are compared as exact strings, and any code not listed falls
                    // back to the first arrow.
                    val flecha = when (colorBeaufort) {
                        "color_beafourt4" -> R.drawable.ic_flecha_viento_4
                        "color_beafourt3" -> R.drawable.ic_flecha_viento_3
                        "color_beafourt2" -> R.drawable.ic_flecha_viento_2
                        else -> R.drawable.ic_flecha_viento_1
                    }
                    // The direction defaults to "0f" when unset, and a null bitmap leaves the
                    // arrow as the layout has it.
                    WidgetsPro.flechaGirada(context, flecha, prefs.getString("Wid7IcoFooter1$appWidgetId", "0f"))
                        ?.let { views.setImageViewBitmap(R.id.wid7IcoFooter1, it) }
                    // Uses the same colour codes as the arrow, with the first bar drawable as the
                    // fallback.
                    val barra = when (colorBeaufort) {
                        "color_beafourt2" -> R.drawable.tide22_2
                        "color_beafourt3" -> R.drawable.tide22_3
                        "color_beafourt4" -> R.drawable.tide22_4
                        else -> R.drawable.tide22_1
                    }
                    // Example: force 5 lights bars 1 to 5 with the colour drawable and sets 6 to
                    // 12 to the plain tide22; force 0 lights none, and a force of 12 or more
                    // lights all twelve.
                    for (i in 1..12) {
                        // Ids are looked up by name at run time, so the layout must keep views
                        // named wid7bar1 to wid7bar12.
                        val resId = context.resources.getIdentifier("wid7bar$i", "id", context.packageName)
                        views.setImageViewResource(resId, if (i <= fuerzaViento) barra else R.drawable.tide22)
                    }
                    views.setTextViewText(R.id.wid7Date, localizedContext.getString(R.string.t_wind_at_land))
                    // The middle group is empty because this widget draws no description text.
                    WidgetsPro.colorear(context, views, prefs.getString("wid7UnitTheme$appWidgetId", "0"), R.id.wid7Zone,
                        intArrayOf(R.id.wid7Date, R.id.wid7Meter), intArrayOf(),
                        intArrayOf(R.id.wid7DateFooter1, R.id.wid7DateFooter2))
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
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid7Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Exactly the keys FuncionesWid7 writes.
            for (clave in listOf("Wid7Zone", "Wid7Id", "Wid7Meter", "wid7Unit", "wid7Unit2", "wid7UnitTheme", "wid7Velocidad", "wid7VelocidadRacha", "Wid7DateFooter1", "Wid7DateFooter2", "Wid7IcoFooter1", "Wid7Hora")) {
                // Each removal key is the prefix, with its capital or lower-case W kept as
                // written, followed directly by the widget id.
                editor.remove(clave + appWidgetId)
            }
            // apply writes in the background and returns nothing to check; one editor is committed
            // this way for each removed instance.
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }
}
