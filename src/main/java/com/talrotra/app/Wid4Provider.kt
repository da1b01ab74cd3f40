/*
 * Keeps each instance of a home-screen widget drawn from its own stored settings and locally
 * stored data, with the drawing done off the main thread. The lifecycle callbacks react to system
 * broadcasts: onUpdate schedules the next hourly refresh through WidUpdateWorker, onReceive
 * redraws every existing instance after the base dispatch, and onDeleted cancels scheduled work
 * and removes the instance's stored settings. All redraws go through updateAppWidget, which
 * launches actualizarWidgetEnSegundoPlano in a new coroutine and returns at once. That routine
 * reads the subscription state from TalrotraDbHelper and builds a fresh RemoteViews. It may
 * refresh the instance's data from stored JSON, then fills the views from "WidgetPrefs" entries
 * whose keys end in the widget id, and finally pushes them. Those keys are the state shared
 * between drawing and cleanup, so their names must match in both places.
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
import androidx.core.content.edit
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Receives the lifecycle broadcasts for every instance of this widget. Each instance is known only
 * by its appWidgetId. That id suffixes all of its preference keys and is the request code of two
 * of its three click targets, so one instance's settings and taps stay apart from another's.
 */
class Wid4Provider : AppWidgetProvider() {

    /**
     * Only logs and delegates to the base class; all per-instance work happens in onUpdate,
     * onDeleted and the refresh that onReceive starts.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Runs for every broadcast sent to this provider, whatever its action. super.onReceive must
     * come first, because it is what dispatches the action to onUpdate, onDeleted or onEnabled.
     * The loop below then starts a redraw for each instance currently placed, not only the ids
     * named in the intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The ids come from the AppWidgetManager for this provider class rather than from the
        // intent extras, so the count logged next is the number of instances the system currently
        // knows about.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, Wid4Provider::class.java)
        )
        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
            // updateAppWidget only launches a coroutine and returns, so the loop never waits for
            // an instance to finish drawing. Errors inside the background work are caught and
            // printed there and do not reach these catch blocks; only the declared checked
            // exceptions are rewrapped as RuntimeException here.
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
     * Called with just the ids the system wants refreshed. For each one, the next refresh is
     * scheduled before the redraw starts, so the schedule is in place even if the background
     * drawing later fails or ends early.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
            try {
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                // Starts the background redraw for this one id; like in onReceive, the call
                // returns before any view is built.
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
     * Cleans up after each removed instance: first its scheduled refresh work is cancelled, then
     * its stored wid4 entries are deleted. That way no later timer tries to redraw a widget that
     * no longer exists, and the settings for its id do not linger in WidgetPrefs.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // The same preferences file and "wid4<Name><appWidgetId>" key scheme that
            // actualizarWidgetEnSegundoPlano reads. A key renamed in one place and not the other
            // stays behind after deletion or is read as its default.
            val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // The androidx edit extension runs the block on one editor and then calls apply() by
            // default. All removals for this id are therefore written together, asynchronously,
            // after the block returns.
            sharedPref.edit {
                remove("wid4Zone$appWidgetId")
                remove("wid4Id$appWidgetId")
                remove("wid4Hour$appWidgetId")
                remove("wid4Unit$appWidgetId")
                remove("wid4Unit2$appWidgetId")
                remove("wid4UnitTheme$appWidgetId")
                remove("wid4IcoFooter1$appWidgetId")
                remove("wid4Description$appWidgetId")
                remove("wid4NumPeriodo$appWidgetId")
                remove("wid4NumPeriodoPosterior$appWidgetId")
                remove("wid4NumPeriodos$appWidgetId")
                remove("wid4DateFooter1$appWidgetId")
                remove("wid4DateFooter2$appWidgetId")
                remove("wid4IcoFooter2$appWidgetId")
                remove("wid4IcoFooter1$appWidgetId")
                remove("wid4Hora$appWidgetId")
            }
        }
        // The base call runs after every id has been cancelled and cleared.
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Holds the refresh entry points as static members, so they can be called with just a Context,
     * an AppWidgetManager and an id, without a provider object.
     */
    companion object {

        /**
         * Delegates straight to updateAppWidget and adds nothing, so either name starts the same
         * background refresh for the given id.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Lanza la actualización del widget en una corrutina en segundo plano.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Each call creates a new CoroutineScope on the Default dispatcher that belongs to no
            // lifecycle, so the launched job outlives the broadcast that started it. Two calls for
            // the same id can overlap, and each pushes its own RemoteViews when it finishes.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    // The suspend routine does the whole read, build and push sequence; this
                    // wrapper adds only the background dispatch and a printed message for any
                    // Exception it lets through.
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }


        /**
         * Construye las vistas del widget y las envía al AppWidgetManager.
         * Si se queda sin memoria, vacía la caché de la app.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Anything that throws from here on ends the whole run before the push at the bottom,
            // so the widget keeps showing its previous views. That includes an empty config table,
            // malformed JSON and a stored number that does not parse.
            try {
                println("updateAppWidget 1")
                val dbHelper = TalrotraDbHelper(context)
                // Only the first config row is used. With an empty table, the [0] access throws
                // and the outer catch ends the run without updating the widget.
                val allTconfig = dbHelper.getAllTconfig()
                val idioma = allTconfig[0]["idioma"].toString()
                // A missing key turns into the text "null" through toString. The checks below
                // treat "0" and "3" as locked and "1", "2" and "4" as loading data. Any other
                // value, "null" included, shows the menu but never loads or draws data.
                val s_activa = allTconfig[0]["s_activa"].toString()

                // Stays 0 unless the stored info JSON has code "1". It is later handed to
                // updateRowPeriodos2 for every period row drawn.
                var utc = 0
                // These are assigned at most once, further down and only on the data path.
                // Kotlin's definite-assignment checks therefore allow them to be read only inside
                // that branch.
                val nombreSeleccionado: String?
                val id: String?
                var unidadAltura: String?
                var unidadViento: String?
                var temaWid: String?
                val ico_footer2: String?
                val numPeriodo: String?
                val hora: String?
                val parametros: String?
                val wid4IcoFooter1: String?
                val wid4NumPeriodoPosterior: String?
                val wid4NumPeriodos: String?
                var wid4Hora: String?
                val wid4DateFooter3: String?

                println("suscripcion: $s_activa")
                // contextIdioma is used for every getString so the labels follow the configured
                // language. Colors and the night-mode check below still use the original context.
                val contextIdioma = Funciones.updateLocale(context, idioma)
                // A new RemoteViews is built on every run and replaces the whole previous one when
                // pushed. Any view this run does not set, such as the zone text on the locked or
                // no-id path, falls back to the layout's default.
                val views = RemoteViews(contextIdioma.packageName, R.layout.wid4_layout)
                println("caca")
                // Locked codes show the upgrade panel and padlock and hide the options menu; every
                // other code does the reverse. Both branches set all three views, so no state is
                // carried over from an earlier run.
                if (s_activa == "0" || s_activa == "3") {
                    println("caca1")
                    views.setTextViewText(R.id.pro_text4, contextIdioma.getString(R.string.upgrade_pro))
                    views.setViewVisibility(R.id.pro_layout4, View.VISIBLE)
                    views.setViewVisibility(R.id.candado4, View.VISIBLE)
                    views.setViewVisibility(R.id.wid4Menu, View.GONE)
                } else {
                    println("caca2")
                    views.setViewVisibility(R.id.pro_layout4, View.GONE)
                    views.setViewVisibility(R.id.candado4, View.GONE)
                    views.setViewVisibility(R.id.wid4Menu, View.VISIBLE)
                }
                println("caca3")
                // Hidden on every run, whatever the subscription state.
                views.setViewVisibility(R.id.overlay_layout4, View.GONE)
                println("caca4")
                // The instance id travels as the standard EXTRA_APPWIDGET_ID, so the receiver can
                // tell which widget was tapped.
                val updateIntent = Intent(context, WidgetActualizarPro::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Request code appWidgetId gives each instance its own PendingIntent. Without it,
                // every instance would share one entry, and FLAG_UPDATE_CURRENT would overwrite
                // the id extra with that of whichever widget drew last. FLAG_IMMUTABLE sets the
                // mutability that recent Android versions require to be stated.
                val updatePendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.pro_layout4, updatePendingIntent)

                // NEW_TASK together with CLEAR_TASK starts the options screen in a cleared task,
                // so an earlier options screen does not stay under the new one.
                val intentOptions = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Uses the same per-instance request code as the upgrade broadcast. That does not
                // clash, because broadcast and activity PendingIntents are kept apart.
                val pendingIntentOptions = PendingIntent.getActivity(
                    context, appWidgetId, intentOptions,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid4Menu, pendingIntentOptions)
                // Carries no widget id, so a tap on any instance sends the same broadcast.
                val intentButtonAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 and an identical intent make all instances share one
                // PendingIntent; FLAG_UPDATE_CURRENT just refreshes it with the same content each
                // time.
                val pendingIntentAbrirApp = PendingIntent.getBroadcast(
                    context, 0, intentButtonAbrirApp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid4AbrirApp, pendingIntentAbrirApp)
                println("caca5")
                val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                var wid4Hour: String?
                nombreSeleccionado = sharedPref.getString("wid4Zone$appWidgetId", "-")
                id = sharedPref.getString("wid4Id$appWidgetId", null)

                // Without a stored id, or with an empty or "0" id, nothing beyond the subscription
                // state and click targets is drawn. The views are still pushed at the bottom.
                if (id != null && id.isNotEmpty() && id != "0") {
                    // Only these three subscription codes load and draw instance data; the locked
                    // codes "0" and "3" stop here.
                    if (s_activa == "1" || s_activa == "2" || s_activa == "4") {
                        // These unit and theme values are what UsarJsonWid4 receives. All of them
                        // are read again after it runs.
                        unidadAltura = sharedPref.getString("wid4Unit$appWidgetId", "0")
                        unidadViento = sharedPref.getString("wid4Unit2$appWidgetId", "0")
                        temaWid = sharedPref.getString("wid4UnitTheme$appWidgetId", "0")
                        val jsonDescargandoInfo = TalrotraDbHelper
                            .GetJsonInfo(id, context)
                        // A missing JSON string becomes "{}", so code comes out as "" and the data
                        // refresh below is skipped. Malformed text makes the JSONObject
                        // constructor throw, and the run ends in the outer catch.
                        val jsonObject = JSONObject(jsonDescargandoInfo ?: "{}")
                        val code = jsonObject.optString("code", "")

                        // Obtener la fecha y hora actual
                        val currentDate = Calendar.getInstance()
                        // Calendar.MONTH counts from 0, so the +1 gives the usual 1 to 12. For
                        // example, March is 2 in Calendar and is sent as "3".
                        val currentMonth = currentDate.get(Calendar.MONTH) + 1
                        val currentYear = currentDate.get(Calendar.YEAR)

                        // Convertir en String
                        val currentMonthString = currentMonth.toString()
                        val currentYearString = currentYear.toString()
                        println("code: $code")

                        // Only code "1" triggers a data refresh. With any other code, the drawing
                        // below uses whatever values are already stored for this instance.
                        if ("1" == code) {
                            println("caca")
                            // Latitude and longitude are only logged; neither reaches any call in
                            // this routine.
                            val latitud = jsonObject.optString("latitud", "0.0")
                            val longitud = jsonObject.optString("longitud", "0.0")
                            println("Latitud: $latitud")
                            println("Longitud: $longitud")
                            val currentTime = Funciones.obtenerFechaHoraActual()
                            val tiene_hora_verano = jsonObject.optString("tiene_hora_verano")
                            val dst = jsonObject.optString("dst")
                            // esHoraVerano decides from the current time and the JSON's
                            // "tiene_hora_verano" and "dst" fields whether one extra hour applies.
                            val horaverano =
                                Funciones.esHoraVerano(currentTime, tiene_hora_verano, dst)
                            // utc_offset is read as text, parsed as Int and divided by 60 with
                            // integer division. "120" gives 2, "-300" gives -5, and "330" gives 5
                            // because the remainder of 30 is dropped. A non-numeric or missing
                            // value gives 0.
                            utc = jsonObject.optString("utc_offset", "0").toIntOrNull()?.div(60)
                                ?: 0
                            println("hora_verano: $horaverano")
                            if (horaverano) {
                                // With summer time the offset grows by one, so "60" with DST
                                // active ends up as 2.
                                utc++
                            }
                            println("utc: $utc")
                            // The month and year strings from above select which stored tide JSON
                            // is loaded for this id.
                            val jsonDescargandoMarea = TalrotraDbHelper.GetJsonMareas(
                                id, currentMonthString, currentYearString, context
                            )
                            // Runs before the preferences are read again, so values stored for
                            // this instance by then are the ones drawn below.
                            FuncionesWid4.UsarJsonWid4(
                                id, nombreSeleccionado, unidadAltura, unidadViento, temaWid,
                                utc, jsonDescargandoMarea, context, appWidgetId
                            )
                        }

                        // Se vuelven a leer las preferencias tras procesar los datos
                        wid4Hour = sharedPref.getString("wid4Hour$appWidgetId", "1441")
                        // Re-read rather than reused from before the data step, so the drawing
                        // sees the values stored by then.
                        unidadAltura = sharedPref.getString("wid4Unit$appWidgetId", "0")
                        unidadViento = sharedPref.getString("wid4Unit2$appWidgetId", "0")
                        temaWid = sharedPref.getString("wid4UnitTheme$appWidgetId", "0")
                        parametros = sharedPref.getString("wid4Description$appWidgetId", "0")
                        ico_footer2 = sharedPref.getString("wid4IcoFooter2$appWidgetId", "#a97afd")
                        wid4IcoFooter1 = sharedPref.getString("wid4IcoFooter1$appWidgetId", "0f")
                        // null while no period list is stored: no rows are drawn
                        numPeriodo = sharedPref.getString("wid4NumPeriodo$appWidgetId", null)
                        wid4NumPeriodoPosterior =
                            sharedPref.getString("wid4NumPeriodoPosterior$appWidgetId", "0")
                        wid4NumPeriodos = sharedPref.getString("wid4NumPeriodos$appWidgetId", "0")
                        // The variable wid4Hora holds the wid4DateFooter1 value, while the
                        // wid4Hora key is read into hora. Both footer values are integer minute
                        // strings, and null while none is stored: the footers are then left empty.
                        wid4Hora = sharedPref.getString("wid4DateFooter1$appWidgetId", null)
                        wid4DateFooter3 =
                            sharedPref.getString("wid4DateFooter2$appWidgetId", null)
                        hora = sharedPref.getString("wid4Hora$appWidgetId", "Valor por defecto")

                        println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
                        // Each run reschedules this instance's next refresh from the stored minute
                        // value. The default "1441" is passed on as it is. A value that does not
                        // parse throws NumberFormatException, which none of these catches handle,
                        // so it reaches the outer catch and the widget is not updated on this run.
                        if (wid4Hour != null) {
                            try {
                                val wid4Hour1 = wid4Hour.toInt()
                                WidUpdateWorker.scheduleUpdateAtSpecificTime(
                                    appWidgetId,
                                    wid4Hour1,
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
                        // Shows the stored zone name, or "-" when none was stored.
                        views.setTextViewText(R.id.wid4Zone, nombreSeleccionado)

                        println("wid4Unit: $unidadAltura")
                        val horaPeriodo: String?
                        if (unidadAltura != null && wid4Hora != null) {
                            // wid4Hora must hold an integer string here; toInt throws on anything
                            // else and the run ends in the outer catch. The height unit is passed
                            // along to pick the time format.
                            horaPeriodo = Funciones.convertirMinutosAFormatoHora(
                                wid4Hora.toInt(),
                                unidadAltura
                            )
                        } else {
                            horaPeriodo = null
                        }

                        val horaPeriodoPosterior: String?
                        if (unidadAltura != null && wid4DateFooter3 != null) {
                            // The second footer follows the same conversion and the same parse
                            // rule, using wid4DateFooter3.
                            horaPeriodoPosterior = Funciones.convertirMinutosAFormatoHora(
                                wid4DateFooter3.toInt(), unidadAltura
                            )
                        } else {
                            horaPeriodoPosterior = null
                        }

                        println("HoraPeriodoInicio: $horaPeriodo")
                        println("HoraPeriodoFin: $horaPeriodoPosterior")

                        val backgroundColor = context.getColor(R.color.colorCircleActivity)
                        val listPeriodos: List<JsonPeriodos>?
                        if (numPeriodo != null) {
                            // parsearPeriodos turns the stored period text into the list whose
                            // inner entries fill the rows.
                            listPeriodos = Funciones.parsearPeriodos(numPeriodo)
                        } else {
                            listPeriodos = null
                        }
                        if (listPeriodos != null) {
                            // Se omiten el primer y el último periodo
                            for ((i, periodo) in listPeriodos.drop(1).dropLast(1).withIndex()) {
                                // Only the first six inner periods are drawn, into rows 0 to 5.
                                // With nine stored periods, dropping both ends leaves seven;
                                // indexes 0 to 5 are drawn and the seventh is skipped.
                                if (i < 6 && unidadAltura != null && temaWid != null) {
                                    Funciones.updateRowPeriodos2(
                                        context, views, i, periodo, unidadAltura,
                                        utc, temaWid
                                    )
                                }
                            }
                        }
                        if (listPeriodos != null) {
                            println("periodos.size")
                            println(listPeriodos.size)
                        }

                        if (listPeriodos != null) {
                            // Hides every row from size − 2 up to 5, which is exactly the rows the
                            // loop above left empty. Five stored periods leave three inner ones
                            // drawn in rows 0 to 2, so rows 3, 4 and 5 are hidden. With eight or
                            // more periods the range is empty and nothing is hidden.
                            for (i in (listPeriodos.size - 2)..5) {
                                Funciones.hideRowPeriodos2(context, views, i)
                            }
                        }

                        // Indicador de actividad según el valor de wid4Description
                        var proximoPeriodo = contextIdioma.getString(R.string.actividad_baja)
                        // All three icons start as off, so any value other than "1", "2" or "3"
                        // shows no fish and the low-activity label.
                        views.setImageViewResource(R.id.wid4Fish01, R.drawable.fish_off)
                        views.setImageViewResource(R.id.wid4Fish02, R.drawable.fish_off)
                        views.setImageViewResource(R.id.wid4Fish03, R.drawable.fish_off)

                        // Each step lights one more icon and raises the label: "1" is medium, "2"
                        // high, "3" very high. The themed block below sets the three icons again
                        // with light or dark drawables for the same values.
                        when (parametros) {
                            "1" -> {
                                views.setImageViewResource(R.id.wid4Fish01, R.drawable.fish_on)
                                proximoPeriodo = contextIdioma.getString(R.string.actividad_media)
                            }
                            "2" -> {
                                views.setImageViewResource(R.id.wid4Fish01, R.drawable.fish_on)
                                views.setImageViewResource(R.id.wid4Fish02, R.drawable.fish_on)
                                proximoPeriodo = contextIdioma.getString(R.string.actividad_alta)
                            }
                            "3" -> {
                                views.setImageViewResource(R.id.wid4Fish01, R.drawable.fish_on)
                                views.setImageViewResource(R.id.wid4Fish02, R.drawable.fish_on)
                                views.setImageViewResource(R.id.wid4Fish03, R.drawable.fish_on)
                                proximoPeriodo =
                                    contextIdioma.getString(R.string.actividad_muy_alta)
                            }
                        }
                        // The label is set only here. The theme branches below change its color
                        // but not its text.
                        views.setTextViewText(R.id.wid4Date, proximoPeriodo)

                        val textoAMPM: String?
                        val textoAMPM2: String?
                        if (unidadAltura != null && wid4Hora != null && wid4DateFooter3 != null) {
                            // Each footer takes the AM/PM text of its own minutes.
                            textoAMPM = Funciones.mostrarAMPM(wid4Hora.toInt(), unidadAltura)
                            // Both AM/PM texts are computed only when the unit and both footer
                            // values are present; otherwise both stay null.
                            textoAMPM2 = Funciones.mostrarAMPM(wid4DateFooter3.toInt(), unidadAltura)
                        } else {
                            textoAMPM = null
                            textoAMPM2 = null
                        }

                        // When horaPeriodo is null the footer becomes an empty string and no span
                        // is added, which clears the footer text.
                        val textFooter1WithAMPM = if (horaPeriodo != null) horaPeriodo + " " + textoAMPM else ""
                        val spannableString = SpannableString(textFooter1WithAMPM)
                        if (horaPeriodo != null) {
                            // The span runs from the end of horaPeriodo to the end of the string, so
                            // the space and the AM/PM suffix are drawn at half size. For example,
                            // "7:30 PM" shrinks characters 4..7, which is " PM".
                            spannableString.setSpan(
                                RelativeSizeSpan(0.5f),
                                horaPeriodo.length, textFooter1WithAMPM.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        // Built the same way as footer 1 from the later period time and its own
                        // AM/PM text.
                        val textFooter2WithAMPM = if (horaPeriodoPosterior != null) horaPeriodoPosterior + " " + textoAMPM2 else ""
                        val spannableString2 = SpannableString(textFooter2WithAMPM)
                        if (horaPeriodoPosterior != null) {
                            // The same half-size suffix as footer 1, measured from the end of
                            // horaPeriodoPosterior.
                            spannableString2.setSpan(
                                RelativeSizeSpan(0.5f),
                                horaPeriodoPosterior.length, textFooter2WithAMPM.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        // SpannableString keeps the half-size suffix when set through RemoteViews;
                        // an empty string clears the view.
                        views.setTextViewText(R.id.wid4DateFooter1, spannableString)
                        views.setTextViewText(R.id.wid4DateFooter2, spannableString2)
                        println("wid4IcoFooter2: $ico_footer2")
                        // "0" forces the light look and "1" the dark look. Any other value,
                        // including a missing theme key, follows the system night mode. Every
                        // branch sets the background, all five text colors and all three icons, so
                        // no color from an earlier run remains.
                        if (temaWid == "0") {
                            views.setInt(
                                R.id.widget_background, "setBackgroundResource",
                                R.drawable.widget_background_light
                            )
                            views.setTextColor(
                                R.id.wid4Zone,
                                context.getColor(R.color.textColorZoneLight)
                            )
                            views.setTextColor(
                                R.id.wid4Date,
                                context.getColor(R.color.textColor1Light)
                            )
                            views.setTextColor(
                                R.id.wid4DateFooter1,
                                context.getColor(R.color.textColor3Light)
                            )
                            views.setTextColor(
                                R.id.wid4DateFooter2,
                                context.getColor(R.color.textColor3Light)
                            )
                            // The third footer is recolored along with the others, although this
                            // routine never sets its text.
                            views.setTextColor(
                                R.id.wid4DateFooter3,
                                context.getColor(R.color.textColor3Light)
                            )


                            views.setImageViewResource(
                                R.id.wid4Fish01,
                                R.drawable.fish_off_light
                            )
                            views.setImageViewResource(
                                R.id.wid4Fish02,
                                R.drawable.fish_off_light
                            )
                            views.setImageViewResource(
                                R.id.wid4Fish03,
                                R.drawable.fish_off_light
                            )
                            // Only "1", "2" and "3" light icons. null or any other value leaves
                            // all three off, matching the low-activity label set above.
                            if (parametros != null) {
                                when (parametros) {
                                    "1" -> {
                                        views.setImageViewResource(
                                            R.id.wid4Fish01,
                                            R.drawable.fish_on_light
                                        )
                                    }
                                    "2" -> {
                                        views.setImageViewResource(
                                            R.id.wid4Fish01,
                                            R.drawable.fish_on_light
                                        )
                                        views.setImageViewResource(
                                            R.id.wid4Fish02,
                                            R.drawable.fish_on_light
                                        )
                                    }
                                    "3" -> {
                                        views.setImageViewResource(
                                            R.id.wid4Fish01,
                                            R.drawable.fish_on_light
                                        )
                                        views.setImageViewResource(
                                            R.id.wid4Fish02,
                                            R.drawable.fish_on_light
                                        )
                                        views.setImageViewResource(
                                            R.id.wid4Fish03,
                                            R.drawable.fish_on_light
                                        )
                                    }
                                }
                            }
                        } else if (temaWid == "1") {
                            // Mirrors the light branch exactly, swapping in the dark background,
                            // dark text colors and dark fish drawables.
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            views.setTextColor(
                                R.id.wid4Zone,
                                context.getColor(R.color.textColorZoneDark)
                            )
                            views.setTextColor(
                                R.id.wid4Date,
                                context.getColor(R.color.textColor1Dark)
                            )
                            views.setTextColor(
                                R.id.wid4DateFooter1,
                                context.getColor(R.color.textColor3Dark)
                            )
                            views.setTextColor(
                                R.id.wid4DateFooter2,
                                context.getColor(R.color.textColor3Dark)
                            )
                            views.setTextColor(
                                R.id.wid4DateFooter3,
                                context.getColor(R.color.textColor3Dark)
                            )

                            views.setImageViewResource(
                                R.id.wid4Fish01,
                                R.drawable.fish_off_dark
                            )
                            views.setImageViewResource(
                                R.id.wid4Fish02,
                                R.drawable.fish_off_dark
                            )
                            views.setImageViewResource(
                                R.id.wid4Fish03,
                                R.drawable.fish_off_dark
                            )
                            if (parametros != null) {
                                when (parametros) {
                                    "1" -> {
                                        views.setImageViewResource(
                                            R.id.wid4Fish01,
                                            R.drawable.fish_on_dark
                                        )
                                    }
                                    "2" -> {
                                        views.setImageViewResource(
                                            R.id.wid4Fish01,
                                            R.drawable.fish_on_dark
                                        )
                                        views.setImageViewResource(
                                            R.id.wid4Fish02,
                                            R.drawable.fish_on_dark
                                        )
                                    }
                                    "3" -> {
                                        views.setImageViewResource(
                                            R.id.wid4Fish01,
                                            R.drawable.fish_on_dark
                                        )
                                        views.setImageViewResource(
                                            R.id.wid4Fish02,
                                            R.drawable.fish_on_dark
                                        )
                                        views.setImageViewResource(
                                            R.id.wid4Fish03,
                                            R.drawable.fish_on_dark
                                        )
                                    }
                                }
                            }
                        } else {
                            // Sin tema fijo: se sigue el modo noche del sistema
                            val currentNightMode =
                                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                            // Only UI_MODE_NIGHT_YES picks the dark look. UI_MODE_NIGHT_NO and
                            // UI_MODE_NIGHT_UNDEFINED both fall through to the light branch.
                            val isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES
                            if (isNightMode) {
                                println("isNightMode: $isNightMode")
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_dark
                                )
                                views.setTextColor(
                                    R.id.wid4Zone,
                                    context.getColor(R.color.textColorZoneDark)
                                )
                                views.setTextColor(
                                    R.id.wid4Date,
                                    context.getColor(R.color.textColor1Dark)
                                )
                                views.setTextColor(
                                    R.id.wid4DateFooter1,
                                    context.getColor(R.color.textColor3Dark)
                                )
                                views.setTextColor(
                                    R.id.wid4DateFooter2,
                                    context.getColor(R.color.textColor3Dark)
                                )
                                views.setTextColor(
                                    R.id.wid4DateFooter3,
                                    context.getColor(R.color.textColor3Dark)
                                )

                                views.setImageViewResource(
                                    R.id.wid4Fish01,
                                    R.drawable.fish_off_dark
                                )
                                views.setImageViewResource(
                                    R.id.wid4Fish02,
                                    R.drawable.fish_off_dark
                                )
                                views.setImageViewResource(
                                    R.id.wid4Fish03,
                                    R.drawable.fish_off_dark
                                )
                                if (parametros != null) {
                                    when (parametros) {
                                        "1" -> {
                                            views.setImageViewResource(
                                                R.id.wid4Fish01,
                                                R.drawable.fish_on_dark
                                            )
                                        }
                                        "2" -> {
                                            views.setImageViewResource(
                                                R.id.wid4Fish01,
                                                R.drawable.fish_on_dark
                                            )
                                            views.setImageViewResource(
                                                R.id.wid4Fish02,
                                                R.drawable.fish_on_dark
                                            )
                                        }
                                        "3" -> {
                                            views.setImageViewResource(
                                                R.id.wid4Fish01,
                                                R.drawable.fish_on_dark
                                            )
                                            views.setImageViewResource(
                                                R.id.wid4Fish02,
                                                R.drawable.fish_on_dark
                                            )
                                            views.setImageViewResource(
                                                R.id.wid4Fish03,
                                                R.drawable.fish_on_dark
                                            )
                                        }
                                    }
                                }
                            } else {
                                // Same resources as the forced light theme "0", so a light system
                                // and theme "0" look the same.
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_light
                                )
                                views.setTextColor(
                                    R.id.wid4Zone,
                                    context.getColor(R.color.textColorZoneLight)
                                )
                                views.setTextColor(
                                    R.id.wid4Date,
                                    context.getColor(R.color.textColor1Light)
                                )
                                views.setTextColor(
                                    R.id.wid4DateFooter1,
                                    context.getColor(R.color.textColor3Light)
                                )
                                views.setTextColor(
                                    R.id.wid4DateFooter2,
                                    context.getColor(R.color.textColor3Light)
                                )
                                views.setTextColor(
                                    R.id.wid4DateFooter3,
                                    context.getColor(R.color.textColor3Light)
                                )

                                views.setImageViewResource(
                                    R.id.wid4Fish01,
                                    R.drawable.fish_off_light
                                )
                                views.setImageViewResource(
                                    R.id.wid4Fish02,
                                    R.drawable.fish_off_light
                                )
                                views.setImageViewResource(
                                    R.id.wid4Fish03,
                                    R.drawable.fish_off_light
                                )
                                if (parametros != null) {
                                    when (parametros) {
                                        "1" -> {
                                            views.setImageViewResource(
                                                R.id.wid4Fish01,
                                                R.drawable.fish_on_light
                                            )
                                        }
                                        "2" -> {
                                            views.setImageViewResource(
                                                R.id.wid4Fish01,
                                                R.drawable.fish_on_light
                                            )
                                            views.setImageViewResource(
                                                R.id.wid4Fish02,
                                                R.drawable.fish_on_light
                                            )
                                        }
                                        "3" -> {
                                            views.setImageViewResource(
                                                R.id.wid4Fish01,
                                                R.drawable.fish_on_light
                                            )
                                            views.setImageViewResource(
                                                R.id.wid4Fish02,
                                                R.drawable.fish_on_light
                                            )
                                            views.setImageViewResource(
                                                R.id.wid4Fish03,
                                                R.drawable.fish_on_light
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached on every path that did not throw: locked, no id, or fully drawn. It
                // replaces the instance's whole view tree with this run's views.
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: OutOfMemoryError) {
                // Out-of-memory while building the views is caught so the background run does not
                // crash. The app's cache directory is then deleted recursively, and nothing is
                // pushed on this run.
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any other exception is only printed, and the widget keeps its previous views
                // until the next scheduled or broadcast refresh.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }

    }
}
