/*
 * Builds and refreshes a home-screen widget that shows humidity, dew point and a comfort label for
 * a spot chosen per widget instance. Work starts from the provider callbacks (onUpdate,
 * onReceive), which call updateAppWidget for each instance id. That call launches a background
 * coroutine running actualizarWidgetEnSegundoPlano, which reads the language from the database and
 * the per-instance settings from the "WidgetPrefs" shared preferences. It then builds a
 * RemoteViews and pushes it to AppWidgetManager, but only when a spot id is stored. Every
 * per-instance preference key is the key name followed by the appWidgetId, and onDeleted removes
 * those keys and cancels the scheduled worker for the deleted instance.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Provider for the wid10 widget; the framework creates a new instance per broadcast, so no state
 * is kept in fields and everything per instance lives in shared preferences keyed by appWidgetId.
 */
class Wid10Provider : AppWidgetProvider() {

    /**
     * Kept in the companion so workers and other components can refresh a widget by id without a
     * provider instance.
     */
    companion object {
        /**
         * Actualiza el widget indicado
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Pure delegation; the same background path runs whichever name is called.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Lanza la actualización del widget en segundo plano
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Lanzar en una coroutine en segundo plano
            CoroutineScope(Dispatchers.Default).launch {
                // Each call creates a fresh scope on Dispatchers.Default that is tied to no
                // lifecycle, so the caller returns before any view is built; any exception from
                // the background work is logged here and goes no further.
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds the whole widget view in one pass: locale and click targets first, then an
         * optional forecast step through FuncionesWid10, then the humidity layout from
         * preferences, and finally a single updateAppWidget push. Every failure is caught at the
         * bottom, so a bad value leaves the widget showing its previous content.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget wid10")
                
                // Leer idioma
                val tconfig = TalrotraDbHelper(context).getAllTconfig()
                
                // Takes the first config row; an empty list throws here and ends in the catch
                // below, and a missing key becomes the text "null" through Kotlin's null-safe
                // toString.
                val idioma: String = tconfig[0]["idioma"].toString()
                
                // Strings are read through this localized context, while colors and resource
                // lookups keep using the original context.
                val updatedContext: Context = Funciones.updateLocale(context, idioma)
                val views = RemoteViews(updatedContext.packageName, R.layout.wid10_layout)
    
                // The overlay is hidden on every refresh, so any overlay shown by another code
                // path disappears at the next update.
                views.setViewVisibility(R.id.overlay_layout10, View.GONE)
    
                // Menu (Gear) 
                val intent = Intent(context, com.talrotra.app.WidgetOptionsActivity::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    
                // Using appWidgetId as the request code gives each instance its own PendingIntent;
                // extras do not take part in PendingIntent matching, so a shared code with
                // FLAG_UPDATE_CURRENT would overwrite one instance's widget id with another's.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid10Menu, pendingIntent)
    
                // Abrir App
                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 is shared by every instance, which works because this intent
                // carries no per-instance extras.
                val pendingIntent2 = PendingIntent.getBroadcast(
                    context,
                    0,
                    intentAbrirApp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid10AbrirApp, pendingIntent2)
    
                // === Leer preferencias del widget ===
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // The zone name falls back to "-" when the configuration screen has not stored
                // one.
                val nombreSeleccionado = prefs.getString("wid10Zone$appWidgetId", "-")
                // Only a non-empty spot id other than "0" leads to a refresh; otherwise nothing is
                // pushed and the click intents built above are discarded.
                val spotIdSeleccionado = prefs.getString("wid10Id$appWidgetId", null)
                
                // Solo se actualiza si hay un spot seleccionado
                if (!spotIdSeleccionado.isNullOrEmpty() && spotIdSeleccionado != "0") {
                    // Preferencias de unidades
                    val selectedUnit = prefs.getString("wid10Unit$appWidgetId", "0")
                    val selectedUnit2 = prefs.getString("wid10Unit2$appWidgetId", "0")
                    val selectedUnitTheme = prefs.getString("wid10UnitTheme$appWidgetId", "0")
    
                    // Pintado JSON
                    val json = TalrotraDbHelper.GetJsonInfo(spotIdSeleccionado, context)
                    // A null result from GetJsonInfo becomes an empty object, so code is "" and
                    // the forecast step is skipped, while the painting from preferences below
                    // still runs.
                    val jsonObject = JSONObject(json ?: "{}")
                    
                    val code = jsonObject.optString("code", "")
                    println("code: $code")
    
                    // Only code "1" enables the forecast step.
                    if ("1" == code) {
                        println("caca")
                        val latitud = jsonObject.optString("latitud", "0.0")
                        val longitud = jsonObject.optString("longitud", "0.0")
                        println("Latitud: $latitud")
                        println("Longitud: $longitud")
    
                        // === Lógica de horario de verano ===
                        val fechaActual = Funciones.obtenerFechaHoraActual()
                        val tieneHoraVerano = jsonObject.optString("tiene_hora_verano")
                        val dst = jsonObject.optString("dst")
                        val horaVerano = Funciones.esHoraVerano(fechaActual, tieneHoraVerano, dst)
    
                        val utcStr = jsonObject.optString("utc_offset", "0")
                        val utcLong = utcStr.toIntOrNull() ?: 0
                        // utc_offset is read as whole minutes and integer division truncates, so
                        // "120" gives 2 and "330" gives 5; unparsable text counts as 0.
                        val utc = utcLong / 60
                        println("hora_verano: $horaVerano")
                        // Adds one hour during daylight saving, so an offset of "60" during summer
                        // time gives 2.
                        val utcVerano = if (horaVerano) utc + 1 else utc
                        println("utc: $utcVerano")
    
                        val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(spotIdSeleccionado, latitud, longitud, context)
                        // Receives the DST-adjusted hour offset together with all three unit
                        // settings; this method continues with its own painting afterwards
                        // whatever that call did.
                        FuncionesWid10.UsarJsonWid10(
                            spotIdSeleccionado,
                            nombreSeleccionado,
                            selectedUnit,
                            selectedUnit2,
                            selectedUnitTheme,
                            utcVerano,
                            jsonTiempo,
                            context,
                            appWidgetManager,
                            appWidgetId
                        )
                    }
                    
                    // === Pintar datos directamente desde preferencias (sin JSON) ===
                    val humedad = prefs.getString("wid10Humedad$appWidgetId", "0")
                    val unidadTemperatura = prefs.getString("wid10Unit$appWidgetId", "0") // 0: Fahrenheit, as stored; otherwise Celsius
                    prefs.getString("wid10Unit2$appWidgetId", "0")
                    val unidadTema = prefs.getString("wid10UnitTheme$appWidgetId", "0") // 0: Claro, 1: Oscuro
                    val rocio = prefs.getString("wid10Rocio$appWidgetId", "0")
                    prefs.getString("wid10Hora$appWidgetId", "Valor por defecto")
    
                    // The steps from here use only the values stored in preferences, so they run
                    // whether or not the spot info reported code "1".
                    println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
                    views.setTextViewText(R.id.wid10Zone, nombreSeleccionado)
                    
                    // Punto de rocío como número
                    val valor: Double? = rocio?.toDouble()
                    
                    // Crear humidityText con estilo
                    val humidityText = "$humedad%"
                    // For humedad "65" the text is "65%" and the span covers index 2 to 3, which
                    // shrinks only the percent sign to half size.
                    val tempStringBuilder = SpannableString(humidityText)

                    // Aplicar estilo RelativeSizeSpan al símbolo %
                    val smallTextSize = RelativeSizeSpan(0.5f) // 0.5f es la proporción del tamaño del texto
                    // The span starts at the length of the number, so only the trailing "%" is
                    // covered; with a null value there is no span and the text reads "null%".
                    humedad?.length?.let { 
                        tempStringBuilder.setSpan(
                            smallTextSize,
                            it,
                            humidityText.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    views.setTextViewText(R.id.wid10Humedad, tempStringBuilder)
    
                    // Recurso icono humedad
                    val humedadDecenas = (humedad?.toInt()?.div(10.0))?.roundToInt() ?: 0
                    // Rounds to the nearest ten for the drawable name: 64 gives 6.4, then 6, then
                    // "ic_weather_humedad_60", and 65 gives 6.5, then 7, then "..._70";
                    // non-numeric text throws and ends in the outer catch.
                    val humedad_redondeado = "ic_weather_humedad_${humedadDecenas * 10}"
                    val icoHumedadResId: Int = context.resources.getIdentifier(humedad_redondeado, "drawable", context.packageName)
    
                    // getIdentifier returns 0 when no drawable has that name, so the
                    // ic_weather_humedad_0 icon is used instead.
                    if (icoHumedadResId != 0) {
                        views.setImageViewResource(R.id.wid10DateIco, icoHumedadResId)
                    } else {
                        views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_humedad_0)
                    }
    
                    // Texto descripción
                    // Lógica en función de la humedad
                    val humedadInt = humedad!!.toInt()
                    // The bands are below 30 dry, 30 to 60 inclusive comfortable, and above 60
                    // wet; for example 60 is comfortable and 61 is wet.
                    when {
                        humedadInt < 30 -> {
                            views.setTextViewText(R.id.wid10Description, updatedContext.getString(R.string.humidity_state_dry))
                        }
                        humedadInt in 30..60 -> {
                            views.setTextViewText(R.id.wid10Description, updatedContext.getString(R.string.humidity_state_comfort))
                        }
                        else -> {
                            views.setTextViewText(R.id.wid10Description, updatedContext.getString(R.string.humidity_state_wet))
                        }
                    }
    
                    // Texto inferior 1
                    if (unidadTemperatura == "0") { // Fahrenheit
                        // With unit "0" the stored dew point is shown exactly as saved, with no
                        // conversion.
                        views.setTextViewText(
                            R.id.wid10DateFooter1,
                            updatedContext.getString(R.string.humidity_dew_point) + " " + rocio + "°"
                        )
                    } else {
                        // Any other unit passes the stored value through
                        // Funciones.convertFahrenheitToCelsius; a null dew point would print as
                        // "null°".
                        val tempConvertida = valor?.let { Funciones.convertFahrenheitToCelsius(it).toString() }
                        views.setTextViewText(
                            R.id.wid10DateFooter1,
                            updatedContext.getString(R.string.humidity_dew_point) + " " + tempConvertida + "°"
                        )
                    }
    
                    // Texto título
                    views.setTextViewText(R.id.wid10Date, updatedContext.getString(R.string.humedad_titulo))
    
                    // Tema
                    println("wid10UnitTheme: $unidadTema")
                    // "0" forces light colors, "1" forces dark colors, and any other stored value
                    // follows the system night mode below.
                    if (unidadTema == "0") {
                        // Claro
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_light
                        )
                        views.setTextColor(R.id.wid10Zone, context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid10Humedad, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid10Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid10Description, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.wid10DateFooter1, context.getColor(R.color.textColor3Light))
    
                        // The face icon uses the same bands as the description, but dry and wet
                        // share the _0 face and only the 30 to 60 range gets the _1 face.
                        when {
                            humedadInt < 30 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_light)
                            humedadInt in 30..60 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_1_light)
                            else -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_light)
                        }
    
                    } else if (unidadTema == "1") {
                        // Oscuro
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_dark
                        )
                        views.setTextColor(R.id.wid10Zone, context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid10Humedad, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid10Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid10Description, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.wid10DateFooter1, context.getColor(R.color.textColor3Dark))
    
                        when {
                            humedadInt < 30 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_dark)
                            humedadInt in 30..60 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_1_dark)
                            else -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_dark)
                        }
    
                    } else {
                        // Modo Sistema - detectar si el sistema está en modo oscuro
                        val isNightMode = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
                        // Night mode is taken from the context's current configuration at the time
                        // of this refresh, so a later system theme change shows only after the
                        // next update.
                        if (isNightMode) {
                            println("isNightMode: $isNightMode")
                            // Sistema en modo oscuro
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            views.setTextColor(R.id.wid10Zone, context.getColor(R.color.textColorZoneDark))
                            views.setTextColor(R.id.wid10Humedad, context.getColor(R.color.textColor1Dark))
                            views.setTextColor(R.id.wid10Date, context.getColor(R.color.textColor1Dark))
                            views.setTextColor(R.id.wid10Description, context.getColor(R.color.textColor2Dark))
                            views.setTextColor(R.id.wid10DateFooter1, context.getColor(R.color.textColor3Dark))
        
                            when {
                                humedadInt < 30 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_dark)
                                humedadInt in 30..60 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_1_dark)
                                else -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_dark)
                            }
        
                        } else {
                            // Sistema en modo claro
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_light
                            )
                            views.setTextColor(R.id.wid10Zone, context.getColor(R.color.textColorZoneLight))
                            views.setTextColor(R.id.wid10Humedad, context.getColor(R.color.textColor1Light))
                            views.setTextColor(R.id.wid10Date, context.getColor(R.color.textColor1Light))
                            views.setTextColor(R.id.wid10Description, context.getColor(R.color.textColor2Light))
                            views.setTextColor(R.id.wid10DateFooter1, context.getColor(R.color.textColor3Light))
        
                            when {
                                humedadInt < 30 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_light)
                                humedadInt in 30..60 -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_1_light)
                                else -> views.setImageViewResource(R.id.wid10DateIco, R.drawable.ic_weather_cara_humedad_0_light)
                            }
        
                        }
                    }
    
                    // This is the only push to the widget host in this method, so every setter
                    // above affects the screen only once this line is reached.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
                
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error rather than an Exception, so it needs its own
                // catch; the whole app cache directory is then removed recursively.
                println("💥 OOM en updateAppWidget - limpiando caché")
                val cacheDir = context.cacheDir
                cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any parse, database or resource failure ends here with only a log line, leaving
                // the widget unchanged.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    /**
     * Only logs before deferring to the base class; no scheduling happens when the first instance
     * is added.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Called by the base onReceive for update broadcasts, with the ids that need a refresh.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")
        // The next hourly run is scheduled before the view refresh is launched, so a failure in
        // the refresh does not stop the schedule.
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: $appWidgetId")
            try {
                // 1) Programar la siguiente actualización
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                // 2) Actualizar la vista actual
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: java.util.concurrent.ExecutionException) {
                // Any of the three exception types declared on updateAppWidget is rethrown
                // unchecked and stops the loop for the remaining ids.
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Runs for every broadcast this provider receives. super dispatches the standard widget
     * actions first (an update broadcast already reaches onUpdate there), and then every active
     * instance is refreshed again.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent) // Llama a la implementación de la clase base

        // Obtener instancias y IDs de widgets activos
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Asks the host for all ids bound to this provider class, which may be empty; in that case
        // the loop does nothing.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, Wid10Provider::class.java)
        )

        println("Número de instancias del widget: ${appWidgetIds.size}")

        // Actualizar cada widget activo
        for (widgetId in appWidgetIds) {
            println("onReceive widgetId: $widgetId")
            try {
                updateAppWidget(context, appWidgetManager, widgetId)
            } catch (e: java.util.concurrent.ExecutionException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Clears everything stored for each removed instance so a later widget that gets the same id
     * starts without old settings.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Cancelar el worker periódico para este widget
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            
            // Limpiar SharedPreferences del widget eliminado
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // Removes every wid10 key for this id, including keys that this file does not read,
            // such as the rain, precipitation and footer values.
            prefs.edit().apply {
                remove("wid10Zone$appWidgetId")
                remove("wid10Id$appWidgetId")
                remove("wid10Humedad$appWidgetId")
                remove("wid10Unit$appWidgetId")
                remove("wid10Unit2$appWidgetId")
                remove("wid10UnitTheme$appWidgetId")
                remove("wid10ChanceRain$appWidgetId")
                remove("wid10Precip$appWidgetId")
                remove("wid10Rocio$appWidgetId")
                remove("wid10DateFooter1$appWidgetId")
                remove("wid10DateFooter2$appWidgetId")
                remove("wid10Hora$appWidgetId")
                // apply() writes to disk asynchronously, so the removal is visible in memory at
                // once even if it is not yet persisted.
                apply()
            }
        }
        // The base call runs after the cleanup.
        super.onDeleted(context, appWidgetIds)
    }
}
