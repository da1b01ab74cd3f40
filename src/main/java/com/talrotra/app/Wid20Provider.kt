/*
 * Drives a home-screen widget that shows a place name, a pressure reading with its unit, a trend
 * line with an icon, and six hour and value pairs. onUpdate and onReceive pass each instance id to
 * updateAppWidget, which launches a coroutine that runs actualizarWidgetEnSegundoPlano off the
 * calling thread. onUpdate also calls WidUpdateWorker.scheduleUpdateAtNextHour for each id, and
 * onDeleted cancels that work. Per-instance state lives in the "WidgetPrefs" SharedPreferences
 * file under keys built as a prefix plus the widget id. The background method reads those keys
 * into a RemoteViews and pushes it through AppWidgetManager. When the stored JSON has code "1", it
 * first passes the result of GetJsonTiempo and a computed hour offset to
 * FuncionesWid20.UsarJsonWid20.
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
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One provider serves every instance of this widget, and each instance is told apart only by its
 * appWidgetId, which also keys its stored settings, its scheduled work and its menu PendingIntent.
 */
class Wid20Provider : AppWidgetProvider() {

    /**
     * Only logs and defers to the framework; per-instance scheduling is left to onUpdate, which
     * runs for each id.
     */
    override fun onEnabled(context: Context) {

            println("onEnabled")
            super.onEnabled(context)
    }

