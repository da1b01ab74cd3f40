/*
 * Reads a tide JSON string for one widget instance, finds today's day on the given UTC offset and
 * chooses, from its tide list, the tide to show and the one after it. The day's whole tide list is
 * serialized back to JSON. The chosen height, converted to feet when unidad is "0", is saved in
 * the WidgetPrefs shared preferences together with the tide type, the following tide's time and
 * coefficient, and the display settings, each key suffixed with the widget id. When parsing fails
 * or the day list is missing or empty nothing is stored, and afterwards the parsed days are
 * dropped.
 */
package com.talrotra.app

import android.content.Context
import com.google.gson.Gson
import kotlin.text.toDoubleOrNull

object FuncionesWid13{

    fun UsarJsonWid13(id: String?, nombreSeleccionado: String?, unidad: String?, unidad2: String?, unidadTheme: String?, utc: Int, jsonData: String?, context: Context,  appWidgetId:Int) {
    println("Funciones.UsarJsonwid13")
    println(id)
    println(nombreSeleccionado)

    val gson = Gson()
    val jsonMareas: JsonMareas
    try {
        jsonMareas = gson.fromJson(jsonData, JsonMareas::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        return
    }
    val fechaHoy = Funciones.obtenerFechaConDesplazamientoUTC(utc)
    var hora: String = ""
    var altura: String?= null; var tipo: String?= null; var coeficiente: String?= null; var hora2: String?= null; var timeMar: String?= null; var mareas: String?= null
    if (jsonMareas?.dias != null && jsonMareas?.dias!!.isNotEmpty()) {
        println("Número de elementos en 'dias': ${jsonMareas?.dias!!.size}")
        for ((index, fecha) in jsonMareas?.dias!!.withIndex()) {
            if (fecha.dia != null && fecha.dia == fechaHoy) {
                println("La fecha coincide con el día actual en la posición: $index")
                Funciones.obtenerHorasConDesplazamientoUTC(utc)
                val tiempoActual = Funciones.obtenerMinutosConDesplazamientoUTC(utc)
                hora = Funciones.obtenerHoraDesdeMinutos(tiempoActual)
                // Today's full tide list is kept as JSON so it can be stored unchanged under
                // wid13Mareas.
                mareas = gson.toJson(fecha.mareas)
                // Posición anterior a la primera marea cuya hora supera la actual (sin contar la primera); la última es
                // la primera marea del día siguiente, así que siempre es posterior
                var posicionPrimeraHoraPosterior = -1
                if ((fecha.mareas?.size ?: 0) > 2) {
                    for (j in 1 until fecha.mareas!!.size) {
                        println("La altura es:${ fecha.mareas?.get(j)?.altura}")
                        println("La hora es:${ fecha.mareas?.get(j)?.hora}")
                        // The tide's hora is converted with toInt and compared with tiempoActual.
                        // A tide with a null hora is skipped, so if the last tide has none the
                        // search ends at -1 and the fallback branch runs even with three or more
                        // tides.
                        val horaMarea = fecha.mareas!!.get(j)?.hora?.toInt()
                        // Example with hora 100, 400, 800, 1200: tiempoActual 500 stops at j=2 and
                        // gives 1; 1300 reaches the last index and gives 2; 50 stops at j=1 and
                        // gives 0. The result stays within 0..size-2, so every +1 lookup below has
                        // an element.
                        if (horaMarea != null && (horaMarea > tiempoActual || j == fecha.mareas!!.size - 1)) {
                            posicionPrimeraHoraPosterior = j - 1
                            break
                        }
                    }
                }
                if (posicionPrimeraHoraPosterior != -1) {
                    // posicionPrimeraHoraPosterior es mayor que -1, entonces fecha.mareas?.get(posicionPrimeraHoraPosterior) existe
                    println("La hora es:${ fecha.mareas?.get(posicionPrimeraHoraPosterior)?.hora}")
                    println("La posición de la primera hora posterior a la actual es: $posicionPrimeraHoraPosterior")
                    println("La posición de la primera hora posterior a la actual es: ${ fecha.mareas?.get(posicionPrimeraHoraPosterior)?.hora}")
                    // Height and type come from the tide at the chosen index, while hora2, timeMar
                    // and the coefficient come from the tide after it.
                    altura = fecha.mareas?.get(posicionPrimeraHoraPosterior)?.altura
                    tipo = fecha.mareas?.get(posicionPrimeraHoraPosterior)?.tipo
                    hora2 = fecha.mareas?.get(posicionPrimeraHoraPosterior + 1)?.hora
                    // Ids whose country code is "fr" take fr_coeficiente; a null id or any other
                    // code takes coeficiente.
                    if((if (id != null) Funciones.obtenerCodigoPais(id) else null) == "fr"){
                        println("Francia")
                        coeficiente = fecha.mareas?.get(posicionPrimeraHoraPosterior + 1)?.fr_coeficiente
                    }
                    else {
                        println("No Francia")
                        coeficiente = fecha.mareas?.get(posicionPrimeraHoraPosterior + 1)?.coeficiente
                    }
                    timeMar = fecha.mareas?.get(posicionPrimeraHoraPosterior + 1)?.hora
                    // Only the first day equal to today is examined.
                    break
                } else {
                    // Reached when the day has fewer than three tides. Height and type fall back to
                    // the last tide, or to "0" for an empty list.
                    val indiceUltimoElemento = if (fecha.mareas.isNullOrEmpty()) 0 else fecha.mareas!!.size - 1
                    altura = if (fecha.mareas.isNullOrEmpty()) "0" else fecha.mareas!!.get(indiceUltimoElemento)?.altura
                    tipo = if (fecha.mareas.isNullOrEmpty()) "0" else fecha.mareas!!.get(indiceUltimoElemento)?.tipo
                    hora2 = if (fecha.mareas.isNullOrEmpty()) "0" else fecha.mareas!!.getOrNull(indiceUltimoElemento+1)?.hora
                    // No se encontró ninguna hora posterior a la actual
                    println("No se encontró ninguna hora posterior a la actual")
                    break
                }
            }
        }
        println("wid13Mareas")
        println(mareas)
        // A missing or non-numeric height becomes 0.0 and is stored as a formatted zero.
        var alturaDouble = altura?.toDoubleOrNull() ?: 0.0
        if(unidad == "0"){//Si la unidad es pies, la altura tiene que estar en pies, sino en metros
            // Example: "1.5" becomes 4.92126 here and is stored below as "4.9".
            alturaDouble *= 3.28084
        }
        // String.format without a locale uses the device's default locale, so the decimal
        // separator can be a comma.
        val formattedNumber = String.format("%.1f", alturaDouble)
        val sharedPref = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString("wid13Zone"+appWidgetId, nombreSeleccionado)
            putString("wid13Id"+appWidgetId, id)
            putString("wid13Altura"+appWidgetId, formattedNumber)
            putString("wid13Mareas"+appWidgetId, mareas)
            putString("wid13Hour"+appWidgetId, hora2)
            putString("wid13Unit"+appWidgetId, unidad)
            putString("wid13Unit2"+appWidgetId, unidad2)
            putString("wid13UnitTheme"+appWidgetId, unidadTheme)
            // The tide type goes under the Date key, and the coefficient and the following tide's
            // time go under the two footer keys, while Description is always an empty string.
            putString("wid13Description"+appWidgetId, "")
            putString("wid13Date"+appWidgetId, tipo)
            // A null coefficient or timeMar, as in the fallback branch, removes its key instead of
            // storing text.
            putString("wid13DateFooter1"+appWidgetId, coeficiente)
            putString("wid13DateFooter2"+appWidgetId, timeMar)
            putString("wid13Hora"+appWidgetId, hora)
            apply()
        }
    }
    // Runs after any successful parse, whether or not preferences were written.
    jsonMareas?.dias = null // Establecer dias como nulo
    System.gc() // Indicarle al Recolector de Basura que comience (no es garantía)
}
}
