package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

/**
 * Reads the sea-weather JSON for one widget and stores today's values in "WidgetPrefs", with every
 * key suffixed by appWidgetId so several widgets can coexist.
 */
object FuncionesWid6 {
    fun UsarJsonWid6(id: String?, nombreSeleccionado: String?, unidad: String?,unidad2: String?,unidadTheme: String?,utc: Int,jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId:Int)
    {
        // Imprimir el ID recibido
        println("Funciones.UsarJsonWid6")
        println("Funciones.UsarJsonWid6  appWidgetId:"+appWidgetId)
        println("Funciones.UsarJsonWid6  unidad:"+unidad)
        println(id) // Para verificar si el ID está llegando correctamente
        println(nombreSeleccionado)
        val gson = Gson()
        // On a parse failure, or null or empty text, nothing is written, so the widget keeps
        // whatever values it stored before.
        val tiempoMar = try {
            gson.fromJson(jsonData, JsonTiempoMar::class.java) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Obtener la fecha actual en el formato "yyyy-MM-dd"
        val currentDate = Funciones.obtenerFechaConDesplazamientoUTC(utc)
        var meter: String? = null
        var meterAsDouble: Double? = null
        var flag: String? = null
        var swellPeriod: String? = null
        var descripcion: String? = null
        var hora = ""

        if (tiempoMar.data2 != null) {
            val data = tiempoMar.data2
            if (data!!.weather != null && data.weather!!.isNotEmpty()) {
                // Imprimir el número de elementos en 'weather'
                println("Número de elementos en 'weather': ${data.weather!!.size}")
                // Buscar la fecha del día actual; solo cuenta la primera coincidencia
                for (i in data.weather!!.indices) {
                    val weatherItem = data.weather!![i]
                    if (weatherItem.date != null && weatherItem.date ==  currentDate) {
                        println("La fecha coincide con el día actual en la posición: $i")
                        // This value is used directly as the index into hourly, so hourly must
                        // have more entries than it.
                        val utcOffset = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        val utcOffsetMinutes = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                        hora = Funciones.obtenerHoraDesdeMinutos(utcOffsetMinutes)
                        // Acceder a hourly[utcOffset] si está disponible
                        if (weatherItem.hourly != null && weatherItem.hourly!!.isNotEmpty()) {
                            val hourlyItem = data.weather!![i].hourly!![utcOffset]
                            // Obtener los valores de significantWaveHeight y swellHeight
                            val significantWaveHeight = hourlyItem.sigHeight_m?.toFloatOrNull() ?: 0.0f
                            val swellHeight = hourlyItem.swellHeight_m?.toFloatOrNull() ?: 0.0f
                            // Comparar y asignar el valor mayor a meter
                            meter = if (significantWaveHeight < swellHeight) {
                                hourlyItem.swellHeight_m
                            } else {
                                hourlyItem.sigHeight_m
                            }
                            // Convertir 'meter' a Double si no es un valor vacío
                            meterAsDouble = meter?.toDoubleOrNull() ?: 0.0
                            // Only the feet branch reformats meter, to one decimal with the
                            // default locale's separator. Example: 1.5 m becomes 4.92126, stored
                            // as "4.9". Otherwise the raw string is kept.
                            if(unidad=="0") {
                                // Convertir el valor de 'meter' de metros a pies (1 metro = 3.28084 pies)
                                meterAsDouble = meterAsDouble * 3.28084
                                // Asignar el resultado a 'meter' y formatear si es necesario
                                meter = String.format("%.1f", meterAsDouble)
                            }
                            descripcion = data.weather!![i].hourly!![utcOffset].swellDir16Point
                            flag = data.weather!![i].hourly!![utcOffset].swellDir
                            swellPeriod = data.weather!![i].hourly!![utcOffset].swellPeriod_secs
                        }
                        break
                    }
                }

                // Guardar los datos en SharedPreferences
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val editor = prefs.edit()

                // Guardar en SharedPreferences
                editor.putString("wid6Zone$appWidgetId", nombreSeleccionado)
                editor.putString("wid6Id$appWidgetId", id)
                editor.putString("wid6Meter$appWidgetId", meter)
                editor.putString("wid6Unit$appWidgetId", unidad) // unidad
                editor.putString("wid6Unit2$appWidgetId", unidad2) // unidad2
                editor.putString("wid6UnitTheme$appWidgetId", unidadTheme) // unidadTheme
                // Convertir swellPeriod (String) a Double antes de pasarlo a colorPeriodo()
                val swellPeriodDouble = swellPeriod?.toDoubleOrNull() // Intenta convertir "swellPeriod" a Double, si es válido
                // Usar la función para obtener el código de color
                val colorSwell = if (meterAsDouble != null) Funciones.escalaDouglas(meterAsDouble, unidad) else null
                val colorPeriod = if (swellPeriodDouble != null) Funciones.colorPeriodo(swellPeriodDouble) else null
                editor.putString("wid6IcoFooter2$appWidgetId", colorPeriod)
                // The swell colour goes under the Description key and the direction text under
                // DateFooter1. Readers must use these exact keys.
                editor.putString("wid6Description$appWidgetId", colorSwell.toString())
                editor.putString("wid6DateFooter1$appWidgetId", descripcion)
                editor.putString("wid6DateFooter2$appWidgetId", swellPeriod)
                editor.putString("wid6IcoFooter1$appWidgetId", flag)

                editor.putString("wid6Hora$appWidgetId", hora)

                // apply() writes asynchronously and does not report failure.
                editor.apply()
            }
        }
        // Liberar memoria del objeto grande
        tiempoMar.data2 = null
        System.gc()
    }

}
