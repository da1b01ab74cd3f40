/*
 * Turns a marine forecast JSON string into the text values for one home-screen widget and stores
 * them in SharedPreferences under keys that end with the widget id. The single function parses the
 * JSON with Gson and finds today's entry by matching each day's date against the UTC-offset date.
 * From that entry it reads the current hour's wave height, swell direction and period. It then
 * builds six hourly bars for the hours that follow, moving into the next day when today's hours
 * run out. Heights are the larger of significant and swell height, converted to feet when the unit
 * code asks for it, and the clock, escalaDouglas and colorPeriodo values come from Funciones.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import com.google.gson.Gson

/**
 * Holds no state, so callers reach the routine as FuncionesWid19.UsarJsonWid19 without an
 * instance.
 */
object FuncionesWid19 {

    /**
     * The caller passes the chosen zone id and name, the unit codes, a UTC offset for Funciones'
     * clock helpers, and the raw forecast JSON. appWidgetId is appended to every stored key, so
     * several widgets of this kind keep separate data. A parse failure or a null result returns
     * before anything is written, and the widget keeps whatever it stored before.
     */
    fun UsarJsonWid19(id:String?, nombreSeleccionado:String?,
                      unidad: String?,unidad2:String?,unidadTheme:String?,utc:Int,jsonData:String?,
                      context: Context, appWidgetManager: AppWidgetManager, appWidgetId:Int
    ){

        // These println calls only write debug output to standard out and do not affect any stored
        // value.
        println("Funciones.UsarJsonwid19")
        println("Funciones.UsarJsonwid19  appWidgetId:" +appWidgetId)
        println("Funciones.UsarJsonwid19  unidad:" +unidad)
        println(id)
        println(nombreSeleccionado)


        // Conversión de datos usando Gson
        val gson = Gson()


        // A malformed string makes fromJson throw; the catch logs the stack trace and returns
        // without reaching the cleanup at the end.
        val tiempomar = try {
            gson.fromJson<JsonTiempoMar>(jsonData, JsonTiempoMar::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Gson devuelve null cuando el JSON está vacío
        if (tiempomar == null) return


        // Obtener la fecha actual

        // The date comes from the utc offset, on the same clock as the hour below.
        val fechaActual = Funciones.obtenerFechaConDesplazamientoUTC(utc)

        // All three checks guard the !! dereferences below. A missing or empty weather list skips
        // the whole block, so nothing is written to preferences and only the cleanup at the end
        // runs.
        if (tiempomar.data2 != null && tiempomar.data2!!.weather != null && tiempomar.data2!!.weather!!.isNotEmpty()) {

            // Iterar sobre los días disponibles y comparar las fechas
            val numeroDeElementosEnWeather = tiempomar.data2!!.weather!!.size
            println("Número de elementos en 'weather': $numeroDeElementosEnWeather")

            // These are declared outside the day loop so they can be stored after it. If no day's
            // date equals today's offset date, they stay null and the time stays empty, and they
            // are stored in that state.
            var wid19TimeStamp = ""
            var wid19Swell_mtr: Double? = null
            var wid19Swell_mtr_cadena: String? = null

            var wid19DateFooter: String? = null
            var wid19DateFooter2: String? = null
            var wid19IcoFooter1: String? = null

            var wid19Dir16Point_1: String? = null
            var wid19Dir16Point_2: String? = null
            var wid19Dir16Point_3: String? = null
            var wid19Dir16Point_4: String? = null
            var wid19Dir16Point_5: String? = null
            var wid19Dir16Point_6: String? = null

            var wid19Velocidad_1: String? = null
            var wid19Velocidad_2: String? = null
            var wid19Velocidad_3: String? = null
            var wid19Velocidad_4: String? = null
            var wid19Velocidad_5: String? = null
            var wid19Velocidad_6: String? = null

            var wid19NumHora_1: String? = null
            var wid19NumHora_2: String? = null
            var wid19NumHora_3: String? = null
            var wid19NumHora_4: String? = null
            var wid19NumHora_5: String? = null
            var wid19NumHora_6: String? = null

            // Recorrer los días disponibles
            loop@  for (i in 0 until numeroDeElementosEnWeather) {
                // The !! throws if the weather list holds a null day entry.
                val d = tiempomar.data2!!.weather!![i]!!

                // Verificar que la fecha no sea nula antes de comparar
                if (d.date != null) {
                    val nodeFechaJson = d.date

                    // Comparar la fecha del JSON con la fecha actual del sistema
                    if (nodeFechaJson == fechaActual) {
                        gson.toJson(d.hourly)

                        println("La fecha coincide con el día actual en la posición: $i")

                        // The offset hour is used directly as an index into hourly, so entry n is
                        // read as hour n of the day; at 14:xx this reads hourly[14].
                        var wid19HoraActualN: Int = Funciones.obtenerHorasConDesplazamientoUTC(utc)
                        val wid19minutosConDesplazamientoUTC: Int
                        wid19minutosConDesplazamientoUTC = Funciones.obtenerMinutosConDesplazamientoUTC(utc)

                        // The time text is built from the offset minutes by
                        // Funciones.obtenerHoraDesdeMinutos and is stored as this widget's clock
                        // value.
                        wid19TimeStamp = Funciones.obtenerHoraDesdeMinutos(wid19minutosConDesplazamientoUTC)

                        if (d.hourly != null) {
                            if (d.hourly!!.isNotEmpty()) {

                                println("wid19Dir16Point: " + d.hourly!![wid19HoraActualN]!!.winddir16Point)

                                val wid19HoraActual = d.hourly!![wid19HoraActualN]!!

                                // A missing or unparsable height counts as 0. With sig "1.2" and
                                // swell "0.8" the sig text is chosen, and equal heights also
                                // choose sig.
                                val wid19SigHeight: Float = wid19HoraActual.sigHeight_m?.toFloatOrNull() ?: 0.0f
                                val wid19SwHeight: Float = wid19HoraActual.swellHeight_m?.toFloatOrNull() ?: 0.0f

                                if (wid19SigHeight <  wid19SwHeight) {

                                    wid19Swell_mtr_cadena = wid19HoraActual.swellHeight_m

                                } else {
                                    //  Usar sigHeight si swHeight es menor o igual
                                    wid19Swell_mtr_cadena = wid19HoraActual.sigHeight_m

                                }
                                // The chosen text is parsed again as a Double for the conversion
                                // and the description. A non-numeric text gives 0.0 here, while
                                // the string slot keeps the raw text in metres.
                                wid19Swell_mtr = (wid19Swell_mtr_cadena?.toDoubleOrNull()
                                    ?: 0.0)

                                // unidad (the height unit) "0" selects feet, at 3.28084 ft per metre: 1.5 m gives
                                // 4.92, stored as "4.9". Otherwise the JSON text is kept
                                // unrounded.
                                if (unidad == "0") {
                                    wid19Swell_mtr *= 3.28084
                                    wid19Swell_mtr_cadena = String.format("%.1f", wid19Swell_mtr)
                                }


                                // This offset makes the first bar the hour after the current one
                                // rather than the current hour.
                                val wid19Segunda = 1

                                //Horas de las barras
                                // Inicializa los índices con valor 0
                                val indexhoras= IntArray(6) { 0 }
                                // Bar j is addressed by the pair indexdias[j] (a position in the
                                // weather list) and indexhoras[j] (a position in that day's hourly
                                // list).
                                val indexdias= IntArray(6) { 0 }

                                // Footer 1 takes the current hour's swellDir16Point field, while
                                // the footer icon below takes swellDir.
                                wid19DateFooter = d.hourly!![wid19HoraActualN]!!.swellDir16Point

// Recorre cada uno de los índices
                                var indexDia = i // Inicialmente, indexDia es igual a dia
                                // indexHora is a base that j is added to, so after a rollover it
                                // is set to -j to make the next sum start at 0.
                                var indexHora = wid19HoraActualN + wid19Segunda // Inicialmente, indexHora es igual a wid19HoraActualN + wid19Segunda

                                // Trace with 24 hourly entries and current hour 21: the base is
                                // 22, so j=0 gives 22 and j=1 gives 23. At j=2 the sum reaches 24,
                                // which moves to day i+1 and resets the base to -2, giving hours
                                // 0, 1, 2 and 3. The bound is today's hourly size, or 24 when that
                                // list is null.
                                for (j in 0 until 6) {
                                    // Verificar si indexHora ha superado el tamaño del array hourly
                                    if (indexHora + j >= d.hourly?.size ?: 24) {
                                        indexDia++ // Incrementar indexDia
                                        indexHora = 0 - j // Reiniciar indexHora a 0 y restar j
                                    }

                                    // Asignar los valores correspondientes a las variables
                                    indexhoras[j] = indexHora + j
                                    // When today is the last day, a rollover points past the end
                                    // of the weather list; the lookups below then give null for
                                    // those bars.
                                    indexdias[j] = indexDia

                                    println("Valor de hora:" + indexhoras[j])
                                    println("Valor de dia:" + indexdias[j])
                                }
                                // Obtener el contenido desde los índices almacenados en indexhoras e indexdias;
                                // a day past the end of the list leaves that hour null (height 0)
                                val hour_s_1 = tiempomar.data2!!.weather!!.getOrNull(indexdias[0])?.hourly?.getOrNull(indexhoras[0])
                                val hour_s_2 = tiempomar.data2!!.weather!!.getOrNull(indexdias[1])?.hourly?.getOrNull(indexhoras[1])
                                val hour_s_3 = tiempomar.data2!!.weather!!.getOrNull(indexdias[2])?.hourly?.getOrNull(indexhoras[2])
                                val hour_s_4 = tiempomar.data2!!.weather!!.getOrNull(indexdias[3])?.hourly?.getOrNull(indexhoras[3])
                                val hour_s_5 = tiempomar.data2!!.weather!!.getOrNull(indexdias[4])?.hourly?.getOrNull(indexhoras[4])
                                val hour_s_6 = tiempomar.data2!!.weather!!.getOrNull(indexdias[5])?.hourly?.getOrNull(indexhoras[5])
                                // Guardar las direcciones en variables distintas
                                wid19Dir16Point_1 = hour_s_1?.swellDir
                                // Each direction slot holds its bar's swellDir text, or null when
                                // that bar's day or hour could not be found.
                                wid19Dir16Point_2 = hour_s_2?.swellDir
                                wid19Dir16Point_3 = hour_s_3?.swellDir
                                wid19Dir16Point_4 = hour_s_4?.swellDir
                                wid19Dir16Point_5 = hour_s_5?.swellDir
                                wid19Dir16Point_6 = hour_s_6?.swellDir

                                // Variables String para almacenar los textos
                                wid19NumHora_1 = indexhoras[0].toString()
                                // The bar labels are the hour indices themselves, so after a
                                // rollover they read 0, 1, 2 rather than 24, 25, 26.
                                wid19NumHora_2 = indexhoras[1].toString()
                                wid19NumHora_3 = indexhoras[2].toString()
                                wid19NumHora_4 = indexhoras[3].toString()
                                wid19NumHora_5 = indexhoras[4].toString()
                                wid19NumHora_6 = indexhoras[5].toString()

                                //Fin Horas de las barras

                                val heightValues = listOf(
                                    run {
                                        // Each bar uses the same rule as the current height: the
                                        // larger of sig and swell height, with missing values as
                                        // 0.0. A bar with no hour entry therefore shows 0.
                                        val sig = hour_s_1?.sigHeight_m?.toDoubleOrNull() ?: 0.0
                                        val swHeight = hour_s_1?.swellHeight_m?.toDoubleOrNull() ?: 0.0
                                        if (sig < swHeight) swHeight else sig
                                    },
                                    run {
                                        val sig = hour_s_2?.sigHeight_m?.toDoubleOrNull() ?: 0.0
                                        val swHeight = hour_s_2?.swellHeight_m?.toDoubleOrNull() ?: 0.0
                                        if (sig < swHeight) swHeight else sig
                                    },
                                    run {
                                        val sig = hour_s_3?.sigHeight_m?.toDoubleOrNull() ?: 0.0
                                        val swHeight = hour_s_3?.swellHeight_m?.toDoubleOrNull() ?: 0.0
                                        if (sig < swHeight) swHeight else sig
                                    },
                                    run {
                                        val sig = hour_s_4?.sigHeight_m?.toDoubleOrNull() ?: 0.0
                                        val swHeight = hour_s_4?.swellHeight_m?.toDoubleOrNull() ?: 0.0
                                        if (sig < swHeight) swHeight else sig
                                    },
                                    run {
                                        val sig = hour_s_5?.sigHeight_m?.toDoubleOrNull() ?: 0.0
                                        val swHeight = hour_s_5?.swellHeight_m?.toDoubleOrNull() ?: 0.0
                                        if (sig < swHeight) swHeight else sig
                                    },
                                    run {
                                        val sig = hour_s_6?.sigHeight_m?.toDoubleOrNull() ?: 0.0
                                        val swHeight = hour_s_6?.swellHeight_m?.toDoubleOrNull() ?: 0.0
                                        if (sig < swHeight) swHeight else sig
                                    }
                                )


                                // The bars follow the same unit code as the current height. The
                                // feet branch formats with "%.1f" in the device's default locale,
                                // so a comma locale turns 4.92 into "4,9". The metres branch uses
                                // Double.toString, which always uses a dot and keeps full
                                // precision, such as "1.5" or "0.0".
                                if (unidad == "0") {
                                    // Si la unidad es pies, convertir las alturas a pies
                                    val convertedValues = heightValues.map { it * 3.28084 }

                                    // Almacenar las alturas convertidas en variables separadas con un decimal
                                    wid19Velocidad_1 = "%.1f".format(convertedValues[0])
                                    wid19Velocidad_2 = "%.1f".format(convertedValues[1])
                                    wid19Velocidad_3 = "%.1f".format(convertedValues[2])
                                    wid19Velocidad_4 = "%.1f".format(convertedValues[3])
                                    wid19Velocidad_5 = "%.1f".format(convertedValues[4])
                                    wid19Velocidad_6 = "%.1f".format(convertedValues[5])
                                } else {
                                    // Si la unidad es metros, almacenar los valores sin cambiar
                                    wid19Velocidad_1 = heightValues[0].toString()
                                    wid19Velocidad_2 = heightValues[1].toString()
                                    wid19Velocidad_3 = heightValues[2].toString()
                                    wid19Velocidad_4 = heightValues[3].toString()
                                    wid19Velocidad_5 = heightValues[4].toString()
                                    wid19Velocidad_6 = heightValues[5].toString()
                                }


                                println("dia:"+i)
                                println("hora:"+wid19HoraActualN )
                                // The current hour's entry is read again here to fill the footer
                                // with its period and swell direction.
                                val hourlyActual = d.hourly!![wid19HoraActualN]!!
                                // Obtener el valor de period
                                val wid19Period = hourlyActual.swellPeriod_secs
                                println("periodo:"+wid19Period)
                                val wid19Swell_dir =  hourlyActual.swellDir

                                //                 ------------------Footer

                                wid19DateFooter2 =  wid19Period

                                // The same swellDir text that fills the first footer icon slot
                                // also feeds the bars' direction slots.
                                wid19IcoFooter1 = wid19Swell_dir

                            }
                        }

                        // Salir del bucle si ya se ha encontrado la fecha
                        break@loop
                    }

                }


            }

            // The period text is parsed after the loop because colorPeriodo takes a number. A null
            // or non-numeric period leaves the second icon value null.
            val wid19PeriodDouble = wid19DateFooter2?.toDoubleOrNull()

            // wid19Swell_mtr is already in feet when unidad is "0", and unidad is passed along
            // with it.
            val wid19Description = wid19Swell_mtr?.let { Funciones.escalaDouglas(it, unidad) }

            // colorPeriodo runs only when a period was parsed, and escalaDouglas only when a
            // current height was set, which happens only when today's day was found with hourly
            // data.
            val wid19IcoFooter2 = wid19PeriodDouble?.let { Funciones.colorPeriodo(it) }

            //Guardar datos en Shared

            // Obtener una instancia de SharedPreferences
            val sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // Every key written to the shared "WidgetPrefs" file ends with the widget id; widget
            // 42, for example, writes "wid19Zone42", so entries for different widgets do not
            // collide.
            val editor = sharedPreferences.edit()
            // Guardar el valor en SharedPreferences
            editor.putString("wid19Zone"+appWidgetId, nombreSeleccionado)
            editor.putString("wid19Id"+appWidgetId, id)
            // The stored height is text: either the raw JSON value in metres or the one-decimal
            // feet string.
            editor.putString("wid19Meter"+appWidgetId, wid19Swell_mtr_cadena)

            editor.putString("wid19Unit"+appWidgetId, unidad)
            editor.putString("wid19Unit2"+appWidgetId, unidad2)
            editor.putString("wid19UnitTheme"+appWidgetId, unidadTheme)

            println("wid19Dir16Point: " + wid19DateFooter)
            editor.putString("wid19DateFooter1"+appWidgetId, wid19DateFooter)
            editor.putString("wid19DateFooter2"+appWidgetId, wid19DateFooter2 )
            editor.putString("wid19IcoFooter1"+appWidgetId, wid19IcoFooter1)
            editor.putString("wid19IcoFooter2"+appWidgetId, wid19IcoFooter2)
            // When no day matched, wid19Description is null, and toString stores the literal text
            // "null" instead of leaving the key empty.
            editor.putString("wid19Description"+appWidgetId, wid19Description.toString())
            // The time stays "" when no matching day was found.
            editor.putString("wid19Hora"+appWidgetId , wid19TimeStamp)

            // A null value passed to putString removes that key when the edit is applied, so bars
            // without data clear any earlier value.
            editor.putString("wid19Dir16Point_1" + appWidgetId, wid19Dir16Point_1)
            editor.putString("wid19Dir16Point_2" + appWidgetId, wid19Dir16Point_2)
            editor.putString("wid19Dir16Point_3" + appWidgetId, wid19Dir16Point_3)
            editor.putString("wid19Dir16Point_4" + appWidgetId, wid19Dir16Point_4)
            editor.putString("wid19Dir16Point_5" + appWidgetId, wid19Dir16Point_5)
            editor.putString("wid19Dir16Point_6" + appWidgetId, wid19Dir16Point_6)

            // These slots hold the bar heights despite their name, in the unit chosen by unidad.
            editor.putString("wid19Velocidad_1" + appWidgetId, wid19Velocidad_1)
            editor.putString("wid19Velocidad_2" + appWidgetId, wid19Velocidad_2)
            editor.putString("wid19Velocidad_3" + appWidgetId, wid19Velocidad_3)
            editor.putString("wid19Velocidad_4" + appWidgetId, wid19Velocidad_4)
            editor.putString("wid19Velocidad_5" + appWidgetId, wid19Velocidad_5)
            editor.putString("wid19Velocidad_6" + appWidgetId, wid19Velocidad_6)

            // The hour labels are always set together with the heights and directions, inside the
            // same matching-day branch.
            editor.putString("wid19NumHora_1" + appWidgetId, wid19NumHora_1)
            editor.putString("wid19NumHora_2" + appWidgetId, wid19NumHora_2)
            editor.putString("wid19NumHora_3" + appWidgetId, wid19NumHora_3)
            editor.putString("wid19NumHora_4" + appWidgetId, wid19NumHora_4)
            editor.putString("wid19NumHora_5" + appWidgetId, wid19NumHora_5)
            editor.putString("wid19NumHora_6" + appWidgetId, wid19NumHora_6)

            // apply() commits to the in-memory preferences at once and writes to disk in the
            // background, and nothing here reads the values back.
            editor.apply()
        }

        // This line runs after the whole weather block, including when weather is missing, but not
        // after the early returns. Clearing data2 drops the parsed days, and System.gc() is only a
        // request to the runtime.
        tiempomar.data2 = null
        System.gc()

    }

}
