/*
 * Builds and pushes the RemoteViews for each instance of a tide and moon home-screen widget. Every
 * update path ends in updateAppWidget, which starts a coroutine on Dispatchers.Default and returns
 * at once. That coroutine takes the language from the database config, reads the instance's
 * settings from the "WidgetPrefs" file under keys of the form "wid3<Name><appWidgetId>", and for
 * zones whose info JSON has code "1" hands the month's tide data to FuncionesWid3.UsarJsonWid3. It
 * then re-reads those keys, fills in the text, icons and theme, schedules the next refresh, and
 * pushes the views. onDeleted cancels that instance's scheduled work and removes its keys.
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

/**
 * Instances are told apart only by appWidgetId: it is the suffix of every preference key and the
 * request code of the menu PendingIntent.
 */
class Wid3Provider : AppWidgetProvider() {

    companion object {

        /**
         * Only delegates. Exceptions from the real work are caught inside the launched coroutine,
         * so in practice none of the declared ones reach the caller.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Fire-and-forget. The widget is redrawn some time after this returns, and the new
         * CoroutineScope is not tied to any lifecycle, so callers cannot wait for or cancel the
         * work.
         */
        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // ✅ Salir del thread principal
            CoroutineScope(Dispatchers.Default).launch {
                // actualizarWidgetEnSegundoPlano already catches Exception itself. This catch is a
                // second net that only logs.
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Nothing is shown until appWidgetManager.updateAppWidget at the end. Any early return or
         * caught exception leaves the widget with whatever it showed before. That includes the
         * missing-zone guard, an empty config list, or a non-numeric footer time.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget 1")
                val dbHelper = TalrotraDbHelper(context)
                val config = dbHelper.getAllTconfig()
                // config[0] throws if the config table returned no rows. The outer catch then logs
                // it and skips the redraw.
                val rowIdiomaTconfig = config[0]
                val idioma = rowIdiomaTconfig["idioma"].toString()
                // The localized context is used for the package name and the moon phase text.
                // Colors and preferences still come from the original context.
                val contextLocalWid = Funciones.updateLocale(context, idioma)

                val views = RemoteViews(contextLocalWid.packageName, R.layout.wid3_layout)

                // The overlay is hidden on every redraw, so a pushed update never leaves it
                // visible.
                views.setViewVisibility(R.id.overlay_layout3, View.GONE)


                // Intent para abrir el diálogo de configuración del widget
                val configIntent = Intent(
                    context,
                    WidgetOptionsActivity::class.java
                )
                configIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                ) // Agrega el ID del widget que se está actualizando
                // NEW_TASK is needed because the activity is started from outside any activity.
                // CLEAR_TASK makes it start in a fresh task each time.
                configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                // The request code is the widget id. With FLAG_UPDATE_CURRENT, a shared request
                // code would overwrite the extra, and every menu button would open the options of
                // the last widget updated.
                val pendingConfigIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid3Menu, pendingConfigIntent)

                // Configurar OnClickPendingIntent para wid3AbrirApp
                val openDetailsIntent = Intent(context, WidgetButtonAbrirApp::class.java).apply { }
                // Request code 0 and no extras, so all instances share one broadcast
                // PendingIntent. That is enough because it carries no per-widget data.
                val openDetailsPendingIntent = PendingIntent.getBroadcast(
                    context, 0, openDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid3AbrirApp, openDetailsPendingIntent)

                // Cargar las preferencias de este widget usando SharedPreferences
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val nombreSeleccionado = prefs.getString("wid3Zone$appWidgetId", "-")
                val idZonaSeleccionado = prefs.getString("wid3Id$appWidgetId", null)
                // A missing, empty or "0" zone id means the instance has not been configured. The
                // method returns before any click handler or text is pushed.
                if  (idZonaSeleccionado.isNullOrEmpty() || idZonaSeleccionado == "0") {
                    println("caca13")
                    return
                }
                println("caca2")
                // These first reads are only passed to UsarJsonWid3. The rendering below reads the
                // same keys again after that call.
                val unit = prefs.getString("wid3Unit$appWidgetId", "0")
                val unit2 = prefs.getString("wid3Unit2$appWidgetId", "0")
                val unitTheme= prefs.getString("wid3UnitTheme$appWidgetId", "0")



                // A null info string becomes "{}", so every optString below falls back to its
                // default. With code "", the tide branch is skipped.
                val json = JSONObject(TalrotraDbHelper.GetJsonInfo(idZonaSeleccionado,context) ?: "{}")
                //  Obtener los datos de la localidad
                //  Obtener code de la localidad
                val code = json.optString("code", "")

