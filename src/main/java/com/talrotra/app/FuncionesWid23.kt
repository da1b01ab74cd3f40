/*
 * Parses a JSON string into JsonMareas and looks for the entry whose dia equals today's date at
 * the given utc offset. From that entry it takes the moon's age, phase and illumination, and the
 * next two moon events with an icon for each. It also takes up to four upcoming phases. All of
 * these are written to the "WidgetPrefs" shared preferences under keys ending in appWidgetId. If
 * parsing throws, or dias is null or empty, nothing is written; if no entry matches today, the
 * keys are still written, holding nulls and empty strings.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid23 {

    /**
     * Each call overwrites every wid23 key for this appWidgetId, so widgets with different ids
     * keep separate values.
     */
    fun UsarJsonWid23(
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

        println("Funciones.UsarJsonwid23")

        println(id)
        println(nombreSeleccionado)
        val gson = Gson()
        var jsonmareas: JsonMareas?
        try {
            // If Gson throws, the method returns before any preference is touched.
            jsonmareas = gson.fromJson<JsonMareas>(jsonData, JsonMareas::class.java)

        } catch (e: Exception) {
            e.printStackTrace()

            return
        }

        // This is compared with dia as an exact string, so the formats must match character for
        // character.
        val fechaActualCadena = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // Four slots each for phase, day and month, filled in order from proximas_fases; slots
        // without a phase stay empty strings.
        val idcoe = Array(4) { "" }
        val idcoe2 = Array(4) { "" }
        val idcoe3 = Array(4) { "" }
        var horaActual = ""
        var phase: String? = null
        var edadLunar: String? = null
        var iluminacion: String? = null

        // In the values saved below, icon "0" marks a moonrise and "1" a moonset; dateMoonUp goes
        // in the first footer and dateMoonDown in the second, whatever kind of event each holds.
        var iconMoonDown: String? = null
        var dateMoonDown: String? = null

        var iconMoonUp: String? = null
        var dateMoonUp: String? = null


        if (jsonmareas?.dias != null && !jsonmareas.dias.isNullOrEmpty()) {
            println("Número de elementos en 'dias': ${jsonmareas.dias?.size}")

            // Only the first entry matching today is used; the break below ends the loop.
            for (i in 0 until jsonmareas.dias!!.size) {
                val diaObj = jsonmareas.dias!![i]

                if (diaObj!!.dia != null && diaObj.dia == fechaActualCadena) {
                    println("La fecha coincide con el día actual en la posición: $i")


                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    val minutos_locales = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    // horaActual is saved as wid23Hora and follows the same utc offset as the date
                    // match.
                    val hora_local = Funciones.obtenerHoraDesdeMinutos(minutos_locales)
                    horaActual = hora_local

                    // These strings are parsed and compared with minutos_locales, so they must
                    // share its unit.
                    val dataString2 = diaObj.salida_luna?.toInt()
                    val dataString3 = diaObj.puesta_luna?.toInt()
                    val dataString = diaObj.siguiente_luna?.toInt()

                    iluminacion = diaObj.iluminacion
                    phase = diaObj.fase_lunar
                    edadLunar = diaObj.edad_lunar

                    if (dataString2 == null || dataString3 == null) {
                        // A day without a rise or without a set: its one event while it is ahead,
                        // then the next moon event, which is of the other kind.
                        val evento = dataString2 ?: dataString3
                        val pendiente = evento != null && evento > minutos_locales
                        // Example with no rise, set 600 and now 500: the set is pending, so footer
                        // one shows set 600 with icon "1" and footer two shows siguiente_luna.
                        // With now 700 the set has passed, so footer one shows siguiente_luna with
                        // icon "0" and footer two is null.
                        iconMoonDown = if ((dataString2 == null) == pendiente) "1" else "0"
                        iconMoonUp = if (iconMoonDown == "1") "0" else "1"
                        dateMoonUp = (if (pendiente) evento else dataString)?.toString()
                        dateMoonDown = if (pendiente) dataString?.toString() else null
                    } else if (dataString2 < dataString3) {
                        iconMoonDown = "0"
                        iconMoonUp = "1"
                        // La salida de la luna es antes que la puesta.

                        if (dataString2 > minutos_locales) {
                            // The rise has not happened yet, so the rise and then the set are
                            // shown with the default icons.
                            dateMoonUp = dataString2.toString()//salida de la luna
                            dateMoonDown = dataString3.toString()//puesta de la luna
                        } else if (dataString3 <= minutos_locales) {
                            // Both events have passed, so footer two takes the next entry's
                            // puesta_luna as its raw string; the last entry has no next day and
                            // gets null.
                            dateMoonUp = dataString.toString()//siguiente luna
                            if (i + 1 < jsonmareas.dias!!.size) {
                                dateMoonDown = jsonmareas.dias!![i + 1]!!.puesta_luna
                            } else {
                                dateMoonDown = null
                                println("El índice [i+1] está fuera de los límites del array jsonmareas.dias.")
                            }
                        } else {
                            // Between rise and set, for example rise 300, set 900, now 500: footer
                            // one shows set 900 with icon "1" and footer two shows siguiente_luna
                            // with icon "0".
                            dateMoonUp = dataString3.toString()//puesta de la luna
                            dateMoonDown = dataString.toString()//siguiente luna
                            iconMoonDown = "1"
                            iconMoonUp = "0"
                        }
                    } else {
                        iconMoonDown = "0"
                        iconMoonUp = "1"
                        // La puesta de la luna es antes que la salida.
                        if (dataString3 > minutos_locales) {
                            // The set is still ahead, so it comes first and the icons are swapped
                            // to set then rise.
                            dateMoonUp = dataString3.toString()//puesta de la luna
                            dateMoonDown = dataString2.toString()//salida de la luna
                            iconMoonDown = "1"
                            iconMoonUp = "0"
                        } else if (dataString2 > minutos_locales) {
                            // Between set and rise, the rise is shown first and siguiente_luna
                            // second.
                            dateMoonUp = dataString2.toString()//salida de la luna
                            dateMoonDown = dataString.toString()//siguiente luna
                        } else {

                            // Both have passed: siguiente_luna comes first, shown as a set, and
                            // the next entry's salida_luna comes second, shown as a rise.
                            dateMoonUp = dataString.toString()//siguiente luna
                            if (i + 1 < jsonmareas.dias!!.size) {
                                dateMoonDown = jsonmareas.dias!![i + 1]!!.salida_luna
                            } else {
                                dateMoonDown = null
                                println("El índice [i+1] está fuera de los límites del array jsonmareas.dias.")
                            }
                            iconMoonDown = "1"
                            iconMoonUp = "0"
                        }

                    }

                    if (diaObj.proximas_fases!!.isNotEmpty()) {
                        for (i in 0 until diaObj.proximas_fases!!.size) {
                            val altura = diaObj.proximas_fases!![i]?.fase
                            println("La altura es:$altura")
                            // Calling toString on a null fase, dia or mes stores the text "null",
                            // not an empty string.
                            idcoe[i] = diaObj.proximas_fases!![i]?.fase.toString()
                            idcoe2[i] = diaObj.proximas_fases!![i]?.dia.toString()
                            idcoe3[i] = diaObj.proximas_fases!![i]?.mes.toString()
                        }
                    }

                    break
                }
            }

// Guardar los datos en las preferencias compartidas
            val sharedPref =
                context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // Despite the key names, Hour holds the moon's age, Description holds the phase and
            // Date holds the illumination; apply commits the edit in the background.
            with(sharedPref.edit()) {
                putString("wid23Zone${appWidgetId}", nombreSeleccionado)
                putString("wid23Id${appWidgetId}", id)
                putString("wid23Hour${appWidgetId}", edadLunar)
                putString("wid23Unit${appWidgetId}", unidad)
                putString("wid23Unit2${appWidgetId}", unidad2)
                putString("wid23UnitTheme${appWidgetId}", unidadTheme)
                putString("wid23Description${appWidgetId}", phase)
                putString("wid23Date${appWidgetId}", iluminacion)
                putString("wid23IcoFooter1${appWidgetId}", iconMoonDown)
                putString("wid23DateFooter1${appWidgetId}", dateMoonUp)
                putString("wid23IcoFooter2${appWidgetId}", iconMoonUp)
                putString("wid23DateFooter2${appWidgetId}", dateMoonDown)
                putString("wid23Fase1${appWidgetId}", idcoe[0])
                putString("wid23Fase2${appWidgetId}", idcoe[1])
                putString("wid23Fase3${appWidgetId}", idcoe[2])
                putString("wid23Fase4${appWidgetId}", idcoe[3])
                putString("wid23FaseDia1${appWidgetId}", idcoe2[0])
                putString("wid23FaseDia2${appWidgetId}", idcoe2[1])
                putString("wid23FaseDia3${appWidgetId}", idcoe2[2])
                putString("wid23FaseDia4${appWidgetId}", idcoe2[3])
                putString("wid23FaseMes1${appWidgetId}", idcoe3[0])
                putString("wid23FaseMes2${appWidgetId}", idcoe3[1])
                putString("wid23FaseMes3${appWidgetId}", idcoe3[2])
                putString("wid23FaseMes4${appWidgetId}", idcoe3[3])
                putString("wid23Hora${appWidgetId}", horaActual)
                apply()
            }

        }

        // The parsed list is released once its values have been copied into preferences.
        jsonmareas?.dias = null
        System.gc()
    }
}
