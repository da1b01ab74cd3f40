/*
 * Runs a home-screen widget that shows a zone name, a forecast strip and a footer icon, each
 * instance keyed by its app widget id. onUpdate schedules a per-instance worker and redraws that
 * instance, onReceive redraws every instance bound to this provider, and onDeleted cancels the
 * worker and removes that instance's keys from the "WidgetPrefs" preferences. Every redraw goes
 * through updateAppWidget, which starts a background coroutine running
 * actualizarWidgetEnSegundoPlano. That method reads the language from the config table and the
 * instance's settings from preferences. When the stored JSON info has code "1", it calls
 * FuncionesWid24.UsarJsonWid24, then fills the views from the preference values read after that
 * call and pushes them to AppWidgetManager.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Provider for every instance of the wid24 widget. Per-instance state lives only in the
 * "WidgetPrefs" preferences, under keys built as a name plus the id, so "wid24Zone" for id 17 is
 * stored as "wid24Zone17"; nothing is kept in fields.
 */
class Wid24Provider : AppWidgetProvider() {
    /**
     * Only logs and defers to the base class. Per-instance scheduling is done in onUpdate, not
     * here.
     */
    override fun onEnabled(context: Context) {
        // Cuando se añade el primer widget
        println("onEnabled")
        super.onEnabled(context)
    }
    /**
     * Runs once per id in the update broadcast; an empty array does nothing. Each id first gets
     * its next-hour job scheduled, then a redraw. Scheduling comes first, so an instance still
     * gets its timed refresh if the redraw later fails inside the coroutine.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: ${appWidgetId}")
            try {
                // Uses the same appWidgetId that onDeleted passes to cancelPeriodicUpdate, so the
                // schedule can be found and cancelled per instance.
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: ExecutionException) {
                // The declared checked exceptions are wrapped unchecked so the callback signature
                // compiles; a wrapped exception escapes onUpdate and stops the loop for the
                // remaining ids.
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }



    /**
     * Handles every broadcast delivered to this receiver. super.onReceive first dispatches widget
     * broadcasts to onUpdate, onDeleted or onEnabled as usual. The loop then redraws every
     * instance of this provider, so an update broadcast causes both onUpdate's per-id redraw and
     * this full pass.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Wid24Provider::class.java)
        // Queries the ids currently bound to this provider rather than trusting the intent extras;
        // this is an empty array when no instance is placed, and then the loop does nothing.
        val allWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        println("Número de instancias del widget: ${allWidgetIds.size}")

        for (appWidgetId in allWidgetIds) {
            println("onReceive widgetId: $appWidgetId")
            try {
                // Only redraws; unlike onUpdate it schedules nothing, so the hourly job depends on
                // onUpdate having run for that id.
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
     * For each removed id, cancels its scheduled worker, then removes every preference key built
     * from that id in one edit, so a later instance reusing the id starts with no old values.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {

        for (appWidgetId in appWidgetIds) {
            // Cancelled before the keys are removed, so a job for this id is stopped rather than
            // left to run against preferences that are being cleared.
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            // Must be the same file name and mode that actualizarWidgetEnSegundoPlano reads, or
            // the removals would miss the stored values.
            val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            sharedPref.edit().apply {
                remove("wid24Zone$appWidgetId")
                remove("wid24Id$appWidgetId")
                remove("wid24Meter$appWidgetId")
                remove("wid24Unit$appWidgetId")
                remove("wid24Unit2$appWidgetId")
                remove("wid24UnitTheme$appWidgetId")
                remove("wid24IcoFooter1$appWidgetId")
                remove("wid24Description$appWidgetId")
                remove("wid24DateFooter1$appWidgetId")
                remove("wid24DateFooter2$appWidgetId")
                remove("wid24IcoFooter2$appWidgetId")
                remove("wid24IcoFooter1$appWidgetId")
                remove("wid24Hora$appWidgetId")

                // Per-slot forecast values, with suffixes _1 to _6 matching the keys read in
                // actualizarWidgetEnSegundoPlano.
                remove("wid24IcoTiempo_1$appWidgetId")
                remove("wid24IcoTiempo_2$appWidgetId")
                remove("wid24IcoTiempo_3$appWidgetId")
                remove("wid24IcoTiempo_4$appWidgetId")
                remove("wid24IcoTiempo_5$appWidgetId")
                remove("wid24IcoTiempo_6$appWidgetId")

                remove("wid24Temperatura_1$appWidgetId")
                remove("wid24Temperatura_2$appWidgetId")
                remove("wid24Temperatura_3$appWidgetId")
                remove("wid24Temperatura_4$appWidgetId")
                remove("wid24Temperatura_5$appWidgetId")
                remove("wid24Temperatura_6$appWidgetId")


                remove("wid24NumHora_1$appWidgetId")
                remove("wid24NumHora_2$appWidgetId")
                remove("wid24NumHora_3$appWidgetId")
                remove("wid24NumHora_4$appWidgetId")
                remove("wid24NumHora_5$appWidgetId")
                remove("wid24NumHora_6$appWidgetId")

                // apply() saves all the removals of this id at once and writes them to disk
                // asynchronously, so the callback does not block on storage.
                apply()
            }



        }
        // The base call comes after the cleanup loop, once every id has been cleared.
        super.onDeleted(context, appWidgetIds)

    }

    /**
     * Static entry points, so code outside the provider can redraw an instance by id without a
     * provider object.
     */
    companion object {

        /**
         * Alias that only forwards to updateAppWidget; it exists for callers that use this name.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }


        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Ejecutar todo el trabajo pesado en background
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
                try {
                    // A failure is caught here and in actualizarWidgetEnSegundoPlano's own
                    // handlers, so one instance's error does not cancel redraws launched for other
                    // ids.
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds the full RemoteViews for one instance and pushes it. It does nothing visible
         * unless the instance has a stored id other than null, empty or "0". Any exception inside
         * the try, such as an empty config table or malformed JSON, skips the remaining steps
         * including the final push, so the widget keeps its previous look.
         */
        suspend   fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget 1")
                val dbHelper = TalrotraDbHelper(context)
                val customlistConfig = dbHelper.getAllTconfig()
                // Takes the first config row; an empty table throws here and is caught by the
                // generic handler at the end, so nothing is drawn.
                val recordconfig = customlistConfig[0]
                var customIdioma: String = recordconfig.get("idioma").toString()
                // Contexto con el idioma configurado, solo para crear las vistas
                val contextIdioma = Funciones.updateLocale(context, customIdioma)
                val views = RemoteViews(contextIdioma.packageName, R.layout.wid24_layout)
                // Hides the overlay layer on every redraw, so a full update always clears it.
                views.setViewVisibility(R.id.overlay_layout24, View.GONE)


                // Carries the id as an extra so the options activity knows which instance to
                // configure. The task flags are set because the PendingIntent starts the activity
                // outside any existing task.
                val intentOptions = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra("appWidgetId", appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }

                // Uses appWidgetId as the request code. Intents that differ only in extras count
                // as the same PendingIntent, so without a distinct code every instance would share
                // one and carry the last id written by FLAG_UPDATE_CURRENT.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intentOptions,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid24Menu, pendingIntent)

                val intent = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 and an intent with no per-instance data, so every instance shares
                // this one broadcast PendingIntent.
                val pendingIntent2 =  PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )


