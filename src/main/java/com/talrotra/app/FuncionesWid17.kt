/*
 * Turns a weather JSON string into the values that one widget instance shows, and saves them under
 * keys ending in that widget's id. UsarJsonWid17 parses the JSON with Gson and finds the forecast
 * day whose date equals today's date shifted by the utc offset. From that day's hourly list it
 * reads the wind entry for the current hour. It then builds a six-hour window that starts at the
 * next hour and may roll into the following day, and collects direction, raw speed and converted
 * speed for each slot. All results go through one SharedPreferences editor for the WidgetPrefs
 * file, applied once at the end.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

/**
 * Keeps no state between calls; every value lives in locals of the single function below.
 */
object FuncionesWid17 {
    /**
     * unidad and unidadTheme are only stored. unidad2 and unidad3 are passed, in the order unidad3
     * then unidad2, to Funciones.unidadVelocidad for every converted speed, so if either is null
     * every converted value stays null. appWidgetId is appended to every key, which keeps several
     * widgets apart inside the same preferences file.
     */
    fun UsarJsonWid17( id: String?, nombreSeleccionado: String?, unidad: String?,unidad2: String?,unidad3: String?,unidadTheme: String?, utc: Int,  jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Converted gust for the current hour. It is declared outside the weather check because it
        // is saved with the other values, and it stays null when no day matches.
        var racha :String? = null
        println("Funciones.UsarJsonwid17")
        println("Funciones.UsarJsonwid17  appWidgetId:$appWidgetId")
        println("Funciones.UsarJsonwid17  unidad:$unidad")
        println(id)
        println(nombreSeleccionado)
        val gson = Gson()
        val tiempo: JsonTiempo
        try {
            // If the string cannot be parsed, the call ends here before any preference is written,
            // so the widget's previously saved values are left as they were.
            tiempo = gson.fromJson(jsonData, JsonTiempo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // obtenermos la fecha de hoy
        // Today's date uses the utc offset, as the hour below does.
        val fechaHoy = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        //comprobamos si el json esta vacio o no

        if (tiempo.data1 != null && tiempo.data1!!.weather != null && !tiempo.data1!!.weather!!.isEmpty()) {
            // Only past this check are keys rewritten. When data1 or its weather list is missing
            // or empty, nothing is saved and the existing keys stay untouched.
            val sizeJson = tiempo.data1!!.weather!!.size
            println("Número de elementos en 'weather': $sizeJson")

            // Valores que se guardan siempre; quedan vacíos si no hay datos para el día actual
            var hora: String? = ""
            var wid17Altura: String? = null
            var wid17Velocidad: String? = null
            var wid17DateFooter1: String? = null
            var wid17IcoFooter1: String? = null
            var wid17DirPoint1: String? = null
            var wid17DirPoint2: String? = null
            var wid17DirPoint3: String? = null
            var wid17DirPoint4: String? = null
            var wid17DirPoint5: String? = null
            var wid17DirPoint6: String? = null
            var wid17NumHora1: String? = null
            var wid17NumHora2: String? = null
            var wid17NumHora3: String? = null
            var wid17NumHora4: String? = null
            var wid17NumHora5: String? = null
            var wid17NumHora6: String? = null
            var wid17VelocidadMiles1: String? = null
            var wid17VelocidadMiles2: String? = null
            var wid17VelocidadMiles3: String? = null
            var wid17VelocidadMiles4: String? = null
            var wid17VelocidadMiles5: String? = null
            var wid17VelocidadMiles6: String? = null
            var wid17Velocidad1: String? = null
            var wid17Velocidad2: String? = null
            var wid17Velocidad3: String? = null
            var wid17Velocidad4: String? = null
            var wid17Velocidad5: String? = null
            var wid17Velocidad6: String? = null

            // Buscamos el día actual
                val weatherList: List<JsonTiempo.Weather> = tiempo.data1!!.weather!!
                // Only the first day whose date string equals fechaHoy is used, because the break
                // below stops the scan. If no day matches, every value keeps its initial state and
                // is saved anyway: hora as an empty string and the rest as null, which
                // SharedPreferences.Editor treats as removing that key.
                for (i in weatherList.indices) {
                    val day = weatherList[i]
                    if (day.date != null && day.date == fechaHoy) {
                        gson.toJson(day.hourly)
                        println("La fecha coincide con el día actual en la posición: $i")
                        // horaDelDia is used directly as an index into the hourly list, so the
                        // list is expected to hold one entry per hour starting at hour 0. A list
                        // shorter than horaDelDia + 1 throws outside the try above, and then
                        // nothing is saved.
                        val horaDelDia = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        println("horaDelDia: $horaDelDia")
                        // The minutes only feed the hora text saved under wid17Hora; every data
                        // lookup uses the whole hour.
                        val minutosDesplazados = Funciones.obtenerMinutosConDesplazamientoUTC(utc)

                        // Llamada a la función con el desfase UTC calculado
                        hora = Funciones.obtenerHoraDesdeMinutos(minutosDesplazados)

//altura rachas y direccion
                        val hourlyData = tiempo.data1!!.weather!![i].hourly

                        if (hourlyData != null) {
                            // With a null or empty hourly list the day still counts as found. The
                            // loop still breaks, and hora is the only computed value left to save.
                            if (hourlyData.isNotEmpty()) {
                                val wid17Dir16Point = tiempo.data1!!.weather!![i].hourly!![horaDelDia].winddir16Point
                                println("wid17Dir16Point: $wid17Dir16Point")
                                // wid17Velocidad keeps the raw windspeedMiles text, while
                                // wid17Altura holds the same speed converted by unidadVelocidad.
                                wid17Velocidad = tiempo.data1!!.weather!![i].hourly!![horaDelDia].windspeedMiles
                                val windspeed = tiempo.data1!!.weather!![i].hourly!![horaDelDia].windspeedMiles
                                // A missing speed or unit stays null, as for racha and the six
                                // hourly speeds below.
                                wid17Altura =
                                    (if (windspeed != null && unidad3 != null && unidad2 != null) {
                                        Funciones.unidadVelocidad(windspeed, unidad3, unidad2)
                                    } else {
                                        null
                                    })
                                println("wid17Altura:$wid17Altura")
                                // The gust comes from windGustMiles and is converted with the same
                                // unit pair as the speed.
                                val windGustKmph = tiempo.data1!!.weather!![i].hourly!![horaDelDia].windGustMiles
                                racha = (if (windGustKmph != null && unidad3 != null && unidad2 != null) {
                                    Funciones.unidadVelocidad(windGustKmph, unidad3, unidad2)
                                } else {
                                    null
                                })
                                println("wid17Racha:$racha")
                                // The window starts at the hour after the current one, so the
                                // current hour appears only through the single values above and
                                // the footer values.
                                var horaActual = horaDelDia + 1
                                val numHoras = 6 // Número de horas X en el día
                                // Both arrays are zero-filled first, but the loop below overwrites
                                // every slot of horas and values. A slot in values can end up
                                // null.
                                val horas = arrayOfNulls<Int>(numHoras) // Array para almacenar los valores de hora
                                for (a in 0 until numHoras) {
                                    horas[a] = 0
                                }
                                val values = arrayOfNulls<Int>(numHoras) // Array para almacenar los valores de día
                                for (a in 0 until numHoras) {
                                    values[a] = 0
                                }

                                val dirPoint16 = tiempo.data1!!.weather!![i].hourly!![horaDelDia].winddir16Point


                                // dia starts at today's index i and rises at most once. After a
                                // rollover the hour restarts at 0, and six slots cannot reach the
                                // end of another day.
                                var dia = i // Variable para almacenar el valor de día
                                for (a in 0 until numHoras) {
                                    // Incrementar la hora para obtener los valores de las próximas horas
                                    val hourlyDay = tiempo.data1!!.weather!![i].hourly

                                    // Rollover is tested against today's hourly size, with 24 as
                                    // the fallback if that list were null. Example with 24 entries
                                    // and horaDelDia = 21: horaActual is 22, so slots 0 and 1 get
                                    // hours 22 and 23. At a = 2 the sum reaches 24, horaActual
                                    // becomes -2 and dia becomes i + 1, so slots 2 to 5 get hours
                                    // 0, 1, 2 and 3 of the next day.
                                    if ((horaActual + a) >= (hourlyDay?.size ?: 24)) {
                                        // Pasamos a la primera hora del día siguiente
                                        horaActual = (0 - a)
                                        dia++
                                    }

                                    horas[a] = (horaActual + a)
                                    // A day past the end of the list leaves the slot's day null.
                                    values[a] = dia.takeIf { it < weatherList.size }
                                    println("Valor de hora:" + (horaActual + a))
                                    println("Valor de dia:" + dia)
                                }
                                // When the window crosses midnight, values[a] is i+1, or null
                                // when the list ends with today: that slot stays empty. These keys named
                                // Dir16Point hold winddirDegree, not the 16-point label.
                                wid17DirPoint1 = values[0]?.let { tiempo.data1!!.weather!![it].hourly!![horas[0]!!]!!.winddirDegree }
                                wid17DirPoint2 = values[1]?.let { tiempo.data1!!.weather!![it].hourly!![horas[1]!!]!!.winddirDegree }
                                wid17DirPoint3 = values[2]?.let { tiempo.data1!!.weather!![it].hourly!![horas[2]!!]!!.winddirDegree }
                                wid17DirPoint4 = values[3]?.let { tiempo.data1!!.weather!![it].hourly!![horas[3]!!]!!.winddirDegree }
                                wid17DirPoint5 = values[4]?.let { tiempo.data1!!.weather!![it].hourly!![horas[4]!!]!!.winddirDegree }
                                wid17DirPoint6 = values[5]?.let { tiempo.data1!!.weather!![it].hourly!![horas[5]!!]!!.winddirDegree }
                                // Hour numbers are saved for every slot even when that slot's day
                                // is null. Such a slot can carry an hour with no direction or
                                // speed. The numbers are plain integers as text, such as "0" or
                                // "23".
                                wid17NumHora1 = horas[0].toString()
                                wid17NumHora2 = horas[1].toString()
                                wid17NumHora3 = horas[2].toString()
                                wid17NumHora4 = horas[3].toString()
                                wid17NumHora5 = horas[4].toString()
                                wid17NumHora6 = horas[5].toString()

                                // Raw windspeedMiles text for each slot, unconverted; the
                                // Velocidad values below convert the same field.
                                wid17VelocidadMiles1 = values[0]?.let { tiempo.data1!!.weather!![it].hourly!![horas[0]!!]!!.windspeedMiles }
                                wid17VelocidadMiles2 = values[1]?.let { tiempo.data1!!.weather!![it].hourly!![horas[1]!!]!!.windspeedMiles }
                                wid17VelocidadMiles3 = values[2]?.let { tiempo.data1!!.weather!![it].hourly!![horas[2]!!]!!.windspeedMiles }
                                wid17VelocidadMiles4 = values[3]?.let { tiempo.data1!!.weather!![it].hourly!![horas[3]!!]!!.windspeedMiles }
                                wid17VelocidadMiles5 = values[4]?.let { tiempo.data1!!.weather!![it].hourly!![horas[4]!!]!!.windspeedMiles }
                                wid17VelocidadMiles6 = values[5]?.let { tiempo.data1!!.weather!![it].hourly!![horas[5]!!]!!.windspeedMiles }


                                // A converted slot is null when its day is past the list, its
                                // windspeedMiles is null, either unit is null, or unidadVelocidad
                                // returns null. Otherwise the result is turned into text with
                                // toString.
                                wid17Velocidad1 =
                                    values[0]?.let { tiempo.data1!!.weather!![it].hourly!![horas[0]!!]!!.windspeedMiles }
                                        ?.let {
                                            if (unidad3 != null && unidad2 != null) {
                                                Funciones.unidadVelocidad(it, unidad3, unidad2)?.toString()
                                            } else {
                                                null
                                            }
                                        }
                                println("wid17Velocidad_1:$wid17Velocidad1")
                                wid17Velocidad2 =
                                    values[1]?.let { tiempo.data1!!.weather!![it].hourly!![horas[1]!!]!!.windspeedMiles }
                                        ?.let {
                                            if (unidad3 != null && unidad2 != null) {
                                                Funciones.unidadVelocidad(it, unidad3, unidad2)?.toString()
                                            } else {
                                                null
                                            }
                                        }
                                println("wid17Velocidad_2:$wid17Velocidad2")
                                wid17Velocidad3 =
                                    values[2]?.let { tiempo.data1!!.weather!![it].hourly!![horas[2]!!]!!.windspeedMiles }
                                        ?.let {
                                            if (unidad3 != null && unidad2 != null) {
                                                Funciones.unidadVelocidad(it, unidad3, unidad2)?.toString()
                                            } else {
                                                null
                                            }
                                        }
                                println("wid17Velocidad_3:$wid17Velocidad3")
                                wid17Velocidad4 =
                                    values[3]?.let { tiempo.data1!!.weather!![it].hourly!![horas[3]!!]!!.windspeedMiles }
                                        ?.let {
                                            if (unidad3 != null && unidad2 != null) {
                                                Funciones.unidadVelocidad(it, unidad3, unidad2)?.toString()
                                            } else {
                                                null
                                            }
                                        }
                                println("wid17Velocidad_4:$wid17Velocidad4")
                                wid17Velocidad5 =
                                    values[4]?.let { tiempo.data1!!.weather!![it].hourly!![horas[4]!!]!!.windspeedMiles }
                                        ?.let {
                                            if (unidad3 != null && unidad2 != null) {
                                                Funciones.unidadVelocidad(it, unidad3, unidad2)?.toString()
                                            } else {
                                                null
                                            }
                                        }
                                println("wid17Velocidad_5:$wid17Velocidad5")
                                wid17Velocidad6 =
                                    values[5]?.let { tiempo.data1!!.weather!![it].hourly!![horas[5]!!]!!.windspeedMiles }
                                        ?.let {
                                            if (unidad3 != null && unidad2 != null) {
                                                Funciones.unidadVelocidad(it, unidad3, unidad2)?.toString()
                                            } else {
                                                null
                                            }
                                        }
                                println("wid17Velocidad_6:$wid17Velocidad6")
                                // The footer values describe the current hour, not the window: the
                                // 16-point direction label here, and the direction in degrees on
                                // the next line.
                                wid17DateFooter1 = dirPoint16
                                wid17IcoFooter1 = tiempo.data1!!.weather!![i].hourly!![horaDelDia].winddirDegree
                            }
                        }
                        // Leaving after the first matching day means a repeated date later in the
                        // list is never read.
                        break


                    }
                }

                // Guardar los datos del JSON en SharedPreferences
                val sharedPreferences = context.getSharedPreferences(
                    "WidgetPrefs",
                    Context.MODE_PRIVATE
                )
                // The editor collects every key, so none of them changes until apply runs below.
                val editor = sharedPreferences.edit()

                //nombre de la zona talrotra
                editor.putString("wid17Zone$appWidgetId", nombreSeleccionado)
                //ide de la zona talrotra
                editor.putString("wid17Id$appWidgetId", id)
                // Key names do not always match their contents. Meter holds the converted current
                // speed, DateFooter1 the current 16-point label, DateFooter2 the converted gust,
                // and IcoFooter1 the current direction in degrees.
                editor.putString("wid17Meter$appWidgetId",wid17Altura)
                editor.putString("wid17Velocidad$appWidgetId",wid17Velocidad)
                //unidads
                editor.putString("wid17Unit$appWidgetId",unidad)
                editor.putString("wid17Unit2$appWidgetId",unidad2)
                editor.putString("wid17Unit3$appWidgetId",unidad3)
                editor.putString("wid17UnitTheme$appWidgetId",unidadTheme)
                println("wid17Dir16Point: $wid17DateFooter1")
                //puntos
                editor.putString("wid17DateFooter1$appWidgetId",wid17DateFooter1)
                editor.putString("wid17DateFooter2$appWidgetId", racha)

                //direccion de los vientos
                editor.putString("wid17IcoFooter1$appWidgetId", wid17IcoFooter1)
                //hora actual
                editor.putString("wid17Hora$appWidgetId",hora)


                // Slot keys run from 1 to 6 in window order, so _1 is always the hour after the
                // current one, possibly on the next day.
                editor.putString("wid17Dir16Point_1$appWidgetId", wid17DirPoint1)
                editor.putString("wid17Dir16Point_2$appWidgetId", wid17DirPoint2)
                editor.putString("wid17Dir16Point_3$appWidgetId", wid17DirPoint3)
                editor.putString("wid17Dir16Point_4$appWidgetId", wid17DirPoint4)
                editor.putString("wid17Dir16Point_5$appWidgetId", wid17DirPoint5)
                editor.putString("wid17Dir16Point_6$appWidgetId", wid17DirPoint6)

                // The Velocidad keys hold converted speeds and the VelocidadMiles keys hold the
                // raw text for the same slots, so both must be read with matching numbers.
                editor.putString("wid17Velocidad_1$appWidgetId", wid17Velocidad1)
                editor.putString("wid17Velocidad_2$appWidgetId", wid17Velocidad2)
                editor.putString("wid17Velocidad_3$appWidgetId", wid17Velocidad3)
                editor.putString("wid17Velocidad_4$appWidgetId", wid17Velocidad4)
                editor.putString("wid17Velocidad_5$appWidgetId", wid17Velocidad5)
                editor.putString("wid17Velocidad_6$appWidgetId", wid17Velocidad6)

                editor.putString("wid17VelocidadMiles_1$appWidgetId", wid17VelocidadMiles1)
                editor.putString("wid17VelocidadMiles_2$appWidgetId", wid17VelocidadMiles2)
                editor.putString("wid17VelocidadMiles_3$appWidgetId", wid17VelocidadMiles3)
                editor.putString("wid17VelocidadMiles_4$appWidgetId", wid17VelocidadMiles4)
                editor.putString("wid17VelocidadMiles_5$appWidgetId", wid17VelocidadMiles5)
                editor.putString("wid17VelocidadMiles_6$appWidgetId", wid17VelocidadMiles6)

                editor.putString("wid17NumHora_1$appWidgetId", wid17NumHora1)
                editor.putString("wid17NumHora_2$appWidgetId", wid17NumHora2)
                editor.putString("wid17NumHora_3$appWidgetId", wid17NumHora3)
                editor.putString("wid17NumHora_4$appWidgetId", wid17NumHora4)
                editor.putString("wid17NumHora_5$appWidgetId", wid17NumHora5)
                editor.putString("wid17NumHora_6$appWidgetId", wid17NumHora6)

                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply()
            }

        // Clear the tiempo object
        tiempo.data1 = null
        // data1 is cleared before System.gc(), which only asks the runtime to collect. This also
        // runs when the weather list was empty and nothing was saved, but not when parsing failed
        // or an index lookup threw.
        System.gc()
    }
}
