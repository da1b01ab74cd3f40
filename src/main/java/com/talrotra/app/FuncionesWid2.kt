/*
 * Works out the next twilight or sun event for one widget from a tide-day JSON string and takes
 * today's UV index from a weather JSON string, then saves both to SharedPreferences. Gson parses
 * both strings first, and a failure in either returns before anything is saved. While scanning
 * dias for the entry dated today, each pass also stores the following entry's amanecer so the else
 * branch can show the next morning. Results are written under wid2 keys ending in appWidgetId.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid2 {
    fun UsarJsonWid2(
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
        println("Funciones.UsarJsonwid2")
        println(id)
        println(nombreSeleccionado)

        val gson = Gson()
        val datosMareas = try {
            gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // A bad weather string stops the whole update, tide values included.
        val datosTiempo = try {
            gson.fromJson(jsonData2, JsonTiempo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        var hora: String? = ""
        var hour: String? = null
        var date: String? =null
        var footer1: String? = null
        var footer2: String? = null
        // Held outside the loop because each pass sets it from the entry one ahead.
        var amanecerMinDay: Int? = null
        if (datosMareas?.dias != null && !datosMareas.dias!!.isEmpty()) {
            // Contar elementos en el array "dias"
            println("Número de elementos en 'dias': ${datosMareas.dias!!.size}")

            // Every entry scanned, including those before the match, has its next entry's amanecer
            // parsed, so a non-numeric value there throws even if that day is never shown.
            for (dayList in 0 until datosMareas.dias!!.size) {
                val diaActual = datosMareas.dias!![dayList]
                // When the matching day is the last entry, this check fails and amanecerMinDay
                // keeps the value set on the previous pass, which is the matching day's own
                // amanecer.
                if (dayList + 1 < datosMareas.dias!!.size){
                   //mañana
                    val diaSiguiente = datosMareas.dias!![dayList + 1]
                    if (diaSiguiente != null) {
                        amanecerMinDay = diaSiguiente.amanecer?.let { Integer.parseInt(it) }
                    }
                }
                // Comprobar si la fecha coincide con el día actual ("yyyy-MM-dd")
                if (diaActual!!.dia != null && diaActual.dia == fechaActual) {
                    // Imprimir mensaje por consola cuando coinciden las fechas
                    println("La fecha coincide con el día actual en la posición: $dayList")

                    // Obtener hora actual en formato "HH:mm"
                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    // Current minute for the offset; all four event minutes are compared against
                    // it.
                    val hourNow = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    hora = Funciones.obtenerHoraDesdeMinutos(hourNow)


                    // Convertir cada campo específico a Int si existe, o asignar null si no
                    val amaneceSolMin = diaActual.salida_sol?.let { Integer.parseInt(it) }
                    val atadecerInicioMin = diaActual.puesta_sol?.let { Integer.parseInt(it) }
                    val amaneceAzulMin = diaActual.amanecer?.let { Integer.parseInt(it) }
                    val atadecerAzulMin = diaActual.atardecer?.let { Integer.parseInt(it) }
                    val sunRightMin=diaActual.siguiente_sol?.let { Integer.parseInt(it) }


                    // Comprobar los valores y asignar el valor correcto a `hour`, `date`, y `footer2`
                    when {
                        // Events are tested in day order. The first still ahead becomes hour, the
                        // event after it becomes footer2, and its position 0 to 3 becomes date.
                        // Example: hourNow 500, amanecer 450, salida_sol 480 and puesta_sol 1200
                        // fail the first two branches and give hour "1200", footer2 the atardecer
                        // value, date "2".
                        amaneceAzulMin != null && amaneceAzulMin > hourNow -> {
                            hour = amaneceAzulMin.toString()
                            // A missing following event is stored as the text "null", since
                            // toString is called on a nullable Int.
                            footer2 = amaneceSolMin.toString()
                            date = "0"
                        }
                        amaneceSolMin != null && amaneceSolMin > hourNow -> {
                            hour = amaneceSolMin.toString()
                            footer2 = atadecerInicioMin.toString()
                            date = "1"
                        }
                        atadecerInicioMin != null && atadecerInicioMin > hourNow -> {
                            hour = atadecerInicioMin.toString()
                            footer2 = atadecerAzulMin.toString()
                            date = "2"
                        }
                        atadecerAzulMin != null && atadecerAzulMin > hourNow -> {
                            hour = atadecerAzulMin.toString()
                            footer2 = sunRightMin.toString()
                            date = "3"
                        }
                        else -> {
                            // All of today's events are past, so date is "4" and footer2 comes
                            // from siguiente_sol. hour takes the next morning's amanecer, or an
                            // empty string when that is null.
                            footer2 = sunRightMin.toString()
                            hour = amanecerMinDay?.toString() ?: ""
                            date = "4"
                        }
                    }

                    // Buscar el índice UV del día actual en `data1 -> weather`
                    if (datosTiempo.data1 != null && datosTiempo.data1!!.weather != null && !datosTiempo.data1!!.weather!!.isEmpty()) {
                        println("Número de elementos en 'weather': ${datosTiempo.data1!!.weather!!.size}")

                        // Only the weather entry dated today supplies footer1. With no match
                        // footer1 stays null, and putString then removes the wid2DateFooter1 key.
                        for (weatherIndex in 0 until datosTiempo.data1!!.weather!!.size) {  // Accede a la lista de datos de tiempo
                            // A null element in weather throws here through !!.
                            val weatherData = datosTiempo.data1!!.weather!![weatherIndex]!!  // Obtiene los datos meteorológicos para el día actual

                            if (weatherData.date != null && weatherData.date == fechaActual) {  // Comprueba si la fecha coincide con el día actual
                                println("La fecha coincide con el día actual en la posición: $weatherIndex")

                                val uvData = datosTiempo.data1!!.weather!![weatherIndex]!!
                                footer1 = uvData.uvIndex

                                break // Salir del bucle al encontrar la coincidencia
                            }
                        }
                    }
                    // Stops after the first matching day, so amanecerMinDay keeps that day's
                    // look-ahead value.
                    break // Salir del bucle al encontrar la coincidencia
                }
            }
            //sharedPreferences guardamos datos del widget
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Reached whenever dias is non-empty, even if no day matched. In that case hour, date
            // and both footers stay null and their keys are removed, while hora is saved as an
            // empty string.
            val textDatos = nombreSeleccionado
            editor.putString("wid2Zone" + appWidgetId, textDatos)
            editor.putString("wid2Id" + appWidgetId, id)
            editor.putString("wid2Hour" + appWidgetId, hour) // string
            editor.putString("wid2Unit" + appWidgetId, unidad)
            editor.putString("wid2Unit2" + appWidgetId, unidad2)
            editor.putString("wid2UnitTheme" + appWidgetId, unidadTheme)
            editor.putString("wid2Description" + appWidgetId, "")
            editor.putString("wid2Date" + appWidgetId, date)
            editor.putString("wid2DateFooter1" + appWidgetId, footer1)
            editor.putString("wid2DateFooter2" + appWidgetId, footer2)
            editor.putString("wid2Hora" + appWidgetId, hora)
            editor.apply()

            // Liberar memoria de objetos no necesarios
            datosMareas.dias = null
            // The clearing runs only when dias was non-empty; otherwise both parsed objects are
            // left as they are before the gc call.
            datosTiempo.data1 = null
        }

        // Forzar la recolección de basura
        System.gc()
    }
}