                // Obtener siempre el mes actual
                val calendar = Calendar.getInstance()
                // Month and year are plain, unpadded strings. March, for example, gives "3", not
                // "03".
                val mes = (calendar.get(Calendar.MONTH) + 1).toString() // Sumamos 1 porque Calendar.MONTH es base 0
                val ano = calendar.get(Calendar.YEAR).toString()
                println("code: $code")
                val codeTiene = "1" == code // Solo las localidades con code "1" recalculan las mareas
                if (codeTiene) {
                    println("caca")
                    // Latitude and longitude are only logged. They are not passed on.
                    val latitud = json.optString("latitud", "0.0")
                    val longitud = json.optString("longitud", "0.0")

                    println("Latitud: $latitud")
                    println("Longitud: $longitud")

                    // Obtener la fecha y hora actual
                    val fecha = Funciones.obtenerFechaHoraActual()


                    // Determinar si es horario de verano
                    val horaVerano = Funciones.esHoraVerano(fecha, json.optString("tiene_hora_verano"), json.optString("dst"))

                    // Obtener UTC
                    val utcOffsetString = json.optString("utc_offset", "0")

                    // Convertir UTC de string a int
                    var utcOffsetInt: Int = utcOffsetString.toIntOrNull() ?: 0

                    // Dividir entre 60 y convertir a entero sin redondear
                    utcOffsetInt = (utcOffsetInt / 60)
                    println("hora_verano: $horaVerano")

                    if (horaVerano) {
                        utcOffsetInt++
                    }
                    println("utc: $utcOffsetInt")

                    // The tide JSON is looked up for this zone and the current month and year
                    // only.
                    val jsonMareas =  TalrotraDbHelper.GetJsonMareas(idZonaSeleccionado, mes, ano, context)

                    // The preference reads below happen after this call. Any value it stores for
                    // this widget is therefore picked up in the same pass.
                    FuncionesWid3.UsarJsonWid3(
                        idZonaSeleccionado,
                        nombreSeleccionado,
                        unit,
                        unit2,
                        unitTheme,
                        utcOffsetInt,
                        jsonMareas,
                        context,
                        appWidgetId
                    )

                }
                // The defaults apply to keys never stored. "Valor por defecto" is non-numeric,
                // which matters for the footer 2 parsing and the moon drawable lookup below.
                val wid3Hour = prefs.getString("wid3Hour$appWidgetId", "Valor por defecto")
                val unit_ = prefs.getString("wid3Unit$appWidgetId", "0")
                val unit2_ = prefs.getString("wid3Unit2$appWidgetId", "0")
                val unitTheme_ = prefs.getString("wid3UnitTheme$appWidgetId", "0")
                val wid3Description = prefs.getString("wid3Description$appWidgetId", "Valor por defecto")
                val wid3Date = prefs.getString("wid3Date$appWidgetId", "0")
                val wid3IcoFooter1 = prefs.getString("wid3IcoFooter1$appWidgetId", "0")
                val wid3DateFooter1 = prefs.getString("wid3DateFooter1$appWidgetId", "1441")
                val wid3IcoFooter2 = prefs.getString("wid3IcoFooter2$appWidgetId", "1")
                val wid3DateFooter2 = prefs.getString("wid3DateFooter2$appWidgetId", "Valor por defecto")
                val wid3Hora = prefs.getString("wid3Hora$appWidgetId", "Valor por defecto")
                println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")

                // toInt throws NumberFormatException for non-numeric text. That is not among the
                // caught types, so it reaches the outer catch and nothing is pushed. The wrapped
                // RuntimeExceptions end up there too.
                if (wid3DateFooter1 != null) {
                    try {
                        // The next refresh is scheduled from the footer 1 minute value. The
                        // fallback is the "1441" default when nothing was stored.
                        WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, wid3DateFooter1.toInt(), context)
                    } catch (e: ExecutionException) {
                        throw RuntimeException(e)
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }

                views.setTextViewText(
                    R.id.wid3Zone,
                    nombreSeleccionado
                )

                val horaFormateada = if (unit_ != null && wid3DateFooter1 != null) {
                    Funciones.convertirMinutosAFormatoHora(
                        wid3DateFooter1.toInt(),
                        unit_
                    )
                } else {
                    null
                }

                val ampmFormateado = if (unit_ != null && wid3DateFooter1 != null) {
                    Funciones.mostrarAMPM(wid3DateFooter1.toInt(), unit_)
                } else {
                    null
                }

                // Time and suffix are joined with one space, so the suffix starts right at the end
                // of the formatted time.
                val hora_ampm = horaFormateada  + " " + ampmFormateado

