/*
 * Shared helpers for a tide, weather and fishing-period app and its home-screen widgets. They
 * cover cache keys made by hashing joined strings, clock and date helpers, unit conversions and
 * scales (Douglas, Beaufort, tide coefficient), fetch-then-store JSON calls, and the filling of
 * widget RemoteViews rows. Row helpers build view ids from a name prefix plus index + 1. Each
 * updateRow* method makes its views visible and the matching hide* method hides the same views
 * with GONE. Whether a tide or period is already past is judged on the hour-shifted UTC clock from
 * obtenerMinutosConDesplazamientoUTC. unidadVelocidad and textoVelocidad must receive the same
 * unit codes so that the number and its label agree.
 */
package com.talrotra.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.VectorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.roundToInt

/**
 * Singleton with no stored fields: each member works only from its arguments, the current clock or
 * the given Context. updateLocale is the one helper that changes process-wide state, the default
 * Locale.
 */
object Funciones {

    /**
     * The eight lunar phases run from new moon through full moon back to waning crescent.
     * faseLunar numbers the same phases 1 to 8 in this order, but it reads its texts through
     * context.getString rather than from descripcion.
     */
    enum class FasesLunares(val descripcion: String) {
        NEW_MOON("Luna Nueva"),
        WAXING_CRESCENT("Luna Creciente"),
        FIRST_QUARTER("Cuarto Creciente"),
        WAXING_GIBBOUS("Gibosa Creciente"),
        FULL_MOON("Luna Llena"),
        WANING_GIBBOUS("Gibosa Menguante"),
        LAST_QUARTER("Cuarto Menguante"),
        WANING_CRESCENT("Luna Menguante")
    }

    /**
     * The key is hashKey of combi2, combi3 and combi4 joined in that order with fixed literal
     * separators. Because hashKey only sums character codes, the result depends on which
     * characters appear, not on where they sit.
     */
    fun combikeyMCache(combi3: String, combi2: String, combi4: String): String {
        val combi22 = combi2 + "4DEn3gK3" + combi3 + "R7tCj6xB" + combi4 + "v6ZmvbRZ"
        return hashKey(combi22)
    }

    /**
     * combi1 is nullable. Kotlin string concatenation then inserts the text "null", so a null
     * station id still produces a key rather than throwing.
     */
    fun combikeyStationInfo(combi3: String, combi1: String?): String {
        val combi22 = "2ecrTvWL" + combi1 + "S72NbSGK" + combi3 + "SGJK6tZR"
        return hashKey(combi22)
    }

    // Suma los códigos de los caracteres y codifica el resultado en Base64
    private fun hashKey(input: String): String {
        // Each UTF-16 code unit is added to an Int, and the decimal text of the sum is
        // Base64-encoded with NO_WRAP so the key never contains a line break. Example: "AB" gives
        // 65 + 66 = 131, then "131", then "MTMx". Any reordering of the same characters gives the
        // same key.
        var uid: Int = 0
        for (byteValue in input) {
            uid += byteValue.code
        }
        val combikey = uid.toString().toByteArray()
        return Base64.encodeToString(combikey, Base64.NO_WRAP)
    }

    /**
     * The !! makes a non-null fechaState a precondition; null throws NullPointerException. A null
     * combi31 enters the joined string as "null".
     */
    fun combikeyWCache(combi31: String?, combi21: String, combi11: String, fechaState: String?): String {
        // Only the first 10 characters are kept. A "yyyy-MM-dd HH:mm:ss" value, such as one from
        // GenerarFechaHoraLocalStr, reduces to its date part, so calls made on the same day with
        // the same other arguments share one key. Strings shorter than 10 characters are used
        // whole.
        val fecha = if (fechaState!!.length >= 10) fechaState.substring(0, 10) else fechaState

        val combi22 = fecha + "hzZ5mvWx" + combi21 + "fq259XVg" + combi31 + "cd7TAXxM" + combi11
        return hashKey(combi22)
    }

