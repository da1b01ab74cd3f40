/*
 * Reads a JSON list of days with moon values and saves what one moon widget instance shows to the
 * "WidgetPrefs" preferences, with every key ending in the widget id. UsarJsonWid3 parses the JSON
 * with Gson and finds the entry whose dia equals today's date for the utc offset. From that day's
 * rise, set and next-event minutes it picks the next two events in time order, and gives each one
 * an icon code. Nothing is written when parsing throws or the day list is null or empty.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid3 {

    /**
     * id, nombreSeleccionado and the three unit strings are not used in any computation. They are
     * only stored beside the results, under keys built from appWidgetId.
     */
    fun UsarJsonWid3(
        id: String?,
        nombreSeleccionado: String?,
        unidad: String?,
        unidad2: String?,
        unidadTheme: String?,
        utc: Int,
        jsonData: String?,
        context: Context,
        appWidgetId: Int
    ) {

        println("Funciones.UsarJsonwid3")
        println(id)
        println(nombreSeleccionado)

        // Instanciar Gson para analizar el JSON
        val gson = Gson()

        // Convertir JSON a la clase JsonMareas
        val jsonmareas: JsonMareas? = try {
            gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            // Malformed JSON ends the method here, before any preference is written, so the widget
            // keeps its old values. A null jsonData does not throw; its null result fails the
            // emptiness check below instead.
            return
        }

        // Obtener fecha actual en formato "yyyy-MM-dd"
        // Today's date uses the utc offset, as the minute count below does.
        val fechaHoy: String = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // The footer values are minute counts held as strings. Like the fields below, they stay
        // null when no day matches today, and putString with null removes that key.
        var wid3DateFooter1: String? = null
        var wid3DateFooter2: String? = null
        var wid3IcoFooter1: String? = null
        var wid3IcoFooter2: String? = null

        var wid3Hour: String? = null
        var wid3Description: String? = null
        var wid3Date: String? = null

        // This starts as an empty string rather than null, so an unmatched day stores "" instead
        // of removing the key.
        var wid3Hora: String? = "" // ojo que este es el valor de la hora



        // Verificar si jsonmareas y jsonmareas.dias no son nulos y que dias no esté vacío
        if (jsonmareas != null && jsonmareas.dias != null && jsonmareas.dias!!.isNotEmpty()) {
            System.out.println("Número de elementos en 'dias': ${jsonmareas.dias!!.size}")
            // Iterar sobre los objetos en el array 'dias'
            for (i in jsonmareas!!.dias!!.indices) {
                val dia = jsonmareas!!.dias!![i]!!
                // Verificar si dia.dia no es nulo y coincide con fechaHoy
                if (dia.dia != null && dia.dia == fechaHoy) {
                    println("La fecha coincide con el día actual en la posición: $i")

                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    // Every rise and set value below is compared as an integer against this
                    // current minute count.
                    val minutosActuales = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    wid3Hora = Funciones.obtenerHoraDesdeMinutos(minutosActuales)// Llama a la función

                    // These are parsed from strings: a missing value becomes null, and a
                    // non-numeric one throws NumberFormatException out of the method.
                    val salidaLuna = dia.salida_luna?.toInt()
                    val puestaLuna = dia.puesta_luna?.toInt()
                    val siguienteLuna = dia.siguiente_luna?.toInt()

                    // The three moon strings are copied unchanged into keys that do not match
                    // their names: the phase goes to Description, the illumination to Date and the
                    // age to Hour.
                    wid3Description = dia.fase_lunar
                    wid3Date = dia.iluminacion
                    wid3Hour = dia.edad_lunar

                    // Icon "0" goes with a rise and "1" with a set. The default pair means rise
                    // first, then set, and every branch that puts a set first swaps the pair.
                    wid3IcoFooter1="0"
                    wid3IcoFooter2="1"

                    if (salidaLuna == null || puestaLuna == null) {
                        // A day without a rise or without a set: its one event while it is ahead,
                        // then the next moon event, which is of the other kind.
                        val evento = salidaLuna ?: puestaLuna
                        // For example, a rise at 300 with no set and the current minute at 600
                        // gives pendiente false. Because salidaLuna is not null, false == false
                        // holds, so the icons swap to set-first, footer1 is siguienteLuna and
                        // footer2 is null. With neither value present, footer1 is siguienteLuna
                        // under the default icons.
                        val pendiente = evento != null && evento > minutosActuales
                        if ((salidaLuna == null) == pendiente) {
                            wid3IcoFooter1="1"
                            wid3IcoFooter2="0"
                        }
                        wid3DateFooter1 = (if (pendiente) evento else siguienteLuna)?.toString()
                        wid3DateFooter2 = if (pendiente) siguienteLuna?.toString() else null
                    } else if( salidaLuna < puestaLuna){
                        if( salidaLuna > minutosActuales){
                            wid3DateFooter1 = salidaLuna.toString()
                            wid3DateFooter2 = puestaLuna.toString()
                        }else{
                            if( puestaLuna <= minutosActuales){
                                // Both of today's events are past, so the next rise comes first
                                // and the following day's set second. That second value needs a
                                // day at i + 1; otherwise it is null.
                                wid3DateFooter1 = siguienteLuna.toString()
                                if (jsonmareas.dias != null  && jsonmareas.dias!!.size >i + 1) {
                                    wid3DateFooter2 = jsonmareas.dias!![i + 1]!!.puesta_luna
                                } else {
                                    println("El índice [i+1] está fuera de los límites del array jsonmareas.dias.")
                                    wid3DateFooter2=null
                                }
                            }else{
                                wid3DateFooter1 = puestaLuna.toString()
                                wid3IcoFooter1="1"
                                wid3IcoFooter2="0"
                                wid3DateFooter2 = siguienteLuna.toString()
                            }
                        }


                    }else{
                        // This branch handles a set before the rise, and also equal values. The
                        // day runs set, rise, then siguienteLuna as the next set.
                        if( puestaLuna > minutosActuales) {
                            wid3IcoFooter1="1"
                            wid3IcoFooter2="0"
                            wid3DateFooter1 = puestaLuna.toString()
                            wid3DateFooter2 = salidaLuna.toString()
                        }else{
                            if( salidaLuna > minutosActuales){
                                wid3DateFooter1 = salidaLuna.toString()
                                wid3DateFooter2 = siguienteLuna.toString()
                            }else{
                                wid3DateFooter1 = siguienteLuna.toString()
                                wid3IcoFooter1="1"
                                wid3IcoFooter2="0"
                                if (jsonmareas.dias != null  && jsonmareas.dias!!.size >i + 1) {
                                    wid3DateFooter2 = jsonmareas.dias!![i + 1]!!.salida_luna
                                } else {
                                    println("El índice [i+1] está fuera de los límites del array jsonmareas.dias.")
                                    wid3DateFooter2=null
                                }
                            }
                        }

                    }

                    break
                }
            }

            // Guardar los valores en SharedPreferences
            val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Guardar cada valor de forma independiente con el sufijo del ID del widget
            sharedPreferences.putString("wid3Zone$appWidgetId", nombreSeleccionado)
            sharedPreferences.putString("wid3Id$appWidgetId", id)
            sharedPreferences.putString("wid3Hour$appWidgetId", wid3Hour)
            sharedPreferences.putString("wid3Unit$appWidgetId", unidad)
            sharedPreferences.putString("wid3Unit2$appWidgetId", unidad2)
            sharedPreferences.putString("wid3UnitTheme$appWidgetId", unidadTheme)
            sharedPreferences.putString("wid3Description$appWidgetId", wid3Description)
            sharedPreferences.putString("wid3Date$appWidgetId", wid3Date)
            sharedPreferences.putString("wid3IcoFooter1$appWidgetId", wid3IcoFooter1)
            sharedPreferences.putString("wid3DateFooter1$appWidgetId", wid3DateFooter1)
            sharedPreferences.putString("wid3IcoFooter2$appWidgetId", wid3IcoFooter2)
            sharedPreferences.putString("wid3DateFooter2$appWidgetId", wid3DateFooter2)
            sharedPreferences.putString("wid3Hora$appWidgetId", wid3Hora)
            sharedPreferences.apply()

            jsonmareas.dias = null

        }

        System.gc()
    }
}