                views.setOnClickPendingIntent(R.id.wid24AbrirApp, pendingIntent2)



                // Recuperar nombre del widget
                val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // The zone name defaults to "-" when nothing is stored; it is shown as is in
                // wid24Zone.
                val nombreSeleccionado = sharedPref.getString("wid24Zone$appWidgetId", "-")
                val widget24Id = sharedPref.getString("wid24Id$appWidgetId", null)


                // Guard: a missing, empty or "0" id skips all drawing, including
                // appWidgetManager.updateAppWidget, so an unconfigured instance keeps whatever its
                // layout showed before.
                if (widget24Id != null && widget24Id.isNotEmpty() && widget24Id != "0") {

                    val widget24UnitVar = sharedPref.getString("wid24Unit$appWidgetId", "0")
                    val widget24UnitVar2 = sharedPref.getString("wid24Unit2$appWidgetId", "0")
                    val widget24UnitTheme = sharedPref.getString("wid24UnitTheme$appWidgetId", "0")

                    // A null response becomes "{}", whose "code" is "". That skips the fetch
                    // branch, but the preference-based drawing below still runs. A non-JSON string
                    // throws instead and aborts the whole redraw.
                    val jsonResponse = TalrotraDbHelper.GetJsonInfo(widget24Id, context)
                    var jsonObject = JSONObject(jsonResponse ?: "{}")
                    val code = jsonObject.optString("code", "")

                    println("code: $code")
                    // Only code "1" triggers the weather fetch and the UsarJsonWid24 call; any
                    // other code draws from the stored preferences alone.
                    if ("1" == code) {
                        println("caca")

                        // Coordinates stay strings and default to "0.0" when absent; they are
                        // passed unchanged to GetJsonTiempo.
                        val lat = jsonObject.optString("latitud", "0.0")
                        val lon = jsonObject.optString("longitud", "0.0")
                        println("Latitud: $lat")
                        println("Longitud: $lon")
                        val fechaactual = Funciones.obtenerFechaHoraActual()

                        // Computed from the current date-time and the info JSON's
                        // "tiene_hora_verano" and "dst" fields; absent fields arrive as empty
                        // strings from optString.
                        val esHoraVerano = Funciones.esHoraVerano(
                            fechaactual,
                            jsonObject.optString("tiene_hora_verano"),
                            jsonObject.optString("dst")
                        )

                        // utc_offset is divided by 60 with integer division, so whole hours are
                        // kept and fractions truncate toward zero. For example, "120" becomes 2,
                        // "330" becomes 5, "-90" becomes -1, and a non-numeric value becomes 0.
                        var utcString = jsonObject.optString("utc_offset", "0")
                        var utcLong = utcString.toIntOrNull() ?: 0
                        var utc = utcLong / 60

                        println("hora_verano: $esHoraVerano")
                        // Compared with == true so a nullable result counts only when it is
                        // exactly true; for example, an offset of "60" with summer time gives utc
                        // 2.
                        if (esHoraVerano == true)
                            utc += 1
                        println("utc: $utc")
                        var jsonDataTiempo =
                            TalrotraDbHelper.GetJsonTiempo(widget24Id, lat, lon, context)
                        // Gets the instance's id, zone name, the two unit settings, theme, hour
                        // offset and the fetched weather JSON, plus the manager and widget id. The
                        // preference reads below happen after this call returns.
                        FuncionesWid24.UsarJsonWid24(
                            widget24Id,
                            nombreSeleccionado,
                            widget24UnitVar,
                            widget24UnitVar2,
                            widget24UnitTheme,
                            utc,
                            jsonDataTiempo,
                            context,
                            appWidgetManager,
                            appWidgetId
                        )
                    }

                    val widget24MeterVar = sharedPref.getString("wid24Meter$appWidgetId", "Valor por defecto")
                    // Recuperar unidad seleccionada
                    val unidadSeleccionada = sharedPref.getString("wid24Unit$appWidgetId", "0")
                    val unidadSeleccionadaTema = sharedPref.getString("wid24UnitTheme$appWidgetId", "0")
                    val unidadSeleccionadaTema2 = sharedPref.getString("wid24UnitTheme$appWidgetId", "0")
                    val wid24Description = sharedPref.getString("wid24Description$appWidgetId", "Valor por defecto")
                    val wid24IcoFooter2 = sharedPref.getString("wid24IcoFooter2$appWidgetId", "#a97afd")
                    val wid24IcoFooter1 = sharedPref.getString("wid24IcoFooter1$appWidgetId", "0f")
                    val wid24DateFooter1 = sharedPref.getString("wid24DateFooter1$appWidgetId", "Valor por defecto")
                    val wid24DateFooter2 = sharedPref.getString("wid24DateFooter2$appWidgetId", "Valor por defecto")
                    val wid24Hora = sharedPref.getString("wid24Hora$appWidgetId", "Valor por defecto")

                    // Icon codes for each forecast slot default to "-". Since "ic_weather_-" is
                    // not a valid resource name, the lookup returns 0 and the fallback icon is
                    // used.
                    val wid24IcoTiempo_1 = sharedPref.getString("wid24IcoTiempo_1$appWidgetId", "-")
                    val wid24IcoTiempo_2 = sharedPref.getString("wid24IcoTiempo_2$appWidgetId", "-")
                    val wid24IcoTiempo_3 = sharedPref.getString("wid24IcoTiempo_3$appWidgetId", "-")
                    val wid24IcoTiempo_4 = sharedPref.getString("wid24IcoTiempo_4$appWidgetId", "-")
                    val wid24IcoTiempo_5 = sharedPref.getString("wid24IcoTiempo_5$appWidgetId", "-")
                    val wid24IcoTiempo_6 = sharedPref.getString("wid24IcoTiempo_6$appWidgetId", "-")

                    val wid24Temperatura_1 = sharedPref.getString("wid24Temperatura_1$appWidgetId", "-")
                    val wid24Temperatura_2 = sharedPref.getString("wid24Temperatura_2$appWidgetId", "-")
                    val wid24Temperatura_3 = sharedPref.getString("wid24Temperatura_3$appWidgetId", "-")
                    val wid24Temperatura_4 = sharedPref.getString("wid24Temperatura_4$appWidgetId", "-")
                    val wid24Temperatura_5 = sharedPref.getString("wid24Temperatura_5$appWidgetId", "-")
                    val wid24Temperatura_6 = sharedPref.getString("wid24Temperatura_6$appWidgetId", "-")

                    // Despite the name, these values are shown below as percentages next to a rain
                    // icon. Missing keys default to "1" through "6".
                    val wid24NumHora_1 = sharedPref.getString("wid24NumHora_1$appWidgetId", "1")
                    val wid24NumHora_2 = sharedPref.getString("wid24NumHora_2$appWidgetId", "2")
                    val wid24NumHora_3 = sharedPref.getString("wid24NumHora_3$appWidgetId", "3")
                    val wid24NumHora_4 = sharedPref.getString("wid24NumHora_4$appWidgetId", "4")
                    val wid24NumHora_5 = sharedPref.getString("wid24NumHora_5$appWidgetId", "5")
                    val wid24NumHora_6 = sharedPref.getString("wid24NumHora_6$appWidgetId", "6")


                    println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
                    // Asignar nombre al widget
                    views.setTextViewText(R.id.wid24Zone,nombreSeleccionado)



                    println("wid24IcoFooter1: $wid24IcoFooter1")
                    // Icon names are built as "ic_weather_" plus the stored code. getIdentifier
                    // returns 0 when no drawable has that name, and then ic_weather_100 is shown
                    // instead of leaving the view empty.
                    val iconName = "ic_weather_" + wid24IcoFooter1
                    val icDateResId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
                    if (icDateResId != 0) {
                        views.setImageViewResource(R.id.wid9DateIco, icDateResId)
                    } else {
                        views.setImageViewResource(R.id.wid9DateIco, R.drawable.ic_weather_100)
                    }


                    // Each rain slot follows the same rule. A stored "40" shows the icon and
                    // "40%", while "0" hides the icon and sets a single space so the text view
                    // keeps its place.
                    if(wid24NumHora_1 != "0"){
                        views.setViewVisibility(R.id.wid24RainIco1, View.VISIBLE)
                        views.setTextViewText(R.id.wid24Rain1,(wid24NumHora_1 + "%"))
                    }else{
                        views.setViewVisibility(R.id.wid24RainIco1, View.GONE)
                        views.setTextViewText(R.id.wid24Rain1, (" "))

                    }

                    if(wid24NumHora_2 != "0"){
                        views.setViewVisibility(R.id.wid24RainIco2, View.VISIBLE)
                        views.setTextViewText(R.id.wid24Rain2,(wid24NumHora_2 + "%"))
                    }else{
                        views.setViewVisibility(R.id.wid24RainIco2, View.GONE)
                        views.setTextViewText(R.id.wid24Rain2, (" "))

                    }

                    if(wid24NumHora_3 != "0"){
                        views.setViewVisibility(R.id.wid24RainIco3, View.VISIBLE)
                        views.setTextViewText(R.id.wid24Rain3,(wid24NumHora_3 + "%"))
                    }else{
                        views.setViewVisibility(R.id.wid24RainIco3, View.GONE)
                        views.setTextViewText(R.id.wid24Rain3, (" "))

                    }







                    if(wid24NumHora_4 != "0"){
                        views.setViewVisibility(R.id.wid24RainIco4, View.VISIBLE)
                        views.setTextViewText(R.id.wid24Rain4,(wid24NumHora_4 + "%"))
                    }else{
                        views.setViewVisibility(R.id.wid24RainIco4, View.GONE)
                        views.setTextViewText(R.id.wid24Rain4, (" "))
                    }


                    // Temperatures get a degree sign appended as text; a missing value shows "-°".
                    views.setTextViewText(R.id.temperatura1,(wid24Temperatura_1 + "°"))
                    views.setTextViewText(R.id.temperatura2, (wid24Temperatura_2 + "°"))
                    views.setTextViewText(R.id.temperatura3, (wid24Temperatura_3 + "°"))
                    views.setTextViewText(R.id.temperatura4, (wid24Temperatura_4 + "°"))

                    // The four forecast icons use the same lookup-and-fallback rule as the footer
                    // icon, one view per slot.
                    var nameImage4 = "ic_weather_" + wid24IcoTiempo_4
                    val resourceId4 = context.resources.getIdentifier(nameImage4, "drawable", context.packageName)
                    if (resourceId4 != 0) {
                        views.setImageViewResource(R.id.image4, resourceId4)
                    } else {
                        // Si no se encontró un recurso con ese nombre, usar el valor por defecto.
                        views.setImageViewResource(R.id.image4, R.drawable.ic_weather_100)
                    }

                    var nameImage3= "ic_weather_" + wid24IcoTiempo_3
                    val resourceId3 = context.resources.getIdentifier(nameImage3, "drawable", context.packageName)
                    if (resourceId3 != 0) {
                        views.setImageViewResource(R.id.image3, resourceId3)
                    } else {
                        // Si no se encontró un recurso con ese nombre, usar el valor por defecto.
                        views.setImageViewResource(R.id.image3, R.drawable.ic_weather_100)
                    }

                    var nameImage2 = "ic_weather_" + wid24IcoTiempo_2
                    val resourceId2 = context.resources.getIdentifier(nameImage2, "drawable", context.packageName)
                    if (resourceId2 != 0) {
                        views.setImageViewResource(R.id.image2, resourceId2)
                    } else {
                        // Si no se encontró un recurso con ese nombre, usar el valor por defecto.
                        views.setImageViewResource(R.id.image2, R.drawable.ic_weather_100)
                    }

                    var nameImage1 = "ic_weather_" + wid24IcoTiempo_1
                    val resourceId1 = context.resources.getIdentifier(nameImage1, "drawable", context.packageName)
                    if (resourceId1 != 0) {
                        views.setImageViewResource(R.id.image1, resourceId1)
                    } else {
                        // Si no se encontró un recurso con ese nombre, usar el valor por defecto.
                        views.setImageViewResource(R.id.image1, R.drawable.ic_weather_100)
                    }



                    // Theme "0" forces light, "1" forces dark, and any other stored value,
                    // including the default, follows the system night mode at redraw time. Each
                    // branch sets the same background and text views, so switching theme fully
                    // overrides the previous colors.
                    println("wid24UnitTheme: $unidadSeleccionadaTema")
                    // Light set: the light background, the zone color, textColor2Light for the
                    // four time labels and textColor3Light for temperatures and rain text.
                    if (unidadSeleccionadaTema == "0") {
                        views.setInt(
                            R.id.widget_background,
                            "setBackgroundResource",
                            R.drawable.widget_background_light
                        )
                        // Cambiar el color del texto
                        views.setTextColor(R.id.wid24Zone, context.getColor(R.color.textColorZoneLight))

                        views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))


