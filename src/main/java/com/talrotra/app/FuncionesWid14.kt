/*
 * Picks the next solar event of the current day for one widget instance and stores it with that
 * widget's settings. Two JSON strings are parsed with Gson: one into JsonMareas, which holds the
 * sun times for each day, and one into JsonTiempo, which holds the weather for each day with a UV
 * index. The day whose date equals the UTC-shifted current date supplies sun times in minutes
 * since midnight. These are compared with the current minute to choose the upcoming event and the
 * value shown beside it. The results go into the "WidgetPrefs" SharedPreferences under keys
 * suffixed with appWidgetId, and the parsed lists are then dropped.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid14 {
    fun UsarJsonWid14(
        id: String?,
        nombreSeleccionado: String?,
        unidad: String?,
        unidad2: String?,
        unidadTheme: String?,
        utc: Int,
        jsonData: String?,
        jsonData2: String?,
        context: Context,
        appWidgetId: Int
    ) {

        // Mostrar mensaje de inicio de actualización
        System.out.println("Funciones.UsarJsonwid14")
        System.out.println(id)
        System.out.println(nombreSeleccionado)
        // Parsear jsonData a JsonMareas y jsonData2 a JsonTiempo usando Gson
        val gson = Gson()
        val jsonMareas: JsonMareas?
        val jsonTiempo: JsonTiempo?

        try {
            // If either string fails to parse, the call ends before anything is written, so the
            // widget keeps whatever values it had stored before.
            jsonMareas = gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            jsonTiempo = gson.fromJson(jsonData2, JsonTiempo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Obtener la fecha actual en formato 'yyyy-MM-dd'
        val fechaActual =
            Funciones.obtenerFechaConDesplazamientoUTC(utc)

        var uvIndex: String? = null
        // Procesar los datos JSON para escoger LuzSol
        var wid14Hour: String? = null
        var horaActual: String = ""
        var wid14Date: String? = null
        var wid14DateFooter2: String? = null
        // Información solar para el día actual
        var amanecer: Int? = null
        var salidaSol: Int? = null
        var puestaSol: Int? = null
        var atardecer: Int? = null
        // Información solar para el siguiente día
        var siguienteSalidaSol: Int? = null

        // When no entry in dias matches today's date, every result keeps its initial null or empty
        // value, yet the save below still runs and overwrites this widget's keys with them.
        if (jsonMareas != null && jsonMareas.dias != null && jsonMareas.dias!!.isNotEmpty()) {
            // Iterar sobre cada objeto 'Dias' en la lista 'dias'
            System.out.println("Número de elementos en 'dias': ${jsonMareas.dias!!.size}")
            // Days are matched on fechaActual in 'yyyy-MM-dd' form, on the utc offset's clock.
            for (i in jsonMareas.dias!!.indices) {
                val dia = jsonMareas.dias!![i]!!
                // Comparar el valor de 'dia' con la fecha actual
                if (dia.dia != null && dia.dia == fechaActual) {
                    println("La fecha coincide con el día actual en la posición: $i")
                    // Obtener las horas en minutos desde la medianoche
                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    // Both sides of each comparison below are minutes since midnight on the utc
                    // offset's clock, so the event times are read on that same scale.
                    val currentTimeInMinutes = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    horaActual = Funciones.obtenerHoraDesdeMinutos(currentTimeInMinutes)
                    amanecer = dia.amanecer?.toInt()
                    salidaSol = dia.salida_sol?.toInt()
                    puestaSol = dia.puesta_sol?.toInt()
                    atardecer = dia.atardecer?.toInt()
                    siguienteSalidaSol = dia.siguiente_sol?.toInt()

                    // Elegir el siguiente evento solar posterior a la hora actual
                    if (amanecer != null && amanecer > currentTimeInMinutes) {
                        // The checks run in time order and the first event later than now wins;
                        // e.g. with amanecer 400, salidaSol 430, puestaSol 1200, atardecer 1230
                        // and now 600, the first two fail, so puestaSol gives hour "1200", footer
                        // "1230" and date code "3".
                        wid14Hour = amanecer.toString()
                        wid14DateFooter2 = salidaSol.toString()
                        wid14Date = "0"
                    } else if (salidaSol != null && salidaSol > currentTimeInMinutes) {
                        wid14Hour = salidaSol.toString()
                        wid14DateFooter2 = atardecer.toString()
                        wid14Date = "1"
                    } else if (puestaSol != null && puestaSol > currentTimeInMinutes) {
                        wid14Hour = puestaSol.toString()
                        wid14DateFooter2 = atardecer.toString()
                        wid14Date = "3"
                    } else if (atardecer != null && atardecer > currentTimeInMinutes) {
                        wid14Hour = atardecer.toString()
                        wid14DateFooter2 = siguienteSalidaSol.toString()
                        wid14Date = "2"
                    }else{
                        // Reached when no event today lies after now, including when all four
                        // times are null; the amanecer choice is reused, and a null Int becomes
                        // the text "null" here.
                        wid14Hour = amanecer.toString()
                        wid14DateFooter2 = salidaSol.toString()
                        wid14Date = "0"
                    }

                    // The UV index is looked up only after a day of sun times matched, using the
                    // same date string in the weather list; with no matching weather day it stays
                    // null.
                    if (jsonTiempo!= null &&
                        jsonTiempo.data1 != null &&
                        jsonTiempo.data1!!.weather != null &&
                        jsonTiempo.data1!!.weather!!.isNotEmpty()){
                        // Iterar sobre cada objeto 'Weather' en la lista 'weather'
                        System.out.println("Número de elementos en 'weather': ${jsonTiempo.data1!!.weather!!.size}")
                        for (j in jsonTiempo.data1!!.weather!!.indices) {
                            val weather = jsonTiempo.data1!!.weather!![j]!!
                            // Comparar el valor de 'date' con la fecha actual
                            if (weather.date != null && weather.date == fechaActual) {
                                println("La fecha coincide con el día actual en la posición: $j")

                                uvIndex = weather.uvIndex
                                break
                            }
                        }

                    }

                    // Only the first dias entry carrying today's date is used.
                    break
                }
            }
            // Guardar en `SharedPreferences`
            val sharedPreferences =
                context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            sharedPreferences.edit().apply {
                putString("wid14Zone${appWidgetId}", nombreSeleccionado)
                putString("wid14Id${appWidgetId}", id)
                putString("wid14Hour${appWidgetId}", wid14Hour)
                putString("wid14Unit${appWidgetId}", unidad)
                putString("wid14Unit2${appWidgetId}", unidad2)
                putString("wid14UnitTheme${appWidgetId}", unidadTheme)
                putString("wid14Description${appWidgetId}", "")
                putString("wid14Date${appWidgetId}", wid14Date)
                // The UV index is saved as the first footer, while the second footer is the
                // companion event time chosen above.
                putString("wid14DateFooter1${appWidgetId}", uvIndex)
                putString("wid14DateFooter2${appWidgetId}", wid14DateFooter2)
                putString("wid14Hora${appWidgetId}", horaActual)
                // Kotlin turns a null Int into the text "null", so a missing time is stored as
                // that string rather than as an absent key.
                putString("wid14SalidaSol${appWidgetId}", salidaSol.toString())
                putString("wid14PuestaSol${appWidgetId}", puestaSol.toString())
                putString("wid14Amanecer${appWidgetId}", amanecer.toString())
                putString("wid14Atardecer${appWidgetId}", atardecer.toString())
                apply()
            }
        }

        // Liberar recursos
        jsonMareas?.dias = null
        // Only the parsed lists are cleared before garbage collection is requested; nothing later
        // in this method reads them.
        jsonTiempo?.data1 = null
        System.gc()
    }
}
