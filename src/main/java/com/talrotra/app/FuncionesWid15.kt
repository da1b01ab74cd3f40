/*
 * Finds which activity period of the current day is running or comes next for one widget instance
 * and stores it with that widget's settings. jsonData is parsed with Gson into JsonMareas. The
 * dias entry whose date equals the UTC-shifted current date provides a list of periods, each with
 * inicio and fin in minutes since midnight and an actividad. A first scan handles ordinary periods
 * and periods that cross midnight, and a second scan falls back to the next start time. A last
 * branch uses the final period when neither scan finds one. The chosen period's times and
 * activity, the whole period list as JSON and the widget's settings are written to "WidgetPrefs"
 * under keys suffixed with appWidgetId.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson

object FuncionesWid15 {
    fun UsarJsonWid15(
        id: String?,
        nombreSeleccionado: String?,
        unidad: String?,
        unidad2: String?,
        unidadTheme: String?,
        utc: Int,
        jsonData: String?,
        context: Context,
        appWidgetId: Int
    ) {

        // Mostrar mensaje de inicio de actualización
        System.out.println("Funciones.UsarJsonwid15")
        System.out.println(id)
        System.out.println(nombreSeleccionado)
        // Parsear jsonData a JsonMareas usando Gson
        val gson = Gson()
        val jsonMareas: JsonMareas?


        try {
            // A parse failure ends the call before anything is saved.
            jsonMareas = gson.fromJson(jsonData, JsonMareas::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Obtener la fecha actual en formato 'yyyy-MM-dd'
        val fechaActual =
            Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // Procesar los datos JSON de los periodos
        var wid15Hour: String? = null
        var wid15Periodos: String? = null
        var horaActual: String = ""
        var wid15NumPeriodos: String? = null
        var wid15DateFooter1: String? = null
        var wid15DateFooter2: String? = null
        // Datos del periodo para el día actual
        var periodoActual: Int? = null
        var wid15Description: String? = null
        // Index of the chosen period, where -1 means none has been found yet; it decides which
        // period fills the footers and the description.
        var posicionDeHoraPosterior: Int = -1

        // When no day matches today, the save below still runs and writes nulls and empty strings
        // over this widget's keys.
        if (jsonMareas != null && jsonMareas.dias != null && jsonMareas.dias!!.isNotEmpty()) {
            // Iterar sobre cada objeto 'Dias' en la lista 'dias'
            System.out.println("Número de elementos en 'dias': ${jsonMareas.dias!!.size}")
            for (i in jsonMareas.dias!!.indices) {
                val dia = jsonMareas.dias!![i]!!
                // Comparar el valor de 'dia' con la fecha actual
                if (dia.dia != null && dia.dia == fechaActual) {
                    println("La fecha coincide con el día actual en la posición: $i")

                    // Obtener las horas en minutos desde la medianoche
                    Funciones.obtenerHorasConDesplazamientoUTC(utc)
                    val currentTimeInMinutes = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                    horaActual = Funciones.obtenerHoraDesdeMinutos(currentTimeInMinutes)
                    // The stored count is two less than the list size; e.g. 6 periods give "4". A
                    // null list gives null, which the next line turns into the text "null".
                    periodoActual = dia.periodos?.size?.minus(2)
                    wid15NumPeriodos = periodoActual.toString()
                    // The whole period list is serialized back to JSON so it fits in one
                    // preference string.
                    wid15Periodos = gson.toJson(dia.periodos)
                    println("wid15NumPeriodos: $wid15NumPeriodos")
                    // The default target is 1440, the end of the day in minutes since midnight; it
                    // is kept when neither scan below sets another value.
                    wid15Hour = "1440"

                    // Buscar el periodo en curso o el siguiente a la hora actual (sin incluir el último)
                    if (dia.periodos!!.size > 2){
                        for (j in 0 until dia.periodos!!.size - 1) {
                            val inicioPeriodo = dia.periodos!![j]?.inicio?.toInt()
                            val finPeriodo = dia.periodos!![j]?.fin?.toInt()
                            if (finPeriodo != null && inicioPeriodo != null) {
                                // Index 0 counts only when it wraps past midnight and now is
                                // before its fin, meaning a period that began before midnight is
                                // still running; the target is then its fin.
                                if (j == 0) {
                                    if (inicioPeriodo > finPeriodo && currentTimeInMinutes < finPeriodo) {
                                        posicionDeHoraPosterior = j
                                        wid15Hour = finPeriodo.toString()
                                        break
                                    }
                                } else {
                                    // A later period that wraps past midnight is chosen whatever
                                    // the time, provided no earlier index was chosen: the target
                                    // is 1440 once it has started and its inicio before that.
                                    if (finPeriodo < inicioPeriodo ){
                                        println("Num periodo: $j")
                                        println("cruzaMedianoche")
                                        if( currentTimeInMinutes >= inicioPeriodo){
                                            posicionDeHoraPosterior = j
                                            wid15Hour = "1440"
                                            break
                                        }else{
                                            posicionDeHoraPosterior = j
                                            wid15Hour = inicioPeriodo.toString()
                                            break
                                        }
                                    }else{
                                        // For an ordinary period, the first one not yet started
                                        // gives its inicio, and the one in progress gives its fin.
                                        // Example: with periods (1320,360), (360,720), (720,1080),
                                        // (1080,1320) and now 600, index 0 wraps but 600 is past
                                        // 360, and index 1 contains 600, so the target is "720".
                                        if (currentTimeInMinutes  < inicioPeriodo){
                                            posicionDeHoraPosterior = j
                                            wid15Hour = inicioPeriodo.toString()
                                            break
                                        }else{
                                            if (currentTimeInMinutes >= inicioPeriodo) {
                                                if (currentTimeInMinutes < finPeriodo) {
                                                    posicionDeHoraPosterior = j
                                                    wid15Hour = finPeriodo.toString()
                                                    break
                                                }
                                            }
                                        }

                                    }


                                }

                            }
                        }
                    }
                    println("posicionDeHoraPosterior:$posicionDeHoraPosterior")
                    // Recorrer los períodos del día actual
                    if (posicionDeHoraPosterior == -1) {
                        // Fallback when the first scan chose nothing: take the first period whose
                        // inicio is after now, from index 1 up to but excluding the last; index 0
                        // and the last period are never picked here.
                        for (j in 1 until dia.periodos!!.size - 1) {
                            val minutosDeHoraJsonInicio = dia.periodos!![j]?.inicio?.toInt()
                            println("minutosActuales:$currentTimeInMinutes")
                            println("minutosDeHoraJsonInicio:$minutosDeHoraJsonInicio")

                            if (minutosDeHoraJsonInicio != null && minutosDeHoraJsonInicio > currentTimeInMinutes) {
                                posicionDeHoraPosterior = j
                                println("posicionDeHoraPosterior:$j")
                                wid15Hour = minutosDeHoraJsonInicio.toString()
                                break
                            }
                        }
                    }

                    // The chosen period supplies the start, end and activity shown on the widget.
                    if (posicionDeHoraPosterior != -1) {
                        val horaInicioActual = dia.periodos?.get(posicionDeHoraPosterior)?.inicio.toString()
                        println("La hora de inicio es:$horaInicioActual")
                        val horaFinActual = dia.periodos?.get(posicionDeHoraPosterior)?.fin.toString()
                        println("La hora de fin es:$horaFinActual")
                        wid15DateFooter1 = dia.periodos?.get(posicionDeHoraPosterior)?.inicio
                        wid15DateFooter2 = dia.periodos?.get(posicionDeHoraPosterior)?.fin
                        wid15Description = dia.periodos?.get(posicionDeHoraPosterior)?.actividad
                    } else {
                        println("No se encontró ninguna hora posterior a la actual")
                        // When nothing was chosen, the last period is shown; for an empty list the
                        // index is -1, so getOrNull leaves all three values null instead of
                        // throwing.
                        var periodosHastaMedianoche = dia.periodos!!.size-1
                        //guardar los datos del último período
                        wid15DateFooter1 = dia.periodos?.getOrNull(periodosHastaMedianoche)?.inicio
                        wid15DateFooter2 = dia.periodos?.getOrNull(periodosHastaMedianoche)?.fin
                        wid15Description = dia.periodos?.getOrNull(periodosHastaMedianoche)?.actividad
                    }
                    // This reset comes after the count was taken, so a matched day always stores
                    // "0" as wid15NumPeriodo, while an unmatched day stores null.
                    periodoActual = 0

                    break
                }
            }
            println("wid15NumPeriodos: $wid15NumPeriodos")

            // Guardar en `SharedPreferences`
            val sharedPreferences =
                context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // wid15Hour holds the target minute chosen above, and wid15Hora holds the current time
            // as text.
            sharedPreferences.edit().apply {
                putString("wid15Zone${appWidgetId}", nombreSeleccionado)
                putString("wid15Id${appWidgetId}", id)
                putString("wid15Hour${appWidgetId}", wid15Hour)
                putString("wid15Unit${appWidgetId}", unidad)
                putString("wid15Unit2${appWidgetId}", unidad2)
                putString("wid15UnitTheme${appWidgetId}", unidadTheme)
                putString("wid15Description${appWidgetId}", wid15Description)
                putString("wid15NumPeriodo${appWidgetId}", periodoActual?.toString())
                putString("wid15NumPeriodos${appWidgetId}", wid15NumPeriodos)
                putString("wid15DateFooter1${appWidgetId}", wid15DateFooter1)
                putString("wid15DateFooter2${appWidgetId}", wid15DateFooter2)
                putString("wid15Hora${appWidgetId}", horaActual)
                putString("wid15Periodos${appWidgetId}", wid15Periodos)
                apply()
            }
        }

        // Liberar recursos
        jsonMareas?.dias = null
        // Only the parsed day list is cleared before garbage collection is requested.
        System.gc()
    }
}
