/*
 * Drives a home-screen widget that shows a temperature reading, a min/max footer and a thermometer
 * image for one selected zone per widget instance. Update, broadcast and deletion callbacks pass
 * widget ids to updateAppWidget, which starts a coroutine on Dispatchers.Default that runs
 * actualizarWidgetEnSegundoPlano. That method reads the language and subscription from the
 * database and builds RemoteViews with three tap targets. For a subscribed state with a stored
 * zone id, it then fetches data and draws from per-instance keys in the "WidgetPrefs"
 * SharedPreferences file. onDeleted removes those same keys, so key names must stay in step
 * between the two places.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class Wid11Provider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }


    /**
     * Receives only the ids being updated. Each id is handed to WidUpdateWorker first and then to
     * the asynchronous redraw, so this returns before any view has been pushed.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        println("onUpdate")

        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: $appWidgetId")
            try {
                // ✅ Programar actualización automática en la próxima hora
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

                // ✅ Actualización inicial inmediata con coroutine
                updateAppWidget(context, appWidgetManager, appWidgetId)

            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: ExecutionException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to the callbacks above. This
     * method then redraws every placed instance on every broadcast it gets, so an update broadcast
     * refreshes each instance both through onUpdate and through this loop.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisAppWidget =
            ComponentName(context.packageName, Wid11Provider::class.java.name)
        // Looks up all instances of this provider no matter what the intent carries. When none are
        // placed, the array is empty and nothing is redrawn.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)

        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (widgetId in appWidgetIds) {
            println("onReceive widgetId: $widgetId")

            try {
                // ✅ Actualización inmediata con coroutine
                updateAppWidget(context, appWidgetManager, widgetId)
            } catch (e: ExecutionException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * For each deleted id, the worker is cancelled and every key built from that id is removed. A
     * key added to the update path but not listed here would stay in the file after the widget is
     * removed.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // ✅ Cancelar todos los Workers y limpiar datos del widget
        for (appWidgetId in appWidgetIds) {
            // ✅ Cancelar actualizaciones periódicas del Worker
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // ✅ Limpiar SharedPreferences de este widget específico
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // A new editor is created and applied once per id, so the removals for one instance
            // are committed together.
            val editor = prefs.edit()

            // Remover todas las keys específicas del appWidgetId
            editor.remove("wid11Zone$appWidgetId")
            editor.remove("wid11Id$appWidgetId")
            editor.remove("wid11Temp$appWidgetId")
            editor.remove("wid11Unit$appWidgetId")
            editor.remove("wid11Unit2$appWidgetId")
            editor.remove("wid11UnitTheme$appWidgetId")
            editor.remove("wid11ChanceRain$appWidgetId")
            editor.remove("wid11Precip$appWidgetId")
            editor.remove("wid11TempMax$appWidgetId")
            editor.remove("wid11TempMin$appWidgetId")
            editor.remove("wid11TempMaxAire$appWidgetId")
            editor.remove("wid11TempMinAire$appWidgetId")
            editor.remove("wid11DateFooter1$appWidgetId")
            editor.remove("wid11DateFooter2$appWidgetId")
            editor.remove("wid11Hora$appWidgetId")

            editor.apply()
        }

        super.onDeleted(context, appWidgetIds)
    }



    /**
     * These members need no provider instance, which lets the lifecycle callbacks above and other
     * classes call them directly.
     */
    companion object {

        /**
         * ✅ Actualiza el widget en segundo plano - usa suspend
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget wid11")

                // An empty config list makes the index below throw, and the generic catch at the
                // end swallows it, so the widget keeps its previous views. A missing map entry
                // becomes the string "null" through toString.
                val dbHelper = TalrotraDbHelper(context)
                val dataTconfig = dbHelper.getAllTconfig()
                val idioma = dataTconfig[0]["idioma"].toString()
                val suscripcion = dataTconfig[0]["s_activa"].toString()
                println("suscripcion: $suscripcion")

                // The localized context is used only for getString; colours and drawables are
                // still resolved through the original context.
                val localizedContext = Funciones.updateLocale(context, idioma)
                val views = RemoteViews(localizedContext.packageName, R.layout.wid11_layout)

                // Configurar Pro
                if (suscripcion == "0" || suscripcion == "3") {
                    views.setTextViewText(R.id.pro_text11, localizedContext.getString(R.string.upgrade_pro))
                    views.setViewVisibility(R.id.pro_layout11, View.VISIBLE)
                    views.setViewVisibility(R.id.candado11, View.VISIBLE)
                    views.setViewVisibility(R.id.wid11Menu, View.GONE)
                } else {
                    views.setViewVisibility(R.id.pro_layout11, View.GONE)
                    views.setViewVisibility(R.id.candado11, View.GONE)
                    views.setViewVisibility(R.id.wid11Menu, View.VISIBLE)
                }

                // The overlay is hidden on every redraw, whatever state it was left in.
                views.setViewVisibility(R.id.overlay_layout11, View.GONE)

                // Intent para Pro
                val proIntent = Intent(context, WidgetActualizarPro::class.java)
                // Using appWidgetId as the request code gives each instance its own PendingIntent.
                // FLAG_UPDATE_CURRENT then refreshes the extra without creating a duplicate.
                proIntent.putExtra("appWidgetId", appWidgetId)
                proIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val proPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, proIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.pro_layout11, proPendingIntent)

                // Intent para Menu
                val menuIntent = Intent(context, WidgetOptionsActivity::class.java)
                menuIntent.putExtra("appWidgetId", appWidgetId)
                menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val menuPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, menuIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid11Menu, menuPendingIntent)

                // Intent para Abrir App
                val openAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 and no extras mean all instances share this single PendingIntent.
                val openAppPendingIntent = PendingIntent.getBroadcast(
                    context, 0, openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid11AbrirApp, openAppPendingIntent)

                // SharedPreferences
                val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

                val nombreSeleccionado = sharedPreferences.getString("wid11Zone$appWidgetId", "-")
                val id = sharedPreferences.getString("wid11Id$appWidgetId", null)

                // With no zone id, or with a subscription outside 1, 2 and 4, only the banner,
                // menu and tap targets set so far are pushed. A value such as "5" therefore shows
                // the menu but no temperature data.
                if (id == null || id == "" || id == "0" || (suscripcion != "1" && suscripcion != "2" && suscripcion != "4")) {
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    return
                }

                val unidades = sharedPreferences.getString("wid11Unit$appWidgetId", "0")
                val unidades2 = sharedPreferences.getString("wid11Unit2$appWidgetId", "0")
                val temaUnidades = sharedPreferences.getString("wid11UnitTheme$appWidgetId", "0")

                // A null result becomes "{}", whose code is "", so the weather fetch below is
                // skipped and the stored preferences are drawn as they are.
                val jsonInfo = TalrotraDbHelper.GetJsonInfo(id, context)
                val infoObj = JSONObject(jsonInfo ?: "{}")

                val code = infoObj.optString("code", "")
                println("code: $code")
                if("1" == code){
                    println("caca")
                    val latitud = infoObj.optString("latitud", "0.0")
                    val longitud = infoObj.optString("longitud", "0.0")
                    println("Latitud: $latitud")
                    println("Longitud: $longitud")

                    val fecha_hora = Funciones.obtenerFechaHoraActual()
                    val tieneHoraVerano = infoObj.optString("tiene_hora_verano")
                    val dst = infoObj.optString("dst")
                    val hora_verano = Funciones.esHoraVerano(fecha_hora, tieneHoraVerano, dst)
                    // utc_offset is divided by 60 with integer truncation toward zero. For
                    // example, "120" gives 2, "-90" gives -1, and a missing or non-numeric value
                    // gives 0. One hour is then added when esHoraVerano reports summer time, so
                    // "60" with summer time gives 2.
                    var utc = (infoObj.optString("utc_offset", "0").toIntOrNull() ?: 0) / 60

                    println("hora_verano: $hora_verano")
                    if (hora_verano) {
                        utc++
                    }
                    println("utc: $utc")

                    // Missing coordinates reach this call as the string "0.0".
                    val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context)
                    FuncionesWid11.UsarJsonWid11(id, nombreSeleccionado, unidades, unidades2, temaUnidades, utc, jsonTiempo, context, appWidgetManager, appWidgetId)
                }

                val tempActual = sharedPreferences.getString("wid11Temp$appWidgetId", "0")
                val unidad = sharedPreferences.getString("wid11Unit$appWidgetId", "0")
                val unidad2 = sharedPreferences.getString("wid11Unit2$appWidgetId", "0")
                val temaUni = sharedPreferences.getString("wid11UnitTheme$appWidgetId", "0")
                val tempMax = sharedPreferences.getString("wid11TempMax$appWidgetId", "0")
                val tempMin = sharedPreferences.getString("wid11TempMin$appWidgetId", "0")
                val tempMaxAire = sharedPreferences.getString("wid11TempMaxAire$appWidgetId", "0")
                val tempMinAire = sharedPreferences.getString("wid11TempMinAire$appWidgetId", "0")

                val hora_consejo = sharedPreferences.getString("wid11Hora$appWidgetId", "Valor por defecto")
                println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
                views.setTextViewText(R.id.wid11Zone, nombreSeleccionado)

                // Lógica del termómetro
                val t = tempActual?.toDouble()
                // TempMax and TempMin are vars because an out-of-range reading overwrites them
                // below.
                var TempMax = tempMax?.toDouble()
                var TempMaxAire = tempMaxAire?.toDouble()
                var TempMin = tempMin?.toDouble()
                val TempMinAire = tempMinAire?.toDouble()
                // A null TempMaxAire leaves rango null, and the !! on the next line then throws. The
                // generic catch below swallows it, so the widget keeps its previous look.
                val rango = if (TempMaxAire != null) TempMaxAire - TempMinAire!! else null
                // The scale truncates to an Int: with TempMinAire 10 and TempMaxAire 30 the range is 20
                // and escala is 5, so t = 18 gives termometro_alto 5 × 8 = 40. A zero range gives
                // Infinity, which toInt turns into Int.MAX_VALUE.
                val escala = (100.0 / rango!!).toInt()

                var termometro_alto = 0
                // When the reading lies outside the air range, the bar is clamped and that bound
                // is replaced. With TempMinAire 10 and TempMaxAire 30, a reading of 8 gives 0 and
                // TempMin 8, while 35 gives 100 and TempMax 35.
                if (t != null) {
                    if (t < TempMinAire!!) {
                        termometro_alto = 0
                        TempMin = t
                    } else if (t > TempMaxAire!!) {
                        termometro_alto = 100
                        TempMax = t
                    } else {
                        // Because escala is truncated, escala × rango never exceeds 100, so an
                        // in-range reading stays within 0–100. A zero range only reaches this
                        // branch when t equals the minimum, and the product is then 0.
                        termometro_alto = (escala * (t - TempMinAire)).toInt()
                    }
                }

                println("escala: $escala")
                println("Temp: $t")
                println("TempMin: $TempMin")
                println("termometro_alto: $termometro_alto")
                // The height is rounded to the nearest ten to pick one of the thermometer
                // drawables. For example, 40 stays 40, 47 becomes 50, and 44 becomes 40;
                // roundToInt rounds a tie upward, so 45 becomes 50.
                val porcentajeAAplicar = (termometro_alto.toDouble() / 10.0).roundToInt() * 10
                var nombreRecurso = "ic_weather_termometro_$porcentajeAAplicar"
                println("nombreRecurso: $nombreRecurso")
                // getIdentifier returns 0 when no drawable has that name, and the fallback image
                // is used instead.
                val idRecurso = context.resources.getIdentifier(nombreRecurso, "drawable",
                    context.packageName)
                if (idRecurso != 0) {
                    views.setImageViewResource(R.id.wid11Gota,idRecurso)
                } else {
                    views.setImageViewResource(R.id.wid11Gota, R.drawable.ic_weather_humedad_50)
                }

                // Unit "0" shows the stored strings unchanged, so the clamped min/max from above
                // do not appear. Any other unit shows the parsed values, including those
                // overwrites, passed through convertFahrenheitToCelsius and printed with Double's
                // toString.
                if (unidad == "0") {
                    views.setTextViewText(R.id.wid11DateFooter1,
                        localizedContext.getString(R.string.temp_min) + " " + tempMin + "°")
                    views.setTextViewText(R.id.wid11DateFooter2,
                        localizedContext.getString(R.string.temp_max) + " " + tempMax + "°")
                    views.setTextViewText(R.id.wid11Temp, tempActual + "°")
                } else {
                    val convertedTempActual = t?.let { Funciones.convertFahrenheitToCelsius(it) }
                    val convertedTempMax = TempMax?.let { Funciones.convertFahrenheitToCelsius(it) }
                    val convertedTempMin = TempMin?.let { Funciones.convertFahrenheitToCelsius(it) }

                    views.setTextViewText(R.id.wid11DateFooter1,
                        localizedContext.getString(R.string.temp_min) + " " + convertedTempMin + "°")
                    views.setTextViewText(R.id.wid11DateFooter2,
                        localizedContext.getString(R.string.temp_max) + " " + convertedTempMax + "°")
                    views.setTextViewText(R.id.wid11Temp, convertedTempActual.toString() + "°")
                }

                views.setTextViewText(R.id.wid11Date, localizedContext.getString(R.string.water_temp))

                println("wid11UnitTheme: $temaUni")
                // Theme "0" forces the light look and "1" the dark look. Any other value follows
                // the system's night-mode flag at the moment of the redraw.
                if (temaUni == "0") {
                    views.setInt(R.id.widget_background,"setBackgroundResource",R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid11Zone,context.getColor(R.color.textColorZoneLight))
                    views.setTextColor(R.id.wid11Temp,context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid11Date,context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid11DateFooter1,context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.wid11DateFooter2,context.getColor(R.color.textColor3Light))
                } else if (temaUni == "1") {
                    views.setInt(R.id.widget_background,"setBackgroundResource",R.drawable.widget_background_dark)
                    views.setTextColor(R.id.wid11Zone,context.getColor(R.color.textColorZoneDark))
                    views.setTextColor(R.id.wid11Temp,context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid11Date,context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid11DateFooter1,context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.wid11DateFooter2,context.getColor(R.color.textColor3Dark))
                }else {
                    // En otro caso, detectar automáticamente
                    val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    val isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
                    if (isNightMode) {
                        println("isNightMode: $isNightMode")
                        views.setInt(R.id.widget_background,"setBackgroundResource",R.drawable.widget_background_dark)
                        views.setTextColor(R.id.wid11Zone,context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid11Temp,context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid11Date,context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid11DateFooter1,context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.wid11DateFooter2,context.getColor(R.color.textColor3Dark))
                    } else {
                        views.setInt(R.id.widget_background,"setBackgroundResource",R.drawable.widget_background_light)
                        views.setTextColor(R.id.wid11Zone,context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid11Temp,context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid11Date,context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid11DateFooter1,context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid11DateFooter2,context.getColor(R.color.textColor3Light))
                    }
                }

                // This push is reached only when every step above succeeds. Either catch below
                // leaves the previously shown views in place.
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                // On running out of memory, the whole app cache directory is deleted and no views
                // are pushed.
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
        /**
         * ✅ Método que inicia coroutine para actualizar el widget
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // A new scope is created for each call, and the function returns as soon as the
            // coroutine is launched. Exceptions thrown by the suspend function are logged here
            // instead of reaching the caller.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Método público para actualizar el widget
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Delegates directly, so it has the same asynchronous, fire-and-forget behaviour as
            // updateAppWidget.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
