/*
 * Draws a wind-at-sea home screen widget. Each refresh reads the app's config row for language and
 * subscription state, builds a RemoteViews from wid8_layout and, for a configured widget on an
 * active plan, fills in wind speed, gust, a direction arrow, a twelve-bar Beaufort gauge and a
 * colour theme. It then pushes the result with a single updateAppWidget call. Per-widget settings
 * and the values drawn live in the "WidgetPrefs" SharedPreferences, under keys made of a name plus
 * the widget id, and onDeleted removes them again. onUpdate and onReceive both start a refresh
 * through updateAppWidget, which runs actualizarWidgetEnSegundoPlano on a background coroutine.
 */
package com.talrotra.app

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ExecutionException

/**
 * Every callback here ends in the companion's updateAppWidget, so all drawing logic lives in the
 * companion and can also be called from outside the provider with just a Context and a widget id.
 */
class Wid8Provider : AppWidgetProvider() {
    companion object {
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // A fresh scope on the Default dispatcher is created per call, so refreshes for
            // several widget ids run concurrently and are not cancelled by anything in this class.
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // These lateinit locals are assigned inside the try block before their first read, so
            // they are never read unassigned on any path that reaches updateAppWidget.
            lateinit var views_layout: RemoteViews
            lateinit var datosTiempo: JSONObject
            lateinit var context_locale: Context
            lateinit var widgetPrefs: SharedPreferences
            var zone: String
            var id: String?
            var hora: String?
            var unitTime: String?
            var unitTime2: String?
            var unitTheme: String?
            var code = ""

            try {
                println("updateAppWidget 1")
                var idioma: String
                var suscripcion: String
                // Only the first row is read. An empty result makes get(0) throw, which the outer
                // catch logs, and no update is pushed. A missing key becomes the text "null",
                // which matches none of the subscription codes tested below.
                var json_all_tconfig: List<Map<String, String>> =
                    TalrotraDbHelper(context)
                    .getAllTconfig()

                idioma = json_all_tconfig.get(0).get("idioma").toString()
                suscripcion = json_all_tconfig.get(0).get("s_activa").toString()
                println("suscripcion: $suscripcion")

                // The localized context supplies every getString call below, so labels follow the
                // configured language rather than the device language. Colours and resource ids
                // are still read from the plain context.
                context_locale = Funciones.updateLocale(context, idioma)

                views_layout = RemoteViews(context_locale.getPackageName(), R.layout.wid8_layout)
                // Codes "0" and "3" show the upgrade banner and padlock and hide the menu. Any
                // other value shows the menu, but the wind data below is drawn only for "1", "2"
                // or "4", so a value such as "null" gives a menu with no data.
                if (suscripcion == "0" || suscripcion == "3") {
                    views_layout.setTextViewText(
                        R.id.pro_text8,
                        context_locale.getString(R.string.upgrade_pro)
                    )
                    views_layout.setViewVisibility(R.id.pro_layout8, View.VISIBLE)
                    views_layout.setViewVisibility(R.id.candado8, View.VISIBLE)
                    views_layout.setViewVisibility(R.id.wid8Menu, View.GONE)
                } else {
                    views_layout.setViewVisibility(R.id.pro_layout8, View.GONE)
                    views_layout.setViewVisibility(R.id.candado8, View.GONE)
                    views_layout.setViewVisibility(R.id.wid8Menu, View.VISIBLE)
                }
                // The overlay is hidden on every refresh, whichever subscription branch ran.
                views_layout.setViewVisibility(R.id.overlay_layout8, View.GONE)

                var intent: Intent? = Intent(context, WidgetActualizarPro::class.java)
                intent!!.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Using appWidgetId as the request code gives each widget its own PendingIntent;
                // with one shared code, FLAG_UPDATE_CURRENT would overwrite the extra so that
                // every widget's banner carried the last id.
                var pendingIntent: PendingIntent? = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views_layout.setOnClickPendingIntent(R.id.pro_layout8, pendingIntent)

                var launchIntent: Intent? = Intent(context, WidgetOptionsActivity::class.java)
                launchIntent!!.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                )
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                // This uses the same per-widget request code as above, but getActivity and
                // getBroadcast PendingIntents are kept apart by type, so the two do not replace
                // each other.
                var pendingIntent2: PendingIntent? = PendingIntent.getActivity(
                    context, appWidgetId,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views_layout.setOnClickPendingIntent(R.id.wid8Menu, pendingIntent2)

                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                // A fixed request code of 0 is enough here because the intent carries no
                // widget-specific extras, so every widget instance shares this one PendingIntent.
                var pendingIntentAbrirApp: PendingIntent? = PendingIntent.getBroadcast(
                    context, 0, intentAbrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views_layout.setOnClickPendingIntent(R.id.wid8AbrirApp, pendingIntentAbrirApp)

                widgetPrefs =
                    context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // A missing zone name falls back to "-". id stays null when the widget has no
                // saved location, which skips all data drawing below.
                zone = widgetPrefs.getString("Wid8Zone" + appWidgetId, "-").toString()
                id = widgetPrefs.getString("Wid8Id" + appWidgetId, null)
                // The data block runs only for a saved, non-empty id other than "0" and an active
                // plan code. Otherwise the layout is pushed with only the banner and menu settings
                // made above.
                if (!id.isNullOrEmpty() && id != "0") {
                    if (suscripcion == "1" || suscripcion == "2" || suscripcion == "4") {
                        unitTime = widgetPrefs.getString("wid8Unit" + appWidgetId, "0")
                        unitTime2 = widgetPrefs.getString("wid8Unit2" + appWidgetId, "0")
                        unitTheme = widgetPrefs.getString("wid8UnitTheme" + appWidgetId, "0")

                        // A null JSON string is turned into an empty object, so every optString
                        // below returns its default: code becomes "" and the fresh-weather call is
                        // skipped.
                        TalrotraDbHelper.GetJsonInfo(
                            id,
                            context
                        ).also {
                            datosTiempo = JSONObject(it ?: "{}")
                        }

                        println("code: " + datosTiempo.optString("code"))

                        code = datosTiempo.optString("code", "")
                            .toString()
                        // Only code "1" refreshes weather data. The stored preference values are
                        // read after this block either way, so what gets drawn is whatever the
                        // preferences hold once UsarJsonWid8 has returned.
                        if ("1" == code) {
                            println("caca")
                            // Missing coordinates fall back to "0.0" and are passed on as strings.
                            val latitud: String = datosTiempo.optString("latitud","0.0")
                            val longitud: String = datosTiempo.optString("longitud","0.0")

                            println("Latitud: ${latitud}")
                            println("Longitud: ${longitud}")

                            val fechaHora = Funciones.obtenerFechaHoraActual()
                            val tieneHoraVerano = datosTiempo.optString("tiene_hora_verano")
                            val horarioVerano = datosTiempo.optString("dst")

                            // esHoraVerano gets the current date and time together with the
                            // record's tiene_hora_verano and dst strings; its boolean decides
                            // whether one hour is added to utc below.
                            val horaVerano = Funciones.esHoraVerano(fechaHora, tieneHoraVerano, horarioVerano)
                            // The offset is read in minutes. A missing or non-numeric value falls
                            // back to 0.
                            val utcOffsetSeconds = datosTiempo.optString("utc_offset", "0").toIntOrNull() ?: 0

                            // Integer division gives whole hours, as in the other widgets: 60
                            // gives 1, and 330 gives 5; summer time adds one hour.
                            var utc = utcOffsetSeconds / 60

                            println("hora_verano: ${horaVerano}")

                            if (horaVerano) {
                                utc += 1
                            }

                            println("utc: ${utc}")

                            // The weather JSON is fetched with the record id and the coordinate
                            // strings read above, then handed to UsarJsonWid8 along with the unit,
                            // theme and utc values.
                            val jsonTiempo =
                                TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context)

                            // call widget
                            FuncionesWid8.UsarJsonWid8(
                                id,
                                zone,
                                unitTime,
                                unitTime2,
                                unitTheme,
                                utc,
                                jsonTiempo,
                                context,
                                appWidgetManager,
                                appWidgetId
                            )
                        }

                        // Each read falls back to its own default when the key is absent. Speed
                        // and gust fall back to "0", so a never-written widget draws force 0 and
                        // an empty gauge.
                        val velocidad = widgetPrefs.getString("Wid8Meter" + appWidgetId, "Valor por defecto")
                        val unidad = widgetPrefs.getString("wid8Unit" + appWidgetId, "0")
                        val unidad2 = widgetPrefs.getString("wid8Unit2" + appWidgetId, "0")
                        val tema = widgetPrefs.getString("wid8UnitTheme" + appWidgetId, "0")
                        val wid8Velocidad = widgetPrefs.getString("wid8Velocidad" + appWidgetId, "0")
                        val wid8VelocidadRacha = widgetPrefs.getString("wid8VelocidadRacha" + appWidgetId, "0")
                        val descripcion = widgetPrefs.getString("Wid8Description" + appWidgetId, "Valor por defecto")
                        val icoFooter2 = widgetPrefs.getString("Wid8IcoFooter2" + appWidgetId, "#a97afd")
                        val icoFooter1 = widgetPrefs.getString("Wid8IcoFooter1" + appWidgetId, "0f")
                        val dateFooter1 = widgetPrefs.getString("Wid8DateFooter1" + appWidgetId, "Valor por defecto")
                        val dateFooter2 = widgetPrefs.getString("Wid8DateFooter2" + appWidgetId, "Valor por defecto")
                        hora = widgetPrefs.getString("Wid8Hora" + appWidgetId, "Valor por defecto")

                        println("updateAppWidget nombreSeleccionado: $zone")
                        views_layout.setTextViewText(R.id.wid8Zone, zone)
                        println("velocidad: $velocidad")
                        println("wid8Velocidad: $wid8Velocidad")
                        val velocidadNum = velocidad?.toDoubleOrNull()
                        dateFooter2?.toDoubleOrNull()
                        println("velocidad: $velocidadNum")

                        var fuerzaViento: Int? = null
                        val velocidadViento = wid8Velocidad?.toDouble()
                        val velocidadRacha = wid8VelocidadRacha?.toDouble()
                        // Both forces need unitTime, the wid8Unit setting, because fuerzaViento
                        // converts the speed from that unit. When either input is null the force
                        // stays null.
                        if (unitTime != null) {
                            fuerzaViento = if (velocidadViento != null) Funciones.fuerzaViento(velocidadViento, unitTime) else null
                        }
                        val fuerzaRacha: Int? =
                            if (velocidadRacha != null && unitTime != null) Funciones.fuerzaViento(velocidadRacha, unitTime) else null

                        println("wid8Unit: $unidad")
                        println("wid8Unit2: $unidad2")

                        // Unidad de velocidad según las preferencias; null = escala Beaufort
                        val unidadViento: String? = when (unidad2) {
                            "0" -> if (unidad == "0") context_locale.getString(R.string.unidades_viento_mp_h)
                                   else context_locale.getString(R.string.unidades_viento_km_h)
                            "1" -> if (unidad == "0") context_locale.getString(R.string.unidades_viento_ft_s)
                                   else context_locale.getString(R.string.unidades_viento_m_s)
                            "2" -> context_locale.getString(R.string.unidades_viento_knots)
                            else -> null
                        }
                        if (unidadViento != null) {
                            // The number keeps full size and only the trailing unit is shrunk. For
                            // example, velocidad "12" with a km/h label gives "12 " plus the
                            // label, and the span runs from index 2 to the end. The span start is
                            // the number's length, so it is skipped when the number is null.
                            val textoRacha = "$dateFooter2 $unidadViento"
                            val textoVelocidad = "$velocidad $unidadViento"
                            val spanRacha = SpannableString(textoRacha)
                            val spanVelocidad = SpannableString(textoVelocidad)
                            if (dateFooter2 != null) {
                                spanRacha.setSpan(RelativeSizeSpan(0.5f), dateFooter2.length, textoRacha.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            if (velocidad != null) {
                                spanVelocidad.setSpan(RelativeSizeSpan(0.5f), velocidad.length, textoVelocidad.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            views_layout.setTextViewText(R.id.wid8DateFooter2, spanRacha)
                            views_layout.setTextViewText(R.id.wid8Meter, spanVelocidad)
                        } else {
                            // Here the stored speeds are replaced by the computed Beaufort forces.
                            // Measuring the span start with the same "$fuerzaRacha" string that
                            // built the text keeps it lined up even when the force prints as
                            // "null". For force 5, the span covers everything from index 1
                            // onwards.
                            val textoRacha = "$fuerzaRacha ${context_locale.getString(R.string.unidades_viento_beaufort)}"
                            val textoVelocidad = "$fuerzaViento ${context_locale.getString(R.string.unidades_viento_beaufort)}"
                            val spanRacha = SpannableString(textoRacha)
                            val spanVelocidad = SpannableString(textoVelocidad)
                            spanRacha.setSpan(RelativeSizeSpan(0.5f), "$fuerzaRacha".length, textoRacha.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            spanVelocidad.setSpan(RelativeSizeSpan(0.5f), "$fuerzaViento".length, textoVelocidad.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            views_layout.setTextViewText(R.id.wid8DateFooter2, spanRacha)
                            views_layout.setTextViewText(R.id.wid8Meter, spanVelocidad)
                        }

                        println("Wid8DateFooter1: $dateFooter1")
                        views_layout.setTextViewText(R.id.wid8DateFooter1, dateFooter1)

                        // colorBeaufort maps the force to a colour class name. Classes 2 to 4 get
                        // their own arrow, while class 1, an unknown name or a null force all fall
                        // back to arrow 1.
                        val colorBeaufort: String? = fuerzaViento?.let { Funciones.colorBeaufort(it) }
                        val flechaViento = when (colorBeaufort) {
                            "color_beafourt4" -> R.drawable.ic_flecha_viento_4
                            "color_beafourt3" -> R.drawable.ic_flecha_viento_3
                            "color_beafourt2" -> R.drawable.ic_flecha_viento_2
                            else -> R.drawable.ic_flecha_viento_1
                        }
                        // The vector arrow is rasterised from the plain context, and the rest of
                        // the direction handling is skipped if no bitmap comes back.
                        val originalBitmap = Funciones.getBitmapFromVectorDrawable(context, flechaViento)

                        println("originalBitmap1: $icoFooter1")
                        println(originalBitmap)
                        if (originalBitmap != null) {
                            println("originalBitmap2: ")
                            // A stored value that does not parse as a float leaves the matrix
                            // empty, so the arrow is drawn unrotated.
                            val angulo = icoFooter1?.toFloatOrNull()
                            // La flecha apunta en sentido opuesto a la dirección guardada
                            val matrix = Matrix()
                            angulo?.let { Funciones.anguloOpuesto(it) }?.let { matrix.postRotate(it) }
                            // createBitmap applies the matrix and sizes the new bitmap to the
                            // rotated bounds, so it can be larger than the source for angles that
                            // are not multiples of 90. The true argument turns on filtering, which
                            // smooths the rotated edges.
                            val rotatedBitmap = Bitmap.createBitmap(
                                originalBitmap, 0, 0,
                                originalBitmap.width, originalBitmap.height, matrix, true
                            )
                            views_layout.setImageViewBitmap(R.id.wid8IcoFooter1, rotatedBitmap)
                        }

                        println("fuerza_viento: $fuerzaViento")
                        // Barras de la escala Beaufort (1 a 12)
                        for (i in 1 until 13) {
                            val resId = context.resources.getIdentifier("wid8bar$i", "id", context.packageName)
                            println("resId: $resId")
                            // This comparison needs fuerzaViento to be non-null; a null throws
                            // here, and the outer catch then skips the final push.
                            if (i <= fuerzaViento!!) {
                                println("tide22_1: $resId")
                                when (colorBeaufort) {
                                    "color_beafourt1" -> views_layout.setImageViewResource(resId, R.drawable.tide22_1)
                                    "color_beafourt2" -> views_layout.setImageViewResource(resId, R.drawable.tide22_2)
                                    "color_beafourt3" -> views_layout.setImageViewResource(resId, R.drawable.tide22_3)
                                    "color_beafourt4" -> views_layout.setImageViewResource(resId, R.drawable.tide22_4)
                                    else -> views_layout.setImageViewResource(resId, R.drawable.tide22_1)
                                }
                            } else {
                                println("tide22: $resId")
                                views_layout.setImageViewResource(resId, R.drawable.tide22)
                            }
                            println("Valor de i: $i")
                        }

                        views_layout.setTextViewText(R.id.wid8Date, context_locale.getString(R.string.t_wind_at_sea))
                        println("wid8UnitTheme: $tema")
                        // Theme "0" forces light colours and "1" forces dark. Any other value
                        // follows the system night-mode flag, so an unset theme, which defaults to
                        // "0", is always light.
                        if (tema == "0") {
                            views_layout.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                            views_layout.setTextColor(R.id.wid8Zone, context.getColor(R.color.textColorZoneLight))
                            views_layout.setTextColor(R.id.wid8Date, context.getColor(R.color.textColor1Light))
                            views_layout.setTextColor(R.id.wid8Meter, context.getColor(R.color.textColor1Light))
                            views_layout.setTextColor(R.id.wid8DateFooter1, context.getColor(R.color.textColor3Light))
                            views_layout.setTextColor(R.id.wid8DateFooter2, context.getColor(R.color.textColor3Light))
                        } else if (tema == "1") {
                            views_layout.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                            views_layout.setTextColor(R.id.wid8Zone, context.getColor(R.color.textColorZoneDark))
                            views_layout.setTextColor(R.id.wid8Date, context.getColor(R.color.textColor1Dark))
                            views_layout.setTextColor(R.id.wid8Meter, context.getColor(R.color.textColor1Dark))
                            views_layout.setTextColor(R.id.wid8DateFooter1, context.getColor(R.color.textColor3Dark))
                            views_layout.setTextColor(R.id.wid8DateFooter2, context.getColor(R.color.textColor3Dark))
                        } else {
                            // Tema del sistema
                            val isNightMode = (context.resources.configuration.uiMode and
                                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                            if (isNightMode) {
                                println("isNightMode: $isNightMode")
                                views_layout.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                                views_layout.setTextColor(R.id.wid8Zone, context.getColor(R.color.textColorZoneDark))
                                views_layout.setTextColor(R.id.wid8Date, context.getColor(R.color.textColor1Dark))
                                views_layout.setTextColor(R.id.wid8Meter, context.getColor(R.color.textColor1Dark))
                                views_layout.setTextColor(R.id.wid8DateFooter1, context.getColor(R.color.textColor3Dark))
                                views_layout.setTextColor(R.id.wid8DateFooter2, context.getColor(R.color.textColor3Dark))
                            } else {
                                views_layout.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                                views_layout.setTextColor(R.id.wid8Zone, context.getColor(R.color.textColorZoneLight))
                                views_layout.setTextColor(R.id.wid8Date, context.getColor(R.color.textColor1Light))
                                views_layout.setTextColor(R.id.wid8Meter, context.getColor(R.color.textColor1Light))
                                views_layout.setTextColor(R.id.wid8DateFooter1, context.getColor(R.color.textColor3Light))
                                views_layout.setTextColor(R.id.wid8DateFooter2, context.getColor(R.color.textColor3Light))
                            }
                        }
                    }
                }

                // This is the only place the layout reaches the host, so every change above is
                // invisible until it runs.
                appWidgetManager.updateAppWidget(appWidgetId, views_layout)
            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    /**
     * No per-provider setup happens when the first instance is added; refresh scheduling is done
     * per widget in onUpdate instead.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        println("onUpdate")
        println("Número de instancias del widget: " + appWidgetIds.size)
        // For each id, the hourly worker is scheduled before the draw is launched, so the next
        // refresh is queued even when this one fails inside its coroutine.
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: " + appWidgetId)

            try {
                // Programar la actualización a la siguiente hora con WorkManager
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: ExecutionException) {
                // The checked exceptions declared on updateAppWidget are rethrown unchecked. In
                // practice they are not raised here, because the drawing work runs in the launched
                // coroutine.
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        // super dispatches the standard widget actions to onUpdate, onDeleted and onEnabled first.
        // The loop below then redraws every instance of this provider for any broadcast, whatever
        // its action.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The ids are taken from the manager, not from the intent, so only widgets still bound to
        // this provider are redrawn; ids already removed by onDeleted are not among them.
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(
                context,
                Wid8Provider::class.java
            )
        )
        println("Número de instancias del widget: " + ids.size)
        for (widgetId in ids) {
            println("onReceive widgetId: " + widgetId)
            try {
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


    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Each deleted id has its scheduled worker cancelled and its preference keys removed, so a
        // later widget that reuses the id starts unconfigured.
        for (appWidgetId in appWidgetIds) {
            // Cancelar las actualizaciones periódicas programadas
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // Remove pref of the widget if it was deleted
            val pref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.remove("Wid8Zone" + appWidgetId)
            editor.remove("Wid8Id" + appWidgetId)
            editor.remove("Wid8Meter" + appWidgetId)
            editor.remove("wid8Unit" + appWidgetId)
            editor.remove("wid8Unit2" + appWidgetId)
            editor.remove("wid8UnitTheme" + appWidgetId)
            editor.remove("wid8Velocidad" + appWidgetId)
            editor.remove("wid8VelocidadRacha" + appWidgetId)
            editor.remove("Wid8IcoFooter1" + appWidgetId)
            editor.remove("Wid8Description" + appWidgetId)
            editor.remove("Wid8DateFooter1" + appWidgetId)
            editor.remove("Wid8DateFooter2" + appWidgetId)
            editor.remove("Wid8IcoFooter2" + appWidgetId)
            editor.remove("Wid8IcoFooter1" + appWidgetId)
            editor.remove("Wid8Hora" + appWidgetId)
            // apply writes asynchronously, so the removals are visible to in-process readers at
            // once but reach disk later.
            editor.apply()
        }
        // super is called after the cleanup, so the base class's handling runs once every key is
        // gone.
        super.onDeleted(context, appWidgetIds)
    }
}
