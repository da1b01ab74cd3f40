/*
 * Renders a home-screen weather widget whose per-instance settings and cached readings live in the
 * "WidgetPrefs" shared preferences, under keys that end in the widget ID. The provider callbacks
 * pass each widget ID to updateAppWidget, which starts a coroutine that runs
 * actualizarWidgetEnSegundoPlano. That method reads the language from the database and, when the
 * stored zone record has code "1", fetches tide and weather JSON and hands it to FuncionesWid21.
 * It then reads the cached values, builds a RemoteViews with text, day or night icons, hour labels
 * and a theme, and pushes it to the AppWidgetManager as its last step. onUpdate also schedules the
 * next hourly worker run, and onDeleted cancels that worker and clears each key this file reads
 * for the removed widget.
 */
package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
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
 * The provider keeps no instance state: every refresh reads its inputs fresh from the database and
 * preferences, so a provider instance can be discarded after each broadcast.
 */
class Wid21Provider : AppWidgetProvider() {
    /**
     * The companion holds the refresh logic, so it can be called as
     * Wid21Provider.updateWidget(...) without a provider instance, and the callbacks below also
     * use it.
     */
    companion object {

        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Only forwards to updateAppWidget with the same three arguments.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        @Throws(ExecutionException::class, InterruptedException::class, IOException::class)
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Returns as soon as the coroutine is launched. The fresh scope on the Default
            // dispatcher is not tied to the broadcast receiver, so the caller cannot wait for or
            // cancel the refresh.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    actualizarWidgetEnSegundoPlano(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    // An exception that escapes the inner method is only printed, and that widget
                    // ID is left with whatever it showed before.
                    println("⚠️ Error en updateAppWidget coroutine: ${e.message}")
                }
            }
        }

        /**
         * Builds and pushes the whole widget for one ID. The steps run in this order: language,
         * click intents, an early exit when no zone is selected, the optional data refresh for
         * code "1", reading the cached preferences, icons and hour labels, theme colours, and
         * finally appWidgetManager.updateAppWidget. The push is the last statement inside the try,
         * so an early return or an exception on the way leaves the widget unchanged.
         */
        suspend fun actualizarWidgetEnSegundoPlano(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
            println("updateAppWidget 1")
            // The database helper is created on every refresh. Its first config row supplies the
            // language.
            val db = TalrotraDbHelper(context)
            val tconfig = db.getAllTconfig()
            // If getAllTconfig returns an empty list, indexing [0] throws
            // IndexOutOfBoundsException. The catch at the end then swallows it, and the widget is
            // not refreshed until a config row exists.
            val primerRegistro = tconfig[0]
            val idioma: String
            idioma = primerRegistro.get("idioma").toString()
            // Contexto con el idioma configurado, usado para textos y recursos del layout
            val contextIdioma = Funciones.updateLocale(context, idioma)


            // The setters below only record actions on this RemoteViews. The launcher applies them
            // when the object is pushed at the end, so nothing on screen changes before that.
            val views = RemoteViews(contextIdioma.packageName, R.layout.wid21_layout)
            // Hides the overlay explicitly on every full refresh, so a pushed update always shows
            // the widget content.
            views.setViewVisibility(R.id.overlay_layout21, View.GONE)

            // Configurar el PendingIntent del menú del widget
            val intentZona = Intent(context, WidgetOptionsActivity::class.java)
            // Carries the widget ID so the opened activity receives the ID of the tapped instance.
            intentZona.putExtra("appWidgetId", appWidgetId)
            intentZona.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // The widget ID is used as the request code. PendingIntents are matched by request
            // code and Intent equality, and extras do not count toward that equality. With
            // FLAG_UPDATE_CURRENT and a shared code, the last refreshed instance would overwrite
            // the appWidgetId extra for every instance.
            val pendingIntentZona = PendingIntent.getActivity(
                context,
                appWidgetId,
                intentZona,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.wid21Menu, pendingIntentZona)

            val intentButtonAbrirApp = Intent(context, WidgetButtonAbrirApp::class.java)
            // Request code 0 is shared by every instance. That works because this intent carries
            // no extras, so all widgets can point at the same broadcast.
            val pendingIntentButtonAbrirApp = PendingIntent.getBroadcast(
                context,
                0,
                intentButtonAbrirApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.wid21AbrirApp, pendingIntentButtonAbrirApp)


            // All per-widget keys are the key name followed by the widget ID, e.g. "wid21Zone"
            // plus 7 gives "wid21Zone7".
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // The zone name falls back to "-", but the zone ID has no default. Only a stored ID
            // lets the refresh continue.
            val nombreSeleccionado = prefs.getString("wid21Zone$appWidgetId", "-")
            val idSeleccionado = prefs.getString("wid21Id$appWidgetId",null)

            // A missing, empty or "0" zone ID returns before the push, so none of the views set
            // above reach the screen. A widget whose configuration has not yet stored wid21Id
            // keeps its initial layout.
            if (idSeleccionado.isNullOrEmpty() || idSeleccionado.equals("0")) {
                return
            }

            // unit1, unit2 and unitTheme are only passed to UsarJsonWid21. The same three keys are
            // read again later as valor, valor2 and valor3 for the local formatting.
            val unit1 = prefs.getString("wid21Unit$appWidgetId", "0")
            val unit2 = prefs.getString("wid21Unit2$appWidgetId", "0")

            val unitTheme = prefs.getString("wid21UnitTheme$appWidgetId", "0")
            // When GetJsonInfo returns null, the "{}" fallback gives an empty code, so the refresh
            // branch is skipped. Malformed JSON makes JSONObject throw, which the outer catch
            // swallows, and no update is pushed.
            val stringjsonInfo = TalrotraDbHelper.GetJsonInfo(idSeleccionado, context)

            val json = JSONObject(stringjsonInfo ?: "{}")
            val codeString = json.optString("code", "")

            // The current month and year are only passed to GetJsonMareas below.
            val calendar = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so 1 is added: March gives 2 + 1 = "3".
            val mes = (calendar.get(Calendar.MONTH) + 1).toString()
            val ano = calendar.get(Calendar.YEAR).toString()

            println("code: $codeString")
            // Stays 0 unless the code "1" branch runs. For other zones, the current-icon day/night
            // check then uses an offset of 0.
            var utcoffset=0
            // Only a zone whose code is exactly "1" fetches fresh tide and weather JSON. Every
            // other code redraws from the values already cached in preferences.
            if( "1"==codeString ) {
                println("caca")
                // optString with a default never returns null, so absent coordinates become "0.0"
                // and the !! operators on the GetJsonTiempo line cannot throw.
                val latitud = json.optString("latitud", "0.0")
                val longitud = json.optString("longitud", "0.0")
                println("Latitud: $latitud")
                println("Longitud: $longitud")

                val horaGMTArray =  com.talrotra.app.Funciones.obtenerFechaHoraActual()
                // The boolean result only decides whether one hour is added to the offset below.
                var hora_verano = com.talrotra.app.Funciones.esHoraVerano(
                    horaGMTArray,
                    json.optString("tiene_hora_verano"),
                    json.optString("dst")
                )
                var utcStringOffset = json.optString("utc_offset", "0")
                // A non-numeric or missing utc_offset becomes 0 through toIntOrNull, instead of
                // throwing.
                var utcIntOffset = utcStringOffset.toIntOrNull()?:0
                // Integer division by 60 keeps whole hours only: "120" gives 2, and "330" gives 5
                // with the half hour dropped.
                var utc = utcIntOffset/60

                println("hora_verano: $hora_verano")
                // With daylight saving reported, one hour is added, e.g. "60" becomes 1 + 1 = 2.
                if(hora_verano){
                    utc++
                }
                println("utc: $utc")

                // Copied out of the branch so the current-icon check after it can use the adjusted
                // offset.
                utcoffset = utc

                val jsonmareas      = TalrotraDbHelper.GetJsonMareas(idSeleccionado, mes, ano, context)
                val jsontiempo      =TalrotraDbHelper.GetJsonTiempo(idSeleccionado, latitud!!, longitud!!, context)
                // Called before the preference reads below, so any value it stores under these
                // keys is used in this same pass.
                FuncionesWid21.    UsarJsonWid21(idSeleccionado,
                    nombreSeleccionado,
                    unit1,
                    unit2,
                    unitTheme,
                    utc,
                    jsonmareas, jsontiempo, context, appWidgetManager, appWidgetId)
            }

            // When a key was never written, defaults like "Valor por defecto" are displayed as
            // they are, e.g. the current temperature shows "Valor por defecto°".
            val  temperaturaActualNum= prefs.getString("wid21Meter$appWidgetId", "Valor por defecto")


            val valor: String? = prefs.getString("wid21Unit$appWidgetId", "0")
            val valor2: String? = prefs.getString("wid21Unit2$appWidgetId", "0")
            val valor3: String? = prefs.getString("wid21UnitTheme$appWidgetId", "0")

            val descriptionTemperatura = prefs.getString("wid21Description$appWidgetId", "Valor por defecto")
            val wid21IcoFooter2 = prefs.getString("wid21IcoFooter2$appWidgetId", "#a97afd")
            // The weather code stored here feeds both the description text and the drawable name
            // of the current icon.
            val ic_weather = prefs.getString("wid21IcoFooter1$appWidgetId", "0f")
            val temperaturaMin = prefs.getString("wid21DateFooter1$appWidgetId", "Valor por defecto")
            val temperaturaMax = prefs.getString("wid21DateFooter2$appWidgetId", "Valor por defecto")

            val ultimaActualizacion = prefs.getString("wid21Hora$appWidgetId", "Valor por defecto")


            // The six forecast slots each have an icon code, a temperature and an hour, all stored
            // under numbered keys from _1 to _6.
            val temperaturaIco_1= prefs.getString("wid21IcoTiempo_1$appWidgetId","-")
            val temperaturaIco_2= prefs.getString("wid21IcoTiempo_2$appWidgetId","-")
            val temperaturaIco_3= prefs.getString("wid21IcoTiempo_3$appWidgetId","-")
            val temperaturaIco_4= prefs.getString("wid21IcoTiempo_4$appWidgetId","-")
            val temperaturaIco_5= prefs.getString("wid21IcoTiempo_5$appWidgetId","-")
            val temperaturaIco_6= prefs.getString("wid21IcoTiempo_6$appWidgetId","-")

            val temperatura_1= prefs.getString("wid21Temperatura_1$appWidgetId","-")
            val temperatura_2= prefs.getString("wid21Temperatura_2$appWidgetId","-")
            val temperatura_3= prefs.getString("wid21Temperatura_3$appWidgetId","-")
            val temperatura_4= prefs.getString("wid21Temperatura_4$appWidgetId","-")
            val temperatura_5= prefs.getString("wid21Temperatura_5$appWidgetId","-")
            val temperatura_6= prefs.getString("wid21Temperatura_6$appWidgetId","-")

            // The hours default to 1 through 6, so the toInt calls below get numbers when keys are
            // missing. A stored non-numeric hour makes toInt throw, and the outer catch then skips
            // the whole update.
            val hora_1= prefs.getString("wid21NumHora_1$appWidgetId","1")
            val hora_2= prefs.getString("wid21NumHora_2$appWidgetId","2")
            val hora_3= prefs.getString("wid21NumHora_3$appWidgetId","3")
            val hora_4= prefs.getString("wid21NumHora_4$appWidgetId","4")
            val hora_5= prefs.getString("wid21NumHora_5$appWidgetId","5")
            val hora_6= prefs.getString("wid21NumHora_6$appWidgetId","6")

            // Sunrise and sunset are compared with minutes of the day, so they must parse as
            // integers. Their "0" defaults make every check choose night: with puestaSol 0, any
            // minute m gives m + 1 > 0.
            val salidaSol = prefs.getString("wid21SalidaSol$appWidgetId", "0")
            val puestaSol = prefs.getString("wid21PuestaSol$appWidgetId", "0")

            println("updateAppWidget nombreSeleccionado: $nombreSeleccionado")
            views.setTextViewText(R.id.wid21Zone, nombreSeleccionado)



            views.setTextViewText(R.id.wid21TemperaturaActual, "$temperaturaActualNum°")
            // These labels come from contextIdioma, so they follow the configured language rather
            // than the device locale.
            views.setTextViewText(R.id.wid21DateFooter1,contextIdioma.getString(R.string.temp_min)+" "+ "$temperaturaMin°")
            views.setTextViewText(R.id.wid21DateFooter2,contextIdioma.getString(R.string.temp_max)+" "+ "$temperaturaMax°")
            // The description is resolved through the language context from the same code that
            // names the current icon.
            views.setTextViewText(R.id.wid21Description, com.talrotra.app.Funciones.obtenerEstadoTiempo(ic_weather, contextIdioma))

            //mostrar hora local con el desplazamiento horario

            val minutosLocales = com.talrotra.app.Funciones.obtenerMinutosConDesplazamientoUTC(utcoffset)
            println("wid21IcoFooter1: ${ic_weather}")
            // The day-variant drawable name is built from the code, e.g. code 3 gives
            // "ic_weather_3". The night variant only adds "night_" after "ic_weather_".
            val pronostico = "ic_weather_${ic_weather}"

            // Night is chosen when the local minute is before sunrise, or at or after sunset,
            // since m + 1 > puesta means m ≥ puesta. With sunrise 420 and sunset 1260, minute 419
            // gives night, 420 and 1259 give day, and 1260 gives night.
            val pronosticoAjustado = if (
                salidaSol != null && puestaSol != null &&
                (minutosLocales < salidaSol.toInt() || minutosLocales + 1 > puestaSol.toInt())
            )
                "ic_weather_night_${ic_weather}"
            else
                pronostico

            // getIdentifier returns 0 when no drawable has the name, for example a night variant
            // that does not exist for some code. The branch below then falls back to
            // ic_weather_100.
            val iconId = context.resources.getIdentifier(
                pronosticoAjustado,
                "drawable",
                context.packageName
            )

            // Cargar el icono correcto en el widget
            if (iconId != 0) {
                // The found drawable replaces the current-weather image.
                views.setImageViewResource(R.id.wid21IcoFooter1, iconId)
            } else {
                views.setImageViewResource(R.id.wid21IcoFooter1, R.drawable.ic_weather_100)
            }
//fin mostrar hora local con el desplazamiento horario

            // Asignar las temperaturas a los TextView correspondientes
            views.setTextViewText(R.id.temperatura1, "$temperatura_1°")
            // Each slot temperature gets a degree sign. A missing value shows "-°".
            views.setTextViewText(R.id.temperatura2, "$temperatura_2°")
            views.setTextViewText(R.id.temperatura3, "$temperatura_3°")
            views.setTextViewText(R.id.temperatura4, "$temperatura_4°")
            views.setTextViewText(R.id.temperatura5, "$temperatura_5°")
            views.setTextViewText(R.id.temperatura6, "$temperatura_6°")


            // This block repeats for slots 1 to 6. When valor2 is "0", hours above 12 are reduced
            // by 12: 15 becomes 3, while 12 and 0 stay as they are. mostrarHorasAMPM receives the
            // unreduced stored hour, so it sees the 24-hour value.
            var horario_1:Int?
            var horaValue_1: Int? = hora_1?.toInt()
            // A null hour counts as 0 here, so the !! on the next line only runs when the value is
            // present and above 12.
            if (valor2 == "0" &&(horaValue_1 ?: 0) > 12) {
                horaValue_1 = horaValue_1!! - 12
            }
            // Obtener el período AM/PM según la unidad horaria
            val unitPeriod_1 = if (valor2 != null && hora_1 != null) com.talrotra.app.Funciones.mostrarHorasAMPM(hora_1.toInt(), valor2) else null
            // Asignar el valor ajustado al campo correspondiente
            horario_1 = horaValue_1
            // The label is the shown hour, a space, then the period text from mostrarHorasAMPM,
            // e.g. hour 3 with period text P gives "3 P".
            var horaFormateada_1 = "${horario_1} $unitPeriod_1"
            val horaFormateadaSpannable_1 = android.text.SpannableString(horaFormateada_1)
            // The start index is the digit count of the shown hour, so the span begins right after
            // the number. For "3 P" it covers indices 1 to 3, and for "11 P" indices 2 to 4.
            val startIndex_1 = horario_1?.toString()?.length
            val endIndex_1 = horaFormateada_1.length


            // The span shrinks the space and period to half size. A null hour skips the span, so
            // the !! on startIndex_1 is only evaluated when that index exists.
            horario_1?.let { horaFormateadaSpannable_1.setSpan(RelativeSizeSpan(0.5f), startIndex_1!!, endIndex_1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }


            var horario_2:Int?
            var horaValue_2: Int? = hora_2?.toInt()
            // Same 12-hour reduction as slot 1, e.g. a stored 23 shows as 11.
            if (valor2 == "0" && (horaValue_2 ?: 0) > 12) {
                horaValue_2 = horaValue_2!! - 12
            }
            val unitPeriod_2 = if (valor2 != null && hora_2 != null) com.talrotra.app.Funciones.mostrarHorasAMPM(hora_2.toInt()!!, valor2) else null
            horario_2 = horaValue_2
            var horaFormateada_2 = "${horario_2} $unitPeriod_2"
            // Slot 2's spannable has no numeric suffix, and the time2 assignment below uses that
            // name.
            val horaFormateadaSpannable = android.text.SpannableString(horaFormateada_2)
            val startIndex_2 = horario_2?.toString()?.length
            val endIndex_2 = horaFormateada_2.length
            horario_2?.let { horaFormateadaSpannable.setSpan(RelativeSizeSpan(0.5f), startIndex_2!!, endIndex_2, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }


            // Slot 3 follows the same reduction, period and span rules as slot 1.
            var horario_3:Int?
            var horaValue_3: Int? = hora_3?.toInt()
            if (valor2 == "0" && (horaValue_3 ?: 0) > 12) {
                horaValue_3 = horaValue_3!! - 12
            }
            val unitPeriod_3 = if (valor2 != null && hora_3 != null) com.talrotra.app.Funciones.mostrarHorasAMPM(hora_3.toInt()!!, valor2) else null
            horario_3 = horaValue_3
            var horaFormateada_3 = "${horario_3} $unitPeriod_3"
            val horaFormateadaSpannable_3 = android.text.SpannableString(horaFormateada_3)
            val startIndex_3 = horario_3?.toString()?.length
            val endIndex_3 = horaFormateada_3.length
            horario_3?.let { horaFormateadaSpannable_3.setSpan(RelativeSizeSpan(0.5f), startIndex_3!!, endIndex_3, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }




            // Slot 4 follows the same reduction, period and span rules as slot 1.
            var horario_4:Int?
            var horaValue_4: Int? = hora_4?.toInt()
            if (valor2 == "0" && (horaValue_4 ?: 0) > 12) {
                horaValue_4 = horaValue_4!! - 12
            }
            val unitPeriod_4 = if (valor2 != null && hora_4 != null) com.talrotra.app.Funciones.mostrarHorasAMPM(hora_4.toInt()!!, valor2) else null
            horario_4 = horaValue_4
            var horaFormateada_4 = "${horario_4} $unitPeriod_4"
            val horaFormateadaSpannable_4 = android.text.SpannableString(horaFormateada_4)
            val startIndex_4 = horario_4?.toString()?.length
            val endIndex_4 = horaFormateada_4.length
            horario_4?.let { horaFormateadaSpannable_4.setSpan(RelativeSizeSpan(0.5f), startIndex_4!!, endIndex_4, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }




            // Slot 5 follows the same reduction, period and span rules as slot 1.
            var horario_5:Int?
            var horaValue_5: Int? = hora_5?.toInt()
            if (valor2 == "0" && (horaValue_5 ?: 0) > 12) {
                horaValue_5 = horaValue_5!! - 12
            }
            val unitPeriod_5 = if (valor2 != null && hora_5 != null) com.talrotra.app.Funciones.mostrarHorasAMPM(hora_5.toInt()!!, valor2) else null
            horario_5 = horaValue_5
            var horaFormateada_5 = "${horario_5} $unitPeriod_5"
            val horaFormateadaSpannable_5 = android.text.SpannableString(horaFormateada_5)
            val startIndex_5 = horario_5?.toString()?.length
            val endIndex_5 = horaFormateada_5.length
            horario_5?.let { horaFormateadaSpannable_5.setSpan(RelativeSizeSpan(0.5f), startIndex_5!!, endIndex_5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }








            // Slot 6 follows the same reduction and period rules; only the span size differs.
            var horario_6:Int?
            var horaValue_6: Int? = hora_6?.toInt()
            if (valor2 == "0" && (horaValue_6 ?: 0) > 12) {
                horaValue_6 = horaValue_6!! - 12
            }
            val unitPeriod_6 = if (valor2 != null && hora_6 != null) com.talrotra.app.Funciones.mostrarHorasAMPM(hora_6.toInt()!!, valor2) else null
            horario_6 = horaValue_6
            var horaFormateada_6 = "${horario_6} $unitPeriod_6"
            val horaFormateadaSpannable_6 = android.text.SpannableString(horaFormateada_6)
            val startIndex_6 = horario_6?.toString()?.length
            val endIndex_6 = horaFormateada_6.length
            // Slot 6 scales its period by 0.6 instead of 0.5, so that text is slightly larger than
            // in slots 1 to 5.
            horario_6?.let { horaFormateadaSpannable_6.setSpan(RelativeSizeSpan(0.6f), startIndex_6!!, endIndex_6, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }



            // Asignar el combinado al TextView
            views.setTextViewText(R.id.time1, horaFormateadaSpannable_1)
            // A RemoteViews text setter accepts a CharSequence, so the relative-size spans reach
            // the launcher along with the text.
            views.setTextViewText(R.id.time2, horaFormateadaSpannable)
            views.setTextViewText(R.id.time3, horaFormateadaSpannable_3)
            views.setTextViewText(R.id.time4, horaFormateadaSpannable_4)
            views.setTextViewText(R.id.time5, horaFormateadaSpannable_5)
            views.setTextViewText(R.id.time6, horaFormateadaSpannable_6)



            // The slots are handled from 6 down to 1. Each one only touches its own image view, so
            // the order has no effect on the result.
            var pronostico6 = "ic_weather_${temperaturaIco_6}"
            // Each forecast slot is converted to minutes as hour × 60 (7 becomes 420) and checked
            // against the same sunrise/sunset rule as the current icon. The comparison uses the
            // stored 24-hour hour, not the 12-hour value shown on screen.
            if (
                salidaSol != null && puestaSol != null
                && hora_6 != null
                && ((hora_6.toInt() * 60) < salidaSol.toInt() || ((hora_6.toInt() * 60) + 1) > puestaSol.toInt())
            ) {
                // Worked boundary with sunrise 450 and sunset 1230: hour 7 gives 420 < 450, night;
                // hour 20 gives 1201, which is not above 1230, day; hour 21 gives 1261 > 1230,
                // night.
                pronostico6 = "ic_weather_night_${temperaturaIco_6}"
            }

            // As with the current icon, an unknown name resolves to 0.
            val iconId6 = context.resources.getIdentifier(pronostico6, "drawable", context.packageName)

            // Cargar el icono correspondiente
            if (iconId6 != 0) {
                views.setImageViewResource(R.id.image6, iconId6)
            } else {
                // Shows ic_weather_100 when neither the chosen day nor night variant exists.
                views.setImageViewResource(R.id.image6, R.drawable.ic_weather_100)
            }

            // Condiciones para temperaturaIco_5 según horario_5
            var pronostico5 = "ic_weather_${temperaturaIco_5}"
            // Slot 5 uses the same hour × 60 rule as slot 6.
            if (
                salidaSol != null && puestaSol != null
                && hora_5 != null
                && ((hora_5.toInt() * 60) < salidaSol.toInt() || ((hora_5.toInt() * 60) + 1) > puestaSol.toInt())
            ) {
                pronostico5 = "ic_weather_night_${temperaturaIco_5}"
            }


            val iconId5 = context.resources.getIdentifier(pronostico5, "drawable", context.packageName)

            // Cargar el icono correspondiente
            if (iconId5 != 0) {
                views.setImageViewResource(R.id.image5, iconId5)
            } else {
                views.setImageViewResource(R.id.image5, R.drawable.ic_weather_100)
            }

            // Condiciones para temperaturaIco_4 según horario_4
            var pronostico4 = "ic_weather_${temperaturaIco_4}"
            if (
                salidaSol != null && puestaSol != null
                && hora_4 != null
                && ((hora_4.toInt() * 60) < salidaSol.toInt() || ((hora_4.toInt() * 60) + 1) > puestaSol.toInt())
            ) {
                pronostico4 = "ic_weather_night_${temperaturaIco_4}"
            }

            val iconId4 = context.resources.getIdentifier(pronostico4, "drawable", context.packageName)

            // Cargar el icono correspondiente
            if (iconId4 != 0) {
                views.setImageViewResource(R.id.image4, iconId4)
            } else {
                views.setImageViewResource(R.id.image4, R.drawable.ic_weather_100)
            }

            // Condiciones para temperaturaIco_3 según horario_3
            var pronostico3 = "ic_weather_${temperaturaIco_3}"
            if (
                salidaSol != null && puestaSol != null
                && hora_3 != null
                && ((hora_3.toInt() * 60) < salidaSol.toInt() || ((hora_3.toInt() * 60) + 1) > puestaSol.toInt())
            ) {
                pronostico3 = "ic_weather_night_${temperaturaIco_3}"
            }

            val iconId3 = context.resources.getIdentifier(pronostico3, "drawable", context.packageName)

            // Cargar el icono correspondiente
            if (iconId3 != 0) {
                views.setImageViewResource(R.id.image3, iconId3)
            } else {
                views.setImageViewResource(R.id.image3, R.drawable.ic_weather_100)
            }

            // Condiciones para temperaturaIco_2 según horario_2
            var pronostico2 = "ic_weather_${temperaturaIco_2}"
            if (
                salidaSol != null && puestaSol != null
                && hora_2 != null
                && ((hora_2.toInt() * 60) < salidaSol.toInt() || ((hora_2.toInt() * 60) + 1) > puestaSol.toInt())
            ) {
                pronostico2 = "ic_weather_night_${temperaturaIco_2}"
            }

            val iconId2 = context.resources.getIdentifier(pronostico2, "drawable", context.packageName)

            // Cargar el icono correspondiente
            if (iconId2 != 0) {
                views.setImageViewResource(R.id.image2, iconId2)
            } else {
                views.setImageViewResource(R.id.image2, R.drawable.ic_weather_100)
            }

            // Condiciones para temperaturaIco_1 según horario_1
            var pronostico1 = "ic_weather_${temperaturaIco_1}"
            if (
                salidaSol != null && puestaSol != null
                && hora_1 != null
                && ((hora_1.toInt() * 60) < salidaSol.toInt() || ((hora_1.toInt() * 60) + 1) > puestaSol.toInt())
            ) {
                pronostico1 = "ic_weather_night_${temperaturaIco_1}"
            }

            val iconId1 = context.resources.getIdentifier(pronostico1, "drawable", context.packageName)

            // Cargar el icono correspondiente
            if (iconId1 != 0) {
                views.setImageViewResource(R.id.image1, iconId1)
            } else {
                views.setImageViewResource(R.id.image1, R.drawable.ic_weather_100)
            }







            //fondo
            println("wid21UnitTheme: $valor3")
            // The theme setting "0" means light and "1" means dark. Since the key defaults to "0",
            // a widget with no stored theme is light, and only other stored values follow the
            // system mode.
            if (valor3=="0") {
                views.setInt(
                    R.id.widget_background,
                    "setBackgroundResource",
                    R.drawable.widget_background_light
                )
                // The colours are read from context rather than contextIdioma. The footer dates
                // share the colour group of the slot temperatures.
                views.setTextColor(R.id.wid21Zone, context.getColor(R.color.textColorZoneLight))
                views.setTextColor(R.id.wid21TemperaturaActual, context.getColor(R.color.textColor1Light))
                views.setTextColor(R.id.wid21Description, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Light))
                views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.temperatura5, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.temperatura6, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.wid21DateFooter1, context.getColor(R.color.textColor3Light))
                views.setTextColor(R.id.wid21DateFooter2, context.getColor(R.color.textColor3Light))
            } else if (valor3=="1") {
                // The dark branch sets the same views as the light branch, in the same order, with
                // the Dark colour variants.
                views.setInt(
                    R.id.widget_background,
                    "setBackgroundResource",
                    R.drawable.widget_background_dark
                )

                views.setTextColor(R.id.wid21Zone, context.getColor(R.color.textColorZoneDark))
                views.setTextColor(R.id.wid21TemperaturaActual, context.getColor(R.color.textColor1Dark))
                views.setTextColor(R.id.wid21Description, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Dark))
                views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.temperatura5, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.temperatura6, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.wid21DateFooter1, context.getColor(R.color.textColor3Dark))
                views.setTextColor(R.id.wid21DateFooter2, context.getColor(R.color.textColor3Dark))
            }else{
                // Verificar el modo actual (día o noche)
                val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                // Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode falls to the
                // light branch. The mode is sampled during the refresh, so the widget restyles
                // only at its next refresh after the system switches.
                val isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES

                println("isNightMode: $isNightMode")
                // The system-dark case uses the same background and colours as an explicit "1"
                // setting.
                if (isNightMode) {
                    println("isNightMode")
                    // Sistema está en modo oscuro
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_dark)
                    views.setTextColor(R.id.wid21Zone, context.getColor(R.color.textColorZoneDark))
                    views.setTextColor(R.id.wid21TemperaturaActual, context.getColor(R.color.textColor1Dark))
                    views.setTextColor(R.id.wid21Description, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Dark))
                    views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.temperatura5, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.temperatura6, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.wid21DateFooter1, context.getColor(R.color.textColor3Dark))
                    views.setTextColor(R.id.wid21DateFooter2, context.getColor(R.color.textColor3Dark))
                } else {
                    println("isLightMode")
                    // Sistema está en modo claro
                    views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background_light)
                    views.setTextColor(R.id.wid21Zone, context.getColor(R.color.textColorZoneLight))
                    views.setTextColor(R.id.wid21TemperaturaActual, context.getColor(R.color.textColor1Light))
                    views.setTextColor(R.id.wid21Description, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time1, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time2, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time3, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time4, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time5, context.getColor(R.color.textColor2Light))
                    views.setTextColor(R.id.time6, context.getColor(R.color.textColor2Light))

                    views.setTextColor(R.id.temperatura1, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.temperatura2, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.temperatura3, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.temperatura4, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.temperatura5, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.temperatura6, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.wid21DateFooter1, context.getColor(R.color.textColor3Light))
                    views.setTextColor(R.id.wid21DateFooter2, context.getColor(R.color.textColor3Light))

                }
            }
            //fin fondo

            appWidgetManager.updateAppWidget(appWidgetId, views)

        }catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The app
            // cache directory is emptied, and this refresh pushes nothing.
            println("💥 OOM en updateAppWidget - limpiando caché")
            context.cacheDir.deleteRecursively()
        } catch (e: Exception) {
            // Any other failure is only printed. The widget keeps its previous content until a
            // later refresh succeeds.
            println("⚠️ Error inesperado en updateAppWidget: ${e.message}")
        }
        }
    }

    /**
     * Only logs. Hourly scheduling happens per widget in onUpdate, not here.
     */
    override fun onEnabled(context: Context) {
           println("onEnabled")
        super.onEnabled(context)

    }

    /**
     * For each ID, the next-hour work is scheduled before the refresh is launched. updateAppWidget
     * returns at once, so the loop never waits for the data fetch.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
           println("onUpdate")
        println("Número de instancias del widget: ${appWidgetIds.size}")
        // An empty ID array does nothing, so no work is scheduled.
        for (appWidgetId in appWidgetIds) {
               println("onUpdate appWidgetId: $appWidgetId")

            try {
                // Programar siguiente actualización a la próxima hora
                WidUpdateWorker.scheduleUpdateAtNextHour(context, appWidgetId)

                // Actualizar widget
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: ExecutionException) {
                // The checked exceptions are rethrown unchecked. A throw leaves the remaining IDs
                // in the loop unprocessed.
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }

        }
    }

    /**
     * super.onReceive dispatches the standard widget actions to onUpdate, onDeleted and onEnabled.
     * Afterwards, every broadcast, whatever its action, refreshes all instances of this provider.
     * An update broadcast therefore launches two refreshes per widget: one through onUpdate and
     * one here.
     */
    override fun onReceive(context: Context, intent: Intent) {
           println("onReceive")
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Lists every placed instance of this provider, not just the IDs in the intent.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wid21Provider::class.java))
           println("Número de instancias del widget: ${appWidgetIds.size}")
        for (appWidgetId in appWidgetIds) {
               println("onReceive widgetId: $appWidgetId")
            try {
                // Each refresh runs in its own launched coroutine, so the instances update
                // independently and in no guaranteed order.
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
     * Cleans up each removed instance: its scheduled work is cancelled and its preference keys are
     * cleared. A new per-widget key read in actualizarWidgetEnSegundoPlano needs a matching remove
     * here.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            // Cancels the work scheduled for this ID in onUpdate, so no further hourly refreshes
            // target the removed widget.
            WidUpdateWorker.cancelPeriodicUpdate(context, widgetId)
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Removing a key that was never written has no effect, so partly configured widgets
            // are cleared without error.
            editor.remove("wid21Zone$widgetId")
            editor.remove("wid21Id$widgetId")
            editor.remove("wid21Meter$widgetId")
            editor.remove("wid21Unit$widgetId")
            editor.remove("wid21Unit2$widgetId")
            editor.remove("wid21UnitTheme$widgetId")
            editor.remove("wid21IcoFooter1$widgetId")
            editor.remove("wid21Description" + widgetId)
            editor.remove("wid21DateFooter1" + widgetId)
            editor.remove("wid21DateFooter2" + widgetId)
            editor.remove("wid21IcoFooter2" + widgetId)
            editor.remove("wid21IcoFooter1" + widgetId)
            editor.remove("wid21Hora" + widgetId)

            // Iconos del tiempo de cada hora
            editor.remove("wid21IcoTiempo_1" + widgetId)
            editor.remove("wid21IcoTiempo_2" + widgetId)
            editor.remove("wid21IcoTiempo_3" + widgetId)
            editor.remove("wid21IcoTiempo_4" + widgetId)
            editor.remove("wid21IcoTiempo_5" + widgetId)
            editor.remove("wid21IcoTiempo_6" + widgetId)

            //Temperatura
            editor.remove("wid21Temperatura_1" + widgetId)
            editor.remove("wid21Temperatura_2" + widgetId)
            editor.remove("wid21Temperatura_3" + widgetId)
            editor.remove("wid21Temperatura_4" + widgetId)
            editor.remove("wid21Temperatura_5" + widgetId)
            editor.remove("wid21Temperatura_6" + widgetId)

            //Horas
            editor.remove("wid21NumHora_1" + widgetId)
            editor.remove("wid21NumHora_2" + widgetId)
            editor.remove("wid21NumHora_3" + widgetId)
            editor.remove("wid21NumHora_4" + widgetId)
            editor.remove("wid21NumHora_5" + widgetId)
            editor.remove("wid21NumHora_6" + widgetId)

            editor.remove("wid21SalidaSol" + widgetId)
            editor.remove("wid21PuestaSol" + widgetId)

            // apply commits the removals in memory at once and writes them to disk in the
            // background, once per removed widget.
            editor.apply()
        }
           // The superclass call comes after the per-widget cleanup.
           super.onDeleted(context, appWidgetIds)
    }
}
