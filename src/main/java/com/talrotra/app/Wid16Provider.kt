/*
 * Draws a home-screen widget that shows a zone name, a label, a header time and four time windows,
 * each with a start and an end, for one configured zone per widget instance. The framework
 * callbacks turn into one update per widget id. Each update runs on a background coroutine that
 * reads the first configuration row from the database and the per-instance values from the
 * WidgetPrefs preferences, each keyed by a name plus the widget id. From these it builds one
 * RemoteViews with click targets, visibility set by s_activa, formatted times, dimming for windows
 * already past and a light or dark theme, then hands it to AppWidgetManager in a single call.
 * onDeleted cancels the worker schedule for each removed id and removes the same keys.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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
 * Provider for the wid16_layout widget. The instance methods only react to framework broadcasts,
 * while all rendering lives in the companion so it can be called without a provider instance.
 */
class Wid16Provider : AppWidgetProvider() {

    /**
     * Functions reachable as Wid16Provider.updateWidget and Wid16Provider.updateAppWidget; they
     * share no state between calls and build fresh views each time.
     */
    companion object {



        /**
         * Same effect as updateAppWidget: it returns as soon as the coroutine is launched, not
         * when the widget has been redrawn.
         */
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun  updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Método público que delega en updateAppWidget
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // A new scope on Dispatchers.Default is created per call, so the database and
            // preference reads run off the calling thread and this method returns at once. Two
            // calls for the same id are not ordered against each other, and whichever pushes its
            // views last is what the widget shows.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }
        /**
         * Builds and pushes the whole widget state for one id, in a fixed order: configuration and
         * locale, button intents, two early returns, zone JSON and the UTC hour offset,
         * rescheduling, the four windows and finally the theme. Views are pushed only at the early
         * returns or at the end, so a failure anywhere in between leaves the widget as it last
         * was.
         */
        suspend fun actualizarWidgetEnSegundoPlano(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                println("updateAppWidget 1")
                val dbHelper = TalrotraDbHelper(context)

                // Obtener configuraciones
                val tconfig = dbHelper.getAllTconfig()
                // getAllTconfig must return at least one row; with none, indexing [0] throws and
                // the outer catch logs it without touching the widget. A missing key turns into
                // the string "null", which matches none of the s_activa cases below.
                val idioma = tconfig[0]["idioma"].toString()
                val s_activa = tconfig[0]["s_activa"].toString()

                println("suscripcion: $s_activa")
                println("idioma: $idioma")

                // Actualizar contexto de idioma
                var newcontext = Funciones.updateLocale(context, idioma)

                // Crear RemoteViews
                val views = RemoteViews(newcontext.packageName, R.layout.wid16_layout)

                // Configuración de subscripción y PRO features
                if (s_activa == "0" ||  s_activa == "3") {
                    // MOSTRAR PRO
                    views.setTextViewText(R.id.pro_text16, newcontext.getString(R.string.upgrade_pro))
                    // s_activa "0" or "3" shows the upgrade panel and the lock and hides the
                    // options menu; every other value does the reverse. Both branches set all
                    // three views, so the result never rests on layout defaults.
                    views.setViewVisibility(R.id.pro_layout16, View.VISIBLE)
                    views.setViewVisibility(R.id.candado16, View.VISIBLE)
                    views.setViewVisibility(R.id.wid16Menu, View.GONE)
                } else {
                    views.setViewVisibility(R.id.pro_layout16, View.GONE)
                    views.setViewVisibility(R.id.candado16, View.GONE)
                    views.setViewVisibility(R.id.wid16Menu, View.VISIBLE)
                }
                // The overlay is hidden on every pass, whatever s_activa holds.
                views.setViewVisibility(R.id.overlay_layout16, View.GONE)
                // Listener para PRO
                val intentUpgradePro = Intent(context, WidgetActualizarPro::class.java).apply {
                    putExtra("appWidgetId", appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // Request code appWidgetId gives each widget instance its own PendingIntent, so
                // with FLAG_UPDATE_CURRENT the appWidgetId extra of one widget doesn't replace
                // another's. FLAG_IMMUTABLE states the mutability that recent Android versions
                // require. This intent is delivered as a broadcast.
                val pendingIntentPro = PendingIntent.getBroadcast(
                    context, appWidgetId, intentUpgradePro,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.pro_layout16, pendingIntentPro)

                // Intent para abrir opciones del widget
                val intentWidget16Opt = Intent(context, WidgetOptionsActivity::class.java).apply {
                    putExtra("appWidgetId", appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // Uses the same request code as the upgrade intent, but this one is an activity
                // PendingIntent with a different target class, so the two are kept apart.
                val pendingIntentWidget16Opt = PendingIntent.getActivity(
                    context, appWidgetId, intentWidget16Opt,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid16Menu, pendingIntentWidget16Opt)

                // Intent para abrir la app
                val openAppIntent = Intent(context, WidgetButtonAbrirApp::class.java)
                // Request code 0 and no extras: every instance shares one PendingIntent, which
                // works because this intent carries nothing specific to a widget.
                val pendingIntentWidget16AbrirApp = PendingIntent.getBroadcast(
                    context, 0, openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.wid16AbrirApp, pendingIntentWidget16AbrirApp)
                // Obtener datos de SharedPreferences
                val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                // Keys are a name plus appWidgetId; for widget 42 this reads "wid16Zone42". The
                // zone name defaults to "-" and is shown as is in wid16Zone.
                val nombreSeleccionado = sharedPreferences.getString("wid16Zone" + appWidgetId, "-")
                val id = sharedPreferences.getString("wid16Id" + appWidgetId, null)
                // Sin zona configurada o sin suscripción: solo se muestran los controles básicos
                if (id.isNullOrEmpty() || id == "0") {
                    // No zone configured (id null, empty or "0"): push the views as they stand,
                    // with buttons and subscription visibility but no data, and stop.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    return
                }
                if (s_activa != "1" && s_activa != "2" && s_activa != "4") {
                    // Only s_activa "1", "2" or "4" go on to load data. "0" and "3" end here with
                    // the upgrade panel showing, and any other value ends here with the menu
                    // showing and no data.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    return
                }
                // Obtener unidades y temas
                val unidad = sharedPreferences.getString("wid16Unit" + appWidgetId, "0")
                val unidadTheme = sharedPreferences.getString("wid16UnitTheme" + appWidgetId, "0")

                val unidad2 = sharedPreferences.getString("wid16Unit2" + appWidgetId, "0")
                // A null result is replaced by "{}", so every optString below falls back to its
                // default. code then becomes "", which skips the code block and leaves utc at 0.
                val jsonobject = TalrotraDbHelper.GetJsonInfo(id, context)
                val obj = JSONObject(jsonobject ?: "{}")

                // Leer coordenadas y parámetros básicos
                val code = obj.optString("code", "")
                val calendario = Calendar.getInstance()
                // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; March gives "3". Month
                // and year are only passed on to GetJsonMareas.
                val mes = (calendario.get(Calendar.MONTH) + 1).toString()
                val año = calendario.get(Calendar.YEAR).toString()

                // Hour offset from UTC. It stays 0 unless code is "1", and it feeds
                // minutosactuales below, so it decides which windows count as past.
                var utc = 0
                println("code: $code")

                // Only code "1" computes the offset and calls UsarJsonWid16; any other code goes
                // straight to the stored values.
                if ("1" == code) {
                    println("caca")
                    // Coordenadas
                    val latitud = obj.optString("latitud", "0.0")
                    // The coordinates stay strings; they are logged and passed to GetJsonTiempo,
                    // and nothing else.
                    val longitud = obj.optString("longitud", "0.0")

                    println("Latitud: $latitud")
                    println("Longitud: $longitud")

                    // Verificación de hora de verano o regular
                    val fechaActual = Funciones.obtenerFechaHoraActual()
                    val tieneHoraVerano = obj.optString("tiene_hora_verano")
                    val dst = obj.optString("dst")
                    val hora_verano = Funciones.esHoraVerano(fechaActual, tieneHoraVerano, dst)
                    var utcOffset = obj.optString("utc_offset", "0")
                    val utcMinutos = utcOffset.toIntOrNull() ?: 0
                    // utc_offset is read as whole minutes, and integer division truncates toward
                    // zero: "120" gives 2, "-330" gives -5, and a missing or non-numeric value
                    // gives 0.
                    utc = utcMinutos / 60

                    println("hora_verano: $hora_verano")

                    // Adds one hour when esHoraVerano returns true; 120 minutes plus daylight time
                    // gives utc 3.
                    if (hora_verano) {
                        utc++
                    }
                    println("utc: $utc")

                    // Obtener mareas y tiempo
                    val jsonMareas = TalrotraDbHelper.GetJsonMareas(id, mes, año, context)
                    // Both JSON strings go into UsarJsonWid16 together with the units, theme and
                    // utc. Nothing is read back from that call: the code after it reads only
                    // preferences and utc.
                    val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(id, latitud, longitud, context)

                    // Llamar a la función con JSONs listos
                    FuncionesWid16.UsarJsonWid16(
                        id,
                        nombreSeleccionado,
                        unidad,
                        unidad2,
                        unidadTheme,
                        utc,
                        jsonMareas,
                        jsonTiempo,
                        context,
                        appWidgetId
                    )

                }

                // hora is parsed with toInt to schedule the worker below. A non-numeric stored
                // value makes toInt throw.
                val hora = sharedPreferences.getString("wid16Hour" + appWidgetId, "1441")
                // These three reread keys already read into unidad, unidad2 and unidadTheme with
                // the same defaults, so each pair always holds the same value.
                val unitwid = sharedPreferences.getString("wid16Unit" + appWidgetId, "0")
                val unit2wid = sharedPreferences.getString("wid16Unit2" + appWidgetId, "0")
                val unitThemewid = sharedPreferences.getString("wid16UnitTheme" + appWidgetId, "0")

                val description = sharedPreferences.getString("wid16Description" + appWidgetId, "Valor por defecto")

                val IcoFooter2 = sharedPreferences.getString("wid16IcoFooter2" + appWidgetId, "#a97afd")
                val IcoFooter1Color = sharedPreferences.getString("wid16IcoFooter1" + appWidgetId, "0f")
                val date = sharedPreferences.getString("wid16Date" + appWidgetId, "Valor por defecto")
                val DateFooter1 = sharedPreferences.getString("wid16DateFooter1" + appWidgetId, "Valor por defecto")
                val DateFooter2 = sharedPreferences.getString("wid16DateFooter2" + appWidgetId, "Valor por defecto")
                val hour = sharedPreferences.getString("wid16Hora" + appWidgetId, "Valor por defecto")
                println("updateAppWidget nombreSeleccionado: " + nombreSeleccionado)

                // The eight window bounds are integer strings compared as numbers against
                // minutosactuales, so they must use its scale. A missing key defaults to "0",
                // which is formatted like any other time and, whenever minutosactuales is 0 or
                // more, marks that window as past.
                val hora_amanecer_azul_inicio = sharedPreferences.getString("wid16AmanecerAzulInicio" + appWidgetId, "0")
                val hora_amanecer_azul_fin = sharedPreferences.getString("wid16AmanecerAzulFin" + appWidgetId, "0")
                val hora_amanecer_dorado_inicio = sharedPreferences.getString("wid16AmanecerDoradoInicio" + appWidgetId, "0")
                val hora_amanecer_dorado_fin = sharedPreferences.getString("wid16AmanecerDoradoFin" + appWidgetId, "0")
                val hora_atardecer_dorado_inicio = sharedPreferences.getString("wid16AtardecerDoradoInicio" + appWidgetId, "0")
                val hora_atardecer_dorado_fin = sharedPreferences.getString("wid16AtardecerDoradoFin" + appWidgetId, "0")

                val hora_atardecer_azul_inicio = sharedPreferences.getString("wid16AtardecerAzulInicio" + appWidgetId, "0")
                val hora_atardecer_azul_fin = sharedPreferences.getString("wid16AtardecerAzulFin" + appWidgetId, "0")

                if (hora != null) {

                    try {
                        // Scheduling runs before any view text is set, so it happens even if
                        // formatting fails later. The three checked exceptions are rethrown as
                        // RuntimeException, still inside the outer try, so they end in its
                        // catch(Exception) and the views are not pushed.
                        WidUpdateWorker.scheduleUpdateAtSpecificTime(appWidgetId, hora.toInt(), context)
                    } catch (e: ExecutionException) {
                        throw RuntimeException(e)
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }

                // Actualizar UI con los datos obtenidos
                views.setTextViewText(R.id.wid16Zone, nombreSeleccionado)
                println("wid16Unit: " + unitwid)
                // With code other than "1", utc is 0 here, so the past-or-not comparisons use
                // offset 0.
                val minutosactuales = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                // Theme "0" forces the light text color and "1" the dark one, as the background.
                // Null or any other value follows the system night mode.
                val textColor3 = when (unitThemewid) {
                    "0" -> context.getColor(R.color.textColor3Light) // Light mode forzado
                    "1" -> context.getColor(R.color.textColor3Dark)  // Dark mode forzado
                    else -> { // sigue el tema del sistema
                        val isNightMode = (context.resources.configuration.uiMode and
                                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                                android.content.res.Configuration.UI_MODE_NIGHT_YES
                        println("isNightMode: $isNightMode")

                        if (!isNightMode) context.getColor(R.color.textColor3Light) // Light mode
                        else context.getColor(R.color.textColor3Dark) // Dark mode

                    }
                }
                // Keeps the RGB bits of textColor3 and sets alpha to 0x80, 128 of 255, the same
                // half value that past-window icons get through setAlpha 128. For example,
                // 0xFF1A1A1A becomes 0x801A1A1A. toInt keeps the bit pattern of the Long literal,
                // which gives a negative Int.
                val colorgris = (0x80000000.toInt() or (textColor3 and 0xFFFFFF))

                //DateFooter2
                val horaInicioFormateada = if (unitwid != null) {
                    // DateFooter2 must hold an integer string. Its default is not numeric, so a
                    // missing key makes toInt throw and the update stops in the outer catch with
                    // nothing pushed.
                    if (DateFooter2 != null) Funciones.convertirMinutosAFormatoHora(DateFooter2.toInt(), unitwid) else null
                } else null

                val ampmHoraInicioFormateada = if (unitwid != null) {
                    if (DateFooter2 != null) Funciones.mostrarAMPM(DateFooter2.toInt(), unitwid) else null
                } else null

                // If the two calls return "6:45" and "AM", the text is "6:45 AM": the formatted
                // time, one space, then the AM/PM part.
                val horaInicioTexto = "$horaInicioFormateada $ampmHoraInicioFormateada"
                val horaInicio = SpannableString(horaInicioTexto)
                if (horaInicioFormateada != null) {
                    // The span runs from the end of the formatted time to the end of the text. In
                    // "6:45 AM" it covers indexes 4 to 7, the space and the suffix, drawn at half
                    // size.
                    horaInicio.setSpan(RelativeSizeSpan(0.5f), horaInicioFormateada.length, horaInicioTexto.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // wid16Altura shows this header time. Its color is set later in the theme block,
                // not from textColor3.
                views.setTextViewText(R.id.wid16Altura, horaInicio)



                println("wid16Date: $date")

                if (date != null) {
                    // "0" and "3" (blue dawn and dusk) show the blue hour label, and "1" and "2"
                    // the golden hour label. Any other value leaves the text from the layout.
                    when (date) {
                        //azul
                        "0" -> views.setTextViewText(R.id.wid16Date, newcontext.getString(R.string.blue_hour))
                        //dorado
                        "1" -> views.setTextViewText(R.id.wid16Date, newcontext.getString(R.string.golden_hour))
                        "2" -> views.setTextViewText(R.id.wid16Date, newcontext.getString(R.string.golden_hour))
                        "3" -> views.setTextViewText(R.id.wid16Date, newcontext.getString(R.string.blue_hour))

                    }
                }
//amanecer azul
                val horaInicioFormateada_amanecer_azul = if (unitwid != null) {
                    // Each of the four windows repeats one pattern. Start and end are formatted as
                    // for DateFooter2 into time1..time4 and time1_2..time4_2, with the suffix at
                    // half size, and only the end time decides the dimming.
                    if (hora_amanecer_azul_inicio != null) Funciones.convertirMinutosAFormatoHora(hora_amanecer_azul_inicio.toInt(), unitwid) else null
                } else null
                val ampmHoraInicioFormateada_amanecer_azul = if (unitwid != null) {
                    if (hora_amanecer_azul_inicio != null) Funciones.mostrarAMPM(hora_amanecer_azul_inicio.toInt(), unitwid) else null
                } else null
                val horaInicioTexto_amanecer_azul = "$horaInicioFormateada_amanecer_azul $ampmHoraInicioFormateada_amanecer_azul"
                val horaInicio_amanecer_azul = SpannableString(horaInicioTexto_amanecer_azul)
                if (horaInicioFormateada_amanecer_azul != null) {
                    horaInicio_amanecer_azul.setSpan(RelativeSizeSpan(0.5f), horaInicioFormateada_amanecer_azul.length, horaInicioTexto_amanecer_azul.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time1, horaInicio_amanecer_azul)

                val horaFinFormateada_amanecer_azul = if (unitwid != null) {
                    if (hora_amanecer_azul_fin != null) Funciones.convertirMinutosAFormatoHora(hora_amanecer_azul_fin.toInt(), unitwid) else null
                } else null
                val ampmHoraFinFormateada_amanecer_azul = if (unitwid != null) {
                    if (hora_amanecer_azul_fin != null) Funciones.mostrarAMPM(hora_amanecer_azul_fin.toInt(), unitwid) else null
                } else null
                val horaFinTexto_amanecer_azul = "$horaFinFormateada_amanecer_azul $ampmHoraFinFormateada_amanecer_azul"
                val horaFin_amanecer_azul = SpannableString(horaFinTexto_amanecer_azul)

                if (horaFinFormateada_amanecer_azul != null) {
                    horaFin_amanecer_azul.setSpan(RelativeSizeSpan(0.5f), horaFinFormateada_amanecer_azul.length, horaFinTexto_amanecer_azul.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time1_2, horaFin_amanecer_azul)
                if(hora_amanecer_azul_fin != null) {
                    // A window counts as past once its end is at or before minutosactuales. End
                    // 420 with now 480 dims the icon to alpha 128 and greys both texts; end 600
                    // with now 480 restores alpha 255 and textColor3. Both branches set all three
                    // values, so nothing depends on the layout.
                    if (hora_amanecer_azul_fin.toInt() <= minutosactuales) {
                        views.setInt(R.id.image1, "setAlpha", 128)
                        views.setTextColor(R.id.time1, colorgris)
                        views.setTextColor(R.id.time1_2, colorgris)
                    } else {
                        views.setInt(R.id.image1, "setAlpha", 255)
                        views.setTextColor(R.id.time1, textColor3)
                        views.setTextColor(R.id.time1_2, textColor3)
                    }
                }
//amanecer dorado
                val horaInicioFormateada_amanecer_dorado = if (unitwid != null) {
                    // Second window, same steps as the first, bound to time2, time2_2 and image2.
                    if (hora_amanecer_dorado_inicio != null) Funciones.convertirMinutosAFormatoHora(hora_amanecer_dorado_inicio.toInt(), unitwid) else null
                } else null
                val ampmHoraInicioFormateada_amanecer_dorado = if (unitwid != null) {
                    if (hora_amanecer_dorado_inicio != null) Funciones.mostrarAMPM(hora_amanecer_dorado_inicio.toInt(), unitwid) else null
                } else null
                val horaInicioTexto_amanecer_dorado = "$horaInicioFormateada_amanecer_dorado $ampmHoraInicioFormateada_amanecer_dorado"
                val horaInicio_amanecer_dorado = SpannableString(horaInicioTexto_amanecer_dorado)
                if (horaInicioFormateada_amanecer_dorado != null) {
                    horaInicio_amanecer_dorado.setSpan(RelativeSizeSpan(0.5f), horaInicioFormateada_amanecer_dorado.length, horaInicioTexto_amanecer_dorado.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time2, horaInicio_amanecer_dorado)

                val horaFinFormateada_amanecer_dorado = if (unitwid != null) {
                    if (hora_amanecer_dorado_fin != null) Funciones.convertirMinutosAFormatoHora(hora_amanecer_dorado_fin.toInt(), unitwid) else null
                } else null
                val ampmHoraFinFormateada_amanecer_dorado = if (unitwid != null) {
                    if (hora_amanecer_dorado_fin != null) Funciones.mostrarAMPM(hora_amanecer_dorado_fin.toInt(), unitwid) else null
                } else null
                val horaFinTexto_amanecer_dorado = "$horaFinFormateada_amanecer_dorado $ampmHoraFinFormateada_amanecer_dorado"
                val horaFin_amanecer_dorado = SpannableString(horaFinTexto_amanecer_dorado)

                if (horaFinFormateada_amanecer_dorado != null) {
                    horaFin_amanecer_dorado.setSpan(RelativeSizeSpan(0.5f), horaFinFormateada_amanecer_dorado.length, horaFinTexto_amanecer_dorado.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time2_2, horaFin_amanecer_dorado)
                if(hora_amanecer_dorado_fin != null) {
                    // Same at-or-before rule as the first window: equality counts as past, so an
                    // end equal to minutosactuales is already greyed.
                    if (hora_amanecer_dorado_fin.toInt() <= minutosactuales) {

                        views.setInt(R.id.image2, "setAlpha", 128)
                        views.setTextColor(R.id.time2, colorgris)
                        views.setTextColor(R.id.time2_2, colorgris)
                    } else {
                        views.setInt(R.id.image2, "setAlpha", 255)
                        views.setTextColor(R.id.time2, textColor3)
                        views.setTextColor(R.id.time2_2, textColor3)
                    }
                }

                //atardecer dorado
                val horaInicioFormateada_atardecer_dorado = if (unitwid != null) {
                    // Third window, bound to time3, time3_2 and image3; its start and end come
                    // from the AtardecerDorado keys.
                    if (hora_atardecer_dorado_inicio != null) Funciones.convertirMinutosAFormatoHora(hora_atardecer_dorado_inicio.toInt(), unitwid) else null
                } else null
                val ampmHoraInicioFormateada_atardecer_dorado = if (unitwid != null) {
                    if (hora_atardecer_dorado_inicio != null) Funciones.mostrarAMPM(hora_atardecer_dorado_inicio.toInt(), unitwid) else null
                } else null
                val horaInicioTexto_atardecer_dorado = "$horaInicioFormateada_atardecer_dorado $ampmHoraInicioFormateada_atardecer_dorado"
                val horaInicio_atardecer_dorado = SpannableString(horaInicioTexto_atardecer_dorado)
                if (horaInicioFormateada_atardecer_dorado != null) {
                    horaInicio_atardecer_dorado.setSpan(RelativeSizeSpan(0.5f), horaInicioFormateada_atardecer_dorado.length, horaInicioTexto_atardecer_dorado.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time3, horaInicio_atardecer_dorado)

                val horaFinFormateada_atardecer_dorado = if (unitwid != null) {
                    if (hora_atardecer_dorado_fin != null) Funciones.convertirMinutosAFormatoHora(hora_atardecer_dorado_fin.toInt(), unitwid) else null
                } else null
                val ampmHoraFinFormateada_atardecer_dorado = if (unitwid != null) {
                    if (hora_atardecer_dorado_fin != null) Funciones.mostrarAMPM(hora_atardecer_dorado_fin.toInt(), unitwid) else null
                } else null
                val horaFinTexto_atardecer_dorado = "$horaFinFormateada_atardecer_dorado $ampmHoraFinFormateada_atardecer_dorado"
                val horaFin_atardecer_dorado = SpannableString(horaFinTexto_atardecer_dorado)

                if (horaFinFormateada_atardecer_dorado != null) {
                    horaFin_atardecer_dorado.setSpan(RelativeSizeSpan(0.5f), horaFinFormateada_atardecer_dorado.length, horaFinTexto_atardecer_dorado.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time3_2, horaFin_atardecer_dorado)

                if(hora_atardecer_dorado_fin != null) {

                    // Dimming again depends only on the end bound; the start time never affects
                    // the color or alpha.
                    if (hora_atardecer_dorado_fin.toInt() <= minutosactuales) {

                        views.setInt(R.id.image3, "setAlpha", 128)
                        views.setTextColor(R.id.time3, colorgris)
                        views.setTextColor(R.id.time3_2, colorgris)
                    } else {
                        views.setInt(R.id.image3, "setAlpha", 255)
                        views.setTextColor(R.id.time3, textColor3)
                        views.setTextColor(R.id.time3_2, textColor3)
                    }
                }
                //atardecer azul
                val horaInicioFormateada_atardecer_azul = if (unitwid != null) {
                    // Fourth window, bound to time4, time4_2 and image4; its start and end come
                    // from the AtardecerAzul keys.
                    if (hora_atardecer_azul_inicio != null) Funciones.convertirMinutosAFormatoHora(hora_atardecer_azul_inicio.toInt(), unitwid) else null
                } else null
                val ampmHoraInicioFormateada_atardecer_azul = if (unitwid != null) {
                    if (hora_atardecer_azul_inicio != null) Funciones.mostrarAMPM(hora_atardecer_azul_inicio.toInt(), unitwid) else null
                } else null
                val horaInicioTexto_atardecer_azul = "$horaInicioFormateada_atardecer_azul $ampmHoraInicioFormateada_atardecer_azul"
                val horaInicio_atardecer_azul = SpannableString(horaInicioTexto_atardecer_azul)
                if (horaInicioFormateada_atardecer_azul != null) {
                    horaInicio_atardecer_azul.setSpan(RelativeSizeSpan(0.5f), horaInicioFormateada_atardecer_azul.length, horaInicioTexto_atardecer_azul.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time4, horaInicio_atardecer_azul)

                val horaFinFormateada_atardecer_azul = if (unitwid != null) {
                    if (hora_atardecer_azul_fin != null) Funciones.convertirMinutosAFormatoHora(hora_atardecer_azul_fin.toInt(), unitwid) else null
                } else null
                val ampmHoraFinFormateada_atardecer_azul = if (unitwid != null) {
                    if (hora_atardecer_azul_fin != null) Funciones.mostrarAMPM(hora_atardecer_azul_fin.toInt(), unitwid) else null
                } else null
                val horaFinTexto_atardecer_azul = "$horaFinFormateada_atardecer_azul $ampmHoraFinFormateada_atardecer_azul"
                val horaFin_atardecer_azul = SpannableString(horaFinTexto_atardecer_azul)

                if (horaFinFormateada_atardecer_azul != null) {
                    horaFin_atardecer_azul.setSpan(RelativeSizeSpan(0.5f), horaFinFormateada_atardecer_azul.length, horaFinTexto_atardecer_azul.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                views.setTextViewText(R.id.time4_2, horaFin_atardecer_azul)

                if(hora_atardecer_azul_fin != null) {
                    // When the end key is null, this block is skipped and image4 and both texts
                    // keep their layout colors and alpha.
                    if (hora_atardecer_azul_fin.toInt() <= minutosactuales) {
                        views.setInt(R.id.image4, "setAlpha", 128)
                        views.setTextColor(R.id.time4, colorgris)
                        views.setTextColor(R.id.time4_2, colorgris)
                    } else {
                        views.setInt(R.id.image4, "setAlpha", 255)
                        views.setTextColor(R.id.time4, textColor3)
                        views.setTextColor(R.id.time4_2, textColor3)
                    }
                }




                println("wid16IcoFooter2: $IcoFooter2")

                // Configuración de tema
                println("wid16UnitTheme: $unitThemewid")

                // The background and the zone, label and header colors follow the same mapping as
                // textColor3: "0" light, "1" dark, anything else the system night mode. A change
                // to one mapping needs the same change in the other, or the window times won't
                // match the rest of the widget.
                when {
                    unitThemewid == "0" -> {
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                        views.setTextColor(R.id.wid16Zone, context.getColor(R.color.textColorZoneLight))
                        views.setTextColor(R.id.wid16Date, context.getColor(R.color.textColor1Light))
                        views.setTextColor(R.id.wid16Altura, context.getColor(R.color.textColor1Light))

                    }
                    unitThemewid == "1" -> {
                        views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                        views.setTextColor(R.id.wid16Zone, context.getColor(R.color.textColorZoneDark))
                        views.setTextColor(R.id.wid16Date, context.getColor(R.color.textColor1Dark))
                        views.setTextColor(R.id.wid16Altura, context.getColor(R.color.textColor1Dark))

                    }

                    // Caso: predeterminado (light o dark según el modo del sistema)
                    else -> {
                        // Night mode is read from the configuration of the original context, not
                        // newcontext; it is the same check used for textColor3, so both agree on
                        // the same pass.
                        val isNightMode = (context.resources.configuration.uiMode and
                                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                                android.content.res.Configuration.UI_MODE_NIGHT_YES
                        println("isNightMode: $isNightMode")

                        if (isNightMode) {
                            println("isNightMode")
                            views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                            views.setTextColor(R.id.wid16Zone, context.getColor(R.color.textColorZoneDark))
                            views.setTextColor(R.id.wid16Date, context.getColor(R.color.textColor1Dark))
                            views.setTextColor(R.id.wid16Altura, context.getColor(R.color.textColor1Dark))

                        } else {
                            println("isLightMode")
                            views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                            views.setTextColor(R.id.wid16Zone, context.getColor(R.color.textColorZoneLight))
                            views.setTextColor(R.id.wid16Date, context.getColor(R.color.textColor1Light))
                            views.setTextColor(R.id.wid16Altura, context.getColor(R.color.textColor1Light))

                        }
                    }
                }

                // Actualizar el widget
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: OutOfMemoryError) {
                // On OutOfMemoryError the app's cache directory is deleted recursively and the
                // views are not pushed, so the widget keeps its last state until the next update.
                println("💥 OOM en updateAppWidget - limpiando caché")
                context.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                // Every other exception, including NumberFormatException from the toInt calls and
                // the RuntimeException wrappers, is only logged; the widget keeps what it last
                // showed.
                println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
            }
        }
    }

    /**
     * Only logs and defers to the base class; no per-widget setup happens when the first instance
     * is added.
     */
    override fun onEnabled(context: Context) {
        println("onEnabled")
        super.onEnabled(context)
    }

    /**
     * Per id, the next-hour worker is scheduled before the update is launched, so the schedule is
     * set even if the background update fails later. Any of the three checked exceptions caught
     * here is rethrown unchecked, which stops the loop for the ids that remain.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val numeroWidgets = appWidgetIds.size
        println("Número de instancias del widget: $numeroWidgets")
        for (appWidgetId in appWidgetIds) {
            try {
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)
                // Returns once the coroutine is launched; the redraw finishes later on
                // Dispatchers.Default.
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
     * super.onReceive passes the standard widget actions on to onUpdate, onDeleted and onEnabled.
     * After that, any broadcast this provider receives also refreshes every current instance, so a
     * standard update action reaches each id through onUpdate and again through the loop below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("onReceive")
        super.onReceive(context, intent)

        // Obtener una instancia de AppWidgetManager usando el contexto que recibes
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // Obtener los IDs de todas las instancias de este widget
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid16Provider::class.java))

        // The ids come from getAppWidgetIds for this provider class, so the loop covers every
        // placed instance, not only the ids named in the intent.
        println("Número de instancias del widget: ${appWidgetIds.size}")

        // Actualizar cada instancia del widget
        for (appWidgetId in appWidgetIds) {
            try {
                // Unlike onUpdate, no worker is scheduled here; only the views are rebuilt.
                updateAppWidget(context, appWidgetManager!!, appWidgetId)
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
     * For each removed id, the worker is cancelled first, then every preference key with that id
     * as suffix is removed, the same keys the update reads.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidUpdateWorker.cancelPeriodicUpdate(context, appWidgetId)

            // Limpia las preferencias asociadas con el widget
            context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit().apply {
                remove("wid16Zone" + appWidgetId)
                remove("wid16Id" + appWidgetId)
                remove("wid16Hour" + appWidgetId)
                remove("wid16Unit" + appWidgetId)
                remove("wid16Unit2" + appWidgetId)
                remove("wid16UnitTheme" + appWidgetId)
                remove("wid16IcoFooter1" + appWidgetId)
                remove("wid16Description" + appWidgetId)
                remove("wid16Date" + appWidgetId)
                remove("wid16DateFooter1" + appWidgetId)
                remove("wid16DateFooter2" + appWidgetId)
                remove("wid16IcoFooter2" + appWidgetId)
                remove("wid16IcoFooter1" + appWidgetId)
                remove("wid16Hora" + appWidgetId)
                remove("wid16AmanecerAzulInicio" + appWidgetId)
                remove("wid16AmanecerAzulFin" + appWidgetId)
                remove("wid16AmanecerDoradoInicio" + appWidgetId)
                remove("wid16AmanecerDoradoFin" + appWidgetId)
                remove("wid16AtardecerDoradoInicio" + appWidgetId)
                remove("wid16AtardecerDoradoFin" + appWidgetId)
                remove("wid16AtardecerAzulInicio" + appWidgetId)
                remove("wid16AtardecerAzulFin" + appWidgetId)
                // apply writes the removals in the background and returns at once, with one editor
                // and one apply for each id.
                apply()
            }
        }
        // The base class is called after the cleanup loop has run for every id.
        super.onDeleted(context, appWidgetIds)
    }



    }
