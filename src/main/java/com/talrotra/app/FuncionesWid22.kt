package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FuncionesWid22 {

    /**
     * Builds the six-day coefficient widget data and stores it in SharedPreferences under keys
     * suffixed with appWidgetId, so each placed widget keeps its own values.
     */
    fun UsarJsonWid22(id: String?,
                      nombreSeleccionado: String?,
                      unidad: String?,
                      unidad2: String?,
                      unidadTheme: String?,
                      utc: Int,
                      jsonData: String?,
                      context: Context,
                      appWidgetManager: AppWidgetManager,
                      appWidgetId: Int){
        println("Funciones.UsarJsonwid22")

        println("Funciones.UsarJsonwid22  appWidgetId:" + appWidgetId)

        println("Funciones.UsarJsonwid22  unidad:" + unidad)
        println(id)
        println(nombreSeleccionado)
        val gson = Gson()
        var jsonmareas: JsonMareas?
        try {
            // A parse failure returns before anything is written, so the widget keeps the values
            // it stored last.
            jsonmareas = gson.fromJson<JsonMareas>(jsonData, JsonMareas::class.java)

        } catch (e: Exception) {
            e.printStackTrace()

            return
        }

        // Today's date on the utc offset's clock must match each entry's dia in yyyy-MM-dd form.
        val fechaActualCadena = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        var dia_actual = -1  // Inicializar dia_actual con un valor predeterminado.
        // Por ejemplo, -1 podría indicar que no se encontró la fecha actual.

        val countryCode: String?
        if(id != null){
            countryCode = Funciones.obtenerCodigoPais(id)
        }
        else{
            countryCode = null
        }

        var horaActual = ""
        var dataString: String? = null
        var dataString2: String? = null

        // With a null or empty day list nothing is written, so earlier stored values stay in
        // place.
        if (jsonmareas?.dias != null && !jsonmareas.dias.isNullOrEmpty()) {
            println("Número de elementos en 'dias': ${jsonmareas.dias?.size}")

            for (i in 0 until jsonmareas.dias!!.size) {
                val diaObj = jsonmareas.dias!![i]

                if (diaObj!!.dia != null && diaObj.dia == fechaActualCadena) {
                    println("La fecha coincide con el día actual en la posición: $i")
                    // Los coeficientes de la semana empiezan en el día siguiente al actual
                    dia_actual = i + 1

                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    val minutos_locales = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    horaActual = Funciones.obtenerHoraDesdeMinutos(minutos_locales)

                    // A null countryCode compares unequal to "fr" through Kotlin's nullable
                    // equals, so entries without an id use the general coefficients.
                    if (countryCode.equals("fr")) {
                        println("Francia")
                        dataString = diaObj.fr_coeficiente
                        dataString2 = diaObj.fr_coeficiente12
                    } else {
                        println("No Francia")
                        dataString = diaObj.coeficiente
                        dataString2 = diaObj.coeficiente12
                    }
                    println(dataString)
                    println(dataString2)

                    val fecha = diaObj.dia

                    println(fecha)

                    break
                }
            }

            println("dia_actual: $dia_actual")

            // Inicializar el array con valores de cadena vacía
            val idcoe = Array(6) { "" }

            // Inicializar el array con ceros
            val idcoe2 = Array<Int>(6) { 0 }

            val dataSize = jsonmareas.dias!!.size

// Inicializar ciclos fuera del bucle for
            var ciclos = 0

// Inicializar el formateador de fecha
            val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

            // If today is the last entry, dia_actual equals dataSize and this loop runs zero
            // times, leaving all six slots to the wrap-around loop below. Without today the days
            // are taken from the start of the list.
            for (i in dia_actual.coerceAtLeast(0) until dataSize) {
                    val timeSeries = jsonmareas.dias!![i]
                    val time = timeSeries?.dia

                    if (countryCode.equals("fr")) {
                        println("Francia")
                        // toString on a null coefficient stores the text "null", not an empty
                        // string.
                        idcoe[ciclos] = jsonmareas.dias!![i]?.fr_coeficiente.toString()
                    } else {
                        println("No Francia")
                        idcoe[ciclos] = jsonmareas.dias!![i]?.coeficiente.toString()
                    }
                    // Convertir la fecha a un objeto Date
                    val date = dateFormat.parse(time!!)

                    // Crear una instancia de Calendar
                    val calendar = Calendar.getInstance()
                    calendar.time = date

                    // Obtener el día de la semana (1 = Domingo, 7 = Sábado)
                    val dayOfWeek = calendar[Calendar.DAY_OF_WEEK]

                    // Guardar el día de la semana en el array idcoe2
                    idcoe2[ciclos] = dayOfWeek

                    println("Día $i: $time")
                    // Incrementar ciclos
                    ciclos++

                    // Salir del bucle si ciclos alcanza 6
                    if (ciclos >= 6) {
                       break

                    }

            }

            // If fewer than six days follow today, the next loop wraps to the start of the list.
            // With 10 days and today at index 7, the first loop takes indexes 8 and 9 and the wrap
            // takes 0 to 3. A short list can repeat entries, today included. A list too short to
            // fill six slots leaves "" and day number 0 in the rest.
            println("ciclos: $ciclos")

// Completar desde el principio de la lista si faltan días
            if (ciclos < 6) {
                // El bucle for aquí iterará hasta que ciclos sea 6
                for (i in 0 until jsonmareas.dias!!.size) {

                    val timeSeries = jsonmareas.dias!![i]
                    val time = timeSeries?.dia

                    if (countryCode.equals("fr")) {
                        println("Francia")
                        idcoe[ciclos] = jsonmareas.dias!![i]?.fr_coeficiente.toString()
                    } else {
                        println("No Francia")
                        idcoe[ciclos] = jsonmareas.dias!![i]?.coeficiente.toString()
                    }
                    // Convertir la fecha a un objeto Date
                    val date = dateFormat.parse(time!!)

                    // Crear una instancia de Calendar
                    val calendar = Calendar.getInstance()
                    calendar.time = date

                    // Obtener el día de la semana (1 = Domingo, 7 = Sábado)
                    val dayOfWeek = calendar[Calendar.DAY_OF_WEEK]

                    // Guardar el día de la semana en el array idcoe2
                    idcoe2[ciclos] = dayOfWeek

                    println("Día $i: $time")
                    // Incrementar ciclos
                    ciclos++

                    // Salir del bucle si ciclos alcanza 6
                    if (ciclos >= 6) {
                        break

                    }
                }
            }

// Guardar los datos en las preferencias compartidas
            val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString("wid22Zone${appWidgetId}", nombreSeleccionado)
                putString("wid22Id${appWidgetId}", id)
                putString("wid22Data1${appWidgetId}", dataString)
                putString("wid22Unit${appWidgetId}", unidad)
                putString("wid22Unit2${appWidgetId}", unidad2)
                putString("wid22UnitTheme${appWidgetId}", unidadTheme)
                println("wid22IcoTiempo: null")
                putString("wid22Data2${appWidgetId}", dataString2)
                // Putting null removes the key, so these slots are cleared on every update.
                putString("wid22DateFooter2${appWidgetId}", null)
                putString("wid22IcoFooter1${appWidgetId}", null)
                putString("wid22Description${appWidgetId}", null)
                // horaActual and the day match above both follow the utc argument.
                putString("wid22Hora${appWidgetId}", horaActual)
                putString("wid22IcoTiempo_1${appWidgetId}", null)
                putString("wid22IcoTiempo_2${appWidgetId}", null)
                putString("wid22IcoTiempo_3${appWidgetId}", null)
                putString("wid22IcoTiempo_4${appWidgetId}", null)
                putString("wid22IcoTiempo_5${appWidgetId}", null)
                putString("wid22IcoTiempo_6${appWidgetId}", null)
                putString("wid22Coef_1${appWidgetId}", idcoe[0])
                putString("wid22Coef_2${appWidgetId}", idcoe[1])
                putString("wid22Coef_3${appWidgetId}", idcoe[2])
                putString("wid22Coef_4${appWidgetId}", idcoe[3])
                putString("wid22Coef_5${appWidgetId}", idcoe[4])
                putString("wid22Coef_6${appWidgetId}", idcoe[5])
                putString("wid22NumDia_1${appWidgetId}", idcoe2[0].toString())
                putString("wid22NumDia_2${appWidgetId}", idcoe2[1].toString())
                putString("wid22NumDia_3${appWidgetId}", idcoe2[2].toString())
                putString("wid22NumDia_4${appWidgetId}", idcoe2[3].toString())
                putString("wid22NumDia_5${appWidgetId}", idcoe2[4].toString())
                putString("wid22NumDia_6${appWidgetId}", idcoe2[5].toString())
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                apply()
            }

        }

        jsonmareas?.dias = null
        System.gc()
    }

}
