/*
 * Turns a tide-day JSON string into the next sunrise or sunset light phase for one widget and
 * saves the result to SharedPreferences. Gson parses the JSON into JsonMareas, and the code finds
 * the entry in dias whose dia equals today's date for the utc offset. It reads that entry's eight
 * phase boundaries as minute counts. A fixed-order when picks the first boundary later than the
 * current minute, which sets hour, footer2 and a phase code in date. All values are written under
 * keys ending in appWidgetId, so each widget instance keeps its own entries.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid16 {
    fun UsarJsonWid16(id: String?, nombreSeleccionado: String?, unidad: String?, unidad2: String?, unidadTheme: String?, utc:Int, jsonData: String?, jsonData2: String?, context: Context, appWidgetId: Int) {
        println("Funciones.UsarJsonwid16")
        println(id)
        println(nombreSeleccionado)

        val gson = Gson()
        // A parse failure prints the stack trace and returns before any preference is written, so
        // values already saved for this widget stay as they were.
        val datosMareas = try {
            gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // The date comes from the utc offset, as the minutes below do.
        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)
        // hora starts as an empty string while the others start null. If no entry in dias matches
        // today, they keep these starting values, and the null ones remove their keys when saved
        // below.
        var hora: String? = ""
        var hour: String? =null
        var date: String? =null
        var footer2: String? = null
        // These copies outlive the loop so the raw boundaries can be saved after it; each holds a
        // minute value, or null when its field is absent.
        var amanecerAzulInicioMinInt: Int? = null
        var amanecerAzulFinMinInt: Int? = null
        var amanecerDoradoInicioMinInt: Int? = null
        var amanecerDoradoFinMinInt: Int? = null
        var atardecerDoradoInicioMinInt: Int? = null
        var atardecerDoradoFinMinInt: Int? = null
        var atardecerAzulInicioMinInt: Int? = null
        var atardecerAzulFinMinInt: Int? = null

        // Verificar si "dias" tiene datos
        if (datosMareas?.dias != null && !datosMareas.dias!!.isEmpty()) {
            // Contar elementos en el array "dias"
            println("Número de elementos en 'dias': ${datosMareas.dias!!.size}")

            // Buscar en cada objeto dentro de "dias"
            for (dayIndex in 0 until datosMareas.dias!!.size) {
                // The !! makes a null element in dias throw instead of being skipped.
                val diaActual = datosMareas.dias!![dayIndex]!!

                // Comprobar si la fecha coincide con el día actual ("yyyy-MM-dd")
                if (diaActual.dia != null && diaActual.dia == fechaActual) {
                    // Imprimir mensaje por consola cuando coinciden las fechas
                    println("La fecha coincide con el día actual en la posición: $dayIndex")

                    // Obtener hora actual en formato "HH:mm"
                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    // hourNow is the current minute count for the offset, and every boundary below
                    // is compared against it; hora is its display form.
                    val hourNow = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    hora = Funciones.obtenerHoraDesdeMinutos(hourNow)

                    // Convertir cada campo específico a Int si existe, o asignar null si no
                    val amanecerAzulInicioMin = diaActual.amanecer_azul_inicio?.let { Integer.parseInt(it) }
                    amanecerAzulInicioMinInt = amanecerAzulInicioMin

                    val amanecerAzulFinMin = diaActual.amanecer_azul_fin?.let { Integer.parseInt(it) }
                    amanecerAzulFinMinInt = amanecerAzulFinMin

                    val amanecerDoradoInicioMin = diaActual.amanecer_dorado_inicio?.let { Integer.parseInt(it) }
                    amanecerDoradoInicioMinInt = amanecerDoradoInicioMin

                    val amanecerDoradoFinMin = diaActual.amanecer_dorado_fin?.let { Integer.parseInt(it) }
                    amanecerDoradoFinMinInt = amanecerDoradoFinMin

                    val atardecerAzulInicioMin = diaActual.atardecer_azul_inicio?.let { Integer.parseInt(it) }
                    atardecerAzulInicioMinInt = atardecerAzulInicioMin

                    val atardecerAzulFinMin = diaActual.atardecer_azul_fin?.let { Integer.parseInt(it) }
                    atardecerAzulFinMinInt = atardecerAzulFinMin

                    val atardecerDoradoInicioMin = diaActual.atardecer_dorado_inicio?.let { Integer.parseInt(it) }
                    atardecerDoradoInicioMinInt = atardecerDoradoInicioMin

                    val atardecerDoradoFinMin = diaActual.atardecer_dorado_fin?.let { Integer.parseInt(it) }
                    atardecerDoradoFinMinInt = atardecerDoradoFinMin

                    // getOrNull yields null on the last entry, so the next day's start is null
                    // there instead of an index error.
                    val amanecerMinDay = datosMareas.dias!!.getOrNull(dayIndex + 1)?.amanecer_azul_inicio?.let { Integer.parseInt(it) }

                    // Comprobar los valores y asignar el valor correcto a `hour`, `date`, y `footer2`
                    when {
                        // Branches run in time order and the first boundary still ahead wins. A
                        // start ahead of now saves the phase end as hour and the start as footer2;
                        // an end ahead saves the end in both. Example: with hourNow 400, azul
                        // start 380 and azul end 410, this branch is skipped because 380 is past,
                        // and the next gives hour "410", footer2 "410", date "0".
                        amanecerAzulInicioMin != null && amanecerAzulInicioMin > hourNow -> {
                            // Calling toString on a null Int gives the text "null", so a missing
                            // end field is stored that way.
                            hour = amanecerAzulFinMin.toString()
                            footer2 = amanecerAzulInicioMin.toString()
                            date = "0"
                        }
                        amanecerAzulFinMin != null && amanecerAzulFinMin > hourNow -> {
                            hour = amanecerAzulFinMin.toString()
                            footer2 = amanecerAzulFinMin.toString()
                            date = "0"
                        }
                        amanecerDoradoInicioMin != null && amanecerDoradoInicioMin > hourNow -> {
                            hour = amanecerDoradoFinMin.toString()
                            footer2 = amanecerDoradoInicioMin.toString()
                            date = "1"
                        }
                        amanecerDoradoFinMin != null && amanecerDoradoFinMin > hourNow -> {
                            hour = amanecerDoradoFinMin.toString()
                            footer2 = amanecerDoradoFinMin.toString()
                            date = "1"
                        }
                        atardecerDoradoInicioMin != null && atardecerDoradoInicioMin > hourNow -> {
                            hour = atardecerDoradoFinMin.toString()
                            footer2 = atardecerDoradoInicioMin.toString()
                            date = "2"
                        }
                        atardecerDoradoFinMin != null && atardecerDoradoFinMin > hourNow -> {
                            hour = atardecerDoradoFinMin.toString()
                            footer2 = atardecerDoradoFinMin.toString()
                            date = "2"
                        }
                        atardecerAzulInicioMin != null && atardecerAzulInicioMin > hourNow -> {
                            hour = atardecerAzulFinMin.toString()
                            footer2 = atardecerAzulInicioMin.toString()
                            date = "3"
                        }
                        atardecerAzulFinMin != null && atardecerAzulFinMin > hourNow -> {
                            hour = atardecerAzulFinMin.toString()
                            footer2 = atardecerAzulFinMin.toString()
                            date = "3"
                        }
                        else -> {
                            // No boundary remains today, so hour gets the fixed text 1440. footer2
                            // gets the next day's azul start, or the text "null" if there is no
                            // next day or it lacks that field.
                            hour = "1440"
                            footer2 = amanecerMinDay.toString()
                            date = "0"
                        }
                    }

                    println("wid16Date: $date")
                    // Only the first entry whose dia matches is used; later entries with the same
                    // date are ignored.
                    break // Salir del bucle al encontrar la coincidencia
                }
            }
            //sharedPreferences guardamos datos del widget
            // Guardar configuración en SharedPreferences
            val editor = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit()

            val textDatos = nombreSeleccionado
            // Every key is a wid16 name followed by the widget id, so different widgets never
            // share entries.
            editor.putString("wid16Zone" + appWidgetId, textDatos)
            editor.putString("wid16Id" + appWidgetId, id)
            editor.putString("wid16Hour" + appWidgetId, hour)
            editor.putString("wid16Unit" + appWidgetId, unidad)
            editor.putString("wid16Unit2" + appWidgetId, unidad2)
            editor.putString("wid16UnitTheme" + appWidgetId, unidadTheme)
            editor.putString("wid16Description" + appWidgetId, "")
            editor.putString("wid16Date" + appWidgetId, date)
            // Passing null to putString removes that key, so no footer1 entry remains for this
            // widget.
            editor.putString("wid16DateFooter1" + appWidgetId, null)
            editor.putString("wid16DateFooter2" + appWidgetId, footer2)
            editor.putString("wid16Hora" + appWidgetId, hora)
            // Los valores null se guardan como el texto "null"
            editor.putString("wid16AmanecerAzulInicio" + appWidgetId, amanecerAzulInicioMinInt.toString())
            editor.putString("wid16AmanecerAzulFin" + appWidgetId, amanecerAzulFinMinInt.toString())
            editor.putString("wid16AmanecerDoradoInicio" + appWidgetId, amanecerDoradoInicioMinInt.toString())
            editor.putString("wid16AmanecerDoradoFin" + appWidgetId, amanecerDoradoFinMinInt.toString())
            editor.putString("wid16AtardecerDoradoInicio" + appWidgetId, atardecerDoradoInicioMinInt.toString())
            editor.putString("wid16AtardecerDoradoFin" + appWidgetId, atardecerDoradoFinMinInt.toString())
            editor.putString("wid16AtardecerAzulInicio" + appWidgetId, atardecerAzulInicioMinInt.toString())
            editor.putString("wid16AtardecerAzulFin" + appWidgetId, atardecerAzulFinMinInt.toString())
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        }

        // Liberar memoria de objetos no necesarios
        datosMareas?.dias = null

        // Forzar la recolección de basura
        System.gc()
    }
}
