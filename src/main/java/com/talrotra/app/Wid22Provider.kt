/*
 * Renders a home-screen widget with a zone name, a pair of current tide coefficients and their
 * rating, six dated coefficient columns, and a colour scheme chosen by theme. The provider
 * callbacks send every instance id to updateAppWidget, which starts a coroutine on the default
 * dispatcher and runs actualizarWidgetEnSegundoPlano there. That method reads the first
 * configuration row from TalrotraDbHelper and the per-instance values from the "WidgetPrefs"
 * SharedPreferences, keyed by a wid22 prefix plus the widget id. It builds one RemoteViews and
 * pushes it to the manager. onDeleted removes those same keys and cancels the instance's scheduled
 * work, so its key list has to follow the keys read here.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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
 * Holds no state of its own. Every value it shows comes from the database helper and the shared
 * "WidgetPrefs" file, so any receiver instance can redraw any widget id given only a context and
 * the manager.
 */
class Wid22Provider : AppWidgetProvider() {


    /**
     * The framework calls this when the first instance of this widget is placed. Here it only logs
     * and then defers to the base class, so no setup runs before onUpdate.
     */
    override fun onEnabled(context: Context ) {
        println("onEnabled")

        super.onEnabled(context)
    }

    /**
     * Handles an update request for the given ids. For each id it first schedules the next hourly
     * update through WidUpdateWorker and then starts the redraw. The ids come from the framework,
     * so an empty array does nothing.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")

        // Actualiza todos los widgets de este proveedor
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: $appWidgetId")
            try {

                // Scheduling runs first and synchronously. The redraw below only launches a
                // coroutine, so a failure while drawing cannot stop the next update from being
                // registered for this id.
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

                // This only starts the asynchronous redraw, so onUpdate returns before the widget
                // shows new data.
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
     * Runs for every broadcast delivered to this provider, whatever its action. The base class
     * first sends the standard widget actions on to onUpdate, onDeleted or onEnabled. After that,
     * every instance the manager currently lists for this provider is redrawn, not only the ids
     * carried in the intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)
        val manager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Wid22Provider::class.java)
        // The ids come from the manager rather than the intent extras. If no instance is placed,
        // the array is empty and the loop does nothing.
        val appWidgetIds = manager.getAppWidgetIds(componentName)
        println("Número de instancias del widget: ${appWidgetIds.size}")
        // Actualiza todos los widgets de este proveedor
        for (widgetId in appWidgetIds) {

            println("onReceive widgetId: $widgetId")
            try {
                // Unlike onUpdate, this path redraws without rescheduling the hourly update. The
                // exception handling matches onUpdate: the first failure is rethrown wrapped, and
                // the remaining ids are skipped.
                updateAppWidget(context, manager, widgetId)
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
     * For each removed instance this cancels its scheduled work and deletes every per-instance key
     * the read path uses, so no stale values stay stored under that id. Editing happens one id at
     * a time, with one editor and one apply per id.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // The work is cancelled per id, matching the per-id scheduling done in onUpdate.
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            // Eliminar SharedPreferences relacionados con este widget
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Lista de claves a eliminar
            editor.remove("wid22Zone$appWidgetId")
            editor.remove("wid22Id$appWidgetId")
            editor.remove("wid22Data1$appWidgetId")
            editor.remove("wid22Unit$appWidgetId")
            editor.remove("wid22Unit2$appWidgetId")
            editor.remove("wid22UnitTheme$appWidgetId")
            editor.remove("wid22IcoFooter1$appWidgetId")
            editor.remove("wid22Description$appWidgetId")
            editor.remove("wid22Data2$appWidgetId")
            editor.remove("wid22DateFooter2$appWidgetId")
            editor.remove("wid22IcoFooter2$appWidgetId")
            editor.remove("wid22IcoFooter1$appWidgetId")
            editor.remove("wid22Hora$appWidgetId")
            // IcoTiempo_1..6
            editor.remove("wid22IcoTiempo_1$appWidgetId")
            // The six suffixes _1 to _6 match the six columns of the widget, one key per column.
            editor.remove("wid22IcoTiempo_2$appWidgetId")
            editor.remove("wid22IcoTiempo_3$appWidgetId")
            editor.remove("wid22IcoTiempo_4$appWidgetId")
            editor.remove("wid22IcoTiempo_5$appWidgetId")
            editor.remove("wid22IcoTiempo_6$appWidgetId")
            // Coef_1
            editor.remove("wid22Coef_1$appWidgetId")
            // These are the six column coefficients. Once a key is removed, the drawing code reads
            // "-" for it and shows no bar image in that column.
            editor.remove("wid22Coef_2$appWidgetId")
            editor.remove("wid22Coef_3$appWidgetId")
            editor.remove("wid22Coef_4$appWidgetId")
            editor.remove("wid22Coef_5$appWidgetId")
            editor.remove("wid22Coef_6$appWidgetId")
            // NumDia_1
            editor.remove("wid22NumDia_1$appWidgetId")
            // These are the day numbers of the six columns. Once they are removed, reads fall back
            // to the defaults 1 through 6.
            editor.remove("wid22NumDia_2$appWidgetId")
            editor.remove("wid22NumDia_3$appWidgetId")
            editor.remove("wid22NumDia_4$appWidgetId")
            editor.remove("wid22NumDia_5$appWidgetId")
            editor.remove("wid22NumDia_6$appWidgetId")

            // apply() writes to disk asynchronously. All removals for this id queued in this
            // editor are committed together.
            editor.apply()
        }
        super.onDeleted(context, appWidgetIds)
    }


    /**
     * Static entry points, so a redraw needs only a context, the manager and an id, with no
     * provider object.
     */
    companion object {


        /**
         * Builds the complete RemoteViews for one instance and pushes it with updateAppWidget as
         * its last step. An exception before that push is logged and swallowed, so the instance
         * keeps whatever it showed before. An OutOfMemoryError also clears the app's cache
         * directory.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                System.out.println("updateAppWidget 1")
                // Only the first configuration row is used. An empty result throws here and lands
                // in the generic catch below, leaving the widget unchanged. A missing column turns
                // into the string "null" through toString.
                val datos = TalrotraDbHelper(context).getAllTconfig()
                var idioma = datos[0]["idioma"].toString()
                val suscripcion = datos[0]["s_activa"].toString()
                println("suscripcion: $suscripcion")

                // Contexto con el idioma configurado, usado para los textos traducidos
                val localizedContext = Funciones.updateLocale(context, idioma)
                // Text strings come from the localized context so they follow the configured
                // language. Colours further down are resolved from the plain context.
                val views = RemoteViews(localizedContext.packageName, R.layout.wid22_layout)
                // The subscription values "0" and "3" show the upgrade panel and the lock and hide
                // the menu. Every other value, including unknown ones, hides the panel and lock
                // and shows the menu. Only "1", "2" and "4" go on to fill in the tide data below.
                if (suscripcion == "0" || suscripcion == "3") {
                    views.setTextViewText(R.id.pro_text22, localizedContext.getString(R.string.upgrade_pro))
                    views.setViewVisibility(
                        com.talrotra.app.R.id.pro_layout22,
                        View.VISIBLE
                    ) // Mostrar el layout
                    views.setViewVisibility(
                        com.talrotra.app.R.id.candado22,
                        View.VISIBLE
                    ) // Mostrar el candado
                    // Hiding the menu means its options PendingIntent, which is still attached
                    // below, cannot be reached for these subscription values.
                    views.setViewVisibility(com.talrotra.app.R.id.wid22Menu, View.GONE)
                } else {
                    views.setViewVisibility(
                        com.talrotra.app.R.id.pro_layout22,
                        View.GONE
                    ) // Ocultar el layout
                    views.setViewVisibility(
                        com.talrotra.app.R.id.candado22,
                        View.GONE
                    ) // Ocultar el candado
                    views.setViewVisibility(com.talrotra.app.R.id.wid22Menu, View.VISIBLE)
                }
                // The overlay is hidden on every redraw, whatever the subscription value.
                views.setViewVisibility(
                    com.talrotra.app.R.id.overlay_layout22,
                    View.GONE
                )  // Ocultar overlay

                // Each instance puts its own id in the extra and uses that id as the request code.
                // With FLAG_UPDATE_CURRENT, the PendingIntents of different instances therefore
                // stay separate instead of overwriting one another's extras.
                val intentUpgrade = Intent(context, WidgetActualizarPro::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }

                // The upgrade target is wrapped as a broadcast PendingIntent. It uses the same
                // per-instance request code, so clicking one widget's panel delivers that widget's
                // id.
                val pendingIntentUpgrade = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    intentUpgrade,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Asociar el intent al clic de pro_layout22
                views.setOnClickPendingIntent(
                    com.talrotra.app.R.id.pro_layout22,
                    pendingIntentUpgrade
                )


                // ✅ Clic en "wid22Menu" → Abre WidgetOptionsActivity
                val intentWidgetMenu = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                }
                // This opens the options activity. The request code and the id extra are per
                // instance, the same as for the upgrade click, so each widget's menu carries its
                // own id.
                val pendingIntentWidgetMenu = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intentWidgetMenu,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(
                    com.talrotra.app.R.id.wid22Menu,
                    pendingIntentWidgetMenu
                )


                // Crear un intent para abrir la aplicación
                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)


                // Configurar el PendingIntent que lanza WidgetButtonAbrirApp
                val pendingIntentAbrirApp = PendingIntent.getBroadcast(
                    context,
                    0,
                    intentAbrirApp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Asignar el PendingIntent al botón
                views.setOnClickPendingIntent(R.id.wid22AbrirApp, pendingIntentAbrirApp)


                // The open-app click set just above uses request code 0 and no extras, so all
                // instances share one PendingIntent for it. Per-instance settings follow: a
                // missing zone name reads as "-", and a missing id reads as null.
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val nombreSeleccionado = prefs.getString("wid22Zone$appWidgetId", "-")
                val id = prefs.getString("wid22Id$appWidgetId", null)

                // Sin zona seleccionada o sin suscripción solo se aplican los ajustes anteriores
                if (!id.isNullOrEmpty() && id != "0") {

                    // Reached only when the stored id is neither empty nor "0". For any
                    // subscription value other than these three, the push at the end carries only
                    // the panel, menu, overlay and click settings made above.
                    if (suscripcion == "1" || suscripcion == "2" || suscripcion == "4") {
                        val unitPref = prefs.getString("wid22Unit$appWidgetId", "0")
                        val unit2Pref = prefs.getString("wid22Unit2$appWidgetId", "0")
                        val unitThemePref = prefs.getString("wid22UnitTheme$appWidgetId", "0")

                        // This is the stored zone JSON for the id. A null result is replaced by an
                        // empty object, whose missing code reads as "" and skips the refresh
                        // branch.
                        val json = TalrotraDbHelper.GetJsonInfo(id, context)
                        // Convertir a JSONObject
                        val jsonObject = JSONObject(json ?: "{}")
                        // Extraer el valor del campo "code"
                        val code = jsonObject.optString("code", "")
                        println("code: $code")
                        // Only code "1" triggers the refresh through FuncionesWid22. In every
                        // other case the drawing below still runs, using the wid22* values the
                        // preferences already hold or their defaults.
                        if ("1" == code) {
                            println("caca")
                            // vienen los datos
                            val latitud = jsonObject.optString("latitud", "0.0")
                            val longitud = jsonObject.optString("longitud", "0.0")
                            println("Latitud: $latitud")
                            println("Longitud: $longitud")


                            // Llamar a la función para verificar si es hora de verano
                            val esHoraVerano = Funciones.esHoraVerano(
                                Funciones.obtenerFechaHoraActual(),
                                jsonObject.optString("tiene_hora_verano"),
                                jsonObject.optString("dst")
                            )

                            // The offset is parsed as an integer, integer-divided by 60, and
                            // raised by one when esHoraVerano is true. For example, "120" gives 2,
                            // or 3 in summer time; "90" gives 1 because the division truncates; a
                            // missing or non-numeric value gives 0.
                            var utc = jsonObject.optString("utc_offset","0").toIntOrNull() ?:0
                            utc = utc/60
                            println("hora_verano: " + esHoraVerano)
                            if (esHoraVerano) {
                                utc++;
                            }
                            println("utc: $utc")

                            // FuncionesWid22 reads the tide month, as WidConfig hands it.
                            val calendar = Calendar.getInstance()
                            // The month passed is 1-based. Calendar.MONTH counts January as 0, so
                            // adding 1 turns March (2) into "3". Month and year are taken in the
                            // device's default time zone when the redraw runs.
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(id,
                                (calendar.get(Calendar.MONTH) + 1).toString(), calendar.get(Calendar.YEAR).toString(), context)

                            // This receives the zone id, the displayed name, the three unit
                            // settings, the computed hour offset and the month's tide JSON, plus
                            // the context, manager and id that address this instance. It is called
                            // before the wid22* preferences below are read.
                            FuncionesWid22.UsarJsonWid22(
                                id,
                                nombreSeleccionado,
                                unitPref,
                                unit2Pref,
                                unitThemePref,
                                utc,
                                jsonMareas,
                                context,
                                appWidgetManager,
                                appWidgetId
                            )

                        }

                        // From here on, every value shown is read back from preferences with a
                        // fixed default. The two headline coefficients and the description default
                        // to placeholder text, the six coefficients and icons default to "-", and
                        // the day numbers default to 1 through 6.
                        val data1 = prefs.getString("wid22Data1$appWidgetId", "Valor por defecto")
                        val unit = prefs.getString("wid22Unit$appWidgetId", "0")
                        val unit2 = prefs.getString("wid22Unit2$appWidgetId", "0")
                        val unitTheme = prefs.getString("wid22UnitTheme$appWidgetId", "0")
                        val description =
                            prefs.getString("wid22Description$appWidgetId", "Valor por defecto")
                        val color2 = prefs.getString("wid22IcoFooter2$appWidgetId", "#a97afd")
                        // wid22IcoFooter1
                        var ico36 = prefs.getString("wid22IcoFooter1$appWidgetId", "0f")
                        val data2 = prefs.getString("wid22Data2$appWidgetId", "Valor por defecto")
                        val dateFooter2 =
                            prefs.getString("wid22DateFooter2$appWidgetId", "Valor por defecto")

                        val wid22Hora = prefs.getString("wid22Hora$appWidgetId", "Valor por defecto")
                        // Leer las nuevas preferencias
                        val dir16Point1 = prefs.getString("wid22IcoTiempo_1$appWidgetId", "-")
                        val dir16Point2 = prefs.getString("wid22IcoTiempo_2$appWidgetId", "-")
                        val dir16Point3 = prefs.getString("wid22IcoTiempo_3$appWidgetId", "-")
                        val dir16Point4 = prefs.getString("wid22IcoTiempo_4$appWidgetId", "-")
                        val dir16Point5 = prefs.getString("wid22IcoTiempo_5$appWidgetId", "-")
                        val dir16Point6 = prefs.getString("wid22IcoTiempo_6$appWidgetId", "-")

                        // coeficientes
                        val coef1 = prefs.getString("wid22Coef_1$appWidgetId", "-")
                        val coef2 = prefs.getString("wid22Coef_2$appWidgetId", "-")
                        val coef3 = prefs.getString("wid22Coef_3$appWidgetId", "-")
                        val coef4 = prefs.getString("wid22Coef_4$appWidgetId", "-")
                        val coef5 = prefs.getString("wid22Coef_5$appWidgetId", "-")
                        val coef6 = prefs.getString("wid22Coef_6$appWidgetId", "-")
                        // numeros del dia
                        val numDia1 = prefs.getString("wid22NumDia_1$appWidgetId", "1")
                        val numDia2 = prefs.getString("wid22NumDia_2$appWidgetId", "2")
                        val numDia3 = prefs.getString("wid22NumDia_3$appWidgetId", "3")
                        val numDia4 = prefs.getString("wid22NumDia_4$appWidgetId", "4")
                        val numDia5 = prefs.getString("wid22NumDia_5$appWidgetId", "5")
                        val numDia6 = prefs.getString("wid22NumDia_6$appWidgetId", "6")

                        println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")





                        // Configurar el texto con la ubicación recuperada
                        views.setTextViewText(R.id.wid22Zone, nombreSeleccionado)
                        // Both stored coefficients are shown as raw text, so the placeholder
                        // default appears as is when nothing has been stored for this instance.
                        views.setTextViewText(R.id.wid22CoefActual1, data1)
                        views.setTextViewText(R.id.wid22CoefActual2, data2)

                        // This is the mean of the two coefficients using integer division, e.g. 65
                        // and 80 give 145 / 2 = 72. If either value is missing or does not parse
                        // as an integer, valor is null, and the description text and footer icon
                        // are left as set by the layout.
                        val valor = data2?.toIntOrNull()?.let { data2Int ->
                            data1?.toIntOrNull()?.let { data1Int ->
                                (data2Int + data1Int) / 2
                            }
                        }
                        println("wid22Data1: $data1")
                        println("wid22Data2: $data2")
                        println("valor: $valor")
                        // Cambiar la descripción
                        if (valor != null) {
                            // The rating uses four ranges: below 50 is low, 50 to 70 average, 71
                            // to 90 high and above 90 very high. The footer icon follows the same
                            // four steps, tide03_0 to tide03_3. The 72 from the example above
                            // takes the third branch.
                            when {
                                valor < 50 -> {
                                    views.setTextViewText(
                                        R.id.wid22Description,
                                        localizedContext.getString(R.string.tides_low_coefficient)
                                    )

                                    views.setImageViewResource(
                                        R.id.wid22IcoFooter2,
                                        R.drawable.tide03_0
                                    )
                                }

                                valor in 50..70 -> {
                                    views.setTextViewText(
                                        R.id.wid22Description,
                                        localizedContext.getString(R.string.tides_average_coefficient)
                                    )
                                    views.setImageViewResource(
                                        R.id.wid22IcoFooter2,
                                        R.drawable.tide03_1
                                    )
                                }

                                valor in 71..90 -> {
                                    views.setTextViewText(
                                        R.id.wid22Description,
                                        localizedContext.getString(R.string.tides_high_coefficient)
                                    )
                                    views.setImageViewResource(
                                        R.id.wid22IcoFooter2,
                                        R.drawable.tide03_2
                                    )
                                }

                                else -> {
                                    views.setTextViewText(
                                        R.id.wid22Description,
                                        localizedContext.getString(R.string.tides_very_high_coefficient)
                                    )
                                    views.setImageViewResource(
                                        R.id.wid22IcoFooter2,
                                        R.drawable.tide03_3
                                    )
                                }
                            }
                        }


                        // Buscar el icono del primer footer
                        println("wid22IcoFooter1: $ico36")
                        val resourceName =
                            "ic_weather_$ico36" // Prefijo + sufijo
                        val resourceId = context.resources.getIdentifier(
                            resourceName,
                            "drawable",
                            context.packageName
                        )


                        // Each column shows its coefficient as text and, when the text parses as
                        // an integer, a bar image from the same four ranges as the description.
                        // For example, 48 gives tide03_0, 70 gives tide03_1, 71 gives tide03_2 and
                        // 95 gives tide03_3.
                        views.setTextViewText(R.id.coef1, coef1)
                        // The stored "-" default, or any non-integer, gives no bar image.
                        val intCoef1 = coef1?.toIntOrNull()
                        if (intCoef1 != null) {
                            if (intCoef1 < 50) {
                                views.setImageViewResource(R.id.image1, R.drawable.tide03_0)
                            } else if (intCoef1 >= 50 && intCoef1 <= 70) {
                                views.setImageViewResource(R.id.image1, R.drawable.tide03_1)
                            } else if (intCoef1 > 70 && intCoef1 <= 90) {
                                views.setImageViewResource(R.id.image1, R.drawable.tide03_2)
                            } else {
                                views.setImageViewResource(R.id.image1, R.drawable.tide03_3)
                            }
                        }

                        // This applies the same mapping as column 1 to the second coefficient and
                        // image2, and columns 3 to 6 repeat it. A change to the thresholds has to
                        // be made in all six blocks and in the rating switch above, or the bars
                        // and the description will disagree.
                        views.setTextViewText(R.id.coef2, coef2)
                        val intCoef2 = coef2?.toIntOrNull()
                        if (intCoef2 != null) {
                            if (intCoef2 < 50) {
                                views.setImageViewResource(R.id.image2, R.drawable.tide03_0)
                            } else if (intCoef2 >= 50 && intCoef2 <= 70) {
                                views.setImageViewResource(R.id.image2, R.drawable.tide03_1)
                            } else if (intCoef2 > 70 && intCoef2 <= 90) {
                                views.setImageViewResource(R.id.image2, R.drawable.tide03_2)
                            } else {
                                views.setImageViewResource(R.id.image2, R.drawable.tide03_3)
                            }
                        }
                        views.setTextViewText(R.id.coef3, coef3)
                        val intCoef3 = coef3?.toIntOrNull()
                        if (intCoef3 != null) {
                            if (intCoef3 < 50) {
                                views.setImageViewResource(R.id.image3, R.drawable.tide03_0)
                            } else if (intCoef3 >= 50 && intCoef3 <= 70) {
                                views.setImageViewResource(R.id.image3, R.drawable.tide03_1)
                            } else if (intCoef3 > 70 && intCoef3 <= 90) {
                                views.setImageViewResource(R.id.image3, R.drawable.tide03_2)
                            } else {
                                views.setImageViewResource(R.id.image3, R.drawable.tide03_3)
                            }
                        }
                        views.setTextViewText(R.id.coef4, coef4)
                        val intCoef4 = coef4?.toIntOrNull()
                        if (intCoef4 != null) {
                            if (intCoef4 < 50) {
                                views.setImageViewResource(R.id.image4, R.drawable.tide03_0)
                            } else if (intCoef4 >= 50 && intCoef4 <= 70) {
                                views.setImageViewResource(R.id.image4, R.drawable.tide03_1)
                            } else if (intCoef4 > 70 && intCoef4 <= 90) {
                                views.setImageViewResource(R.id.image4, R.drawable.tide03_2)
                            } else {
                                views.setImageViewResource(R.id.image4, R.drawable.tide03_3)
                            }
                        }
                        views.setTextViewText(R.id.coef5, coef5)
                        val intCoef5 = coef5?.toIntOrNull()
                        if (intCoef5 != null) {
                            if (intCoef5 < 50) {
                                views.setImageViewResource(R.id.image5, R.drawable.tide03_0)
                            } else if (intCoef5 >= 50 && intCoef5 <= 70) {
                                views.setImageViewResource(R.id.image5, R.drawable.tide03_1)
                            } else if (intCoef5 > 70 && intCoef5 <= 90) {
                                views.setImageViewResource(R.id.image5, R.drawable.tide03_2)
                            } else {
                                views.setImageViewResource(R.id.image5, R.drawable.tide03_3)
                            }
                        }
                        views.setTextViewText(R.id.coef6, coef6)
                        val intCoef6 = coef6?.toIntOrNull()
                        if (intCoef6 != null) {
                            if (intCoef6 < 50) {
                                views.setImageViewResource(R.id.image6, R.drawable.tide03_0)
                            } else if (intCoef6 >= 50 && intCoef6 <= 70) {
                                views.setImageViewResource(R.id.image6, R.drawable.tide03_1)
                            } else if (intCoef6 > 70 && intCoef6 <= 90) {
                                views.setImageViewResource(R.id.image6, R.drawable.tide03_2)
                            } else {
                                views.setImageViewResource(R.id.image6, R.drawable.tide03_3)
                            }
                        }


                        // Actualizar number day
                        views.setTextViewText(
                            R.id.time1,
                            Funciones.obtenerNombreDia(numDia1, localizedContext)
                        )
                        // Day names follow the configured language, as the description strings
                        // above.
                        views.setTextViewText(
                            R.id.time2,
                            Funciones.obtenerNombreDia(numDia2, localizedContext)
                        )
                        // Columns 3 to 6 follow the same pattern, each pairing timeN with its
                        // stored NumDia_N value.
                        views.setTextViewText(
                            R.id.time3,
                            Funciones.obtenerNombreDia(numDia3, localizedContext)
                        )
                        views.setTextViewText(
                            R.id.time4,
                            Funciones.obtenerNombreDia(numDia4, localizedContext)
                        )
                        views.setTextViewText(
                            R.id.time5,
                            Funciones.obtenerNombreDia(numDia5, localizedContext)
                        )
                        views.setTextViewText(
                            R.id.time6,
                            Funciones.obtenerNombreDia(numDia6, localizedContext)
                        )


                        // The date view gets a fixed caption from the resources on every redraw,
                        // translated through the localized context.
                        views.setTextViewText(
                            R.id.wid22Date,
                            localizedContext.getString(R.string.amplitude_coefficient)
                        )



                        // Each of the four theme blocks below sets the same views: the background,
                        // zone, date, both coefficients and the bar between them, the description,
                        // the six day names and the six coefficient values. A view added to one
                        // block therefore needs adding to all four, or it keeps the colour left by
                        // the layout.
                        println("wid22UnitTheme: $unitTheme")
                        // unitTheme es un String: "0" (modo claro), "1" (modo oscuro) o cualquier otro valor (modo del sistema)
                        // Cambiar el color según el tema seleccionado
                        if (unitTheme == "0") {
                            // modo claro

                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_light
                            )
                            // With no stored theme, the default "0" lands in this light block. The
                            // zone uses textColorZoneLight, the headline texts textColor1Light,
                            // the description and day names textColor2Light, and the six
                            // coefficients textColor3Light.
                            views.setTextColor(R.id.wid22Zone, context.getColor(R.color.textColorZoneLight))
                            views.setTextColor(R.id.wid22Date, context.getColor(R.color.textColor1Light))
                            views.setTextColor(
                                R.id.wid22CoefActual1,
                                context.getColor(R.color.textColor1Light)
                            )
                            views.setTextColor(
                                R.id.wid22CoefActualBarra,
                                context.getColor(R.color.textColor1Light)
                            )
                            views.setTextColor(
                                R.id.wid22CoefActual2,
                                context.getColor(R.color.textColor1Light)
                            )
                            views.setTextColor(
                                R.id.wid22Description,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(
                                R.id.time1,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(
                                R.id.time2,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(
                                R.id.time3,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(
                                R.id.time4,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(
                                R.id.time5,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(
                                R.id.time6,
                                context.getColor(R.color.textColor2Light)
                            )
                            views.setTextColor(R.id.coef1, context.getColor(R.color.textColor3Light))
                            views.setTextColor(R.id.coef2, context.getColor(R.color.textColor3Light))
                            views.setTextColor(R.id.coef3, context.getColor(R.color.textColor3Light))
                            views.setTextColor(R.id.coef4, context.getColor(R.color.textColor3Light))
                            views.setTextColor(R.id.coef5, context.getColor(R.color.textColor3Light))
                            views.setTextColor(R.id.coef6, context.getColor(R.color.textColor3Light))
                        } else if (unitTheme == "1") {
                            // modo oscuro

                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            // The explicit dark choice uses the same grouping with the Dark colour
                            // resources.
                            views.setTextColor(R.id.wid22Zone, context.getColor(R.color.textColorZoneDark))
                            views.setTextColor(R.id.wid22Date, context.getColor(R.color.textColor1Dark))
                            views.setTextColor(
                                R.id.wid22CoefActual1,
                                context.getColor(R.color.textColor1Dark)
                            )
                            views.setTextColor(
                                R.id.wid22CoefActualBarra,
                                context.getColor(R.color.textColor1Dark)
                            )
                            views.setTextColor(
                                R.id.wid22CoefActual2,
                                context.getColor(R.color.textColor1Dark)
                            )
                            views.setTextColor(
                                R.id.wid22Description,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(
                                R.id.time1,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(
                                R.id.time2,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(
                                R.id.time3,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(
                                R.id.time4,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(
                                R.id.time5,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(
                                R.id.time6,
                                context.getColor(R.color.textColor2Dark)
                            )
                            views.setTextColor(R.id.coef1, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.coef2, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.coef3, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.coef4, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.coef5, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.coef6, context.getColor(R.color.textColor3Dark))
                        } else {
                            // modo sistema
                            val isNightMode =
                                (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
                            println("isNightMode: $isNightMode")
                            // Any theme value other than "0" or "1" follows the system. The night
                            // bit of the context's current uiMode decides here at redraw time, so
                            // a change of system theme only shows after the next redraw.
                            if (isNightMode) {
                                // Si el modo oscuro está activo, usar los colores oscuros
                                println("isNightMode")
                                // Same background and colour resources as the explicit dark block
                                // above.
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_dark
                                )
                                views.setTextColor(
                                    R.id.wid22Zone,
                                    context.getColor(R.color.textColorZoneDark)
                                )
                                views.setTextColor(R.id.wid22Date, context.getColor(R.color.textColor1Dark))
                                views.setTextColor(
                                    R.id.wid22CoefActual1,
                                    context.getColor(R.color.textColor1Dark)
                                )
                                views.setTextColor(
                                    R.id.wid22CoefActualBarra,
                                    context.getColor(R.color.textColor1Dark)
                                )
                                views.setTextColor(
                                    R.id.wid22CoefActual2,
                                    context.getColor(R.color.textColor1Dark)
                                )
                                views.setTextColor(
                                    R.id.wid22Description,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(
                                    R.id.time1,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(
                                    R.id.time2,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(
                                    R.id.time3,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(
                                    R.id.time4,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(
                                    R.id.time5,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(
                                    R.id.time6,
                                    context.getColor(R.color.textColor2Dark)
                                )
                                views.setTextColor(R.id.coef1, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.coef2, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.coef3, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.coef4, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.coef5, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.coef6, context.getColor(R.color.textColor3Dark))
                            } else {
                                // Si el modo claro está activo, usar los colores claros
                                println("isLightMode")
                                // Same background and colour resources as the explicit light block
                                // above.
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_light
                                )
                                views.setTextColor(
                                    R.id.wid22Zone,
                                    context.getColor(R.color.textColorZoneLight)
                                )
                                views.setTextColor(
                                    R.id.wid22Date,
                                    context.getColor(R.color.textColor1Light)
                                )
                                views.setTextColor(
                                    R.id.wid22CoefActual1,
                                    context.getColor(R.color.textColor1Light)
                                )
                                views.setTextColor(
                                    R.id.wid22CoefActualBarra,
                                    context.getColor(R.color.textColor1Light)
                                )
                                views.setTextColor(
                                    R.id.wid22CoefActual2,
                                    context.getColor(R.color.textColor1Light)
                                )
                                views.setTextColor(
                                    R.id.wid22Description,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(
                                    R.id.time1,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(
                                    R.id.time2,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(
                                    R.id.time3,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(
                                    R.id.time4,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(
                                    R.id.time5,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(
                                    R.id.time6,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(R.id.coef1, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.coef2, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.coef3, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.coef4, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.coef5, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.coef6, context.getColor(R.color.textColor3Light))
                            }
                        }
                    }
                }

                // Every path that does not throw reaches this push, including the cases with no
                // zone and with a subscription that shows no data. Each push sends the whole
                // RemoteViews built in this call.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: OutOfMemoryError) {
                // This deletes the app's entire cache directory, not only widget files. The push
                // above is skipped, so the instance keeps its previous content on this pass.
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any other exception is only logged, and nothing is retried here.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }


        /**
         * Delegates unchanged to updateAppWidget, so both names start the same asynchronous
         * redraw.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Returns at once. The work runs in a new CoroutineScope on Dispatchers.Default that is
         * not tied to any lifecycle, so callers can neither wait for the redraw nor cancel it.
         * Several calls for the same id can overlap, and whichever push reaches the manager last
         * decides what the instance shows.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    // The worker method already catches Exception itself. This second catch logs
                    // anything that still escapes it, so the failure does not reach the scope's
                    // default handler.
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

    }
}