    /**
     * Runs for the ids the framework asks to refresh, which may be a subset of all placed
     * instances. An empty array makes the loop do nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

            println("onUpdate")
            println("Número de instancias del widget: ${appWidgetIds.size}")

            for (appWidgetId in appWidgetIds) {
                println("onUpdate appWidgetId: $appWidgetId")
                try {
                    // The next run is scheduled before the redraw is started, so a later failure
                    // in the redraw does not stop the schedule from being set for this id.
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
     * Handles every broadcast this receiver gets, not only widget actions, and then redraws all
     * placed instances.
     */
    override fun onReceive(context: Context, intent: Intent) {
            println("onReceive")
            // The base class turns the standard widget actions into onUpdate, onDeleted and the
            // other callbacks, so an update broadcast first runs onUpdate for its ids and then the
            // loop below refreshes every instance again.
            super.onReceive(context, intent)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Asks the manager for every id currently bound to this provider class, so instances
            // removed by an onDeleted dispatched above no longer appear here.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid20Provider::class.java))

            println("Número de instancias del widget: ${appWidgetIds.size}")

            // Only redraws here and schedules nothing; the scheduling stays in onUpdate.
            for (widgetId in appWidgetIds) {
                println("onReceive widgetId: $widgetId")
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

    /**
     * For each removed instance, stops its scheduled work and drops every preference key built
     * from its id, so a new instance that later reuses the number does not inherit old values.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Cancelled first, so no scheduled run fires after the keys below are gone and reads
            // the defaults.
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            // Limpiar datos asociados al widget
            val sharedPrefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // Keys are the prefix followed by the id, for example id 42 gives "wid20Zone42". A key
            // that was never written is simply absent, and removing it has no effect.
            sharedPrefs.edit().apply {
                remove("wid20Zone$appWidgetId")
                remove("wid20Id$appWidgetId")
                remove("wid20Meter$appWidgetId")
                remove("wid20Unit$appWidgetId")
                remove("wid20Unit2$appWidgetId")
                remove("wid20UnitTheme$appWidgetId")
                remove("wid20IcoFooter1$appWidgetId")
                remove("wid20Description$appWidgetId")
                remove("wid20DateFooter1$appWidgetId")
                remove("wid20DateFooter2$appWidgetId")
                remove("wid20IcoFooter2$appWidgetId")
                remove("wid20IcoFooter1$appWidgetId")
                remove("wid20Hora$appWidgetId")
                remove("wid20Dir16Point_1$appWidgetId")
                remove("wid20Dir16Point_2$appWidgetId")
                remove("wid20Dir16Point_3$appWidgetId")
                remove("wid20Dir16Point_4$appWidgetId")
                remove("wid20Dir16Point_5$appWidgetId")
                remove("wid20Dir16Point_6$appWidgetId")
                remove("wid20Presion_1$appWidgetId")
                remove("wid20Presion_2$appWidgetId")
                remove("wid20Presion_3$appWidgetId")
                remove("wid20Presion_4$appWidgetId")
                remove("wid20Presion_5$appWidgetId")
                remove("wid20Presion_6$appWidgetId")
                remove("wid20NumHora_1$appWidgetId")
                remove("wid20NumHora_2$appWidgetId")
                remove("wid20NumHora_3$appWidgetId")
                remove("wid20NumHora_4$appWidgetId")
                remove("wid20NumHora_5$appWidgetId")
                remove("wid20NumHora_6$appWidgetId")
                // apply() writes asynchronously and does not report failure. A redraw that reads
                // the file in the meantime already sees the removals from in-memory preferences.
                apply()
            }
        }
        // The base call comes after the cleanup, so the ids are fully handled before the framework
        // logic runs.
        super.onDeleted(context, appWidgetIds)
    }

    companion object {
        /**
         * Just forwards to updateAppWidget, so it also returns before the redraw has run.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Creates a new CoroutineScope on Dispatchers.Default for each call and launches the
         * redraw in it, so the caller never blocks on the database or the view work. Nothing waits
         * for the job or holds on to it.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {

                CoroutineScope(Dispatchers.Default).launch {
                    // Any exception that leaves the background method is printed with its message
                    // and dropped, so the widget keeps whatever it last showed.
                    try {
                        actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                    } catch (e: Exception) {
                        println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                    }
                }
        }

        /**
         * Builds the whole RemoteViews for one instance and pushes it with a single
         * appWidgetManager.updateAppWidget call at the end. Any exception before that point lands
         * in the outer catches, and nothing is pushed. An OutOfMemoryError also clears the app
         * cache directory.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
                context: Context,
                appWidgetManager: AppWidgetManager,
                appWidgetId: Int
        ) {
            try {
                println("updateAppWidget 1")

                // The configuration rows supply only the language, which decides which localized
                // context the strings below are read from.
                val talrotraDbHelper = TalrotraDbHelper(context)
                val result = talrotraDbHelper.getAllTconfig()
                // getAllTconfig must return at least one row. Otherwise this throws, and the
                // outer catch ends the update.
                val primerRegistro = result[0]
                val idioma = primerRegistro["idioma"].toString()
                // Text comes from contextLocalization so it follows the stored language, but
                // colours below are still read through the plain context.
                val contextLocalization = Funciones.updateLocale(context, idioma)
                // Each redraw starts from a fresh layout, so every view this widget shows must be
                // set again below, or it falls back to the layout's own default.
                val views = RemoteViews(contextLocalization.packageName, R.layout.wid20_layout)
                // The overlay is hidden on every redraw, so any state that shows it is cleared by
                // the next update.
                views.setViewVisibility(R.id.overlay_layout20, android.view.View.GONE)
                // The widget id travels as an extra so the options screen knows which instance to
                // edit. NEW_TASK is needed because the activity is started from outside an
                // activity, and CLEAR_TASK replaces whatever that task held.
                val intent = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // Añadir flags que favorezcan nueva tarea
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                // Establecer el PendingIntent en el botón de menú
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                // Extras are not part of PendingIntent identity, so the widget id is used as the
                // request code to keep one PendingIntent per instance. With a shared code,
                // FLAG_UPDATE_CURRENT would make every menu button carry the last id written.
                val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, flags)

                views.setOnClickPendingIntent(R.id.wid20Menu, pendingIntent)

                // PendingIntent para abrir la app al hacer click
                // No especificamos FLAG_ACTIVITY_NEW_TASK ya que es un BroadcastReceiver
                val openAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)

                // Request code 0 is shared by all instances, which works because this intent
                // carries no per-instance extras.
                val openAppPendingIntent =
                        PendingIntent.getBroadcast(
                                context,
                                0,
                                openAppIntent,
                                flags
                        )

                views.setOnClickPendingIntent(R.id.wid20AbrirApp, openAppPendingIntent)

                // Obtener nombre e id desde SharedPreferences
                val sharedPrefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // The place name is read before the id check, so a missing name shows "-" rather
                // than stopping the update.
                val nombre = sharedPrefs.getString("wid20Zone$appWidgetId", "-") ?: "-"
                val id = sharedPrefs.getString("wid20Id$appWidgetId", null)
                // With no stored id, or the id "0", the method returns before any view is pushed,
                // so an instance that has not been configured keeps its previous or initial
                // content.
                if (id.isNullOrEmpty() || id == "0") return
                // These three are read here only to be passed on to UsarJsonWid20; the same keys
                // are read again further down for the rendering.
                val unitsInfo = sharedPrefs.getString("wid20Unit$appWidgetId", "0")
                val units2Info = sharedPrefs.getString("wid20Unit2$appWidgetId", "0")
                val unitThemeInfo = sharedPrefs.getString("wid20UnitTheme$appWidgetId", "0")

                // A null result becomes an empty object, so the code is "" and the fetch branch is
                // skipped. Malformed JSON throws instead, and the outer catch ends the update.
                val jsonString = TalrotraDbHelper.GetJsonInfo(id, context)
                val jsonObject = jsonString?.let { JSONObject(it) } ?: JSONObject("{}")

                val code = jsonObject.optString("code", "")
                println("code: $code")
                // Only when the stored info has code "1" does the method fetch weather JSON and
                // hand it on. Otherwise it goes straight to drawing from what is already in the
                // preferences.
                if ("1" == code) {
                    println("caca")
                    val latitud = jsonObject.optString("latitud", "0.0")
                    val longitud = jsonObject.optString("longitud", "0.0")
                    println("Latitud: $latitud")
                    println("Longitud: $longitud")
                    val fechaHoraactual = Funciones.obtenerFechaHoraActual()
                    val hora_verano =
                            Funciones.esHoraVerano(
                                    fechaHoraactual,
                                    jsonObject.optString("tiene_hora_verano"),
                                    jsonObject.optString("dst")
                            )
                    // A missing or non-numeric offset becomes 0, so the hour shift below falls
                    // back to zero rather than failing.
                    val utc = jsonObject.optString("utc_offset", "0").toIntOrNull() ?: 0
                    // Integer division truncates toward zero. For example, 120 gives 2, 330 gives
                    // 5 and -210 gives -3.
                    val utcResultado = utc / 60
                    println("hora_verano: $hora_verano")
                    var utcFinal: Int
                    // The daylight-saving flag from esHoraVerano adds one whole hour, so an offset
                    // of 120 with the flag set gives utcFinal 3.
                    if (hora_verano) {
                        utcFinal = utcResultado + 1
                    } else {
                        utcFinal = utcResultado
                    }
                    println("utc: $utcFinal")
                    // Uses the coordinates read above as strings, which default to "0.0" when the
                    // stored JSON lacks them.
                    val jsonStringTiempo =TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context)
                        // Called inline inside the coroutine, so it completes before the
                        // preferences are read below. Everything drawn afterwards comes from those
                        // preference keys, not from the JSON fetched here.
                        FuncionesWid20.UsarJsonWid20(
                                id,
                                nombre,
                                unitsInfo,
                                units2Info,
                                unitThemeInfo,
                                utcFinal,
                                jsonStringTiempo,
                                context,
                                appWidgetManager,
                                appWidgetId,
                        )
                    }


                // Obtener datos desde SharedPreferences

                val meter = sharedPrefs.getString("wid20Meter$appWidgetId", "Valor por defecto")
                // Re-read after UsarJsonWid20 so the rendering uses current values. units decides
                // the 12-hour folding of the hour labels, units2 decides the pressure unit and
                // unitTheme decides the colours.
                val units = sharedPrefs.getString("wid20Unit$appWidgetId", "0")
                val units2 = sharedPrefs.getString("wid20Unit2$appWidgetId", "0")
                val unitTheme = sharedPrefs.getString("wid20UnitTheme$appWidgetId", "0")
                val wid20Description = sharedPrefs.getString("wid20Description$appWidgetId", "Valor por defecto")
                val wid20IcoFooter2 = sharedPrefs.getString("wid20IcoFooter2$appWidgetId", "#a97afd")
                val wid20IcoFooter1 = sharedPrefs.getString("wid20IcoFooter1$appWidgetId", "0f")
                val wid20DateFooter_1 = sharedPrefs.getString("wid20DateFooter1$appWidgetId", "Valor por defecto")
                val wid20DateFooter_2 = sharedPrefs.getString("wid20DateFooter2$appWidgetId", "Valor por defecto")
                val wid20Hora = sharedPrefs.getString("wid20Hora$appWidgetId", "Valor por defecto")
                // Each of the six hour slots has its own key with suffix _1 to _6 followed by the
                // widget id, matching the keys removed in onDeleted.
                val wid20Dir16Point_1 = sharedPrefs.getString("wid20Dir16Point_1$appWidgetId", "-")
                val wid20Dir16Point_2 = sharedPrefs.getString("wid20Dir16Point_2$appWidgetId", "-")
                val wid20Dir16Point_3 = sharedPrefs.getString("wid20Dir16Point_3$appWidgetId", "-")
                val wid20Dir16Point_4 = sharedPrefs.getString("wid20Dir16Point_4$appWidgetId", "-")
                val wid20Dir16Point_5 = sharedPrefs.getString("wid20Dir16Point_5$appWidgetId", "-")
                val wid20Dir16Point_6 = sharedPrefs.getString("wid20Dir16Point_6$appWidgetId", "-")
                // A missing value shows "-" in its slot instead of empty text.
                val wid20Presion_1 = sharedPrefs.getString("wid20Presion_1$appWidgetId", "-")
                val wid20Presion_2 = sharedPrefs.getString("wid20Presion_2$appWidgetId", "-")
                val wid20Presion_3 = sharedPrefs.getString("wid20Presion_3$appWidgetId", "-")
                val wid20Presion_4 = sharedPrefs.getString("wid20Presion_4$appWidgetId", "-")
                val wid20Presion_5 = sharedPrefs.getString("wid20Presion_5$appWidgetId", "-")
                val wid20Presion_6 = sharedPrefs.getString("wid20Presion_6$appWidgetId", "-")
                // The defaults "1" to "6" keep Integer.parseInt below from failing when the keys
                // were never written. A stored non-numeric value still throws, and the outer catch
                // ends the update without pushing views.
                val wid20NumHora_1 = sharedPrefs.getString("wid20NumHora_1$appWidgetId", "1")
                val wid20NumHora_2 = sharedPrefs.getString("wid20NumHora_2$appWidgetId", "2")
                val wid20NumHora_3 = sharedPrefs.getString("wid20NumHora_3$appWidgetId", "3")
                val wid20NumHora_4 = sharedPrefs.getString("wid20NumHora_4$appWidgetId", "4")
                val wid20NumHora_5 = sharedPrefs.getString("wid20NumHora_5$appWidgetId", "5")
                val wid20NumHora_6 = sharedPrefs.getString("wid20NumHora_6$appWidgetId", "6")

                println("updateAppWidget nombreSeleccionado: $nombre")

                // Actualizar la UI del widget
                views.setTextViewText(R.id.wid20Zone, nombre)
                // units2 "0" selects the inHg label. Any other value, including a missing key,
                // which reads as "0" only if absent, selects hPa.
                if (units2 == "0") {
                    // Crear texto completo con el texto2 y s
                    val fullText2 = "$wid20DateFooter_2" + " s"
                    // A null meter would print as "null inHg" here, and the span below is skipped
                    // for it.
                    val fullText = "$meter" + " inHg"
                    println("text2: $fullText")

                    // Crear SpannableString para aplicar el cambio de tamaño solo a "s"
                    val spannableString2 = SpannableString(fullText2)
                    val spannableString = SpannableString(fullText)

                    // Aplicar un tamaño más pequeño a la "s"
                    if (wid20DateFooter_2 != null) {
                        spannableString2.setSpan(
                                RelativeSizeSpan(0.5f),
                                wid20DateFooter_2.length,
                                fullText2.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    if (meter != null) {
                        // The span starts right after the number, so the space and unit are drawn
                        // at half size. For example, "29.92 inHg" gets the span over indices 5 to
                        // 10.
                        spannableString.setSpan(
                                RelativeSizeSpan(0.5f),
                                meter.length,
                                fullText.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    println("spannableString2: $spannableString")

                    // Asignar el texto a la vista
                    views.setTextViewText(R.id.wid20PresionActual, spannableString)
                } else {

                    // Crear texto completo con el texto2 y s
                    val fullText2 = "$wid20DateFooter_2" + " s"
                    // The hPa label starts with two spaces, so the smaller span below covers both
                    // spaces and the unit.
                    val fullText = "$meter" + "  hPa"

                    // Crear SpannableString para aplicar el cambio de tamaño solo a "s"
                    val spannableString2 = SpannableString(fullText2)
                    val spannableString = SpannableString(fullText)

                    // Aplicar un tamaño más pequeño a la "s"
                    if (wid20DateFooter_2 != null) {
                        spannableString2.setSpan(
                                RelativeSizeSpan(0.7f),
                                wid20DateFooter_2.length,
                                fullText2.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    if (meter != null) {
                        // Same half-size span as in the inHg case. For example, "1013  hPa" is
                        // shrunk from index 4 to the end.
                        spannableString.setSpan(
                                RelativeSizeSpan(0.5f),
                                meter.length,
                                fullText.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    // Asignar el texto a la vista
                    views.setTextViewText(R.id.wid20PresionActual, spannableString)
                }

                println("wid20DateFooter1: $wid20DateFooter_1")
                // The stored trend value picks one of three string and icon pairs. "1" and "2"
                // each have their own pair, and any other value, including the default text, falls
                // to barometro_stable with tide19.
                if (wid20DateFooter_1 == "1") {
                    views.setTextViewText(
                            R.id.wid20DateFooter1,
                            contextLocalization.getString(R.string.barometro_rising)
                    )
                    views.setImageViewResource(R.id.wid20IcoFooter1, R.drawable.tide21)
                } else if (wid20DateFooter_1 == "2") {
                    views.setTextViewText(
                            R.id.wid20DateFooter1,
                            contextLocalization.getString(R.string.barometro_falling)
                    )
                    views.setImageViewResource(R.id.wid20IcoFooter1, R.drawable.tide20)
                } else {
                    views.setTextViewText(
                            R.id.wid20DateFooter1,
                            contextLocalization.getString(R.string.barometro_stable)
                    )
                    views.setImageViewResource(R.id.wid20IcoFooter1, R.drawable.tide19)
                }

                // The six value slots take their stored text as is, with no unit or formatting
                // added.
                views.setTextViewText(R.id.velocidad1, wid20Presion_1)
                views.setTextViewText(R.id.velocidad2, wid20Presion_2)
                views.setTextViewText(R.id.velocidad3, wid20Presion_3)
                views.setTextViewText(R.id.velocidad4, wid20Presion_4)
                views.setTextViewText(R.id.velocidad5, wid20Presion_5)
                views.setTextViewText(R.id.velocidad6, wid20Presion_6)

                // Procesar las horas
                var hora1 = wid20NumHora_1?.let { Integer.parseInt(it) }
                // With units "0", hours above 12 are folded down by 12. For example, 15 becomes 3,
                // while 12 and 0 stay unchanged. Other units leave the number as stored.
                if (units=="0") {
                    if (hora1 != null) {
                        if (hora1>12){
                            hora1 = hora1 - 12
                        }
                    }
                }
                // The suffix is computed from the unfolded stored hour, so mostrarHorasAMPM still
                // sees 15 rather than 3. A null units makes the suffix null.
                var hora1_ampm = if (units != null && wid20NumHora_1 != null) {
                    Funciones.mostrarHorasAMPM(Integer.parseInt(wid20NumHora_1), units)
                } else {
                    null
                }
                // The label is the folded hour, a space and the suffix, so with hour 3 the span
                // below starts at index 1 and covers the space and everything after it.
                val textoHora1 = hora1.toString() + " " + hora1_ampm
                val spannableString1 = SpannableString(textoHora1)
                // Establecemos el tamaño del "am" o "pm" como 0.5 (más pequeño)
                if (hora1 != null) {
                    // The span length depends on the digit count of the folded hour. "10" starts
                    // the span at index 2, while "3" starts it at index 1.
                    spannableString1.setSpan(RelativeSizeSpan(0.5f), hora1.toString().length, textoHora1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The second slot repeats the first slot's steps: fold above 12 when units is "0",
                // compute the suffix from the unfolded hour, then shrink everything after the
                // number.
                var hora2 = wid20NumHora_2?.let { Integer.parseInt(it) }
                if (units=="0") {
                    if (hora2 != null) {
                        if (hora2>12){
                            hora2 = hora2 - 12
                        }
                    }
                }
                var hora2_ampm = if (units != null && wid20NumHora_2 != null) {
                    Funciones.mostrarHorasAMPM(Integer.parseInt(wid20NumHora_2), units)
                } else {
                    null
                }
                val textoHora2 = hora2.toString() + " " + hora2_ampm
                val spannableString2 = SpannableString(textoHora2)
                // Establecemos el tamaño del "am" o "pm" como 0.5 (más pequeño)
                if (hora2 != null) {
                    spannableString2.setSpan(RelativeSizeSpan(0.5f), hora2.toString().length, textoHora2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The third slot uses the same steps with the _3 key.
                var hora3 = wid20NumHora_3?.let { Integer.parseInt(it) }
                if (units=="0") {
                    if (hora3 != null) {
                        if (hora3>12){
                            hora3 = hora3 - 12
                        }
                    }
                }
                var hora3_ampm = if (units != null && wid20NumHora_3 != null) {
                    Funciones.mostrarHorasAMPM(Integer.parseInt(wid20NumHora_3), units)
                } else {
                    null
                }
                val textoHora3 = hora3.toString() + " " + hora3_ampm
                val spannableString3 = SpannableString(textoHora3)
                // Establecemos el tamaño del "am" o "pm" como 0.5 (más pequeño)
                if (hora3 != null) {
                    spannableString3.setSpan(RelativeSizeSpan(0.5f), hora3.toString().length, textoHora3.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The fourth slot uses the same steps with the _4 key.
                var hora4 = wid20NumHora_4?.let { Integer.parseInt(it) }
                if (units=="0") {
                    if (hora4 != null) {
                        if (hora4>12){
                            hora4 = hora4 - 12
                        }
                    }
                }
                var hora4_ampm = if (units != null && wid20NumHora_4 != null) {
                    Funciones.mostrarHorasAMPM(Integer.parseInt(wid20NumHora_4), units)
                } else {
                    null
                }
                val textoHora4 = hora4.toString() + " " + hora4_ampm
                val spannableString4 = SpannableString(textoHora4)
                // Establecemos el tamaño del "am" o "pm" como 0.5 (más pequeño)
                if (hora4 != null) {
                    spannableString4.setSpan(RelativeSizeSpan(0.5f), hora4.toString().length, textoHora4.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The fifth slot uses the same steps with the _5 key.
                var hora5 = wid20NumHora_5?.let { Integer.parseInt(it) }
                if (units=="0") {
                    if (hora5 != null) {
                        if (hora5>12){
                            hora5 = hora5 - 12
                        }
                    }
                }
                var hora5_ampm = if (units != null && wid20NumHora_5 != null) {
                    Funciones.mostrarHorasAMPM(Integer.parseInt(wid20NumHora_5), units)
                } else {
                    null
                }
                val textoHora5 = hora5.toString() + " " + hora5_ampm
                val spannableString5 = SpannableString(textoHora5)
                // Establecemos el tamaño del "am" o "pm" como 0.5 (más pequeño)
                if (hora5 != null) {
                    spannableString5.setSpan(RelativeSizeSpan(0.5f), hora5.toString().length, textoHora5.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The sixth slot uses the same steps, except that its suffix span below is 0.6
                // rather than 0.5.
                var hora6 = wid20NumHora_6?.let { Integer.parseInt(it) }
                if (units=="0") {
                    if (hora6 != null) {
                        if (hora6>12){
                            hora6 = hora6 - 12
                        }
                    }
                }
                var hora6_ampm = if (units != null && wid20NumHora_6 != null) {
                    Funciones.mostrarHorasAMPM(Integer.parseInt(wid20NumHora_6), units)
                } else {
                    null
                }
                val textoHora6 = hora6.toString() + " " + hora6_ampm
                val spannableString6 = SpannableString(textoHora6)
                // Establecemos el tamaño del "am" o "pm" como 0.6 (más pequeño)
                if (hora6 != null) {
                    // Unlike the other five slots, this one scales the suffix to 0.6 of the base
                    // size.
                    spannableString6.setSpan(RelativeSizeSpan(0.6f), hora6.toString().length, textoHora6.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }


                // All six labels are set together, after every span is in place, since RemoteViews
                // records the text value at the time of the call.
                views.setTextViewText(R.id.time1, spannableString1)
                views.setTextViewText(R.id.time2, spannableString2)
                views.setTextViewText(R.id.time3, spannableString3)
                views.setTextViewText(R.id.time4, spannableString4)
                views.setTextViewText(R.id.time5, spannableString5)
                views.setTextViewText(R.id.time6, spannableString6)

                // The title always comes from the localized context, whatever the stored settings
                // hold.
                views.setTextViewText(R.id.wid20Date, contextLocalization.getString(R.string.barometro_titulo))

                // unitTheme "0" forces the light palette and "1" the dark one. Any other value,
                // including a missing key read through a different default, follows the system
                // night mode.
                println("wid20UnitTheme: $unitTheme")
                // Manejar el fondo según el tema
                if (unitTheme == "0") {
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid20Zone, context.getColor(R.color.textColorZoneLight))
                    views.setTextColor(R.id.wid20Date, context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid20PresionActual, context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid20DateFooter1, context.getColor(R.color.textColor2Light))

                    views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Light))

                    views.setTextColor(R.id.velocidad1, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.velocidad2, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.velocidad3, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.velocidad4, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.velocidad5, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.velocidad6, context.getColor(R.color.textColor3Light))

                } else if (unitTheme == "1") {
                    // The dark branch sets the same views as the light branch, only with Dark
                    // resources, so a view added to one branch must also be added to the other
                    // two.
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                    views.setTextColor(R.id.wid20Zone, context.getColor(R.color.textColorZoneDark))
                    views.setTextColor(R.id.wid20Date, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid20PresionActual, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid20DateFooter1, context.getColor(R.color.textColor2Dark))

                    views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Dark))

                    views.setTextColor(R.id.velocidad1, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.velocidad2, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.velocidad3, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.velocidad4, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.velocidad5, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.velocidad6, context.getColor(R.color.textColor3Dark))
                } else {
                    // Determinar si está en modo claro o oscuro
                    val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    println("isNightMode: $isNightMode")

                    // UI_MODE_NIGHT_MASK isolates the night bits of uiMode, and only
                    // UI_MODE_NIGHT_YES counts as night. Undefined or no night mode both fall to
                    // the light palette.
                    if (isNightMode) {
                        println("isNightMode")
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                        views.setTextColor(R.id.wid20Zone, context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid20Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid20PresionActual, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid20DateFooter1, context.getColor(R.color.textColor2Dark))

                        views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Dark))

                        views.setTextColor(R.id.velocidad1, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.velocidad2, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.velocidad3, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.velocidad4, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.velocidad5, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.velocidad6, context.getColor(R.color.textColor3Dark))

                    } else {
                        println("isLightMode")
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                        views.setTextColor(R.id.wid20Zone, context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid20Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid20PresionActual, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid20DateFooter1, context.getColor(R.color.textColor2Light))

                        views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Light))

                        views.setTextColor(R.id.velocidad1, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.velocidad2, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.velocidad3, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.velocidad4, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.velocidad5, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.velocidad6, context.getColor(R.color.textColor3Light))
                    }
                }

                // Actualizar widget
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: OutOfMemoryError) {
                // Deleting the whole cache directory frees disk space but not heap, and the widget
                // is not redrawn on this pass.
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any other exception, such as a failed parse or an empty configuration list, is
                // printed and dropped, and the widget keeps its last pushed views.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }
}
