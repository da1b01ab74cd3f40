/*
 * Renders a barometer home-screen widget from per-instance settings and fetched data. Each widget
 * instance keeps its settings in the WidgetPrefs shared preferences, under keys made of a prefix
 * plus its widget id. The update path reads those settings, fetches location and weather JSON
 * through TalrotraDbHelper, and pushes a RemoteViews showing pressure, trend, status text and
 * theme colours. The platform callbacks lead into updateAppWidget, which moves the work onto a
 * background coroutine running actualizarWidgetEnSegundoPlano. onUpdate also schedules an hourly
 * refresh through WidUpdateWorker, and onDeleted cancels that refresh and removes the instance's
 * keys, so scheduling and cleanup stay paired per widget id.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.SpannableString
import android.text.Spanned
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
 * The provider keeps no fields, so all per-instance state lives in shared preferences keyed by
 * widget id, and every callback can run on a fresh instance.
 */
class Wid5Provider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * The platform calls this with every id it wants refreshed, which may be one id or several.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")

        try {
            for (appWidgetId in appWidgetIds) {
                println("onUpdate appWidgetId: $appWidgetId")
                // The next-hour refresh is scheduled before the view is rebuilt, so a widget that
                // later fails to render still gets its hourly retry.
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                // This call returns as soon as the coroutine is launched, so the loop does not
                // wait for any database or network work.
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        } catch (e: ExecutionException) {
            throw RuntimeException(e)
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        // The base class dispatches the broadcast to onUpdate, onDeleted or onEnabled, so it must
        // run first; the lookup that follows only logs the ids currently placed.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Only instances of this provider are counted; widgets from other providers in the app are
        // not included.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid5Provider::class.java))
        val widgetIdsCount = appWidgetIds.size
        println("Número de instancias del widget: $widgetIdsCount")


        for (i in 0 until widgetIdsCount) {
            println("onReceive widgetId: ${appWidgetIds[i]}")
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Keys are built as prefix plus id, so id 42 removes "wid5Zone42", "wid5Id42" and so on,
        // without touching other instances.
        for (appWidgetId in appWidgetIds) {
            // Cancelar el trabajo periódico
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // Limpiar los SharedPreferences
            val sharedPrefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            with(sharedPrefs.edit()) {
                remove("wid5Zone$appWidgetId")
                remove("wid5Id$appWidgetId")
                remove("wid5Meter$appWidgetId")
                remove("wid5Unit$appWidgetId")
                remove("wid5Unit2$appWidgetId")
                remove("wid5UnitTheme$appWidgetId")
                remove("wid5IcoFooter1$appWidgetId")
                remove("wid5Description$appWidgetId")
                remove("wid5Barometer$appWidgetId")
                remove("wid5DateFooter1$appWidgetId")
                remove("wid5DateFooter2$appWidgetId")
                remove("wid5IcoFooter2$appWidgetId")
                remove("wid5IcoFooter1$appWidgetId")
                remove("wid5Hora$appWidgetId")
                // apply writes the removals asynchronously, so a read made right after this
                // callback may still see the old values briefly.
                apply()
            }
        }
        // The base call runs after the cleanup for every id has been queued.
        super.onDeleted(context, appWidgetIds)
    }

    companion object {

        /**
         * Public entry point with the same behaviour as updateAppWidget, for callers outside the
         * provider such as the scheduled worker or the options screen.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Launches the rendering on Dispatchers.Default in a new scope and returns at once; the
         * caller never sees the result.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {

            // 🔹 Ejecutar en segundo plano usando coroutines
            CoroutineScope(Dispatchers.Default).launch {
                try {

                    // Failures that escape the rendering function are logged here instead of being
                    // thrown back to the caller.
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)

                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds and pushes the full view for one widget id; it returns without pushing anything
         * when the instance has no stored location id.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {

                println("updateAppWidget5 1")

                // Only the first configuration row is used, for its language; an empty result
                // throws on the index and ends the update in the generic catch below.
                val resultado = TalrotraDbHelper(context).getAllTconfig()

                val primerRegistro = resultado[0]
                val idioma = primerRegistro["idioma"].toString()

                // Obtener el contexto con el locale aplicado
                val localizedContext = Funciones.updateLocale(context, idioma)

                // The layout is inflated against the localized context so that the string lookups
                // below use the configured language.
                val views = RemoteViews(localizedContext.packageName, R.layout.wid5_layout)
                // The overlay is hidden on every render, so the widget always shows its content
                // layer after an update.
                views.setViewVisibility(R.id.overlay_layout5, View.GONE)


                // Configurar PendingIntent para abrir WidgetOptionsActivity al tocar el botón de menú
                val optionsIntent = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // Using the widget id as the request code gives each instance its own
                // PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite the extra
                // and every menu button would open the same id.
                val optionsPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, optionsIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid5Menu, optionsPendingIntent)


                // Configurar PendingIntent para abrir la aplicación principal al tocar AbrirApp
                val mainIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                // The open-app broadcast carries no per-widget data, so one shared request code of
                // 0 is enough for all instances.
                val mainPendingIntent = PendingIntent.getBroadcast(
                    context, 0, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid5AbrirApp, mainPendingIntent)

                // Restaurar el nombre seleccionado de SharedPreferences
                val sharedPrefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                var nombreSeleccionado:String = sharedPrefs.getString("wid5Zone$appWidgetId", "-") ?: "-"
                var id = sharedPrefs.getString("wid5Id$appWidgetId", null)

                // An id that is missing, empty or "0" means no location has been chosen yet, so
                // the stored layout is left as it is.
                if (id.isNullOrEmpty() || id == "0") {
                    return
                }

                var unidadSeleccionada =
                    sharedPrefs.getString("wid5Unit$appWidgetId", "0")
                var unidad2Seleccionada =
                    sharedPrefs.getString("wid5Unit2$appWidgetId", "0")
                var temaSeleccionado =
                    sharedPrefs.getString("wid5UnitTheme$appWidgetId", "0") //claro=0,oscuro=1


                /////////JSON MANAGER/////////
                val json = TalrotraDbHelper.GetJsonInfo(id, context)

                // A null JSON becomes an empty object, whose code is "", so the weather block is
                // skipped and only stored values are shown.
                val jsonObject = JSONObject(json ?: "{}")
                val code = jsonObject.optString("code", "")
                println("code: $code")
                /////////JSON MANAGER/////////

                if ("1" == code) {

                    println("caca")

                    /////////JSON MANAGER/////////
                    val latitude = jsonObject.optString("latitud", "0.0")
                    val longitude = jsonObject.optString("longitud", "0.0")
                    println("Latitud: $latitude")
                    println("Longitud: $longitude")
                    /////////JSON MANAGER/////////

                    val cal = Funciones.obtenerFechaHoraActual()
                    // Determinar si está en horario de verano
                    val esHoraDeVerano = Funciones.esHoraVerano(
                        cal,
                        jsonObject.optString("tiene_hora_verano"),
                        jsonObject.optString("dst")
                    )

                    // Extraer el UTC del JSON
                    var utcStr = jsonObject.optString("utc_offset", "0")
                    // Convertir UTC a Int
                    val utcOriginal = utcStr.toIntOrNull() ?: 0
                    // pasar de minutos a horas
                    var utc = utcOriginal / 60

                    println("hora_verano: $esHoraDeVerano")

                    // En horario de verano se suma una hora
                    if (esHoraDeVerano) {
                        // For example, an offset of "60" during summer time gives 1 + 1 = 2.
                        utc += 1
                    }
                    println("utc: $utc")


                    // Obtener el JSON del tiempo correspondiente al ID
                    val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(
                        id,
                        latitude,
                        longitude,
                        context
                    )

                    // The weather JSON, chosen units, theme and computed offset are handed over
                    // together with the widget id.
                    FuncionesWid5.UsarJsonWid5(
                        id,
                        nombreSeleccionado,
                        unidadSeleccionada,
                        unidad2Seleccionada,
                        temaSeleccionado,
                        utc,
                        jsonTiempo,
                        context,
                        appWidgetManager,
                        appWidgetId
                    )
                }

                // Restaurar datos
                val barometerSeleccionado = sharedPrefs.getString("wid5Barometer$appWidgetId", "0")
                // The unit and theme are read again after the weather step instead of reusing the
                // values read before it.
                unidadSeleccionada = sharedPrefs.getString("wid5Unit$appWidgetId", "0")
                temaSeleccionado = sharedPrefs.getString("wid5UnitTheme$appWidgetId", "0")//claro=0,oscuro=1
                val descripcion = sharedPrefs.getString("wid5Description$appWidgetId", "")
                // Of the footer values read here, only dateFooter1 feeds the view below.
                val selectedIco = sharedPrefs.getString("wid5IcoFooter2$appWidgetId", "#a97afd")
                val selectedIco1 = sharedPrefs.getString("wid5IcoFooter1$appWidgetId", "0f")
                val dateFooter1 = sharedPrefs.getString("wid5DateFooter1$appWidgetId", "0")
                val dateFooter2 = sharedPrefs.getString("wid5DateFooter2$appWidgetId", "")
                val horaSeleccionada = sharedPrefs.getString("wid5Hora$appWidgetId", "")


                // Restaurar el nombre seleccionado de SharedPreferences
                println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
                views.setTextViewText(R.id.wid5Zone, nombreSeleccionado)

                // Convertir y redondear el valor de presión
                val barometroRedondeado = barometerSeleccionado?.let {
                    // The converted value is turned into a string and parsed back to a Double; a
                    // non-numeric result throws NumberFormatException, which the outer catch logs.
                    Funciones.convertirYPresionARedondeado(it).toString()
                }?.toDouble()

                // Mostrar el valor redondeado en la interfaz de usuario
                if (unidadSeleccionada == "0") {
                    val textoFuncion = "$barometroRedondeado inHg"
                    val spannableString = SpannableString(textoFuncion)
                    // The span starts where the number ends, so for 30.12 the text "30.12 inHg"
                    // shrinks " inHg" (characters 5 to 10) to half size.
                    spannableString.setSpan(RelativeSizeSpan(0.5f), barometroRedondeado.toString().length, textoFuncion.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    views.setTextViewText(R.id.wid5Barometer, spannableString)
                } else {
                    val textoFuncion = "$barometerSeleccionado hPa"
                    val spannableString = SpannableString(textoFuncion)
                    if (barometerSeleccionado != null) {
                        // For a stored "1013" the text is "1013 hPa" and only " hPa" is drawn at
                        // half size.
                        spannableString.setSpan(RelativeSizeSpan(0.5f), barometerSeleccionado.length, textoFuncion.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    views.setTextViewText(R.id.wid5Barometer, spannableString)
                }

                var estadoBarometro = ""
                // With no converted reading, the status stays empty and the icon keeps whatever
                // the layout already shows.
                if (barometroRedondeado != null) {
                    // Ranges are in inHg and do not overlap: above 29.65 and below 29.77 counts as
                    // good, 29.77 up to 30.46 as very good, 30.46 up to 30.94 as good again, and
                    // anything else as bad, so 30.00 shows tide16.
                    when {
                        barometroRedondeado > 29.65 && barometroRedondeado < 29.77 -> {
                            estadoBarometro = localizedContext.getString(R.string.barometro_estado_bueno)
                            views.setImageViewResource(R.id.wid5DateIco, R.drawable.tide17)

                        }
                        barometroRedondeado >= 29.77 && barometroRedondeado < 30.46 -> {
                            views.setImageViewResource(R.id.wid5DateIco, R.drawable.tide16)
                            estadoBarometro = localizedContext.getString(R.string.barometro_estado_muy_bueno)
                        }
                        barometroRedondeado >= 30.46 && barometroRedondeado < 30.94 -> {
                            views.setImageViewResource(R.id.wid5DateIco, R.drawable.tide17)
                            estadoBarometro = localizedContext.getString(R.string.barometro_estado_bueno)
                        }
                        else -> {
                            views.setImageViewResource(R.id.wid5DateIco, R.drawable.tide18)
                            estadoBarometro = localizedContext.getString(R.string.barometro_estado_malo)
                        }
                    }
                }

                views.setTextViewText(R.id.wid5Description, estadoBarometro)


                println("wid5DateFooter1: $dateFooter1")
                // Trend "1" shows rising, "2" falling, and any other value, including the default
                // "0", shows stable.
                when (dateFooter1) {
                    "1" -> {
                        views.setTextViewText(R.id.wid5DateFooter1, localizedContext.getString(R.string.barometro_rising)) // subiendo
                        views.setImageViewResource(R.id.wid5IcoFooter1, R.drawable.tide21)
                    }
                    "2" -> {
                        views.setTextViewText(R.id.wid5DateFooter1, localizedContext.getString(R.string.barometro_falling)) // bajando
                        views.setImageViewResource(R.id.wid5IcoFooter1, R.drawable.tide20)
                    }
                    else -> {
                        views.setTextViewText(R.id.wid5DateFooter1, localizedContext.getString(R.string.barometro_stable)) // estable
                        views.setImageViewResource(R.id.wid5IcoFooter1, R.drawable.tide19)
                    }
                }

                views.setTextViewText(R.id.wid5Date, localizedContext.getString(R.string.barometro_titulo))


                ///////////COLORES///////////
                if (temaSeleccionado == "0") {

                    // Configurar el widget_background_light como fondo del layout principal (widget)
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)

                    // Establecer el color de texto para ser legible en fondo claro
                    views.setTextColor(R.id.wid5Zone, context.getColor(R.color.textColorZoneLight))
                    views.setTextColor(R.id.wid5DateFooter1, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.wid5Date, context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid5Barometer, context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid5Description, context.getColor(R.color.textColor2Light))

                } else if (temaSeleccionado == "1") {

                    // Configurar el widget_background_dark como fondo del layout principal (widget)
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)

                    // Establecer el color de texto para ser legible en fondo oscuro
                    views.setTextColor(R.id.wid5Zone, context.getColor(R.color.textColorZoneDark))
                    views.setTextColor(R.id.wid5DateFooter1, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.wid5Date, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid5Barometer, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid5Description, context.getColor(R.color.textColor2Dark))

                } else {
                    // Detectar si el sistema está en modo nocturno
                    val isNightMode =
                        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

                    if (isNightMode) {
                        println("isNightMode: $isNightMode")

                        // Configurar el widget_background_dark como fondo del layout principal (widget)
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)

                        // Establecer el color de texto para ser legible en fondo oscuro
                        views.setTextColor(R.id.wid5Zone, context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid5DateFooter1, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.wid5Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid5Barometer, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid5Description, context.getColor(R.color.textColor2Dark))

                    } else {

                        // Configurar el widget_background_light como fondo del layout principal (widget)
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)

                        // Establecer el color de texto para ser legible en fondo claro
                        views.setTextColor(R.id.wid5Zone, context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid5DateFooter1, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid5Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid5Barometer, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid5Description, context.getColor(R.color.textColor2Light))

                    }
                }
                ///////////COLORES///////////

                // Actualizar el widget
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: OutOfMemoryError) {

                // After an out-of-memory error the widget is not updated on this run; the cache
                // directory is deleted recursively to free storage before the next attempt.
                println("💥 OOM en updateAppWidget - limpiando caché")
                // Limpiar la caché
                val cacheDir = context.cacheDir
                cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any other exception, such as a JSON or database error, is logged and the widget
                // keeps its previous content.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }
}
