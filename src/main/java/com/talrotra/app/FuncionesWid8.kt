/*
 * Turns a marine weather JSON response into the values one wind widget instance shows, and stores
 * them in SharedPreferences. UsarJsonWid8 parses the text with Gson and finds the day whose date
 * equals today's date under the given utc offset. It reads the hourly entry at the current offset
 * hour and converts its mile-based wind and gust speeds according to two unit codes. Everything is
 * written under keys suffixed with the widget id, and since the method returns nothing, those
 * saved strings are its only result.
 */
package com.talrotra.app

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson
import kotlin.math.roundToInt

object FuncionesWid8 {
    /**
     * The two unit codes pick the conversion. unidad2 "0", "1" and "2" each select a branch, and
     * any other unidad2 falls back to unidad alone. id, nombreSeleccionado and the three unit
     * codes are saved verbatim alongside the computed values. Debug lines go to standard output,
     * which Android routes to logcat.
     */
    @SuppressLint("SuspiciousIndentation")
    fun UsarJsonWid8(id:String?,nombreSeleccionado:String?,unidad:String?,unidad2:String?,unidadTheme:String?,utc:Int, jsonData:String?, context:Context, appWidgetManager: AppWidgetManager, appWidgetId:Int) {

        println("Funciones.UsarJsonWid8")
        println("Funciones.UsarJsonWid8  appWidgetId:" + appWidgetId)
        println("Funciones.UsarJsonWid8  unidad:" + unidad)
        println("Funciones.UsarJsonWid8  unidad2:" + unidad2)

        println(id)
        println(nombreSeleccionado)
        val gson = Gson()
        val mar: JsonTiempoMar?
        try {
           // A parse failure, or null or empty text, returns before anything is written, so the previously saved widget
           // values stay in place.
           mar = gson.fromJson(jsonData, JsonTiempoMar::class.java) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Every output starts as null, and Wid8Hora as an empty string. If no day matches today or
        // the hourly list is missing, these defaults are what gets saved. putString with a null
        // value removes that key instead of storing text.
        var Wid8DateFooter1: String? = null
        var Wid8DateFooter2: String? = null
        var Wid8IcoFooter1: String? = null
        var wid8Velocidad: String?=null
        var wid8VelocidadRacha: String?=null
        var Wid8Meter: String? = null
        var Wid8Hora: String? = ""

        // Obtener la fecha actual en el formato deseado
        // The date string must match weatherItem.date exactly in the "yyyy-MM-dd" form. The day and
        // the hour both come from the utc offset.
        val currentDate = Funciones.obtenerFechaConDesplazamientoUTC(utc)
        // Verificar si la propiedad data2 y weather no son nulas
        if (mar!!.data2 != null) {
            if (mar.data2!!.weather != null) {
                val weatherList = mar.data2!!.weather
                if (weatherList != null && weatherList.isNotEmpty()) {
                    val weatherSize = weatherList.size
                    val weatherSizeString = "Número de elementos en 'weather': $weatherSize"
                    println(weatherSizeString)


                    // Days are scanned in list order and the first whose date equals currentDate
                    // wins, so a duplicate date later in the list is never read. A null element
                    // makes weatherList[i]!! throw NullPointerException, which nothing here
                    // catches.
                    for (i in 0 until weatherList.size) {
                        val weatherItem = weatherList[i]!!
                        if (weatherItem.date != null) {
                            if (weatherItem.date == currentDate) {
                                val esString = "La fecha coincide con el día actual en la posición: $i"
                                println(esString)

                                // hora_UTC is used directly as a list position, so an offset hour
                                // of 13 reads hourlyData[13]. The hourly list needs an entry at
                                // that index, or the lookup throws.
                                val hora_UTC = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                                val minuto_UTC = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                                val horaFormateada = Funciones.obtenerHoraDesdeMinutos(minuto_UTC)

                                // Wid8Hora is set as soon as the day matches, even if the hourly
                                // list then turns out null or empty.
                                Wid8Hora = horaFormateada
                                if (mar.data2!!.weather!![i]!!.hourly != null) {
                                    val hourlyData = mar.data2!!.weather!![i]!!.hourly
                                    if (hourlyData != null && hourlyData.isNotEmpty()) {
                                        val Wid8Dir16Point_ = "Wid8Dir16Point: ${hourlyData[hora_UTC]!!.winddir16Point}"
                                        println(Wid8Dir16Point_)

                                        // These start as the raw mile strings. Every branch below
                                        // overwrites speed and gust, while the cardinal direction
                                        // and degree pass through unchanged.
                                        var Wid8HVelocidad_=hourlyData[hora_UTC]!!.windspeedMiles
                                        var Wid8HVelocidadRacha_=hourlyData[hora_UTC]!!.windGustMiles
                                        var Wid8IconsDirecDegree_=hourlyData[hora_UTC]!!.winddirDegree
                                        var Wid8IconsDireccionCardinal_=hourlyData[hora_UTC]!!.winddir16Point
                                        var Wid8IconsGustKmph_=hourlyData[hora_UTC]!!.windGustKmph


                                        // Branch map: unidad2 "0" with unidad "0" keeps the raw
                                        // values, and unidad2 "0" with any other unidad scales by
                                        // 1.60934. unidad2 "1" scales by 1.466666667 or 0.44704,
                                        // depending on unidad. unidad2 "2" scales by
                                        // 0.86897624190065.
                                        if (unidad2 == "0") {
                                            if (unidad=="0"){
                                                Wid8HVelocidad_=hourlyData[hora_UTC]!!.windspeedMiles
                                                Wid8HVelocidadRacha_=hourlyData[hora_UTC]!!.windGustMiles
                                            }else {

                                                // Paso 1: Convertir las cadenas no nulas a tipo Double
                                                val windspeedMiles_ = hourlyData[hora_UTC]!!.windspeedMiles
                                                val windGustMiles = hourlyData[hora_UTC]!!.windGustMiles


                                                val windspeedMilesValue_ =
                                                    windspeedMiles_?.toDoubleOrNull()
                                                val windGustMilesValue = windGustMiles?.toDoubleOrNull()

                                                // The if-expression yields an Int when parsing
                                                // succeeds and the String "0.0" otherwise, so
                                                // toString below gives "16" for "10" (10 × 1.60934 =
                                                // 16.09, rounded) but "0.0" for a missing or
                                                // non-numeric value. A text of "NaN" parses to NaN,
                                                // and roundToInt then throws
                                                // IllegalArgumentException.
                                                val Wid8HVelocidad = if (windspeedMilesValue_ != null) {
                                                    // Paso 2: Realizar los cálculos y obtener los resultados
                                                    (windspeedMilesValue_ * 1.60934).roundToInt()
                                                } else {
                                                    "0.0" // O un valor predeterminado si no se puede convertir
                                                }
                                                val Wid8HVelocidadRacha = if (windGustMilesValue != null) {
                                                    // Paso 2: Realizar los cálculos y obtener los resultados
                                                    (windGustMilesValue * 1.60934).roundToInt()

                                                } else {
                                                    "0.0" // O un valor predeterminado si no se puede convertir
                                                }



                                                Wid8HVelocidad_=Wid8HVelocidad.toString()
                                                Wid8HVelocidadRacha_=Wid8HVelocidadRacha.toString()



                                            }

                                        }
                                        else if (unidad2 == "1") {

                                            // With unidad2 "1", unidad "0" scales by 1.466666667
                                            // and any other unidad by 0.44704. For an input of 10
                                            // the results are 14.67, rounding to 15, and 4.47,
                                            // rounding to 4.
                                            if (unidad == "0") {
                                                val windspeedMiles_ = hourlyData[hora_UTC]!!.windspeedMiles
                                                val windGustMiles = hourlyData[hora_UTC]!!.windGustMiles

                                                val windspeedMilesValue_ = windspeedMiles_?.toDoubleOrNull()
                                                val windGustMilesValue = windGustMiles?.toDoubleOrNull()

                                                val Wid8HVelocidad = if (windspeedMilesValue_ != null) {
                                                    (windspeedMilesValue_ * 1.466666667).roundToInt()
                                                } else {
                                                    "0.0"
                                                }

                                                val Wid8HVelocidadRacha = if (windGustMilesValue != null) {
                                                    (windGustMilesValue * 1.466666667).roundToInt()
                                                } else {
                                                    "0.0"
                                                }
                                                Wid8HVelocidad_=Wid8HVelocidad.toString()
                                                Wid8HVelocidadRacha_=Wid8HVelocidadRacha.toString()


                                            }
                                            else{

                                                val windspeedMiles_ = hourlyData[hora_UTC]!!.windspeedMiles
                                                val windGustMiles = hourlyData[hora_UTC]!!.windGustMiles

                                                val windspeedMilesValue_ = windspeedMiles_?.toDoubleOrNull()
                                                val windGustMilesValue = windGustMiles?.toDoubleOrNull()

                                                val Wid8HVelocidad = if (windspeedMilesValue_ != null) {
                                                    (windspeedMilesValue_ * 0.44704).roundToInt()
                                                } else {
                                                    "0.0"
                                                }

                                                val Wid8HVelocidadRacha = if (windGustMilesValue != null) {
                                                    (windGustMilesValue * 0.44704).roundToInt()
                                                } else {
                                                    "0.0"
                                                }
                                                Wid8HVelocidad_=Wid8HVelocidad.toString()
                                                Wid8HVelocidadRacha_=Wid8HVelocidadRacha.toString()
                                            }


                                        }
                                        else if (unidad2 == "2") {

                                            // unidad2 "2" ignores unidad entirely: 10 becomes
                                            // 8.69, rounded to 9, and the same factor applies to
                                            // the gust.
                                            val windspeedMiles_ = hourlyData[hora_UTC]!!.windspeedMiles
                                            val windGustMiles = hourlyData[hora_UTC]!!.windGustMiles

                                            val windspeedMilesValue_ = windspeedMiles_?.toDoubleOrNull()
                                            val windGustMilesValue = windGustMiles?.toDoubleOrNull()

                                            val Wid8HVelocidad = if (windspeedMilesValue_ != null) {
                                                (windspeedMilesValue_ * 0.86897624190065).roundToInt()
                                            } else {
                                                "0.0"
                                            }

                                            val Wid8HVelocidadRacha = if (windGustMilesValue != null) {
                                                (windGustMilesValue * 0.86897624190065).roundToInt()
                                            } else {
                                                "0.0"
                                            }
                                            Wid8HVelocidad_=Wid8HVelocidad.toString()
                                            Wid8HVelocidadRacha_=Wid8HVelocidadRacha.toString()


                                        }

                                        else{


                                            // unidades
                                            if (unidad=="3"){ //mph
                                                // This branch is reached for any other unidad2, null
                                                // included. Here unidad "3" and "0" keep the raw
                                                // strings, and every other unidad, null included,
                                                // takes the 1.60934 scaling below.
                                                Wid8HVelocidad_=hourlyData[hora_UTC]!!.windspeedMiles
                                                Wid8HVelocidadRacha_=hourlyData[hora_UTC]!!.windGustMiles
                                            } else if (unidad=="0"){
                                                Wid8HVelocidad_=hourlyData[hora_UTC]!!.windspeedMiles
                                                Wid8HVelocidadRacha_=hourlyData[hora_UTC]!!.windGustMiles
                                            }
                                            else {//Kmh
                                                val windspeedMiles_ = hourlyData[hora_UTC]!!.windspeedMiles
                                                val windGustMiles = hourlyData[hora_UTC]!!.windGustMiles

                                                val windspeedMilesValue_ = windspeedMiles_?.toDoubleOrNull()
                                                val windGustMilesValue = windGustMiles?.toDoubleOrNull()

                                                val Wid8HVelocidad = if (windspeedMilesValue_ != null) {
                                                    (windspeedMilesValue_ * 1.60934).roundToInt()
                                                } else {
                                                    "0.0"
                                                }

                                                val Wid8HVelocidadRacha = if (windGustMilesValue != null) {
                                                    (windGustMilesValue * 1.60934).roundToInt()
                                                } else {
                                                    "0.0"
                                                }
                                                Wid8HVelocidad_=Wid8HVelocidad.toString()
                                                Wid8HVelocidadRacha_=Wid8HVelocidadRacha.toString()

                                            }

                                        }

                                        // The direction text goes to footer 1, the converted gust
                                        // to footer 2, the degree to the footer icon and the
                                        // converted speed to the meter. Only values from the
                                        // matched hour reach these variables.
                                        Wid8DateFooter1 = Wid8IconsDireccionCardinal_
                                        Wid8DateFooter2 = Wid8HVelocidadRacha_
                                        Wid8IcoFooter1 = Wid8IconsDirecDegree_
                                        Wid8Meter = Wid8HVelocidad_
                                        // Velocidades sin convertir, tal como llegan en millas
                                        wid8Velocidad = hourlyData[hora_UTC]!!.windspeedMiles
                                        wid8VelocidadRacha = hourlyData[hora_UTC]!!.windGustMiles

                                    }
                                }
                                break // Detenemos el bucle una vez que encontramos la fecha actual
                            }
                        }
                    }




                    // Obtén una referencia a las SharedPreferences
                    val sharedPreferences =
                        context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

                    // Guarda el nombre de zona seleccionado en SharedPreferences
                    val editor = sharedPreferences.edit()

                    // Each key is a fixed prefix plus the widget id, so widget 42 stores its speed
                    // under "Wid8Meter42" and several widget instances never overwrite each other.
                    // The prefixes mix "Wid8" and "wid8" casing, and any reader must use the exact
                    // same spelling.
                    editor.putString("Wid8Zone" + appWidgetId, nombreSeleccionado)
                    editor.putString("Wid8Id" + appWidgetId, id)
                    editor.putString("Wid8Meter" + appWidgetId, Wid8Meter)
                    editor.putString("wid8Unit" + appWidgetId, unidad)
                    editor.putString("wid8Unit2" + appWidgetId, unidad2)
                    editor.putString("wid8UnitTheme" + appWidgetId, unidadTheme)
                    // The raw mile speeds are saved next to the converted ones, so a reader has
                    // both the unconverted value and the display value for the chosen units.
                    editor.putString("wid8Velocidad" + appWidgetId, wid8Velocidad)
                    editor.putString("wid8VelocidadRacha" + appWidgetId, wid8VelocidadRacha)

                    val Wid8Dir_ = "Wid8Dir16Point: $Wid8DateFooter1"
                    println(Wid8Dir_)

                    editor.putString("Wid8DateFooter1" + appWidgetId, Wid8DateFooter1)
                    editor.putString("Wid8DateFooter2" + appWidgetId, Wid8DateFooter2)
                    editor.putString("Wid8IcoFooter1" + appWidgetId, Wid8IcoFooter1)
                    editor.putString("Wid8Hora" + appWidgetId, Wid8Hora)

                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a reader in the same process sees the new values immediately.
                    editor.apply()



                }
            }
        }

        // Clearing data2 drops the parsed weather lists before returning. System.gc only requests
        // a collection, and the runtime may ignore it.
        mar.data2 = null
        System.gc()

    }

}
