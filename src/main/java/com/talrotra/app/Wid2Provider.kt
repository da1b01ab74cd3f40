/*
 * Builds and pushes the home-screen widget view for each instance of this provider, using
 * per-instance entries in the WidgetPrefs shared preferences and zone data read through
 * TalrotraDbHelper. The framework callbacks onUpdate and onReceive loop over instance ids and call
 * updateAppWidget. That call starts a background coroutine running actualizarWidgetEnSegundoPlano,
 * which loads the language setting, wires the two click actions, optionally refreshes zone data
 * and schedules the next refresh through WidUpdateWorker. It then fills in text, icons and theme
 * colours and hands the RemoteViews to AppWidgetManager. Every preference key is a fixed prefix
 * followed by the widget id, so instances never share values, and onDeleted cancels the scheduled
 * work and removes those keys for each deleted id.
 */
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
 * Implementation of App Widget functionality.
 */
class Wid2Provider : AppWidgetProvider() {
    /**
     * Holds the update logic in the companion so it can be called with only a Context, a manager
     * and a widget id, without a provider instance; none of these functions keep state between
     * calls.
     */
    companion object{
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Delegates unchanged, so both names start the same background update and return
            // before it finishes.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Returns as soon as the coroutine is launched, and the widget changes later on a
            // Default-dispatcher thread. Each call makes a fresh CoroutineScope that nothing here
            // keeps or cancels. Calls for different ids, or repeated calls for one id, can
            // therefore run at the same time, and the last one to reach the manager decides what
            // the instance shows.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    // Catches only what the inner method's own handlers let through; it logs and
                    // nothing reaches the caller, which has already returned.
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Rebuilds one widget instance from scratch and pushes it. Order matters: the localized
         * context must exist before any string lookup, the optional data refresh runs before the
         * display preferences are read, and the push to AppWidgetManager is the last step. Any
         * exception before that push therefore leaves the previous widget content in place.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Both handlers below end the update without pushing anything. An OutOfMemoryError
            // also wipes the app's cache directory, and any Exception, including the
            // RuntimeExceptions rethrown further down, is only logged.
            try {
                println("updateAppWidget 1")
                // Crear un objeto TalrotraDbHelper

                val talrotraDbHelper = TalrotraDbHelper(context)
                // Only the first config row is used. An empty list makes the index throw, which
                // the outer catch logs, and the widget stays unchanged.
                val tConfig = talrotraDbHelper.getAllTconfig()

                // Obtener el valor de 'idioma' del primer elemento de la lista
                var idioma = tConfig[0].get("idioma").toString()
                // Strings are later looked up through localizedContext so labels follow the stored
                // language, while colours are read from the plain context.
                val localizedContext = Funciones.updateLocale(context, idioma)


                // Construir los RemoteViews
                val views = RemoteViews(localizedContext.packageName, R.layout.wid2_layout)
                // The overlay is hidden on every rebuild. A new RemoteViews starts from the
                // layout, so anything not set in this call shows the layout's own defaults.
                views.setViewVisibility(R.id.overlay_layout2, View.GONE)

                //Establecer el evento click en wid2Menu y abrir el activity como popup
                val popupIntent = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // NEW_TASK with CLEAR_TASK starts the options activity in a fresh task,
                    // finishing any activities already in that task.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                // Using appWidgetId as the request code gives each instance its own PendingIntent.
                // Extras do not count when PendingIntents are matched, so with a shared code
                // FLAG_UPDATE_CURRENT would overwrite the id extra and every instance would open
                // the options for the same id. The open-app broadcast below uses request code 0
                // for all instances, which works because that intent carries no per-instance data.
                // Android 12 and later require an explicit mutability flag such as FLAG_IMMUTABLE.
                val popupPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    popupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid2Menu, popupPendingIntent)

                // Create an Intent for WidgetButtonAbrirApp
                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                // Create a PendingIntent to send the broadcast
                val pendingIntentAbrirApp = PendingIntent.getBroadcast(
                    context, 0, intentAbrirApp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                //Establecer evento click sobre wid2AbrirApp
                views.setOnClickPendingIntent(R.id.wid2AbrirApp, pendingIntentAbrirApp)


                // Obtener datos de WidgetPrefs
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

                // Obtener nombreSeleccionado con un valor predeterminado si no existe
                val nombreSeleccionado = prefs.getString("wid2Zone$appWidgetId", "-")
                // Every key is the prefix plus the widget id, so id 42 reads "wid2Id42". The zone
                // id stays null when the instance never stored one.
                val idZonaSeleccionado = prefs.getString("wid2Id$appWidgetId", null)

                // The whole render, including the final push to AppWidgetManager, runs only for a
                // usable zone id. A null, empty or "0" value leaves the widget untouched, so even
                // the click actions built above are not applied.
                if (idZonaSeleccionado != null && idZonaSeleccionado.isNotEmpty() && idZonaSeleccionado != "0") {
                    // These three values are read here only to pass to UsarJsonWid2; the display
                    // code below reads the same keys again after that call.
                    val unit = prefs.getString("wid2Unit$appWidgetId", "0")
                    val unit2 = prefs.getString("wid2Unit2$appWidgetId", "0")
                    val unitTheme = prefs.getString("wid2UnitTheme$appWidgetId", "0")
                    val tLoc = TalrotraDbHelper.GetJsonInfo(idZonaSeleccionado, context)
                    // A null result becomes an empty object, whose missing "code" yields "" and
                    // skips the refresh branch. Text that is not valid JSON makes the constructor
                    // throw, which ends the update through the outer catch.
                    val json = JSONObject(tLoc ?: "{}")
                    val code = json.optString("code", "")

                    // Obtener el mes y año actual
                    val calendar = Calendar.getInstance()
                    // Calendar.MONTH counts from 0, so March gives 2 + 1 = "3". Month and year are
                    // passed on as strings.
                    val month = (calendar.get(Calendar.MONTH) + 1).toString()
                    val year = calendar.get(Calendar.YEAR).toString()

                    println("code: ${code}")

                    // Only a code that is exactly the string "1" triggers the GetJsonMareas and
                    // GetJsonTiempo lookups. Any other value, including a missing one, goes
                    // straight to rendering the stored values.
                    if ("1" == code) {
                        println("caca")
                        // Coordinates stay strings, default to "0.0" when absent and are passed on
                        // unparsed.
                        val latitud = json.optString("latitud","0.0")
                        val longitud = json.optString("longitud", "0.0")
                        println("Latitud: $latitud")
                        println("Longitud: $longitud")
                        val fechaHoraActual = Funciones.obtenerFechaHoraActual()
                        val hora_verano =
                            Funciones.esHoraVerano(fechaHoraActual, json.optString("tiene_hora_verano"), json.optString("dst"))
                        // Leer utc_offset (en minutos) y convertirlo a horas
                        val utcApiValue = json.optString("utc_offset", "0")
                        // utc_offset is read as minutes and integer-divided. "120" gives 2, "90"
                        // gives 1 because the remainder is dropped, "-150" gives -2, and a missing
                        // or non-numeric value gives 0. With summer time on, the 2 from "120"
                        // becomes 3 below.
                        val utcHours = (utcApiValue.toIntOrNull() ?: 0) / 60

                        println("hora_verano: $hora_verano")

                        // Ajustar el valor de UTC según el DST
                        val utc = if (hora_verano) utcHours + 1 else utcHours
                        println("utc: $utc")

                        // Both lookups are keyed by the zone id. GetJsonMareas is further narrowed
                        // by the current month and year, and GetJsonTiempo by the coordinates.
                        val tMareas =
                            TalrotraDbHelper.GetJsonMareas(idZonaSeleccionado, month, year, context)
                        var tTiempo =
                            TalrotraDbHelper.GetJsonTiempo(idZonaSeleccionado, latitud, longitud, context)

                        // Receives the raw lookup results together with the instance's stored
                        // settings and the computed hour offset. Nothing here uses a result from
                        // it, and the rendering below reads the preferences again afterwards.
                        FuncionesWid2.UsarJsonWid2(
                            idZonaSeleccionado,
                            nombreSeleccionado,
                            unit,
                            unit2,
                            unitTheme,
                            utc,
                            tMareas,
                            tTiempo,
                            context,
                            appWidgetId
                        )
                    }
                    // Obtener otros atributos con la clave específica para cada `appWidgetId`
                    val wid2Hour = prefs.getString("wid2Hour$appWidgetId", "1441")
                    // Defaults apply per key when the instance never stored it: "1441" for the
                    // hour, "0" for units and theme, "-" for most text fields.
                    val wid2Unit = prefs.getString("wid2Unit$appWidgetId", "0")
                    val wid2Unit2 = prefs.getString("wid2Unit2$appWidgetId", "0")
                    val wid2UnitTheme = prefs.getString("wid2UnitTheme$appWidgetId", "0")
                    val wid2Description = prefs.getString("wid2Description$appWidgetId", "-")
                    val wid2IcoFooter2 = prefs.getString("wid2IcoFooter2$appWidgetId", "#a97afd")
                    val wid2IcoFooter1 = prefs.getString("wid2IcoFooter1$appWidgetId", "0f")
                    val wid2Date = prefs.getString("wid2Date$appWidgetId", "-")
                    val wid2DateFooter1 = prefs.getString("wid2DateFooter1$appWidgetId", "-")
                    val wid2DateFooter2 = prefs.getString("wid2DateFooter2$appWidgetId", "-")
                    val wid2Hora = prefs.getString("wid2Hora$appWidgetId", "-")

                    println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")



                    if (wid2Hour != null) {
                        try {
                            // The stored hour must parse as an Int. A non-numeric value throws
                            // NumberFormatException, which is not among the caught types and goes
                            // to the outer catch. The three caught types are wrapped in
                            // RuntimeException, which the outer catch also takes, so in every
                            // failing case the widget is not pushed.
                            WidUpdateWorker.scheduleUpdateAtSpecificTime(
                                appWidgetId,
                                wid2Hour.toInt(),
                                context
                            )
                        } catch (e: ExecutionException) {
                            throw RuntimeException(e)
                        } catch (e: InterruptedException) {
                            throw RuntimeException(e)
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                    }


                    // Establecer los datos obtenidos en los controles de RemoteViews
                    views.setTextViewText(R.id.wid2Zone, nombreSeleccionado)

                    // Below, wid2Hour is parsed once per part from the same stored minutes value.
                    // The first part comes from convertirMinutosAFormatoHora and the second from
                    // mostrarAMPM, each given the unit setting, and toInt throws on a non-numeric
                    // value just as in the scheduling step.
                    println("wid2Unit: $wid2Unit")

                    // Crear el texto completo y calcular tamaños
                    val primeraParte = if (wid2Unit != null) wid2Hour?.toInt()?.let {
                        Funciones.convertirMinutosAFormatoHora(
                            it, wid2Unit
                        )
                    } else null
                    val segundaParte = if (wid2Unit != null) wid2Hour?.toInt()?.let {
                        Funciones.mostrarAMPM(
                            it, wid2Unit
                        )
                    } else null
                    // The two parts are joined by one space. If the first part has 5 characters,
                    // the span below starts at index 5 and shrinks the space and the whole second
                    // part to half size, leaving the first part at full size.
                    val textoCompleto = "$primeraParte $segundaParte"

                    // Aplicar estilos al texto
                    val spannableString = SpannableString(textoCompleto)
                    if (primeraParte != null) {
                        spannableString.setSpan(
                            RelativeSizeSpan(0.5f), // Tamaño relativo (0.5 = 50%)
                            primeraParte.length,
                            textoCompleto.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    views.setTextViewText(
                        R.id.wid2Hour,
                        spannableString
                    )
                    println("wid2Date: $wid2Date")

                    // Declared without a value, so the compiler requires every branch of the when
                    // below to assign it; a new branch must set it too.
                    val wid2DateBase: String
                    // "4" and "0" share one layout, while "1" and "2" have their own, and every
                    // other value, including the "-" default, falls to the else branch. The first
                    // two clear the description and footer-1 text and fix footer-1's icon. The
                    // last two show the stored footer-1 value and derive the description and
                    // footer-1 icon from it.
                    when (wid2Date) {
                        "4", "0" -> {
                            wid2DateBase = localizedContext.getString(R.string.sol_dawn)
                            views.setImageViewResource(R.id.wid2DateIco, R.drawable.tide07_2)
                            views.setImageViewResource(R.id.wid2IcoFooter2, R.drawable.tide07)
                            views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide10)
                            views.setTextViewText(R.id.wid2DateFooter1, "")
                            views.setTextViewText(R.id.wid2Description, "")
                        }

                        "1" -> {
                            wid2DateBase = localizedContext.getString(R.string.sol_sunrise)
                            views.setImageViewResource(R.id.wid2DateIco, R.drawable.tide07)
                            views.setImageViewResource(R.id.wid2IcoFooter2, R.drawable.tide06_2)
                            views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide10)
                            views.setTextViewText(R.id.wid2DateFooter1, "")
                            views.setTextViewText(R.id.wid2Description, "")
                        }

                        "2" -> {
                            wid2DateBase = localizedContext.getString(R.string.sol_sunset)
                            views.setImageViewResource(R.id.wid2DateIco, R.drawable.tide06_2)
                            views.setImageViewResource(R.id.wid2IcoFooter2, R.drawable.tide06)
                            views.setTextViewText(R.id.wid2DateFooter1, wid2DateFooter1)
                            // Verifica si wid2DateFooter1 es un número
                            val value = wid2DateFooter1?.toIntOrNull()
                            // Only a whole number gives a description. "-" or a decimal such as
                            // "6.5" leaves the description empty and footer-1's icon at the layout
                            // default.
                            if (value != null) {
                                // Define el valor de description según wid2DateFooter1
                                val description = when {
                                    // Tests run in order, so each covers the range above the
                                    // previous one: below 3 is low, 3 to 5 moderate, 6 and 7 high,
                                    // 8 to 10 very high and above 10 extreme. For example, 6 fails
                                    // the first two tests and picks high.
                                    value < 3 -> localizedContext.getString(R.string.sol_exposure_level_low)
                                    value <= 5 -> localizedContext.getString(R.string.sol_exposure_level_moderate)
                                    value <= 7 -> localizedContext.getString(R.string.sol_exposure_level_high)
                                    value <= 10 -> localizedContext.getString(R.string.sol_exposure_level_very_high)
                                    else -> localizedContext.getString(R.string.sol_exposure_level_extreme)
                                }
                                views.setTextViewText(R.id.wid2Description, description)
                                // Uses the same thresholds as the description to pick tide09_0 to
                                // tide09_4. A change to one scale must be mirrored here and in the
                                // else branch.
                                when {
                                    value < 3 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_0)
                                    value <= 5 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_1)
                                    value <= 7 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_2)
                                    value <= 10 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_3)
                                    else -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_4)
                                }
                            } else {
                                // Maneja el caso en que wid2DateFooter1 no sea un número
                                views.setTextViewText(R.id.wid2Description, "")
                            }
                        }

