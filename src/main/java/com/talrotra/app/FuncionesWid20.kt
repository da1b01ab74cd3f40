/*
 * Parses a weather JSON for one app widget and finds the day whose date matches the current date
 * shifted by utc. From that day's hourly entries it derives the current pressure, labels and
 * pressures for the next six hours, and a rise/fall code. The six-hour window moves into the
 * following day once the hour passes 23. Results go into the "WidgetPrefs" shared preferences
 * under keys ending in the widget id, together with the zone name, id and unit strings as passed
 * in. When unidad2 is "0", the displayed pressures are the converted, rounded form.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

object FuncionesWid20 {
    /**
     * Takes the zone id and name, three unit strings, a UTC offset and the raw JSON, and writes
     * the derived values for appWidgetId into preferences; utc drives both the date match and the
     * hour used as an index.
     */
    fun UsarJsonWid20(id: String?, nombreSeleccionado: String?, unidad: String?, unidad2: String?, unidadTheme: String?, utc: Int, jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        println("Funciones.UsarJsonwid20")
        println("Funciones.UsarJsonwid20  appWidgetId:" + appWidgetId)
        println("Funciones.UsarJsonwid20  unidad:" + unidad)

        println(id)
        println(nombreSeleccionado)
        val gson = Gson()
        var tiempo: JsonTiempo? = null
        try {
            // A null parse result or any exception from Gson ends the call before any preference
            // is written, so the widget keeps whatever values were stored before.
            tiempo = gson.fromJson(jsonData, JsonTiempo::class.java) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Starts as an empty string rather than null, so when no weather day matches today this
        // empty value is what gets stored under wid20Hora.
        var wid20Hora: String? = "" //time
        var numHora_1: String? = null
        var numHora_2: String? = null
        var numHora_3: String? = null
        var numHora_4: String? = null
        var numHora_5: String? = null
        var numHora_6: String? = null

        var icoPrevision: String? = null
        var iconoPrecipitacion: String? = null

        var wid20Dir16Point: String? = null
        var wid20Presion: String? = null

        var wid20Presion2: String? = null
        var descripcionPrevision: String? = null

        var wid20Dir16Point_1: String? = null
        var wid20Dir16Point_2: String? = null
        var wid20Dir16Point_3: String? = null
        var wid20Dir16Point_4: String? = null
        var wid20Dir16Point_5: String? = null
        var wid20Dir16Point_6: String? = null


        var wid20Presion_1: String? = null
        var wid20Presion_2: String? = null
        var wid20Presion_3: String? = null
        var wid20Presion_4: String? = null
        var wid20Presion_5: String? = null
        var wid20Presion_6: String? = null

        // Trend code stays "0" unless the comparison further down finds a change, which also
        // covers missing neighbouring pressures.
        var wid20Tendencia5 = "0"

        var wid20DateFooter2: String? = null

        // Nothing is stored when data1 or its weather list is null or empty; the call then only
        // drops the parsed data at the end.
        if (tiempo.data1 != null && tiempo.data1!!.weather != null && tiempo.data1!!.weather!!.isNotEmpty()) {
            // Obtén el número de días en la semana
            println("Número de elementos en 'weather': " + tiempo.data1!!.weather!!.size)

            // The "yyyy-MM-dd" date, like the hour below, comes from utc.
            val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)
            for (i in tiempo.data1!!.weather!!.indices) {
                // A null element in weather makes this !! throw, and that exception is not caught
                // in this method.
                val diaActual = tiempo.data1!!.weather!![i]!!

                val fechaDiaActual = diaActual.date
                // Days are matched by plain string equality with fechaActual, so a date written in
                // any other format never matches.
                if (fechaDiaActual != null && fechaDiaActual == fechaActual) {
                    gson.toJson(diaActual.hourly)
                    println("La fecha coincide con el día actual en la posición: $i")
                    val horaDelDia = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    val minutos2 = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    // The displayed time string is built from the UTC-shifted minute count,
                    // separately from horaDelDia.
                    wid20Hora = Funciones.obtenerHoraDesdeMinutos(minutos2)

                    if (tiempo.data1!!.weather!![i]!!.hourly != null && tiempo.data1!!.weather!![i]!!.hourly!!.isNotEmpty()) {
                        // hourly is indexed directly by horaDelDia, so the code expects one entry
                        // per hour with index equal to the hour, 0 to 23; a shorter list throws
                        // here.
                        val hourlyActual = tiempo.data1!!.weather!![i]!!.hourly!![horaDelDia]!!
                        wid20Dir16Point = hourlyActual.winddir16Point
                        println("wid20Dir16Point: $wid20Dir16Point")

                        wid20Presion = tiempo.data1!!.weather!![i]!!.hourly!![horaDelDia]!!.pressure

                        // Only the exact string "0" triggers the rounded conversion; any other
                        // value, including null, keeps the pressure string as it came from the
                        // JSON.
                        if (unidad2 == "0") {
                            wid20Presion = wid20Presion?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()
                        }

                        val horasArray = Array(6) { 0 }
                        val diasArray = Array(6) { 0 }

                        // Example: horaDelDia 10 gives hours 11 to 16, all on day i.
                        var horaActual = horaDelDia + 1 // Empieza en la hora siguiente a horaDelDia y se ajusta si es necesario
                        // This Int shadows the day object named diaActual for the rest of the
                        // block and records which weather index each of the six slots belongs to.
                        var diaActual = i

                        // Iterar sobre las próximas 6 horas
                        for (k in 0 until 6) {
                            // When the hour reaches 24 it restarts at 0, and that slot and every
                            // later one move to the next day; without it in weather they stay null.
                            if (horaActual + k >= 24) { // Verificar si horaActual + k es igual o mayor que 24
                                // Example with horaDelDia 21: the slots get hours 22 and 23 on day
                                // i, then at k 2 the sum reaches 24, horaActual becomes -2 and day
                                // i+1 gets hours 0, 1, 2, 3. With horaDelDia 23 the reset already
                                // happens at k 0, giving 0 to 5 on day i+1.
                                horaActual = 0 - k // Para que horaActual + k vuelva a 0
                                diaActual += 1 // Sumar 1 al día actual
                            }
                            horasArray[k] = horaActual + k // Guardar el valor de hora
                            diasArray[k] = diaActual // Guardar el valor del día correspondiente
                            println("Valor de hora:" + horasArray[k]) // Imprimir el valor para verificar
                            println("Valor de dia:" + diasArray[k]) // Imprimir el valor para verificar
                        }

                        // Hour labels are plain numbers without padding, for example "9" rather
                        // than "09".
                        numHora_1 = horasArray[0].toString()
                        numHora_2 = horasArray[1].toString()
                        numHora_3 = horasArray[2].toString()
                        numHora_4 = horasArray[3].toString()
                        numHora_5 = horasArray[4].toString()
                        numHora_6 = horasArray[5].toString()


                        if (unidad2 == "0") {
                            // getOrNull turns a missing next day or hour into a null pressure
                            // instead of an exception, and the let then skips the conversion for
                            // that null.
                            wid20Presion_1 = tiempo.data1!!.weather!!.getOrNull(diasArray[0])?.hourly?.getOrNull(horasArray[0])?.pressure
                            wid20Presion_1 = wid20Presion_1?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()

                            wid20Presion_2 = tiempo.data1!!.weather!!.getOrNull(diasArray[1])?.hourly?.getOrNull(horasArray[1])?.pressure
                            wid20Presion_2 = wid20Presion_2?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()

                            wid20Presion_3 = tiempo.data1!!.weather!!.getOrNull(diasArray[2])?.hourly?.getOrNull(horasArray[2])?.pressure
                            wid20Presion_3 = wid20Presion_3?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()

                            wid20Presion_4 = tiempo.data1!!.weather!!.getOrNull(diasArray[3])?.hourly?.getOrNull(horasArray[3])?.pressure
                            wid20Presion_4 = wid20Presion_4?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()

                            wid20Presion_5 = tiempo.data1!!.weather!!.getOrNull(diasArray[4])?.hourly?.getOrNull(horasArray[4])?.pressure
                            wid20Presion_5 = wid20Presion_5?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()

                            wid20Presion_6 = tiempo.data1!!.weather!!.getOrNull(diasArray[5])?.hourly?.getOrNull(horasArray[5])?.pressure
                            wid20Presion_6 = wid20Presion_6?.let { Funciones.convertirYPresionARedondeado(it) }?.toString()
                        } else {
                            // The same six lookups without conversion, so each value is the raw
                            // JSON string or null.
                            wid20Presion_1 = tiempo.data1!!.weather!!.getOrNull(diasArray[0])?.hourly?.getOrNull(horasArray[0])?.pressure
                            wid20Presion_2 = tiempo.data1!!.weather!!.getOrNull(diasArray[1])?.hourly?.getOrNull(horasArray[1])?.pressure
                            wid20Presion_3 = tiempo.data1!!.weather!!.getOrNull(diasArray[2])?.hourly?.getOrNull(horasArray[2])?.pressure
                            wid20Presion_4 = tiempo.data1!!.weather!!.getOrNull(diasArray[3])?.hourly?.getOrNull(horasArray[3])?.pressure
                            wid20Presion_5 = tiempo.data1!!.weather!!.getOrNull(diasArray[4])?.hourly?.getOrNull(horasArray[4])?.pressure
                            wid20Presion_6 = tiempo.data1!!.weather!!.getOrNull(diasArray[5])?.hourly?.getOrNull(horasArray[5])?.pressure
                        }

                        // Detectar si la presión sube o baja comparando la hora actual con las dos siguientes:
                        // "2" si la actual es mayor que la siguiente (o igual a ella y mayor que la posterior),
                        // "1" en el resto de casos con cambio y "0" si no hay cambio.
                        var wid20Presion_2: String? = null
                        // These two locals shadow the outer wid20Presion_2 and wid20Presion_3
                        // until the block ends. The trend lookups below therefore do not change
                        // what is saved under the wid20Presion_2 and wid20Presion_3 keys.
                        var wid20Presion_3: String? = null

                        // For hours up to 19, both following hours stay within the same day. Hours
                        // 20 and 21 are spelled out below with the same result.
                        if (horaDelDia < 20) {

                            // Unlike the six-slot lookups, these use !!, so a missing or null
                            // hourly entry throws instead of yielding null.
                            wid20Presion_2 = tiempo.data1!!.weather!![i]!!.hourly!![horaDelDia + 1]!!.pressure
                            wid20Presion_3 = tiempo.data1!!.weather!![i]!!.hourly!![horaDelDia + 2]!!.pressure
                        } else if (horaDelDia == 20) {

                            wid20Presion_2 = tiempo.data1!!.weather!![i]!!.hourly!![21]!!.pressure
                            wid20Presion_3 = tiempo.data1!!.weather!![i]!!.hourly!![22]!!.pressure
                        } else if (horaDelDia == 21) {

                            wid20Presion_2 = tiempo.data1!!.weather!![i]!!.hourly!![22]!!.pressure
                            wid20Presion_3 = tiempo.data1!!.weather!![i]!!.hourly!![23]!!.pressure
                        } else if (horaDelDia == 22) {

                            wid20Presion_2 = tiempo.data1!!.weather!![i]!!.hourly!![23]!!.pressure

                            // On the last day there is no next day, so the same day's hour 0
                            // stands in. With three days and i equal to 2, hour 22 compares
                            // against hourly 23 and hourly 0 of day 2.
                            if (i == (tiempo.data1!!.weather?.size ?: 0) - 1) {

                                wid20Presion_3 = tiempo.data1!!.weather!![i]!!.hourly!![0]!!.pressure
                            } else {

                                wid20Presion_3 = tiempo.data1!!.weather!![i + 1]!!.hourly!![0]!!.pressure
                            }
                        } else if (horaDelDia == 23) {

                            // At hour 23 both comparison points lie after midnight: hours 0 and 1
                            // of the next day, or of the same day when i is the last index.
                            if (i == (tiempo.data1!!.weather?.size ?: 0) - 1) {

                                wid20Presion_2 = tiempo.data1!!.weather!![i]!!.hourly!![0]!!.pressure

                                wid20Presion_3 = tiempo.data1!!.weather!![i]!!.hourly!![1]!!.pressure
                            } else {

                                wid20Presion_2 = tiempo.data1!!.weather!![i + 1]!!.hourly!![0]!!.pressure

                                wid20Presion_3 = tiempo.data1!!.weather!![i + 1]!!.hourly!![1]!!.pressure
                            }
                        }


                        // Because this value is unconverted, it is compared with unconverted
                        // neighbours, so the unidad2 setting never changes the trend.
                        wid20Presion2 = tiempo.data1!!.weather!![i]!!.hourly!![horaDelDia]!!.pressure // diferente a wid20Presion porque esta no se recorta y se guarda en una variable diferente wid20Presion2
                        // If any of the three pressures is null, the trend keeps its "0" default.
                        if (wid20Presion2 != null && wid20Presion_2 != null && wid20Presion_3 != null) {
                            if (wid20Presion2.toDouble() != wid20Presion_2.toDouble() || wid20Presion2.toDouble() != wid20Presion_3.toDouble()) {
                                wid20Tendencia5 = if (wid20Presion2.toDouble() > wid20Presion_2.toDouble() || wid20Presion2.toDouble() == wid20Presion_2.toDouble() && wid20Presion2.toDouble() > wid20Presion_3.toDouble()
                                ) {
                                    "2"
                                } else {
                                    "1"
                                }
                            }
                        }

                        // Interrumpir el bucle for cuando se encuentra el día actual
                        break
                    } else {
                        // Sin datos horarios para el día actual: dejar de buscar
                        break
                    }
                }
            }

            // Every key ends in appWidgetId, so each widget instance has its own set, for example
            // wid20Meter7 for widget 7. This runs even when no day matched, and then writes the
            // defaults.
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()
            prefs.putString("wid20Zone$appWidgetId", nombreSeleccionado)
            prefs.putString("wid20Id$appWidgetId", id)
            // Stores the current-hour pressure, converted when unidad2 is "0".
            prefs.putString("wid20Meter$appWidgetId", wid20Presion)

            prefs.putString("wid20Unit$appWidgetId", unidad)
            prefs.putString("wid20Unit2$appWidgetId", unidad2)
            prefs.putString("wid20UnitTheme$appWidgetId", unidadTheme)

            println("wid20Dir16Point: null")
            // The trend code is stored under the DateFooter1 key.
            prefs.putString("wid20DateFooter1$appWidgetId", wid20Tendencia5)
            // These values are never assigned in this method, so they are written as null; for
            // SharedPreferences a null string removes the key.
            prefs.putString("wid20DateFooter2$appWidgetId", wid20DateFooter2)
            prefs.putString("wid20IcoFooter1$appWidgetId", icoPrevision)
            prefs.putString("wid20IcoFooter2$appWidgetId", iconoPrecipitacion)
            prefs.putString("wid20Description$appWidgetId", descripcionPrevision)
            prefs.putString("wid20Hora$appWidgetId", wid20Hora)

            // The six direction slots likewise keep their null initial values.
            prefs.putString("wid20Dir16Point_1$appWidgetId", wid20Dir16Point_1)
            prefs.putString("wid20Dir16Point_2$appWidgetId", wid20Dir16Point_2)
            prefs.putString("wid20Dir16Point_3$appWidgetId", wid20Dir16Point_3)
            prefs.putString("wid20Dir16Point_4$appWidgetId", wid20Dir16Point_4)
            prefs.putString("wid20Dir16Point_5$appWidgetId", wid20Dir16Point_5)
            prefs.putString("wid20Dir16Point_6$appWidgetId", wid20Dir16Point_6)

            prefs.putString("wid20Presion_1$appWidgetId", wid20Presion_1)
            prefs.putString("wid20Presion_2$appWidgetId", wid20Presion_2)
            prefs.putString("wid20Presion_3$appWidgetId", wid20Presion_3)
            prefs.putString("wid20Presion_4$appWidgetId", wid20Presion_4)
            prefs.putString("wid20Presion_5$appWidgetId", wid20Presion_5)
            prefs.putString("wid20Presion_6$appWidgetId", wid20Presion_6)

            // Hour labels stay null when today's hourly list was empty or no day matched.
            prefs.putString("wid20NumHora_1$appWidgetId", numHora_1)
            prefs.putString("wid20NumHora_2$appWidgetId", numHora_2)
            prefs.putString("wid20NumHora_3$appWidgetId", numHora_3)
            prefs.putString("wid20NumHora_4$appWidgetId", numHora_4)
            prefs.putString("wid20NumHora_5$appWidgetId", numHora_5)
            prefs.putString("wid20NumHora_6$appWidgetId", numHora_6)

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, so reads made right after see the new values.
            prefs.apply()
        }

        // Después de usar los datos, establecer tiempo.data1 como null
        tiempo.data1 = null
        // With both references cleared, the parsed tree can be collected; System.gc() is only a
        // request to the runtime.
        tiempo = null

        // Llama al recolector de basura
        System.gc()

    }
}
