/*
 * Turns a tide JSON payload into the values one app widget shows, stored in SharedPreferences
 * under keys suffixed with the widget id. UsarJsonWid1 parses the payload with Gson and picks the
 * day whose dia equals today's date at the given UTC offset. It then finds the next tide after the
 * current minute of the day, plus the tide after that for its coefficient and hour. When no later
 * tide lies inside today's list, it falls back to today's last tide and the next day's list.
 * Helpers in Funciones supply the offset date, hour, minutes and country code.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid1 {

    /**
     * id feeds the country lookup and is stored; nombreSeleccionado, unidad, unidad2 and
     * unidadTheme are stored unchanged; utc goes to every Funciones time helper.
     */
    fun UsarJsonWid1(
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
        println("Funciones.UsarJsonWid1")
        println(id)
        println(nombreSeleccionado)

        val gson = Gson()
        // A malformed payload throws, prints its trace and ends the call, so no preference is
        // written and System.gc is skipped; a null jsonData parses to null instead and the dias
        // check below skips the work.
        val jsonmareas: JsonMareas? = try {
            gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return  // Finalizar la ejecución si jsonData no es un JSON válido
        }

        // The date uses the utc offset, as the hour does, and matches element.dia.
        val currentDate: String = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // With dias null or empty nothing is written, so the widget's earlier stored values stay
        // in place.
        if (jsonmareas?.dias != null && !jsonmareas.dias!!.isEmpty()) {
            println("Número de elementos en 'dias': ${jsonmareas.dias!!.size}")

            // These stay null, and horaActual stays empty, when no day matches currentDate; those
            // values still reach putString below.
            var horaSiguiente: String? =null
            var tipoSiguiente:String?=null
            var coeficiente:String?=null
            var horaPosterior:String?=null
            var horaActual:String?=""
            // Itera a través de la lista jsonmareas.dias
            for (i in jsonmareas.dias!!.indices) {
                val element = jsonmareas.dias!!.get(i)

                // Only the first day equal to currentDate is used, because both branches below
                // break out of the day loop.
                if (element!!.dia != null && element.dia == currentDate) {
                    println("La fecha coincide con el día actual en la posición: $i")
                    val horaDelDia = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    val tiempoActualEnMinutos = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    // Convierte tiempoActualEnMinutos a una hora en formato HH:mm
                    horaActual = Funciones.obtenerHoraDesdeMinutos(tiempoActualEnMinutos)
                    println("horaDelDia: $horaDelDia")
                    println("$tiempoActualEnMinutos")
                    var encontrado = false
                    var posicionEncontrada = -1
                    // A matching day without mareas throws here because of the !!.
                    val mareasDia = element.mareas!!

                    // With two or fewer tides there is no middle entry to test, so the search is
                    // skipped and the fallback branch runs.
                    if (mareasDia.size > 2) {
                        // Se omiten la primera y la última marea del día
                        for (j in 1 until mareasDia.size - 1) {
                            val altura = mareasDia[j]?.altura
                            println("La altura es:$altura")
                            val hora = mareasDia[j]?.hora
                            println("La hora es:$hora")
                            // hora is parsed as a count of minutes and compared with the current
                            // minute of the day; a non-numeric hora throws NumberFormatException.
                            // Example: horas [100, 400, 700, 1000, 1300] at minute 500 pass index
                            // 1 (400) and stop at index 2 (700), so the next tide is 700 and its
                            // follower 1000.
                            val horaEnMinutos = mareasDia[j]?.hora?.toInt()

                            // The comparison is strict, so a tide exactly at the current minute
                            // counts as already past.
                            if (horaEnMinutos != null && horaEnMinutos > tiempoActualEnMinutos) {
                                posicionEncontrada = j
                                encontrado = true
                                break // Sal del bucle cuando se encuentra la primera hora posterior a la actual
                            }
                        }
                    }

                    if (encontrado && posicionEncontrada != -1) {
                        val hora = mareasDia[posicionEncontrada]?.hora
                        println("La hora es:$hora")
                        println("La posición de la primera hora posterior a la actual es: $posicionEncontrada")
                        val horaAnterior = mareasDia[posicionEncontrada]?.hora
                        println("La posición de la primera hora posterior a la actual es: $horaAnterior")
                        horaSiguiente = mareasDia[posicionEncontrada]?.hora
                        tipoSiguiente = mareasDia[posicionEncontrada]?.tipo


                        // Country code "fr" selects fr_coeficiente; any other code, or a null id,
                        // selects coeficiente.
                        val codigoPais = id?.let { Funciones.obtenerCodigoPais(it) }
                        if (codigoPais == "fr") {
                            println("Francia")
                            coeficiente = mareasDia[posicionEncontrada + 1]?.fr_coeficiente
                        } else {
                            println("No Francia")
                            coeficiente = mareasDia[posicionEncontrada + 1]?.coeficiente

                        }
                        // posicionEncontrada + 1 stays in range because the search stops at size -
                        // 2.
                        horaPosterior = mareasDia[posicionEncontrada + 1]?.hora
                        break
                    } else {
                        // Obtenemos la última marea del día actual
                        val ultimaPosicion = if (mareasDia.isNotEmpty()) mareasDia.size - 1 else 0
                        horaSiguiente = if (mareasDia.isNotEmpty()) mareasDia[ultimaPosicion]?.hora else "0"
                        tipoSiguiente = if (mareasDia.isNotEmpty()) mareasDia[ultimaPosicion]?.tipo else "0"

                        val codigoPais = id?.let { Funciones.obtenerCodigoPais(it) }
                        // Obtiene el coeficiente y la hora de las mareas del día siguiente: its
                        // list opens with today's last tide and then the next one ([1]), so the
                        // tide after it is [2].
                        if (jsonmareas.dias != null && i + 1 < jsonmareas.dias!!.size) {
                            if (codigoPais == "fr") {
                                println("Francia")
                                coeficiente =
                                    jsonmareas.dias!!.get(i + 1)!!.mareas?.getOrNull(2)?.fr_coeficiente
                            } else {
                                println("No Francia")
                                coeficiente = jsonmareas.dias!!.get(i + 1)!!.mareas?.getOrNull(2)?.coeficiente
                            }
                            // getOrNull(2) gives null when the next day has fewer than three
                            // tides, and a null mareas also gives null.
                            horaPosterior = jsonmareas.dias!!.get(i + 1)!!.mareas?.getOrNull(2)?.hora
                        } else {
                            println("El índice [i+1] está fuera de los límites del array jsonmareas.dias.")
                            coeficiente = null // Asigna null si no puedes obtener el valor
                            horaPosterior = null // Asigna null si no puedes obtener el valor
                        }
                        println("No se encontró ninguna hora posterior a la actual")
                        break
                    }

                }
            }

            // Obtener una instancia de SharedPreferences
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

            // Guardar datos en SharedPreferences
            val editor = prefs.edit()

            // Guardar los resultados en SharedPreferences con claves únicas por widget
            editor.putString("wid1Zone" + appWidgetId, nombreSeleccionado)
            editor.putString("wid1Id" + appWidgetId, id)
            editor.putString("wid1Hour" + appWidgetId, horaSiguiente)
            editor.putString("wid1Unit" + appWidgetId, unidad)
            editor.putString("wid1Unit2" + appWidgetId, unidad2)
            editor.putString("wid1UnitTheme" + appWidgetId, unidadTheme)
            editor.putString("wid1Description" + appWidgetId, "")
            // wid1Date holds the tide type, and the two footers hold the following tide's
            // coefficient and hour.
            editor.putString("wid1Date" + appWidgetId, tipoSiguiente)
            editor.putString("wid1DateFooter1" + appWidgetId, coeficiente)
            editor.putString("wid1DateFooter2" + appWidgetId, horaPosterior)
            editor.putString("wid1Hora" + appWidgetId, horaActual)

            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            editor.apply()


            // Liberar memoria
            jsonmareas.dias = null

        }

        // System.gc is only a request the runtime may ignore; it also runs when the parse yielded
        // null.
        System.gc()
    }
}
