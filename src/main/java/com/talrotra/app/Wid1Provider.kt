package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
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
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // The work runs in its own coroutine, so this returns before the widget is drawn.
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /** Minutes since midnight as the time, with the AM/PM part at half size. */
        private fun horaConAMPM(minutos: String?, formato: String?): SpannableString {
            val primeraParte = if (formato != null) minutos?.toIntOrNull()?.let { Funciones.convertirMinutosAFormatoHora(it, formato) } else null
            val segundaParte = if (formato != null) minutos?.toIntOrNull()?.let { Funciones.mostrarAMPM(it, formato) } else null
            val textoCompleto = "$primeraParte $segundaParte"
            val spannableString = SpannableString(textoCompleto)
            if (primeraParte != null) {
                spannableString.setSpan(RelativeSizeSpan(0.5f), primeraParte.length, textoCompleto.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannableString
        }

        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val tConfig = TalrotraDbHelper(context).getAllTconfig()
                val idioma = tConfig[0]["idioma"].toString()
                val suscripcion = tConfig[0]["s_activa"].toString()
                val localizedContext = Funciones.updateLocale(context, idioma)

                val views = RemoteViews(localizedContext.packageName, R.layout.wid1_layout)
                // "0" and "3" show the upgrade panel and hide the menu; data is drawn only for
                // "1", "2" and "4".
                if (suscripcion == "0" || suscripcion == "3") {
                    views.setTextViewText(R.id.pro_text1, localizedContext.getString(R.string.upgrade_pro))
                    views.setViewVisibility(R.id.pro_layout1, View.VISIBLE)
                    views.setViewVisibility(R.id.candado1, View.VISIBLE)
                    views.setViewVisibility(R.id.wid1Menu, View.GONE)
                } else {
                    views.setViewVisibility(R.id.pro_layout1, View.GONE)
                    views.setViewVisibility(R.id.candado1, View.GONE)
                    views.setViewVisibility(R.id.wid1Menu, View.VISIBLE)
                }
                views.setViewVisibility(R.id.overlay_layout, View.GONE)

                val intentPro = Intent(context, WidgetActualizarPro::class.java)
                intentPro.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                views.setOnClickPendingIntent(R.id.pro_layout1, PendingIntent.getBroadcast(
                    context, appWidgetId, intentPro,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val launchIntent = Intent(context, WidgetOptionsActivity::class.java)
                launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                views.setOnClickPendingIntent(R.id.wid1Menu, PendingIntent.getActivity(
                    context, appWidgetId, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                views.setOnClickPendingIntent(R.id.wid1AbrirApp, PendingIntent.getBroadcast(
                    context, 0, intentAbrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val nombreSeleccionado = prefs.getString("wid1Zone$appWidgetId", "-")
                val idZonaSeleccionado = prefs.getString("wid1Id$appWidgetId", null)

                if (!idZonaSeleccionado.isNullOrEmpty() && idZonaSeleccionado != "0" &&
                    (suscripcion == "1" || suscripcion == "2" || suscripcion == "4")) {
                    val json = JSONObject(TalrotraDbHelper.GetJsonInfo(idZonaSeleccionado, context) ?: "{}")
                    if ("1" == json.optString("code", "")) {
                        val calendar = Calendar.getInstance()
                        val month = (calendar.get(Calendar.MONTH) + 1).toString()
                        val year = calendar.get(Calendar.YEAR).toString()
                        val horaVerano = Funciones.esHoraVerano(Funciones.obtenerFechaHoraActual(),
                            json.optString("tiene_hora_verano"), json.optString("dst"))
                        // utc_offset is in minutes; integer division gives whole hours.
                        val utcHours = (json.optString("utc_offset", "0").toIntOrNull() ?: 0) / 60
                        val utc = if (horaVerano) utcHours + 1 else utcHours

                        FuncionesWid1.UsarJsonWid1(
                            idZonaSeleccionado,
                            nombreSeleccionado,
                            prefs.getString("wid1Unit$appWidgetId", "0"),
                            prefs.getString("wid1Unit2$appWidgetId", "0"),
                            prefs.getString("wid1UnitTheme$appWidgetId", "0"),
                            utc,
                            TalrotraDbHelper.GetJsonMareas(idZonaSeleccionado, month, year, context),
                            context,
                            appWidgetId
                        )
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    val wid1Hour = prefs.getString("wid1Hour$appWidgetId", "1441")
                    val wid1Unit = prefs.getString("wid1Unit$appWidgetId", "0")
                    val wid1UnitTheme = prefs.getString("wid1UnitTheme$appWidgetId", "0")
                    val wid1Date = prefs.getString("wid1Date$appWidgetId", "-")
                    val wid1DateFooter1 = prefs.getString("wid1DateFooter1$appWidgetId", "-")
                    val wid1DateFooter2 = prefs.getString("wid1DateFooter2$appWidgetId", "-")

                    // The next refresh is at the next tide.
                    if (wid1Hour != null) {
                        WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, wid1Hour.toInt(), context)
                    }

                    views.setTextViewText(R.id.wid1Zone, nombreSeleccionado)
                    views.setTextViewText(R.id.wid1Hour, horaConAMPM(wid1Hour, wid1Unit))
                    views.setTextViewText(R.id.wid1Date, localizedContext.getString(
                        if (wid1Date == "1") R.string.tides_high_tide else R.string.tides_low_tide))
                    views.setImageViewResource(R.id.wid1DateIco, Funciones.getImageResource(wid1Date ?: "0"))
                    // The tide after the next one is of the other type.
                    views.setImageViewResource(R.id.wid1IcoFooter2, Funciones.getImageResource(if (wid1Date == "1") "0" else "1"))
                    views.setTextViewText(R.id.wid1DateFooter2, horaConAMPM(wid1DateFooter2, wid1Unit))
                    views.setTextViewText(R.id.wid1DateFooter1, wid1DateFooter1)

                    // Coefficient bands: below 50, 50 to 70, 71 to 90 and above 90.
                    val coeficiente = wid1DateFooter1?.toIntOrNull()
                    if (coeficiente != null) {
                        val (descripcion, icono) = when {
                            coeficiente < 50 -> R.string.tides_low_coefficient to R.drawable.tide03_0
                            coeficiente <= 70 -> R.string.tides_average_coefficient to R.drawable.tide03_1
                            coeficiente <= 90 -> R.string.tides_high_coefficient to R.drawable.tide03_2
                            else -> R.string.tides_very_high_coefficient to R.drawable.tide03_3
                        }
                        views.setTextViewText(R.id.wid1Description, localizedContext.getString(descripcion))
                        views.setImageViewResource(R.id.wid1IcoFooter1, icono)
                    } else {
                        views.setTextViewText(R.id.wid1Description, "")
                    }

                    // "0" forces light and "1" dark; any other value follows the system night mode.
                    val oscuro = when (wid1UnitTheme) {
                        "0" -> false
                        "1" -> true
                        else -> (context.resources.configuration.uiMode and
                                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    }
                    views.setInt(R.id.widget_background, "setBackgroundResource",
                        if (oscuro) R.drawable.widget_background_dark else R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid1Zone, context.getColor(if (oscuro) R.color.textColorZoneDark else R.color.textColorZoneLight))
                    for (vista in intArrayOf(R.id.wid1Hour, R.id.wid1Date)) {
                        views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor1Dark else R.color.textColor1Light))
                    }
                    views.setTextColor(R.id.wid1Description, context.getColor(if (oscuro) R.color.textColor2Dark else R.color.textColor2Light))
                    for (vista in intArrayOf(R.id.wid1DateFooter1, R.id.wid1DateFooter2)) {
                        views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor3Dark else R.color.textColor3Light))
                    }
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid1Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            for (clave in listOf("wid1Zone", "wid1Id", "wid1Hour", "wid1Unit", "wid1Unit2", "wid1UnitTheme",
                    "wid1Description", "wid1Date", "wid1DateFooter1", "wid1DateFooter2", "wid1Hora")) {
                editor.remove(clave + appWidgetId)
            }
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }
}
