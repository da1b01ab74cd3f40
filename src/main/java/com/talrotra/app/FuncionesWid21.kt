package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

object FuncionesWid21 {

    fun UsarJsonWid21(id:String?,nombreSeleccionado: String?, unidad: String?, unidad2: String?, unidadTheme: String?, utc: Int, jsonData2: String?, jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        println("Funciones.UsarJsonwid21")
        println("Funciones.UsarJsonwid21  appWidgetId:$appWidgetId")
        println("Funciones.UsarJsonwid21  unidad:$unidad")
        println(id)
        println(nombreSeleccionado)
        // Inicializa Gson para la conversión de JSON a objetos
        val gson = Gson()
        // Intentamos convertir el JSON a un objeto JsonTiempo
        var jsondata5: JsonTiempo? = null
        try{
            jsondata5 = gson.fromJson(jsonData, JsonTiempo::class.java)
        } catch (e: Exception) {
            e.printStackTrace() // Manejo de excepciones si ocurre algún problema en la conversión
            // Returning here skips the write to SharedPreferences, so the widget keeps the values
            // stored on its last successful run.
            return  // Salimos de la función si no se puede convertir el JSON
        }
        // Intentamos convertir el JSON a un objeto JsonMareas
        var jsondata6: JsonMareas? = null
        try{
            jsondata6 = gson.fromJson(jsonData2, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace() // Manejo de excepciones si ocurre algún problema en la conversión
            return  // Salimos de la función si no se puede convertir el JSON
        }
        // Variables locales para almacenar la información del tiempo y las mareas
        var salidaSol: String? = null // Hora de salida del sol
        var puestaSol: String? = null // Hora de la puesta del sol

        // Obtiene la fecha actual en formato "yyyy-MM-dd"
        val fechaHoy = Funciones.obtenerFechaConDesplazamientoUTC(utc) // Fecha actual
        var horaLocal: String = "" // Almacena la hora local
        var temp1: String? = null // Temperatura para la primera hora
        var temp2: String? = null // Temperatura para la segunda hora
        var temp3: String? = null // Temperatura para la tercera hora
        var temp4: String? = null // Temperatura para la cuarta hora
        var temp5: String? = null // Temperatura para la quinta hora
        var temp6: String? = null // Temperatura para la sexta hora
        var icon1: String? = null // Ícono del tiempo para la primera hora
        var icon2: String? = null // Ícono del tiempo para la segunda hora
        var icon3: String? = null // Ícono del tiempo para la tercera hora
        var icon4: String? = null // Ícono del tiempo para la cuarta hora
        var icon5: String? = null // Ícono del tiempo para la quinta hora
        var icon6: String? = null // Ícono del tiempo para la sexta hora
        var Hour1: String? = null // Hora numérica para la primera entrada
        var Hour2: String? = null // Hora numérica para la segunda entrada
        var Hour3: String? = null // Hora numérica para la tercera entrada
        var Hour4: String? = null // Hora numérica para la cuarta entrada
        var Hour5: String? = null // Hora numérica para la quinta entrada
        var Hour6: String? = null // Hora numérica para la sexta entrada
        var tempmed: String? = null // Temperatura de la hora actual
        var mintempF: String? = null // Temperatura mínima del día
        var maxtempF: String? = null // Temperatura máxima del día

        var IcoFooter: String? = null // Ícono del footer (informativo)

        // Si hay datos de pronóstico, procesar la información
        if(jsondata5?.data1?.weather != null) {
            if (jsondata5?.data1?.weather?.isNotEmpty() == true) {

                println("Número de elementos en 'weather': ${jsondata5?.data1?.weather?.size}")

                val weatherCount = jsondata5?.data1?.weather?.size ?: 0
                for (i in 0 until weatherCount) {
                    val currentWeather = jsondata5?.data1?.weather?.get(i)
                    // fechaHoy and the hour index both come from the utc offset.
                    if (currentWeather?.date != null && currentWeather?.date == fechaHoy) {
                        gson.toJson(currentWeather.hourly)
                        println("La fecha coincide con el día actual en la posición: $i")
                        // The hour index and the displayed local time both come from the utc
                        // offset, not from the device clock's zone.
                        val currentHourToFetch = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        val componentesUTC = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                        horaLocal = Funciones.obtenerHoraDesdeMinutos(componentesUTC)

                        if (jsondata5.data1?.weather?.get(i)?.hourly?.isNotEmpty() == true) {
                            // currentHourToFetch is used directly as a position in hourly, so the
                            // list must hold one entry per hour, in order, starting at hour 0.
                            val wid21IcoTiempo = jsondata5?.data1?.weather?.get(i)?.hourly?.get(currentHourToFetch)?.winddir16Point
                            println("wid21IcoTiempo: " + wid21IcoTiempo)
                            tempmed = jsondata5?.data1?.weather?.get(i)?.hourly?.get(currentHourToFetch)?.tempF
                            IcoFooter = jsondata5?.data1?.weather?.get(i)?.hourly?.get(currentHourToFetch)?.weatherCode

                            if (unidad == "1") {
                                tempmed = tempmed?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                mintempF = jsondata5?.data1?.weather?.get(i)?.mintempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                maxtempF = jsondata5?.data1?.weather?.get(i)?.maxtempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                            } else {
                                mintempF = jsondata5?.data1?.weather?.get(i)?.mintempF
                                maxtempF = jsondata5?.data1?.weather?.get(i)?.maxtempF
                            }

                            // Empieza la iteración desde la hora actual + 1 para mostrar las horas siguientes
                            // por ejemplo si querer mostrar desde las 12 , index= 12 (ya que empieza en 0)+1 = 13
                            var endHour = currentHourToFetch + 1

                            // Crear un array para almacenar los valores de las horas y días
                            val numerosHora = Array(6) { 0 } // Inicializa el array con ceros para las 6 horas a mostrar
                            val numerosDia = Array(6) { 0 } // Inicializa el array con ceros para los días correspondientes

                            // Starts at today's position in weather and goes up by one each time
                            // the slots pass the end of a day.
                            var IndexFinal = i
                            // Six forecast slots starting the hour after now. When endHour + j
                            // reaches the size of today's hourly list (24 if that list is null),
                            // the day index moves on by one and endHour is set to -j, so that slot
                            // becomes hour 0 of the next day. For example, at hour 21 with 24
                            // entries the slots are 22, 23, 0, 1, 2, 3 on days i, i, i+1, i+1,
                            // i+1, i+1.
                            for (j in 0 until 6) {
                                // Si se superan las horas del día (24 por defecto), pasa al día siguiente desde la hora 0
                                if (endHour + j >= (jsondata5?.data1?.weather?.get(i)?.hourly?.size ?: 24)) {
                                    IndexFinal++
                                    endHour = 0 - j
                                }
                                val valorHora = endHour + j
                                numerosHora[j] = valorHora
                                numerosDia[j] = IndexFinal
                                println("Valor de hora:" + valorHora)
                                println("Valor de dia:" + IndexFinal)
                            }
                            Hour1=numerosHora[0].toString()
                            Hour2=numerosHora[1].toString()
                            Hour3=numerosHora[2].toString()
                            Hour4=numerosHora[3].toString()
                            Hour5=numerosHora[4].toString()
                            Hour6=numerosHora[5].toString()

                            // When the six hours pass midnight, numerosDia holds i + 1; without
                            // the day after today in the weather list those slots stay null.
                            icon1 = jsondata5?.data1?.weather?.getOrNull(numerosDia[0])?.hourly?.get(numerosHora[0])?.weatherCode
                            icon2 = jsondata5?.data1?.weather?.getOrNull(numerosDia[1])?.hourly?.get(numerosHora[1])?.weatherCode
                            icon3 = jsondata5?.data1?.weather?.getOrNull(numerosDia[2])?.hourly?.get(numerosHora[2])?.weatherCode
                            icon4 = jsondata5?.data1?.weather?.getOrNull(numerosDia[3])?.hourly?.get(numerosHora[3])?.weatherCode
                            icon5 = jsondata5?.data1?.weather?.getOrNull(numerosDia[4])?.hourly?.get(numerosHora[4])?.weatherCode
                            icon6 = jsondata5?.data1?.weather?.getOrNull(numerosDia[5])?.hourly?.get(numerosHora[5])?.weatherCode

                            if (unidad == "1") {
                                temp1 = jsondata5?.data1?.weather?.getOrNull(numerosDia[0])?.hourly?.get(numerosHora[0])?.tempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                temp2 = jsondata5?.data1?.weather?.getOrNull(numerosDia[1])?.hourly?.get(numerosHora[1])?.tempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                temp3 = jsondata5?.data1?.weather?.getOrNull(numerosDia[2])?.hourly?.get(numerosHora[2])?.tempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                temp4 = jsondata5?.data1?.weather?.getOrNull(numerosDia[3])?.hourly?.get(numerosHora[3])?.tempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                temp5 = jsondata5?.data1?.weather?.getOrNull(numerosDia[4])?.hourly?.get(numerosHora[4])?.tempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                                temp6 = jsondata5?.data1?.weather?.getOrNull(numerosDia[5])?.hourly?.get(numerosHora[5])?.tempF?.let { Funciones.convertFahrenheitToCelsius(it.toDouble()).toString() }
                            } else {
                                temp1 = jsondata5?.data1?.weather?.getOrNull(numerosDia[0])?.hourly?.get(numerosHora[0])?.tempF
                                temp2 = jsondata5?.data1?.weather?.getOrNull(numerosDia[1])?.hourly?.get(numerosHora[1])?.tempF
                                temp3 = jsondata5?.data1?.weather?.getOrNull(numerosDia[2])?.hourly?.get(numerosHora[2])?.tempF
                                temp4 = jsondata5?.data1?.weather?.getOrNull(numerosDia[3])?.hourly?.get(numerosHora[3])?.tempF
                                temp5 = jsondata5?.data1?.weather?.getOrNull(numerosDia[4])?.hourly?.get(numerosHora[4])?.tempF
                                temp6 = jsondata5?.data1?.weather?.getOrNull(numerosDia[5])?.hourly?.get(numerosHora[5])?.tempF
                            }

                            // Only the first entry whose date matches today is used.
                            break
                        } else {
                            // If today's hourly list is empty, nothing is filled in, but the keys
                            // below are still written, with nulls.
                            break
                        }
                    }
                }

                // Si hay datos de marea, procesar la información
                if(jsondata6?.dias != null) {
                    if (jsondata6.dias?.isNotEmpty()  == true) {

                        println("Número de elementos en 'dias': ${jsondata6.dias?.size}")

                        val diasCount = jsondata6.dias?.size ?: 0
                        // There is no break, so if several entries match today, the last one sets
                        // the sunrise and sunset times.
                        for (i in 0 until diasCount) {
                            val currentMarea = jsondata6.dias?.get(i)
                            if (currentMarea?.dia != null && currentMarea?.dia == fechaHoy) {
                                salidaSol = currentMarea.salida_sol
                                puestaSol = currentMarea.puesta_sol
                            }
                        }
                    }
                }

                // Guarda la información en SharedPreferences para su posterior uso
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("wid21Zone$appWidgetId", nombreSeleccionado)
                editor.putString("wid21Id$appWidgetId", id)
                editor.putString("wid21Meter$appWidgetId", tempmed)
                editor.putString("wid21Unit$appWidgetId", unidad)
                editor.putString("wid21Unit2$appWidgetId", unidad2)
                editor.putString("wid21UnitTheme$appWidgetId", unidadTheme)
                println("wid21IcoTiempo: " + null)
                editor.putString("wid21DateFooter1$appWidgetId", mintempF)
                editor.putString("wid21DateFooter2$appWidgetId", maxtempF)
                editor.putString("wid21IcoFooter1$appWidgetId", IcoFooter)
                // The same weather code is stored under both the footer icon key and the
                // description key.
                editor.putString("wid21Description$appWidgetId", IcoFooter)
                editor.putString("wid21Hora$appWidgetId", horaLocal)
                editor.putString("wid21IcoTiempo_1$appWidgetId", icon1)
                editor.putString("wid21IcoTiempo_2$appWidgetId", icon2)
                editor.putString("wid21IcoTiempo_3$appWidgetId", icon3)
                editor.putString("wid21IcoTiempo_4$appWidgetId", icon4)
                editor.putString("wid21IcoTiempo_5$appWidgetId", icon5)
                editor.putString("wid21IcoTiempo_6$appWidgetId", icon6)
                editor.putString("wid21Temperatura_1$appWidgetId", temp1)
                editor.putString("wid21Temperatura_2$appWidgetId", temp2)
                editor.putString("wid21Temperatura_3$appWidgetId", temp3)
                editor.putString("wid21Temperatura_4$appWidgetId", temp4)
                editor.putString("wid21Temperatura_5$appWidgetId", temp5)
                editor.putString("wid21Temperatura_6$appWidgetId", temp6)
                editor.putString("wid21NumHora_1$appWidgetId", Hour1)
                editor.putString("wid21NumHora_2$appWidgetId", Hour2)
                editor.putString("wid21NumHora_3$appWidgetId", Hour3)
                editor.putString("wid21NumHora_4$appWidgetId", Hour4)
                editor.putString("wid21NumHora_5$appWidgetId", Hour5)
                editor.putString("wid21NumHora_6$appWidgetId", Hour6)
                editor.putString("wid21SalidaSol$appWidgetId", salidaSol)
                editor.putString("wid21PuestaSol$appWidgetId", puestaSol)
                editor.apply()
            }
        }

        // Libera los datos parseados
        jsondata6?.dias = null
        jsondata5?.data1 = null
        System.gc()
    }
}
