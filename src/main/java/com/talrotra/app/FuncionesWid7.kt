/*
 * Parses a weather JSON string with Gson, finds the entry whose date equals today's date shifted
 * by a UTC offset, and reads that day's wind values at the current shifted hour. Speed and gust
 * are then converted by a factor chosen from two unit codes. All results are written to the
 * "WidgetPrefs" SharedPreferences under keys that end in appWidgetId, so each widget instance
 * keeps its own set of values. Nothing is stored when parsing fails or the weather list is missing
 * or empty.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson
import kotlin.math.roundToInt
import kotlin.text.toDoubleOrNull

object FuncionesWid7 {

    /**
     * Takes utc as an hour offset for both the date match and the hour index, and takes unidad2 as
     * the main unit selector with unidad refining it. context is only used to open
     * SharedPreferences; appWidgetManager is not read here, which is why the unused-parameter
     * warning is suppressed.
     */
    @Suppress("UNUSED_PARAMETER")
fun UsarJsonWid7(
        id: String?,
        nombreSeleccionado: String?,
        unidad: String?,
        unidad2: String?,
        unidadTheme: String?,
        utc: Int,
        jsonData: String?,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Debug output goes to standard output only and has no effect on the stored values.
        println("Funciones.UsarJsonWid7")
        println("Funciones.UsarJsonWid7  appWidgetId:$appWidgetId")
        println("Funciones.UsarJsonWid7  unidad:$unidad")
        println("Funciones.UsarJsonWid7  unidad2:$unidad2")
        println(id)
        println(nombreSeleccionado)

        val gson = Gson()
        val jsonTiempo: JsonTiempo

        // If parsing throws, the stack trace is printed and the method returns before any
        // preference is touched, so earlier values for this widget stay as they were.
        try {
            jsonTiempo = gson.fromJson(jsonData, JsonTiempo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // These defaults remain when no day matches today or the matching day has no hourly list.
        // They are still written below, and putString with null removes that key, so stale wind
        // values are cleared rather than kept.
        var wid7Hora = ""
        var wid7Velocidad: String? = null
        var wid7VelocidadRacha: String? = null
        var wid7Dir16Point: String? = null
        var wid7DirDegree: String? = null
        var wid7Meter: String? = null
        var wid7MeterGust: String? = null

        // The date uses the utc offset and must equal the JSON date.
        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // The preference writes sit inside this block, so a null data1, a null weather list or an
        // empty one skips storing entirely.
        jsonTiempo.data1?.weather?.let { weatherList ->
            if (weatherList.isNotEmpty()) {
                println("Número de elementos en 'weather': ${jsonTiempo.data1?.weather?.size}")

                // Dates are compared as plain strings, so the JSON date and the value built from
                // utc must use exactly the same format.
                for (i in jsonTiempo.data1?.weather?.indices ?: emptyList()) {
                    val weatherItem = jsonTiempo.data1?.weather?.get(i)

                    if (weatherItem?.date == fechaActual) {
                        println("La fecha coincide con el día actual en la posición: $i")

                        // hora is used directly as a position in hourly, so element n is read as
                        // the values for hour n of that day.
                        val hora = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        val minuto = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                        val horamin = Funciones.obtenerHoraDesdeMinutos(minuto)
                        wid7Hora = horamin

                        val hourlyList = weatherItem?.hourly
                        if (hourlyList != null && hourlyList.isNotEmpty()) {
                            val wind = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.winddir16Point
                            println("Wid7Dir16Point: $wind")

                            // The raw mile-based speed and gust are always stored unconverted,
                            // whatever the unit codes are.
                            wid7Velocidad = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                            wid7VelocidadRacha = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles

                            // Each converted branch parses the string, multiplies it, rounds to
                            // the nearest integer and returns text. A missing or non-numeric value
                            // becomes "0.0", while a successful conversion gives text with no
                            // decimals, such as "16".
                            if (unidad2 == "0") {
                                if (unidad == "0") {
                                    wid7Meter = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    wid7MeterGust = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                } else {
                                    val miles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    val gustMiles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                    // Example: windspeedMiles "10" gives 10 × 1.60934 = 16.0934,
                                    // which rounds to "16".
                                    val speedInMeters = miles?.toDoubleOrNull()?.times(1.60934)?.roundToInt()?.toString()
                                    val gustSpeedInMeters = gustMiles?.toDoubleOrNull()?.times(1.60934)?.roundToInt()?.toString()

                                    wid7Meter = speedInMeters ?: "0.0"
                                    wid7MeterGust = gustSpeedInMeters ?: "0.0"
                                }
                            } else if (unidad2 == "1") {
                                if (unidad == "0") {
                                    val miles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    val gustMiles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                    // Example: "10" gives 10 × 1.466666667 ≈ 14.67, which rounds
                                    // to "15".
                                    val speedInMeters = miles?.toDoubleOrNull()?.times(1.466666667)?.roundToInt()?.toString()
                                    val gustSpeedInMeters = gustMiles?.toDoubleOrNull()?.times(1.466666667)?.roundToInt()?.toString()

                                    wid7Meter = speedInMeters ?: "0.0"
                                    wid7MeterGust = gustSpeedInMeters ?: "0.0"
                                } else {
                                    val miles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    val gustMiles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                    // Example: "10" gives 10 × 0.44704 = 4.4704, which rounds to
                                    // "4".
                                    val speedInMeters = miles?.toDoubleOrNull()?.times(0.44704)?.roundToInt()?.toString()
                                    val gustSpeedInMeters = gustMiles?.toDoubleOrNull()?.times(0.44704)?.roundToInt()?.toString()

                                    wid7Meter = speedInMeters ?: "0.0"
                                    wid7MeterGust = gustSpeedInMeters ?: "0.0"
                                }
                            } else if (unidad2 == "2") {
                                // With unidad2 "2" the value of unidad is ignored. Example: "10"
                                // gives 10 × 0.86897624190065 ≈ 8.69, which rounds to "9".
                                val miles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                val gustMiles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                val speedInMeters = miles?.toDoubleOrNull()?.times(0.86897624190065)?.roundToInt()?.toString()
                                val gustSpeedInMeters = gustMiles?.toDoubleOrNull()?.times(0.86897624190065)?.roundToInt()?.toString()

                                wid7Meter = speedInMeters ?: "0.0"
                                wid7MeterGust = gustSpeedInMeters ?: "0.0"
                            } else {
                                // Any other unidad2, including null, ends here: unidad "3" or "0"
                                // copies the raw strings, and every other unidad uses the 1.60934
                                // factor.
                                if (unidad == "3") {
                                    wid7Meter = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    wid7MeterGust = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                } else if (unidad == "0") {
                                    wid7Meter = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    wid7MeterGust = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                } else {
                                    val miles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windspeedMiles
                                    val gustMiles = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustMiles
                                    val speedInMeters = miles?.toDoubleOrNull()?.times(1.60934)?.roundToInt()?.toString()
                                    val gustSpeedInMeters = gustMiles?.toDoubleOrNull()?.times(1.60934)?.roundToInt()?.toString()

                                    wid7Meter = speedInMeters ?: "0.0"
                                    wid7MeterGust = gustSpeedInMeters ?: "0.0"
                                }
                            }

                            // Direction text and degrees are copied as they are and are never
                            // converted.
                            wid7Dir16Point = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.winddir16Point
                            wid7DirDegree = jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.winddirDegree
                            jsonTiempo.data1?.weather?.get(i)?.hourly?.get(hora)?.windGustKmph
                        }

                        // Only the first entry matching today's date is used
                        break
                    }
                }

                // Guardar estas variables como datos de tu aplicación, por ejemplo en SharedPreferences
                val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()

                editor.putString("Wid7Zone$appWidgetId", nombreSeleccionado)
                editor.putString("Wid7Id$appWidgetId", id)
                editor.putString("Wid7Meter$appWidgetId", wid7Meter)
                editor.putString("wid7Unit$appWidgetId", unidad)
                editor.putString("wid7Unit2$appWidgetId", unidad2)
                editor.putString("wid7UnitTheme$appWidgetId", unidadTheme)

                editor.putString("wid7Velocidad$appWidgetId", wid7Velocidad)
                editor.putString("wid7VelocidadRacha$appWidgetId", wid7VelocidadRacha)
                println("Wid7Dir16Point: $wid7Dir16Point")
                // The footer keys hold the direction text, the converted gust and the direction
                // degrees, so anything reading them must use these exact key names with the same
                // widget id.
                editor.putString("Wid7DateFooter1$appWidgetId", wid7Dir16Point)
                editor.putString("Wid7DateFooter2$appWidgetId", wid7MeterGust)
                editor.putString("Wid7IcoFooter1$appWidgetId", wid7DirDegree)

                editor.putString("Wid7Hora$appWidgetId", wid7Hora)

                // apply commits the edits to memory at once and writes them to disk in the
                // background, so this method does not wait on file I/O.
                editor.apply()
            }
        }

        // Clears the parsed weather data from the local object before asking for garbage
        // collection; System.gc is only a request and may be ignored.
        jsonTiempo.data1 = null
        System.gc()

    }
}
