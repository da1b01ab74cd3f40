/*
 * Draws and refreshes home-screen widget instances of one provider, each known by its app widget
 * id. Each refresh runs actualizarWidgetEnSegundoPlano in a new coroutine on Dispatchers.Default.
 * That function reads the language and subscription state from TalrotraDbHelper, builds a
 * RemoteViews from wid15_layout and sets its click actions. For the states "1", "2" and "4" with a
 * stored widget id, it also loads JSON through TalrotraDbHelper, hands it to FuncionesWid15, fills
 * up to six period rows, applies the theme and books the next refresh through WidUpdateWorker.
 * Per-instance settings live in the "WidgetPrefs" preferences under keys ending in the instance
 * id, which onDeleted removes after cancelling that instance's worker.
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
 * Holds no fields, so every draw starts from a fresh layout, the stored preferences and the
 * database rows; nothing is kept in memory between callbacks.
 */
class Wid15Provider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * For each instance the next-hour job is booked before the redraw starts. A checked exception
     * rethrown as RuntimeException stops the loop, so later ids get neither a booking nor a
     * redraw. The redraw itself does not throw here, because updateAppWidget only launches a
     * coroutine that catches its own errors.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
            try {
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
     * super.onReceive first dispatches the broadcast to onUpdate, onDeleted or onEnabled as
     * AppWidgetProvider does. Afterwards every instance still returned for this provider is
     * redrawn, whatever the action was, so an update broadcast starts two redraws per instance:
     * one from onUpdate and one from this loop.
     */
    override fun onReceive(context: Context, intent: Intent) {
        System.out.println("onReceive")
        super.onReceive(context, intent)

        val widgetManager = AppWidgetManager.getInstance(context)
        // Only instances bound to this provider class are returned, so the app's other widget
        // types are not touched.
        val widgetIds = widgetManager.getAppWidgetIds(ComponentName(context, Wid15Provider::class.java))

        println("Número de instancias del widget: ${widgetIds.size}")

        for (widgetId in widgetIds) {
            try {
                updateAppWidget(context, widgetManager!!, widgetId)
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
     * For each id the worker is cancelled before the keys are removed, and each id gets its own
     * editor whose apply writes in the background. Every key that actualizarWidgetEnSegundoPlano
     * reads is in this list.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            // Cancelar worker periódico
            WidUpdateWorker.cancelPeriodicUpdate(context, id)

            val sharedPreferences: SharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.remove("wid15Zone${id}")
            editor.remove("wid15Id${id}")
            editor.remove("wid15Hour${id}")
            editor.remove("wid15Unit${id}")
            editor.remove("wid15Unit2${id}")
            editor.remove("wid15UnitTheme${id}")
            editor.remove("wid15IcoFooter1${id}")
            editor.remove("wid15Description${id}")
            editor.remove("wid15NumPeriodo${id}")
            editor.remove("wid15NumPeriodos${id}")
            editor.remove("wid15DateFooter1${id}")
            editor.remove("wid15DateFooter2${id}")
            editor.remove("wid15IcoFooter2${id}")
            editor.remove("wid15IcoFooter1${id}")
            editor.remove("wid15Hora${id}")
            editor.remove("wid15Periodos${id}")
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }

    companion object {

        /**
         * Forwards unchanged to updateAppWidget, so it also returns as soon as the coroutine is
         * launched.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        // Función suspendida que se ejecuta en background
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // OutOfMemoryError is an Error, not an Exception, so the outer catch would not see it.
            // The inner catch records it here, and the cache is cleared only after both try blocks
            // have ended.
            var outOfMemoryErrorCaught = false
            try {
                try {
                    println("updateAppWidget 1")
                    val dbHelper = TalrotraDbHelper(context)
                    val tconfig = dbHelper.getAllTconfig()
                    // If getAllTconfig returns no rows, tconfig[0] throws, the outer catch prints
                    // it and the widget keeps its previous look. A missing key becomes the text
                    // "null", which matches none of the subscription values tested below.
                    val idioma = tconfig[0]["idioma"].toString()
                    val suscripcion = tconfig[0]["s_activa"].toString()
                    println("suscripcion: $suscripcion")
                    // localizedContext supplies the package name and the upgrade text in the
                    // configured language; the colors and the night-mode test below still use
                    // context.
                    val localizedContext = Funciones.updateLocale(context, idioma)
                    val views = RemoteViews(localizedContext.packageName, R.layout.wid15_layout)

                    // "0" and "3" show the upgrade panel and the lock and hide the menu; any other
                    // value shows the menu. The data block below needs "1", "2" or "4", so an
                    // unknown value such as "5" shows the menu but draws no data.
                    if (suscripcion == "0" || suscripcion == "3") {
                        views.setTextViewText(R.id.pro_text15, localizedContext.getString(R.string.upgrade_pro))
                        views.setViewVisibility(R.id.pro_layout15, View.VISIBLE)
                        views.setViewVisibility(R.id.candado15, View.VISIBLE)
                        views.setViewVisibility(R.id.wid15Menu, View.GONE)
                    } else {
                        views.setViewVisibility(R.id.pro_layout15, View.GONE)
                        views.setViewVisibility(R.id.candado15, View.GONE)
                        views.setViewVisibility(R.id.wid15Menu, View.VISIBLE)
                    }

                    // The overlay is hidden on every draw, whatever the subscription state.
                    views.setViewVisibility(R.id.overlay_layout15, View.GONE)

                    val proIntent = Intent(context, WidgetActualizarPro::class.java)
                    proIntent.putExtra("appWidgetId", appWidgetId)
                    proIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // Using appWidgetId as the request code keeps one PendingIntent per instance.
                    // PendingIntent matching ignores extras, so with a shared code
                    // FLAG_UPDATE_CURRENT would overwrite the appWidgetId extra and every instance
                    // would send the last drawn id.
                    val pendingProIntent = PendingIntent.getBroadcast(
                        context, appWidgetId, proIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.pro_layout15, pendingProIntent)

                    val intentMenu = Intent(context, WidgetOptionsActivity::class.java)
                    intentMenu.putExtra("appWidgetId", appWidgetId)
                    intentMenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    val pendingIntentMenu = PendingIntent.getActivity(
                        context, appWidgetId, intentMenu,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.wid15Menu, pendingIntentMenu)

                    val buttonAbrirAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                    // Request code 0 is shared by all instances, which works because this intent
                    // carries no extras and every instance needs the same action.
                    val pendingAbrirApp = PendingIntent.getBroadcast(
                        context, 0, buttonAbrirAppIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.wid15AbrirApp, pendingAbrirApp)

                    val sharedPreferences: SharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    // Without a stored zone name the header shows "-".
                    val nombreSeleccionado = sharedPreferences.getString("wid15Zone$appWidgetId", "-")
                    val widId = sharedPreferences.getString("wid15Id$appWidgetId", null)

                    // Data, rows, the schedule and the theme are set only when a non-empty widget
                    // id other than "0" is stored and the state is "1", "2" or "4". Otherwise the
                    // views go out with only the visibility and click actions set above.
                    if (widId != null && widId.isNotEmpty() && widId != "0" && (suscripcion == "1" || suscripcion == "2" || suscripcion == "4")) {
                        var unit = sharedPreferences.getString("wid15Unit$appWidgetId", "0")
                        var unit2 = sharedPreferences.getString("wid15Unit2$appWidgetId", "0")
                        var unitTheme = sharedPreferences.getString("wid15UnitTheme$appWidgetId", "0")

                        // Stays 0 unless the JSON below has code "1"; it is still passed to every
                        // row.
                        var utc = 0

                        val str = TalrotraDbHelper.GetJsonInfo(widId, context)
                        // A null result is parsed as "{}", so code is "" and the JSON branch is
                        // skipped. Text that is not valid JSON throws JSONException, which reaches
                        // the outer catch and leaves the widget unchanged.
                        val jsonObject = JSONObject(str ?: "{}")
                        val code = jsonObject.optString("code", "")
                        val cal = Calendar.getInstance()
                        // Calendar.MONTH counts from 0, so March gives 2 + 1, the string "3", with
                        // no leading zero.
                        val mes = (cal.get(Calendar.MONTH) + 1).toString()
                        val year = cal.get(Calendar.YEAR).toString()

                        println("code: $code")

                        if ("1" == code) {
                            println("caca")
                            var Latitud = jsonObject.optString("latitud", "0.0")
                            var Longitud = jsonObject.optString("longitud", "0.0")
                            println("Latitud: $Latitud")
                            println("Longitud: $Longitud")

                            val fecha = Funciones.obtenerFechaHoraActual()
                            val horaVerano = Funciones.esHoraVerano(
                                fecha,
                                jsonObject.optString("tiene_hora_verano"),
                                jsonObject.optString("dst")
                            )
                            val utc_offset2 = jsonObject.optString("utc_offset", "0")
                            val utc_offset2Int = utc_offset2.toIntOrNull() ?: 0
                            // Integer division truncates toward zero: "330" gives 5, "-330" gives
                            // -5, and text that is not an integer gives 0.
                            val utc_offset = utc_offset2Int / 60

                            println("hora_verano: $horaVerano")

                            if (horaVerano) {
                                // Summer time adds one whole hour, so "-300" with horaVerano true
                                // gives utc -4.
                                utc = utc_offset + 1
                            } else {
                                utc = utc_offset
                            }
                            println("utc: $utc")

                            val strMareas = TalrotraDbHelper.GetJsonMareas(widId, mes, year, context)
                            FuncionesWid15.UsarJsonWid15(
                                widId, nombreSeleccionado, unit, unit2,
                                unitTheme, utc, strMareas, context, appWidgetId
                            )

                        }

                        // These are read again after UsarJsonWid15, which receives context and
                        // appWidgetId, so any values it stores for this instance are the ones used
                        // below.
                        var hora = sharedPreferences.getString("wid15Hour$appWidgetId", "1441")
                        unit = sharedPreferences.getString("wid15Unit$appWidgetId", "0")
                        unit2 = sharedPreferences.getString("wid15Unit2$appWidgetId", "0")
                        unitTheme = sharedPreferences.getString("wid15UnitTheme$appWidgetId", "0")

                        val description = sharedPreferences.getString("wid15Description$appWidgetId", "0")
                        val iconoFooterColor2 = sharedPreferences.getString("wid15IcoFooter2$appWidgetId", "#a97afd")
                        val iconoFooterOpacity = sharedPreferences.getString("wid15IcoFooter1$appWidgetId", "0f")
                        val numPeriodo = sharedPreferences.getString("wid15NumPeriodo$appWidgetId", "0")
                        val numPeriodos = sharedPreferences.getString("wid15NumPeriodos$appWidgetId", "0")
                        val fechaFooter1 = sharedPreferences.getString("wid15DateFooter1$appWidgetId", "Valor por defecto")
                        val fechaFooter2 = sharedPreferences.getString("wid15DateFooter2$appWidgetId", "Valor por defecto")
                        val hora2 = sharedPreferences.getString("wid15Hora$appWidgetId", "Valor por defecto")
                        var periodos2 = sharedPreferences.getString("wid15Periodos$appWidgetId", "")

                        println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")

                        // Programar actualización
                        if (hora != null) {
                            // hora.toInt throws NumberFormatException on non-numeric text. None of
                            // the catches below matches it, so it goes to the outer catch and this
                            // draw is never pushed. The default "1441" applies only when the key
                            // was never stored.
                            try {
                                val horaInt = hora.toInt()
                                WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, horaInt, context)
                            } catch (e: ExecutionException) {
                                throw RuntimeException(e)
                            } catch (e: InterruptedException) {
                                throw RuntimeException(e)
                            } catch (e: IOException) {
                                throw RuntimeException(e)
                            }
                        }

                        // The zone text is set only in this branch; elsewhere the layout's own
                        // text stays.
                        views.setTextViewText(R.id.wid15Zone, nombreSeleccionado)

                        println("wid15Unit: $unit")
                        println("wid15Periodos: $periodos2")

                        val MAX_ROWS = 6
                        println(periodos2)
                        // If periodos2 is null, periodos stays null, and both the row filling and
                        // the row hiding below are skipped.
                        var periodos = periodos2?.let { Funciones.parsearPeriodos(it) }
                        println(periodos)
                        // modo uses the same test as the background block further down, so rows
                        // and background agree: "0" gives 0, "1" gives 1, and "2" on a device in
                        // night mode gives 1.
                        var modo = 0
                        // "0" is light and "1" dark, as the background; other values follow the
                        // system night mode.
                        if (unitTheme == "0") {
                            modo = 0
                        } else if (unitTheme == "1") {
                            modo = 1
                        } else {
                            val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                            println("isNightMode: $isNightMode")
                            if (isNightMode) modo = 1
                        }

                        // Se omiten el primer y el último periodo
                        periodos?.let { list ->
                            list.drop(1).dropLast(1).forEachIndexed { index, periodo ->
                                if (index < MAX_ROWS && unit != null && unitTheme != null) {
                                    // At most MAX_ROWS rows are filled. With 10 periods, the 8
                                    // inner ones fill rows 0 to 5 and the last two inner ones are
                                    // not shown.
                                    Funciones.updateRowPeriodos(context, views, index, periodo, unit, utc, unitTheme, modo)
                                }
                            }
                        }

                        // Limpiar filas vacías
                        if (periodos != null) println("periodos.size")
                        if (periodos != null) println(periodos.size)
                        if (periodos != null) {
                            // Rows from the drawn count up to MAX_ROWS - 1 are hidden. With 5
                            // periods, rows 0 to 2 hold data and rows 3 to 5 are hidden.
                            for (i in periodos.size - 2 until MAX_ROWS) {
                                // With 8 periods the loop starts at 6 and hides nothing, because
                                // the 6 inner periods fill every row.
                                Funciones.hideRowPeriodos(context, views, i)
                            }
                        }

                        println("wid15UnitTheme: $unitTheme")
                        // The background and zone color follow the same choice as modo: "0" is
                        // light, "1" is dark, and anything else follows the current system night
                        // mode.
                        if (unitTheme == "0") {
                            views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                            views.setTextColor(R.id.wid15Zone, context.getColor(R.color.textColorZoneLight))
                        } else if (unitTheme == "1") {
                            views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                            views.setTextColor(R.id.wid15Zone, context.getColor(R.color.textColorZoneDark))
                        } else {
                            val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                            println("isNightMode: $isNightMode")
                            if (isNightMode) {
                                println("isNightMode")
                                views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                                views.setTextColor(R.id.wid15Zone, context.getColor(R.color.textColorZoneDark))
                            } else {
                                println("isLightMode")
                                views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                                views.setTextColor(R.id.wid15Zone, context.getColor(R.color.textColorZoneLight))
                            }
                        }
                    }


                    // updateAppWidget replaces the instance's whole view set, so every draw must
                    // set the visibility, texts and click actions again, as done above.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e: OutOfMemoryError) {
                    outOfMemoryErrorCaught = true
                }
            } catch (e: Exception) {
                // Any other exception is only printed; nothing is pushed and the instance keeps
                // its last views.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
            if (outOfMemoryErrorCaught) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                // Runs after the catch has unwound and empties the whole app cache directory; the
                // boolean result of deleteRecursively is ignored.
                context.cacheDir.deleteRecursively()
            }
        }
    }
}
