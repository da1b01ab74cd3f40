/*
 * Drives an Android home-screen widget that shows a zone name, an air-quality level from 1 to 6
 * (as text, a face icon and six bar images) and a light, dark or system-following theme. Each
 * instance's settings live in the "WidgetPrefs" SharedPreferences under a "wid12" prefix plus the
 * appWidgetId. onUpdate schedules a worker and then asks for a render, and onReceive asks for a
 * render of every instance of this provider on any broadcast it gets. updateAppWidget only
 * launches a coroutine that runs actualizarWidgetEnSegundoPlano, so callers return before drawing
 * happens and render errors are logged, not thrown. onDeleted cancels the worker and clears the
 * instance's preference keys.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class Wid12Provider : AppWidgetProvider()
{
    /**
     * Only logs and delegates; nothing is set up here for the first instance, since all
     * per-instance work happens in onUpdate and onReceive.
     */
    override fun onEnabled(context: Context)
    {
        System.out.println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Called by the framework, through super.onReceive, with the ids to refresh. For each id it
     * schedules the worker first and then launches a render. Any of the three caught checked
     * exceptions is rethrown as a RuntimeException, which ends the loop, so ids after the failing
     * one get neither a schedule nor a render.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    )
    {

        System.out.println("onUpdate")
        // Logs how many ids this update covers.
        System.out.println("Número de instancias del widget: ${appWidgetIds.size}")

        appWidgetIds.forEach { appWidgetId ->
            System.out.println("onUpdate appWidgetId: $appWidgetId")

            try
            {
                // The schedule is set for each id before its render is launched, so a scheduling
                // failure means that instance is not redrawn either.
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
            catch (e: ExecutionException)
            {
                throw RuntimeException(e)
            }
            catch (e: InterruptedException)
            {
                throw RuntimeException(e)
            }
            catch (e: IOException)
            {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Handles every broadcast delivered to this provider, not just widget actions. For an update
     * broadcast each instance therefore gets one render request from onUpdate and another from the
     * loop below.
     */
    override fun onReceive(context: Context, intent: Intent)
    {

        System.out.println("onReceive")

        // Must run first: AppWidgetProvider's own onReceive is what routes the standard widget
        // actions to onUpdate, onDeleted and onEnabled.
        super.onReceive(context, intent)

// ✅ Obtener AppWidgetManager correctamente
        val appWidgetManager = AppWidgetManager.getInstance(context)

// ✅ Obtener todos los widgets del tipo Wid12Provider
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid12Provider::class.java))

        // This count comes from the manager's list of live instances of this provider, not from
        // the intent's extras.
        System.out.println("Número de instancias del widget: ${widgetIds.size}")

// ✅ Iterar sobre cada widget y actualizarlo
        for (widgetId in widgetIds) {

            // Logs each instance id before its render is queued.
            System.out.println("onReceive widgetId: $widgetId")
            // Actualizar el widget
            try
            {
                // Only queues a coroutine; it returns before the widget is redrawn.
                updateAppWidget(context, appWidgetManager, widgetId)
            }
            catch (e: ExecutionException)
            {
                throw RuntimeException(e)
            }
            catch (e: IOException)
            {
                throw RuntimeException(e)
            }
            catch (e: InterruptedException)
            {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Entry points that need no provider instance, so code outside the broadcast callbacks can
     * trigger a redraw.
     */
    companion object {
        /**
         * Thin alias that forwards unchanged to updateAppWidget and so has the same
         * fire-and-forget behavior.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            updateAppWidget(context, appWidgetManager, appWidgetId)

        }

        /**
         * Starts a new CoroutineScope on Dispatchers.Default for each call, so the database,
         * preference and JSON work runs off the calling thread. The scope is not kept or cancelled
         * anywhere in this file. The declared exceptions are not thrown by the launch itself,
         * because the body catches Exception.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        )
        {
            // ✅ Actualizar en segundo plano con una coroutine
            CoroutineScope(Dispatchers.Default).launch()
            {
                try
                {
                    // actualizarWidgetEnSegundoPlano already catches Exception and
                    // OutOfMemoryError itself, so this outer catch only sees exceptions that
                    // escape it.
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                }
                catch (e: Exception)
                {
                    // Only the message is logged; the widget keeps whatever it last showed.
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }

            }
        }

        /**
         * Builds a fresh RemoteViews for one instance and pushes it. First it reads the language
         * from the first config row and gets a localized context. Then it wires the settings and
         * open-app clicks and reads the instance's preferences. If a usable id is stored, it loads
         * stored location JSON and, when its code is "1", passes the computed UTC hour offset and
         * the forecast JSON to FuncionesWid12.UsarJsonWid12. After that it sets the zone, air
         * level and theme and pushes. Without a usable id nothing is pushed.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        )
        {
            try
            {

                println("updateAppWidget wid12")
                // A new helper is created on every render; no instance is shared between calls.
                val dbHelper = TalrotraDbHelper(context)
                // tconfig[0] below throws on an empty result. The outer catch swallows that, so
                // the widget is simply not redrawn.
                val tconfig = dbHelper.getAllTconfig()

// ✅ Obtener el idioma correctamente
                val idioma = tconfig[0]["idioma"].toString()

// ✅ Llamar a updateLocale() y capturar el contexto actualizado
                val localizedContext = Funciones.updateLocale(context, idioma)

                // Usar la referencia de remoteViews
                val views = RemoteViews(localizedContext.packageName, R.layout.wid12_layout)

// ✅ Ocultar el overlay inicialmente
                views.setViewVisibility(R.id.overlay_layout12, View.GONE)

                // Crear el Intent para abrir el panel de widget settings
                val intentSettings = Intent(context, WidgetOptionsActivity::class.java)
                // The settings screen reads this extra to know which instance it is configuring.
                intentSettings.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                )
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
                // additionally clears the existing task when the settings screen opens.
                intentSettings.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )

                // The request code is the widget id because extras alone do not make
                // PendingIntents distinct. Reusing one code would let instances overwrite each
                // other's settings intent through FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE states the
                // mutability that Android 12 and later require.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intentSettings,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Taps on the menu view go to the settings activity for this instance.
                views.setOnClickPendingIntent(R.id.wid12Menu, pendingIntent)

                // Crear el Intent broadcast para abrir la app
                val intentAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
                // Every instance shares request code 0 and an intent without extras, so all
                // widgets resolve to the same broadcast PendingIntent.
                val pendingIntentAbrirApp = PendingIntent.getBroadcast(
                    context,
                    0, // Usar 0 como requestCode único
                    intentAbrirApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Asignar el botón para abrir la app
                views.setOnClickPendingIntent(R.id.wid12AbrirApp, pendingIntentAbrirApp)


                // Recuperar valores configurados
                val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // Zone falls back to "-" when none is stored. This fallback text is also what gets
                // displayed.
                val zone = sharedPreferences.getString("wid12Zone$appWidgetId", "-")
                // The default is null, so a missing key fails the check below.
                val id = sharedPreferences.getString("wid12Id$appWidgetId", null)


                // A missing, empty or "0" id skips the whole render, including the final push, so
                // the instance keeps its previous content.
                if (id != null && id.isNotEmpty() && id != "0")
                {
                    // The unit defaults are "0", and both values are only passed on to
                    // UsarJsonWid12.
                    val unit = sharedPreferences.getString("wid12Unit$appWidgetId", "0")
                    val unit2 = sharedPreferences.getString("wid12Unit2$appWidgetId", "0")
                    val unitTheme =
                        sharedPreferences.getString("wid12UnitTheme$appWidgetId", "0")

                    // A null result is replaced with "{}" on the next line. That makes code empty
                    // and skips the weather block, but the air and theme rendering below still
                    // runs.
                    val tiempoTxt = TalrotraDbHelper.GetJsonInfo(id, context)

                    // Malformed text makes the JSONObject constructor throw. The outer catch logs
                    // that, and nothing is pushed.
                    val tiempo = JSONObject(tiempoTxt ?: "{}")
                    val code = tiempo.optString("code", "")
                    System.out.println("code: $code")
                    // Only a code of exactly "1" loads forecast data.
                    if ("1" == code)
                    {
                        // Debug log marking entry into the code "1" branch.
                        System.out.println("caca")

                        // Latitude and longitude stay strings and default to "0.0" when absent.
                        // They are only logged and passed to GetJsonTiempo.
                        val tLatitud = tiempo.optString("latitud", "0.0")
                        val tLongitud = tiempo.optString("longitud", "0.0")
                        System.out.println("Latitud: $tLatitud")
                        System.out.println("Longitud: $tLongitud")

                        // The current date-time is compared with the stored daylight-saving fields
                        // to decide whether one hour is added.
                        val fechaActual = Funciones.obtenerFechaHoraActual()

                        val horaVerano = Funciones.esHoraVerano(
                            fechaActual,
                            tiempo.optString("tiene_hora_verano"),
                            tiempo.optString("dst")
                        )
                        // A missing or non-numeric utc_offset becomes 0. The offset is then
                        // divided by 60 with integer division, which truncates toward zero: 330
                        // gives 5, -210 gives -3, and 60 with daylight saving gives 2.
                        val utc = tiempo.optString("utc_offset", "0").toIntOrNull() ?: 0
                        var utcReal = utc / 60
                        // Logs whether daylight saving applies before the offset is adjusted.
                        System.out.println("hora_verano: $horaVerano")
                        if (horaVerano)
                        {
                            // Daylight saving adds exactly one hour to the truncated offset.
                            utcReal = utcReal + 1
                        }

                        // Logs the final hour offset passed to UsarJsonWid12.
                        System.out.println("utc: $utcReal")

                        // Obtener tiempo
                        val jsonTiempo =
                            TalrotraDbHelper.GetJsonTiempo(id, tLatitud, tLongitud, context)

                        // Also receives the manager and widget id. Whatever it does with them
                        // finishes before this method's own push at the end, which sends the views
                        // built here.
                        FuncionesWid12.UsarJsonWid12(
                            id,
                            zone,
                            unit,
                            unit2,
                            unitTheme,
                            utcReal,
                            jsonTiempo,
                            context,
                            appWidgetManager,
                            appWidgetId
                        )
                    }

                    // Read whether or not the code "1" branch ran; the default "0" matches no
                    // branch below.
                    val air = sharedPreferences.getString("wid12Air$appWidgetId", "0")
                    // Reads the same key as unitTheme above, so both hold the same value.
                    val UnitTheme = sharedPreferences.getString("wid12UnitTheme$appWidgetId", "0")


// Actualizar la vista con los valores almacenados
                    views.setTextViewText(R.id.wid12Zone, zone)

                    // Level n shows face drawable air_(n-1). Bars 1 to n use the plain raya_(k-1)
                    // drawables, and bars after n use the "_2" variants. For example, level 3
                    // gives plain bars 1 to 3 and "_2" bars 4 to 6. Any other value, including
                    // "0", sets no description, face or bars, so the layout defaults remain.
                    when (air)
                    {
                        "1" ->
                        { // air quality state 1
                            // The description text for this level comes from the localized
                            // context.
                            views.setTextViewText(
                                R.id.wid12Description,
                                localizedContext.getString(R.string.air_quality_state_1)
                            )
                            // Level 1 uses face drawable 0.
                            views.setImageViewResource(
                                R.id.wid12AirCara,
                                R.drawable.ic_weather_air_0
                            )
                            // Bar 1 uses raya_0 at every level; no "_2" form of it is used.
                            views.setImageViewResource(
                                R.id.wid12bar1,
                                R.drawable.ic_weather_air_raya_0
                            )
                            views.setImageViewResource(
                                R.id.wid12bar2,
                                R.drawable.ic_weather_air_raya_1_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar3,
                                R.drawable.ic_weather_air_raya_2_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar4,
                                R.drawable.ic_weather_air_raya_3_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar5,
                                R.drawable.ic_weather_air_raya_4_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar6,
                                R.drawable.ic_weather_air_raya_5_2
                            )
                        }

                        "2" ->
                        {// air quality state 2
                            views.setTextViewText(
                                R.id.wid12Description,
                                localizedContext.getString(R.string.air_quality_state_2)
                            )
                            // Level 2 uses face drawable 1.
                            views.setImageViewResource(
                                R.id.wid12AirCara,
                                R.drawable.ic_weather_air_1
                            )
                            views.setImageViewResource(
                                R.id.wid12bar1,
                                R.drawable.ic_weather_air_raya_0
                            )
                            views.setImageViewResource(
                                R.id.wid12bar2,
                                R.drawable.ic_weather_air_raya_1
                            )
                            // From here on, bars use the "_2" form because their position is above
                            // the level.
                            views.setImageViewResource(
                                R.id.wid12bar3,
                                R.drawable.ic_weather_air_raya_2_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar4,
                                R.drawable.ic_weather_air_raya_3_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar5,
                                R.drawable.ic_weather_air_raya_4_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar6,
                                R.drawable.ic_weather_air_raya_5_2
                            )
                        }

                        "3" ->
                        {// air quality state 3
                            views.setTextViewText(
                                R.id.wid12Description,
                                localizedContext.getString(R.string.air_quality_state_3)
                            )
                            // Level 3 uses face drawable 2.
                            views.setImageViewResource(
                                R.id.wid12AirCara,
                                R.drawable.ic_weather_air_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar1,
                                R.drawable.ic_weather_air_raya_0
                            )
                            views.setImageViewResource(
                                R.id.wid12bar2,
                                R.drawable.ic_weather_air_raya_1
                            )
                            // Bar 3 is the last plain bar at level 3.
                            views.setImageViewResource(
                                R.id.wid12bar3,
                                R.drawable.ic_weather_air_raya_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar4,
                                R.drawable.ic_weather_air_raya_3_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar5,
                                R.drawable.ic_weather_air_raya_4_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar6,
                                R.drawable.ic_weather_air_raya_5_2
                            )
                        }

                        "4" ->
                        { // air quality state 4
                            views.setTextViewText(
                                R.id.wid12Description,
                                localizedContext.getString(R.string.air_quality_state_4)
                            )
                            // Level 4 uses face drawable 3.
                            views.setImageViewResource(
                                R.id.wid12AirCara,
                                R.drawable.ic_weather_air_3
                            )
                            views.setImageViewResource(
                                R.id.wid12bar1,
                                R.drawable.ic_weather_air_raya_0
                            )
                            views.setImageViewResource(
                                R.id.wid12bar2,
                                R.drawable.ic_weather_air_raya_1
                            )
                            views.setImageViewResource(
                                R.id.wid12bar3,
                                R.drawable.ic_weather_air_raya_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar4,
                                R.drawable.ic_weather_air_raya_3
                            )

                            // Bars 5 and 6 keep the "_2" form at level 4.
                            views.setImageViewResource(
                                R.id.wid12bar5,
                                R.drawable.ic_weather_air_raya_4_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar6,
                                R.drawable.ic_weather_air_raya_5_2
                            )
                        }

                        "5" ->
                        {// air quality state 5
                            views.setTextViewText(
                                R.id.wid12Description,
                                localizedContext.getString(R.string.air_quality_state_5)
                            )
                            // Level 5 uses face drawable 4.
                            views.setImageViewResource(
                                R.id.wid12AirCara,
                                R.drawable.ic_weather_air_4
                            )
                            views.setImageViewResource(
                                R.id.wid12bar1,
                                R.drawable.ic_weather_air_raya_0
                            )
                            views.setImageViewResource(
                                R.id.wid12bar2,
                                R.drawable.ic_weather_air_raya_1
                            )
                            views.setImageViewResource(
                                R.id.wid12bar3,
                                R.drawable.ic_weather_air_raya_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar4,
                                R.drawable.ic_weather_air_raya_3
                            )
                            views.setImageViewResource(
                                R.id.wid12bar5,
                                R.drawable.ic_weather_air_raya_4
                            )
                            // At level 5 only bar 6 keeps the "_2" form.
                            views.setImageViewResource(
                                R.id.wid12bar6,
                                R.drawable.ic_weather_air_raya_5_2
                            )
                        }

                        "6" ->
                        {// air quality state 6
                            views.setTextViewText(
                                R.id.wid12Description,
                                localizedContext.getString(R.string.air_quality_state_6)
                            )
                            // Level 6, the highest level handled, uses face drawable 5.
                            views.setImageViewResource(
                                R.id.wid12AirCara,
                                R.drawable.ic_weather_air_5
                            )
                            views.setImageViewResource(
                                R.id.wid12bar1,
                                R.drawable.ic_weather_air_raya_0
                            )
                            views.setImageViewResource(
                                R.id.wid12bar2,
                                R.drawable.ic_weather_air_raya_1
                            )
                            views.setImageViewResource(
                                R.id.wid12bar3,
                                R.drawable.ic_weather_air_raya_2
                            )
                            views.setImageViewResource(
                                R.id.wid12bar4,
                                R.drawable.ic_weather_air_raya_3
                            )
                            views.setImageViewResource(
                                R.id.wid12bar5,
                                R.drawable.ic_weather_air_raya_4
                            )
                            // At level 6 all six bars are plain.
                            views.setImageViewResource(
                                R.id.wid12bar6,
                                R.drawable.ic_weather_air_raya_5
                            )
                        }
                    }
                    // The wid12Date view always shows the air-quality title, whatever the air
                    // level.
                    views.setTextViewText(
                        R.id.wid12Date,
                        localizedContext.getString(R.string.air_quality_title)
                    )


// Configurar el color del tema
                    System.out.println("wid12UnitTheme: $UnitTheme")
                    // "0" forces light, "1" forces dark, and any other value, including null,
                    // follows the system night mode. Each branch sets the same four properties:
                    // the background and three text colors.
                    when (UnitTheme)
                    {
                        "0" ->
                        { // Theme claro
                            // RemoteViews calls the named method on the view by reflection, so
                            // "setBackgroundResource" must match a public method of the background
                            // view.
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_light
                            )
                            views.setTextColor(
                                R.id.wid12Zone,
                                context.getColor(R.color.textColorZoneLight)
                            )
                            views.setTextColor(
                                R.id.wid12Date,
                                context.getColor(R.color.textColor1Light)
                            )
                            views.setTextColor(
                                R.id.wid12Description,
                                context.getColor(R.color.textColor2Light)
                            )
                        }

                        "1" ->
                        { // Theme oscuro
                            // The dark theme pairs the dark background with the dark color
                            // resources.
                            views.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            views.setTextColor(
                                R.id.wid12Zone,
                                context.getColor(R.color.textColorZoneDark)
                            )
                            views.setTextColor(
                                R.id.wid12Date,
                                context.getColor(R.color.textColor1Dark)
                            )
                            views.setTextColor(
                                R.id.wid12Description,
                                context.getColor(R.color.textColor2Dark)
                            )
                        }

                        else ->
                        { // Otro tema
                            // Masks uiMode down to its night bits and compares them with
                            // UI_MODE_NIGHT_YES. This reads the original context's configuration,
                            // not the localized one.
                            val isNightMode =
                                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

                            System.out.println("isNightMode: $isNightMode")
                            if (isNightMode)
                            {
                                // Cambiar colores para modo oscuro
                                System.out.println("isNightMode")
                                // Same settings as the "1" branch.
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_dark
                                )
                                views.setTextColor(
                                    R.id.wid12Zone,
                                    context.getColor(R.color.textColorZoneDark)
                                )
                                views.setTextColor(
                                    R.id.wid12Date,
                                    context.getColor(R.color.textColor1Dark)
                                )
                                views.setTextColor(
                                    R.id.wid12Description,
                                    context.getColor(R.color.textColor2Dark)
                                )
                            }
                            else
                            {
                                // Cambiar colores para modo claro
                                System.out.println("isLightMode")

                                // Same settings as the "0" branch.
                                views.setInt(
                                    R.id.widget_background,
                                    "setBackgroundResource",
                                    R.drawable.widget_background_light
                                )
                                views.setTextColor(
                                    R.id.wid12Zone,
                                    context.getColor(R.color.textColorZoneLight)
                                )
                                views.setTextColor(
                                    R.id.wid12Date,
                                    context.getColor(R.color.textColor1Light)
                                )
                                views.setTextColor(
                                    R.id.wid12Description,
                                    context.getColor(R.color.textColor2Light)
                                )
                            }
                        }
                    }
                    // Llamar al método updateAppWidget del AppWidgetManager
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }
            catch (e: OutOfMemoryError)
            {
                // On out-of-memory the whole cache directory is deleted recursively, not just
                // widget data, and no retry is made in this pass.
                println("💥 OOM en updateAppWidget - limpiando caché")
                // Anything the app keeps under cacheDir is lost here.
                context.cacheDir.deleteRecursively()
            }
            catch (e: Exception)
            {
                // Covers database, index, JSON and resource failures; the instance keeps its
                // previous content.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    /**
     * Runs for each removed instance: it stops that id's scheduled updates and removes every
     * wid12-prefixed key for it, so an id the system reuses later starts with no stored settings.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            //se ejecuta cuando el usuario elimina uno o mas widgets

            // Cancelar la actualización periódica
            WidUpdateWorker.cancelPeriodicUpdate(context, widgetId)

            // Eliminar datos de SharedPreferences
            val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // One editor per id, with its removals committed together by apply.
            val editor = sharedPreferences.edit()
            editor.remove("wid12Zone$widgetId")
            editor.remove("wid12Id$widgetId")
            editor.remove("wid12Air$widgetId")
            editor.remove("wid12Unit$widgetId")
            editor.remove("wid12Unit2$widgetId")
            editor.remove("wid12UnitTheme$widgetId")
            editor.remove("wid12ChanceRain$widgetId")
            editor.remove("wid12Precip$widgetId")
            editor.remove("wid12Rocio$widgetId")
            editor.remove("wid12DateFooter1$widgetId")
            editor.remove("wid12DateFooter2$widgetId")
            editor.remove("wid12Hora$widgetId")
            // apply writes asynchronously, so the keys may still be on disk briefly after this
            // method returns.
            editor.apply()
        }
        // The superclass call comes after the per-id cleanup.
        super.onDeleted(context, appWidgetIds)
    }

}
