/*
 * Draws a home-screen wind widget for each placed instance. It rebuilds the instance's RemoteViews
 * whenever the system sends an update or any other broadcast reaches this receiver. onUpdate and
 * onReceive loop over widget ids and call updateAppWidget, which launches a coroutine running
 * actualizarWidgetEnSegundoPlano. That method reads the first SQLite config row and the
 * "WidgetPrefs" entries whose keys end in the widget id, may fetch fresh weather JSON, and pushes
 * one finished RemoteViews to the manager. onDeleted removes the same per-id keys and cancels the
 * per-id worker, so the key names used for drawing and for cleanup must stay in step.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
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
 * Receiver callbacks on this provider run on the main thread, so each one only loops over ids and
 * hands drawing to a background coroutine instead of doing database, JSON and bitmap work inline.
 */
class Wid17Provider : AppWidgetProvider() {


    /**
     * Runs when the first instance of this provider is placed; it only logs and defers to the base
     * class, so no per-widget setup happens here and scheduling is left to onUpdate.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Receives the ids the system wants refreshed, which may be a subset of all placed instances;
     * only these ids are scheduled and redrawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")

        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: $appWidgetId")
            try {
                // The hourly worker is scheduled before drawing, so an instance keeps its
                // next-hour refresh even if the draw fails. Checked exceptions from either call
                // are rethrown as RuntimeException, which leaves the loop: ids later in the array
                // then get neither a schedule nor a redraw in this call.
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

    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        // super.onReceive routes the standard widget actions to onUpdate, onDeleted and onEnabled.
        // The loop below then runs for every action this receiver gets, so on an update broadcast
        // each instance is drawn once inside onUpdate and again here.
        super.onReceive(context, intent)

        // Obtener el AppWidgetManager
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // Obtener todos los IDs de los widgets de este tipo
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid17Provider::class.java))
        // These ids come from the manager for this provider's component, not from the intent, so
        // every placed instance is redrawn whichever instance the broadcast concerned.
        println("Número de instancias del widget: ${appWidgetIds.size}")

        for (appWidgetId in appWidgetIds) {
            println("onReceive widgetId: $appWidgetId")

            // Acción para actualizar el widget
            try {
                // Unlike onUpdate, this path only redraws and never schedules the hourly worker; a
                // checked failure is rethrown unchecked and stops the loop for the remaining ids.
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
     * Holds the drawing code so it can run without a provider instance; both receiver callbacks
     * reach it through updateAppWidget.
     */
    companion object {
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Only forwards to updateAppWidget with the same arguments, so both names start the
            // same asynchronous redraw.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }



        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // A fresh CoroutineScope on Dispatchers.Default is created per call and no Job is
            // kept, so the call returns at once and can return before drawing ends. Two calls for
            // the same id can run at the same time, and whichever finishes last sets what the
            // widget shows. Failures inside the coroutine are printed below and never reach the
            // caller.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        // Actualizar el widget en segundo plano; si hay OOM se limpia la caché
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Set only by the inner catch, so cache cleanup runs after both try levels have closed
            // and never inside them.
            var fueOOM = false

            try {

                // Two try levels are needed because OutOfMemoryError is an Error, not an
                // Exception, so the outer catch would not see it. The inner catch turns it into
                // the flag. Every other exception, such as an empty config table, malformed JSON
                // or a bad hour string, lands in the outer catch, and the final updateAppWidget
                // call is then skipped.
                try {
                    println("updateAppWidget 1")



                    // Obtener tpreference desde SQLite
                    val dbHelper = TalrotraDbHelper(context)
                    // Only row 0 of the config table is used. An empty result makes the index
                    // access throw IndexOutOfBoundsException, which the outer catch prints, and
                    // the widget keeps its previous content.
                    val tpreference = dbHelper.getAllTconfig()
                    val idioma = tpreference[0]["idioma"].toString()
                    // toString on a missing map key yields the text "null". That value matches
                    // neither the lock case ("0", "3") nor the data case ("1", "2", "4"), so such
                    // an instance shows the menu but no drawn data.
                    val s_activa = tpreference[0]["s_activa"].toString()
                    println("suscripcion: $s_activa")

                    // Obtener contexto traducido segun idioma
                    val contextLang = Funciones.updateLocale(context, idioma)

                    // String lookups use contextLang so labels follow the stored language, while
                    // colours and night mode are read from the original context. The RemoteViews
                    // starts from the bare layout, and the manager call at the end replaces the
                    // instance's whole previous view set. Any view not set in this pass, for
                    // example every data view of a locked instance, therefore shows its layout
                    // default.
                    val views = RemoteViews(contextLang.packageName, R.layout.wid17_layout)

                    // **Validar versión PRO**
                    if (s_activa == "0" || s_activa == "3") {
                        // Subscription values "0" and "3" show the upgrade banner and lock and
                        // hide the options menu. Any other value shows the menu, but only "1", "2"
                        // and "4" later reach the data block. With "5", for example, the menu is
                        // visible while the data views keep their layout defaults.
                        views.setTextViewText(R.id.pro_text17, contextLang.getString(R.string.upgrade_pro))
                        views.setViewVisibility(R.id.pro_layout17, View.VISIBLE)
                        views.setViewVisibility(R.id.candado17, View.VISIBLE)
                        views.setViewVisibility(R.id.wid17Menu, View.GONE)

                    } else {
                        views.setViewVisibility(R.id.pro_layout17, View.GONE)
                        views.setViewVisibility(R.id.candado17, View.GONE)
                        views.setViewVisibility(R.id.wid17Menu, View.VISIBLE)
                    }

                    // The overlay is hidden on every pass, whatever the subscription or location
                    // state.
                    views.setViewVisibility(R.id.overlay_layout17, View.GONE)

                    // BroadcastReceiver para actualizar a versión Pro
                    val actualizarProIntent = Intent(context, WidgetActualizarPro::class.java)
                    actualizarProIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    actualizarProIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // PendingIntents whose intents differ only in extras count as the same one, so
                    // the widget id is the request code to keep one banner intent per instance.
                    // With FLAG_UPDATE_CURRENT, a later pass for the same id refreshes the stored
                    // extra instead of reusing an old one.
                    val actualizarProPendingIntent = PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        actualizarProIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    views.setOnClickPendingIntent(R.id.pro_layout17, actualizarProPendingIntent)


                    // Every per-instance setting lives in this file under a base name followed by
                    // the widget id. For widget 42, for example, the location id is stored under
                    // "wid17Id42" and the zone name under "wid17Zone42".
                    val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

                    val nombreSeleccionado = prefs.getString("wid17Zone$appWidgetId", "-")
                    // A null default means that, until a location is saved for this id, the check
                    // below fails and only the lock, menu and button wiring is drawn.
                    val idSeleccionado = prefs.getString("wid17Id$appWidgetId", null)

                    // Activity de opciones del widget
                    val optionsIntent = Intent(context, WidgetOptionsActivity::class.java)
                    optionsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    optionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // The widget id goes both into the extra and into the request code, so the
                    // options screen opens for the instance that was tapped rather than for
                    // whichever one last set the intent.
                    val optionsPendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        optionsIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    views.setOnClickPendingIntent(R.id.wid17Menu, optionsPendingIntent)


                    // BroadcastReceiver para abrir la app principal
                    val abrirAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                    // Request code 0 and no extras make every instance share one PendingIntent,
                    // since opening the app needs no widget id.
                    val abrirAppPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        abrirAppIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    views.setOnClickPendingIntent(R.id.wid17AbrirApp, abrirAppPendingIntent)


                    // Verificar si se seleccionó una ubicación
                    if (!idSeleccionado.isNullOrEmpty() && idSeleccionado != "0") {

                        // **Bloque PRO**
                        if (s_activa == "1" || s_activa == "2" || s_activa == "4") {
                            // Reached only when a location id is stored that is neither empty nor
                            // "0" and the subscription is "1", "2" or "4". These four values read
                            // the same keys that are read again as wid17Unit to wid17UnitTheme
                            // further down. This first set goes to the weather call, the speed
                            // text and the force calculation; the second set drives the 12-hour
                            // clock and the colour theme.
                            var mostrar_medidas1 =
                                prefs.getString("wid17Unit$appWidgetId", "0")
                            var mostrar_medidas2 =
                                prefs.getString("wid17Unit2$appWidgetId", "0")
                            var mostrar_medidas3 =
                                prefs.getString("wid17Unit3$appWidgetId", "0")
                            var tema_colores =
                                prefs.getString("wid17UnitTheme$appWidgetId", "0") //0 clear | 1 dark

                            // Obtener información JSON desde SQLite
                            val jsonText = TalrotraDbHelper.GetJsonInfo(idSeleccionado, context)

                            // A null stored text becomes "{}", whose code is "", so the weather
                            // fetch is skipped. Text that is not valid JSON makes the JSONObject
                            // constructor throw JSONException, and the outer catch then drops the
                            // whole pass without updating the widget.
                            val jsonObject = JSONObject(jsonText ?: "{}")
                            val code = jsonObject.optString("code", "")
                            println("code: $code")




                            // Only a code of exactly "1" triggers the weather fetch. Any other
                            // value, including a missing one, skips straight to the drawing below,
                            // which then uses whatever values the prefs hold at that point or
                            // their defaults.
                            if ("1" == code) {
                                println("caca")
                                // Obtener latitud y longitud
                                val latitud = jsonObject.optString("latitud", "0.0")
                                // A missing coordinate falls back to the text "0.0" rather than
                                // null, so the weather call always receives two strings.
                                val longitud = jsonObject.optString("longitud", "0.0")

                                println("Latitud: $latitud")
                                println("Longitud: $longitud")

                                // Obtener fecha y hora actual local
                                val fecha_fecha_actual =
                                    Funciones.obtenerFechaHoraActual()


                                // Verificar si es horario de verano
                                val hora_verano = Funciones.esHoraVerano(
                                    fecha_fecha_actual,
                                    jsonObject.optString("tiene_hora_verano"),
                                    jsonObject.optString("dst")
                                )

                                // Desfase UTC en horas
                                val utc = jsonObject.optString("utc_offset", "0")
                                // The stored offset is divided by 60 to get whole hours, and
                                // integer division truncates toward zero. For example, "120" gives
                                // 2, "330" gives 5 with the extra 30 minutes dropped, "-90" gives
                                // -1, and text that is not a number gives 0.
                                val utcInt = utc.toIntOrNull() ?: 0
                                var utcHoras: Int = utcInt / 60

                                println("hora_verano: $hora_verano")
                                // Only a true result adds an hour. With offset "120" and summer
                                // time, utcHoras becomes 3; false leaves it at 2.
                                if (hora_verano == true) {
                                    utcHoras += 1
                                }

                                println("utc: $utcHoras")

                                // Ahora llamamos a GetJsonTiempo y pasamos latitud, longitud, context y idSeleccionado
                                val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(
                                    idSeleccionado,
                                    latitud,
                                    longitud,
                                    context
                                )

                                // Receives the raw weather JSON together with the three unit
                                // choices, the theme, the whole-hour offset and the widget id.
                                // Drawing continues after this call either way, reading the prefs
                                // below.
                                FuncionesWid17.UsarJsonWid17(
                                    idSeleccionado,
                                    nombreSeleccionado,
                                    mostrar_medidas1,
                                    mostrar_medidas2,
                                    mostrar_medidas3,
                                    tema_colores,
                                    utcHoras,
                                    jsonTiempo,
                                    context,
                                    appWidgetManager,
                                    appWidgetId
                                )


                            }



                            // Obtener los datos guardados
                            val wid17Meter = prefs.getString("wid17Meter$appWidgetId", "Valor por defecto")

                            val velocidad = prefs.getString("wid17Velocidad$appWidgetId", "")

                            // wid17Unit equal to "0" switches the six hour labels to 12-hour form,
                            // and wid17UnitTheme picks the palette: "0" light, "1" dark, anything
                            // else follows the system night mode.
                            val wid17Unit = prefs.getString("wid17Unit$appWidgetId", "0")
                            val wid17Unit2 = prefs.getString("wid17Unit2$appWidgetId", "0")

                            val wid17Unit3 = prefs.getString("wid17Unit3$appWidgetId", "0")
                            val wid17UnitTheme = prefs.getString("wid17UnitTheme$appWidgetId", "0")

                            val wid17Description =
                                prefs.getString("wid17Description$appWidgetId", "Valor por defecto")

                            val wid17IcoFooter2 =
                                prefs.getString("wid17IcoFooter2$appWidgetId", "#a97afd")

                            val wid17IcoFooter1 =
                                prefs.getString("wid17IcoFooter1$appWidgetId", "0f")

                            val wid17DateFooter1 =
                                prefs.getString("wid17DateFooter1$appWidgetId", "Valor por defecto")

                            val wid17DateFooter2 =
                                prefs.getString("wid17DateFooter2$appWidgetId", "Valor por defecto")

                            val wid17Hora =
                                prefs.getString("wid17Hora$appWidgetId", "Valor por defecto")

                            // Obtener datos de viento desde SharedPreferences
                            val wid17Dir16Point_1 =
                                prefs.getString("wid17Dir16Point_1$appWidgetId", "-")
                            val wid17Dir16Point_2 =
                                prefs.getString("wid17Dir16Point_2$appWidgetId", "-")
                            val wid17Dir16Point_3 =
                                prefs.getString("wid17Dir16Point_3$appWidgetId", "-")
                            val wid17Dir16Point_4 =
                                prefs.getString("wid17Dir16Point_4$appWidgetId", "-")
                            val wid17Dir16Point_5 =
                                prefs.getString("wid17Dir16Point_5$appWidgetId", "-")
                            val wid17Dir16Point_6 =
                                prefs.getString("wid17Dir16Point_6$appWidgetId", "-")

                            val wid17Velocidad_1 =
                                prefs.getString("wid17Velocidad_1$appWidgetId", "-")
                            val wid17Velocidad_2 =
                                prefs.getString("wid17Velocidad_2$appWidgetId", "-")
                            val wid17Velocidad_3 =
                                prefs.getString("wid17Velocidad_3$appWidgetId", "-")
                            val wid17Velocidad_4 =
                                prefs.getString("wid17Velocidad_4$appWidgetId", "-")
                            val wid17Velocidad_5 =
                                prefs.getString("wid17Velocidad_5$appWidgetId", "-")
                            val wid17Velocidad_6 =
                                prefs.getString("wid17Velocidad_6$appWidgetId", "-")

                            // The miles values feed the per-slot Beaufort force and arrow colour,
                            // while the plain Velocidad values are only shown as text.
                            val wid17VelocidadMiles_1 =
                                prefs.getString("wid17VelocidadMiles_1$appWidgetId", "-")
                            val wid17VelocidadMiles_2 =
                                prefs.getString("wid17VelocidadMiles_2$appWidgetId", "-")
                            val wid17VelocidadMiles_3 =
                                prefs.getString("wid17VelocidadMiles_3$appWidgetId", "-")
                            val wid17VelocidadMiles_4 =
                                prefs.getString("wid17VelocidadMiles_4$appWidgetId", "-")
                            val wid17VelocidadMiles_5 =
                                prefs.getString("wid17VelocidadMiles_5$appWidgetId", "-")
                            val wid17VelocidadMiles_6 =
                                prefs.getString("wid17VelocidadMiles_6$appWidgetId", "-")

                            // Obtener la hora en formato 24 horas (ejemplo: 5 para las 5 de la mañana)
                            val wid17NumHora_1 =
                                prefs.getString("wid17NumHora_1$appWidgetId", "1")
                            val wid17NumHora_2 =
                                prefs.getString("wid17NumHora_2$appWidgetId", "2")
                            val wid17NumHora_3 =
                                prefs.getString("wid17NumHora_3$appWidgetId", "3")
                            val wid17NumHora_4 =
                                prefs.getString("wid17NumHora_4$appWidgetId", "4")
                            val wid17NumHora_5 =
                                prefs.getString("wid17NumHora_5$appWidgetId", "5")
                            val wid17NumHora_6 =
                                prefs.getString("wid17NumHora_6$appWidgetId", "6")

                            // With no stored name the zone label shows the default "-".
                            println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")

                            // Configurar el widget con las preferencias guardadas
                            views.setTextViewText(R.id.wid17Zone, nombreSeleccionado)

                            // Crear un texto con diferentes tamaños
                            val texto =
                                if (wid17DateFooter2 != null && mostrar_medidas3 != null && mostrar_medidas2 != null) {
                                    // Speed text is only built when the stored value and both unit
                                    // choices are present. A null passed to setTextViewText shows
                                    // as empty text instead of failing.
                                    Funciones.textoVelocidad(
                                        wid17DateFooter2,
                                        mostrar_medidas3,
                                        mostrar_medidas2,
                                        context
                                    )
                                } else {
                                    null
                                }

                            val textoVelocidadActual =
                                if (wid17Meter != null && mostrar_medidas3 != null && mostrar_medidas2 != null) {
                                    Funciones.textoVelocidad(
                                        wid17Meter,
                                        mostrar_medidas3,
                                        mostrar_medidas2,
                                        context
                                    )
                                } else {
                                    null
                                }

                            views.setTextViewText(R.id.wid17DateFooter2, texto)
                            views.setTextViewText(R.id.wid17VelocidadActual, textoVelocidadActual)

                            //Fecha
                            println("wid17DateFooter1: $wid17DateFooter1")
                            views.setTextViewText(R.id.wid17DateFooter1, wid17DateFooter1)

                            // The six slot speeds are shown exactly as stored, with no unit
                            // conversion here, and "-" appears for a missing slot.
                            views.setTextViewText(R.id.velocidad1, wid17Velocidad_1)
                            views.setTextViewText(R.id.velocidad2, wid17Velocidad_2)
                            views.setTextViewText(R.id.velocidad3, wid17Velocidad_3)
                            views.setTextViewText(R.id.velocidad4, wid17Velocidad_4)
                            views.setTextViewText(R.id.velocidad5, wid17Velocidad_5)
                            views.setTextViewText(R.id.velocidad6, wid17Velocidad_6)

                            // Configurar formato de horas
                            var hora1 = wid17NumHora_1?.toInt()
                            // The toInt above throws on text that is not a number and ends the
                            // pass (the hour defaults "1" to "6" parse). In 12-hour mode (wid17Unit
                            // "0"), values above 12 drop by 12: 13 becomes 1 and 23 becomes 11,
                            // while 12 stays 12 and 0 stays 0. mostrarHorasAMPM receives the
                            // original 24-hour value, not the reduced one.
                            if (wid17Unit == "0" && hora1 != null && hora1 > 12) {
                                hora1 = hora1 - 12
                            }

                            // The hour string is parsed a second time here, so a value that is not
                            // a number throws at this point as well and ends the pass through the
                            // outer catch.
                            val ampm_hora1 =
                                if (wid17Unit != null && wid17NumHora_1 != null) {
                                    Funciones.mostrarHorasAMPM(
                                        wid17NumHora_1.toInt(),
                                        wid17Unit
                                    )
                                } else {
                                    null
                                }



                            // For slot text "15" with wid17Unit "0", hora1 is 3 and part1 is "3 "
                            // followed by the AM/PM text. The span starts at index 1, the length
                            // of "3", so the space and suffix draw at half size; for "10" it
                            // starts at index 2.
                            val txtpart1_1 : String = hora1.toString()
                            val txtpart1_2 : String = ampm_hora1.toString()
                            val part1 = "$txtpart1_1 $txtpart1_2"
                            val time1 = SpannableString(part1).apply {
                                // hora1 is null only when the stored string is null; the span is
                                // then skipped and the text is shown at one size.
                                if (hora1 != null) {
                                    setSpan(
                                        RelativeSizeSpan(0.5f),
                                        txtpart1_1.length,
                                        part1.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }

                            // Configurar formato de horas
                            var hora2 = wid17NumHora_2?.toInt()
                            // Slots 2 to 6 repeat slot 1's steps with their own keys and view ids,
                            // so a change to the hour format has to be made in all six blocks.
                            if (wid17Unit == "0" && hora2 != null && hora2 > 12) {
                                hora2 = hora2 - 12
                            }

                            val ampm_hora2 =
                                if (wid17Unit != null && wid17NumHora_2 != null) {
                                    Funciones.mostrarHorasAMPM(
                                        wid17NumHora_2.toInt(),
                                        wid17Unit
                                    )
                                } else {
                                    null
                                }

                            val txtpart2_1 : String = hora2.toString()
                            val txtpart2_2 : String = ampm_hora2.toString()
                            val part2 = "$txtpart2_1 $txtpart2_2"
                            val time2 = SpannableString(part2).apply {
                                if (hora2 != null) {
                                    setSpan(
                                        RelativeSizeSpan(0.5f),
                                        txtpart2_1.length,
                                        part2.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }



                            // Configurar formato de horas
                            var hora3 = wid17NumHora_3?.toInt()
                            if (wid17Unit == "0" && hora3 != null && hora3 > 12) {
                                hora3 = hora3 - 12
                            }

                            val ampm_hora3 =
                                if (wid17Unit != null && wid17NumHora_3 != null) {
                                    Funciones.mostrarHorasAMPM(
                                        wid17NumHora_3.toInt(),
                                        wid17Unit
                                    )
                                } else {
                                    null
                                }

                            val txtpart3_1 : String = hora3.toString()
                            val txtpart3_2 : String = ampm_hora3.toString()
                            val part3 = "$txtpart3_1 $txtpart3_2"
                            val time3 = SpannableString(part3).apply {
                                if (hora3 != null) {
                                    setSpan(
                                        RelativeSizeSpan(0.5f),
                                        txtpart3_1.length,
                                        part3.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }




                            // Configurar formato de horas
                            var hora4 = wid17NumHora_4?.toInt()
                            if (wid17Unit == "0" && hora4 != null && hora4 > 12) {
                                hora4 = hora4 - 12
                            }



                            val ampm_hora4 =
                                if (wid17Unit != null && wid17NumHora_4 != null) {
                                    Funciones.mostrarHorasAMPM(
                                        wid17NumHora_4.toInt(),
                                        wid17Unit
                                    )
                                } else {
                                    null
                                }

                            val txtpart4_1 : String = hora4.toString()
                            val txtpart4_2 : String = ampm_hora4.toString()
                            val part4 = "$txtpart4_1 $txtpart4_2"
                            val time4 = SpannableString(part4).apply {
                                if (hora4 != null) {
                                    setSpan(
                                        RelativeSizeSpan(0.5f),
                                        txtpart4_1.length,
                                        part4.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }





                            // Configurar formato de horas
                            var hora5 = wid17NumHora_5?.toInt()
                            if (wid17Unit == "0" && hora5 != null && hora5 > 12) {
                                hora5 = hora5 - 12
                            }

                            val ampm_hora5 =
                                if (wid17Unit != null && wid17NumHora_5 != null) {
                                    Funciones.mostrarHorasAMPM(
                                        wid17NumHora_5.toInt(),
                                        wid17Unit
                                    )
                                } else {
                                    null
                                }

                            val txtpart5_1 : String = hora5.toString()
                            val txtpart5_2 : String = ampm_hora5.toString()
                            val part5 = "$txtpart5_1 $txtpart5_2"
                            val time5 = SpannableString(part5).apply {
                                if (hora5 != null) {
                                    setSpan(
                                        RelativeSizeSpan(0.5f),
                                        txtpart5_1.length,
                                        part5.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }





                            // Configurar formato de horas
                            var hora6 = wid17NumHora_6?.toInt()
                            if (wid17Unit == "0" && hora6 != null && hora6 > 12) {
                                hora6 = hora6 - 12
                            }

                            val ampm_hora6 =
                                if (wid17Unit != null && wid17NumHora_6 != null) {
                                    Funciones.mostrarHorasAMPM(
                                        wid17NumHora_6.toInt(),
                                        wid17Unit
                                    )
                                } else {
                                    null
                                }

                            val txtpart6_1 : String = hora6.toString()
                            val txtpart6_2 : String = ampm_hora6.toString()
                            val part6 = "$txtpart6_1 $txtpart6_2"
                            val time6 = SpannableString(part6).apply {
                                if (hora6 != null) {
                                    // Slot 6 shrinks its suffix to 0.6 of the base size, where
                                    // slots 1 to 5 use 0.5.
                                    setSpan(
                                        RelativeSizeSpan(0.6f),
                                        txtpart6_1.length,
                                        part6.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }



                            // All six labels are applied after every slot is built, so a parse
                            // failure in any slot leaves none of them set, because the pass ends
                            // in the outer catch.
                            views.setTextViewText(R.id.time1, time1)
                            views.setTextViewText(R.id.time2, time2)
                            views.setTextViewText(R.id.time3, time3)
                            views.setTextViewText(R.id.time4, time4)
                            views.setTextViewText(R.id.time5, time5)
                            views.setTextViewText(R.id.time6, time6)



                            //6
                            val velocidad6 = wid17Velocidad_6?.toDoubleOrNull()
                            // The parsed plain speed is only printed. The force comes from the
                            // miles value with the unit choice in mostrar_medidas3, and "-" or a
                            // missing value gives a null force, a null colour key and the default
                            // arrow.
                            val velocidadMiles6 = wid17VelocidadMiles_6?.toDoubleOrNull()
                            println("velocidad: $velocidad6")
                            val fuerza_viento_6 = if (velocidadMiles6 != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidadMiles6, mostrar_medidas3) else null
                            val estado_viento_6 = if (fuerza_viento_6 != null) Funciones.colorBeaufort(fuerza_viento_6)  else null

                            // Four colour keys map to four arrow drawables. A null key, or any key
                            // other than these four, falls back to the first arrow, so every slot
                            // still gets an arrow.
                            var originalBitmap6 = when (estado_viento_6) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap6: $wid17Dir16Point_6")
                            println(originalBitmap6)
                            // If the drawable yields no bitmap, this slot's image view is left at
                            // its layout default.
                            if (originalBitmap6 != null) {
                                println("originalBitmap6: ")

                                // The stored direction is turned into a rotation by anguloOpuesto
                                // before being applied; a null angle leaves the matrix as the
                                // identity.
                                var angle6 = wid17Dir16Point_6?.toFloatOrNull()
                                var angleRotate6 = angle6?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix6 = Matrix().apply {
                                    if (angleRotate6 != null) {
                                        // postRotate takes degrees and rotates about the origin.
                                        // With a rotating matrix, Bitmap.createBitmap returns a
                                        // bitmap sized to the rotated bounds, so a 100×100 arrow
                                        // at 45 degrees comes back about 142×142 and scaled to fit
                                        // its view. The filter flag smooths the rotated edges.
                                        postRotate(angleRotate6)
                                    }
                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmap6 = Bitmap.createBitmap(originalBitmap6, 0, 0, originalBitmap6.width, originalBitmap6.height, matrix6, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.image6, rotatedBitmap6)

                            }

                            //5
                            val velocidad5 = wid17Velocidad_5?.toDoubleOrNull()
                            // Slots 5 down to 1 repeat the slot 6 steps with their own keys and
                            // image ids. Each block writes a different view, so their order does
                            // not change the result.
                            val velocidadMiles5 = wid17VelocidadMiles_5?.toDoubleOrNull()
                            println("velocidad: $velocidad5")
                            val fuerza_viento_5 = if (velocidadMiles5 != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidadMiles5, mostrar_medidas3) else null
                            val estado_viento_5 = if (fuerza_viento_5 != null) Funciones.colorBeaufort(fuerza_viento_5)  else null

                            var originalBitmap5 = when (estado_viento_5) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap5: $wid17Dir16Point_5")
                            println(originalBitmap5)
                            if (originalBitmap5 != null) {
                                println("originalBitmap5: ")

                                var angle5 = wid17Dir16Point_5?.toFloatOrNull()
                                var angleRotate5 = angle5?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix5 = Matrix().apply {
                                    if (angleRotate5 != null) {
                                        postRotate(angleRotate5)
                                    }
                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmap5 = Bitmap.createBitmap(originalBitmap5, 0, 0, originalBitmap5.width, originalBitmap5.height, matrix5, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.image5, rotatedBitmap5)

                            }

                            //4
                            val velocidad4 = wid17Velocidad_4?.toDoubleOrNull()
                            val velocidadMiles4 = wid17VelocidadMiles_4?.toDoubleOrNull()
                            println("velocidad: $velocidad4")
                            val fuerza_viento_4 = if (velocidadMiles4 != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidadMiles4, mostrar_medidas3) else null
                            val estado_viento_4 = if (fuerza_viento_4 != null) Funciones.colorBeaufort(fuerza_viento_4)  else null

                            var originalBitmap4 = when (estado_viento_4) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap4: $wid17Dir16Point_4")
                            println(originalBitmap4)
                            if (originalBitmap4 != null) {
                                println("originalBitmap4: ")

                                var angle4 = wid17Dir16Point_4?.toFloatOrNull()
                                var angleRotate4 = angle4?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix4 = Matrix().apply {
                                    if (angleRotate4 != null) {
                                        postRotate(angleRotate4)
                                    }
                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmap4 = Bitmap.createBitmap(originalBitmap4, 0, 0, originalBitmap4.width, originalBitmap4.height, matrix4, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.image4, rotatedBitmap4)

                            }

                            //3
                            val velocidad3 = wid17Velocidad_3?.toDoubleOrNull()
                            val velocidadMiles3 = wid17VelocidadMiles_3?.toDoubleOrNull()
                            println("velocidad: $velocidad3")
                            val fuerza_viento_3 = if (velocidadMiles3 != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidadMiles3, mostrar_medidas3) else null
                            val estado_viento_3 = if (fuerza_viento_3 != null) Funciones.colorBeaufort(fuerza_viento_3)  else null

                            var originalBitmap3 = when (estado_viento_3) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap1: $wid17Dir16Point_3")
                            println(originalBitmap3)
                            if (originalBitmap3 != null) {
                                println("originalBitmap3: ")

                                var angle3 = wid17Dir16Point_3?.toFloatOrNull()
                                var angleRotate3 = angle3?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix3 = Matrix().apply {
                                    if (angleRotate3 != null) {
                                        postRotate(angleRotate3)
                                    }

                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmap3 = Bitmap.createBitmap(originalBitmap3, 0, 0, originalBitmap3.width, originalBitmap3.height, matrix3, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.image3, rotatedBitmap3)

                            }

                            //2
                            val velocidad2 = wid17Velocidad_2?.toDoubleOrNull()
                            val velocidadMiles2 = wid17VelocidadMiles_2?.toDoubleOrNull()
                            println("velocidad: $velocidad2")
                            val fuerza_viento_2 = if (velocidadMiles2 != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidadMiles2, mostrar_medidas3) else null
                            val estado_viento_2 = if (fuerza_viento_2 != null) Funciones.colorBeaufort(fuerza_viento_2)  else null

                            var originalBitmap2 = when (estado_viento_2) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap1: $wid17Dir16Point_2")
                            println(originalBitmap2)
                            if (originalBitmap2 != null) {
                                println("originalBitmap2: ")
                                var angle2 = wid17Dir16Point_2?.toFloatOrNull()
                                var angleRotate2 = angle2?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix2 = Matrix().apply {
                                    if (angleRotate2 != null) {
                                        postRotate(angleRotate2)
                                    }

                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmap2 = Bitmap.createBitmap(originalBitmap2, 0, 0, originalBitmap2.width, originalBitmap2.height, matrix2, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.image2, rotatedBitmap2)

                            }

                            //1
                            val velocidad1 = wid17Velocidad_1?.toDoubleOrNull()
                            val velocidadMiles1 = wid17VelocidadMiles_1?.toDoubleOrNull()
                            println("velocidad: $velocidad1")
                            val fuerza_viento_1 = if (velocidadMiles1 != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidadMiles1, mostrar_medidas3) else null
                            val estado_viento_1 = if (fuerza_viento_1 != null) Funciones.colorBeaufort(fuerza_viento_1)  else null

                            var originalBitmap1 = when (estado_viento_1) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap1: $wid17Dir16Point_1")
                            println(originalBitmap1)
                            if (originalBitmap1 != null) {
                                println("originalBitmap2: ")
                                var angle1 = wid17Dir16Point_1?.toFloatOrNull()
                                var angleRotate1 = angle1?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix1 = Matrix().apply {
                                    if (angleRotate1 != null) {
                                        postRotate(angleRotate1)
                                    }

                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmap1 = Bitmap.createBitmap(originalBitmap1, 0, 0, originalBitmap1.width, originalBitmap1.height, matrix1, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.image1, rotatedBitmap1)

                            }


                            println("wid17Unit: $wid17Unit")
                            println("wid17Unit2: $wid17Unit2")
                            println("wid17Unit3: $wid17Unit3")

                            //Footer velocidad
                            val velocidad_ultima = wid17Meter?.toDoubleOrNull()
                            // wid17Meter defaults to "Valor por defecto" and wid17Velocidad to "";
                            // a value that does not parse is null, as for the slots.
                            // velocidad_ultima is only printed; velocidad_actual feeds the force
                            // below.
                            val velocidad_actual = velocidad?.toDoubleOrNull()
                            println("velocidad: $velocidad_ultima")

                            // The footer force uses the plain wid17Velocidad value, while the slot
                            // forces use the miles values; both are passed the same unit choice.
                            val fuerza_viento = if (velocidad_actual != null && mostrar_medidas3 != null) Funciones.fuerzaViento(velocidad_actual, mostrar_medidas3) else null
                            // The description is resolved with contextLang, so it follows the
                            // stored language. A null force sets empty description text.
                            val estado_viento = if (fuerza_viento != null) Funciones.estadoViento(fuerza_viento, contextLang) else null
                            views.setTextViewText(R.id.wid17Description, estado_viento)

                            val estado_viento_colors = if (fuerza_viento != null) Funciones.colorBeaufort(fuerza_viento)  else null
                            // Uses the same colour-to-arrow mapping as the slots, falling back to
                            // the first arrow when there is no force.
                            var originalBitmaps = when (estado_viento_colors) {
                                "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                                "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                                "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                                "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                                else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            }
                            println("originalBitmap1: $wid17IcoFooter1")
                            println(originalBitmaps)
                            if (originalBitmaps != null) {
                                println("originalBitmap2: ")
                                // The footer arrow's angle comes from wid17IcoFooter1, run through
                                // the same anguloOpuesto rotation as the slot arrows.
                                var angle = wid17IcoFooter1?.toFloatOrNull()
                                var angleRotate = angle?.let { Funciones.anguloOpuesto(it) }

                                // Crear una matriz de transformación para rotar el bitmap
                                val matrix = Matrix().apply {
                                    if (angleRotate != null) {
                                        postRotate(angleRotate)
                                    }

                                }

                                // Crear un nuevo bitmap rotado a partir del bitmap original y la matriz de transformación
                                val rotatedBitmaps = Bitmap.createBitmap(originalBitmaps, 0, 0, originalBitmaps.width, originalBitmaps.height, matrix, true)

                                // Establecer el bitmap rotado en el ImageView
                                views.setImageViewBitmap(R.id.wid17IcoFooter1, rotatedBitmaps)

                            }

                            // The date label is always set to the fixed localized string
                            // t_wind_at_land, not to a stored value.
                            println("fuerza_viento: $fuerza_viento")

                            //Fecha velocidad
                            views.setTextViewText(R.id.wid17Date, contextLang.getString(R.string.t_wind_at_land))


                            // Tema de colores
                            println("wid17UnitTheme: $wid17UnitTheme")
                            // Each palette sets the background through setInt with
                            // "setBackgroundResource". It then colours the zone with the zone
                            // colour, the date and current speed with colour 1, the description
                            // and six times with colour 2, and the six slot speeds and both
                            // footers with colour 3. Views outside this list keep their layout
                            // colours. All colours resolve from context, not contextLang.
                            if(wid17UnitTheme == "0") {
                                views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                                views.setTextColor(R.id.wid17Zone, context.getColor(R.color.textColorZoneLight))
                                views.setTextColor(R.id.wid17Date, context.getColor(R.color.textColor1Light))
                                views.setTextColor(R.id.wid17VelocidadActual, context.getColor(R.color.textColor1Light))
                                views.setTextColor(R.id.wid17Description, context.getColor(R.color.textColor2Light))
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
                                views.setTextColor(R.id.wid17DateFooter1, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.wid17DateFooter2, context.getColor(R.color.textColor3Light))
                            } else if(wid17UnitTheme == "1") {
                                views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                                views.setTextColor(R.id.wid17Zone, context.getColor(R.color.textColorZoneDark))
                                views.setTextColor(R.id.wid17Date, context.getColor(R.color.textColor1Dark))
                                views.setTextColor(R.id.wid17VelocidadActual, context.getColor(R.color.textColor1Dark))
                                views.setTextColor(R.id.wid17Description, context.getColor(R.color.textColor2Dark))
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
                                views.setTextColor(R.id.wid17DateFooter1, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.wid17DateFooter2, context.getColor(R.color.textColor3Dark))
                            } else {
                                // Only UI_MODE_NIGHT_YES counts as dark, so UI_MODE_NIGHT_NO or an
                                // undefined mode gets the light palette. The mode is read at draw
                                // time, so a system theme change shows only after the next redraw.
                                val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                                println("isNightMode: $isNightMode")
                                if (isNightMode) {
                                    // Colores para el modo oscuro
                                    println("isNightMode")
                                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                                    views.setTextColor(R.id.wid17Zone, context.getColor(R.color.textColorZoneDark))
                                    views.setTextColor(R.id.wid17Date, context.getColor(R.color.textColor1Dark))
                                    views.setTextColor(R.id.wid17VelocidadActual, context.getColor(R.color.textColor1Dark))
                                    views.setTextColor(R.id.wid17Description, context.getColor(R.color.textColor2Dark))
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
                                    views.setTextColor(R.id.wid17DateFooter1, context.getColor(R.color.textColor3Dark))
                                    views.setTextColor(R.id.wid17DateFooter2, context.getColor(R.color.textColor3Dark))

                                } else {
                                    // Colores para el modo claro
                                    println("isLightMode")
                                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                                    views.setTextColor(R.id.wid17Zone, context.getColor(R.color.textColorZoneLight))
                                    views.setTextColor(R.id.wid17Date, context.getColor(R.color.textColor1Light))
                                    views.setTextColor(R.id.wid17VelocidadActual, context.getColor(R.color.textColor1Light))
                                    views.setTextColor(R.id.wid17Description, context.getColor(R.color.textColor2Light))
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
                                    views.setTextColor(R.id.wid17DateFooter1, context.getColor(R.color.textColor3Light))
                                    views.setTextColor(R.id.wid17DateFooter2, context.getColor(R.color.textColor3Light))
                                }
                            }


                        }

                    }


                    // Actualizar el widget
                    appWidgetManager.updateAppWidget(appWidgetId, views)

                } catch (e: OutOfMemoryError) {
                    // An OutOfMemoryError anywhere in the pass, for example during bitmap
                    // creation, skips the final updateAppWidget call and only sets the flag.
                    fueOOM = true
                }

            } catch (e: Exception) {
                // The widget keeps its previous content and no retry is started here; the next
                // redraw waits for the next update, broadcast or scheduled run.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")

            }

            // Si hubo OOM, limpiar la caché
            if (fueOOM) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                val cacheDir = context.cacheDir
                // deleteRecursively removes the app's cache directory together with the directory
                // itself. Its Boolean result is ignored, and the widget is not redrawn in this
                // pass.
                cacheDir.deleteRecursively()
            }
        }


    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Reached through super.onReceive when instances are removed. Each id gets its worker
        // cancelled and every key the drawing code reads for that id removed.
        for (appWidgetId in appWidgetIds) {
            // Cancelar el worker asociado a este widget
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // Eliminar los datos del widget de SharedPreferences
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // All removals for one id go through one editor and are written together by apply
            // below.
            val editor = prefs.edit()
            // 0.- Zone
            editor.remove("wid17Zone$appWidgetId")
            // 1.- ID
            editor.remove("wid17Id$appWidgetId")
            // 2.- Meter
            editor.remove("wid17Meter$appWidgetId")
            // 3.- velocidad
            editor.remove("wid17Velocidad$appWidgetId")
            // 4.- Unit
            editor.remove("wid17Unit$appWidgetId")
            // 5.- Unit2
            editor.remove("wid17Unit2$appWidgetId")
            // 6.- Unit3
            editor.remove("wid17Unit3$appWidgetId")
            // 7.- UnitTheme
            editor.remove("wid17UnitTheme$appWidgetId")
            // 8.- IcoFooter1
            editor.remove("wid17IcoFooter1$appWidgetId")
            // 9.- Description
            editor.remove("wid17Description$appWidgetId")
            // 10.- DateFooter1
            editor.remove("wid17DateFooter1$appWidgetId")
            // 11.- DateFooter2
            editor.remove("wid17DateFooter2$appWidgetId")
            // 12.- IcoFooter2
            editor.remove("wid17IcoFooter2$appWidgetId")
            // 13.- IcoFooter1
            editor.remove("wid17IcoFooter1$appWidgetId")
            // 14.- Hora
            editor.remove("wid17Hora$appWidgetId")
            // 15.- Dir16Point_1
            editor.remove("wid17Dir16Point_1$appWidgetId")
            // 16.- Dir16Point_2
            editor.remove("wid17Dir16Point_2$appWidgetId")
            // 17.- Dir16Point_3
            editor.remove("wid17Dir16Point_3$appWidgetId")
            // 18.- Dir16Point_4
            editor.remove("wid17Dir16Point_4$appWidgetId")
            // 19.- Dir16Point_5
            editor.remove("wid17Dir16Point_5$appWidgetId")
            // 20.- Dir16Point_6
            editor.remove("wid17Dir16Point_6$appWidgetId")
            // 21.- Velocidad_1
            editor.remove("wid17Velocidad_1$appWidgetId")
            // 22.- Velocidad_2
            editor.remove("wid17Velocidad_2$appWidgetId")
            // 23.- Velocidad_3
            editor.remove("wid17Velocidad_3$appWidgetId")
            // 24.- Velocidad_4
            editor.remove("wid17Velocidad_4$appWidgetId")
            // 25.- Velocidad_5
            editor.remove("wid17Velocidad_5$appWidgetId")
            // 27.- Velocidad_6
            editor.remove("wid17Velocidad_6$appWidgetId")
            // 29.- VelocidadMiles_1
            editor.remove("wid17VelocidadMiles_1$appWidgetId")
            // 30.- VelocidadMiles_2
            editor.remove("wid17VelocidadMiles_2$appWidgetId")
            // 31.- VelocidadMiles_3
            editor.remove("wid17VelocidadMiles_3$appWidgetId")
            // 32.- VelocidadMiles_4
            editor.remove("wid17VelocidadMiles_4$appWidgetId")
            // 33.- VelocidadMiles_5
            editor.remove("wid17VelocidadMiles_5$appWidgetId")
            // 34.- VelocidadMiles_6
            editor.remove("wid17VelocidadMiles_6$appWidgetId")

            // 35.- NumHora_1
            editor.remove("wid17NumHora_1$appWidgetId")
            // 36.- NumHora_2
            editor.remove("wid17NumHora_2$appWidgetId")
            // 37.- NumHora_3
            editor.remove("wid17NumHora_3$appWidgetId")
            // 38.- NumHora_4
            editor.remove("wid17NumHora_4$appWidgetId")
            // 39.- NumHora_5
            editor.remove("wid17NumHora_5$appWidgetId")
            // 40.- NumHora_6
            editor.remove("wid17NumHora_6$appWidgetId")


            // apply updates the in-memory prefs at once and writes to disk in the background, so a
            // later read in this process already sees the keys gone.
            editor.apply()
        }
        // The base class is called only after every id's worker and prefs have been cleared.
        super.onDeleted(context, appWidgetIds)
    }




}
