/*
 * Follows the same flow as the humidity widget but for marine data: JSON is parsed into
 * JsonTiempoMar, and the first data2.weather entry whose date equals the date from Funciones for
 * the UTC offset is used. From that day it takes the water temperature at the shifted hour. It
 * also scans every hourly entry for the day's highest and lowest water temperature and copies the
 * day's air maximum and minimum as given. Everything is written under wid11 keys suffixed with
 * appWidgetId in "WidgetPrefs". Nothing is written when parsing fails or the weather list is
 * missing or empty.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

object FuncionesWid11 {

    fun UsarJsonWid11(id:String?, nombreSeleccionado:String?, unidad:String?, unidad2:String?, unidadTheme:String?, utc:Int, jsonData: String?, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        println("Funciones.UsarJsonwid11")
        println("Funciones.UsarJsonwid11  appWidgetId:$appWidgetId")
        println("Funciones.UsarJsonwid11  unidad:$unidad")
        println(id)
        println(nombreSeleccionado)

        val gson = Gson()
        val tiempo: JsonTiempoMar = try {
            gson.fromJson(jsonData, JsonTiempoMar::class.java) ?: return // Deserializar JSON a tu objeto de datos
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Obtener la fecha actual
        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // comprueba el json
        if (tiempo.data2 != null) {
            val data = tiempo.data2
            if (data?.weather != null) {
                val weatherList = data.weather
                if (weatherList != null && weatherList.isNotEmpty()) {
                    // aqui buscar las fechas en weather con la fecha actual
                    println("Número de elementos en 'weather': ${weatherList.size}")
                    // All of these stay null if no date matches; hora stays "", and that empty
                    // string is what gets stored.
                    var maxTempW :String? = null
                    var minTempW :String? = null
                    var maxTempA :String? = null
                    var minTempA :String? = null
                    var temp :String? = null
                    var hora :String? = ""
                    var index_curdate:String

                    for (i in 0 until weatherList.size) {
                        val weatherItem = weatherList[i]!!
                        val fecha = weatherItem.date

                        if (fecha != null) {

                            // The match uses exact string equality and stops at the first hit, so
                            // duplicate dates later in the list are never read.
                            if (fecha == fechaActual) {
                                index_curdate = i.toString()
                                println("La fecha coincide con el día actual en la posición: $index_curdate")

                                // Obtengo la fecha y hora actual con la utc introducida
                                val horaDesplazada = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                                val minutoDesplazada = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                                hora = Funciones.obtenerHoraDesdeMinutos(minutoDesplazada)

                                // Ya se la hora ahora comprobar que esta en el array de tiempo se sino esta mala la elección de utc o bien a esa hora no hay revisión.
                                if (weatherList[i]!!.hourly?.isNotEmpty() == true){

                                    // horaDesplazada is used as a direct position in the hourly
                                    // list, for example 6 reads hourly[6]; temp stays null when
                                    // the list is empty.
                                    temp =  weatherList[i]!!.hourly!![horaDesplazada]!!.waterTemp_F

                                }

                                // Variables para mantener el máximo y el mínimo
                                var maxWaterTemp: Float? = null
                                // Both are declared var outside the lambda so the forEach below
                                // can update them across iterations.
                                var minWaterTemp: Float? = null

                                // Obtener la lista de elementos hourly
                                val hourlyList = weatherList[i]!!.hourly ?: emptyList()

                                // Entries whose waterTemp_F is null or not numeric are skipped.
                                // For example, "60", "abc" and "58.5" give a maximum of 60.0 and a
                                // minimum of 58.5.
                                hourlyList.forEach { hourly ->
                                    // Intentar convertir waterTemp_F a Float
                                    val waterTempFloat = hourly!!.waterTemp_F?.toFloatOrNull()

                                    // Verificar si la conversión fue exitosa
                                    waterTempFloat?.let {
                                        // The two values are always set together, so if either is
                                        // null this is the first valid reading.
                                        if (maxWaterTemp == null || minWaterTemp == null) {
                                            // Inicializar max y min con el primer valor válido
                                            maxWaterTemp = it
                                            minWaterTemp = it
                                        } else {
                                            // Actualizar max y min según sea necesario
                                            if (it > maxWaterTemp!!) {
                                                maxWaterTemp = it
                                            }
                                            if (it < minWaterTemp!!) {
                                                minWaterTemp = it
                                            }
                                        }
                                    }
                                }

                                // Air temperatures are copied as the raw strings from the day
                                // entry, with no parsing or comparison.
                                maxTempA =  weatherList[i]!!.maxtempF
                                minTempA =  weatherList[i]!!.mintempF

                                // Float.toString gives "60.0" even when the JSON said "60". If the
                                // day had no valid water reading, a null Float becomes the
                                // four-letter string "null". This differs from the real null
                                // stored when no date matched.
                                maxTempW =  maxWaterTemp.toString()
                                minTempW =  minWaterTemp.toString()

                                break
                            }
                        }
                    }

                    val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    sharedPreferences.edit().apply {
                        putString("wid11Zone$appWidgetId", nombreSeleccionado)
                        putString("wid11Id$appWidgetId", id)
                        putString("wid11Temp$appWidgetId", temp)
                        putString("wid11Unit$appWidgetId", unidad)
                        putString("wid11Unit2$appWidgetId", unidad2)
                        putString("wid11UnitTheme$appWidgetId", unidadTheme)
                        // maxTempW and minTempW come from the full-day scan above, while temp
                        // holds only the single reading at the shifted hour.
                        putString("wid11TempMax$appWidgetId", maxTempW)
                        putString("wid11TempMin$appWidgetId", minTempW)
                        putString("wid11TempMaxAire$appWidgetId", maxTempA)
                        putString("wid11TempMinAire$appWidgetId", minTempA)
                        // These footer, rain and precipitation keys are cleared with null on every
                        // run.
                        putString("wid11ChanceRain$appWidgetId", null)
                        putString("wid11Precip$appWidgetId", null)
                        putString("wid11DateFooter1$appWidgetId", null)
                        putString("wid11DateFooter2$appWidgetId", null)
                        putString("wid11Hora$appWidgetId", hora)
                        apply()
                    }
                }
            }
        }
        // Clears the parsed marine data before requesting garbage collection, which is only a hint
        // to the runtime.
        tiempo.data2 = null
        System.gc()

    }
}