                        views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid24Rain1, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid24Rain2, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid24Rain3, context.getColor(R.color.textColor3Light))
                        views.setTextColor(R.id.wid24Rain4, context.getColor(R.color.textColor3Light))


                    } else {
                        // Dark set: the same views as the light branch with the dark background
                        // and the ...Dark colors.
                        if (unidadSeleccionadaTema == "1") {
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            // Cambiar el color del texto
                            views.setTextColor(
                                R.id.wid24Zone,
                                context.getColor(R.color.textColorZoneDark)
                            )
                            views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                            views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                            views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                            views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))

                            views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.wid24Rain1, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.wid24Rain2, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.wid24Rain3, context.getColor(R.color.textColor3Dark))
                            views.setTextColor(R.id.wid24Rain4, context.getColor(R.color.textColor3Dark))


                        } else {
                            // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts
                            // as night; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both take the
                            // light branch.
                            val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                            val isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES
                            println("isNightMode: $isNightMode")

                            if (isNightMode) {
                                println("isNightMode")
                                // El sistema está en modo oscuro
                                // Cambiar el color de fondo a oscuro
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_dark
                                )
                                // Cambiar el color del texto para el modo oscuro
                                views.setTextColor(
                                    R.id.wid24Zone,
                                    context.getColor(R.color.textColorZoneDark)
                                )
                                views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                                views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                                views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                                views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))

                                views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.wid24Rain1, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.wid24Rain2, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.wid24Rain3, context.getColor(R.color.textColor3Dark))
                                views.setTextColor(R.id.wid24Rain4, context.getColor(R.color.textColor3Dark))
                            } else {
                                println("isLightMode")
                                // El sistema está en modo claro
                                // Cambiar el color de fondo a claro
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_light
                                )
                                // Cambiar el color del texto para el modo claro
                                views.setTextColor(
                                    R.id.wid24Zone,
                                    context.getColor(R.color.textColorZoneLight)
                                )
                                views.setTextColor(
                                    R.id.time1,
                                    context.getColor(R.color.textColor2Light)
                                )
                                views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                                views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                                views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))

                                views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.wid24Rain1, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.wid24Rain2, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.wid24Rain3, context.getColor(R.color.textColor3Light))
                                views.setTextColor(R.id.wid24Rain4, context.getColor(R.color.textColor3Light))
                            }
                        }
                    }

                    // Actualizar widget

                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }



            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }

    }



}
