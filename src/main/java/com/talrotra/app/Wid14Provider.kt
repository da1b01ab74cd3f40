/*
 * Drives a home-screen widget that shows a zone name, a main time value and four time slots, all
 * drawn from per-widget SharedPreferences entries keyed by the widget id. The system callbacks
 * onUpdate and onReceive loop over widget ids and call updateAppWidget. That method launches a
 * background coroutine running actualizarWidgetEnSegundoPlano, which reads the app language from
 * the database, may refresh stored data through FuncionesWid14.UsarJsonWid14, schedules the next
 * refresh, builds a RemoteViews and pushes it to AppWidgetManager. onDeleted undoes the per-widget
 * state by cancelling the worker and removing the widget's keys. Every path must agree on the
 * "WidgetPrefs" file and the "wid14...$id" key names.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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

class Wid14Provider : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        println("Número de instancias del widget: "+ appWidgetIds.size)
        // For each id, the next-hour work is scheduled before the redraw starts. updateAppWidget
        // only launches a coroutine and returns, so the loop never waits for drawing. Failures
        // inside that coroutine are printed there and never reach the catches below.
        for (appWidgetId in appWidgetIds) {

            // The three checked exceptions are rethrown wrapped in RuntimeException, so one of
            // them aborts the loop, and the remaining ids in this call are neither scheduled nor
            // redrawn.
            try {
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                Companion.updateAppWidget(context, appWidgetManager, appWidgetId)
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
     * Runs for every broadcast this provider receives, not only widget actions. After the base
     * class dispatches standard widget actions to onUpdate, onDeleted or onEnabled, every current
     * instance is redrawn again. An update broadcast therefore starts two redraw coroutines per
     * widget, one from onUpdate and one from the loop here. No next-hour scheduling happens on
     * this path.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Ids come from AppWidgetManager for this provider class, not from the intent, so the loop
        // covers every instance the manager currently reports, whichever ids the broadcast named.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(
                context,
                Wid14Provider::class.java
            )
        )


        println("Número de instancias del widget: "+ appWidgetIds.size)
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
     * Each removed instance has its worker cancelled and its keys deleted. If that id is read
     * again, every lookup falls back to its default, and with no "wid14Id" key the redraw returns
     * early.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            // Cancelar cualquier tarea o worker relacionada con el widgetId
            WidUpdateWorker.cancelPeriodicUpdate(context, widgetId)

            // Eliminar SharedPreferences relacionados con el widget
            val preferences: SharedPreferences =
                context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

            // All removals for one widget id go through a single editor and reach the stored
            // preferences only at the apply call below. Removing a key that does not exist changes
            // nothing.
            val editor = preferences.edit() // Obtén el editor

            // Borrar SharedPreferences basados en el widgetId
            editor.remove("wid14Zone$widgetId")
            editor.remove("wid14Id$widgetId")
            editor.remove("wid14Hour$widgetId")
            editor.remove("wid14Unit$widgetId")
            editor.remove("wid14Unit2$widgetId")
            editor.remove("wid14UnitTheme$widgetId")

            editor.remove("wid14IcoFooter1$widgetId")
            editor.remove("wid14Description$widgetId")

            editor.remove("wid14Date$widgetId")
            editor.remove("wid14DateFooter1$widgetId")
            editor.remove("wid14DateFooter2$widgetId")
            editor.remove("wid14IcoFooter2$widgetId")
            editor.remove("wid14IcoFooter1$widgetId")
            editor.remove("wid14Hora$widgetId")

            editor.remove("wid14SalidaSol$widgetId")
            editor.remove("wid14PuestaSol$widgetId")
            editor.remove("wid14Amanecer$widgetId")
            editor.remove("wid14Atardecer$widgetId")

            // apply writes to disk asynchronously and returns at once, but the in-memory
            // preferences already reflect the removals, so a redraw started right after sees the
            // keys as missing.
            editor.apply() // Guarda los cambios
        }
        // The keys removed above must stay in step with every key read in
        // actualizarWidgetEnSegundoPlano, or entries for deleted widgets stay in "WidgetPrefs".
        super.onDeleted(context, appWidgetIds)
    }

    companion object {
        /**
         * Public alias that forwards straight to updateAppWidget, so outside callers get the same
         * fire-and-forget behaviour.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Starts the redraw on Dispatchers.Default in a new CoroutineScope and returns at once,
         * giving the caller no result or completion signal. Any Exception from the body is printed
         * and swallowed. Concurrent calls for the same id run independently, and whichever pushes
         * its view last decides what the widget shows.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // ▼▼▼ INICIAR EN SEGUNDO PLANO USANDO COROUTINES ▼▼▼
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds the complete widget view and, at the end of the main branch, pushes it with
         * AppWidgetManager.updateAppWidget. That call replaces the whole RemoteViews, so any view
         * not set here shows its layout default. Nothing is pushed when the stored id is missing,
         * when any step throws, or on OutOfMemoryError; in those cases the widget keeps what it
         * showed before. RuntimeExceptions rethrown from the scheduling step also end in the
         * generic catch at the end.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget 1")

                // Obtener el idioma desde la base de datos
                val dbHelper = TalrotraDbHelper(context)
                val cursor = dbHelper.getAllTconfig()
                // Only the first config row is used. An empty result throws an index error, which
                // the outer catch prints, and no update is pushed.
                val valorConfig = cursor[0]["idioma"].toString()
                // contextIdioma is used for string lookups so labels follow the stored language.
                // Colors and preferences keep using the plain context.
                val contextIdioma = Funciones.updateLocale(context, valorConfig)

                val view = RemoteViews(contextIdioma.packageName, R.layout.wid14_layout)

                // Ocultar la capa superpuesta
                view.setViewVisibility(R.id.overlay_layout14, View.GONE)
                // Tapping the menu opens WidgetOptionsActivity for this particular instance; the
                // id travels as EXTRA_APPWIDGET_ID.
                val configurationIntent = Intent(context, WidgetOptionsActivity::class.java)
                configurationIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                )
                configurationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // The widget id is the request code because PendingIntents whose intents differ
                // only in extras count as the same one. With FLAG_UPDATE_CURRENT, a shared code
                // would let the last widget's id overwrite the extra for all of them.
                val configurationPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    configurationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                view.setOnClickPendingIntent(
                    R.id.wid14Menu,
                    configurationPendingIntent
                )



                // Boton Abrir la app
                val intent = Intent(context, WidgetButtonAbrirApp::class.java)
                // Every instance shares request code 0. This works because the intent carries no
                // per-widget extras, so all widgets can use one broadcast.
                val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                view.setOnClickPendingIntent(R.id.wid14AbrirApp, pendingIntent)


                val sharedPreferences: SharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // The zone name is shown as stored in wid14Zone; "-" appears when none was saved.
                val nombreZona: String? = sharedPreferences.getString("wid14Zone" + appWidgetId, "-")


                // Obtenemos el id guardado anteriormente para asignar el punto a la info del widget
                val idSeleccionado = sharedPreferences.getString("wid14Id$appWidgetId", null)
                // With no selected id the method returns before scheduling or pushing any view, so
                // an unconfigured widget neither refreshes nor schedules its next update here.
                if (idSeleccionado.isNullOrEmpty()) {
                    return // Evita seguir ejecutando el método si no hay id válido
                }else{

                    // These unit and theme values are read before UsarJsonWid14 runs and are what
                    // that call receives; the display below reads the same keys again afterwards.
                    val unidadInicial = sharedPreferences.getString("wid14Unit$appWidgetId", "0")
                    val unidad2Inicial = sharedPreferences.getString("wid14Unit2$appWidgetId", "0")
                    val uniThemeInicial = sharedPreferences.getString("wid14UnitTheme$appWidgetId", "0")

                    // Missing info falls back to an empty object, so code becomes "" and the
                    // refresh branch below is skipped.
                    val jsonObject = JSONObject(TalrotraDbHelper.GetJsonInfo(idSeleccionado, context) ?: "{}")
                    val code: String? = jsonObject.optString("code", "")
                    val calendar = Calendar.getInstance()
                    // Calendar months are zero-based, so January gives 0 and mes becomes 1 before
                    // it is passed to GetJsonMareas.
                    val mes = (calendar[Calendar.MONTH] + 1)
                    val ano = calendar[Calendar.YEAR]
                    println("code: $code")
                    // utc stays 0 unless the branch below runs. It later feeds fechaFormateada, so
                    // widgets whose code is not "1" compare slot times against
                    // obtenerMinutosConDesplazamientoUTC(0).
                    var utc = 0
                    if ("1" == code) {
                        println("caca")
                        val latitud: String? = jsonObject.optString("latitud", "0.0")
                        val longitud: String? = jsonObject.optString("longitud", "0.0")
                        println("Latitud: $latitud")
                        println("Longitud: $longitud")
                        // Verificar si tiene horario de verano (tiene_hora_verano)
                        val hora_verano: Boolean = Funciones.esHoraVerano(Funciones.obtenerFechaHoraActual(), jsonObject.optString("tiene_hora_verano"), jsonObject.optString("dst"))
                        // utc_offset is divided by 60 with integer division, which truncates
                        // toward zero: "120" gives 2, "330" gives 5, "-90" gives -1, and a missing
                        // or non-numeric value gives 0. hora_verano then adds 1, so "120" in
                        // daylight time ends as 3.
                        utc = jsonObject.optString("utc_offset", "0").toIntOrNull()?.div(60) ?: 0
                        // Si tiene horario de verano, sumar una hora al UTC
                        utc = if (hora_verano) utc + 1 else utc
                        println("hora_verano: $hora_verano")
                        println("utc: $utc")
                        // Tide data is requested for the current month and year, and weather for
                        // the point's coordinates. Either result may be null and is passed on
                        // unchecked.
                        val jsonMareas: String? = TalrotraDbHelper.GetJsonMareas(idSeleccionado, mes.toString(), ano.toString(), context)
                        val jsonTiempo: String? = TalrotraDbHelper.GetJsonTiempo(idSeleccionado, latitud!!, longitud!!, context)
                        // UsarJsonWid14 receives the zone, the initial units, the offset and both
                        // JSON strings for this widget. It runs before the preferences below are
                        // read, so anything it stores under this widget's keys shows up in this
                        // same redraw.
                        FuncionesWid14.UsarJsonWid14(idSeleccionado,nombreZona,unidadInicial,unidad2Inicial,uniThemeInicial,utc,jsonMareas,jsonTiempo,context,appWidgetId)
                    }


                    // SharedPreferences
                    val hora = sharedPreferences.getString("wid14Hour$appWidgetId", "1441")
                    val unidad = sharedPreferences.getString("wid14Unit$appWidgetId", "0")
                    val unidad2 = sharedPreferences.getString("wid14Unit2$appWidgetId", "0")
                    val uniTheme = sharedPreferences.getString("wid14UnitTheme$appWidgetId", "0")
                    val description =
                        sharedPreferences.getString("wid14Description$appWidgetId", "Valor por defecto")
                    val icoFooter2 = sharedPreferences.getString("wid14IcoFooter2$appWidgetId", "#a97afd")
                    val icoFooter1 = sharedPreferences.getString("wid14IcoFooter1$appWidgetId", "0f")
                    val dateInit = sharedPreferences.getString("wid14Date$appWidgetId", "Valor por defecto")
                    val dateFooter1 = sharedPreferences.getString("wid14DateFooter1$appWidgetId", "Valor por defecto")
                    val dateFooter2 = sharedPreferences.getString("wid14DateFooter2$appWidgetId", "Valor por defecto")
                    val datehour = sharedPreferences.getString("wid14Hora$appWidgetId", "Valor por defecto")

                    println("updateAppWidget nombreSeleccionado: " + nombreZona)
                    val salidasol = sharedPreferences.getString("wid14SalidaSol$appWidgetId", "0")
                    println("updateAppWidget nombreSeleccionado: " + nombreZona)
                    val puestasol = sharedPreferences.getString("wid14PuestaSol$appWidgetId", "0")
                    println("updateAppWidget nombreSeleccionado: " + nombreZona)
                    val amanecer = sharedPreferences.getString("wid14Amanecer$appWidgetId", "0")
                    println("updateAppWidget nombreSeleccionado: " + nombreZona)
                    val atardecer = sharedPreferences.getString("wid14Atardecer$appWidgetId", "0")
                    println("updateAppWidget nombreSeleccionado: " + nombreZona)


                    // hora is parsed with toInt. A non-numeric stored value throws
                    // NumberFormatException, which the local catches do not handle, so it reaches
                    // the outer catch and ends the redraw before any view is pushed.
                    if (hora != null) {
                        // programa próxima actualización
                        try {
                            // The next refresh is scheduled from the stored hora before any
                            // drawing, so it is requested even if a later drawing step fails.
                            WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, hora.toInt(), context)
                        } catch (e: ExecutionException) {
                            throw RuntimeException(e)
                        } catch (e: InterruptedException) {
                            throw RuntimeException(e)
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                    }


                    view.setTextViewText(R.id.wid14Zone, nombreZona)
                    println("wid14Unit: $unidad")
                    // The main value is formatted from hora in the unit given by unidad.
                    // mostrarAMPM supplies a suffix that is appended after one space.
                    val alturaHora = if (unidad == null || hora == null) null else Funciones.convertirMinutosAFormatoHora(hora.toInt(), unidad)
                    val altura = alturaHora + " " + (if (unidad == null || hora == null) null else Funciones.mostrarAMPM(hora.toInt(), unidad))
                    // The span runs from the end of the formatted time to the end of the text, so
                    // the space and suffix are drawn at half size. For "07:30" plus " AM" it
                    // covers indices 5 to 8.
                    val spannable = SpannableString(altura)
                    if (alturaHora != null) {
                        spannable.setSpan(
                            RelativeSizeSpan(0.5f),
                            alturaHora.length,
                            altura.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    view.setTextViewText(R.id.wid14Altura, spannable)

                    println("wid14Date: $dateInit")
                    // "0" selects the dawn label and a fixed icon and blanks the footer. This
                    // branch sets no description text, so wid14Description keeps its layout
                    // default.
                    if (dateInit == "0") {
                        view.setTextViewText(R.id.wid14Date, contextIdioma.getString(R.string.sol_dawn))
                        view.setImageViewResource(R.id.wid14IcoFooter1, R.drawable.tide10)
                        view.setTextViewText(R.id.wid14DateFooter1, "")
                    }else{
                        view.setTextViewText(R.id.wid14Date, contextIdioma.getString(R.string.sol_dusk))
                        view.setTextViewText(R.id.wid14DateFooter1, dateFooter1)
                        // Any other dateInit shows the dusk label. dateFooter1 is the footer text
                        // and, when it parses as an integer, also the level that picks the
                        // description and icon. A non-numeric value leaves both at their layout
                        // defaults.
                        val icoFooter1Value = dateFooter1?.toIntOrNull()
                        if (icoFooter1Value != null) {
                            when {
                                // Branches are checked in order: below 3 (including negatives) is
                                // low, 3 to 5 moderate, 6 and 7 high, 8 to 10 very high. For
                                // example "7" gives high.
                                icoFooter1Value < 3 -> {
                                    view.setTextViewText(R.id.wid14Description, contextIdioma.getString(R.string.sol_exposure_level_low))
                                    view.setImageViewResource(R.id.wid14IcoFooter1, R.drawable.tide09_0)
                                }

                                icoFooter1Value in 3..5 -> {
                                    view.setTextViewText(R.id.wid14Description, contextIdioma.getString(R.string.sol_exposure_level_moderate))
                                    view.setImageViewResource(R.id.wid14IcoFooter1, R.drawable.tide09_1)
                                }

                                icoFooter1Value > 5 && icoFooter1Value <= 7 -> {
                                    view.setTextViewText(R.id.wid14Description, contextIdioma.getString(R.string.sol_exposure_level_high))
                                    view.setImageViewResource(R.id.wid14IcoFooter1, R.drawable.tide09_2)
                                }

                                icoFooter1Value > 7 && icoFooter1Value <= 10 -> {
                                    view.setTextViewText(R.id.wid14Description, contextIdioma.getString(R.string.sol_exposure_level_very_high))
                                    view.setImageViewResource(R.id.wid14IcoFooter1, R.drawable.tide09_3)
                                }

                                else -> {
                                    // Reached only for values above 10, since every integer up to
                                    // 10 matched an earlier branch; "11" lands here.
                                    view.setTextViewText(R.id.wid14Description, contextIdioma.getString(R.string.sol_exposure_level_extreme))
                                    view.setImageViewResource(R.id.wid14IcoFooter1, R.drawable.tide09_4)
                                }
                            }
                        }
                    }


                    // Here "0" picks textColor3Light, "1" picks textColor3Dark, as the
                    // background, and any other value follows the system night mode.
                    val iconColor: Int = if (uniTheme == "0") {
                        context.getColor(R.color.textColor3Light)
                    } else if (uniTheme == "1") {
                        context.getColor(R.color.textColor3Dark)
                    } else {
                        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from
                        // other mode flags. This is the same test used for the background further
                        // down, which keeps the slot color in line with the chosen theme.
                        val isNightMode =
                            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                        println("isNightMode: $isNightMode")
                        if (!isNightMode) context.getColor(R.color.textColor3Light) else context.getColor(
                            R.color.textColor3Dark
                        )
                    }

                    // Mismo color con 50 % de opacidad
                    val iconColorTransparent = iconColor and 0x00FFFFFF or -0x80000000

                    // fechaFormateada is taken once and compared with all four stored slot values
                    // as plain integers, so every slot is judged against the same moment and both
                    // sides must use the same minute scale.
                    val fechaFormateada = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    // Each of the four slots follows one pattern: format the stored value with the
                    // unit, add the mostrarAMPM suffix at half size, then dim the slot once the
                    // current value is no longer below it. Slot 1 reads amanecer, slot 2
                    // salidasol, slot 3 puestasol, slot 4 atardecer.
                    val time1Hora = if (unidad == null || amanecer == null) {
                        null
                    } else {
                        // toInt throws on a non-numeric stored value, ending the redraw in the
                        // outer catch with nothing pushed; this holds for all four slots.
                        Funciones.convertirMinutosAFormatoHora(amanecer.toInt(), unidad)
                    }
                    val time1 = time1Hora + " "+ (if (unidad == null || amanecer == null) null else Funciones.mostrarAMPM(amanecer.toInt(), unidad))
                    val time1Spannable = SpannableString(time1)
                    if (time1Hora != null) {
                        time1Spannable.setSpan(
                            RelativeSizeSpan(0.5f),
                            time1Hora.length,
                            time1.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    view.setTextViewText(R.id.time1, time1Spannable)
                    if (amanecer != null) {
                        // A slot still ahead, meaning the current value is below it, gets alpha
                        // 255 and iconColor; otherwise it gets alpha 128 and the half-transparent
                        // color. With a current value of 600 and amanecer 420, 600 < 420 is false,
                        // so the slot is dimmed. The stored default "0" is dimmed unless
                        // fechaFormateada is negative.
                        if(fechaFormateada < amanecer.toInt()){
                            view.setInt(R.id.image1, "setAlpha", 255)
                            view.setTextColor(R.id.time1, iconColor)
                        }else{
                            // iconColorTransparent keeps iconColor's RGB bits and sets the alpha
                            // byte to 0x80, so 0xFF336699 becomes 0x80336699, matching the 128
                            // image alpha.
                            view.setInt(R.id.image1, "setAlpha", 128)
                            view.setTextColor(R.id.time1, iconColorTransparent)
                        }
                    }


                    val time2Hora = if (unidad == null || salidasol == null) {
                        null
                    } else {
                        Funciones.convertirMinutosAFormatoHora(salidasol.toInt(), unidad)
                    }
                    val time2 = time2Hora + " "+ (if (unidad == null || salidasol == null) null else Funciones.mostrarAMPM(salidasol.toInt(), unidad))
                    val time2Spannable = SpannableString(time2)
                    if (time2Hora != null) {
                        time2Spannable.setSpan(
                            RelativeSizeSpan(0.5f),
                            time2Hora.length,
                            time2.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    view.setTextViewText(R.id.time2, time2Spannable)

                    // Dimming is decided per slot, so slots can differ. With a current value of
                    // 700, a salidasol of 420 is dimmed while a later slot at 1200 stays bright.
                    if (salidasol != null) {
                        if(fechaFormateada < salidasol.toInt()){
                            view.setInt(R.id.image2, "setAlpha", 255)
                            view.setTextColor(R.id.time2, iconColor)
                        }else{
                            view.setInt(R.id.image2, "setAlpha", 128)
                            view.setTextColor(R.id.time2, iconColorTransparent)
                        }
                    }


                    // Slot 3, from puestasol, uses the same null handling, formatting and
                    // half-size suffix as the slots before it.
                    val time3Hora = if (unidad == null || puestasol == null) null else Funciones.convertirMinutosAFormatoHora(puestasol.toInt(), unidad)
                    val time3 = time3Hora + " "+ (if (unidad == null || puestasol == null) null else Funciones.mostrarAMPM(puestasol.toInt(), unidad))
                    val time3Spannable = SpannableString(time3)
                    if (time3Hora != null) {
                        time3Spannable.setSpan(
                            RelativeSizeSpan(0.5f),
                            time3Hora.length,
                            time3.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    view.setTextViewText(R.id.time3, time3Spannable)

                    if (puestasol != null) {
                        if(fechaFormateada < puestasol.toInt()){
                            view.setInt(R.id.image3, "setAlpha", 255)
                            view.setTextColor(R.id.time3, iconColor)
                        }else{
                            view.setInt(R.id.image3, "setAlpha", 128)
                            view.setTextColor(R.id.time3, iconColorTransparent)
                        }
                    }


                    // Slot 4, from atardecer, completes the sequence. Its text is set before its
                    // alpha and color, like the others.
                    val time4Hora = if (unidad == null || atardecer == null) null else Funciones.convertirMinutosAFormatoHora(atardecer.toInt(), unidad)
                    val time4 = time4Hora + " "+ (if (unidad == null || atardecer == null) null else Funciones.mostrarAMPM(atardecer.toInt(), unidad))
                    val time4Spannable = SpannableString(time4)
                    if (time4Hora != null) {
                        time4Spannable.setSpan(
                            RelativeSizeSpan(0.5f),
                            time4Hora.length,
                            time4.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    view.setTextViewText(R.id.time4, time4Spannable)

                    if (atardecer != null) {
                        if(fechaFormateada < atardecer.toInt()){
                            view.setInt(R.id.image4, "setAlpha", 255)
                            view.setTextColor(R.id.time4, iconColor)
                        }else{
                            view.setInt(R.id.image4, "setAlpha", 128)
                            view.setTextColor(R.id.time4, iconColorTransparent)
                        }
                    }

                    // Estilo iconos footer
                    println("wid14IcoFooter2: $icoFooter2")
                    println("wid14UnitTheme: $uniTheme")
                    // "0" forces the light background and light text colors, "1" the dark ones,
                    // and any other value follows system night mode. iconColor above made the same
                    // choice, so wid14DateFooter1 and the four slots share one textColor3 shade.
                    if (uniTheme == "0") {

                        // Defecto
                        view.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                        // Colores
                        view.setTextColor(R.id.wid14Zone, context.getColor(R.color.textColorZoneLight))
                        view.setTextColor(R.id.wid14Date, context.getColor(R.color.textColor1Light))
                        view.setTextColor(R.id.wid14Altura, context.getColor(R.color.textColor1Light))
                        view.setTextColor(R.id.wid14Description, context.getColor(R.color.textColor2Light))
                        view.setTextColor(R.id.wid14DateFooter1, context.getColor(R.color.textColor3Light))
                    } else if(uniTheme == "1") {
                        // Siempre oscuro
                        // Background
                        view.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                        // Colores
                        view.setTextColor(R.id.wid14Zone, context.getColor(R.color.textColorZoneDark))
                        view.setTextColor(R.id.wid14Date, context.getColor(R.color.textColor1Dark))
                        view.setTextColor(R.id.wid14Altura, context.getColor(R.color.textColor1Dark))
                        view.setTextColor(R.id.wid14Description, context.getColor(R.color.textColor2Dark))
                        view.setTextColor(R.id.wid14DateFooter1, context.getColor(R.color.textColor3Dark))

                    }else {
                        // Night mode is read from the configuration at redraw time. The colors are
                        // fixed into the RemoteViews, so a change of system theme appears only
                        // after the next redraw of this widget.
                        val isNightMode =
                            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                        println("isNightMode: $isNightMode")

                        if (isNightMode) {
                            println("isNightMode")
                            // Nocturno
                            // Background
                            view.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                            // Colores
                            view.setTextColor(R.id.wid14Zone, context.getColor(R.color.textColorZoneDark))
                            view.setTextColor(R.id.wid14Date, context.getColor(R.color.textColor1Dark))
                            view.setTextColor(R.id.wid14Altura, context.getColor(R.color.textColor1Dark))
                            view.setTextColor(R.id.wid14Description, context.getColor(R.color.textColor2Dark))
                            view.setTextColor(R.id.wid14DateFooter1, context.getColor(R.color.textColor3Dark))
                        } else {
                            println("isLightMode")
                            // Diurno
                            // Background
                            view.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                            // Colores
                            view.setTextColor(R.id.wid14Zone, context.getColor(R.color.textColorZoneLight))
                            view.setTextColor(R.id.wid14Date, context.getColor(R.color.textColor1Light))
                            view.setTextColor(R.id.wid14Altura, context.getColor(R.color.textColor1Light))
                            view.setTextColor(R.id.wid14Description, context.getColor(R.color.textColor2Light))
                            view.setTextColor(R.id.wid14DateFooter1, context.getColor(R.color.textColor3Light))
                        }

                    }

// Finalmente, actualizar el widget
                    appWidgetManager.updateAppWidget(appWidgetId, view)




                }
            } catch (e: OutOfMemoryError) {
                // ▼▼▼ MANEJO EXPLÍCITO DE OOM ▼▼▼
                println("💥 OOM en updateAppWidget - limpiando caché")
                // On OutOfMemoryError the app cache directory is deleted recursively, and the
                // method ends without pushing a view.
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // ▼▼▼ MANEJO GENÉRICO DE ERRORES ▼▼▼
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

}
