/*
 * Parses a weather JSON string with Gson into JsonTiempo and finds the first entry in
 * data1.weather whose date string equals the date that Funciones returns for the given UTC offset.
 * For that day it reads humidity and dew point from the hourly entry at the shifted hour. Those
 * readings, the passed zone, id and unit settings, and a time string are written to the
 * "WidgetPrefs" shared preferences under keys suffixed with appWidgetId. If parsing fails, or
 * data1, weather or the list is missing or empty, nothing is written; appWidgetManager is received
 * but not used here.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

object FuncionesWid10 {

    fun UsarJsonWid10(id:String?, nombreSeleccionado:String?, unidad:String?, unidad2:String?, unidadTheme:String?, utc:Int, jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        println("Funciones.UsarJsonwid10")
        println("Funciones.UsarJsonwid10  appWidgetId:$appWidgetId")
        println("Funciones.UsarJsonwid10  unidad:$unidad")
        println(id)
        println(nombreSeleccionado)


        val gson = Gson()
        val tiempo: JsonTiempo = try {
            // A null result from Gson, for example for a null jsonData, or a thrown parse error
            // ends the function before any preference is written.
            gson.fromJson(jsonData, JsonTiempo::class.java) ?: return // Deserializar JSON a tu objeto de datos
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Obtener la fecha actual
        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // comprueba el json
        if (tiempo.data1 != null) {
            val data = tiempo.data1
            if (data?.weather != null) {
                val weatherList = data.weather
                if (weatherList != null && weatherList.isNotEmpty()) {
                    // aqui buscar las fechas en weather con la fecha actual
                    println("Número de elementos en 'weather': ${weatherList.size}")
                    // humedad and dewPoint stay null when no date matches or the matching day has
                    // no hourly entries; hora starts as "", so with no match an empty string
                    // rather than null is stored as the time.
                    var humedad :String? = null
                    var dewPoint :String? = null
                    var hora :String? = ""
                    var index_curdate :String

                    // The loop stops at the first matching date, so any later entry with the same
                    // date is ignored.
                    for (i in 0 until weatherList.size) {
                        val weatherItem = weatherList[i]!!
                        val fecha = weatherItem.date

                        if (fecha != null) {

                            // This is plain string equality, so the JSON date must be in exactly
                            // the format Funciones produces.
                            if (fecha == fechaActual) {
                                index_curdate = i.toString()
                                println("La fecha coincide con el día actual en la posición: $index_curdate")

                                // Obtengo la fecha y hora actual con la utc introducida
                                val horaDesplazada = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                                val minutoDesplazada = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                                hora = Funciones.obtenerHoraDesdeMinutos(minutoDesplazada)

                                // Ya se la hora ahora comprobar que esta en el array de tiempo se sino esta mala la elección de utc o bien a esa hora no hay revisión.
                                if (weatherList[i]!!.hourly?.isNotEmpty() == true){

                                    // horaDesplazada is used directly as the position in the
                                    // hourly list, for example 14 reads hourly[14]; the only check
                                    // before this is that the list is not empty.
                                    humedad =  weatherList[i]!!.hourly!![horaDesplazada]!!.humidity
                                    dewPoint =  weatherList[i]!!.hourly!![horaDesplazada]!!.dewPointF

                                }

                                break
                            }
                        }
                    }

                    // Each key joins a fixed prefix with appWidgetId so every widget instance
                    // keeps its own values, for example appWidgetId 42 gives "wid10Humedad42".
                    val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    sharedPreferences.edit().apply {
                        putString("wid10Zone$appWidgetId", nombreSeleccionado)
                        putString("wid10Id$appWidgetId", id)
                        putString("wid10Humedad$appWidgetId", humedad)
                        putString("wid10Unit$appWidgetId", unidad)
                        putString("wid10Unit2$appWidgetId", unidad2)
                        putString("wid10UnitTheme$appWidgetId", unidadTheme)
                        putString("wid10Rocio$appWidgetId", dewPoint)
                        // These four keys are written as null on every run, so old values under
                        // them do not remain.
                        putString("wid10ChanceRain$appWidgetId", null)
                        putString("wid10Precip$appWidgetId", null)
                        putString("wid10DateFooter1$appWidgetId", null)
                        putString("wid10DateFooter2$appWidgetId", null)
                        putString("wid10Hora$appWidgetId", hora)
                        apply()
                    }
                }
            }
        }
        // Dropping data1 releases the parsed weather data before asking for garbage collection,
        // which the runtime may ignore.
        tiempo.data1 = null
        System.gc()

    }
}
