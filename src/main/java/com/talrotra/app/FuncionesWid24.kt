/*
 * Turns a weather JSON string into values for one home-screen widget and saves them in the
 * "WidgetPrefs" shared preferences under keys that end with the widget id. Gson parses the text,
 * and the method looks for the weather entry whose date equals today's date for the given utc
 * offset. From that day's hourly list it takes the current hour's code, rain chance and
 * description, and the code, rain chance and temperature at slots 8, 15, 20 and 23. It converts
 * temperatures to Celsius when the unit is "1". Saving runs only after the search ends; the parsed
 * data is then cleared.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

/**
 * Holds no state, so each call depends only on its arguments and the stored preferences it
 * overwrites.
 */
object FuncionesWid24 {

    /**
     * Zone name, id, both units and the theme are stored unchanged next to the weather values, so
     * a later read of this widget's keys finds them together.
     */
    fun UsarJsonWid24(
        id: String?,
        nombreSeleccionado: String?,
        unidad: String?,
        unidad2: String?,
        unidadTheme: String?,
        utc: Int,
        jsonData: String?,
        context: Context, // contexto para acceder a recursos
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    )  {
        println("Funciones.UsarJsonwid24")
        println("Funciones.UsarJsonwid24  appWidgetId:$appWidgetId")
        println("Funciones.UsarJsonwid24  unidad:$unidad")
        println(id)
        println(nombreSeleccionado)
        val gson = Gson()
        var tiempo: JsonTiempo? = null
        try {
            // On a parse failure, or null or empty text, nothing is written, so the widget keeps
            // its previously stored values.
            tiempo = gson.fromJson(jsonData, JsonTiempo::class.java) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // The day comes from the utc offset and is compared as text with each weather date.
        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)


        // If data1 is null or its weather list is missing or empty, no preference is written, and
        // the method goes straight to clearing data1.
        if (tiempo!!.data1 != null) {
            if (tiempo!!.data1!!.weather != null) {
                if (tiempo!!.data1!!.weather!!.isNotEmpty()) {
                    // These start as null and keep that value if no date matches today, so the
                    // save step then writes nulls for them.
                    var weatherCodeActual: String? = null
                    var weatherCode1: String? = null
                    var weatherCode2: String? = null
                    var weatherCode3: String? = null
                    var weatherCode4: String? = null
                    val weatherCode5: String? = null
                    val weatherCode6: String? = null
                    var temp1: String? = null
                    var temp2: String? = null
                    var temp3: String? = null
                    var temp4: String? = null
                    val temp5: String? = null
                    val temp6: String? = null

                    var rainchance1: String? = null
                    var rainchance2: String? = null
                    var rainchance3: String? = null
                    var rainchance4: String? = null
                    val rainchance5: String? = null
                    val rainchance6: String? = null

                    var meter: String? = null

                    // Queda vacía si ninguna fecha coincide con el día actual
                    var hourly1hour: String? = ""

                    val icoTiempo1dia: String? = null
                    var description: String? = null
                    val date1: String? = null
                    val date2: String? = null

                    println("Número de elementos en 'weather': ${tiempo!!.data1!!.weather!!.size}")
                    val weatherArray = tiempo!!.data1!!.weather!!

                    // Busca la primera fecha que coincide con el día actual
                    for (i in weatherArray.indices) {
                        // Entries without a date are skipped. Both branches below end in break, so
                        // only the first matching day is used.
                        val date = weatherArray[i].date ?: continue
                        if (date != fechaActual) continue

                        // Serializa las horas con Gson (el resultado no se usa)
                        gson.toJson(weatherArray[i].hourly)

                        println("La fecha coincide con el día actual en la posición: $i")
                        // The hour is used as a slot number in hourly, so the list is expected to
                        // hold one entry per hour starting at midnight.
                        var horaDesplazada = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        val minutosUTC = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                        // Only a day that matches today sets this value. The time text comes from
                        // the offset-adjusted minutes.
                        hourly1hour = Funciones.obtenerHoraDesdeMinutos(minutosUTC)

                        val hourly = weatherArray[i].hourly
                        // A matching day with no hourly data stops the search with every weather
                        // field null, so those keys are cleared on save.
                        if (hourly == null || hourly.isEmpty()) {
                            weatherCodeActual = null
                            weatherCode1 = null
                            weatherCode2 = null
                            weatherCode3 = null
                            weatherCode4 = null

                            temp1 = null
                            temp2 = null
                            temp3 = null
                            temp4 = null

                            rainchance1 = null
                            rainchance2 = null
                            rainchance3 = null
                            rainchance4 = null

                            meter = null
                            description = null

                            break
                        } else {
                            // horaDesplazada is used directly as an index into hourly, so it
                            // must be smaller than hourly.size.
                            println("wid24IcoTiempo: ${hourly[horaDesplazada].winddir16Point}")

                            // The current hour's rain chance is saved under the wid24Meter key.
                            // Its weather code feeds both the description and the wid24IcoFooter1
                            // key.
                            meter = hourly[horaDesplazada].chanceofrain
                            weatherCodeActual = hourly[horaDesplazada].weatherCode
                            description = (Funciones.obtenerEstadoTiempo(weatherCodeActual, context))
                            // The slot after the current hour is where the six-position sequence
                            // below begins.
                            horaDesplazada++

                            // Horas y días de las seis posiciones siguientes
                            val horas = Array(6) { 0 }
                            val dias = Array(6) { 0 }
                            var horanow: Int
                            var nextDay: Int = i

                            for (pos in 0..5) {
                                // Wraps the slot index back to 0 on reaching 25 and moves to the
                                // next day. Example: with horaDesplazada at 22 after the
                                // increment, positions 0 to 5 give hours 22, 23, 24, 0, 1, 2, and
                                // the last three fall on day i + 1.
                                if (horaDesplazada + pos >= 25) {
                                    // Setting the base to minus pos makes this position hour 0.
                                    // Later positions count up from it and stay below 25, so the
                                    // wrap happens at most once per run.
                                    horaDesplazada = 0 - pos
                                    nextDay++
                                }
                                horanow = horaDesplazada + pos
                                horas[pos] = horanow
                                dias[pos] = nextDay
                                println("Valor de hora:$horanow")
                                println("Valor de dia:$nextDay")
                            }

                            // These four slots are fixed and do not depend on the current hour, so
                            // hourly needs at least 24 entries or these reads throw.
                            rainchance1 = hourly[8].chanceofrain
                            rainchance2 = hourly[15].chanceofrain
                            rainchance3 = hourly[20].chanceofrain
                            rainchance4 = hourly[23].chanceofrain

                            weatherCode1 = hourly[8].weatherCode
                            weatherCode2 = hourly[15].weatherCode
                            weatherCode3 = hourly[20].weatherCode
                            weatherCode4 = hourly[23].weatherCode

                            if (unidad == "1") {
                                temp1 =  hourly[8].tempF?.let {
                                    Funciones.convertFahrenheitToCelsius(
                                        it.toDouble()
                                    ).toString()
                                }
                                temp2 =  hourly[15].tempF?.let {
                                    Funciones.convertFahrenheitToCelsius(
                                        it.toDouble()
                                    ).toString()
                                }
                                temp3 =  hourly[20].tempF?.let {
                                    Funciones.convertFahrenheitToCelsius(
                                        it.toDouble()
                                    ).toString()
                                }
                                temp4 =  hourly[23].tempF?.let {
                                    Funciones.convertFahrenheitToCelsius(
                                        it.toDouble()
                                    ).toString()
                                }


                            } else {
                                // Any unit other than "1", null included, stores the Fahrenheit
                                // text as it came.
                                temp1 =  hourly[8].tempF
                                temp2 = hourly[15].tempF
                                temp3 = hourly[20].tempF
                                temp4 = hourly[23].tempF

                            }

                            break
                        }
                    }

                    // 1st get the Widget Preferences
                    val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    // Edit the Widget Preferences
                    val editor = prefs.edit()
                    // Each widget instance gets its own key set because appWidgetId is added to
                    // every key name.
                    editor.putString("wid24Zone" + appWidgetId, nombreSeleccionado)
                    editor.putString("wid24Id" + appWidgetId, id)
                    editor.putString("wid24Meter" + appWidgetId, meter)
                    editor.putString("wid24Unit" + appWidgetId, unidad)
                    editor.putString("wid24Unit2" + appWidgetId, unidad2)
                    editor.putString("wid24UnitTheme" + appWidgetId, unidadTheme)
                    println("wid24IcoTiempo: $icoTiempo1dia")

                    // Passing null to putString removes that key. So every null value here,
                    // including the date footers and slots 5 and 6, deletes the earlier entry
                    // rather than keeping it.
                    editor.putString("wid24DateFooter1" + appWidgetId, date1)
                    editor.putString("wid24DateFooter2" + appWidgetId, date2)
                    editor.putString("wid24IcoFooter1" + appWidgetId, weatherCodeActual)
                    editor.putString("wid24Description" + appWidgetId, description)
                    // When no day matched, this stays an empty string and not null, so the hour
                    // key is kept with empty text while the weather keys are removed.
                    editor.putString("wid24Hora" + appWidgetId, hourly1hour)
                    editor.putString("wid24IcoTiempo_1" + appWidgetId, weatherCode1)
                    editor.putString("wid24IcoTiempo_2" + appWidgetId, weatherCode2)
                    editor.putString("wid24IcoTiempo_3" + appWidgetId, weatherCode3)
                    editor.putString("wid24IcoTiempo_4" + appWidgetId, weatherCode4)
                    editor.putString("wid24IcoTiempo_5" + appWidgetId, weatherCode5)
                    editor.putString("wid24IcoTiempo_6" + appWidgetId, weatherCode6)
                    editor.putString("wid24Temperatura_1" + appWidgetId, temp1)
                    editor.putString("wid24Temperatura_2" + appWidgetId, temp2)
                    editor.putString("wid24Temperatura_3" + appWidgetId, temp3)
                    editor.putString("wid24Temperatura_4" + appWidgetId, temp4)
                    editor.putString("wid24Temperatura_5" + appWidgetId, temp5)
                    editor.putString("wid24Temperatura_6" + appWidgetId, temp6)
                    editor.putString("wid24NumHora_1" + appWidgetId, rainchance1)
                    editor.putString("wid24NumHora_2" + appWidgetId, rainchance2)
                    editor.putString("wid24NumHora_3" + appWidgetId, rainchance3)
                    editor.putString("wid24NumHora_4" + appWidgetId, rainchance4)
                    editor.putString("wid24NumHora_5" + appWidgetId, rainchance5)
                    editor.putString("wid24NumHora_6" + appWidgetId, rainchance6)
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a read right after this call already sees the new values.
                    editor.apply()
                }
            }
        }
        // This runs only after parsing succeeds. It drops the parsed weather list from the object,
        // even when the list was never read.
        tiempo!!.data1 = null
        // System.gc only asks the runtime to collect garbage and gives no promise about when or
        // whether memory is freed.
        System.gc()
    }




}