    fun isDarkTheme(context: Context): Boolean {
        // uiMode packs several flags, so only the night bits are compared. Both "no" and
        // "undefined" count as not dark.
        val currentNightMode = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * From API 33 (TIRAMISU) the PackageInfoFlags overload is used, and older devices take the
     * deprecated int-flags call. Returns "Desconocido" when the package lookup throws
     * NameNotFoundException or when versionName is null.
     */
    fun getVersionName(context: Context): String {
        var versionName = "Desconocido"
        try {
            val packageInfo: PackageInfo =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getPackageInfo(
                                context.packageName,
                                PackageManager.PackageInfoFlags.of(0)
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    }
            versionName = packageInfo.versionName ?: "Desconocido"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    fun GenerarFechaHoraLocalStr(): String {
        val currentTimeInMillis = Calendar.getInstance()
        // Formats in the device's default time zone. Locale.ENGLISH keeps the digits ASCII
        // whatever updateLocale has set as default, and HH gives a 24-hour clock.
        val dateFormat1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val formattedDate = dateFormat1.format(currentTimeInMillis.time)
        return formattedDate
    }

    val getUTCTimeInMillis: Long
        get() {
            val utcCalendar = Calendar.getInstance()
            utcCalendar.timeZone = TimeZone.getTimeZone("UTC")
            return utcCalendar.timeInMillis
        }

    /**
     * Parses the date as midnight UTC, so each whole day after the epoch adds exactly 86,400,000
     * ms whatever the device zone. The formatter uses the default locale, and text not matching
     * "yyyy-MM-dd" makes parse throw a ParseException out of this method.
     */
    fun convertirFechaAMilisegundos(fechaStr: String): Long {
        val formato = SimpleDateFormat("yyyy-MM-dd")
        formato.timeZone = TimeZone.getTimeZone("UTC")
        val fecha = formato.parse(fechaStr)
        return fecha?.time ?: 0L
    }

    /**
     * Runs IO.GetJsonInfo on a fresh single-thread executor, but future.get() blocks the calling
     * thread until it ends, so the method returns only after the result exists. A new executor per
     * call is shut down in finally so its thread does not linger.
     */
    fun GetJsonInfo(id_estacion: String?, context: Context): String {
        // Crear un ExecutorService con un solo hilo
        val executor = Executors.newSingleThreadExecutor()

        // Enviar la tarea al Executor
        val future: Future<String> =
                executor.submit(
                        Callable {
                            // Esta es la función que se ejecutará en un hilo diferente
                            IO.GetJsonInfo(id_estacion, context)
                        }
                )

        return try {
            // Obtener el resultado de la ejecución
            val result: String = future.get() // Aquí se espera a que termine la tarea
            // The result is written under table name "tinfo" only after future.get() has returned.
            // A failed task therefore leaves nothing stored.
            val dbHelper = TalrotraDbHelper(context)
            dbHelper.insertarDatosBD("tinfo", id_estacion, result)
            result
        } catch (e: Exception) {
            e.printStackTrace()
            // Unlike GetJsonMareas and GetJsonTiempo, which return null, this one rethrows. Errors
            // from the task arrive wrapped in ExecutionException, and callers must handle
            // RuntimeException.
            throw RuntimeException(e)
        } finally {
            // Apagar el Executor
            executor.shutdown()
        }
    }

    /**
     * Same blocking executor pattern as GetJsonInfo. The result is stored under "tmareas" keyed by
     * id, mes and ano, and any exception, from the task or from the store step, yields null with
     * nothing returned to the caller.
     */
    fun GetJsonMareas(id: String?, mes: String, ano: String, context: Context): String? {
        // Crear un ExecutorService con un solo hilo
        val executor = Executors.newSingleThreadExecutor()

        // Enviar la tarea al Executor
        val future: Future<String> =
                executor.submit(
                        Callable {
                            // Esta es la función que se ejecutará en un hilo diferente
                            IO.GetJsonMareas(id, mes, ano, context)
                        }
                )

        return try {
            // Obtener el resultado de la ejecución
            val result: String = future.get() // Aquí se espera a que termine la tarea
            val dbHelper = TalrotraDbHelper(context)
            dbHelper.insertarDatosMareasBD("tmareas", id, mes, ano, result)
            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Apagar el Executor
            executor.shutdown()
        }
    }

    /**
     * Same blocking pattern. On success the JSON is stored under "ttiempo" for id and returned.
     * Any exception in waiting or storing returns null, so callers must treat null as failure.
     */
    fun GetJsonTiempo(id: String?, lat: String, lon: String, context: Context): String? {
        // Crear un ExecutorService con un solo hilo
        val executor = Executors.newSingleThreadExecutor()

        // Enviar la tarea al Executor
        val future: Future<String> =
                executor.submit(
                        Callable {
                            // Esta es la función que se ejecutará en un hilo diferente
                            IO.GetJsonTiempo(id, lat, lon, context)
                        }
                )

        return try {
            // Obtener el resultado de la ejecución
            println("Funciones.GetJsonTiempo1")
            val result: String = future.get() // Aquí se espera a que termine la tarea
            println("Funciones.GetJsonTiempo2")
            val dbHelper = TalrotraDbHelper(context)
            println("Funciones.GetJsonTiempo3")
            println("id:" + id)
            println(result)
            dbHelper.insertarDatosBD("ttiempo", id, result)
            println("Funciones.GetJsonTiempo4")
            result
        } catch (e: Exception) {
            println("caca")
            e.printStackTrace()
            null
        } finally {
            // Apagar el Executor
            executor.shutdown()
        }
    }

    /**
     * Parses the weather JSON into JsonTiempo and takes today's entry from data1.weather, matched
     * by date string in the device zone. It keeps that day's max and min and the values for the
     * current hour, then saves them with the station under keys suffixed by appWidgetId. Nothing
     * is saved when weather is null or empty.
     */
    fun UsarJsonTemp(
            id: String?,
            nombreSeleccionado: String?,
            jsonData: String?,
            context: Context,
            appWidgetId: Int
    ) {
        // Configurar el análisis del JSON

        println("Funciones.UsarJsonTemp")

        println(id)

        println(nombreSeleccionado)

        println(jsonData)

        val gson: Gson = Gson()

        // Convertir la respuesta JSON a un objeto Kotlin (JsonTiempo)
        val jsonTiempo = gson.fromJson(jsonData, JsonTiempo::class.java)

        // Obtener la fecha actual en formato "yyyy-MM-dd"
        val fechaActual = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())

        // Obtener la hora actual
        val calendar: Calendar = Calendar.getInstance()
        // HOUR_OF_DAY (0–23) doubles as the index into the hourly list further down. That list
        // needs an entry for every hour up to the current one, or the lookup throws an index
        // exception.
        val horaActual = calendar.get(Calendar.HOUR_OF_DAY) // Actualmente en formato 24 horas
        val minutos = calendar.get(Calendar.MINUTE)
        val segundos = calendar.get(Calendar.SECOND)
        println("Hora actual: $horaActual:$minutos:$segundos") // Imprime la hora actual en formato 24 horas

        // Hora actual en formato "h:m:s" sin ceros a la izquierda
        val horaFormateada = "$horaActual:$minutos:$segundos"

        var weather = jsonTiempo.data1?.weather
        var tempMin: String? = null
        var tempMax: String? = null
        var tempActual: String? = null
        var sensacionActual: String? = null
        if (weather != null) {
            run {
                if (weather.isNotEmpty()) {
                    // Imprimir el tamaño de la lista
                    println("Número de elementos en 'weather': ${weather.size}")

                    // Iterar por el JSON
                    run {
                        // The !! throws if the list holds a null entry. Dates compare as plain
                        // strings, so the JSON date must be exactly "yyyy-MM-dd".
                        weather.forEachIndexed { index, itemweather ->
                            if (itemweather!!.date == fechaActual) {
                                println("La fecha coincide con el día actual en la posición: $index")

                                tempMax = itemweather.maxtempF
                                tempMin = itemweather.mintempF
                                if (itemweather.hourly?.isNotEmpty() == true) {
                                    // hourly is indexed by the current hour, not searched by time.
                                    // Entry 14 is read at 14:xx.
                                    val item = itemweather.hourly!![horaActual]!!
                                    tempActual = item.tempF
                                    sensacionActual = item.feelsLikeF
                                }
                                else{
                                    tempActual = null
                                    sensacionActual = null
                                }
                                // This label returns from the inner run block, ending
                                // forEachIndexed after the first matching day. Later entries with
                                // the same date are ignored.
                                return@run // Esto detiene el bucle antes de tiempo
                            }
                        }
                    }

                    println("El valor de tempF es: $tempActual")

                    // Keys are suffixed with appWidgetId, so widget 42 writes
                    // "Widget_temp_actual_42" and so on. Values stay null when no day matched, and
                    // putString with null removes that key. apply() writes in the background.
                    val sharedPreferences =
                            context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    sharedPreferences
                            .edit()
                            .putString("Widget_" + appWidgetId, nombreSeleccionado)
                            .putString(
                                    "Widget_id_estacion_" + appWidgetId,
                                    id
                            ) // Guardar el id de la estación seleccionado
                            .putString("Widget_temp_actual_" + appWidgetId, tempActual)
                            .putString("Widget_sensacion_actual_" + appWidgetId, sensacionActual)
                            .putString(
                                    "Widget_temp_min_" + appWidgetId,
                                    tempMin
                            )
                            .putString(
                                    "Widget_temp_max_" + appWidgetId,
                                    tempMax
                            )
                            .putString("Widget_hora_actual_" + appWidgetId, horaFormateada)
                            .apply()
                }
            }
        }
    }

    /**
     * Returns milliseconds to the next full hour of the device clock. Example: at 45 min 30 s 250
     * ms it gives 15 × 60,000 − 30,000 − 250 = 869,750. At exactly hh:00:00.000 it gives a full
     * 3,600,000, never 0.
     */
    fun getTimeUntilNextHour(): Long {
        val currentTime = Calendar.getInstance()
        val currentMinute = currentTime.get(Calendar.MINUTE)
        val currentSecond = currentTime.get(Calendar.SECOND)
        val currentMilliseconds = currentTime.get(Calendar.MILLISECOND)
        // Minutos que faltan hasta la siguiente hora
        val dif = (60 - currentMinute)
        // dif counts the current minute as whole, so this prints 15 at 45 min 30 s although only
        // 14.5 minutes remain.
        println("La siguiente actualización se hará dentro de : $dif" + "minutos")
        // Retornar el tiempo restante en milisegundos
        val dif2 =
            ((60 - currentMinute) * 60 * 1000) -
                    (currentSecond * 1000) - (currentMilliseconds)
        return dif2.toLong()
    }

    /**
     * Maps a wave height to a Douglas sea state 0–9. units "1" uses the first set of bands, and
     * any other value uses the second set, which is the first multiplied by about 3.28 (0.1→0.33,
     * 0.5→1.64, 14→45.9). That is the factor updateRow applies for feet. Example: 1.3 gives 4 with
     * "1" and 2 otherwise.
     */
    fun escalaDouglas(height: Double, units: String?): Int {
        return if (units == "1") {
            if (height == 0.0) {
                0
            } else if (height > 0.0 && height < 0.1) {
                1
            } else if (height >= 0.1 && height < 0.5) {
                2
            } else if (height >= 0.5 && height < 1.25) {
                3
            } else if (height >= 1.25 && height < 2.5) {
                4
            } else if (height >= 2.5 && height < 4.0) {
                5
            } else if (height >= 4.0 && height < 6.0) {
                6
            } else if (height >= 6.0 && height < 9.0) {
                7
            } else if (height >= 9.0 && height < 14.0) {
                8
            } else if (height >= 14.0) {
                9
            } else {
                0
            }
        } else {
            if (height == 0.0) {
                0
            } else if (height > 0.0 && height < 0.33) {
                1
            } else if (height >= 0.33 && height < 1.64) {
                2
            } else if (height >= 1.64 && height < 4.1) {
                3
            } else if (height >= 4.1 && height < 8.2) {
                4
            } else if (height >= 8.2 && height < 13.1) {
                5
            } else if (height >= 13.1 && height < 19.7) {
                6
            } else if (height >= 19.7 && height < 29.5) {
                7
            } else if (height >= 29.5 && height < 45.9) {
                8
            } else if (height >= 45.9) {
                9
            } else {
                0
            }
        }
    }

    /**
     * Accepts the 0–9 produced by escalaDouglas. Any other number returns an empty string rather
     * than throwing.
     */
    fun escalaDouglasDesc(douglas: Int, context: Context): String {
        var desc = ""
        when (douglas) {
            0 -> {
                desc = context.getString(R.string.douglas_state_0_description)
            }
            1 -> {
                desc = context.getString(R.string.douglas_state_1_description)
            }
            2 -> {
                desc = context.getString(R.string.douglas_state_2_description)
            }
            3 -> {
                desc = context.getString(R.string.douglas_state_3_description)
            }
            4 -> {
                desc = context.getString(R.string.douglas_state_4_description)
            }
            5 -> {
                desc = context.getString(R.string.douglas_state_5_description)
            }
            6 -> {
                desc = context.getString(R.string.douglas_state_6_description)
            }
            7 -> {
                desc = context.getString(R.string.douglas_state_7_description)
            }
            8 -> {
                desc = context.getString(R.string.douglas_state_8_description)
            }
            9 -> {
                desc = context.getString(R.string.douglas_state_9_description)
            }
        }
        return desc
    }

    fun colorPeriodo(periodo: Double): String {
        // periodo * 60 / 20 / 10 equals periodo × 0.3, and each colour covers one unit of that
        // value. Example: periodo 3 gives 0.9, "#a97afd"; periodo 5 gives 1.5, "#fe337b"; about
        // 16.67 or more gives "#7eff72". The result is hex text for the caller to parse.
        val colorFondo_escala =
                when {
                    periodo * 60 / 20 / 10 < 1 -> "#a97afd"
                    periodo * 60 / 20 / 10 < 2 -> "#fe337b"
                    periodo * 60 / 20 / 10 < 3 -> "#ff8600"
                    periodo * 60 / 20 / 10 < 4 -> "#ffff00"
                    periodo * 60 / 20 / 10 < 5 -> "#66ca5b"
                    else -> "#7eff72"
                }
        return colorFondo_escala
    }

    /**
     * Only vector drawables, framework or compat, are rasterised, at their intrinsic pixel size in
     * ARGB_8888. A missing resource or any other drawable type returns null.
     */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
        val drawable =
                ContextCompat.getDrawable(
                        context,
                        drawableId
                ) ?: return null // Manejar el caso si no se encuentra el recurso

        // Verificar si el recurso es un VectorDrawableCompat o un VectorDrawable
        return when (drawable) {
            is VectorDrawableCompat, is VectorDrawable -> {
                // Crear un bitmap de la dimensión adecuada para el VectorDrawable
                val bitmap =
                        Bitmap.createBitmap(
                                drawable.intrinsicWidth,
                                drawable.intrinsicHeight,
                                Bitmap.Config.ARGB_8888
                        )
                val canvas = Canvas(bitmap)
                // Bounds must be set before draw. Without them the drawable has an empty rectangle
                // and the bitmap stays blank.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
            else -> {
                // Si no es un vector compatible, devolver null
                null
            }
        }
    }

    /**
     * Accepts 0–360 inclusive: 90 gives 270, 200 gives 20, and both 0 and 360 give 180. Negative
     * values, values above 360 and NaN give null, so callers must handle the null.
     */
    fun anguloOpuesto(angle: Float): Float? {
        return if (angle >= 0.0f && angle < 180.0f) {
            angle + 180.0f
        } else if (angle >= 180.0f && angle <= 360.0f) {
            angle - 180.0f
        } else {
            null // Manejo de error si el grado está fuera del rango 0-360
        }
    }

    /**
     * True only when the active network offers Wi-Fi or cellular transport. No active network, no
     * capabilities or any other transport returns false.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return false

        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * minutosDesdeMedianoche is minutes after midnight. With format "1" the time is 24-hour, and
     * 810 gives "13:30". Otherwise it is 12-hour, and 810 gives "1:30" while 0 and 720 give
     * "12:00". Neither form has an am/pm suffix; mostrarAMPM supplies it. Values of 1440 or more
     * are not wrapped, so 1500 with "1" gives "25:00".
     */
    fun convertirMinutosAFormatoHora(minutosDesdeMedianoche: Int, format: String): String {
        println("Funciones.convertirMinutosAFormatoHora(" + minutosDesdeMedianoche + ", " + format + ")")
        val horas = minutosDesdeMedianoche / 60
        val minutos = minutosDesdeMedianoche % 60
        println("horas: ${horas}")
        println("minutos: ${minutos}")
        val result =
                if (format == "1") {
                    println("convertirMinutosAFormatoHora 0")
                    val hora = String.format(Locale.ENGLISH, "%d:%02d", horas, minutos)
                    println(hora)
                    String.format(Locale.ENGLISH, "%d:%02d", horas, minutos)
                } else {
                    println("convertirMinutosAFormatoHora 1")
                    // Convertir a formato de 12 horas
                    val am_pm = String.format(Locale.ENGLISH, "%d:%02d", (horas % 12) // Convertir a formato de 12 horas
                            .takeIf { it != 0 } ?: 12, // Asegurarse de que 0 se muestre como 12
                            minutos)
                    am_pm
                }
        return result
    }

    /**
     * Companion of convertirMinutosAFormatoHora, given the same minutes and format. "1" gives the
     * suffix "h", as in "13:30 h". Otherwise "am" below 720 minutes and "pm" from noon on, so 0
     * gives "am" and 720 gives "pm".
     */
    fun mostrarAMPM(minutosDesdeMedianoche: Int, format: String): String {
        println("Funciones.mostrarAMPM(" + minutosDesdeMedianoche + ", " + format)
        val horas = minutosDesdeMedianoche / 60
        val am_pm =
                if (format == "1") {
                    "h"
                } else {
                    if (horas < 12) "am" else "pm"
                }
        return am_pm
    }

    /**
     * Same rule as mostrarAMPM, but the hour is given directly: 11 gives "am" and 12 gives "pm"
     * unless format is "1".
     */
    fun mostrarHorasAMPM(horas: Int, format: String): String {
        println("Funciones.mostrarHorasAMPM(" + horas + ", " + format)
        val am_pm =
                if (format == "1") {
                    "h"
                } else {
                    if (horas < 12) "am" else "pm"
                }
        return am_pm
    }

    fun obtenerCodigoPais(id: String): String {
        // Returns the first two characters, so "AB12" gives "AB". Shorter ids return the text "ID
        // inválido" as an ordinary value, which callers can only recognise by comparing strings.
        val codigoPais = if (id.length >= 2) id.substring(0, 2) else "ID inválido"
        return codigoPais
    }

    /**
     * n runs 1–8 in the order of FasesLunares. Any other number, including 0, returns an empty
     * string.
     */
    fun faseLunar(n: Int, context: Context): String {
        var lunar = ""

        when (n) {
            1 -> {
                lunar = context.getString(R.string.moon_new_moon)
            }
            2 -> {
                lunar = context.getString(R.string.moon_waxing_crescent)
            }
            3 -> {
                lunar = context.getString(R.string.moon_first_quarter)
            }
            4 -> {
                lunar = context.getString(R.string.moon_waxing_gibbous)
            }
            5 -> {
                lunar = context.getString(R.string.moon_full_moon)
            }
            6 -> {
                lunar = context.getString(R.string.moon_waning_gibbous)
            }
            7 -> {
                lunar = context.getString(R.string.moon_last_quarter)
            }
            8 -> {
                lunar = context.getString(R.string.moon_waning_crescent)
            }
        }
        return lunar
    }

    /**
     * Bands: below 50 bajo, 50–70 medio, 71–90 alto, above 90 muy alto. updateRow uses the same
     * bands to pick the coefficient image. Text that toIntOrNull rejects, such as " 70" with a
     * space, returns "".
     */
    fun obtenerDescripcionSegunValor(coeficiente: String): String {
        val valor = coeficiente.toIntOrNull() ?: return "" // Manejar el caso si la cadena no es un número

        val descripcion =
                when {
                    valor < 50 -> "Coeficiente bajo"
                    valor in 50..70 -> "Coeficiente medio"
                    valor in 71..90 -> "Coeficiente alto"
                    else -> "Coeficiente muy alto"
                }

        return descripcion
    }

    fun convertirYPresionARedondeado(presionStr: String): Double {
        println("convertirYPresionARedondeado: " + presionStr)
        // Usar Locale para reconocer coma como separador decimal
        val format = NumberFormat.getInstance(Locale("es", "ES"))

        return try {
            // Convertir el string con coma a Double
            val presionHpa = format.parse(presionStr)?.toDouble() ?: return 0.0
            // 1 hPa = 0.02953 InHg
            println("presionHpa: " + presionHpa)

            val presionInHg = presionHpa * 0.02953
            println("presionInHg sin redondeo: " + presionInHg)
            // Redondear a 2 decimales
            val presionInHgRedondeado = Math.round(presionInHg * 100) / 100.0
            println("presionInHg redondeado: " + presionInHgRedondeado)

            presionInHgRedondeado
        } catch (e: Exception) {
            e.printStackTrace()
            // Si hay un error en el formato
            0.0
        }
    }

    /**
     * Returns a colour resource name as text, not a colour value: 0–3 gives "color_beafourt1", 4–6
     * gives "…2", 7–9 gives "…3" and 10–12 gives "…4". Forces outside 0–12 keep the first name.
     */
    fun colorBeaufort(fuerzaViento: Int): String {
        var beaufort = "color_beafourt1"
        if (fuerzaViento in 0..3) {
            beaufort = "color_beafourt1"
        } else if (fuerzaViento in 4..6) {
            beaufort = "color_beafourt2"
        } else if (fuerzaViento in 7..9) {
            beaufort = "color_beafourt3"
        } else if (fuerzaViento in 10..12) {
            beaufort = "color_beafourt4"
        }
        return beaufort
    }

    /**
     * Example: 68 °F gives 20, and 100 °F gives 37.78, rounded to 38. roundToInt throws
     * IllegalArgumentException on NaN.
     */
    fun convertFahrenheitToCelsius(fahrenheit: Double): Int {
        // Convertir de Fahrenheit a Celsius
        val celsius = (fahrenheit - 32) * 5 / 9
        // Redondear y convertir a Int
        return celsius.roundToInt()
    }

    fun obtenerEstadoTiempo(n: String?, context: Context): String {
        // A new EstadoTiempo is built for the context on every call, and its ESTADO_TIEMPO is read
        // at "case_" + n. A null n looks up "case_null", and any missing key yields "Estado
        // desconocido".
        val estadoTiempo = EstadoTiempo(context)
        val lista = estadoTiempo.ESTADO_TIEMPO["case_$n"] ?: "Estado desconocido"
        return lista
    }

    /**
     * Expects a JSON array. The anonymous TypeToken subclass keeps the generic element type at
     * runtime, so Gson builds JsonMareas2 objects instead of generic maps.
     */
    fun parsearMareas(jsonString: String): MutableList<JsonMareas2> {
        // Crear el objeto Gson
        val gson = Gson()

        // Especificar que estamos deserializando una lista de datos Marea
        val tipoLista = object : TypeToken<List<JsonMareas2>>() {}.type

        // Convertir el JSON a una lista de objetos Marea
        return gson.fromJson(jsonString, tipoLista)
    }

    /**
     * Same TypeToken approach as parsearMareas, with JsonPeriodos as the element type.
     */
    fun parsearPeriodos(jsonString_periodos: String): MutableList<JsonPeriodos> {
        // Crear el objeto Gson
        val gson = Gson()

        // Especificar que estamos deserializando una lista de periodos
        val tipoLista = object : TypeToken<List<JsonPeriodos>>() {}.type

        // Convertir el JSON a una lista de objetos periodo
        return gson.fromJson(jsonString_periodos, tipoLista)
    }

    fun populateGridLayout(mareas: List<JsonMareas2>, gridLayout: GridLayout) {
        // removeAllViews comes first so repeated calls replace the rows instead of appending. The
        // first and last tides are skipped, so 6 tides give 4 rows and fewer than 3 tides give
        // none. Each tide adds four views in column order 0 to 3: image, time, height and
        // coefficient.
        val context = gridLayout.context

        // Limpiar el GridLayout antes de agregar nuevas vistas
        gridLayout.removeAllViews()

        // Iterar sobre la lista de mareas sin el primer ni el último elemento
        mareas.drop(1).dropLast(1).forEach { marea ->
            // Imagen
            val imageView =
                    ImageView(context).apply {
                        layoutParams =
                                GridLayout.LayoutParams().apply {
                                    // Width 0 with column weight 1, here and in setupLayoutParams,
                                    // lets the four columns share the grid width equally instead
                                    // of sizing to content.
                                    width = 0
                                    height = GridLayout.LayoutParams.WRAP_CONTENT
                                    rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                                    columnSpec = GridLayout.spec(0, 1f) // Columna 0
                                    setMargins(10, 10, 10, 10)
                                }
                        setImageResource(getImageResource(marea.tipo))
                    }
            gridLayout.addView(imageView)

            // Hora
            val textViewHora =
                    TextView(context).apply {
                        text = marea.hora
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL // Alinear a la izquierda
                        setupLayoutParams(1) // Columna 1
                    }
            gridLayout.addView(textViewHora)

            // Altura
            val textViewAltura =
                    TextView(context).apply {
                        text = marea.altura
                        gravity = Gravity.CENTER // Centrar en la celda
                        setupLayoutParams(2) // Columna 2
                    }
            gridLayout.addView(textViewAltura)

            // Coeficiente
            val textViewCoeficiente =
                    TextView(context).apply {
                        text = marea.coeficiente
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL // Alinear a la derecha
                        setupLayoutParams(3) // Columna 3
                    }
            gridLayout.addView(textViewCoeficiente)
        }
    }

    /** Helper function to set the common LayoutParams for TextViews. */
    private fun TextView.setupLayoutParams(columnIndex: Int) {
        // Gives each TextView the same cell rules as the image cell, varying only the column, so
        // all four columns line up.
        layoutParams =
                GridLayout.LayoutParams().apply {
                    width = 0
                    height = GridLayout.LayoutParams.WRAP_CONTENT
                    rowSpec =
                            GridLayout.spec(GridLayout.UNDEFINED, 1f) // No fijar el tamaño de fila
                    columnSpec = GridLayout.spec(columnIndex, 1f) // Distribuir equitativamente
                    setMargins(10, 10, 10, 10)
                }
    }

    /**
     * Only "0" selects tide02. "1" and every other value, including unexpected ones, fall back to
     * tide01.
     */
    fun getImageResource(tipo: String): Int {
        return when (tipo) {
            "0" -> R.drawable.tide02
            "1" -> R.drawable.tide01
            else -> R.drawable.tide01
        }
    }

    /**
     * unidades is the theme: "0" light, "1" dark, anything else the plain images.
     */
    fun getImageResourcePeriodos(tipo: String, unidades: String): Int {
        // tipo "1" selects a fish_on image and any other tipo a fish_off image. Within that,
        // unidades picks the light, dark or plain variant as the doc comment states.
        var img: Int
        when (tipo) {
            "0" ->
                    img =
                            when(unidades){
                                "0" ->   R.drawable.fish_off_light
                                "1" ->   R.drawable.fish_off_dark
                                else ->  R.drawable.fish_off
                            }

            "1" ->
                img =
                    when(unidades){
                        "0" ->   R.drawable.fish_on_light
                        "1" ->   R.drawable.fish_on_dark
                        else ->  R.drawable.fish_on
                    }

            else ->
                    img =
                            when(unidades){
                                "0" ->   R.drawable.fish_off_light
                                "1" ->   R.drawable.fish_off_dark
                                else ->  R.drawable.fish_off
                            }
        }
        return img
    }

    /**
     * Fills row index (zero-based) of a tide widget. View ids are looked up by name with index +
     * 1, so index 0 addresses image1, time1, height1, coef1 and imageCoef1; getIdentifier returns
     * 0 for a name absent from the layout. marea.hora and marea.coeficiente must be integer
     * strings, since toInt throws otherwise. hideRow reverses this row.
     */
    fun updateRow(
            context: Context,
            views: RemoteViews,
            index: Int,
            marea: JsonMareas2,
            unidad_h2: String,
            unidad_hora: String?,
            offsetHoraUTC: Int,
            theme: Int
    ) {
        println("updateRow: " + index)
        // Obtener los IDs de recursos para cada fila
        val imageId =
                context.resources.getIdentifier(
                        "image${index + 1}",
                        "id",
                        context.packageName
                )
        val timeId =
                context.resources.getIdentifier(
                        "time${index + 1}",
                        "id",
                        context.packageName
                )
        val heightId =
                context.resources.getIdentifier(
                        "height${index + 1}",
                        "id",
                        context.packageName
                )
        val coefId =
                context.resources.getIdentifier(
                        "coef${index + 1}",
                        "id",
                        context.packageName
                )
        val imageCoefId =
                context.resources.getIdentifier(
                        "imageCoef${index + 1}",
                        "id",
                        context.packageName
                )

        // Establecer la imagen de la marea
        views.setImageViewResource(
                imageId,
                getImageResource(marea.tipo)
        )

        // Formatear la hora solo si se conoce el formato horario
        val horaFormateada = if (unidad_hora != null) {
            // The time text is built only when the hour format is known. The smaller-size span
            // further down is likewise applied only in that case.
            Funciones.convertirMinutosAFormatoHora(marea.hora.toInt(), unidad_hora)
        } else {
            null
        }
        val unidadHora = if (unidad_hora != null) {
            Funciones.mostrarAMPM(marea.hora.toInt(), unidad_hora)
        } else {
            null
        }

        // A null or non-numeric altura is shown as 0.0.
        val altura = marea.altura?.toDoubleOrNull() ?: 0.0
        // unidad_h2 "0" converts metres to feet: 1.2 becomes 3.937, shown as "3.9 ft".
        // String.format here has no explicit locale, so the decimal mark follows the default
        // locale, which updateLocale may have changed, for example "3,9".
        val valorAltura =
                if (unidad_h2 == "0") {
                    String.format("%.1f", altura * 3.28084)
                } else {
                    String.format("%.1f", altura)
                }
        val text_altura = valorAltura + " " + (if (unidad_h2 == "0") "ft" else "m")

        val spannableText = SpannableString(text_altura)

        // Aplicar un tamaño más pequeño a la unidad
        spannableText.setSpan(
                RelativeSizeSpan(0.8F), // Ajustar el tamaño (0.8 es 80% del tamaño original)
                valorAltura.length,
                (text_altura.length),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val texto_hora = horaFormateada + " " + unidadHora
        val spannableText_hora = SpannableString(texto_hora)

        if (horaFormateada != null) {
            spannableText_hora.setSpan(
                    // Ajustar el tamaño (0.8 es 80% del tamaño original)
                    RelativeSizeSpan(0.8F),
                    horaFormateada.length,
                    texto_hora.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Current minutes on the station's shifted clock. Example: offset 1 at 09:10 UTC gives
        // 610.
        val minutosDesdeMedianoche = Funciones.obtenerMinutosConDesplazamientoUTC(offsetHoraUTC)
        println("minutosActuales: " + minutosDesdeMedianoche.toString())
        println("marea.hora: " + marea.hora.toInt())
        var colorTextWarm: Int =
                when (theme){
                    0 -> context.getColor(R.color.textColor3Light)
                    else -> context.getColor(R.color.textColor3Dark)
                }
        // Mismo color con la mitad de opacidad para las mareas ya pasadas
        var colorTextWarmOff = ((colorTextWarm and 0xFFFFFF) or (0x80 shl 24))
        // A tide is upcoming only while its minute is strictly later than now. With now at 610, a
        // tide at "615" gets full alpha 255 and normal colour. From minute 615 on it gets alpha
        // 128 and the colour with its alpha byte replaced by 0x80, so 0xFF336699 becomes
        // 0x80336699.
        if (minutosDesdeMedianoche < marea.hora.toInt()){
            println("antes")
            views.setInt(imageId,"setAlpha",255)
            views.setTextColor(timeId, colorTextWarm)
            views.setTextColor(heightId, colorTextWarm)
            views.setTextColor(coefId, colorTextWarm)
        } else {
            println("despues")
            views.setInt(imageId,"setAlpha",128)
            views.setTextColor(timeId, colorTextWarmOff)
            views.setTextColor(heightId, colorTextWarmOff)
            views.setTextColor(coefId, colorTextWarmOff)
        }

        // Establecer la hora y altura de la marea
        views.setTextViewText(timeId, spannableText_hora)
        views.setTextViewText(heightId, spannableText)
        views.setTextViewText(coefId, marea.coeficiente)

        // Same bands as obtenerDescripcionSegunValor: below 50, 50–70, 71–90, and anything else.
        // Each band gets its own tide03 image.
        if (marea.coeficiente.toInt() < 50) {
            // Establecer la imagen del coeficiente
            views.setImageViewResource(
                    imageCoefId,
                    R.drawable.tide03_0
            )
        } else if (marea.coeficiente.toInt() in 50..70) {
            // Establecer la imagen del coeficiente
            views.setImageViewResource(
                    imageCoefId,
                    R.drawable.tide03_1
            )

        } else if (marea.coeficiente.toInt() in 71..90) {
            // Establecer la imagen del coeficiente
            views.setImageViewResource(
                    imageCoefId,
                    R.drawable.tide03_2
            )

        } else {
            // Establecer la imagen del coeficiente
            views.setImageViewResource(
                    imageCoefId,
                    R.drawable.tide03_3
            )
        }

        // Mostrar las vistas de esta fila
        views.setViewVisibility(imageId, View.VISIBLE)
        // All five views are made visible because hideRow may have set them GONE on an earlier
        // update with fewer tides.
        views.setViewVisibility(timeId, View.VISIBLE)
        views.setViewVisibility(heightId, View.VISIBLE)
        views.setViewVisibility(coefId, View.VISIBLE)
        views.setViewVisibility(imageCoefId, View.VISIBLE)
    }

    /**
     * Compact period row: it looks up the circle wid4Circle_N and its inner view wid4Circle0N,
     * where N is index + 1. Only the inner view's background changes, using the same past, active
     * and upcoming rule as updateRowPeriodos. hideRowPeriodos2 hides the same circle.
     */
    fun updateRowPeriodos2(
            context: Context,
            views: RemoteViews,
            index: Int,
            periodo: JsonPeriodos,
            unidad_hora: String,
            offsetHoraUTC: Int,
            theme: String
    ) {
        println("updateRowPeriodos: " + index)
        // Obtener los IDs de recursos para cada fila

        val divId =
                context.resources.getIdentifier(
                        "wid4Circle_${index + 1}",
                        "id",
                        context.packageName
                )

        val divId2 =
                context.resources.getIdentifier(
                        "wid4Circle0${index + 1}",
                        "id",
                        context.packageName
                )

        val minutosDesdeMedianoche = Funciones.obtenerMinutosConDesplazamientoUTC(offsetHoraUTC)
        println("minutosActuales: " + minutosDesdeMedianoche.toString())
        println("marea.hora: " + periodo.fin.toInt())

        // A period counts as past once now reaches fin, but only when fin is not before inicio. A
        // period whose end minute is lower than its start is never greyed out by this branch.
        if(minutosDesdeMedianoche >= periodo.fin.toInt() &&  periodo.fin.toInt() >= periodo.inicio.toInt()){
            println("despues")
            views.setInt(divId2,"setBackgroundResource",R.drawable.circle_backgroud_off) // Calling Java Method
        } else {
            println("antes")
            // Active means inicio ≤ now < fin in minutes after midnight. Example: inicio 360 and
            // fin 480 are active at 420 and past at 480.
            if(minutosDesdeMedianoche >= periodo.inicio.toInt() &&  minutosDesdeMedianoche < periodo.fin.toInt()){

                views.setInt(divId2,"setBackgroundResource",R.drawable.circle_backgroud_on) // Calling Java Method

            } else{
                views.setInt(divId2,"setBackgroundResource",R.drawable.circle_backgroud) // Calling Java Method

            }
        }

        // Mostrar las vistas de esta fila
        views.setViewVisibility(divId, View.VISIBLE)

    }

    /**
     * Full period row: it shows three fish images by activity level, start and end times with an
     * am/pm or "h" suffix, and a circle whose look marks the period as past, active or upcoming.
     * Ids come from names with index + 1, as in updateRow. inicio and fin must be integer minute
     * strings, since toInt throws otherwise. hideRowPeriodos hides the same four views this one
     * shows.
     */
    fun updateRowPeriodos(
        context: Context,
        views: RemoteViews,
        index: Int,
        periodo: JsonPeriodos,
        unidad_hora: String,
        offsetHoraUTC: Int,
        theme: String,
        themeOsID: Int
    ) {
        println("updateRowPeriodos: " + index)
        // Obtener los IDs de recursos para cada fila
        val imageId =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}",
                        "id",
                        context.packageName
                )
        val imageId1 =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}_1",
                        "id",
                        context.packageName
                )
        val imageId2 =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}_2",
                        "id",
                        context.packageName
                )
        val imageId3 =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}_3",
                        "id",
                        context.packageName
                )
        val timeId =
                context.resources.getIdentifier(
                        "time1_${index + 1}",
                        "id",
                        context.packageName
                )
        val timeId2 =
                context.resources.getIdentifier(
                        "time2_${index + 1}",
                        "id",
                        context.packageName
                )
        val divId =
                context.resources.getIdentifier(
                        "wid15Circle_${index + 1}",
                        "id",
                        context.packageName
                )

        val divId2 =
            context.resources.getIdentifier(
                "wid15Circle0${index + 1}",
                "id",
                context.packageName
            )

        // actividad "0" to "3" is the number of "on" fish, filled from the third image backward:
        // "1" lights only imageId3, and "2" lights imageId2 and imageId3. Any other value leaves
        // all three images as they were.
        when (periodo.actividad) {
             "0" -> {
                 views.setImageViewResource(imageId1,getImageResourcePeriodos("0", theme))
                 views.setImageViewResource(imageId2,getImageResourcePeriodos("0", theme))
                 views.setImageViewResource(imageId3,getImageResourcePeriodos("0", theme))
             }
            "1" -> {
                views.setImageViewResource(imageId1,getImageResourcePeriodos("0", theme))
                views.setImageViewResource(imageId2,getImageResourcePeriodos("0", theme))
                views.setImageViewResource(imageId3,getImageResourcePeriodos("1", theme))
            }
            "2" -> {
                views.setImageViewResource(imageId1,getImageResourcePeriodos("0", theme))
                views.setImageViewResource(imageId2,getImageResourcePeriodos("1", theme))
                views.setImageViewResource(imageId3,getImageResourcePeriodos("1", theme))
            }
            "3" -> {
                views.setImageViewResource(imageId1,getImageResourcePeriodos("1", theme))
                views.setImageViewResource(imageId2,getImageResourcePeriodos("1", theme))
                views.setImageViewResource(imageId3,getImageResourcePeriodos("1", theme))
            }
        }
        // Start and end are formatted like tide times: 810 with a 12-hour code gives "1:30 pm".
        // The suffix is shrunk to 80% by the spans below.
        val horaInicio = Funciones.convertirMinutosAFormatoHora(
            periodo.inicio.toInt(),
            unidad_hora
        )
        val unidad_hora2 = Funciones.mostrarAMPM(periodo.inicio.toInt(), unidad_hora)
        val texto_hora = horaInicio + " " + unidad_hora2
        val spannableText_hora = SpannableString(texto_hora)
        spannableText_hora.setSpan(
            // Ajustar el tamaño (0.8 es 80% del tamaño original)
            RelativeSizeSpan(0.8F),
            horaInicio.length,
            texto_hora.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        println("unidad_hora2: " + unidad_hora2)

        val horaFin = Funciones.convertirMinutosAFormatoHora(
            periodo.fin.toInt(),
            unidad_hora
        )
        val unidad_hora3 = Funciones.mostrarAMPM(periodo.fin.toInt(), unidad_hora)
        val texto_hora2 = horaFin + " " + unidad_hora3
        val spannableText_hora2 = SpannableString(texto_hora2)
        spannableText_hora2.setSpan(
            // Ajustar el tamaño (0.8 es 80% del tamaño original)
            RelativeSizeSpan(0.8F),
            horaFin.length,
            texto_hora2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        views.setTextViewText(timeId, spannableText_hora)
        views.setTextViewText(timeId2, spannableText_hora2)

        val minutosDesdeMedianoche = Funciones.obtenerMinutosConDesplazamientoUTC(offsetHoraUTC)
        println("minutosActuales: " + minutosDesdeMedianoche.toString())
        println("marea.hora: " + periodo.fin.toInt())

        // themeOsID 0 selects the light text colour, and any other value the dark one.
        var colorTextWarm: Int =
            if(themeOsID == 0){
            context.getColor(R.color.textColor3Light)
        } else{
            context.getColor(R.color.textColor3Dark)
        }
        val colorCircleActivity =
            context.getColor(R.color.colorCircleActivity)

        // Colores atenuados para los periodos ya pasados
        var colorTextWarmOff = ((colorTextWarm and 0xFFFFFF) or (0x80 shl 24))
        // Keeps the circle's RGB and sets alpha 0x40, that is 64 of 255, while past text uses
        // alpha 0x80, that is 128.
        var colorCircleOff = (colorCircleActivity and 0xFFFFFF) or 0x40000000

        // Past uses the same test as updateRowPeriodos2: images drop to alpha 128, texts and
        // circle use the faded colours and the off background. Every other case restores alpha 255
        // and full colours, so a row reused after being past looks fresh again.
        if(minutosDesdeMedianoche >= periodo.fin.toInt() &&  periodo.fin.toInt() >= periodo.inicio.toInt()){
            println("despues")
            views.setInt(imageId1, "setAlpha", 128)
            views.setInt(imageId2,"setAlpha",128)
            views.setInt(imageId3,"setAlpha",128)
            views.setTextColor(timeId, colorTextWarmOff)
            views.setTextColor(timeId2, colorTextWarmOff)
            views.setTextColor(divId2, colorCircleOff)
            views.setInt(divId2,"setBackgroundResource",R.drawable.circle_backgroud_off) // Calling Java Method
        } else {
            println("antes")
            views.setInt(imageId1,"setAlpha",255)
            views.setInt(imageId2,"setAlpha",255)
            views.setInt(imageId3,"setAlpha",255)
            views.setTextColor(timeId, colorTextWarm)
            views.setTextColor(timeId2, colorTextWarm)
            views.setTextColor(divId2, colorCircleActivity)

            // Within a current or upcoming period, only inicio ≤ now < fin gets the "on"
            // background. Otherwise the plain circle is used.
            if(minutosDesdeMedianoche >= periodo.inicio.toInt() &&  minutosDesdeMedianoche < periodo.fin.toInt()){

                views.setInt(divId2,"setBackgroundResource",R.drawable.circle_backgroud_on) // Calling Java Method

            } else{
                views.setInt(divId2,"setBackgroundResource",R.drawable.circle_backgroud) // Calling Java Method

            }
        }

        // Mostrar las vistas de esta fila
        views.setViewVisibility(imageId, View.VISIBLE)
        views.setViewVisibility(timeId, View.VISIBLE)
        views.setViewVisibility(timeId2, View.VISIBLE)
        views.setViewVisibility(divId, View.VISIBLE)
    }

    /**
     * Sets GONE on exactly the four views updateRowPeriodos makes visible, so unused rows take no
     * space in the widget layout.
     */
    fun hideRowPeriodos(context: Context, views: RemoteViews, index: Int) {
        // Lógica para ocultar las vistas si es necesario
        println("hideRow: " + index)
        // Obtener los IDs de recursos para cada fila
        val imageId =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}",
                        "id",
                        context.packageName
                )
        val imageId1 =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}_1",
                        "id",
                        context.packageName
                )
        val imageId2 =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}_2",
                        "id",
                        context.packageName
                )
        val imageId3 =
                context.resources.getIdentifier(
                        "wid15Fish_${index + 1}_3",
                        "id",
                        context.packageName
                )
        val timeId =
                context.resources.getIdentifier(
                        "time1_${index + 1}",
                        "id",
                        context.packageName
                )
        val timeId2 =
                context.resources.getIdentifier(
                        "time2_${index + 1}",
                        "id",
                        context.packageName
                )
        val divId =
                context.resources.getIdentifier(
                        "wid15Circle_${index + 1}",
                        "id",
                        context.packageName
                )

        // Ocultar las vistas
        views.setViewVisibility(
                imageId,
                View.GONE
        ) // GONE: la vista es ignorada para layout, INVISIBLE: la vista es invisible pero ocupa spacio,
        // VISIBLE : es visible
        views.setViewVisibility(timeId, View.GONE)
        views.setViewVisibility(timeId2, View.GONE)
        views.setViewVisibility(
                divId,
                View.GONE
        ) // GONE: la vista es ignorada para layout, INVISIBLE: la vista es invisible pero ocupa spacio,
        // VISIBLE : es visible
    }

    /**
     * Counterpart of updateRowPeriodos2: it hides only the wid4Circle_N view for index + 1.
     */
    fun hideRowPeriodos2(context: Context, views: RemoteViews, index: Int) {
        // Lógica para ocultar las vistas si es necesario
        println("hideRow: " + index)
        // Obtener los IDs de recursos para cada fila
        val divId =
            context.resources.getIdentifier(
                "wid4Circle_${index + 1}",
                "id",
                context.packageName
            )

        // Ocultar las vistas
        views.setViewVisibility(
            divId,
            View.GONE
        ) // GONE: la vista es ignorada para layout, INVISIBLE: la vista es invisible pero ocupa spacio,
        // VISIBLE : es visible
    }

    /**
     * Counterpart of updateRow: the same five name-built ids are set GONE, so a widget showing
     * fewer tides than rows collapses the rest.
     */
    fun hideRow(context: Context, views: RemoteViews, index: Int) {
        // Lógica para ocultar las vistas si es necesario
        println("hideRow: " + index)
        // Obtener los IDs de recursos para cada fila
        val imageId =
                context.resources.getIdentifier(
                        "image${index + 1}",
                        "id",
                        context.packageName
                )
        val timeId =
                context.resources.getIdentifier(
                        "time${index + 1}",
                        "id",
                        context.packageName
                )
        val heightId =
                context.resources.getIdentifier(
                        "height${index + 1}",
                        "id",
                        context.packageName
                )
        val coefId =
                context.resources.getIdentifier(
                        "coef${index + 1}",
                        "id",
                        context.packageName
                )
        val imageCoefId =
                context.resources.getIdentifier(
                        "imageCoef${index + 1}",
                        "id",
                        context.packageName
                )

        // Ocultar las vistas
        views.setViewVisibility(
                imageId,
                View.GONE
        ) // GONE: la vista es ignorada para layout, INVISIBLE: la vista es invisible pero ocupa spacio,
        // VISIBLE : es visible
        views.setViewVisibility(timeId, View.GONE)
        views.setViewVisibility(heightId, View.GONE)
        views.setViewVisibility(coefId, View.GONE)
        views.setViewVisibility(imageCoefId, View.GONE)
    }

    /**
     * Accepts forces 0–12, the range fuerzaViento returns. Anything else gives an empty string.
     */
    fun estadoViento(n: Int, context: Context): String {
        var estado = ""

        when (n) {
            0 -> {
                estado = context.getString(R.string.estado_wind_0)
            }
            1 -> {
                estado = context.getString(R.string.estado_wind_1)
            }
            2 -> {
                estado = context.getString(R.string.estado_wind_2)
            }
            3 -> {
                estado = context.getString(R.string.estado_wind_3)
            }
            4 -> {
                estado = context.getString(R.string.estado_wind_4)
            }
            5 -> {
                estado = context.getString(R.string.estado_wind_5)
            }
            6 -> {
                estado = context.getString(R.string.estado_wind_6)
            }
            7 -> {
                estado = context.getString(R.string.estado_wind_7)
            }
            8 -> {
                estado = context.getString(R.string.estado_wind_8)
            }
            9 -> {
                estado = context.getString(R.string.estado_wind_9)
            }
            10 -> {
                estado = context.getString(R.string.estado_wind_10)
            }
            11 -> {
                estado = context.getString(R.string.estado_wind_11)
            }
            12 -> {
                estado = context.getString(R.string.estado_wind_12)
            }
        }
        return estado
    }

    /**
     * The text "1" to "7" maps to dia_semana_ab_0 to _6, one step lower. Any other value,
     * including null, gives "".
     */
    fun obtenerNombreDia(n: String?, context: Context): String {
        var nombre = ""

        when (n) {
            "1" -> {
                nombre = context.getString(R.string.dia_semana_ab_0)
            }
            "2" -> {
                nombre = context.getString(R.string.dia_semana_ab_1)
            }
            "3" -> {
                nombre = context.getString(R.string.dia_semana_ab_2)
            }
            "4" -> {
                nombre = context.getString(R.string.dia_semana_ab_3)
            }
            "5" -> {
                nombre = context.getString(R.string.dia_semana_ab_4)
            }
            "6" -> {
                nombre = context.getString(R.string.dia_semana_ab_5)
            }
            "7" -> {
                nombre = context.getString(R.string.dia_semana_ab_6)
            }
        }
        return nombre
    }

    // Función para obtener la fecha en formato "10 Sep" solo recibiendo el día y el mes
    fun obtenerFechaFormateada(diaStr: String, mesStr: String): String {
        // Convertir la cadena del día y del mes a Int
        val dia = diaStr.toIntOrNull() ?: return "Día inválido"
        // Non-numeric day or month returns an error text instead of a date, for example "Mes
        // inválido".
        val mes = mesStr.toIntOrNull() ?: return "Mes inválido"

        // Obtener la fecha actual del sistema
        val calendar = Calendar.getInstance()

        // Establecer el "Calendar" con el año actual, mes y día proporcionados
        calendar.set(Calendar.DAY_OF_MONTH, dia)
        // The current year is kept and months are 1-based on input. Calendar is lenient, so
        // out-of-range days roll over: day 31 of month 9 formats as "01 Oct". Month abbreviations
        // are always English.
        calendar.set(Calendar.MONTH, mes - 1) // Los meses empiezan desde 0 (Enero = 0)

        // Formatear la fecha al formato deseado (ejemplo: "10 Sep")
        val formato =
                SimpleDateFormat("dd MMM", Locale.ENGLISH) // Formato: día y mes abreviado en inglés
        return formato.format(calendar.time)
    }

    /**
     * Current time of day in minutes (0–1439) on a clock shifted from UTC by whole hours, where
     * null counts as 0. Example: 22:40 UTC with offset 3 is 01:40, giving 100. The widget row
     * methods compare this number with tide and period minutes.
     */
    fun obtenerMinutosConDesplazamientoUTC(offsetHoraUTC: Int?): Int {
        println("obtenerMinutosConDesplazamientoUTC: " + offsetHoraUTC)
        // Crear un calendario con zona horaria UTC
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        // Ajustar el calendario según el offset en horas
        calendar.add(Calendar.HOUR_OF_DAY, offsetHoraUTC ?: 0)

        // Obtener la hora y los minutos
        val horas = calendar.get(Calendar.HOUR_OF_DAY)
        val minutos = calendar.get(Calendar.MINUTE)

        // Calcular los minutos desde la medianoche
        return horas * 60 + minutos
    }


        /**
         * Same shifted clock as obtenerMinutosConDesplazamientoUTC but returns only the hour 0–23.
         * At 22:40 UTC with offset 3 it gives 1.
         */
        fun obtenerHorasConDesplazamientoUTC(offsetHoraUTC: Int?): Int {
        println("obtenerHorasConDesplazamientoUTC")
        println("offsetHoraUTC: " + offsetHoraUTC)
        // Crear un calendario con zona horaria UTC
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        println("calendar: " + calendar)
        // Ajustar el calendario según el offset en horas
        calendar.add(Calendar.HOUR_OF_DAY, offsetHoraUTC ?: 0)
        // Obtener la hora del día
        val horasTotales = calendar.get(Calendar.HOUR_OF_DAY)
        println("horasTotales: " + horasTotales)

        return horasTotales
    }

    /**
     * Today's date ("yyyy-MM-dd") on the same shifted clock as obtenerMinutosConDesplazamientoUTC:
     * at 23:30 UTC with offset 2 it is already the next day.
     */
    fun obtenerFechaConDesplazamientoUTC(offsetHoraUTC: Int?): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.add(Calendar.HOUR_OF_DAY, offsetHoraUTC ?: 0)
        val formato = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The calendar's instant was moved forward by the offset, so formatting it in UTC reads
        // the shifted wall clock. Formatting in the device zone would add that zone's offset on
        // top.
        formato.timeZone = TimeZone.getTimeZone("UTC")
        return formato.format(calendar.time)
    }

    /**
     * No wrapping and two-digit padding: 615 gives "10:15:00" and 1500 gives "25:00:00".
     * Formatting uses the default locale.
     */
    fun obtenerHoraDesdeMinutos(minutosTotales: Int): String {
        // Calcular horas y minutos
        val horas = minutosTotales / 60
        val minutos = minutosTotales % 60
        val segundos = 0 // No se proporciona información de segundos

        // Formatear en el formato HH:MM:SS
        return String.format("%02d:%02d:%02d", horas, minutos, segundos)
    }

    /**
     * fecha_hora is [year, month 1–12, day, hour, minute, second] as built by
     * obtenerFechaHoraActual, and at least six items are required. Only hora_verano "1" enables
     * the check. archivoDST must be a JSON array of DstEntry, and the first entry whose ano equals
     * the year decides the result.
     */
    fun esHoraVerano(fecha_hora: List<Int>, hora_verano: String, archivoDST: String): Boolean {
        println("esHoraVerano")
        println(hora_verano)

        // Si hora_verano no es "1", devuelve false
        if (hora_verano == "1") {
            println("tieneHoraVerano")

            // 'fecha_hora' es una lista con [año, mes, día, hora, minuto, segundo]
            val gson = Gson()
            val data: List<DstEntry> = gson.fromJson(archivoDST, Array<DstEntry>::class.java)
                .toList()

            for (entry in data) {
                val ano = entry.ano
                // Entries for other years are skipped, and when no entry matches the year the loop
                // ends and false is returned.
                if (ano != null && fecha_hora[0] == ano.toInt()) {

                    println(fecha_hora[0])
                    println(entry.ano?.toInt())

                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                    // Parse y convierte las fechas 'ini' y 'fin' a milisegundos
                    val start = entry.ini?.let { dateFormat.parse(it)?.time } ?: continue
                    val end = entry.fin?.let { dateFormat.parse(it)?.time } ?: continue

                    // The month is converted back to Calendar's 0-based form. Milliseconds are not
                    // reset, so they come from the moment of the call.
                    val now = Calendar.getInstance().apply {
                        set(fecha_hora[0], fecha_hora[1] - 1, fecha_hora[2], fecha_hora[3], fecha_hora[4], fecha_hora[5])
                    }.timeInMillis

                    // Verifica si 'now' está dentro del rango de fechas asignado, considerando posibles desbordes
                    val isSummerTime:Boolean = when {
                        // The range excludes start itself: (start + 1) until end means start < now
                        // < end.
                        start < end -> now in (start + 1) until end  // Caso normal
                        // When the start is after the end, the summer period wraps over the year
                        // boundary. Any moment after start or before end counts.
                        start > end -> now > start || now < end  // Caso que cruza el año
                        else -> false // Si 'start' es igual a 'end', no es hora de verano
                    }

                    return isSummerTime
                }
            }
        }
        return false  // Devuelve false si hora_verano no es "1" o si no hay coincidencia en la lista
    }

    /**
     * Reads the device default time zone. Returns six numbers with a 1-based month, the form
     * esHoraVerano expects.
     */
    fun obtenerFechaHoraActual(): List<Int> {
        val calendar = Calendar.getInstance()

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1 // Meses empiezan desde 0
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY) // Formato 24 horas
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        // Retornar el array [año, mes, día, hora, minuto, segundo]
        return listOf(year, month, day, hour, minute, second)
    }

    /**
     * velocidad is read in miles per hour, the unit the factors convert from, and the result is an
     * integer string. Target "0" gives km/h (× 1.60934) unless unidad_vel_viento is "0", which
     * keeps the value. "1" gives ft/s or m/s depending on unidad_vel_viento, "2" gives knots and
     * "3" gives Beaufort force. Unknown targets behave like "0". Non-numeric input yields "0.0".
     */
    fun unidadVelocidad(velocidad: String, unidad_vel_viento: String, unidad_vel_viento2: String): String {
        println("unidadVelocidad:" + velocidad)
        println("unidadVelocidad:" + unidad_vel_viento)
        println("unidadVelocidad2:" + unidad_vel_viento2)
        var vel = velocidad
        when (unidad_vel_viento2) {
            "0" -> if (unidad_vel_viento != "0") {
                // Example: "10" becomes 16.09, rounded to "16".
                vel =
                        velocidad.toDoubleOrNull()?.let { (it * 1.60934).roundToInt().toString() } ?: "0.0"
            }
            "1" -> if (unidad_vel_viento == "0") {
                // With unidad_vel_viento "0" the target is ft/s: "10" × 1.4667 gives 14.67, shown
                // as "15". Otherwise it is m/s: "10" × 0.44704 gives "4".
                vel =
                        velocidad.toDoubleOrNull()?.let { (it * 1.466666667).roundToInt().toString() } ?: "0.0"
            } else {
                vel =
                        velocidad.toDoubleOrNull()?.let { (it * 0.44704).roundToInt().toString() } ?: "0.0"
            }
            "2" -> {
                // Knots apply whatever unidad_vel_viento says: "10" gives 8.69, shown as "9".
                vel =
                        velocidad.toDoubleOrNull()?.let {
                            (it * 0.86897624190065)
                                    .roundToInt()
                                    .toString()
                        } ?: "0.0"
            }
            "3" -> {
                // Beaufort uses fuerzaViento's mph bands, so "20" gives "5". The value is a force
                // number, not a speed.
                vel = velocidad.toDoubleOrNull()?.let { fuerzaViento(it, unidad_vel_viento2).toString() } ?: "0.0"
                println("caca:" + vel)
            }

            else ->
                    if (unidad_vel_viento != "0") {
                        vel =
                                velocidad.toDoubleOrNull()?.let {
                                    (it * 1.60934)
                                            .roundToInt()
                                            .toString()
                                } ?: "0.0"
                    }
        }

         println("vel:" + vel)
        return vel
    }

    /**
     * Appends the unit label for the same code pair unidadVelocidad used, so both must receive the
     * same codes. Target "0" labels mph or km/h, "1" labels ft/s or m/s, "2" labels knots, and
     * anything else, including "3", labels Beaufort. Each span starts at vel.length so the space
     * and unit render at half size.
     */
    fun textoVelocidad(vel: String, unidad_vel_viento: String, unidad_vel_viento2: String, context: Context): SpannableString {
        var velocidad_viento = SpannableString("")
        var textoV = vel
        when (unidad_vel_viento2) {
            "0" -> if (unidad_vel_viento == "0") {
                textoV = vel + " " + context.getString(
                    R.string.unidades_viento_mp_h
                )
                val spannableText_v = SpannableString(textoV)
                spannableText_v.setSpan(
                    // Ajustar el tamaño (0.5 es 50% del tamaño original)
                    RelativeSizeSpan(0.5F),
                    vel.length,
                    textoV.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                velocidad_viento = spannableText_v
            } else {
                textoV = vel + " " + context.getString(
                    R.string.unidades_viento_km_h
                )
                val spannableText_v = SpannableString(textoV)
                spannableText_v.setSpan(
                    // Ajustar el tamaño (0.5 es 50% del tamaño original)
                    RelativeSizeSpan(0.5F),
                    vel.length,
                    textoV.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                velocidad_viento = spannableText_v
            }
            "1" -> if (unidad_vel_viento == "0") {
                textoV = vel + " " + context.getString(
                    R.string.unidades_viento_ft_s
                )
                val spannableText_v = SpannableString(textoV)
                spannableText_v.setSpan(
                    // Ajustar el tamaño (0.5 es 50% del tamaño original)
                    RelativeSizeSpan(0.5F),
                    vel.length,
                    textoV.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                velocidad_viento = spannableText_v
            } else {
                textoV = vel + " " + context.getString(
                    R.string.unidades_viento_m_s
                )
                val spannableText_v = SpannableString(textoV)
                spannableText_v.setSpan(
                    // Ajustar el tamaño (0.5 es 50% del tamaño original)
                    RelativeSizeSpan(0.5F),
                    vel.length,
                    textoV.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                velocidad_viento = spannableText_v
            }
            "2" -> {
                textoV = vel + " " + context.getString(
                    R.string.unidades_viento_knots
                )
                val spannableText_v = SpannableString(textoV)
                spannableText_v.setSpan(
                    // Ajustar el tamaño (0.5 es 50% del tamaño original)
                    RelativeSizeSpan(0.5F),
                    vel.length,
                    textoV.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                velocidad_viento = spannableText_v
            }
            else -> {
                textoV = vel + " " + context.getString(
                    R.string.unidades_viento_beaufort
                )
                val spannableText_v = SpannableString(textoV)
                spannableText_v.setSpan(
                    // Ajustar el tamaño (0.5 es 50% del tamaño original)
                    RelativeSizeSpan(0.5F),
                    vel.length,
                    textoV.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                velocidad_viento = spannableText_v
            }
        }
        return velocidad_viento
    }

    /**
     * "pt-BR" gives Locale("pt", "BR") and "es" gives Locale("es"). Only the first two
     * dash-separated parts are used. Locale.setDefault changes the whole process, including the
     * String.format calls without an explicit locale elsewhere in this object. Only the returned
     * context resolves strings in the new language; the passed context keeps its configuration.
     */
    fun updateLocale(context: Context, language: String): Context {
        println("updateLocale")
        val locale: Locale
        if (language.contains("-")) {
            val parts = language.split("-")
            locale = Locale(
                parts[0].lowercase(Locale.ROOT),
                parts[1].uppercase(Locale.ROOT)
            )
        } else {
            locale = Locale(language.lowercase(Locale.ROOT))
        }
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)

        return context.createConfigurationContext(config)
    }

    /**
     * The thresholds are the Beaufort bands in miles per hour: 20 → 5, and 73 or more → 12.
     */
    fun fuerzaViento(velocidad: Double, unidad: String): Int {
        // Bands are half-open, so a value exactly on a threshold goes up: 4 gives 2 while 3.9
        // gives 1. Negative speeds give 0. The unidad argument does not affect the bands.
        return when {
            velocidad < 1 -> 0 // Mph < 1
            velocidad < 4 -> 1 // 1 ≤ Mph < 4
            velocidad < 8 -> 2 // 4 ≤ Mph < 8
            velocidad < 13 -> 3 // 8 ≤ Mph < 13
            velocidad < 19 -> 4 // 13 ≤ Mph < 19
            velocidad < 25 -> 5 // 19 ≤ Mph < 25
            velocidad < 32 -> 6 // 25 ≤ Mph < 32
            velocidad < 39 -> 7 // 32 ≤ Mph < 39
            velocidad < 47 -> 8 // 39 ≤ Mph < 47
            velocidad < 55 -> 9 // 47 ≤ Mph < 55
            velocidad < 64 -> 10 // 55 ≤ Mph < 64
            velocidad < 73 -> 11 // 64 ≤ Mph < 73
            else -> 12 // Mph ≥ 73
        }
    }
}
