package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

/**
 * Combines the tides JSON (jsonData2) with the land-weather JSON (jsonData) into one widget's
 * preference keys.
 */
object FuncionesWid9 {
    fun UsarJsonWid9(id: String?, nombreSeleccionado: String?, unidad: String?,unidad2: String?,unidadTheme: String?,utc: Int,jsonData2: String?,jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId:Int)
    {
        // Imprimir el ID recibido
        println("Funciones.UsarJsonWid9")
        println("Funciones.UsarJsonWid9  id:"+id)
        println("Funciones.UsarJsonWid9  appWidgetId:"+appWidgetId)
        println("Funciones.UsarJsonWid9  unidad:"+unidad)
        println(id) // Para verificar si el ID está llegando correctamente
        println(nombreSeleccionado)
        val gson = Gson()
        // Tides are parsed first. If either parse throws, or the weather text is null or empty,
        // nothing is written.
        val mareas = try {
            gson.fromJson(jsonData2, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val tiempoTierra = try {
            gson.fromJson(jsonData, JsonTiempo::class.java) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Obtener la fecha actual en el formato "yyyy-MM-dd"
        val currentDate = Funciones.obtenerFechaConDesplazamientoUTC(utc)
        var meter: String? = null
        var chanceRain: String? = null
        var descripcion: String? = null
        var hora = ""
        var precip: String? = null
        var minTemp: String? = null
        var maxTemp: String? = null
        var salidaSol2: String? = null
        var puestaSol2: String? = null


        if (tiempoTierra.data1 != null) {
            val data = tiempoTierra.data1
            if (data!!.weather != null && data.weather!!.isNotEmpty()) {
                // Imprimir el número de elementos en 'weather'
                println("Número de elementos en 'weather': ${data.weather!!.size}")
                // Buscar la fecha del día actual; solo cuenta la primera coincidencia
                for (i in data.weather!!.indices) {
                    val weatherItem = data.weather!![i]
                    if (weatherItem.date != null && weatherItem.date ==  currentDate) {
                        println("La fecha coincide con el día actual en la posición: $i")
                        // Used directly as the hourly index; an hour past the end of a shorter
                        // hourly list leaves the hour's values null.
                        val utcOffset = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        val utcOffsetMinutes = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                        hora = Funciones.obtenerHoraDesdeMinutos(utcOffsetMinutes)
                        // Acceder a hourly[utcOffset] si está disponible
                        if (weatherItem.hourly != null && weatherItem.hourly!!.isNotEmpty()) {
                            // Temperatures are stored as Fahrenheit, whatever unidad says. No
                            // conversion is applied here.
                            meter = data.weather!![i].hourly!!.getOrNull(utcOffset)?.tempF
                            descripcion = data.weather!![i].hourly!!.getOrNull(utcOffset)?.weatherCode
                            chanceRain = data.weather!![i].hourly!!.getOrNull(utcOffset)?.chanceofrain
                            precip =data.weather!![i].hourly!!.getOrNull(utcOffset)?.precipMM
                            minTemp =data.weather!![i].mintempF
                            maxTemp =data.weather!![i].maxtempF
                        }
                        break
                    }
                }
                println("caca")
                // Tides are only read when weather is non-empty. There is no break, so the last
                // entry matching today wins.
                if (mareas?.dias != null && !mareas.dias!!.isEmpty()) {
                    // Imprimir el número de elementos en 'dias'
                    println("Número de elementos en 'dias': ${mareas.dias!!.size}")
                    // Buscar la fecha del día actual
                    for (i in mareas.dias!!.indices) {
                        val diaItem = mareas.dias!![i]
                        if (diaItem.dia != null && diaItem.dia ==  currentDate) {
                            salidaSol2 = diaItem.salida_sol
                            puestaSol2 = diaItem.puesta_sol
                        }
                    }
                }
                // Guardar los datos en SharedPreferences
                val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                println("Wid9Zone: $nombreSeleccionado")
                println("Wid9Id: $id")
                // Guardar en SharedPreferences
                editor.putString("Wid9Zone$appWidgetId", nombreSeleccionado)
                editor.putString("Wid9Id$appWidgetId", id)
                editor.putString("Wid9Meter$appWidgetId", meter)
                editor.putString("wid9Unit$appWidgetId", unidad) // unidad
                editor.putString("wid9Unit2$appWidgetId", unidad2) // unidad2
                editor.putString("wid9UnitTheme$appWidgetId", unidadTheme) // unidadTheme
                editor.putString("Wid9Ico$appWidgetId", descripcion)
                editor.putString("Wid9ChanceRain$appWidgetId", chanceRain)
                editor.putString("Wid9Precip$appWidgetId", precip)
                editor.putString("wid9DateFooter1$appWidgetId", minTemp)
                editor.putString("wid9DateFooter2$appWidgetId", maxTemp)
                editor.putString("wid9SalidaSol$appWidgetId", salidaSol2)
                editor.putString("wid9PuestaSol$appWidgetId", puestaSol2)
                editor.putString("Wid9Hora$appWidgetId", hora)

                editor.apply()
            }
        }
        // Liberar memoria del objeto grande
        mareas?.dias = null
        tiempoTierra.data1 = null
        System.gc()
    }
}
