package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson
import java.util.Calendar

object FuncionesWid5 {

    fun UsarJsonWid5(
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
        println("Funciones.UsarJsonWid5" + id) // Imprimir el id proporcionado
        println("Funciones.UsarJsonWid5  appWidgetId:" + appWidgetId)
        println("Funciones.UsarJsonWid5  unidad:" + unidad)
        println(id) // Imprimir el id proporcionado
        println(nombreSeleccionado) // Imprimir el nombreSeleccionado proporcionado

        // Deserializar el JSON
        val gson = Gson()
        val jsonTiempo: JsonTiempo?
        try {
            // Malformed JSON throws here and nothing is saved. Null or empty input gives null
            // instead, which the check below handles.
            jsonTiempo = gson.fromJson(jsonData, JsonTiempo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Gson devuelve null con un JSON vacío o nulo
        if (jsonTiempo == null) {
            return
        }

        // Obtener la fecha actual
        // The date uses the utc offset and the yyyy-MM-dd pattern, and must match weather.date.
        val fechaHoy = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // Obtener la hora actual
        val calendar = Calendar.getInstance()
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val second = calendar[Calendar.SECOND]

        // Imprimir la hora actual (opcional)
        println("Hora actual: $hour:$minute:$second")

        // Buscar la instancia de Weather que coincida con la fecha actual
        var wid5Barometer: String? = null

        // When data1 or its weather list is missing or empty, no preferences are written for this
        // widget.
        if (jsonTiempo.data1 != null && jsonTiempo.data1!!.weather != null) {
            val weatherList = jsonTiempo.data1!!.weather

            // Verificar si weatherList tiene elementos
            if (!weatherList.isNullOrEmpty()) {
                println("Número de elementos en 'weather': " + weatherList.size)


                var foundMatch = false
                var hora = ""
                var tendencia = "0"
                for (index in weatherList.indices) {
                    val weather = weatherList[index] // Obtener cada objeto Weather

                    if (weather.date != null && weather.date == fechaHoy) {

                        println("La fecha coincide con el día actual en la posición: " + index)
                        // Obtener la hora (hourly) que coincida con la fecha actual
                        val horaDelDia =
                            Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        println("horaDelDia: " + horaDelDia)
                        val minutos =
                            Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                         hora = Funciones.obtenerHoraDesdeMinutos(minutos)

                        if (weather.hourly != null && !weather.hourly!!.isEmpty()) {
                            var pressure1: String? = null
                            var pressure2: String? = null

                            // Both following hours come from today's list through hour 21. At 22
                            // and 23 they continue into the next day's first entries. On the last
                            // day in the list they wrap to this day's hour 0 and 1 instead.
                            if (horaDelDia < 20) {
                                pressure1 = weather.hourly!![horaDelDia + 1].pressure
                                pressure2 = weather.hourly!![horaDelDia + 2].pressure
                            } else if (horaDelDia == 20) {
                                pressure1 = weather.hourly!![21].pressure
                                pressure2 = weather.hourly!![22].pressure
                            } else if (horaDelDia == 21) {
                                pressure1 = weather.hourly!![22].pressure
                                pressure2 = weather.hourly!![23].pressure
                            } else if (horaDelDia == 22) {
                                pressure1 = weather.hourly!![23].pressure
                                // Verificar si estamos en la última instancia
                                if (index == weatherList.size - 1) {
                                    // Si es el último, tomar los primeros valores de la misma instancia
                                    pressure2 =
                                        weather.hourly!![0].pressure
                                } else {
                                    // Si no es el último, tomar los valores de la siguiente instancia
                                    val nextWeather = weatherList[index + 1]
                                    pressure2 = nextWeather.hourly!![0].pressure
                                }
                            } else if (horaDelDia == 23) {
                                // Verificar si estamos en la última instancia
                                if (index == weatherList.size - 1) {
                                    // Si es el último, tomar los primeros valores de la misma instancia
                                    pressure1 =
                                        weather.hourly!![0].pressure
                                    pressure2 =
                                        weather.hourly!![1].pressure
                                } else {
                                    // Si no es el último, tomar los valores de la siguiente instancia
                                    val nextWeather = weatherList[index + 1]
                                    pressure1 = nextWeather.hourly!![0].pressure
                                    pressure2 = nextWeather.hourly!![1].pressure
                                }
                            }



                            wid5Barometer = weather.hourly!![horaDelDia].pressure
                            // Convertir valores de presión a Double si no son nulos
                            val p0 = wid5Barometer?.toDoubleOrNull()
                            val p1Double = pressure1?.toDoubleOrNull()
                            val p2Double = pressure2?.toDoubleOrNull()



                            // Determinar la tendencia de la presión barométrica
                            if ((p0 != null) && (p1Double != null) && (p2Double != null)
                                && ((p0 != p1Double) || (p0 != p2Double))) {
                                // The trend is "2" when the current pressure is above the next
                                // hour's, or equal to it and above the hour after. Otherwise it is
                                // "1". For example, 1015 then 1013 gives "2", and 1013, 1013, 1015
                                // gives "1". If all three are equal or any fails to parse, it
                                // stays "0".
                                tendencia =
                                    if ((p0 > p1Double) || ((p0 == p1Double) && (p0 > p2Double)))
                                        "2"
                                    else
                                        "1"
                            }

                            println("wid5Barometer: " + wid5Barometer)
                        }
                        // Only the first day matching today is used; later entries with the same
                        // date are ignored.
                        foundMatch = true
                        break
                    }
                }

                // Without a day for today, the barometer is stored as null, the hour as empty and
                // the trend as "0". This keeps a widget from showing values left by an earlier
                // call.
                if (!foundMatch) {
                    hora = ""
                    wid5Barometer = null  // Asegurar que se borran valores previos
                }

                // Guardar los datos del widget en SharedPreferences
                val sharedPreferences =
                    context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // Every key carries appWidgetId so each widget instance keeps its own settings.
                editor.putString("wid5Zone" + appWidgetId, nombreSeleccionado)
                println("wid5Id: " + id)
                editor.putString("wid5Id" + appWidgetId, id)
                // Writing null removes this key for the widget.
                editor.putString(
                    "wid5Meter" + appWidgetId,
                    null
                )
                editor.putString("wid5Unit" + appWidgetId, unidad)
                editor.putString("wid5Unit2" + appWidgetId, unidad2)
                editor.putString("wid5UnitTheme" + appWidgetId, unidadTheme)
                println("tendencia: " + tendencia)
                editor.putString("wid5Barometer" + appWidgetId, wid5Barometer)
                // The trend code is stored under this key.
                editor.putString("wid5DateFooter1" + appWidgetId, tendencia)
                editor.putString("wid5Hora" + appWidgetId, hora)
                editor.apply()
            }

        }
        // The parsed data is released once the values are saved.
        jsonTiempo.data1 = null
        System.gc()
    }
}
