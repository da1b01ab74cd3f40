/*
 * Keeps a home-screen wind widget up to date. For each instance it schedules a WidUpdateWorker
 * job, then redraws the widget through a RemoteViews it builds from scratch on a background
 * coroutine. A redraw reads language and subscription state from TalrotraDbHelper and wires the
 * tap targets. For subscribed instances with a stored id, it also fetches JSON, passes it to
 * FuncionesWid18.UsarJsonWid18, and paints text, six hour slots and rotated arrow bitmaps from
 * per-instance SharedPreferences. All per-instance state sits in the "WidgetPrefs" file under keys
 * built as a fixed prefix followed by the appWidgetId, and onDeleted removes those keys and
 * cancels the job.
 */
package com.talrotra.app

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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
 * Keeps no fields of its own, so every redraw starts again from the database row, the stored
 * preferences and the layout. All rendering goes through the companion object, which lets the
 * worker and other callers redraw an instance without needing a provider instance.
 */
class Wid18Provider : AppWidgetProvider() {
    /**
     * Only logs and defers to the framework, which calls this once when the first instance of this
     * provider is placed; no scheduling happens here, because scheduling is done per instance in
     * onUpdate.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }
    /**
     * Called by the framework with only the ids that need refreshing, which may be fewer than all
     * placed instances; each id gets its own job and its own immediate redraw.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")
        // Ids are handled one at a time in array order. A thrown wrap below ends the loop, so
        // later ids in the same call would get neither scheduling nor a redraw.
        for (appWidgetId in appWidgetIds) {
            println("onUpdate appWidgetId: $appWidgetId")

            // The job is scheduled before the redraw starts. updateAppWidget only launches a
            // coroutine and returns, so the scheduling call is the only work in this try that runs
            // to completion before the next id.
            try {
                // Programar la actualización a la próxima hora en punto para este widget
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                // Actualizar inmediatamente
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: java.util.concurrent.ExecutionException) {
                // The checked exceptions named in the @Throws lists of the called methods are
                // rethrown unchecked, so they leave onUpdate instead of being swallowed; errors
                // inside the launched coroutine never reach here.
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }
    /**
     * Runs for every broadcast delivered to this receiver, whatever its action, and after the
     * framework's own dispatch it redraws every placed instance.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        // AppWidgetProvider's own onReceive routes the standard widget actions to onUpdate,
        // onDeleted and onEnabled. For an update broadcast an instance is therefore drawn once
        // through onUpdate and once more by the loop below.
        super.onReceive(context, intent)

        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetComponentName = ComponentName(context, Wid18Provider::class.java)
        // Asks the manager for all ids bound to this provider class, not only the ids carried in
        // the intent; with no placed instance the array is empty and the loop does nothing.
        val widgetIds = widgetManager.getAppWidgetIds(widgetComponentName)

        println("Número de instancias del widget: ${widgetIds.size}")

        // No job is scheduled on this path. Only onUpdate calls
        // WidUpdateWorker.scheduleUpdateAtNextHour, so these redraws do not change any instance's
        // schedule.
        for (widgetId in widgetIds) {
            println("onReceive widgetId: $widgetId")

            try {
                // The same fire-and-forget path as onUpdate: each call starts its own coroutine,
                // so redraws of different instances may finish in any order.
                updateAppWidget(context, widgetManager, widgetId)
            } catch (e: java.util.concurrent.ExecutionException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }
    /**
     * Clears everything tied to each removed id: its WidUpdateWorker job and its preference keys.
     * The keys are built with the same prefix-plus-id scheme the redraw reads, so a prefix renamed
     * in one place must be renamed in both.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {

            // Cancelar el worker de este widget
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // Android caches SharedPreferences per file name within a process, so fetching the
            // file inside the loop returns the same instance every time; the name "WidgetPrefs"
            // must match the one used by the redraw.
            val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()

            // Borrar todas las preferencias asociadas a este appWidgetId
            editor.remove("wid18Zone$appWidgetId")
            // Keys are the prefix followed directly by the decimal id; for appWidgetId 42 this
            // line removes "wid18Id42", the key whose absence later makes the redraw skip all data
            // rendering.
            editor.remove("wid18Id$appWidgetId")
            editor.remove("wid18Meter$appWidgetId")
            editor.remove("wid18Velocidad$appWidgetId")
            editor.remove("wid18Unit$appWidgetId")
            editor.remove("wid18Unit2$appWidgetId")
            editor.remove("wid18Unit3$appWidgetId")
            editor.remove("wid18UnitTheme$appWidgetId")
            editor.remove("wid18IcoFooter1$appWidgetId")
            editor.remove("wid18Description$appWidgetId")
            editor.remove("wid18DateFooter1$appWidgetId")
            editor.remove("wid18DateFooter2$appWidgetId")
            editor.remove("wid18IcoFooter2$appWidgetId")
            editor.remove("wid18IcoFooter1$appWidgetId")
            editor.remove("wid18Hora$appWidgetId")

            // Six numbered slots per family (Dir16Point, Velocidad, VelocidadMiles, NumHora),
            // matching the six slots the redraw reads and paints; adding a slot means adding its
            // keys here too.
            editor.remove("wid18Dir16Point_1$appWidgetId")
            editor.remove("wid18Dir16Point_2$appWidgetId")
            editor.remove("wid18Dir16Point_3$appWidgetId")
            editor.remove("wid18Dir16Point_4$appWidgetId")
            editor.remove("wid18Dir16Point_5$appWidgetId")
            editor.remove("wid18Dir16Point_6$appWidgetId")
            editor.remove("wid18Velocidad_1$appWidgetId")
            editor.remove("wid18Velocidad_2$appWidgetId")
            editor.remove("wid18Velocidad_3$appWidgetId")
            editor.remove("wid18Velocidad_4$appWidgetId")
            editor.remove("wid18Velocidad_5$appWidgetId")
            editor.remove("wid18Velocidad_6$appWidgetId")
            editor.remove("wid18VelocidadMiles_1$appWidgetId")
            editor.remove("wid18VelocidadMiles_2$appWidgetId")
            editor.remove("wid18VelocidadMiles_3$appWidgetId")
            editor.remove("wid18VelocidadMiles_4$appWidgetId")
            editor.remove("wid18VelocidadMiles_5$appWidgetId")
            editor.remove("wid18VelocidadMiles_6$appWidgetId")
            editor.remove("wid18NumHora_1$appWidgetId")
            editor.remove("wid18NumHora_2$appWidgetId")
            editor.remove("wid18NumHora_3$appWidgetId")
            editor.remove("wid18NumHora_4$appWidgetId")
            editor.remove("wid18NumHora_5$appWidgetId")
            editor.remove("wid18NumHora_6$appWidgetId")

            // apply() writes to memory at once and to disk in the background, so a redraw started
            // right after this sees the keys as gone, even before the disk write ends.
            editor.apply() // Aplica los cambios asíncronamente
        }
        // The framework's handler runs only after all per-id cleanup has been queued.
        super.onDeleted(context, appWidgetIds)
    }
    /**
     * Holds the only rendering path, so it can be called from the provider's callbacks and from
     * outside without a provider instance.
     */
    companion object {

        /**
         * Public entry point that only forwards to updateAppWidget, with the same non-blocking
         * behaviour and the same declared exceptions.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Returns right after launching. The caller cannot wait for the redraw or see whether it
         * succeeded, because no Job is kept and any exception is caught and logged inside the
         * coroutine.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // A new scope is created per call with no parent, so nothing cancels these coroutines
            // when the receiver or worker that started them finishes. Dispatchers.Default keeps
            // database and bitmap work off the main thread.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    // A second guard around the suspend function, which already catches Exception
                    // itself, so this only logs an Exception that gets past that inner catch.
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }
        /**
         * Builds a whole new RemoteViews and ends with appWidgetManager.updateAppWidget, which
         * replaces the instance's views. Any view not set in this run goes back to its
         * wid18_layout default. The work runs in this order: config row, subscription visibility,
         * tap intents, then the data block (only for a stored non-zero id and a paying state), and
         * finally the theme. Any Exception or OutOfMemoryError skips the final update.
         */
        @SuppressLint("SetTextI18n", "DiscouragedApi")
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                println("updateAppWidget 1")
                // A new helper is created on every redraw; the config values come from the first
                // row of getAllTconfig.
                val talrotraDbHelper = TalrotraDbHelper(context)
                val resultado = talrotraDbHelper.getAllTconfig()
                // An empty result makes resultado[0] throw, which the outer catch logs, and the
                // widget keeps its previous look. A missing map value becomes the text "null"
                // through Kotlin's toString on a null.
                val idioma = resultado[0]["idioma"].toString()
                //Utilizamos el idioma nativo del sistema o el seleccionado por el usuario
                val suscripcion = resultado[0]["s_activa"].toString()
                println("suscripcion: $suscripcion")
                // The returned Context is used for the package name and every localized string
                // below, while colors and drawables are still resolved through the original
                // context.
                val nuevoIdioma = Funciones.updateLocale(context, idioma)
                // Inflar el layout del widget
                val remoteViews = RemoteViews(nuevoIdioma.packageName, R.layout.wid18_layout)

                // Verificación de suscripción
                if (suscripcion == "0" || suscripcion == "3") {
                    // No suscriptor
                    remoteViews.setTextViewText(R.id.pro_text18, nuevoIdioma.getString(R.string.upgrade_pro))
                    // The states "0" and "3" show the upgrade banner and lock and hide the menu.
                    // Any value other than "0", "1", "2", "3" or "4" (for example "null") takes
                    // the other branch but then fails the paying check below, so the menu shows
                    // over a widget with no data.
                    remoteViews.setViewVisibility(R.id.pro_layout18, View.VISIBLE)
                    remoteViews.setViewVisibility(R.id.candado18, View.VISIBLE)
                    remoteViews.setViewVisibility(R.id.wid18Menu, View.GONE)

                } else {
                    // Suscriptor
                    remoteViews.setViewVisibility(R.id.pro_layout18, View.GONE)
                    // These three views are the only ones whose visibility depends on the
                    // subscription state; every other view keeps its layout visibility.
                    remoteViews.setViewVisibility(R.id.candado18, View.GONE)
                    remoteViews.setViewVisibility(R.id.wid18Menu, View.VISIBLE)
                }
                // The overlay is hidden on every redraw, whatever the subscription state or stored
                // data.
                remoteViews.setViewVisibility(R.id.overlay_layout18, View.GONE)

                // Configuración de clics en botones del widget
                val upgradeIntent = Intent(context, WidgetActualizarPro::class.java).apply {
                    // The instance id travels as the standard EXTRA_APPWIDGET_ID so the receiving
                    // class can tell which instance was tapped.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)                }
                // The appWidgetId doubles as the request code, so each instance gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with
                // the same code, and FLAG_IMMUTABLE satisfies the mutability flag that Android 12
                // and later require.
                val upgradePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, upgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                remoteViews.setOnClickPendingIntent(R.id.pro_layout18, upgradePendingIntent)

                // Botón menú
                val menuIntent = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)                }
                // Opens WidgetOptionsActivity for this instance. Using the id as request code
                // keeps two instances from sharing one menu intent and both opening the options of
                // whichever was drawn last.
                val menuPendingIntent = PendingIntent.getActivity(context, appWidgetId, menuIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                remoteViews.setOnClickPendingIntent(R.id.wid18Menu, menuPendingIntent)

                // Botón para abrir la aplicación
                val abrirAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 and an intent with no extras make every instance share one
                // broadcast PendingIntent, which fits because the tap does not depend on which
                // widget was pressed.
                val abrirAppPendingIntent = PendingIntent.getBroadcast(context, 0, abrirAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                remoteViews.setOnClickPendingIntent(R.id.wid18AbrirApp, abrirAppPendingIntent)

                // Obtener datos almacenados en preferencias
                val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

                //OBTENEMOS LAS UNIDADES
                val nombreSeleccionado = sharedPreferences.getString("wid18Zone$appWidgetId", "-")
                // A null default here lets the check below treat "never configured" the same as an
                // empty or "0" id.
                val id = sharedPreferences.getString("wid18Id$appWidgetId", null)


                // With no usable id the method skips straight to the final update. The zone,
                // times, speeds and arrows then show their layout defaults, because this
                // RemoteViews never set them.
                if (!id.isNullOrEmpty() && id != "0") {
                    // Only states "1", "2" and "4" render data. The states "0" and "3" already
                    // show the upgrade banner above, and any other value renders nothing here.
                    if (suscripcion == "1" || suscripcion == "2" || suscripcion == "4") {
                        // Each stored string defaults to "0" when its key is missing; all four are
                        // passed to UsarJsonWid18, and unit2 and unit3 are read again later for
                        // the speed text and wind force.
                        val unit = sharedPreferences.getString("wid18Unit$appWidgetId", "0")
                        val unit2 = sharedPreferences.getString("wid18Unit2$appWidgetId", "0")
                        val unit3 = sharedPreferences.getString("wid18Unit3$appWidgetId", "0")
                        val unitTheme = sharedPreferences.getString("wid18UnitTheme$appWidgetId", "0")

                        // Null JSON is turned into an empty object, so the code check below fails
                        // quietly instead of JSONObject throwing. Non-JSON text still makes the
                        // constructor throw, which the outer catch logs.
                        val json: String? = TalrotraDbHelper.GetJsonInfo(id, context)
                        val jsonObject = JSONObject(json ?: "{}")
                        // optString returns the fallback "" when the key is missing, so only an
                        // explicit "1" goes on to the fetch.
                        val code = jsonObject.optString("code", "")
                        println("code: ${code}")
                        // Only the fetch and UsarJsonWid18 depend on this check. The preference
                        // reads and painting after the if block run whatever the code is, using
                        // whatever values are already stored.
                        if ("1" == code) {
                            println("caca")
                            // Coordinates stay strings and are passed unparsed to GetJsonTiempo; a
                            // missing key sends "0.0".
                            val latitud = jsonObject.optString("latitud", "0.0")
                            val longitud = jsonObject.optString("longitud", "0.0")
                            println("Latitud: ${latitud}")
                            println("Longitud: ${longitud}")
                            val fecha_hora = Funciones.obtenerFechaHoraActual()

                            // The current date-time and the record's "tiene_hora_verano" and "dst"
                            // strings are what esHoraVerano uses to decide whether to add one to
                            // the offset below.
                            val hora_verano = Funciones.esHoraVerano(fecha_hora, jsonObject.optString("tiene_hora_verano"), jsonObject.optString("dst"))
                            // Integer division truncates toward zero, and a missing or non-numeric
                            // offset gives 0. For example "120" gives 2, "330" gives 5 and "-90"
                            // gives -1; a true hora_verano then adds 1, so "120" becomes 3.
                            var utc = (jsonObject.optString("utc_offset", "0").toIntOrNull() ?: 0) / 60
                            println("hora_verano: ${hora_verano}")

                            if (hora_verano) {
                                // Es horario de verano
                                utc += 1
                            }
                            println("utc: ${utc}")

                            // Both fetch calls come from the same id; the weather JSON, the unit
                            // strings and the computed utc go together into UsarJsonWid18,
                            // together with the manager and instance id.
                            val jsonResult = TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context)
                            FuncionesWid18.UsarJsonWid18(
                                id,
                            nombreSeleccionado,
                            unit, unit2,unit3,unitTheme,
                            utc,
                            jsonResult, context, appWidgetManager, appWidgetId)
                        }

                        // These reads happen after UsarJsonWid18 has returned, so the values
                        // painted are whatever the preferences hold for this instance at that
                        // point. The fallback strings show when a key was never written.
                        val meter = sharedPreferences.getString("wid18Meter$appWidgetId", "Valor por defecto")
                        val velocidadViento = sharedPreferences.getString("wid18Velocidad$appWidgetId", "")
                        val unit1 = sharedPreferences.getString("wid18Unit$appWidgetId", "0")
                        val unit2Pref = sharedPreferences.getString("wid18Unit2$appWidgetId", "0")
                        val unit3Pref = sharedPreferences.getString("wid18Unit3$appWidgetId", "0")
                        val unitThemePref = sharedPreferences.getString("wid18UnitTheme$appWidgetId", "0")
                        @Suppress("UNUSED_VARIABLE") val description = sharedPreferences.getString("wid18Description$appWidgetId", "Valor por defecto")
                        @Suppress("UNUSED_VARIABLE") val iconoColor2 = sharedPreferences.getString("wid18IcoFooter2$appWidgetId", "#a97afd")
                        // The angle source for the footer arrow, read as text and parsed to a
                        // float only when the arrow is rotated near the end.
                        val iconoRota1= sharedPreferences.getString("wid18IcoFooter1$appWidgetId", "0f")
                        val dateFooter1 = sharedPreferences.getString("wid18DateFooter1$appWidgetId", "Valor por defecto")
                        val dateFooter2 = sharedPreferences.getString("wid18DateFooter2$appWidgetId", "Valor por defecto")
                        @Suppress("UNUSED_VARIABLE") val hora = sharedPreferences.getString("wid18Hora$appWidgetId", "Valor por defecto")

                        // Direction of each forecast slot, stored as text; the default "-" does
                        // not parse as a float, so a slot with no stored direction keeps its arrow
                        // unrotated.
                        val velocidadPoint1 = sharedPreferences.getString("wid18Dir16Point_1$appWidgetId", "-")
                        val velocidadPoint2 = sharedPreferences.getString("wid18Dir16Point_2$appWidgetId", "-")
                        val velocidadPoint3 = sharedPreferences.getString("wid18Dir16Point_3$appWidgetId", "-")
                        val velocidadPoint4 = sharedPreferences.getString("wid18Dir16Point_4$appWidgetId", "-")
                        val velocidadPoint5 = sharedPreferences.getString("wid18Dir16Point_5$appWidgetId", "-")
                        val velocidadPoint6 = sharedPreferences.getString("wid18Dir16Point_6$appWidgetId", "-")

                        // Speed text for the six slots. It is painted as-is, and it is also parsed
                        // to a Double, but the parsed value is only logged and never used to
                        // choose the arrow.
                        val splitVelocidad1 = sharedPreferences.getString("wid18Velocidad_1$appWidgetId", "-")
                        val splitVelocidad2 = sharedPreferences.getString("wid18Velocidad_2$appWidgetId", "-")
                        val splitVelocidad3 = sharedPreferences.getString("wid18Velocidad_3$appWidgetId", "-")
                        val splitVelocidad4 = sharedPreferences.getString("wid18Velocidad_4$appWidgetId", "-")
                        val splitVelocidad5 = sharedPreferences.getString("wid18Velocidad_5$appWidgetId", "-")
                        val splitVelocidad6 = sharedPreferences.getString("wid18Velocidad_6$appWidgetId", "-")

                        // The values on which each slot's arrow color depends: each is parsed to a
                        // Double and passed with unit3 to fuerzaViento; "-" parses to null, which
                        // sends the slot to the default arrow.
                        val splitVelocidadMiles1 = sharedPreferences.getString("wid18VelocidadMiles_1$appWidgetId", "-")
                        val splitVelocidadMiles2 = sharedPreferences.getString("wid18VelocidadMiles_2$appWidgetId", "-")
                        val splitVelocidadMiles3 = sharedPreferences.getString("wid18VelocidadMiles_3$appWidgetId", "-")
                        val splitVelocidadMiles4 = sharedPreferences.getString("wid18VelocidadMiles_4$appWidgetId", "-")
                        val splitVelocidadMiles5 = sharedPreferences.getString("wid18VelocidadMiles_5$appWidgetId", "-")
                        val splitVelocidadMiles6 = sharedPreferences.getString("wid18VelocidadMiles_6$appWidgetId", "-")

                        // The default for slot n is the text "n", so a slot with no stored hour
                        // still shows a number. A stored value that is not an integer makes
                        // toInt() throw, and the whole redraw is abandoned.
                        val splitHora1 = sharedPreferences.getString("wid18NumHora_1$appWidgetId", "1")
                        val splitHora2 = sharedPreferences.getString("wid18NumHora_2$appWidgetId", "2")
                        val splitHora3 = sharedPreferences.getString("wid18NumHora_3$appWidgetId", "3")
                        val splitHora4 = sharedPreferences.getString("wid18NumHora_4$appWidgetId", "4")
                        val splitHora5 = sharedPreferences.getString("wid18NumHora_5$appWidgetId", "5")
                        val splitHora6 = sharedPreferences.getString("wid18NumHora_6$appWidgetId", "6")

                        // The zone name defaults to "-" when unset, so the zone view is never left
                        // on its layout text once this block runs.
                        println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
                        // Actualizar la vista con los datos
                        remoteViews.setTextViewText(R.id.wid18Zone, nombreSeleccionado)

                        // Both speed texts need dateFooter2 or meter plus both unit strings; if
                        // any is null the view gets null, which a TextView shows as empty text.
                        val valorVelocidadFooter2 = if (dateFooter2 != null && unit3 != null && unit2 != null) Funciones.textoVelocidad(dateFooter2, unit3, unit2, context) else null
                        val valorVelocidadActual = if (meter != null && unit3 != null && unit2 != null) Funciones.textoVelocidad(meter, unit3, unit2, context) else null

                        remoteViews.setTextViewText(R.id.wid18DateFooter2, valorVelocidadFooter2)
                        remoteViews.setTextViewText(R.id.wid18VelocidadActual, valorVelocidadActual)
                        println("wid18DateFooter1: $dateFooter1")
                        // The first footer date is shown exactly as stored, without unit
                        // formatting.
                        remoteViews.setTextViewText(R.id.wid18DateFooter1, dateFooter1)

                        // Slot speeds are painted raw, so the unit shown is whatever was stored,
                        // not converted using unit2 or unit3.
                        remoteViews.setTextViewText(R.id.velocidad1, splitVelocidad1)
                        remoteViews.setTextViewText(R.id.velocidad2, splitVelocidad2)
                        remoteViews.setTextViewText(R.id.velocidad3, splitVelocidad3)
                        remoteViews.setTextViewText(R.id.velocidad4, splitVelocidad4)
                        remoteViews.setTextViewText(R.id.velocidad5, splitVelocidad5)
                        remoteViews.setTextViewText(R.id.velocidad6, splitVelocidad6)

                        ///time1///
                        var splitHora1Int = splitHora1?.toInt()


                        // Unit "0" selects 12-hour display: hours above 12 lose 12, so "15" gives
                        // 3, while 12 and 0 stay unchanged. Any other unit keeps the 24-hour
                        // number.
                        if (unit1 == "0" && splitHora1Int != null) {
                            if (splitHora1Int > 12) {
                                splitHora1Int -= 12
                            }
                        }

                        // The suffix is computed from the hour before the 12-hour reduction, so
                        // mostrarHorasAMPM sees 15 rather than 3.
                        val splitHora1AMPM = if (unit1 != null && splitHora1 != null) {
                            Funciones.mostrarHorasAMPM(splitHora1.toInt(), unit1)
                        } else {
                            null
                        }

                        // The number and suffix are joined by one space; a null suffix would
                        // appear as the text "null" through string templating.
                        val spannableHora1 = "$splitHora1Int $splitHora1AMPM"
                        // A SpannableString is used because RemoteViews.setTextViewText accepts a
                        // CharSequence and keeps the size span when the widget is drawn.
                        val spSplitHora1 = SpannableString(spannableHora1)

// Reducir tamaño del texto de horaAMPM (si existe)
                        if (splitHora1Int != null) {
                            // The span starts right after the digits and runs to the end, covering
                            // the space and suffix. For hour 3 the string "3 " plus suffix has its
                            // span starting at index 1, so only the number keeps full size.
                            spSplitHora1.setSpan(
                                RelativeSizeSpan(0.5f), // Reducimos a un 50%
                                splitHora1Int.toString().length, // Inicio del horaAMPM
                                spannableHora1.length, // Fin del horaAMPM
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        ///time2///
                        var splitHora2Int = splitHora2?.toInt()

                        // Slot 2 goes through the same 12-hour reduction, suffix and half-size
                        // span as slot 1, using splitHora2.
                        if (unit1 == "0" && splitHora2Int != null) {
                            if (splitHora2Int > 12) {
                                splitHora2Int -= 12
                            }
                        }

                        // Like slot 1, the suffix is taken from the raw stored hour, not from the
                        // reduced value.
                        val splitHora2AMPM = if (unit1 != null && splitHora2 != null) {
                            Funciones.mostrarHorasAMPM(splitHora2.toInt(), unit1)
                        } else {
                            null
                        }

                        // The span below needs the digit count of the reduced hour: 14 becomes 2,
                        // whose text "2" is one character long.
                        val spannableHora2 = "$splitHora2Int $splitHora2AMPM"
                        val spSplitHora2= SpannableString(spannableHora2)

// Reducir tamaño del texto de horaAMPM (si existe)
                        if (splitHora2Int != null) {
                            // The half-size span starts at that digit count and ends at the end of
                            // the text.
                            spSplitHora2.setSpan(
                                RelativeSizeSpan(0.5f), // Reducimos a un 50%
                                splitHora2Int.toString().length, // Inicio del horaAMPM
                                spannableHora2.length, // Fin del horaAMPM
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        ///time3///
                        var splitHora3Int = splitHora3?.toInt()

                        // Slot 3: the same reduction; for example a stored "23" shows 11 with the
                        // suffix from 23.
                        if (unit1 == "0" && splitHora3Int != null) {
                            if (splitHora3Int > 12) {
                                splitHora3Int -= 12
                            }
                        }

                        // The suffix comes from splitHora3 parsed a second time; a non-numeric
                        // value would already have failed on the earlier toInt.
                        val splitHora3AMPM = if (unit1 != null && splitHora3 != null) {
                            Funciones.mostrarHorasAMPM(splitHora3.toInt(), unit1)
                        } else {
                            null
                        }

                        // The text is the reduced hour, a space and the suffix.
                        val spannableHora3 = "$splitHora3Int $splitHora3AMPM"
                        val spSplitHora3 = SpannableString(spannableHora3)

// Reducir tamaño del texto de horaAMPM (si existe)
                        if (splitHora3Int != null) {
                            // A two-digit hour such as 11 starts the span at index 2.
                            spSplitHora3.setSpan(
                                RelativeSizeSpan(0.5f), // Reducimos a un 50%
                                splitHora3Int.toString().length, // Inicio del horaAMPM
                                spannableHora3.length, // Fin del horaAMPM
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        ///time4///
                        var splitHora4Int = splitHora4?.toInt()
                        // Slot 4 repeats the 12-hour reduction using the shared unit1 preference.
                        if (unit1 == "0" && splitHora4Int != null) {
                            if (splitHora4Int > 12) {
                                splitHora4Int -= 12
                            }
                        }

                        // The suffix uses the unreduced stored hour for slot 4.
                        val splitHora4AMPM = if (unit1 != null && splitHora4 != null) {
                            Funciones.mostrarHorasAMPM(splitHora4.toInt(), unit1)
                        } else {
                            null
                        }

                        // Slot 4 text is built the same way, reduced hour plus space plus suffix.
                        val spannableHora4 = "$splitHora4Int $splitHora4AMPM"
                        val spSplitHora4= SpannableString(spannableHora4)

// Reducir tamaño del texto de horaAMPM (si existe)
                        if (splitHora4Int != null) {
                            // The smaller span covers everything after the digits of slot 4.
                            spSplitHora4.setSpan(
                                RelativeSizeSpan(0.5f), // Reducimos a un 50%
                                splitHora4Int.toString().length, // Inicio del horaAMPM
                                spannableHora4.length, // Fin del horaAMPM
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        ///time5///
                        var splitHora5Int = splitHora5?.toInt()
                        // Slot 5 repeats the same reduction rule.
                        if (unit1 == "0" && splitHora5Int != null) {
                            if (splitHora5Int > 12) {
                                splitHora5Int -= 12
                            }
                        }

                        // The suffix uses the unreduced stored hour for slot 5.
                        val splitHora5AMPM = if (unit1 != null && splitHora5 != null) {
                            Funciones.mostrarHorasAMPM(splitHora5.toInt(), unit1)
                        } else {
                            null
                        }

                        // Slot 5 text is built the same way.
                        val spannableHora5 = "$splitHora5Int $splitHora5AMPM"
                        val spSplitHora5= SpannableString(spannableHora5)

// Reducir tamaño del texto de horaAMPM (si existe)
                        if (splitHora5Int != null) {
                            // Half-size span after the digits, as in the earlier slots.
                            spSplitHora5.setSpan(
                                RelativeSizeSpan(0.5f), // Reducimos a un 50%
                                splitHora5Int.toString().length, // Inicio del horaAMPM
                                spannableHora5.length, // Fin del horaAMPM
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        ///time6///
                        var splitHora6Int = splitHora6?.toInt()


                        // Slot 6 repeats the same reduction rule.
                        if (unit1 == "0" && splitHora6Int != null) {
                            if (splitHora6Int > 12) {
                                splitHora6Int -= 12
                            }
                        }
                        // The suffix uses the unreduced stored hour for slot 6.
                        val splitHora6AMPM = if (unit1 != null && splitHora6 != null) {
                            Funciones.mostrarHorasAMPM(splitHora6.toInt(), unit1)
                        } else {
                            null
                        }

                        // Slot 6 text is built the same way.
                        val spannableHora6 = "$splitHora6Int $splitHora6AMPM"
                        val spSplitHora6= SpannableString(spannableHora6)

// Reducir tamaño del texto de horaAMPM (si existe)
                        if (splitHora6Int != null) {
                            // Unlike slots 1 to 5, which use 0.5, this slot scales its suffix to
                            // 0.6 of the base size, so its suffix is drawn a little larger.
                            spSplitHora6.setSpan(
                                RelativeSizeSpan(0.6f),
                                splitHora6Int.toString().length, // Inicio del horaAMPM
                                spannableHora6.length, // Fin del horaAMPM
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }


                        // Time views are set only after all six texts are built, so a toInt
                        // failure in any slot leaves every time view, and the whole redraw,
                        // undone.
                        remoteViews.setTextViewText(R.id.time1, spSplitHora1)
                        remoteViews.setTextViewText(R.id.time2,spSplitHora2)
                        remoteViews.setTextViewText(R.id.time3,spSplitHora3)
                        remoteViews.setTextViewText(R.id.time4,spSplitHora4)
                        remoteViews.setTextViewText(R.id.time5,spSplitHora5)
                        remoteViews.setTextViewText(R.id.time6,spSplitHora6)

                        ///VELOCIDAD 6///
                        var velocidad : Double? = splitVelocidad6?.toDoubleOrNull()
                        // One var pair is reused by slots 6 down to 1 and is reassigned before
                        // each slot, so each slot reads only its own preference strings.
                        var velocidadMiles : Double? = splitVelocidadMiles6?.toDoubleOrNull()

                        println("velocidad: $velocidad")

                        // A force is computed only when the miles value parses and unit3 is not
                        // null; otherwise it stays null.
                        val fuerzaViento = velocidadMiles?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }

                        // colorBeaufort turns the force into a key string, and only the four keys
                        // in the when below change the arrow drawable.
                        val colorBeaufort = fuerzaViento?.let { Funciones.colorBeaufort(it) }


                        // Any other key, including a null force, falls through to
                        // ic_flecha_viento_1, so an unknown force shows the first arrow style
                        // rather than none.
                        var originalBitmap6: Bitmap? = when (colorBeaufort) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }
                        println("originalBitmap6: $velocidadPoint6")
                        println( originalBitmap6)

                        // Rotation and painting are skipped when the drawable conversion returns
                        // null, and image6 then keeps its layout image.
                        if (originalBitmap6 != null) {
                            println("originalBitmap6: ")

                            // Obtener el ángulo desde el texto
                            val angle = velocidadPoint6?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // anguloOpuesto turns the stored direction into the angle used; a
                            // direction that does not parse leaves the matrix as identity, and the
                            // arrow is copied unrotated.
                            val anguloOpuesto = angle?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                // postRotate works in degrees around the origin. createBitmap then
                                // sizes the result to the rotated bounds, so a 48-pixel square
                                // arrow turned 45 degrees comes out about 68 pixels wide, and the
                                // true flag makes it use filtered sampling.
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap = Bitmap.createBitmap(
                                originalBitmap6,
                                0,
                                0,
                                originalBitmap6.width,
                                originalBitmap6.height,
                                matrix,
                                true
                            )
                            // Establecer el mapa de bits transformado en la imagen
                            remoteViews.setImageViewBitmap(R.id.image6, rotatedBitmap)

                        }


                        ///VELOCIDAD 5///
                        velocidad = splitVelocidad5?.toDoubleOrNull()
                        // Slot 5 reuses the var pair, now from its own preference strings.
                        velocidadMiles = splitVelocidadMiles5?.toDoubleOrNull()
                        println("velocidad: $velocidad")

                        // Force for slot 5 under the same null rules as slot 6.
                        val fuerzaViento5 = velocidadMiles?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }
                        // Key for slot 5's arrow; a null force gives a null key.
                        val colorBeaufort5 = fuerzaViento5?.let { Funciones.colorBeaufort(it) }
                        // Same drawable choice as slot 6, with the first arrow as fallback.
                        var originalBitmap5: Bitmap? = when (colorBeaufort5) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }
                        println("originalBitmap5: $velocidadPoint5")
                        println( originalBitmap5)

                        // Rotation and painting run only when a bitmap was produced.
                        if (originalBitmap5 != null) {
                            println("originalBitmap5: ")
                            // Obtener el ángulo desde el texto
                            val angle5 = velocidadPoint5?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // Rotation angle from Dir16Point_5; the default "-" leaves the arrow
                            // unrotated.
                            val anguloOpuesto = angle5?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap5 = Bitmap.createBitmap(
                                originalBitmap5,
                                0,
                                0,
                                originalBitmap5.width,
                                originalBitmap5.height,
                                matrix,
                                true
                            )
                            // Slot 5's rotated arrow goes into image5; each slot writes only its
                            // own image view.
                            remoteViews.setImageViewBitmap(R.id.image5, rotatedBitmap5)

                        }


                        ///VELOCIDAD 4///
                        velocidad = splitVelocidad4?.toDoubleOrNull()
                        // Slot 4 reads its own speed and miles strings.
                        velocidadMiles = splitVelocidadMiles4?.toDoubleOrNull()
                        println("velocidad: $velocidad")

                        // Force for slot 4, null when the miles value or unit3 is missing.
                        val fuerzaViento4 = velocidadMiles?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }
                        // Key for slot 4's arrow color.
                        val colorBeaufort4 = fuerzaViento4?.let { Funciones.colorBeaufort(it) }
                        // Same four-way drawable choice with the first arrow as fallback.
                        var originalBitmap4: Bitmap? = when (colorBeaufort4) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }
                        println("originalBitmap4: $velocidadPoint4")
                        println( originalBitmap4)

                        // Painting is skipped when no bitmap was produced.
                        if (originalBitmap4 != null) {
                            println("originalBitmap4: ")
                            // Obtener el ángulo desde el texto
                            val angle4 = velocidadPoint4?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // Rotation angle for slot 4 comes from Dir16Point_4.
                            val anguloOpuesto = angle4?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap4 = Bitmap.createBitmap(
                                originalBitmap4,
                                0,
                                0,
                                originalBitmap4.width,
                                originalBitmap4.height,
                                matrix,
                                true
                            )
                            // The result goes into image4.
                            remoteViews.setImageViewBitmap(R.id.image4, rotatedBitmap4)

                        }

                        ///VELOCIDAD 3///
                        velocidad = splitVelocidad3?.toDoubleOrNull()
                        // Slot 3 reads its own speed and miles strings.
                        velocidadMiles = splitVelocidadMiles3?.toDoubleOrNull()
                        println("velocidad: $velocidad")

                        // Force for slot 3 under the same rules.
                        val fuerzaViento3 = velocidadMiles?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }

                        // Key for slot 3's arrow color.
                        val colorBeaufort3 = fuerzaViento3?.let { Funciones.colorBeaufort(it) }
                        // Same drawable choice, first arrow as fallback.
                        var originalBitmap3: Bitmap? = when (colorBeaufort3) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }

                        println("originalBitmap1: $velocidadPoint3")
                        println( originalBitmap3)

                        // Painting is skipped when no bitmap was produced.
                        if (originalBitmap3 != null) {
                            println("originalBitmap3: ")
                            // Obtener el ángulo desde el texto
                            val angle3 = velocidadPoint3?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // Rotation angle for slot 3 comes from Dir16Point_3.
                            val anguloOpuesto = angle3?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap3 = Bitmap.createBitmap(
                                originalBitmap3,
                                0,
                                0,
                                originalBitmap3.width,
                                originalBitmap3.height,
                                matrix,
                                true
                            )
                            // Establecer el mapa de bits transformado en la imagen
                            remoteViews.setImageViewBitmap(R.id.image3, rotatedBitmap3)
                        }

                        ///VELOCIDAD 2///
                        velocidad = splitVelocidad2?.toDoubleOrNull()
                        // Slot 2 reads its own speed and miles strings.
                        velocidadMiles = splitVelocidadMiles2?.toDoubleOrNull()
                        println("velocidad: $velocidad")

                        // Force for slot 2 under the same rules.
                        val fuerzaViento2 = velocidadMiles?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }
                        // Key for slot 2's arrow color.
                        val colorBeaufort2 = fuerzaViento2?.let { Funciones.colorBeaufort(it) }
                        // Same drawable choice, first arrow as fallback.
                        var originalBitmap2: Bitmap? = when (colorBeaufort2) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }
                        println("originalBitmap1: $velocidadPoint2")
                        println( originalBitmap2)

                        // Painting is skipped when no bitmap was produced.
                        if (originalBitmap2 != null) {

                            println("originalBitmap2: ")
                            // Obtener el ángulo desde el texto
                            val angle2 = velocidadPoint2?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // Rotation angle for slot 2 comes from Dir16Point_2, and the result
                            // goes into image2.
                            val anguloOpuesto = angle2?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap2 = Bitmap.createBitmap(
                                originalBitmap2,
                                0,
                                0,
                                originalBitmap2.width,
                                originalBitmap2.height,
                                matrix,
                                true
                            )
                            // Establecer el mapa de bits transformado en la imagen
                            remoteViews.setImageViewBitmap(R.id.image2, rotatedBitmap2)

                        }

                        ///VELOCIDAD1///
                        velocidad = splitVelocidad1?.toDoubleOrNull()
                        // Slot 1 is the last forecast slot handled, after slots 6 down to 2.
                        velocidadMiles = splitVelocidadMiles1?.toDoubleOrNull()
                        println("velocidad: $velocidad")

                        // Force for slot 1 under the same rules.
                        val fuerzaViento1 = velocidadMiles?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }
                        // Key for slot 1's arrow color.
                        val colorBeaufort1 = fuerzaViento1?.let { Funciones.colorBeaufort(it) }
                        // Same drawable choice, first arrow as fallback.
                        var originalBitmap1: Bitmap? = when (colorBeaufort1) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }

                        println("originalBitmap1: $velocidadPoint1")
                        println( originalBitmap1)

                        // Painting is skipped when no bitmap was produced, leaving image1 as laid
                        // out.
                        if (originalBitmap1 != null) {
                            println("originalBitmap2: ")
                            // Obtener el ángulo desde el texto
                            val angle1 = velocidadPoint1?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // Rotation angle for slot 1 comes from Dir16Point_1, and the result
                            // goes into image1.
                            val anguloOpuesto = angle1?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap1 = Bitmap.createBitmap(
                                originalBitmap1,
                                0,
                                0,
                                originalBitmap1.width,
                                originalBitmap1.height,
                                matrix,
                                true
                            )
                            // Establecer el mapa de bits transformado en la imagen
                            remoteViews.setImageViewBitmap(R.id.image1, rotatedBitmap1)

                        }

                        // These log the unit and theme values read a second time above; the theme
                        // value unitThemePref is the one that picks the color set below.
                        println("wid18Unit: $unit1")
                        println("wid18Unit2: $unit2Pref")
                        println("wid18Unit3: $unit3Pref")

                        // Reassigning velocidad from meter only feeds the log line; the current
                        // force below is based on the separate wid18Velocidad preference.
                        velocidad = meter?.toDoubleOrNull()
                        // Current wind force, description and footer arrow color all come from
                        // this one parsed value, and an empty or non-numeric string makes all
                        // three null or default.
                        val velocidadActual = velocidadViento?.toDoubleOrNull()

                        println("velocidad: $velocidad")

                        // The current force is computed with the same unit3 as the forecast slots,
                        // so a unit change affects the slot colors and the current color together.
                        val fuerzaVientoActual = velocidadActual?.let { unit3?.let { it1 ->
                            Funciones.fuerzaViento(
                                it,
                                it1
                            )
                        } }

                        //Cambiamos icono de dirección viento actual y la descripción
                        val estadoViento = fuerzaVientoActual?.let { Funciones.estadoViento(it, nuevoIdioma) }
                        // estadoViento receives the localized context, so the description follows
                        // the language chosen in the config row; a null force sets the description
                        // to empty text.
                        remoteViews.setTextViewText(R.id.wid18Description, estadoViento)

                        // The same key-to-drawable mapping as the slots, applied to the current
                        // force for the footer icon.
                        val colorBeaufort6 = fuerzaVientoActual?.let { Funciones.colorBeaufort(it) }

                        // With no usable current speed the footer arrow falls back to the first
                        // drawable.
                        var originalBitmap: Bitmap? = when (colorBeaufort6) {
                            "color_beafourt1" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                            "color_beafourt2" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_2)
                            "color_beafourt3" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_3)
                            "color_beafourt4" -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_4)
                            else -> Funciones.getBitmapFromVectorDrawable(context, R.drawable.ic_flecha_viento_1)
                        }

                        println("originalBitmap1: $iconoRota1")
                        println( originalBitmap)

                        // The footer arrow is rotated by the stored wid18IcoFooter1 angle, not by
                        // any slot direction.
                        if (originalBitmap != null) {

                            println("originalBitmap2: ")
                            // Obtener el ángulo desde el texto
                            val angleFooter = iconoRota1?.toFloatOrNull()

                            // Crear la matriz de transformación
                            val matrix = Matrix()
                            // Same angle conversion as the slots; an unparsable angle leaves the
                            // footer arrow unrotated.
                            val anguloOpuesto = angleFooter?.let { Funciones.anguloOpuesto(it) }
                            if (anguloOpuesto != null) {
                                matrix.postRotate(anguloOpuesto)
                            } // Rotar según el ángulo

                            // Transformar el mapa de bits
                            val rotatedBitmap = Bitmap.createBitmap(
                                originalBitmap,
                                0,
                                0,
                                originalBitmap.width,
                                originalBitmap.height,
                                matrix,
                                true
                            )
                            // Establecer el mapa de bits transformado en la imagen
                            remoteViews.setImageViewBitmap(R.id.wid18IcoFooter1, rotatedBitmap)

                        }
                        // The current force is only logged here; its effects were applied above.
                        println("fuerza_viento: $fuerzaVientoActual")

                        // The heading text comes from the localized context, so it follows the
                        // chosen language rather than the device locale.
                        remoteViews.setTextViewText(R.id.wid18Date, nuevoIdioma.getString(R.string.t_wind_at_sea))

                        // Theme "0" forces light colors and "1" forces dark colors; any other
                        // value, including a missing key's default "0", is handled below, and "0"
                        // itself lands in the light branch.
                        println("wid18UnitTheme: $unitThemePref")

                        // Configurar el modo (claro, oscuro o según sistema)
                        if (unitThemePref == "0") {
                            // Configurar el widget en modo claro
                            remoteViews.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_light
                            )
                            // Light palette: zone text uses its own zone color, date and current
                            // speed share textColor1, description and the six times share
                            // textColor2, and the six speeds plus both footers share textColor3.
                            remoteViews.setTextColor(
                                R.id.wid18Zone,
                                context.getColor(R.color.textColorZoneLight)
                            )        // Color para el tema zone en modo claro
                            remoteViews.setTextColor(
                                R.id.wid18Date,
                                context.getColor(R.color.textColor1Light)
                            )        // Color para el tema date en modo claro
                            remoteViews.setTextColor(
                                R.id.wid18VelocidadActual,
                                context.getColor(R.color.textColor1Light)
                            )  // Color para el tema date en modo claro
                            remoteViews.setTextColor(
                                R.id.wid18Description,
                                context.getColor(R.color.textColor2Light)
                            )  // Color para el tema description en modo claro
                            remoteViews.setTextColor(
                                R.id.time1,
                                context.getColor(R.color.textColor2Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.time2,
                                context.getColor(R.color.textColor2Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.time3,
                                context.getColor(R.color.textColor2Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.time4,
                                context.getColor(R.color.textColor2Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.time5,
                                context.getColor(R.color.textColor2Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.time6,
                                context.getColor(R.color.textColor2Light)
                            )        // Color para el tema principal en modo claro

                            remoteViews.setTextColor(
                                R.id.velocidad1,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.velocidad2,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.velocidad3,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.velocidad4,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.velocidad5,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.velocidad6,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.wid18DateFooter1,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro
                            remoteViews.setTextColor(
                                R.id.wid18DateFooter2,
                                context.getColor(R.color.textColor3Light)
                            )        // Color para el tema principal en modo claro

                        }
                        else if (unitThemePref == "1") {
                            // Configurar el widget en modo oscuro
                            remoteViews.setInt(
                                R.id.widget_background,
                                "setBackgroundResource",
                                R.drawable.widget_background_dark
                            )
                            // Dark palette with the same grouping as the light one, so a new text
                            // view must be added to both branches and to both system-mode branches
                            // to stay consistent.
                            remoteViews.setTextColor(
                                R.id.wid18Zone,
                                context.getColor(R.color.textColorZoneDark)
                            )        // Color para el tema zone en modo oscuro
                            remoteViews.setTextColor(
                                R.id.wid18Date,
                                context.getColor(R.color.textColor1Dark)
                            )        // Color para el tema date en modo oscuro
                            remoteViews.setTextColor(
                                R.id.wid18VelocidadActual,
                                context.getColor(R.color.textColor1Dark)
                            )  // Color para el tema date en modo oscuro
                            remoteViews.setTextColor(
                                R.id.wid18Description,
                                context.getColor(R.color.textColor2Dark)
                            )  // Color para el tema description en modo oscuro
                            remoteViews.setTextColor(
                                R.id.time1,
                                context.getColor(R.color.textColor2Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.time2,
                                context.getColor(R.color.textColor2Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.time3,
                                context.getColor(R.color.textColor2Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.time4,
                                context.getColor(R.color.textColor2Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.time5,
                                context.getColor(R.color.textColor2Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.time6,
                                context.getColor(R.color.textColor2Dark)
                            )        // Color para el tema principal en modo oscuro

                            remoteViews.setTextColor(
                                R.id.velocidad1,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.velocidad2,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.velocidad3,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.velocidad4,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.velocidad5,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.velocidad6,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.wid18DateFooter1,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro
                            remoteViews.setTextColor(
                                R.id.wid18DateFooter2,
                                context.getColor(R.color.textColor3Dark)
                            )        // Color para el tema principal en modo oscuro

                        }

                        else {
                            // Aplicar según tema del sistema
                            val nightModeFlags = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                            // The night flag is read from the original context's configuration at
                            // redraw time, so a system theme switch is reflected only on the next
                            // redraw.
                            println("isNightMode: ${nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES}")
                            // Only UI_MODE_NIGHT_YES chooses dark; UI_MODE_NIGHT_NO and
                            // UI_MODE_NIGHT_UNDEFINED both fall to the light branch.
                            when (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                                true -> {
                                    println("isNightMode")
                                    // Same dark background and color grouping as the explicit dark
                                    // theme.
                                    remoteViews.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                                    remoteViews.setTextColor(R.id.wid18Zone, context.getColor(R.color.textColorZoneDark))
                                    remoteViews.setTextColor(R.id.wid18Date, context.getColor(R.color.textColor1Dark))
                                    remoteViews.setTextColor(R.id.wid18VelocidadActual, context.getColor(R.color.textColor1Dark))
                                    remoteViews.setTextColor(R.id.wid18Description, context.getColor(R.color.textColor2Dark))
                                    remoteViews.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                                    remoteViews.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                                    remoteViews.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                                    remoteViews.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))
                                    remoteViews.setTextColor(R.id.time5, context.getColor(R.color.textColor2Dark))
                                    remoteViews.setTextColor(R.id.time6, context.getColor(R.color.textColor2Dark))

                                    remoteViews.setTextColor(R.id.velocidad1, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.velocidad2, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.velocidad3, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.velocidad4, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.velocidad5, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.velocidad6, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.wid18DateFooter1, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                    remoteViews.setTextColor(R.id.wid18DateFooter2, context.getColor(R.color.textColor3Dark))        // Color para el tema principal en modo oscuro
                                }
                                false -> {
                                    println("isLightMode")
                                    // Same light background and color grouping as the explicit
                                    // light theme.
                                    remoteViews.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                                    remoteViews.setTextColor(R.id.wid18Zone, context.getColor(R.color.textColorZoneLight))        // Color para el tema zone en modo claro
                                    remoteViews.setTextColor(R.id.wid18Date, context.getColor(R.color.textColor1Light))        // Color para el tema date en modo claro
                                    remoteViews.setTextColor(R.id.wid18VelocidadActual, context.getColor(R.color.textColor1Light))  // Color para el tema date en modo claro
                                    remoteViews.setTextColor(R.id.wid18Description, context.getColor(R.color.textColor2Light))  // Color para el tema description en modo claro
                                    remoteViews.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.time5, context.getColor(R.color.textColor2Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.time6, context.getColor(R.color.textColor2Light))        // Color para el tema principal en modo claro

                                    remoteViews.setTextColor(R.id.velocidad1, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.velocidad2, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.velocidad3, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.velocidad4, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.velocidad5, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.velocidad6, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.wid18DateFooter1, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                    remoteViews.setTextColor(R.id.wid18DateFooter2, context.getColor(R.color.textColor3Light))        // Color para el tema principal en modo claro
                                }
                            }
                        }
                    }
                }

                // Actualizar el widget
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)

            } catch (e: OutOfMemoryError) {
                // An OutOfMemoryError is caught here, which a catch of Exception would not do; the
                // widget is not updated for this run.
                println("💥 OOM en updateAppWidget - limpiando caché")
                val cacheDir = context.cacheDir
                // Deletes the app's cache directory and everything in it. The return value is
                // ignored, so files that cannot be deleted leave no trace beyond the log line.
                cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Any Exception from the steps above ends the redraw here, including failed number
                // parsing, JSON errors or an empty config result; the instance keeps what it last
                // showed, and only the message is logged.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }
}
