/*
 * Reads a JSON list of days with activity periods and saves what one period widget instance shows
 * to "WidgetPrefs", with every key ending in the widget id. UsarJsonWid4 parses the JSON with Gson
 * and finds today's entry for the utc offset. It then searches that day's periodos for the period
 * that is running now or comes next, using the current minute. That period's start, end and
 * actividad become the footers and the description. The whole period list is stored as JSON too,
 * along with the chosen index and a count. Nothing is written when parsing throws or the day list
 * is null or empty.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid4 {

    fun UsarJsonWid4(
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

        println("Funciones.UsarJsonwid4")
        println(id)
        println(nombreSeleccionado)

        // Instanciar Gson para analizar el JSON
        val gson = Gson()

        // Convertir JSON a la clase JsonMareas
        val jsonmareas: JsonMareas? = try {
            gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            // Malformed JSON ends the method here with no preference written. A null jsonData
            // instead gives a null result, which fails the check below.
            return
        }

        // Obtener fecha actual en formato "yyyy-MM-dd"
        val fechaHoy: String = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        var wid4DateFooter1: String? = null
        var wid4DateFooter2: String? = null
        var wid4Hour: String? = null

        var wid4Description: String? = null
        var wid4NumPeriodo: String? = null
        // -1 means no period has been chosen. Both searches test for it, and it is saved as "-1"
        // when no day matches.
        var wid4NumPeriodoPosterior: Int= -1
        var wid4NumPeriodos: String? = null

        // This is an empty string rather than null, so an unmatched day stores "" for the time
        // instead of removing the key.
        var wid4Hora: String? = "" // ojo que este es el valor de la hora


        // Verificar si jsonmareas y jsonmareas.dias no son nulos y que dias no esté vacío
        if (jsonmareas != null && jsonmareas.dias != null && jsonmareas.dias!!.isNotEmpty()) {
            System.out.println("Número de elementos en 'dias': ${jsonmareas.dias!!.size}")
            // Iterar sobre los objetos en el array 'dias'
            for (i in jsonmareas!!.dias!!.indices) {
                // Only the first day equal to fechaHoy is used; the outer break ends the scan. The
                // period loops below declare their own i, which shadows this index.
                val dia = jsonmareas!!.dias!![i]!!
                // Verificar si dia.dia no es nulo y coincide con fechaHoy
                if (dia.dia != null && dia.dia == fechaHoy) {
                    println("La fecha coincide con el día actual en la posición: $i")

                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    val minutosActuales = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    wid4Hora = Funciones.obtenerHoraDesdeMinutos(minutosActuales)// Llama a la función

                    // The count is stored as size minus two, so four periods give "2". With no
                    // period list, the nullable result turns into the text "null".
                    wid4NumPeriodos = (dia.periodos?.size?.minus(2)).toString()

                    // The whole period list is serialized back to JSON and stored next to the
                    // chosen index.
                    wid4NumPeriodo = gson.toJson(dia.periodos)

                    println("wid4NumPeriodos: $wid4NumPeriodos")
                    val numeroNuevo = dia.periodos?.size ?: 0
                    // Valor por defecto si no se encuentra ninguna hora posterior
                    wid4Hour = "1440"
                    // The searches run only with three or more periods. With two or fewer, the
                    // fallback below takes the last period.
                    if (numeroNuevo > 2) {
                        var numeroDePeriodos = dia?.periodos?.size ?: 0
                        // Iterar para obtener los valores de inicio y fin de cada período
                        for (i in 0 until numeroDePeriodos - 1) {
                            val startTime = dia?.periodos?.get(i)?.inicio?.toInt()
                            val endTime = dia?.periodos?.get(i)?.fin?.toInt()
                            if (endTime != null && startTime != null) {
                                if (i == 0) {
                                    if(startTime > endTime) {//cruza medianoche
                                        if (minutosActuales < endTime) { // Primera hora
                                            wid4Hour = endTime.toString()
                                            wid4Description = dia?.periodos?.get(i)?.actividad
                                            wid4NumPeriodoPosterior = i
                                            break
                                        }
                                    }
                                } else {
                                    if (endTime < startTime) {
                                        println("Num periodo: $i")
                                        println("cruzaMedianoche")
                                        if (minutosActuales >= startTime) {
                                            wid4Hour = "1440"
                                            wid4Description = dia?.periodos?.get(i)?.actividad
                                            wid4NumPeriodoPosterior = i
                                            break
                                        } else {
                                            wid4Hour = startTime.toString()
                                            wid4Description = dia?.periodos?.get(i)?.actividad
                                            wid4NumPeriodoPosterior = i
                                            break

                                        }
                                    } else {
                                        if (minutosActuales < startTime) {
                                            wid4Hour = startTime.toString()
                                            wid4Description = dia?.periodos?.get(i)?.actividad
                                            wid4NumPeriodoPosterior = i
                                            break
                                        } else {
                                            // For example, take now = 500 with periods (1300,120),
                                            // (120,480), (480,900), (900,1300). Index 0 crosses
                                            // midnight, but 500 is not before 120. Index 1 is
                                            // already over. Index 2 contains 500, so Hour becomes
                                            // "900" and period 2 is chosen.
                                            if (minutosActuales >= startTime && minutosActuales < endTime) { // Primera hora
                                                wid4Hour = endTime.toString()
                                                wid4Description = dia?.periodos?.get(i)?.actividad
                                                wid4NumPeriodoPosterior = i
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        //buscar el primer inicio posterior a la hora actual
                        if (wid4NumPeriodoPosterior == -1) {
                            // This second search runs only when the first chose nothing. It picks
                            // the first period from index 1 up to the one before last whose start
                            // is after now, and sets Hour to that start.
                            numeroDePeriodos = dia?.periodos?.size ?: 0
                            // Iterar desde el segundo elemento (índice 1) hasta el penúltimo (índice numeroDePeriodos - 2)
                            for (i in 1 until numeroDePeriodos - 1) {
                                val startTime = dia?.periodos?.get(i)?.inicio?.toInt()
                                println("minutosActuales:$minutosActuales")
                                println("minutosDeHoraJsonInicio:$startTime")

                                if (startTime != null && startTime > minutosActuales
                                ) {
                                    println("posicionDeHoraPosterior:$i")
                                    wid4Hour = startTime.toString()
                                    wid4Description = dia?.periodos?.get(i)?.actividad
                                    wid4NumPeriodoPosterior = i
                                    break // Detenemos la iteración una vez que encontramos el valor
                                }
                            }
                        }
                    }

                    // Verificar si se encontró una hora posterior a la actual
                    if (wid4NumPeriodoPosterior != -1) {
                        // Imprimir las horas de inicio y fin del período correspondiente
                        println("La hora de inicio es:" + dia.periodos?.get(wid4NumPeriodoPosterior)?.inicio)
                        println("La hora de fin es:" + dia.periodos?.get(wid4NumPeriodoPosterior)?.fin)
                        // The footers take the chosen period's start and end strings unparsed, and
                        // the description is read again from the same period.
                        wid4DateFooter1 = dia.periodos?.get(wid4NumPeriodoPosterior)?.inicio
                        wid4DateFooter2 = dia.periodos?.get(wid4NumPeriodoPosterior)?.fin

                        wid4Description = dia.periodos?.get(wid4NumPeriodoPosterior)?.actividad
                    } else {
                        println("No se encontró ninguna hora posterior a la actual")
                        // indicar un último posible número de período
                        val ultimoPeriodo = dia.periodos?.size?.minus(1)
                        wid4NumPeriodoPosterior = ultimoPeriodo ?: -1

                        wid4DateFooter1 = dia.periodos?.getOrNull(wid4NumPeriodoPosterior)?.inicio
                        wid4DateFooter2 = dia.periodos?.getOrNull(wid4NumPeriodoPosterior)?.fin
                        wid4Description = dia.periodos?.getOrNull(wid4NumPeriodoPosterior)?.actividad


                    }


                    break
                }
            }
            println("wid4NumPeriodos: $wid4NumPeriodos")
            println("wid4NumPeriodo: $wid4NumPeriodo")

            // Guardar los valores en SharedPreferences
            val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            // Guardar cada valor de forma independiente con el sufijo del ID del widget
            sharedPreferences.putString("wid4Zone$appWidgetId", nombreSeleccionado)
            // The keys are written even when no day matched. In that case Hour, Description, the
            // footers and the count are removed as nulls, the index is stored as "-1" and the time
            // is stored as "".
            sharedPreferences.putString("wid4Id$appWidgetId", id)
            sharedPreferences.putString("wid4Hour$appWidgetId", wid4Hour)
            sharedPreferences.putString("wid4Unit$appWidgetId", unidad)
            sharedPreferences.putString("wid4Unit2$appWidgetId", unidad2)
            sharedPreferences.putString("wid4UnitTheme$appWidgetId", unidadTheme)

            sharedPreferences.putString("wid4Description$appWidgetId", wid4Description)
            sharedPreferences.putString("wid4NumPeriodo$appWidgetId", wid4NumPeriodo)
            // The index is stored as text, and it is "-1" when no period was chosen.
            sharedPreferences.putString("wid4NumPeriodoPosterior$appWidgetId", wid4NumPeriodoPosterior.toString())
            sharedPreferences.putString("wid4NumPeriodos$appWidgetId", wid4NumPeriodos)

            sharedPreferences.putString("wid4DateFooter1$appWidgetId", wid4DateFooter1)
            sharedPreferences.putString("wid4DateFooter2$appWidgetId", wid4DateFooter2)

            sharedPreferences.putString("wid4Hora$appWidgetId", wid4Hora)
            sharedPreferences.apply()
            // The parsed day list is dropped once its values are saved.
            jsonmareas.dias = null

        }

        System.gc()
    }
}
