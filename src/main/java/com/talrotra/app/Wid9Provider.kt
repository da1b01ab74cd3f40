/*
 * Draws one home-screen widget layout per widget id from values stored in the "WidgetPrefs" shared
 * preferences under keys suffixed with that id, plus the location record and the language setting
 * read through TalrotraDbHelper. The framework callbacks only route work: onUpdate schedules the
 * next-hour worker and then renders, onReceive re-renders every instance, and onDeleted cancels
 * the worker and erases that id's keys. Rendering runs in a coroutine that builds a RemoteViews,
 * wires the settings and open-app buttons, fills temperature, rain, sky icon, a 12-bar gauge and
 * the theme colors, and pushes it. Only a widget with a stored location id other than "0" is
 * pushed; any failure is printed and leaves the widget as it was.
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

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class Wid9Provider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Each id first gets its next-hour worker scheduled and then a render; because rendering runs
     * in a coroutine, the call returns before the widget is drawn. The three checked exceptions
     * are rethrown wrapped in RuntimeException.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        System.out.println("onUpdate")
        System.out.println("Número de instancias del widget: " + appWidgetIds.size)
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: " + appWidgetId) // Log de depuración
            try {
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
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
     * super.onReceive hands the standard widget actions to onUpdate and onDeleted, so an update
     * broadcast reaches onUpdate and is then rendered again here. Any other broadcast sent to this
     * receiver also re-renders every instance. The ids come from AppWidgetManager for this
     * provider class, not from the intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        System.out.println("onReceive")
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid9Provider::class.java))
        System.out.println("Número de instancias del widget: " + appWidgetIds.size)
        for (widgetId in appWidgetIds) {
            println("onReceive widgetId: " + widgetId)
            try {
                updateAppWidget(context, appWidgetManager, widgetId)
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
     * The worker is cancelled before the keys are removed. Each key is the prefix joined to the
     * id, so widget 17 loses "Wid9Zone17", "Wid9Id17" and so on. The prefixes keep their mixed
     * case ("Wid9…" and "wid9…") and must match the reads in actualizarWidgetEnSegundoPlano
     * exactly, or the old values stay behind.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context,widgetId)

            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove("Wid9Zone" + widgetId)
            editor.remove("Wid9Id" + widgetId)
            editor.remove("Wid9Meter" + widgetId)
            editor.remove("wid9Unit" + widgetId)
            editor.remove("wid9Unit2" + widgetId)
            editor.remove("wid9UnitTheme" + widgetId)
            editor.remove("Wid9ChanceRain" + widgetId)
            editor.remove("Wid9Precip" + widgetId)
            editor.remove("Wid9Ico" + widgetId)
            editor.remove("wid9DateFooter1" + widgetId)
            editor.remove("wid9DateFooter2" + widgetId)
            editor.remove("wid9SalidaSol" + widgetId)
            editor.remove("wid9PuestaSol" + widgetId)
            editor.remove("Wid9Hora" + widgetId)
            // apply() writes asynchronously, once per id, after all of that id's removals are
            // queued.
            editor.apply()
        }

        // Llama a la implementación de la superclase al final
        super.onDeleted(context, appWidgetIds)    }

    companion object {
        /**
         * Public entry point that delegates unchanged to updateAppWidget.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * A fresh CoroutineScope on Dispatchers.Default is created for each call, and the call
         * returns at once. An exception thrown inside the coroutine is printed here and not passed
         * back to the caller.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context,appWidgetManager,appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * The first tconfig row supplies the UI language. An empty table makes tconfig[0] throw,
         * and the catch at the end prints it, so nothing is pushed. Text comes from localeContext,
         * so it follows the app's language setting, while colors, drawables and identifier lookups
         * use the plain context.
         */
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                println("updateAppWidget Wid9")
                val db = TalrotraDbHelper(context)
                val tconfig = db.getAllTconfig()
                val registro = tconfig[0]
                val preferenciaIdiomaUsuario = registro["idioma"].toString()
                val localeContext = Funciones.updateLocale(context, preferenciaIdiomaUsuario)
                val updateViews = RemoteViews(localeContext.packageName, R.layout.wid9_layout)

                System.out.println("cacaca1")

                // Ocultar ventana de carga
                updateViews.setViewVisibility(R.id.overlay_layout9, View.GONE)

                System.out.println("cacaca2")

                // Configurar el botón de configuración
                val configurationIntent = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                val pendingConfigIntent = PendingIntent.getActivity(context, appWidgetId, configurationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                updateViews.setOnClickPendingIntent(R.id.wid9Menu, pendingConfigIntent)

                val buttonAbrirAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 with the same explicit intent gives every widget one shared
                // broadcast PendingIntent.
                val pendingButtonAbrirAppIntent = PendingIntent.getBroadcast(context, 0, buttonAbrirAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                updateViews.setOnClickPendingIntent(R.id.wid9AbrirApp, pendingButtonAbrirAppIntent)

                val config = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // "-" is shown as the zone name when no name has been stored for this id.
                val nombreSeleccionado = config.getString("Wid9Zone$appWidgetId", "-")
                val idLoc = config.getString("Wid9Id$appWidgetId", null)

                System.out.println("cacaca3")
                System.out.println(nombreSeleccionado)
                System.out.println(idLoc)
                // A null, empty or "0" location id skips all drawing and the push, so the widget
                // keeps what it last showed, including any loading overlay.
                if (idLoc != null && idLoc.isNotEmpty() && idLoc != "0") {
                    System.out.println("cacaca4")
                    val Wid9Unit = config.getString("wid9Unit$appWidgetId", "0")
                    val Wid9Unit2 = config.getString("wid9Unit2$appWidgetId", "0")
                    val Wid9UnitTheme = config.getString("wid9UnitTheme$appWidgetId", "0")

                    // A null record is parsed as "{}", so code becomes "" and the fetch branch
                    // below is skipped.
                    val infoLocData = TalrotraDbHelper.GetJsonInfo(idLoc,context)
                    val infoLoc = JSONObject(infoLocData ?: "{}")
                    val code = infoLoc.optString("code", "")
                    val fechaActual = Calendar.getInstance()
                    // Calendar.MONTH counts from 0, so March gives 2 + 1 = "3". The year is the
                    // four-digit calendar year.
                    val mes = (fechaActual.get(Calendar.MONTH) + 1).toString()
                    val año = fechaActual.get(Calendar.YEAR).toString()
                    println("code: $code")
                    // The station's offset in hours, for the night icon below (0 without data).
                    var utcEstacion = 0

                    // Only code "1" fetches tide and weather data and computes the station offset;
                    // for any other code utcEstacion stays 0 and the stored values are drawn as
                    // they are.
                    if("1" == code)
                    {
                        println("caca")
                        val latitud =  infoLoc.optString("latitud", "0.0")
                        val longitud = infoLoc.optString("longitud", "0.0")
                        println("Latitud: $latitud")
                        println("Longitud: $longitud")
                        val fechaHoraActual = Funciones.obtenerFechaHoraActual()
                        val hora_verano =  Funciones.esHoraVerano(fechaHoraActual,infoLoc.optString("tiene_hora_verano"),infoLoc.optString("dst"))
                        // utc_offset is divided by 60 with integer division: "-300" gives -5, and
                        // with summer time -4. A missing or non-numeric value counts as 0.
                        val utc = infoLoc.optString("utc_offset", "0").toIntOrNull() ?: 0
                        var utcActual = utc / 60
                        println("hora_verano: $hora_verano")
                        if (hora_verano) {
                            utcActual++
                        }
                        println("utc: $utcActual")
                        utcEstacion = utcActual
                        val marea = TalrotraDbHelper.GetJsonMareas(idLoc,mes,año,context)
                        val tiempo = TalrotraDbHelper.GetJsonTiempo(idLoc,latitud,longitud,context)

                        // The preferences below are read only after this call returns.
                        FuncionesWid9.UsarJsonWid9(idLoc,nombreSeleccionado,Wid9Unit,Wid9Unit2,Wid9UnitTheme,utcActual,marea,tiempo,context, appWidgetManager, appWidgetId)
                    }

                    // The wid9Unit keys are read a second time here; the earlier copies are passed
                    // to UsarJsonWid9, and Wid9Unit is used again for the wind force.
                    val Wid9Meter = config.getString("Wid9Meter$appWidgetId", "0")
                    val wid9Unit = config.getString("wid9Unit$appWidgetId", "0")
                    val wid9Unit2 = config.getString("wid9Unit2$appWidgetId", "0")
                    val wid9UnitTheme = config.getString("wid9UnitTheme$appWidgetId", "0")
                    val Wid9Ico = config.getString("Wid9Ico$appWidgetId", "100")
                    val wid9ChanceRain = config.getString("Wid9ChanceRain$appWidgetId", "0")
                    val wid9Precip = config.getString("Wid9Precip$appWidgetId", "0.0")
                    val Wid9Hora = config.getString("Wid9Hora$appWidgetId", "Valor por defecto")
                    val wid9DateFooter1 = config.getString("wid9DateFooter1$appWidgetId", "0")
                    val wid9DateFooter2 = config.getString("wid9DateFooter2$appWidgetId", "0")
                    val wid9SalidaSol = config.getString("wid9SalidaSol$appWidgetId", "0")
                    val wid9PuestaSol = config.getString("wid9PuestaSol$appWidgetId", "0")
                    println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")

                    updateViews.setTextViewText(R.id.wid9Zone, nombreSeleccionado)

                    val Wid9MeterValue: Double? = Wid9Meter?.toDouble()
                    val wid9DateFooter1Value: Double?  =  wid9DateFooter1?.toDouble()
                    val wid9DateFooter2Value: Double?  =  wid9DateFooter2?.toDouble()

                    // Unit "0" shows the stored values with a degree sign; any other unit sends
                    // each one through convertFahrenheitToCelsius before display.
                    if ("0" == wid9Unit) {
                        updateViews.setTextViewText(R.id.wid9Meter, Wid9Meter + "°")
                        updateViews.setTextViewText(R.id.wid9DateFooter1, localeContext.getString(R.string.temp_min) + " " + wid9DateFooter1 + "°")
                        updateViews.setTextViewText(R.id.wid9DateFooter2, localeContext.getString(R.string.temp_max) + " " + wid9DateFooter2 + "°")
                    }
                    else
                    {
                        val tempMedia: String? = Wid9MeterValue?.let { Funciones.convertFahrenheitToCelsius(it).toString() }
                        val tempMin: String? = wid9DateFooter1Value?.let { Funciones.convertFahrenheitToCelsius(it).toString() }
                        val tempMax: String?  =  wid9DateFooter2Value?.let { Funciones.convertFahrenheitToCelsius(it).toString() }

                        updateViews.setTextViewText(R.id.wid9Meter, tempMedia + "°")
                        updateViews.setTextViewText(R.id.wid9DateFooter1, localeContext.getString(R.string.temp_min) + " " + tempMin + "°")
                        updateViews.setTextViewText(R.id.wid9DateFooter2, localeContext.getString(R.string.temp_max) + " " + tempMax + "°")
                    }

                    var wid9Precip2 = ""
                    var precipitacion = ""
                    println("Wid9Precip: $wid9Precip")
                    println("Wid9ChanceRain: $wid9ChanceRain")

                    if ("0.0" != wid9Precip)
                    {
                        if ("0" == wid9ChanceRain) {
                            println("Wid9ChanceRain1")
                            precipitacion = ""
                        }else{
                            println("Wid9ChanceRain2")
                            precipitacion =
                                if (wid9ChanceRain != null) "$wid9ChanceRain%" else ""
                        }
                        updateViews.setImageViewResource(R.id.wid9RainIco, R.drawable.ic_weather_precipitacion_1)

                        // In this branch unit "1" prints the amount with one decimal in l/m²/h,
                        // and any other unit converts to inches.
                        if("1" == wid9Unit){
                            wid9Precip2 = if(wid9Precip !=null) String.format("%.1f", wid9Precip.toDouble()) + " l/m²/h" else ""
                        }else{
                            val mm = wid9Precip?.toDouble()
                            // Dividing by 25.4 converts to inches and rounds to two decimals: 5.0
                            // gives 0.19685, then 19.685 rounds to 20, giving 0.2, shown as "0.2
                            // in/h". A value of 0.1 gives 0.0039, which rounds to 0 and is shown
                            // as "<0.01 in/h".
                            val mmTwoDecimals = mm?.let { (it / 25.4 * 100).roundToInt() / 100.0 }  // Convertir pulgadas a 2 decimales
                            wid9Precip2 = String.format(Locale.US, "%.2f", mmTwoDecimals).toDouble().let {
                                if (it < 0.01) "<0.01 in/h"  // Si es menor a 0.01 por redondeo, mostrarlo como "<0.01"
                                else "$it in/h"
                            }
                        }
                    }else
                    {
                        // With no amount but a non-zero chance, the rain icon is still shown, with
                        // a below-threshold label in the selected unit and the chance as a
                        // percent.
                        if ("0" != wid9ChanceRain) {
                            updateViews.setImageViewResource(
                                R.id.wid9RainIco,
                                R.drawable.ic_weather_precipitacion_1
                            )

                            wid9Precip2 =
                                if ("1" == wid9Unit) "<0.1 l/m²/h" else "<0.01 in/h"
                            precipitacion =
                                if (wid9ChanceRain == null) "" else "$wid9ChanceRain%"
                        } else {
                            updateViews.setImageViewResource(
                                R.id.wid9RainIco,
                                R.drawable.ic_weather_precipitacion_0
                            )

                            wid9Precip2 = ""
                            precipitacion = ""
                        }
                    }

                    // The amount and the chance are joined by three spaces; when both are empty
                    // the text is just the spaces.
                    updateViews.setTextViewText(R.id.wid9Rain, "$wid9Precip2   $precipitacion")

                    println("Wid9Ico: $Wid9Ico")
                    // The station's clock, as its sunrise and sunset are.
                    val minutosActuales = Funciones.obtenerMinutosConDesplazamientoUTC(utcEstacion)
                    // The drawable name comes from the stored icon code; the default "100" gives
                    // "ic_weather_100", or "ic_weather_night_100" at night.
                    var iconoFinal = "ic_weather_$Wid9Ico"
                    println("minutosActuales: $minutosActuales")
                    println("wid9SalidaSol.toInt(): $wid9SalidaSol.toInt()")
                    println("wid9PuestaSol.toInt(): $wid9PuestaSol.toInt()")

                    // Icono nocturno fuera del intervalo entre salida y puesta del sol
                    if (wid9SalidaSol != null && wid9PuestaSol != null) {
                        // Sunrise and sunset are in minutes of the day. With sunrise 420 and
                        // sunset 1200, minute 419 is night, 1199 is day (1200 > 1200 is false) and
                        // 1200 is night, so the test equals minutosActuales >= sunset. A
                        // non-numeric stored value throws, and the outer catch prints it.
                        if (minutosActuales < wid9SalidaSol.toInt() || minutosActuales + 1 > wid9PuestaSol.toInt()) {
                            iconoFinal = "ic_weather_night_$Wid9Ico"
                        }
                    }

                    // Obtener el id del recurso de imagen dinámicamente desde res/drawable
                    val resId = context.resources.getIdentifier(iconoFinal, "drawable", context.packageName)

                    // The description always uses the plain code, even when the night icon is
                    // chosen.
                    val descripcionTiempo = Funciones.obtenerEstadoTiempo(Wid9Ico,localeContext)
                    updateViews.setTextViewText(R.id.wid9Description, descripcionTiempo)

                    // getIdentifier returns 0 when no drawable has the name, for example a night
                    // variant that does not exist, so ic_weather_100 is shown instead.
                    if (resId != 0) {
                        updateViews.setImageViewResource(R.id.wid9DateIco, resId) // Asignar el ícono
                    } else {
                        updateViews.setImageViewResource(
                            R.id.wid9DateIco,
                            R.drawable.ic_weather_100
                        ) // Icono por defecto si no se encuentra el recurso
                    }

                    println("wid9Unit: $wid9Unit")
                    val velocidad = Wid9MeterValue
                    println("velocidad: $velocidad")
                    // The force is null when either the value or the unit is null.
                    val fuerza_viento = velocidad?.let { velocidad ->
                        Wid9Unit?.let { Wid9Unit ->
                            Funciones.fuerzaViento(velocidad, Wid9Unit)
                        }
                    }

                    println("fuerza_viento: $fuerza_viento")
                    // The gauge is twelve ImageViews found by name; with a force of 4, bars 1 to 4
                    // get tide22_1 and bars 5 to 12 get tide22.
                    for (i in 1..12) {
                        val resIdWidTide = "Wid9bar$i"
                        // Each "Wid9bar$i" id must exist in the layout, since a missing one gives
                        // 0.
                        val resId =
                            context.resources.getIdentifier(resIdWidTide, "id", context.packageName)
                        println("resId: $resId")

                        // A null force throws at !!; the outer catch prints it and nothing is
                        // pushed.
                        if (i <= fuerza_viento!!) {
                            println("tide22_1: $resId")
                            updateViews.setImageViewResource(
                                resId,
                                R.drawable.tide22_1
                            ) // Imagen activa
                        } else {
                            println("tide22: $resId")
                            updateViews.setImageViewResource(
                                resId,
                                R.drawable.tide22
                            ) // Imagen inactiva
                        }
                        println("Valor de i: $i")
                    }
                    println("wid9UnitTheme: $wid9UnitTheme")
                    // Every theme branch sets the no-rain icon of its theme; the rain icon is set
                    // again after them when rain is expected. "0" forces light, "1" forces dark,
                    // and any other value follows the system night mode.
                    if ("0" == wid9UnitTheme) {
                        // Tema claro: usar recursos  para wid9
                        updateViews.setImageViewResource(
                            R.id.wid9RainIco,
                            R.drawable.ic_weather_precipitacion_0_light
                        )
                        updateViews.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_light
                        )
                        updateViews.setTextColor(
                            R.id.wid9Zone,
                            context.getColor(R.color.textColorZoneLight)
                        )
                        updateViews.setTextColor(
                            R.id.wid9Meter,
                            context.getColor(R.color.textColor1Light)
                        )
                        updateViews.setTextColor(
                            R.id.wid9Description,
                            context.getColor(R.color.textColor2Light)
                        )
                        updateViews.setTextColor(
                            R.id.wid9DateFooter1,
                            context.getColor(R.color.textColor3Light)
                        )
                        updateViews.setTextColor(
                            R.id.wid9DateFooter2,
                            context.getColor(R.color.textColor3Light)
                        )
                    } else if ("1" == wid9UnitTheme) {
                        // Tema oscuro: usar recursos dark para wid9
                        updateViews.setImageViewResource(
                            R.id.wid9RainIco,
                            R.drawable.ic_weather_precipitacion_0_dark
                        )
                        updateViews.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_dark
                        )
                        updateViews.setTextColor(
                            R.id.wid9Zone,
                            context.getColor(R.color.textColorZoneDark)
                        )
                        updateViews.setTextColor(
                            R.id.wid9Meter,
                            context.getColor(R.color.textColor1Dark)
                        )
                        updateViews.setTextColor(
                            R.id.wid9Description,
                            context.getColor(R.color.textColor2Dark)
                        )
                        updateViews.setTextColor(
                            R.id.wid9DateFooter1,
                            context.getColor(R.color.textColor3Dark)
                        )
                        updateViews.setTextColor(
                            R.id.wid9DateFooter2,
                            context.getColor(R.color.textColor3Dark)
                        )
                    } else {
                        // The night flag comes from the application context's current
                        // configuration, so it is read at render time and only changes the widget
                        // when it is rendered again.
                        val currentNightMode =
                            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                        val isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES
                        if (isNightMode) {
                            println("isNightMode: $isNightMode")
                            updateViews.setImageViewResource(
                                R.id.wid9RainIco,
                                R.drawable.ic_weather_precipitacion_0_dark
                            )
                            updateViews.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            updateViews.setTextColor(
                                R.id.wid9Zone,
                                context.getColor(R.color.textColorZoneDark)
                            )
                            updateViews.setTextColor(
                                R.id.wid9Meter,
                                context.getColor(R.color.textColor1Dark)
                            )
                            updateViews.setTextColor(
                                R.id.wid9Description,
                                context.getColor(R.color.textColor2Dark)
                            )
                            updateViews.setTextColor(
                                R.id.wid9DateFooter1,
                                context.getColor(R.color.textColor3Dark)
                            )
                            updateViews.setTextColor(
                                R.id.wid9DateFooter2,
                                context.getColor(R.color.textColor3Dark)
                            )
                        } else {
                            updateViews.setImageViewResource(
                                R.id.wid9RainIco,
                                R.drawable.ic_weather_precipitacion_0_light
                            )
                            updateViews.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_light
                            )
                            updateViews.setTextColor(
                                R.id.wid9Zone,
                                context.getColor(R.color.textColorZoneLight)
                            )
                            updateViews.setTextColor(
                                R.id.wid9Meter,
                                context.getColor(R.color.textColor1Light)
                            )
                            updateViews.setTextColor(
                                R.id.wid9Description,
                                context.getColor(R.color.textColor2Light)
                            )
                            updateViews.setTextColor(
                                R.id.wid9DateFooter1,
                                context.getColor(R.color.textColor3Light)
                            )
                            updateViews.setTextColor(
                                R.id.wid9DateFooter2,
                                context.getColor(R.color.textColor3Light)
                            )
                        }
                    }
                    // This test matches the earlier rain branches, so the rain icon chosen there
                    // is set again after a theme branch has set the no-rain icon of its theme.
                    if ("0.0" != wid9Precip || "0" != wid9ChanceRain) {
                        updateViews.setImageViewResource(R.id.wid9RainIco, R.drawable.ic_weather_precipitacion_1)
                    }

                    // The push happens only on this path, after every view has been set, so the
                    // widget never shows a half-built layout.
                    appWidgetManager.updateAppWidget(appWidgetId, updateViews)
                }
            } catch (e: OutOfMemoryError) {
                // Out of memory clears the app's cache directory; the widget is not pushed on that
                // run.
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }

    }
}