               val hora_ampm_ = SpannableString(hora_ampm)

                // The span runs from the end of the time to the end of the string, covering the
                // space and the suffix. For "7:05" and "PM", the text is "7:05 PM", and range 4..7
                // (" PM") is drawn at half size.
                if (horaFormateada != null) {
                    val startIndex = horaFormateada.length // Inicio del sufijo AM/PM

                    hora_ampm_.setSpan(
                        RelativeSizeSpan(0.5f), // Reducir tamaño al 50%
                        startIndex, // Inicio de AM/PM
                        hora_ampm.length, // Fin de AM/PM
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                views.setTextViewText(
                    R.id.wid3DateFooter1,
                    hora_ampm_
                )
                // A missing or non-numeric footer 2 value gives null. With the "Valor por defecto"
                // default, its icon and time are hidden.
                val minutosFooter2 = wid3DateFooter2?.toIntOrNull()

                if (minutosFooter2 != null) {
                    val horaFormateada2 = if (unit_ != null) {
                        Funciones.convertirMinutosAFormatoHora(minutosFooter2, unit_)
                    } else {
                        null
                    }

                    val ampmFormateado2 = if (unit_ != null) {
                        Funciones.mostrarAMPM(minutosFooter2, unit_)
                    } else {
                        null
                    }

                    // This is the same time-plus-suffix layout as footer 1, shrunk by the same
                    // rule.
                    val hora1_ampm = "$horaFormateada2 $ampmFormateado2"
                    val hora1_ampm_ = SpannableString(hora1_ampm) // Convertir a SpannableString

                // Obtener la posición donde comienza AM/PM
                    if (horaFormateada2 != null) {
                        val startIndex2 = horaFormateada2.length // Inicio del sufijo AM/PM

                        hora1_ampm_.setSpan(
                            RelativeSizeSpan(0.5f), // Reducir tamaño al 50%
                            startIndex2, // Inicio de AM/PM
                            hora1_ampm.length, // Fin de AM/PM
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }


                    views.setTextViewText(
                        R.id.wid3DateFooter2,
                        hora1_ampm_
                    )
                    views.setViewVisibility(R.id.wid3IcoFooter2, View.VISIBLE)
                    views.setViewVisibility(R.id.wid3DateFooter2, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.wid3IcoFooter2, View.GONE)
                    views.setViewVisibility(R.id.wid3DateFooter2, View.GONE)
                }

                println("wid3Date: $wid3Date")

                // "0" puts tide15 first and tide14 second. Any other value swaps them. Both are
                // set even when footer 2 is hidden.
                if (wid3IcoFooter1 == "0") {
                    views.setImageViewResource(R.id.wid3IcoFooter1, R.drawable.tide15)
                    views.setImageViewResource(R.id.wid3IcoFooter2, R.drawable.tide14)
                } else {
                    views.setImageViewResource(R.id.wid3IcoFooter1, R.drawable.tide14)
                    views.setImageViewResource(R.id.wid3IcoFooter2, R.drawable.tide15)
                }

                // Establecer la imagen basada en wid3Hour
                val imageResourceName = "moon_$wid3Hour"
                // getIdentifier returns 0 when no drawable has that name. For example, wid3Hour
                // "12" uses moon_12 if it exists, while the default "Valor por defecto" falls back
                // to moon_0.
                val resId = context.resources.getIdentifier(imageResourceName, "drawable", context.packageName)

                if (resId != 0) { // Verifica si el recurso existe
                    views.setImageViewResource(R.id.wid3Moon, resId)
                } else {
                    views.setImageViewResource(R.id.wid3Moon, R.drawable.moon_0) // imagen por defecto
                }

                // The stored value is shown with a percent sign appended, so "87" becomes "87%"
                // and the default gives "0%".
                views.setTextViewText(
                    R.id.wid3Date,
                    "$wid3Date%",
                )

                // Resolved through contextLocalWid, so the phase name follows the language from
                // the database config, not the system locale.
                val faselunar = if (wid3Description != null) {
                    // A description not stored yet, or not a number, names no phase.
                    Funciones.faseLunar(wid3Description.toIntOrNull() ?: 0, contextLocalWid)
                } else {
                    null
                }

                views.setTextViewText(
                    R.id.wid3Description,
                    faselunar
                )

                println("wid3IcoFooter2: $wid3IcoFooter2")


                println("wid3UnitTheme: $unitTheme_")


                // "0" forces the light theme and "1" the dark one. Any other value, including a
                // key never stored, follows the system night mode.
                if (unitTheme_ == "0") {
                    // 🌞 Tema Claro (Sol)
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid3Zone, context.getColor(R.color.textColorZoneLight))
                    views.setTextColor(R.id.wid3Date, context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid3Description, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.wid3DateFooter1, context.getColor(R.color.textColor3Light)) // ✅ Color para texto en light
                    views.setTextColor(R.id.wid3DateFooter2, context.getColor(R.color.textColor3Light)) // ✅ Color para texto en light
                } else if (unitTheme_ == "1") {
                    // 🌙 Tema Oscuro (Luna)
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                    views.setTextColor(R.id.wid3Zone, context.getColor(R.color.textColorZoneDark))
                    views.setTextColor(R.id.wid3Date, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid3Description, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.wid3DateFooter1, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.wid3DateFooter2, context.getColor(R.color.textColor3Dark))
                } else {
                    // Night mode is read from the uiMode of the context passed in, at the moment
                    // of this redraw. A later system switch is only reflected on the next update.
                    val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                            Configuration.UI_MODE_NIGHT_YES

                    if (isNightMode) {
                        println("isNightMode: $isNightMode")
                        // 🌙 Modo Noche Activado → Fondo Oscuro
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                        views.setTextColor(R.id.wid3Zone, context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid3Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid3Description, context.getColor(R.color.textColor2Dark))
                        views.setTextColor(R.id.wid3DateFooter1, context.getColor(R.color.textColor3Dark))
                        views.setTextColor(R.id.wid3DateFooter2, context.getColor(R.color.textColor3Dark))
                    } else {
                        // ☀️ Modo Normal → Fondo Claro
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                        views.setTextColor(R.id.wid3Zone, context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid3Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid3Description, context.getColor(R.color.textColor2Light))
                        views.setTextColor(R.id.wid3DateFooter1, context.getColor(R.color.textColor3Light)) // ✅ Color para texto en normal
                        views.setTextColor(R.id.wid3DateFooter2, context.getColor(R.color.textColor3Light)) // ✅ Color para texto en normal
                    }
                }

                // The only push. Every setting above takes effect together or not at all.
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: OutOfMemoryError) {
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
                // ⚠️ OOM es crítico, pero no cerramos la app
            } catch (e: Exception) {
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
                // ⚠️ NO relanzar excepción, solo loguear
            }
        }
    }

    /**
     * Only logs before the default handling.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }
    /**
     * Each instance gets an hourly refresh scheduled before its redraw is launched. The redraw may
     * also schedule a refresh at the footer 1 time.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
            println("Número de instancias del widget: ${appWidgetIds.size}")
            for (appWidgetId in appWidgetIds) {
                // Actualiza cada instancia del widget
                try {
                    // This is scheduled first, so a redraw that fails later still leaves the
                    // next-hour refresh in place.
                    WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

                    // Actualiza la apariencia del widget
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
     * super dispatches the standard widget actions, for example update to onUpdate and deletion to
     * onDeleted. Every broadcast received then also redraws all instances, so an update broadcast
     * redraws each widget twice.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)

        // Obtén el AppWidgetManager y actualiza el widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The ids come from the manager for this provider, not from the intent. Every existing
        // instance is redrawn whatever the broadcast was about.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid3Provider::class.java))
        println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
            // Actualiza cada instancia del widget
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
     * Cancelling first stops a scheduled refresh from running after its keys are gone. Each
     * per-widget key read during a redraw is removed here.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Cancela la actualización periódica
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)
            // Elimina las preferencias relacionadas con el widget eliminado
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove("wid3Zone$appWidgetId")
            editor.remove("wid3Id$appWidgetId")
            editor.remove("wid3Hour$appWidgetId")
            editor.remove("wid3Unit$appWidgetId")
            editor.remove("wid3Unit2$appWidgetId")
            editor.remove("wid3UnitTheme$appWidgetId")
            editor.remove("wid3IcoFooter1$appWidgetId")
            editor.remove("wid3Description$appWidgetId")
            editor.remove("wid3Date$appWidgetId")
            editor.remove("wid3DateFooter1$appWidgetId")
            editor.remove("wid3DateFooter2$appWidgetId")
            editor.remove("wid3IcoFooter2$appWidgetId")
            editor.remove("wid3IcoFooter1$appWidgetId")
            editor.remove("wid3Hora$appWidgetId")
            // apply() writes asynchronously. The in-memory preferences lose the keys at once, and
            // the disk write finishes later.
            editor.apply()
        }
        // Llama al método superclase
        super.onDeleted(context, appWidgetIds)
    }


}
