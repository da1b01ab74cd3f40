package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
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

                val views = RemoteViews(localizedContext.packageName, R.layout.wid19_layout)
                // "0" and "3" show the upgrade panel and hide the menu; data is drawn only for
                // "1", "2" and "4".
                if (suscripcion == "0" || suscripcion == "3") {
                    views.setTextViewText(R.id.pro_text19, localizedContext.getString(R.string.upgrade_pro))
                    views.setViewVisibility(R.id.pro_layout19, View.VISIBLE)
                    views.setViewVisibility(R.id.candado19, View.VISIBLE)
                    views.setViewVisibility(R.id.wid19Menu, View.GONE)
                } else {
                    views.setViewVisibility(R.id.pro_layout19, View.GONE)
                    views.setViewVisibility(R.id.candado19, View.GONE)
                    views.setViewVisibility(R.id.wid19Menu, View.VISIBLE)
                }
                views.setViewVisibility(R.id.overlay_layout19, View.GONE)

                val intentPro = Intent(context, WidgetActualizarPro::class.java)
                intentPro.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                views.setOnClickPendingIntent(R.id.pro_layout19, PendingIntent.getBroadcast(
                    context, appWidgetId, intentPro,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val launchIntent = Intent(context, WidgetOptionsActivity::class.java)
                launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                views.setOnClickPendingIntent(R.id.wid19Menu, PendingIntent.getActivity(
                    context, appWidgetId, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                views.setOnClickPendingIntent(R.id.wid19AbrirApp, PendingIntent.getBroadcast(
                    context, 0, intentAbrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val zone = prefs.getString("wid19Zone$appWidgetId", "-")
                val id = prefs.getString("wid19Id$appWidgetId", null)

                if (!id.isNullOrEmpty() && id != "0" &&
                    (suscripcion == "1" || suscripcion == "2" || suscripcion == "4")) {
                    val json = JSONObject(TalrotraDbHelper.GetJsonInfo(id, context) ?: "{}")
                    if ("1" == json.optString("code", "")) {
                        val latitud = json.optString("latitud", "0.0")
                        val longitud = json.optString("longitud", "0.0")
                        val horaVerano = Funciones.esHoraVerano(Funciones.obtenerFechaHoraActual(),
                            json.optString("tiene_hora_verano"), json.optString("dst"))
                        // utc_offset is in minutes; integer division gives whole hours.
                        val utcHours = (json.optString("utc_offset", "0").toIntOrNull() ?: 0) / 60
                        val utc = if (horaVerano) utcHours + 1 else utcHours

                        FuncionesWid19.UsarJsonWid19(
                            id,
                            zone,
                            prefs.getString("wid19Unit$appWidgetId", "0"),
                            prefs.getString("wid19Unit2$appWidgetId", "0"),
                            prefs.getString("wid19UnitTheme$appWidgetId", "0"),
                            utc,
                            TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context),
                            context,
                            appWidgetManager,
                            appWidgetId
                        )
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    val meter = prefs.getString("wid19Meter$appWidgetId", "-")
                    val unidad = prefs.getString("wid19Unit$appWidgetId", "0")
                    val formatoHora = prefs.getString("wid19Unit2$appWidgetId", "1")
                    val tema = prefs.getString("wid19UnitTheme$appWidgetId", "0")
                    val douglas = prefs.getString("wid19Description$appWidgetId", "-")
                    val direccion = prefs.getString("wid19DateFooter1$appWidgetId", "-")
                    val periodo = prefs.getString("wid19DateFooter2$appWidgetId", "-")
                    val grados = prefs.getString("wid19IcoFooter1$appWidgetId", "0")
                    val colorPeriodo = prefs.getString("wid19IcoFooter2$appWidgetId", "#a97afd")

                    views.setTextViewText(R.id.wid19Zone, zone)
                    views.setTextViewText(R.id.wid19Date, localizedContext.getString(R.string.oleaje_titulo))
                    views.setImageViewResource(R.id.wid19DateIco, R.drawable.ic_weather_olas)
                    // "0" is feet, anything else metres.
                    views.setTextViewText(R.id.wid19VelocidadActual, "$meter " + if (unidad == "0") "ft" else "m")
                    // The sea state is stored as its Douglas number, or "null" without data.
                    views.setTextViewText(R.id.wid19Description,
                        douglas?.toIntOrNull()?.let { Funciones.escalaDouglasDesc(it, localizedContext) } ?: "")
                    views.setTextViewText(R.id.wid19DateFooter1, direccion)
                    Wid6Provider.flechaGirada(context, grados)?.let { views.setImageViewBitmap(R.id.wid19IcoFooter1, it) }
                    views.setTextViewText(R.id.wid19DateFooter2, "$periodo s")
                    views.setInt(R.id.wid19IcoFooter2, "setBackgroundColor", Color.parseColor(colorPeriodo ?: "#a97afd"))

                    // The next six hours: hour, height and an arrow of the swell direction.
                    val horas = intArrayOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4, R.id.time5, R.id.time6)
                    val alturas = intArrayOf(R.id.velocidad1, R.id.velocidad2, R.id.velocidad3, R.id.velocidad4, R.id.velocidad5, R.id.velocidad6)
                    val flechas = intArrayOf(R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6)
                    for (n in 0 until 6) {
                        val hora = prefs.getString("wid19NumHora_${n + 1}$appWidgetId", null)?.toIntOrNull()
                        if (hora != null && formatoHora != null) {
                            // On a 12-hour clock 13 shows as 1; the suffix is worked out from the
                            // 24-hour value.
                            val horaMostrada = if (formatoHora != "1" && hora > 12) hora - 12 else hora
                            val texto = "$horaMostrada ${Funciones.mostrarHorasAMPM(hora, formatoHora)}"
                            val spannable = SpannableString(texto)
                            spannable.setSpan(RelativeSizeSpan(0.5f), horaMostrada.toString().length, texto.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            views.setTextViewText(horas[n], spannable)
                        }
                        views.setTextViewText(alturas[n], prefs.getString("wid19Velocidad_${n + 1}$appWidgetId", "-"))
                        Wid6Provider.flechaGirada(context, prefs.getString("wid19Dir16Point_${n + 1}$appWidgetId", null))
                            ?.let { views.setImageViewBitmap(flechas[n], it) }
                    }

                    // "0" forces light and "1" dark; any other value follows the system night mode.
                    val oscuro = when (tema) {
                        "0" -> false
                        "1" -> true
                        else -> (context.resources.configuration.uiMode and
                                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    }
                    views.setInt(R.id.widget_background, "setBackgroundResource",
                        if (oscuro) R.drawable.widget_background_dark else R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid19Zone, context.getColor(if (oscuro) R.color.textColorZoneDark else R.color.textColorZoneLight))
                    for (vista in intArrayOf(R.id.wid19VelocidadActual, R.id.wid19Date)) {
                        views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor1Dark else R.color.textColor1Light))
                    }
                    views.setTextColor(R.id.wid19Description, context.getColor(if (oscuro) R.color.textColor2Dark else R.color.textColor2Light))
                    for (vista in intArrayOf(R.id.wid19DateFooter1, R.id.wid19DateFooter2, *horas, *alturas)) {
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
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid19Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            for (clave in listOf("wid19Zone", "wid19Id", "wid19Meter", "wid19Unit", "wid19Unit2", "wid19UnitTheme",
                    "wid19Description", "wid19DateFooter1", "wid19DateFooter2", "wid19IcoFooter1", "wid19IcoFooter2", "wid19Hora")) {
                editor.remove(clave + appWidgetId)
            }
            for (n in 1..6) {
                editor.remove("wid19Dir16Point_$n$appWidgetId")
                editor.remove("wid19Velocidad_$n$appWidgetId")
                editor.remove("wid19NumHora_$n$appWidgetId")
            }
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }
}
