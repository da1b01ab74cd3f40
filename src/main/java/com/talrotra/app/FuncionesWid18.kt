/*
 * Parses a weather JSON string with Gson and turns it into the strings that one widget instance
 * shows, saving them in the "WidgetPrefs" SharedPreferences under keys that end in the widget id.
 * It takes the first day in data2.weather whose date equals today at the given UTC offset. From
 * that day it reads the wind for the current hour, then steps through the next six hours, moving
 * into the following day when the hours run past the end of the day's list. Speeds are converted
 * with Funciones.unidadVelocidad using unidad3 and unidad2, and the raw values are saved next to
 * the converted ones. The stored keys are the only output, so anything that draws the widget has
 * to read these exact key names with the same id suffix.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

/**
 * Holds no state of its own: each call works only from its arguments and leaves its results in
 * SharedPreferences.
 */
object FuncionesWid18 {
    /**
     * Returns nothing; its results are the preference entries it writes. id, nombreSeleccionado,
     * unidad and unidadTheme are stored as given, utc is the offset handed to the Funciones date,
     * hour and minute helpers, and context supplies the SharedPreferences.
     */
    fun UsarJsonWid18(
        id: String?,
        nombreSeleccionado: String?,
        unidad: String?,
        unidad2: String?,
        unidad3: String?,
        unidadTheme: String?,
        utc: Int,
        jsonData: String?,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {

        // Trace output goes to standard output only and has no effect on what is stored.
        println("Funciones.UsarJsonwid18")
        println("Funciones.UsarJsonwid18  appWidgetId:" + appWidgetId)
        println("Funciones.UsarJsonwid18  unidad:" + unidad)
        println(id)
        println(nombreSeleccionado)

        val gson = Gson()
        // If parsing throws or yields null, the method returns before anything is written, so the
        // widget keeps whatever values an earlier call saved.
        val tiempoMar: JsonTiempoMar?
        try {
            // Convierte el JSON a un objeto JsonTiempoMar
            tiempoMar = gson.fromJson(jsonData, JsonTiempoMar::class.java)
        } catch (e: Exception) {
            // Manejar el error de análisis del JSON
            e.printStackTrace()
            // Malformed JSON ends the call here, without writing preferences and without clearing
            // data2 below.
            return
        }
        // Un JSON nulo o vacío no produce ningún objeto
        if (tiempoMar == null) {
            return
        }

        // Obtén la fecha actual en el formato yyyy-MM-dd
        // The date, like the hour below, comes from the utc offset, and must equal weather.date.
        val currentDate = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // Raw current-hour speed string, taken from windspeedMiles before conversion and stored
        // under wid18Velocidad.
        var windspeedMiles: String? = null
        // Converted current-hour speed; it is stored under the wid18Meter key.
        var wid18Altura: String? = null
        var wid18Racha: String? = null
        // Unlike the other values this one starts as an empty string, so an empty string is saved
        // when no day matches.
        var wid18Hora: String = ""
        // 16-point direction text for the current hour, saved as wid18DateFooter1.
        var wid18Dir16Point: String? = null
        // Slots _1 to _6 are the six following hours, in order; the direction slots end up holding
        // winddirDegree values.
        var wid18Dir16Point_1: String? = null
        var wid18Dir16Point_2: String? = null
        var wid18Dir16Point_3: String? = null
        var wid18Dir16Point_4: String? = null
        var wid18Dir16Point_5: String? = null
        var wid18Dir16Point_6: String? = null
        // Converted speeds for the six following hours; each stays null when the raw speed or
        // either unit is missing.
        var wid18Velocidad_1: String? = null
        var wid18Velocidad_2: String? = null
        var wid18Velocidad_3: String? = null
        var wid18Velocidad_4: String? = null
        var wid18Velocidad_5: String? = null
        var wid18Velocidad_6: String? = null
        // Raw windspeedMiles strings for the same six hours, kept unconverted.
        var wid18VelocidadMiles_1: String? = null
        var wid18VelocidadMiles_2: String? = null
        var wid18VelocidadMiles_3: String? = null
        var wid18VelocidadMiles_4: String? = null
        var wid18VelocidadMiles_5: String? = null
        var wid18VelocidadMiles_6: String? = null
        // Hour-of-day numbers for the six slots as strings, so the widget can label each column.
        var wid18NumHora_1: String? = null
        var wid18NumHora_2: String? = null
        var wid18NumHora_3: String? = null
        var wid18NumHora_4: String? = null
        var wid18NumHora_5: String? = null
        var wid18NumHora_6: String? = null
        // Current-hour wind direction in degrees, saved as wid18IcoFooter1.
        var wid18IcoFooter1: String? = null




        // A null data2, a null weather list or an empty list skips both the lookup and the save,
        // though data2 is still cleared at the end.
        if (tiempoMar.data2 != null) {
            if (tiempoMar.data2!!.weather != null) {

                // Comprueba que la lista Weather no esté vacía
                if (!tiempoMar.data2!!.weather!!.isEmpty()) {
                    // Itera a través de los elementos del arreglo weather
                    println("Número de elementos en 'weather': " + tiempoMar.data2!!.weather!!.size)

                    // Scans the days in list order; the break below stops at the first matching
                    // date.
                    for (i in tiempoMar.data2!!.weather!!.indices) {
                        // The !! requires every entry in weather to be non-null.
                        val weather = tiempoMar.data2!!.weather!![i]!!

                        // Comprueba si la fecha del objeto 'Weather' coincide con la fecha actual
                        if (weather.date != null && weather.date == currentDate) {
                            // Convierte hourly a JSON
                            val weatherJson = gson.toJson(weather.hourly)

                            println("La fecha coincide con el día actual en la posición: $i")

                            //HORA
                            val horaActual = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                            println("horaDelDia: $horaActual")

                            //MINUTOS
                            val minutos = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                            // The displayed time is built from the minutes at the offset. It is
                            // set before the hourly check, so it is saved even when the matched
                            // day has no hourly data.
                            wid18Hora = Funciones.obtenerHoraDesdeMinutos(minutos)

                            //OBTIENE VALORES DE WEATHER ITEM hora Actual
                            // Obtiene una referencia al arreglo de objetos "hourly"
                            val hourlyArray = tiempoMar.data2!!.weather!![i]!!.hourly
                            // Verifica si el arreglo "hourly" no es nulo ni está vacío
                            if (hourlyArray != null && !hourlyArray.isEmpty()) {

                                // Accede al elemento correspondiente a la hora actual en el arreglo "hourly"

                                //DIRECCION
                                println(
                                    "wid18Dir16Point: ${
                                        tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.winddir16Point
                                    }"
                                )
                                // hourly is indexed directly by the hour number, so position n
                                // must stand for hour n of the day, and the list needs at least
                                // horaActual + 1 entries.
                                windspeedMiles =
                                    tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.windspeedMiles
                                // A missing speed or unit leaves no value. The converted current
                                // speed is kept under the Altura name and saved as wid18Meter.
                                wid18Altura = if (tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.windspeedMiles != null && unidad3 != null && unidad2 != null) {
                                    Funciones.unidadVelocidad(
                                        tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.windspeedMiles!!,
                                        unidad3,
                                        unidad2
                                    )
                                } else {
                                    null
                                }
                                println("wid18Altura:$wid18Altura")
                                // As with wid18Altura, a missing gust or unit leaves no value.
                                wid18Racha =
                                    if (tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.windGustMiles != null && unidad3 != null && unidad2 != null) {
                                        Funciones.unidadVelocidad(
                                            tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.windGustMiles!!,
                                            unidad3,
                                            unidad2
                                        )
                                    } else {
                                        null
                                    }
                                println("wid18Racha:$wid18Racha")

                                // Itera 6 horas consecutivas a partir de la siguiente hora
                                var horasDesdeMedianoche = horaActual + 1
                                // Inicializa los arrays para almacenar los valores
                                val horas = Array(6) { 0 }  // Array para almacenar los valores de hora
                                // Holds indexes into weather, starting at i, not day numbers. One
                                // past the end of the list leaves that hour's values null.
                                val dias = Array(6) { 0 }   // Array para almacenar los valores de día

                                // Current-hour direction as 16-point text; wid18IcoFooter1 below
                                // holds the same hour in degrees.
                                wid18Dir16Point = tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.winddir16Point

                                // Variable para llevar un seguimiento del índice del día actual
                                var d = i



                                // Itera 6 veces en un bucle
                                for (h in 0 until 6) {
                                    // Si la hora supera las horas del día, pasa al día siguiente
                                    if (horasDesdeMedianoche + h >= tiempoMar.data2!!.weather!![i]!!.hourly?.size ?: 24) {
                                        // When the next hour reaches the size of the matched day's
                                        // hourly list, the slot moves to the next weather entry.
                                        // horasDesdeMedianoche becomes -h so that this slot gets
                                        // hour 0 and later slots get 1, 2 and so on. For example,
                                        // with horaActual 21 and 24 entries the start is 22, which
                                        // gives horas [22,23,0,1,2,3] and dias
                                        // [i,i,i+1,i+1,i+1,i+1]. The size compared is always that
                                        // of day i.
                                        d++  // Incrementa el día
                                        horasDesdeMedianoche = 0 - h  // Hace que la hora vuelva a 0
                                    }
                                    // With horaActual 23 the start is 24, so the wrap happens at h
                                    // = 0 and the slots get hours 0 to 5 of day i + 1.
                                    val hora= horasDesdeMedianoche + h
                                    horas[h] = hora// Almacena el valor de hora en horas
                                    // dias[h] is the weather index paired with horas[h]; the two
                                    // arrays are always read together.
                                    dias[h] = d  // Almacena el valor de d en dias

                                    // Imprime en consola los valores de hora y día
                                    println("Valor de hora:" + hora)
                                    println("Valor de dia:" + d)
                                }

                                // For example, horas [22,23,0,1,2,3] becomes the strings "22",
                                // "23", "0", "1", "2" and "3".
                                wid18NumHora_1 = horas[0].toString()
                                wid18NumHora_2 = horas[1].toString()
                                wid18NumHora_3 = horas[2].toString()
                                wid18NumHora_4 = horas[3].toString()
                                wid18NumHora_5 = horas[4].toString()
                                wid18NumHora_6 = horas[5].toString()

                                //ACCEDE A LOS VALORES DE LAS 6 HORAS
                                wid18Dir16Point_1 = tiempoMar.data2!!.weather!!.getOrNull(dias[0])?.hourly?.getOrNull(horas[0])?.winddirDegree
                                // Each slot reads weather[dias[n]].hourly[horas[n]].winddirDegree.
                                // getOrNull and the safe calls turn a missing day, a missing
                                // hourly list or a missing hour into null instead of throwing.
                                wid18Dir16Point_2 = tiempoMar.data2!!.weather!!.getOrNull(dias[1])?.hourly?.getOrNull(horas[1])?.winddirDegree
                                wid18Dir16Point_3 = tiempoMar.data2!!.weather!!.getOrNull(dias[2])?.hourly?.getOrNull(horas[2])?.winddirDegree
                                wid18Dir16Point_4 = tiempoMar.data2!!.weather!!.getOrNull(dias[3])?.hourly?.getOrNull(horas[3])?.winddirDegree
                                wid18Dir16Point_5 = tiempoMar.data2!!.weather!!.getOrNull(dias[4])?.hourly?.getOrNull(horas[4])?.winddirDegree
                                wid18Dir16Point_6 = tiempoMar.data2!!.weather!!.getOrNull(dias[5])?.hourly?.getOrNull(horas[5])?.winddirDegree

                                // Conversion runs only when the slot's raw speed is present. The
                                // unit lets then yield null if unidad3 or unidad2 is null, and
                                // both units are passed in the same order as for the current hour.
                                wid18Velocidad_1 = if (tiempoMar.data2!!.weather!!.getOrNull(dias[0])?.hourly?.getOrNull(horas[0])?.windspeedMiles != null) {
                                    // unidad3 goes in as the second argument and unidad2 as the
                                    // third, matching the current-hour conversion.
                                    unidad3?.let {
                                        unidad2?.let { it1 ->
                                            Funciones.unidadVelocidad(
                                                tiempoMar.data2!!.weather!!.getOrNull(dias[0])?.hourly?.getOrNull(horas[0])?.windspeedMiles.toString(),
                                                it,
                                                it1
                                            )?.toString()
                                        }
                                    }
                                } else {
                                    null
                                }
                                println("wid18Velocidad_1:$wid18Velocidad_1")

                                // Same lookup and conversion as slot 1, applied to the second
                                // forecast hour.
                                wid18Velocidad_2 = if (tiempoMar.data2!!.weather!!.getOrNull(dias[1])?.hourly?.getOrNull(horas[1])?.windspeedMiles != null) {
                                    unidad3?.let {
                                        unidad2?.let { it1 ->
                                            Funciones.unidadVelocidad(
                                                tiempoMar.data2!!.weather!!.getOrNull(dias[1])?.hourly?.getOrNull(horas[1])?.windspeedMiles.toString(),
                                                it,
                                                it1
                                            )?.toString()
                                        }
                                    }
                                } else {
                                    null
                                }
                                println("wid18Velocidad_2:$wid18Velocidad_2")

                                // Third forecast hour, with the same null rules as slot 1.
                                wid18Velocidad_3 =
                                    if (tiempoMar.data2!!.weather!!.getOrNull(dias[2])?.hourly?.getOrNull(horas[2])?.windspeedMiles != null) {
                                        unidad3?.let {
                                            unidad2?.let { it1 ->
                                                Funciones.unidadVelocidad(
                                                    tiempoMar.data2!!.weather!!.getOrNull(dias[2])?.hourly?.getOrNull(horas[2])?.windspeedMiles.toString(),
                                                    it,
                                                    it1
                                                )?.toString()
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                println("wid18Velocidad_3:$wid18Velocidad_3")

                                // Fourth forecast hour; a day index past the end of weather leaves
                                // this null.
                                wid18Velocidad_4 =
                                    if (tiempoMar.data2!!.weather!!.getOrNull(dias[3])?.hourly?.getOrNull(horas[3])?.windspeedMiles != null) {
                                        unidad3?.let {
                                            unidad2?.let { it1 ->
                                                Funciones.unidadVelocidad(
                                                    tiempoMar.data2!!.weather!!.getOrNull(dias[3])?.hourly?.getOrNull(horas[3])?.windspeedMiles.toString(),
                                                    it,
                                                    it1
                                                )?.toString()
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                println("wid18Velocidad_4:$wid18Velocidad_4")

                                // Fifth forecast hour, with the same null rules as slot 1.
                                wid18Velocidad_5 =
                                    if (tiempoMar.data2!!.weather!!.getOrNull(dias[4])?.hourly?.getOrNull(horas[4])?.windspeedMiles != null) {
                                        unidad3?.let {
                                            unidad2?.let { it1 ->
                                                Funciones.unidadVelocidad(
                                                    tiempoMar.data2!!.weather!!.getOrNull(dias[4])?.hourly?.getOrNull(horas[4])?.windspeedMiles.toString(),
                                                    it,
                                                    it1
                                                )?.toString()
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                println("wid18Velocidad_5:$wid18Velocidad_5")

                                // Sixth and last forecast hour, which is the slot most likely to
                                // fall on the following day.
                                wid18Velocidad_6 =
                                    if (tiempoMar.data2!!.weather!!.getOrNull(dias[5])?.hourly?.getOrNull(horas[5])?.windspeedMiles != null) {
                                        unidad3?.let {
                                            unidad2?.let { it1 ->
                                                Funciones.unidadVelocidad(
                                                    tiempoMar.data2!!.weather!!.getOrNull(dias[5])?.hourly?.getOrNull(horas[5])?.windspeedMiles.toString(),
                                                    it,
                                                    it1
                                                )?.toString()
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                println("wid18Velocidad_6:$wid18Velocidad_6")

                                // These raw values use the same dias and horas pairs as the
                                // converted ones, so slot n of both sets always refers to the same
                                // hour.
                                wid18VelocidadMiles_1 = tiempoMar.data2!!.weather!!.getOrNull(dias[0])?.hourly?.getOrNull(horas[0])?.windspeedMiles
                                wid18VelocidadMiles_2 = tiempoMar.data2!!.weather!!.getOrNull(dias[1])?.hourly?.getOrNull(horas[1])?.windspeedMiles
                                wid18VelocidadMiles_3 = tiempoMar.data2!!.weather!!.getOrNull(dias[2])?.hourly?.getOrNull(horas[2])?.windspeedMiles
                                wid18VelocidadMiles_4 = tiempoMar.data2!!.weather!!.getOrNull(dias[3])?.hourly?.getOrNull(horas[3])?.windspeedMiles
                                wid18VelocidadMiles_5 = tiempoMar.data2!!.weather!!.getOrNull(dias[4])?.hourly?.getOrNull(horas[4])?.windspeedMiles
                                wid18VelocidadMiles_6 = tiempoMar.data2!!.weather!!.getOrNull(dias[5])?.hourly?.getOrNull(horas[5])?.windspeedMiles

                                // Reads the current hour again, by index, from the matched day.
                                wid18IcoFooter1 = tiempoMar.data2!!.weather!![i]!!.hourly!![horaActual]!!.winddirDegree

                            }

                            // Only the first matching day is used. The break is taken even when
                            // that day's hourly list is empty, which leaves all wind values null.
                            break
                        }
                    }

                    // Obtén una referencia a SharedPreferences
                    val sharedPrefs = context.getSharedPreferences(
                        "WidgetPrefs",  // Nombre de la preferencia
                        Context.MODE_PRIVATE  // Modo de acceso privado
                    )
                    // Obtén el editor de SharedPreferences
                    val editor = sharedPrefs.edit()
                    // Guardar datos en SharedPreferences
                    editor.putString("wid18Zone$appWidgetId", nombreSeleccionado)
                    // Every key ends in appWidgetId, so each instance of this widget keeps its own
                    // set of values in the shared "WidgetPrefs" file.
                    editor.putString("wid18Id$appWidgetId", id)
                    // The save runs whenever the weather list is non-empty, even if no date
                    // matched. In that case every computed value is null, and on Android putString
                    // with a null value removes the key.
                    editor.putString("wid18Meter$appWidgetId", wid18Altura)
                    // The raw speed is stored here, while wid18Meter above holds the converted
                    // one.
                    editor.putString("wid18Velocidad$appWidgetId", windspeedMiles)
                    // unidad is only stored; the conversions in this method use unidad3 and
                    // unidad2.
                    editor.putString("wid18Unit$appWidgetId", unidad)
                    editor.putString("wid18Unit2$appWidgetId", unidad2)
                    editor.putString("wid18Unit3$appWidgetId", unidad3)
                    editor.putString("wid18UnitTheme$appWidgetId", unidadTheme)
                    //FOOTER
                    println("wid18Dir16Point: $wid18Dir16Point")
                    // Footer values: text direction in DateFooter1, converted gust in DateFooter2
                    // and direction in degrees in IcoFooter1.
                    editor.putString("wid18DateFooter1$appWidgetId", wid18Dir16Point)
                    editor.putString("wid18DateFooter2$appWidgetId", wid18Racha)
                    editor.putString("wid18IcoFooter1$appWidgetId", wid18IcoFooter1)

                    // Hora
                    editor.putString("wid18Hora$appWidgetId", wid18Hora)
                    // Despite the key names, these six entries hold winddirDegree values.
                    editor.putString("wid18Dir16Point_1$appWidgetId", wid18Dir16Point_1)
                    editor.putString("wid18Dir16Point_2$appWidgetId", wid18Dir16Point_2)
                    editor.putString("wid18Dir16Point_3$appWidgetId", wid18Dir16Point_3)
                    editor.putString("wid18Dir16Point_4$appWidgetId", wid18Dir16Point_4)
                    editor.putString("wid18Dir16Point_5$appWidgetId", wid18Dir16Point_5)
                    editor.putString("wid18Dir16Point_6$appWidgetId", wid18Dir16Point_6)
                    // Converted speeds for the six slots; they are strings, or absent when
                    // conversion was skipped.
                    editor.putString("wid18Velocidad_1$appWidgetId", wid18Velocidad_1)
                    editor.putString("wid18Velocidad_2$appWidgetId", wid18Velocidad_2)
                    editor.putString("wid18Velocidad_3$appWidgetId", wid18Velocidad_3)
                    editor.putString("wid18Velocidad_4$appWidgetId", wid18Velocidad_4)
                    editor.putString("wid18Velocidad_5$appWidgetId", wid18Velocidad_5)
                    editor.putString("wid18Velocidad_6$appWidgetId", wid18Velocidad_6)
                    // Unconverted windspeedMiles strings for the same six slots.
                    editor.putString("wid18VelocidadMiles_1$appWidgetId", wid18VelocidadMiles_1)
                    editor.putString("wid18VelocidadMiles_2$appWidgetId", wid18VelocidadMiles_2)
                    editor.putString("wid18VelocidadMiles_3$appWidgetId", wid18VelocidadMiles_3)
                    editor.putString("wid18VelocidadMiles_4$appWidgetId", wid18VelocidadMiles_4)
                    editor.putString("wid18VelocidadMiles_5$appWidgetId", wid18VelocidadMiles_5)
                    editor.putString("wid18VelocidadMiles_6$appWidgetId", wid18VelocidadMiles_6)
                    // Hour labels for the slots, for example "22", "23", "0", "1", "2", "3" across
                    // a midnight wrap.
                    editor.putString("wid18NumHora_1$appWidgetId", wid18NumHora_1)
                    editor.putString("wid18NumHora_2$appWidgetId", wid18NumHora_2)
                    editor.putString("wid18NumHora_3$appWidgetId", wid18NumHora_3)
                    editor.putString("wid18NumHora_4$appWidgetId", wid18NumHora_4)
                    editor.putString("wid18NumHora_5$appWidgetId", wid18NumHora_5)
                    editor.putString("wid18NumHora_6$appWidgetId", wid18NumHora_6)

                    // Aplicar los cambios
                    editor.apply()
                }

            }

        }

        // Reached only when parsing produced an object. Dropping data2 after the values are saved
        // releases the parsed forecast, and System.gc() is only a request to the runtime.
        tiempoMar.data2 = null
        // Solicita la ejecución del Garbage Collector
        System.gc()

    }


}
