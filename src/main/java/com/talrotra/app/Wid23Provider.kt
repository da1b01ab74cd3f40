/*
 * Renders a home screen widget that shows a zone name, two footer times with small icons, a main
 * moon image, four phase images with dates, a percentage and a localized phase description. Each
 * render runs in a coroutine: it reads the language from the database, reads the widget's settings
 * from the "WidgetPrefs" SharedPreferences under keys suffixed with the widget id, may fetch JSON
 * for the selected id, builds a fresh RemoteViews and pushes it to the AppWidgetManager. onUpdate
 * and onReceive start renders for widget ids. onDeleted cancels the worker for each removed id and
 * deletes its stored keys.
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
import java.util.Calendar
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Widget provider whose callbacks do no drawing themselves; they only start the companion's
 * background render for each widget id, schedule or cancel WidUpdateWorker jobs, and clear
 * preferences.
 */
class Wid23Provider : AppWidgetProvider() {

    /**
     * Rendering lives in the companion so that code outside a provider instance, such as a
     * scheduled worker, can refresh a widget by id without a provider object.
     */
    companion object {


        /**
         * Delegates to updateAppWidget unchanged. The declared checked exceptions come from the
         * annotations only; the call it makes returns as soon as its coroutine is launched.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Starts the render and returns at once, without waiting for it to finish. Any exception
         * thrown inside the coroutine is caught and printed there and never reaches the caller.
         * Concurrent calls for the same id can race, and the last updateAppWidget call made wins.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // A new scope on the Default dispatcher is created for every call, so the database,
            // JSON and preference work runs off the main thread. No reference to the job is kept,
            // so it cannot be cancelled from here.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("\u26a0\ufe0f Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds the whole widget in one pass and pushes it only at the very end. An early return,
         * or an exception anywhere before the last step, leaves the widget showing its previous
         * content. Footer times, moon images and texts come from per-widget SharedPreferences. The
         * JSON branch runs only when the stored info has code "1".
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget 1")
                // The first row of the config table supplies the language. An empty table makes
                // index 0 throw, the outer catch logs it, and no update is sent.
                val dbHelper = TalrotraDbHelper(context)
                val tconfigList = dbHelper.getAllTconfig()
                val idioma = tconfigList[0]["idioma"].toString()

                // The context with the chosen locale is used only for string lookups, such as the
                // phase text and the "moon_phase" label. Colors and drawables are still resolved
                // through the original context.
                val updatedContext = Funciones.updateLocale(context, idioma)
                val views = RemoteViews(updatedContext.packageName, R.layout.wid23_layout)
                // RemoteViews is rebuilt from the layout on every render, so the overlay has to be
                // hidden again each time. Otherwise the pushed views would show the layout's
                // default visibility.
                views.setViewVisibility(R.id.overlay_layout23, View.GONE)

                // Configurar el PendingIntent para abrir WidgetOptionsActivity
                val intent = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId
                    ) // Pasar el ID del widget
                    // NEW_TASK is needed because the activity is started from outside any
                    // activity. CLEAR_TASK makes the options screen start in a fresh task instead
                    // of on top of an old one.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // The widget id serves as the request code, so each widget gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT therefore rewrites only that widget's
                // EXTRA_APPWIDGET_ID, never another widget's, because intents that differ only in
                // extras would otherwise match.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Asignar el PendingIntent al botón
                views.setOnClickPendingIntent(R.id.wid23Menu, pendingIntent)

                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)

                // Request code 0 and an intent with no extras mean every instance of this widget
                // shares one broadcast PendingIntent. The receiver cannot tell which widget was
                // tapped.
                val pendingIntentReloj = PendingIntent.getBroadcast(
                    context,
                    0,
                    intentAbrirApp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid23AbrirApp, pendingIntentReloj)

                // All per-widget state lives in this file, keyed by prefix plus widget id. For
                // example, widget 57's zone is stored under "wid23Zone57".
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

                // Falls back to "-" when no zone is stored, and that text is then shown as the
                // zone label.
                val nombreSeleccionado = prefs.getString("wid23Zone$appWidgetId", "-") // Zona
                val idSeleccionado = prefs.getString("wid23Id$appWidgetId", null) // idMareas
                // A missing, empty or "0" id counts as unconfigured. Returning here skips the push
                // entirely, so the widget keeps whatever it showed before. No worker is scheduled
                // either, because scheduling happens further down.
                if (idSeleccionado.isNullOrEmpty() || idSeleccionado == "0") {
                    println("caca13")
                    // El widget no está configurado correctamente, no lo actualizamos
                    return  // Sale de la función, evitando la actualización del widget
                }
                println("caca2")

                // These are the same keys that are read again later as wid23Unit, wid23Unit2 and
                // wid23UnitTheme. This first read supplies the arguments passed to FuncionesWid23.
                val latitudSeleccionado = prefs.getString("wid23Unit$appWidgetId", "0")
                val longitudSeleccionado = prefs.getString("wid23Unit2$appWidgetId", "0")
                val temaSeleccionado = prefs.getString("wid23UnitTheme$appWidgetId", "0")

                val mareasInfo = TalrotraDbHelper.GetJsonInfo(idSeleccionado, context)
                // A null result is replaced by "{}". optString then yields an empty code, and the
                // JSON branch is skipped.
                val mareasInfoJSON = JSONObject(mareasInfo ?: "{}")
                val code = mareasInfoJSON.optString("code", "")
                val cal = Calendar.getInstance()
                // Sumar 1 porque en Java, los meses empiezan desde 0 (0 = Enero, 11 = Diciembre)
                val month = (cal.get(Calendar.MONTH) + 1).toString()
                val year = cal.get(Calendar.YEAR).toString()

                println("code: $code")

                // Only the exact string "1" runs the branch. Any other code, or no code, goes
                // straight to rendering from the stored preferences.
                if ("1" == code) {
                    println("caca")
                    // The JSON coordinates are parsed and only printed. The coordinates that get
                    // passed on are the stored preference values read above.
                    val latitud = mareasInfoJSON.optString("latitud", "0.0")
                    val longitud = mareasInfoJSON.optString("longitud", "0.0")

                    println("Latitud: $latitud")
                    println("Longitud: $longitud")

                    val fechaHoraActual = Funciones.obtenerFechaHoraActual()
                    // Takes the current date-time together with the station's "tiene_hora_verano"
                    // and "dst" fields. Its result adds one hour to the offset below when true.
                    val hora_verano = Funciones.esHoraVerano(
                        fechaHoraActual,
                        mareasInfoJSON.optString("tiene_hora_verano"),
                        mareasInfoJSON.optString("dst")
                    )

                    val utcOffsetStr = mareasInfoJSON.optString("utc_offset", "0")
                    // A missing or non-numeric "utc_offset" gives 0 minutes instead of an
                    // exception.
                    val utcminutos = utcOffsetStr.toIntOrNull() ?: 0
                    // Integer division truncates toward zero and drops partial hours. For example,
                    // 330 gives 5, -210 gives -3, and with summer time true those become 6 and -2.
                    var utc = utcminutos / 60

                    println("hora_verano: $hora_verano")
                    if (hora_verano) {
                        utc += 1
                    }

                    println("utc: $utc")

                    // The month and year strings computed above select which month of data is
                    // fetched. For March 2024 they would be "3" and "2024", with no leading zero.
                    val resJSON =
                        TalrotraDbHelper.GetJsonMareas(idSeleccionado, month, year, context)

                    // Gets the fetched JSON, the computed hour offset and the widget id. All
                    // values rendered below still come from SharedPreferences, never directly from
                    // resJSON.
                    FuncionesWid23.UsarJsonWid23(
                        idSeleccionado, nombreSeleccionado, latitudSeleccionado, longitudSeleccionado, temaSeleccionado, utc, resJSON, context, appWidgetId
                    )
                }

                // Obtener los valores desde SharedPreferences
                val wid23Hour = prefs.getString("wid23Hour$appWidgetId", "Valor por defecto")
                // These are re-reads of the keys already read as latitudSeleccionado,
                // longitudSeleccionado and temaSeleccionado. Each has the same "0" default.
                val wid23Unit = prefs.getString("wid23Unit$appWidgetId", "0")
                val wid23Unit2 = prefs.getString("wid23Unit2$appWidgetId", "0")
                val wid23UnitTheme = prefs.getString("wid23UnitTheme$appWidgetId", "0")
                val wid23Description =
                    prefs.getString("wid23Description$appWidgetId", "Valor por defecto")
                val wid23Date = prefs.getString("wid23Date$appWidgetId", "0")
                val wid23IcoFooter1 = prefs.getString("wid23IcoFooter1$appWidgetId", "0")
                val wid23DateFooter1 = prefs.getString("wid23DateFooter1$appWidgetId", "1441")
                // Default values matter here. A missing numeric key falls back to its default
                // string, which is parsed further down. Defaults such as "Valor por defecto" are
                // not numbers and behave as described at the spots where they are parsed.
                var wid23IcoFooter2 = prefs.getString("wid23IcoFooter2$appWidgetId", "1")
                val wid23DateFooter2 =
                    prefs.getString("wid23DateFooter2$appWidgetId", "Valor por defecto")
                val wid23Fase1 = prefs.getString("wid23Fase1$appWidgetId", "")
                val wid23Fase2 = prefs.getString("wid23Fase2$appWidgetId", "")
                val wid23Fase3 = prefs.getString("wid23Fase3$appWidgetId", "")
                val wid23Fase4 = prefs.getString("wid23Fase4$appWidgetId", "")



                val wid23FaseDia1 = prefs.getString("wid23FaseDia1$appWidgetId", "")
                val wid23FaseDia2 = prefs.getString("wid23FaseDia2$appWidgetId", "")
                val wid23FaseDia3 = prefs.getString("wid23FaseDia3$appWidgetId", "")
                val wid23FaseDia4 = prefs.getString("wid23FaseDia4$appWidgetId", "")

                val wid23FaseMes1 = prefs.getString("wid23FaseMes1$appWidgetId", "")
                val wid23FaseMes2 = prefs.getString("wid23FaseMes2$appWidgetId", "")
                val wid23FaseMes3 = prefs.getString("wid23FaseMes3$appWidgetId", "")
                val wid23FaseMes4 = prefs.getString("wid23FaseMes4$appWidgetId", "")

                val wid23Hora = prefs.getString("wid23Hora$appWidgetId", "Valor por defecto")

                println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")


                // Passes the first footer's integer to WidUpdateWorker on every render that gets
                // this far. A value that isn't an integer throws NumberFormatException here, which
                // none of the three catches handles, so the outer catch logs it and nothing is
                // pushed.
                wid23DateFooter1?.let {
                    try {
                        WidUpdateWorker.scheduleUpdateAtSpecificTime(
                            appWidgetId,
                            it.toInt(),
                            context
                        )
                    } catch (e: ExecutionException) {
                        // Each checked exception is wrapped unchecked. It then lands in the outer
                        // catch (Exception), gets printed, and the push at the end is skipped.
                        throw RuntimeException(e)
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }
                views.setTextViewText(R.id.wid23Zone, nombreSeleccionado)

                // The time string and its suffix come from separate Funciones calls with the same
                // minutes and unit. They are joined with one space below.
                val fase0 =
                    if (wid23Unit != null && wid23DateFooter1 != null) Funciones.convertirMinutosAFormatoHora(
                        wid23DateFooter1.toInt(),
                        wid23Unit
                    ) else null
                val fase2 =
                    if (wid23Unit != null && wid23DateFooter1 != null) Funciones.mostrarAMPM(
                        wid23DateFooter1.toInt(),
                        wid23Unit
                    ) else null
                // A null part would appear as the literal text "null", because string templates
                // print null that way.
                val fase1 = "$fase0 $fase2"

                println("text: $fase1")

                // Crear un SpannableString
                val dateText = SpannableString(fase1)

                // Hacer que el periodo sea más pequeño (AM/PM)
                fase0?.let {
                    // The span starts where the time text ends, so the space and the suffix are
                    // drawn at half size. For example, a 5-character time and a 2-character suffix
                    // give an 8-character string, with the span covering indices 5 to 8. When
                    // fase0 is null no span is set.
                    dateText.setSpan(
                        RelativeSizeSpan(0.5f),
                        it.length,
                        fase1.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // Mostrar en el TextView
                views.setTextViewText(R.id.wid23DateFooter1, dateText)

                // The second footer is optional. toIntOrNull turns a missing value, whose default
                // is "Valor por defecto", or any non-numeric value into null instead of throwing,
                // and the null case hides the icon and text below.
                println("wid23Date: $wid23Date")
                // Convertir el valor a entero (asegurarse de que es válido)
                val minutes = wid23DateFooter2?.toIntOrNull()
                var isNightMode = false

                // Asignar el valor a los TextViews
                if (minutes != null) {
                    // Mostrar los minutos
                    val fase13 =
                        if (wid23Unit != null) Funciones.convertirMinutosAFormatoHora(
                            minutes,
                            wid23Unit
                        ) else null
                    // Same formatting as the first footer, with the same half-size suffix.
                    val fase3 =
                        if (wid23Unit != null) Funciones.mostrarAMPM(minutes, wid23Unit) else null
                    val fase4 = "$fase13 $fase3"

                    val dateText2 = SpannableString(fase4)

                    // Hacer que el periodo sea más pequeño (AM/PM)
                    fase13?.let {
                        dateText2.setSpan(
                            RelativeSizeSpan(0.5f),
                            it.length,
                            fase4.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    // Mostrar en el TextView
                    views.setTextViewText(R.id.wid23DateFooter2, dateText2)
                    // Visibility is set explicitly on both paths, because the RemoteViews is
                    // rebuilt each render and the last pushed state must reflect the current
                    // value.
                    views.setViewVisibility(R.id.wid23IcoFooter2, View.VISIBLE)
                    views.setViewVisibility(R.id.wid23DateFooter2, View.VISIBLE)
                } else {
                    // Si el valor es nulo, esconder los TextViews correspondientes a la hora y el icono
                    views.setViewVisibility(R.id.wid23IcoFooter2, View.GONE)
                    views.setViewVisibility(R.id.wid23DateFooter2, View.GONE)
                }

                println("wid23Date: $wid23Date")
                // Footer icons are always set in opposite pairs. A value of "0" gives tide15 on
                // the first and tide14 on the second. Any other value, including a missing one
                // (which defaults to "0"), follows the same rule, so "1" swaps them.
                if (wid23IcoFooter1 == "0") views.setImageViewResource(
                    R.id.wid23IcoFooter1,
                    R.drawable.tide15
                ) else views.setImageViewResource(R.id.wid23IcoFooter1, R.drawable.tide14)

                if (wid23IcoFooter1 == "0") views.setImageViewResource(
                    R.id.wid23IcoFooter2,
                    R.drawable.tide14
                ) else views.setImageViewResource(R.id.wid23IcoFooter2, R.drawable.tide15)

                // The drawable is looked up by name at runtime. getIdentifier returns 0 when no
                // drawable of that name exists, so the default "Valor por defecto" or any unknown
                // value falls back to moon_0.
                val drawableName = "moon_$wid23Hour"
                val resourceId =
                    context.resources.getIdentifier(drawableName, "drawable", context.packageName)

                if (resourceId != 0) {
                    views.setImageViewResource(R.id.wid23Moon, resourceId)
                } else {
                    views.setImageViewResource(R.id.wid23Moon, R.drawable.moon_0)
                }

                // The four phase images are resolved the same way. A missing, empty or unknown
                // phase value has no matching "n_moon_" drawable and falls back to n_moon_1.
                val drawableName4 = "n_moon_$wid23Fase4"
                val resourceId4 = context.resources.getIdentifier(
                    drawableName4,
                    "drawable",
                    context.packageName
                )

                if (resourceId4 != 0) {
                    views.setImageViewResource(R.id.image4, resourceId4)
                } else {
                    views.setImageViewResource(R.id.image4, R.drawable.n_moon_1)
                }

                val drawableName3 = "n_moon_$wid23Fase3"
                val resourceId3 = context.resources.getIdentifier(
                    drawableName3,
                    "drawable",
                    context.packageName
                )

                if (resourceId3 != 0) {
                    views.setImageViewResource(R.id.image3, resourceId3)
                } else {
                    views.setImageViewResource(R.id.image3, R.drawable.n_moon_1)
                }

                val drawableName2 = "n_moon_$wid23Fase2"
                val resourceId2 = context.resources.getIdentifier(
                    drawableName2,
                    "drawable",
                    context.packageName
                )

                if (resourceId2 != 0) {
                    views.setImageViewResource(R.id.image2, resourceId2)
                } else {
                    views.setImageViewResource(R.id.image2, R.drawable.n_moon_1)
                }

                val drawableName1 = "n_moon_$wid23Fase1"
                val resourceId1 = context.resources.getIdentifier(
                    drawableName1,
                    "drawable",
                    context.packageName
                )

                if (resourceId1 != 0) {
                    views.setImageViewResource(R.id.image1, resourceId1)
                } else {
                    views.setImageViewResource(R.id.image1, R.drawable.n_moon_1)
                }

                // A phase date is written only when both its day and month strings are non-null.
                // Otherwise the TextView keeps the layout's own text, since nothing is set for it.
                if (wid23FaseDia1 != null && wid23FaseMes1 != null) {
                    val dateFase1 =
                        Funciones.obtenerFechaFormateada(wid23FaseDia1, wid23FaseMes1)
                    views.setTextViewText(R.id.time1, dateFase1)
                }

                if (wid23FaseDia2 != null && wid23FaseMes2 != null) {
                    val dateFase2 =
                        Funciones.obtenerFechaFormateada(wid23FaseDia2, wid23FaseMes2)
                    views.setTextViewText(R.id.time2, dateFase2)
                }

                if (wid23FaseDia3 != null && wid23FaseMes3 != null) {
                    val dateFase3 =
                        Funciones.obtenerFechaFormateada(wid23FaseDia3, wid23FaseMes3)
                    views.setTextViewText(R.id.time3, dateFase3)
                }

                if (wid23FaseDia4 != null && wid23FaseMes4 != null) {
                    val dateFase4 =
                        Funciones.obtenerFechaFormateada(wid23FaseDia4, wid23FaseMes4)
                    views.setTextViewText(R.id.time4, dateFase4)
                }

                // The stored value is shown as-is with a percent sign appended, so a missing key
                // shows "0%".
                views.setTextViewText(R.id.wid23Date, "$wid23Date%")

                // The description must parse as an integer. Its default "Valor por defecto" makes
                // toInt throw, the outer catch logs it, and the widget is left unchanged for that
                // render.
                val text = wid23Description?.let {
                    Funciones.faseLunar(
                        it.toInt(),
                        updatedContext
                    )
                }

                views.setTextViewText(R.id.wid23Description, text)
                println("wid23IcoFooter2: $wid23IcoFooter2")

                // Uses the locale-adjusted context so this label follows the configured language
                // rather than the device language.
                views.setTextViewText(
                    R.id.wid23Description2,
                    updatedContext.getString(R.string.moon_phase)
                )

                println("wid23UnitTheme: $wid23UnitTheme")
                // Theme "0" forces light and "1" forces dark. Any other value, including a missing
                // one only if it was stored as something else, follows the device night mode.
                // Every branch sets the same background and the same ten text colors, so each
                // render fully overrides the previous palette.
                if (wid23UnitTheme == "0") {
                    // Modo claro
                    views.setInt(
                        R.id.widget_background,
                        "setBackgroundResource",
                        R.drawable.widget_background_light
                    )
                    views.setTextColor(R.id.wid23Zone, context.getColor(R.color.textColorZoneLight))
                    views.setTextColor(R.id.wid23Date, context.getColor(R.color.textColor1Light))
                    views.setTextColor(
                        R.id.wid23Description,
                        context.getColor(R.color.textColor2Light)
                    )
                    views.setTextColor(
                        R.id.wid23Description2,
                        context.getColor(R.color.textColor1Light)
                    )
                    views.setTextColor(
                        R.id.wid23DateFooter1,
                        context.getColor(R.color.textColor3Light)
                    )
                    views.setTextColor(
                        R.id.wid23DateFooter2,
                        context.getColor(R.color.textColor3Light)
                    )
                    views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))

                } else if (wid23UnitTheme == "1") {
                    // Modo oscuro
                    views.setInt(
                        R.id.widget_background,
                        "setBackgroundResource",
                        R.drawable.widget_background_dark
                    )
                    views.setTextColor(R.id.wid23Zone, context.getColor(R.color.textColorZoneDark))
                    views.setTextColor(R.id.wid23Date, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(
                        R.id.wid23Description,
                        context.getColor(R.color.textColor2Dark)
                    )
                    views.setTextColor(
                        R.id.wid23Description2,
                        context.getColor(R.color.textColor1Dark)
                    )
                    views.setTextColor(
                        R.id.wid23DateFooter1,
                        context.getColor(R.color.textColor3Dark)
                    )
                    views.setTextColor(
                        R.id.wid23DateFooter2,
                        context.getColor(R.color.textColor3Dark)
                    )
                    views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))

                } else {
                    // Detecta si el dispositivo está en modo oscuro
                    isNightMode = (context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    println("isNightMode: $isNightMode")

                    // The night flag is read from the context's current configuration at render
                    // time. A system theme change therefore shows up only on the next render.
                    if (isNightMode) {
                        println("isNightMode")
                        // Aplicar tema oscuro
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_dark
                        )
                        views.setTextColor(
                            R.id.wid23Zone,
                            context.getColor(R.color.textColorZoneDark)
                        )
                        views.setTextColor(R.id.wid23Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(
                            R.id.wid23Description,
                            context.getColor(R.color.textColor2Dark)
                        )
                        views.setTextColor(
                            R.id.wid23Description2,
                            context.getColor(R.color.textColor1Dark)
                        )
                        views.setTextColor(
                            R.id.wid23DateFooter1,
                            context.getColor(R.color.textColor3Dark)
                        )
                        views.setTextColor(
                            R.id.wid23DateFooter2,
                            context.getColor(R.color.textColor3Dark)
                        )
                        views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))

                    } else {
                        println("isLightMode")
                        // Aplicar tema claro
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_light
                        )
                        views.setTextColor(
                            R.id.wid23Zone,
                            context.getColor(R.color.textColorZoneLight)
                        )
                        views.setTextColor(R.id.wid23Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(
                            R.id.wid23Description,
                            context.getColor(R.color.textColor2Light)
                        )
                        views.setTextColor(
                            R.id.wid23Description2,
                            context.getColor(R.color.textColor1Light)
                        )
                        views.setTextColor(
                            R.id.wid23DateFooter1,
                            context.getColor(R.color.textColor3Light)
                        )
                        views.setTextColor(
                            R.id.wid23DateFooter2,
                            context.getColor(R.color.textColor3Light)
                        )
                        views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))

                    }
                }

                // The one point where anything reaches the screen. It replaces the widget's whole
                // view state with this RemoteViews.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: OutOfMemoryError) {
                println("\ud83d\udca5 OOM en updateAppWidget - limpiando caché")
                // An out-of-memory error during a render clears the app's entire cache directory
                // and skips the push. The next render starts from scratch.
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any other failure, including parse errors and the rethrown scheduling
                // exceptions, ends up here and is only printed.
                println("\u26a0\ufe0f Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }



    /**
     * Only logs before calling super. First-instance setup happens elsewhere, in onUpdate and the
     * worker scheduling.
     */
    override fun onEnabled(context: Context) {
        System.out.println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Called with the ids being updated. Each id gets an hourly schedule and a render, in that
     * order.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val numInstances = appWidgetIds.size

        val msg = "Número de instancias del widget: $numInstances"
        println(msg) // Imprime en el log

        // Actualizar la UI del widget
        for (appWidgetId in appWidgetIds) {
            try {
                // Scheduling comes before the render. It is the only call in this loop whose
                // checked exceptions can actually reach these catches, because updateAppWidget
                // returns before its own work runs.
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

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

    /**
     * super dispatches standard widget broadcasts to onUpdate, onDeleted and the other callbacks.
     * Afterwards every instance of this provider is rendered again, whatever the intent's action.
     * An update broadcast therefore renders each listed widget twice.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)

        // Obtener el AppWidgetManager
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Looks up all current ids of this provider rather than reading ids from the intent. Any
        // broadcast delivered here refreshes every instance.
        val componentName = ComponentName(context, Wid23Provider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        val msg = "Número de instancias del widget: ${appWidgetIds.size}"
        println(msg)  // Imprime en el log

        // Actualizar la UI del widget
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

    /**
     * Runs once per removal batch. For each id it stops that widget's scheduled work first and
     * then removes its stored keys.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // Removing the id key makes any later render for this id hit the unconfigured early
            // return instead of drawing stale data.
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            // Eliminar las preferencias relacionadas con el widget
            editor.remove("wid23Zone$appWidgetId")
            editor.remove("wid23Id$appWidgetId")
            editor.remove("wid23Hour$appWidgetId")
            editor.remove("wid23Unit$appWidgetId")
            editor.remove("wid23Unit2$appWidgetId")
            editor.remove("wid23UnitTheme$appWidgetId")
            editor.remove("wid23IcoFooter1$appWidgetId")
            editor.remove("wid23Description$appWidgetId")
            editor.remove("wid23Date$appWidgetId")
            editor.remove("wid23DateFooter1$appWidgetId")
            editor.remove("wid23DateFooter2$appWidgetId")
            editor.remove("wid23Fase1$appWidgetId")
            editor.remove("wid23Fase2$appWidgetId")
            editor.remove("wid23Fase3$appWidgetId")
            editor.remove("wid23Fase4$appWidgetId")
            editor.remove("wid23FaseDia1$appWidgetId")
            editor.remove("wid23FaseDia2$appWidgetId")
            editor.remove("wid23FaseDia3$appWidgetId")
            editor.remove("wid23FaseDia4$appWidgetId")
            editor.remove("wid23FaseMes1$appWidgetId")
            editor.remove("wid23FaseMes2$appWidgetId")
            editor.remove("wid23FaseMes3$appWidgetId")
            editor.remove("wid23FaseMes4$appWidgetId")

            editor.remove("wid23IcoFooter2$appWidgetId")
            editor.remove("wid23IcoFooter1$appWidgetId")
            // Eliminar la hora
            editor.remove("wid23Hora$appWidgetId")

            // apply writes asynchronously. The keys are gone from the in-memory preferences at
            // once, but may reach disk after this method returns.
            editor.apply() // Aplicar los cambios
        }
        // super is called last, after all per-widget cleanup is queued.
        super.onDeleted(context, appWidgetIds)
    }

}