                        else -> {
                            // Same logic as the "2" branch but with different header and footer-2
                            // icons; it is also where every unknown wid2Date value lands.
                            wid2DateBase = localizedContext.getString(R.string.sol_dusk)
                            views.setImageViewResource(R.id.wid2DateIco, R.drawable.tide06)
                            views.setImageViewResource(R.id.wid2IcoFooter2, R.drawable.tide07_2)
                            views.setTextViewText(R.id.wid2DateFooter1, wid2DateFooter1)
                            // Verifica si wid2DateFooter1 es un número
                            val value = wid2DateFooter1?.toIntOrNull()
                            if (value != null) {
                                // Define el valor de description según wid2DateFooter1
                                val description = when {
                                    value < 3 -> localizedContext.getString(R.string.sol_exposure_level_low)
                                    value <= 5 -> localizedContext.getString(R.string.sol_exposure_level_moderate)
                                    value <= 7 -> localizedContext.getString(R.string.sol_exposure_level_high)
                                    value <= 10 -> localizedContext.getString(R.string.sol_exposure_level_very_high)
                                    else -> localizedContext.getString(R.string.sol_exposure_level_extreme)
                                }
                                views.setTextViewText(R.id.wid2Description, description)
                                when {
                                    value < 3 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_0)
                                    value <= 5 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_1)
                                    value <= 7 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_2)
                                    value <= 10 -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_3)
                                    else -> views.setImageViewResource(R.id.wid2IcoFooter1, R.drawable.tide09_4)
                                }
                            } else {
                                // Maneja el caso en que wid2DateFooter1 no sea un número
                                views.setTextViewText(R.id.wid2Description, "")
                            }
                        }
                    }
                    // Set after the when, which has assigned wid2DateBase on every path.
                    views.setTextViewText(
                        R.id.wid2Date,
                        wid2DateBase
                    )

                    // Crear el texto completo y calcular tamaños
                    val primeraParteFooter = if (wid2Unit != null) wid2DateFooter2?.toIntOrNull()?.let {
                        // Unlike the header hour, footer-2 uses toIntOrNull. A non-numeric stored
                        // value therefore gives a null first part instead of an exception, which
                        // selects the "-" text below.
                        Funciones.convertirMinutosAFormatoHora(
                            it, wid2Unit
                        )
                    } else null
                    val segundaParteFooter = if (wid2Unit != null) wid2DateFooter2?.toIntOrNull()?.let {
                        Funciones.mostrarAMPM(
                            it, wid2Unit
                        )
                    } else null
                    // A footer time not stored yet, or not a number, shows "-".
                    val textoCompletoFooter = if (primeraParteFooter != null) "$primeraParteFooter $segundaParteFooter" else "-"

                    // Aplicar estilos al texto
                    val spannableStringFooter = SpannableString(textoCompletoFooter)
                    // The half-size span is applied only to a formatted time; the "-" fallback
                    // keeps normal size.
                    if (primeraParteFooter != null) {
                        spannableStringFooter.setSpan(
                            RelativeSizeSpan(0.5f), // Tamaño relativo (0.5 = 50%)
                            primeraParteFooter.length,
                            textoCompletoFooter.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    views.setTextViewText(
                        R.id.wid2DateFooter2,
                        spannableStringFooter
                    )


                    println("wid2IcoFooter2: $wid2IcoFooter2")





                    println("wid2UnitTheme: $wid2UnitTheme")
                    // Theme "0" forces the light background and colours, "1" the dark ones, and
                    // any other value follows the system night mode as it is during this update.
                    // Since colours are fixed into the views, a later system switch shows only
                    // after another update. After the theme step, the finished views are pushed
                    // with updateAppWidget, replacing whatever the instance showed.
                    if(wid2UnitTheme=="0"){
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_light
                        )

                        // Colours are resolved with the plain context, so they do not depend on
                        // the stored language.
                        views.setTextColor(R.id.wid2Zone, context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid2Hour, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid2Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid2Description, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.wid2DateFooter1, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid2DateFooter2,  context.getColor(R.color.textColor3Light))
                    }else if(wid2UnitTheme=="1"){
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_dark
                        )
                        views.setTextColor(R.id.wid2Zone, context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid2Hour, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid2Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid2Description,context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.wid2DateFooter1, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.wid2DateFooter2, context.getColor(R.color.textColor3Dark))
                    }else{
                        // Tema según el modo noche del sistema
                        val appTheme = context.resources.configuration.uiMode and
                                Configuration.UI_MODE_NIGHT_MASK
                        // Only the night bits of uiMode are compared, so both UI_MODE_NIGHT_NO and
                        // UI_MODE_NIGHT_UNDEFINED take the light branch.
                        val isNightMode = appTheme == Configuration.UI_MODE_NIGHT_YES
                        if (isNightMode) {
                            println("isNightMode: $isNightMode")

                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            views.setTextColor(R.id.wid2Zone, context.getColor(R.color.textColorZoneDark))
                            views.setTextColor(R.id.wid2Hour, context.getColor(R.color.textColor1Dark))
                            views.setTextColor(R.id.wid2Date, context.getColor(R.color.textColor1Dark))
                            views.setTextColor(R.id.wid2Description,context.getColor(R.color.textColor2Dark))
                            views.setTextColor(R.id.wid2DateFooter1, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.wid2DateFooter2, context.getColor(R.color.textColor3Dark))
                        } else {
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_light
                            )

                            views.setTextColor(R.id.wid2Zone, context.getColor(R.color.textColorZoneLight))
                            views.setTextColor(R.id.wid2Hour, context.getColor(R.color.textColor1Light))
                            views.setTextColor(R.id.wid2Date, context.getColor(R.color.textColor1Light))
                            views.setTextColor(R.id.wid2Description,context.getColor(R.color.textColor2Light))
                            views.setTextColor(R.id.wid2DateFooter1,context.getColor(R.color.textColor3Light))
                            views.setTextColor(R.id.wid2DateFooter2,context.getColor(R.color.textColor3Light))
                        }
                    }
                    // Actualizar el widget
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                // Deletes everything under the app's cache directory and returns without pushing
                // the views.
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    /**
     * Called when the first instance of this provider is placed; it only logs and defers to the
     * base class.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // For each id, the hourly refresh is scheduled before the render starts. The render is
        // asynchronous, so this loop finishes before any instance changes. A checked exception
        // from scheduling is wrapped in RuntimeException and leaves onUpdate, skipping the
        // remaining ids.
        println("Número de instancias del widget: ${appWidgetIds.size}")

        // Iterar sobre cada ID de instancia del widget
        for (appWidgetId in appWidgetIds) {
            try {
                // Programar actualización automática
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

                // Establecer el contenido inicial para cada instancia
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: ExecutionException) {
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        // The base class routes the standard widget broadcasts to onUpdate, onDeleted, onEnabled
        // and the like, so those run first. After that, every instance is rendered again for any
        // intent delivered here. A plain update broadcast therefore renders each instance once
        // through onUpdate and once through the loop below.
        super.onReceive(context, intent)

        // Obtener los IDs de todas las instancias del widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Ids are fetched from the manager, not taken from the intent, so all current instances of
        // this provider are refreshed whatever the intent carried; with no instances the loop does
        // nothing.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid2Provider::class.java))

        println("Número de instancias del widget: ${appWidgetIds.size}")
        // Actualizar el contenido de cada instancia del widget
        for (appWidgetId in appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId)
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
        // Borrar programación de actualizaciones al eliminar el widget
        for (appWidgetId in appWidgetIds) {
            // For each deleted id, the scheduled work is cancelled first, then every key this
            // provider reads for that id is removed from WidgetPrefs.
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)


        //borramos las preferencias del widget que se elimina
        val preferences =
            context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

            // Crear un editor para realizar cambios en las preferencias compartidas
            val editor = preferences.edit()

            // Limpiar todas las preferencias relacionadas con el widget eliminado
            editor.remove("wid2Zone$appWidgetId")
            // Removals collect in the editor and take effect together at apply, which updates the
            // in-memory values at once and writes to disk in the background.
            editor.remove("wid2Id$appWidgetId")
            editor.remove("wid2Hour$appWidgetId")
            editor.remove("wid2Unit$appWidgetId")
            editor.remove("wid2Unit2$appWidgetId")
            editor.remove("wid2UnitTheme$appWidgetId")
            editor.remove("wid2IcoFooter1$appWidgetId")
            editor.remove("wid2Description$appWidgetId")
            editor.remove("wid2Date$appWidgetId")
            editor.remove("wid2DateFooter1$appWidgetId")
            editor.remove("wid2DateFooter2$appWidgetId")
            editor.remove("wid2IcoFooter2$appWidgetId")
            editor.remove("wid2IcoFooter1$appWidgetId")
            editor.remove("wid2Hora$appWidgetId")
            // Aplicar los cambios a las preferencias compartidas
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }

}
