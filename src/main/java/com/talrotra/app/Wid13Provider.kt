/*
 * Keeps a home-screen widget's RemoteViews up to date from a config database row, a JSON record
 * fetched by the stored ID, and per-widget SharedPreferences keyed by the widget ID. onUpdate,
 * onReceive and the external updateWidget entry all go through updateAppWidget, which starts a
 * background coroutine running actualizarWidgetEnSegundoPlano. That routine builds the view, sets
 * click targets, may refresh stored data, then reads the preferences back to fill the height,
 * rows, theme and scheduling. onDeleted removes the same per-widget keys and cancels the widget's
 * periodic work.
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

class Wid13Provider : AppWidgetProvider() {

    /**
     * Only logs and defers to the base class; no state is prepared here.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
        // Se llama cuando se añade el primer widget
    }
    /**
     * For each widget ID, schedules the next-hour update before starting the render, so a failed
     * render does not prevent the next scheduled run. The three checked exceptions are rethrown
     * unchecked, which aborts the loop for the remaining IDs.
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
     * Redraws every instance of this provider after the base class has dispatched the broadcast.
     * For an update broadcast, the base class has already called onUpdate, so each widget gets a
     * render there and another here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Uses all IDs registered for this provider rather than any IDs carried by the intent, so
        // any broadcast reaching this receiver refreshes every instance.
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid13Provider::class.java))

        println("Número de instancias del widget: ${widgetIds.size}")

        for (widgetId in widgetIds) {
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
     * Cancels the widget's scheduled work first, then removes its per-widget preference keys.
     * Without this, a reused widget ID would inherit the old zone, ID and settings.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            // Cancelar las actualizaciones periódicas de este widget
            WidUpdateWorker.cancelPeriodicUpdate(context, widgetId)

            val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.remove("wid13Zone$widgetId")
            editor.remove("wid13Id$widgetId")
            editor.remove("wid13Altura$widgetId")
            editor.remove("wid13Mareas$widgetId")
            editor.remove("wid13Hour$widgetId")
            editor.remove("wid13Unit$widgetId")
            editor.remove("wid13Unit2$widgetId")
            editor.remove("wid13UnitTheme$widgetId")
            editor.remove("wid13IcoFooter1$widgetId")
            editor.remove("wid13Description$widgetId")
            editor.remove("wid13Date$widgetId")
            editor.remove("wid13DateFooter1$widgetId")
            editor.remove("wid13DateFooter2$widgetId")
            editor.remove("wid13IcoFooter2$widgetId")
            editor.remove("wid13IcoFooter1$widgetId")
            editor.remove("wid13Hora$widgetId")
            // apply writes asynchronously. It runs once per deleted widget inside the loop.
            editor.apply()
        }
        // The base call comes after the cleanup.
        super.onDeleted(context, appWidgetIds)
    }

    companion object {
        /**
         * Thin public entry that forwards to updateAppWidget. It returns as soon as the coroutine
         * is launched, not when the widget has been drawn.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        /**
         * Launches the render on the Default dispatcher and returns at once. Any exception
         * escaping the suspend routine is logged here and never reaches the caller, despite the
         * declared exceptions.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Renderizar el widget en segundo plano
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds the complete RemoteViews for one widget and pushes it with updateAppWidget. It
         * returns early with only the base view when the widget has no valid ID or the
         * subscription code is not 1, 2 or 4. Any exception, including an empty config table, is
         * caught and logged, and nothing is pushed for that run.
         */
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
            println("updateAppWidget 1")
            val views: RemoteViews

                val talrotraDbHelper = TalrotraDbHelper(context)
                val idiomasAll = talrotraDbHelper.getAllTconfig()
                // Reads only the first row of the config table. An empty result throws here, and
                // the outer catch ends the run.
                val idioma: String = idiomasAll[0]["idioma"].toString()
                val suscripcionActiva: String = idiomasAll[0]["s_activa"].toString()

                println("suscripcion: $suscripcionActiva")

                // The localized context picks strings in the configured language; the layout is
                // loaded from its package.
                val localizedContext = Funciones.updateLocale(context, idioma)
                views = RemoteViews(localizedContext.packageName, R.layout.wid13_layout)

                // Codes "0" and "3" show the upgrade panel and lock and hide the menu. Any other
                // code shows the menu instead. A code such as "5" therefore shows the menu but
                // still stops at the check further down.
                if(suscripcionActiva == "0" || suscripcionActiva == "3"){
                    val moneda = localizedContext.getString(R.string.upgrade_pro)

                    views.setTextViewText(R.id.pro_text13, moneda)
                    views.setViewVisibility(R.id.pro_layout13, View.VISIBLE)
                    views.setViewVisibility(R.id.overlay_layout13, View.GONE)
                    views.setViewVisibility(R.id.candado13, View.VISIBLE)
                    views.setViewVisibility(R.id.wid13Menu, View.GONE)
                }else{
                    views.setViewVisibility(R.id.pro_layout13, View.GONE)
                    views.setViewVisibility(R.id.candado13, View.GONE)
                    views.setViewVisibility(R.id.wid13Menu, View.VISIBLE)
                    views.setViewVisibility(R.id.overlay_layout13, View.GONE)
                }

                val intentWidgetAp = Intent(context, WidgetActualizarPro::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                // The widget ID is used as the request code, so each widget gets its own
                // PendingIntent. With FLAG_UPDATE_CURRENT, a shared code would overwrite the
                // EXTRA_APPWIDGET_ID of another widget.
                val pendingIntentWidgetAp = PendingIntent.getBroadcast(
                    context, appWidgetId, intentWidgetAp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.pro_layout13, pendingIntentWidgetAp)



                val intentMenu = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                val pendingIntentMenu = PendingIntent.getActivity(
                    context, appWidgetId, intentMenu,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid13Menu, pendingIntentMenu)

                // Request code 0 is shared by all widgets. This works because the intent carries
                // no per-widget extras.
                val pendingIntentA = PendingIntent.getBroadcast(
                    context, 0, Intent(context, WidgetButtonAbrirApp::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid13AbrirApp, pendingIntentA)

            val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // All keys are the prefix plus the widget ID. For example, widget 42 reads
            // "wid13Zone42", which defaults to "-".
            val nombreSeleccionado = sharedPreferences.getString("wid13Zone$appWidgetId", "-")
            val ID = sharedPreferences.getString("wid13Id$appWidgetId", null)
            val unitSetting = sharedPreferences.getString("wid13Unit$appWidgetId", "0")
            val unitSetting2 = sharedPreferences.getString("wid13Unit2$appWidgetId", "0")
            val unitSettingTheme = sharedPreferences.getString("wid13UnitTheme$appWidgetId", "0") // Valor por defecto es tema claro


            // Without a usable ID, the base view with its click targets is still pushed, so the
            // widget is not left blank.
            if (ID == null || ID.isEmpty() || ID == "0") {
                // sin ID válido sólo se muestra la vista base
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }

            // validar suscripción PRO
            if (suscripcionActiva != "1" && suscripcionActiva != "2" && suscripcionActiva != "4") {
                // sin suscripción válida sólo se muestra la vista base
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }
            val json = TalrotraDbHelper.GetJsonInfo(ID, context)

            // A null JSON becomes "{}", which makes code empty. The refresh block is then skipped
            // and the widget is drawn from whatever is already stored in preferences.
            val jsonObject = JSONObject(json ?: "{}")
            val code = jsonObject.optString("code", "")

            val calendar = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so January becomes "1".
            val mes = (calendar.get(Calendar.MONTH) + 1).toString() // 0 = enero
            val anio = calendar.get(Calendar.YEAR).toString()
            // Stays 0 unless the code is "1". This value is passed to updateRow below.
            var utc = 0


            println("code: $code")
            if("1" == code){
                println("caca")
                val latitud = jsonObject.optString("latitud", "0.0")
                val longitud = jsonObject.optString("longitud", "0.0")
                println("Latitud: $latitud")
                println("Longitud: $longitud")

                val fechaYHora = Funciones.obtenerFechaHoraActual()
                val horaV = Funciones.esHoraVerano(fechaYHora, jsonObject.optString("tiene_hora_verano"),jsonObject.optString("dst"))
                // A missing or non-numeric offset falls back to 0.
                val utcOffset =  jsonObject.optString("utc_offset", "0").toIntOrNull() ?: 0

                // Integer division truncates toward zero. For example, 330 gives 5 and -90 gives
                // -1, so sub-hour offsets are lost.
                val h = utcOffset/60

                println("hora_verano: $horaV")
                if (horaV) {
                    // When daylight saving applies, one hour is added. For example, an offset of
                    // 60 with DST gives utc 2.
                    utc = h + 1
                } else {
                    utc = h
                }

                println("utc: $utc")


                val json = TalrotraDbHelper.GetJsonMareas(ID, mes, anio,context)


                // The preference reads below happen after this call, so anything it stores for
                // this widget is picked up in the same run.
                FuncionesWid13.UsarJsonWid13(ID, nombreSeleccionado, unitSetting, unitSetting2, unitSettingTheme, utc, json,context,appWidgetId)
            }

            val altura = sharedPreferences.getString("wid13Altura$appWidgetId", "0")
            val mareas = sharedPreferences.getString("wid13Mareas$appWidgetId", "")
            // Defaults to "0", so the scheduling below always runs unless the stored value cannot
            // be parsed.
            val hora = sharedPreferences.getString("wid13Hour$appWidgetId", "0")
            val unit = sharedPreferences.getString("wid13Unit$appWidgetId", "0")
            val unit2 = sharedPreferences.getString("wid13Unit2$appWidgetId", "0")
            val unitTheme = sharedPreferences.getString("wid13UnitTheme$appWidgetId", "0")
            val description = sharedPreferences.getString("wid13Description$appWidgetId", "Valor por defecto")
            val color2 = sharedPreferences.getString("wid13IcoFooter2$appWidgetId", "#a97afd")
            val colorInt = sharedPreferences.getString("wid13IcoFooter1$appWidgetId", "0f")
            val fecha = sharedPreferences.getString("wid13Date$appWidgetId", "Valor por defecto")
            val d1 = sharedPreferences.getString("wid13DateFooter1$appWidgetId", "Valor por defecto")
            val d2 = sharedPreferences.getString("wid13DateFooter2$appWidgetId", "Valor por defecto")
            val hour = sharedPreferences.getString("wid13Hora$appWidgetId", "Valor por defecto")

            println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")

            // Programar actualización a la hora seleccionada
            if (hora != null) {
                try {
                    // A non-numeric stored hour throws NumberFormatException. None of these
                    // catches handle it, so the outer catch ends the run before the view is
                    // pushed.
                    WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, Integer.parseInt(hora),context)
                } catch (e: ExecutionException) {
                    throw RuntimeException(e)
                } catch (e: InterruptedException) {
                    throw RuntimeException(e)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }

            // Actualizar el texto de la zona
            views.setTextViewText(R.id.wid13Zone, nombreSeleccionado)

            // Actualizar la altura de prueba con unidad seleccionada
            println("wid13Unit: $unit")
            // Unit "0" means feet; any other value means metres. If altura is null, the text
            // becomes "null ft" and no span is applied.
            val altura2 = "$altura ${if (unit == "0") "ft" else "m"}"
            val spannableText = SpannableString(altura2)
            altura?.let{
                // Shrinks only the unit suffix. For example, "2.35 ft" spans indices 4 to 7, so "
                // ft" is drawn at half size.
                spannableText.setSpan(
                    RelativeSizeSpan(0.5f),  // Reduce el tamaño al 50%
                    it.length, altura2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            println(spannableText)

            // Leer las mareas como lista de JsonMareas2
            val mareasList = mareas?.let { Funciones.parsearMareas(it) }
            println(mareasList)

            // Verificar el modo oscuro: "0" light and "1" dark, as the background
            val isDarkMode = when (unitTheme) {
                "0" -> false // Forzar modo claro
                "1" -> true  // Forzar modo oscuro
                else -> { // Automático según el sistema
                    val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    println("isNightMode: ${currentNightMode == Configuration.UI_MODE_NIGHT_YES}")
                    currentNightMode == Configuration.UI_MODE_NIGHT_YES
                }
            }

            // Skips the first and last parsed entries and fills at most six rows. For example, 8
            // entries give 6 drawn rows, with indices 0 to 5.
            mareasList?.drop(1)?.dropLast(1)?.forEachIndexed { index, marea ->
                if (index < 6) { // Como máximo 6 filas
                    if (unit != null) {
                        Funciones.updateRow(context, views, index, marea, unit, unit2, utc, if (isDarkMode) 1 else 0)
                    }
                }
            }

            // Ocultar las filas que no tienen marea
            if (mareasList != null) {
                println("mareas.size")
                println(mareasList.size)
            }
            if (mareasList != null) {
                // Hides every row after the drawn ones. For example, 6 entries give 4 drawn rows,
                // so rows 4 and 5 are hidden. Eight or more entries hide nothing.
                for (index in (mareasList.size-2) until 6) {
                    Funciones.hideRow(context, views, index)
                }
            }

            println("wid13Date: $fecha")

            println("wid13UnitTheme: $unitTheme")

            // "0" forces light and "1" forces dark. Any other value follows the system night mode
            // at render time.
            if(unitTheme == "0"){
                views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                views.setTextColor(R.id.wid13Zone, context.getColor(R.color.textColorZoneLight))
            }else{
                if(unitTheme == "1"){
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                    views.setTextColor(R.id.wid13Zone, context.getColor(R.color.textColorZoneDark))
                } else{

                    val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    val isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES

                    println("isNightMode: $isNightMode")

                    if (isNightMode) {
                        println("isNightMode")
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                        views.setTextColor(R.id.wid13Zone, context.getColor(R.color.textColorZoneDark))
                    } else {
                        println("isLightMode")
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                        views.setTextColor(R.id.wid13Zone, context.getColor(R.color.textColorZoneLight))
                    }
                }

            }

            // Enviar actualizaciones del widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }
}
