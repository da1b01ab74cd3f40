package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.view.View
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

        /**
         * The arrow of the direction the swell comes from, rotated as Wid8Provider rotates the
         * wind arrow; null when the arrow can't be drawn.
         */
        fun flechaGirada(context: Context, grados: String?): Bitmap? {
            val original = Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1) ?: return null
            val matrix = Matrix()
            grados?.toFloatOrNull()?.let { Funciones.anguloOpuesto(it) }?.let { matrix.postRotate(it) }
            return Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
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

                val views = RemoteViews(localizedContext.packageName, R.layout.wid6_layout)
                // "0" and "3" show the upgrade panel and hide the menu; data is drawn only for
                // "1", "2" and "4".
                if (suscripcion == "0" || suscripcion == "3") {
                    views.setTextViewText(R.id.pro_text6, localizedContext.getString(R.string.upgrade_pro))
                    views.setViewVisibility(R.id.pro_layout6, View.VISIBLE)
                    views.setViewVisibility(R.id.candado6, View.VISIBLE)
                    views.setViewVisibility(R.id.wid6Menu, View.GONE)
                } else {
                    views.setViewVisibility(R.id.pro_layout6, View.GONE)
                    views.setViewVisibility(R.id.candado6, View.GONE)
                    views.setViewVisibility(R.id.wid6Menu, View.VISIBLE)
                }
                views.setViewVisibility(R.id.overlay_layout6, View.GONE)

                val intentPro = Intent(context, WidgetActualizarPro::class.java)
                intentPro.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                views.setOnClickPendingIntent(R.id.pro_layout6, PendingIntent.getBroadcast(
                    context, appWidgetId, intentPro,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val launchIntent = Intent(context, WidgetOptionsActivity::class.java)
                launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                views.setOnClickPendingIntent(R.id.wid6Menu, PendingIntent.getActivity(
                    context, appWidgetId, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                views.setOnClickPendingIntent(R.id.wid6AbrirApp, PendingIntent.getBroadcast(
                    context, 0, intentAbrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val zone = prefs.getString("wid6Zone$appWidgetId", "-")
                val id = prefs.getString("wid6Id$appWidgetId", null)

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

                        FuncionesWid6.UsarJsonWid6(
                            id,
                            zone,
                            prefs.getString("wid6Unit$appWidgetId", "0"),
                            prefs.getString("wid6Unit2$appWidgetId", "0"),
                            prefs.getString("wid6UnitTheme$appWidgetId", "0"),
                            utc,
                            TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context),
                            context,
                            appWidgetManager,
                            appWidgetId
                        )
                    }
                    // Read after the refresh, so the values it wrote are drawn in this pass.
                    val meter = prefs.getString("wid6Meter$appWidgetId", "-")
                    val unidad = prefs.getString("wid6Unit$appWidgetId", "0")
                    val tema = prefs.getString("wid6UnitTheme$appWidgetId", "0")
                    val douglas = prefs.getString("wid6Description$appWidgetId", "-")
                    val direccion = prefs.getString("wid6DateFooter1$appWidgetId", "-")
                    val periodo = prefs.getString("wid6DateFooter2$appWidgetId", "-")
                    val grados = prefs.getString("wid6IcoFooter1$appWidgetId", "0")
                    val colorPeriodo = prefs.getString("wid6IcoFooter2$appWidgetId", "#a97afd")

                    views.setTextViewText(R.id.wid6Zone, zone)
                    views.setTextViewText(R.id.wid6Date, localizedContext.getString(R.string.oleaje_titulo))
                    views.setImageViewResource(R.id.wid6DateIco, R.drawable.ic_weather_olas)
                    // "0" is feet, anything else metres.
                    views.setTextViewText(R.id.wid6Meter, "$meter " + if (unidad == "0") "ft" else "m")
                    // The sea state is stored as its Douglas number, or "null" without data.
                    views.setTextViewText(R.id.wid6Description,
                        douglas?.toIntOrNull()?.let { Funciones.escalaDouglasDesc(it, localizedContext) } ?: "")
                    views.setTextViewText(R.id.wid6DateFooter1, direccion)
                    flechaGirada(context, grados)?.let { views.setImageViewBitmap(R.id.wid6IcoFooter1, it) }
                    views.setTextViewText(R.id.wid6DateFooter2, "$periodo s")
                    views.setInt(R.id.wid6IcoFooter2, "setBackgroundColor", Color.parseColor(colorPeriodo ?: "#a97afd"))

                    // "0" forces light and "1" dark; any other value follows the system night mode.
                    val oscuro = when (tema) {
                        "0" -> false
                        "1" -> true
                        else -> (context.resources.configuration.uiMode and
                                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    }
                    views.setInt(R.id.widget_background, "setBackgroundResource",
                        if (oscuro) R.drawable.widget_background_dark else R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid6Zone, context.getColor(if (oscuro) R.color.textColorZoneDark else R.color.textColorZoneLight))
                    for (vista in intArrayOf(R.id.wid6Meter, R.id.wid6Date)) {
                        views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor1Dark else R.color.textColor1Light))
                    }
                    views.setTextColor(R.id.wid6Description, context.getColor(if (oscuro) R.color.textColor2Dark else R.color.textColor2Light))
                    for (vista in intArrayOf(R.id.wid6DateFooter1, R.id.wid6DateFooter2)) {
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
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, Wid6Provider::class.java))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            for (clave in listOf("wid6Zone", "wid6Id", "wid6Meter", "wid6Unit", "wid6Unit2", "wid6UnitTheme",
                    "wid6Description", "wid6DateFooter1", "wid6DateFooter2", "wid6IcoFooter1", "wid6IcoFooter2", "wid6Hora")) {
                editor.remove(clave + appWidgetId)
            }
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }
}
