/*
 * Reads a weather JSON string for one widget instance, picks today's entry and the hourly slot for
 * the current hour on the given UTC offset, and stores the air-quality index, dew point and
 * display settings in the WidgetPrefs shared preferences. Every key is suffixed with the widget
 * id. Nothing is stored when parsing fails or the weather list is missing or empty, and afterwards
 * the parsed data1 is dropped.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

object FuncionesWid12{

    fun UsarJsonWid12(id: String?, nombreSeleccionado: String?, unidad: String?, unidad2: String?, unidadTheme: String?, utc: Int, jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId:Int) {
    println("Funciones.UsarJsonwid12")
    println("Funciones.UsarJsonwid12  appWidgetId:"+appWidgetId)
    println("Funciones.UsarJsonwid12  unidad:"+unidad)

    println(id)
    println(nombreSeleccionado)
    val gson = Gson()
    val jsonTiempo: JsonTiempo
    try {
        jsonTiempo = gson.fromJson(jsonData, JsonTiempo::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        return
    }
    // Today's date on the utc offset's clock must equal a weather date in "yyyy-MM-dd" form.
    val fechaHoy = Funciones.obtenerFechaConDesplazamientoUTC(utc)
    var hora: String = ""
    var rocio: String?= null; var txtEpaIndex: String?= null
    if (jsonTiempo.data1?.weather != null && jsonTiempo.data1?.weather!!.isNotEmpty()) {
        println("Número de elementos en 'weather': ${jsonTiempo.data1?.weather!!.size}")
        for ((index, fecha) in jsonTiempo.data1?.weather!!.withIndex()) {
            if (fecha.date != null && fecha.date == fechaHoy) {
                println("La fecha coincide con el día actual en la posición: $index")
                // The current hour on the offset clock is used directly as the index into that
                // day's hourly list, so at 14:xx slot 14 is read; the lookup needs the list to
                // hold an element at that index.
                val position = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                val tiempoActual = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                hora = Funciones.obtenerHoraDesdeMinutos(tiempoActual)
                if (!fecha.hourly.isNullOrEmpty()) {
                    txtEpaIndex = fecha?.hourly?.get(position)?.air_quality?.epa_index
                    rocio = fecha?.hourly?.get(position)?.dewPointF
                }
                // Only the first day equal to today is used.
                break
            }
        }
        // Preferences are written even when no day matched; then air and dew point are stored as
        // null and hora stays empty.
        val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        println("nombreSeleccionado': $nombreSeleccionado")
        with(sharedPref.edit()) {
            putString("wid12Zone"+appWidgetId, nombreSeleccionado)
            putString("wid12Id"+appWidgetId, id)
            putString("wid12Air"+appWidgetId, txtEpaIndex)
            putString("wid12Unit"+appWidgetId, unidad)
            putString("wid12Unit2"+appWidgetId, unidad2)
            putString("wid12UnitTheme"+appWidgetId, unidadTheme)
            putString("wid12Rocio"+appWidgetId, rocio)
            // putString with null removes the key, so these four entries are cleared for this
            // widget instead of keeping an earlier value.
            putString("wid12ChanceRain"+appWidgetId, null)
            putString("wid12Precip"+appWidgetId, null)
            putString("wid12DateFooter1"+appWidgetId, null)
            putString("wid12DateFooter2"+appWidgetId, null)
            putString("wid12Hora"+appWidgetId, hora)
            apply()
        }
    }
    jsonTiempo?.data1 = null // Establecer data1 como nulo
    System.gc() // Indicarle al Recolector de Basura que comience (no es garantía)
}
}
