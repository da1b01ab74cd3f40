/*
 * Checks that the land-weather and sun widgets show values taken from the replies the test itself
 * reads through Phone. Before each test WorkManager is started and one station is saved. Most
 * tests then draw a widget with Phone.dakarWidget and compare its texts and drawables with values
 * computed here from Phone.tideDay and Phone.weatherDay at the current UTC hour. The others call a
 * FuncionesWidN.UsarJsonWidN function directly with handmade JSON. They then read what it stored
 * in the WidgetPrefs preferences, under keys that end in the widget id given as the last argument.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalTime
import java.time.ZoneOffset

/** Widgets of sun and weather on land (2, 5, 9, 10, 12, 14, 20, 21, 24) draw the weather reply. */
@RunWith(RobolectricTestRunner::class)
class SunWeatherWidgetsTest {
    private val context = Phone.context
    /**
     * UTC hour 0 to 23, read anew at each use; it indexes the 24 hourly entries of a day.
     */
    private val hour get() = LocalTime.now(ZoneOffset.UTC).hour

    @Before
    fun phone() {
        Phone.startWorkManager()
        Phone.saveStations("sn00001")
    }

    /**
     * The hourly entry for the current UTC hour, e.g. entry 14 at 14:xx UTC.
     */
    private fun now(key: String = "data"): JSONObject = Phone.weatherDay(key).getJSONArray("hourly").getJSONObject(hour)

    /** The next six hours of the land forecast, crossing into tomorrow after 18 h. */
    private fun nextSix(): List<Pair<Int, JSONObject>> = (1..6).map { k ->
        val h = hour + k
        (h % 24) to Phone.weatherDay("data", (h / 24).toLong()).getJSONArray("hourly").getJSONObject(h % 24)
    }

    private fun drawable(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Night icons carry a night_ prefix; getIdentifier returns 0 for an unknown code, and the
     * check then expects ic_weather_100.
     */
    private fun weatherIcon(code: String, night: Boolean) =
        context.resources.getIdentifier(if (night) "ic_weather_night_$code" else "ic_weather_$code", "drawable", context.packageName)
            .let { if (it == 0) R.drawable.ic_weather_100 else it }

    @Test
    fun sunEventsShowTheNextEventAndTheOneAfterIt() {
        val view = Phone.dakarWidget(2)
        val day = Phone.tideDay()
        val events = listOf("amci" to "Dawn", "salida_sol" to "Sunrise", "puesta_sol" to "Sunset", "atcf" to "Dusk")
        // Index of the first of the four events still ahead of the current minute, or -1 once dusk
        // has passed.
        val next = events.indexOfFirst { day.getInt(it.first) > Phone.minuteNow }
        // With every event passed, the widget is expected to show tomorrow's dawn.
        val (time, label) = if (next < 0) Phone.tomorrowTides().getInt("amci") to "Dawn" else day.getInt(events[next].first) to events[next].second
        // The second time is the event after the next one; after dusk, or with next = 3, it is
        // siguiente_sol instead, e.g. next = 1 (Sunrise) expects the sunset.
        val after = if (next in 0..2) day.getInt(events[next + 1].first) else day.getInt("siguiente_sol")
        assertEquals(label, Phone.text(view, R.id.wid2Date))
        assertEquals(Phone.hhmm(time) + " h", Phone.text(view, R.id.wid2Hour))
        assertEquals(Phone.hhmm(after) + " h", Phone.text(view, R.id.wid2DateFooter2))
    }

    @Test
    fun beforeSunriseTheEventAfterItIsTheSunset() {
        val now = Phone.minuteNow
        // Dawn lies 100 minutes before now and sunrise 100 after, so sunrise is the next event and
        // the sunset the one after it.
        val month = """{"dias":[{"dia":"${Phone.today}","amci":"${now - 100}","salida_sol":"${now + 100}",
            "puesta_sol":"${now + 200}","atcf":"${now + 300}","siguiente_sol":"${now + 400}"}]}"""
        FuncionesWid2.UsarJsonWid2("sn00001", "Dakar", "1", "0", "0", 0, month, "{}", context, 7)
        val prefs = context.getSharedPreferences("WidgetPrefs", 0)
        // Stored values are raw minute counts, under the key name followed by the widget id 7.
        assertEquals("${now + 100}", prefs.getString("wid2Hour7", null))
        assertEquals("${now + 200}", prefs.getString("wid2DateFooter27", null))
    }

    @Test
    fun barometerShowsThePressureOfTheHour() {
        val view = Phone.dakarWidget(5)
        assertEquals(now().getString("pressure") + " hPa", Phone.text(view, R.id.wid5Barometer))
    }

    @Test
    fun weatherShowsTheTemperatureInCelsiusAndTheRainIconWhenRainIsLikely() {
        // Makes rain likely at the current hour, so the rain icon below must be the precipitation
        // one.
        Phone.rainNow(hour)
        val view = Phone.dakarWidget(9)
        val hourly = now()
        assertEquals("${Phone.celsius(hourly.getString("tempF"))}°", Phone.text(view, R.id.wid9Meter))
        assertEquals(Funciones.obtenerEstadoTiempo(hourly.getString("weatherCode"), context), Phone.text(view, R.id.wid9Description))
        assertEquals(R.drawable.ic_weather_precipitacion_1, drawable(view, R.id.wid9RainIco))
        val day = Phone.tideDay()
        // Night runs from sunset, inclusive, until sunrise, judged on the current minute.
        val night = Phone.minuteNow < day.getInt("salida_sol") || Phone.minuteNow >= day.getInt("puesta_sol")
        assertEquals(weatherIcon(hourly.getString("weatherCode"), night), drawable(view, R.id.wid9DateIco))
    }

    @Test
    fun humidityShowsThePercentAndItsComfort() {
        val view = Phone.dakarWidget(10)
        val humidity = now().getInt("humidity")
        assertEquals("$humidity%", Phone.text(view, R.id.wid10Humedad))
        // Below 30 is Dry, 30 to 60 inclusive is Comfortable, above 60 is Humid; e.g. 60 gives
        // Comfortable.
        assertEquals(if (humidity < 30) "Dry" else if (humidity <= 60) "Comfortable" else "Humid", Phone.text(view, R.id.wid10Description))
    }

    @Test
    fun airQualityShowsTheIndexState() {
        val view = Phone.dakarWidget(12)
        val index = now().getJSONObject("air_quality").getInt("us-epa-index")
        // The index runs from 1 to 6 and picks list[index - 1], e.g. 3 gives Moderate.
        assertEquals(listOf("Good", "Fair", "Moderate", "Poor", "Very poor", "Hazardous")[index - 1], Phone.text(view, R.id.wid12Description))
    }

    @Test
    fun sunTimesListTheDaysTwilightsInTheDarkTheme() {
        Phone.setConfig("theme", "1")
        val view = Phone.dakarWidget(14)
        val day = Phone.tideDay()
        // The alpha byte is masked off, so only the RGB of the dark theme's text colour is
        // compared.
        val dark = context.getColor(R.color.textColor3Dark) and 0xFFFFFF
        listOf(R.id.time1 to "amci", R.id.time2 to "salida_sol", R.id.time3 to "puesta_sol", R.id.time4 to "atcf").forEach { (id, key) ->
            assertEquals(Phone.hhmm(day.getInt(key)) + " h", Phone.text(view, id))
            assertEquals(dark, view.findViewById<TextView>(id).currentTextColor and 0xFFFFFF)
        }
    }

    @Test
    fun barometerOverSixHoursShowsThePressureInEitherUnit() {
        Phone.setConfig("unidad_altura", "0")
        val inches = Phone.dakarWidget(20)
        val hPa = now().getInt("pressure")
        val shown = Phone.text(inches, R.id.wid20PresionActual)
        assertTrue(shown, shown.endsWith(" inHg"))
        // 0.02953 inHg per hPa; 1013 hPa gives 29.91389, and the 0.006 tolerance allows a value
        // shown with two decimals.
        assertEquals(hPa * 0.02953, shown.removeSuffix(" inHg").toDouble(), 0.006)
        Phone.setConfig("unidad_altura", "1")
        // A second widget with its own id, so the hPa drawing does not reuse the first widget's
        // stored state.
        val hectopascals = Phone.dakarWidget(20, id = 220)
        // The expected text has two spaces before hPa.
        assertEquals("$hPa  hPa", Phone.text(hectopascals, R.id.wid20PresionActual))
        val times = listOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4, R.id.time5, R.id.time6)
        val values = listOf(R.id.velocidad1, R.id.velocidad2, R.id.velocidad3, R.id.velocidad4, R.id.velocidad5, R.id.velocidad6)
        nextSix().forEachIndexed { k, (h, hourly) ->
            assertEquals("$h h", Phone.text(hectopascals, times[k]))
            assertEquals(hourly.getString("pressure"), Phone.text(hectopascals, values[k]))
        }
    }

    @Test
    fun weatherOverSixHoursShowsEachHoursTemperatureAndDayOrNightIcon() {
        Phone.setConfig("formato_hora", "0")
        val view = Phone.dakarWidget(21)
        val day = Phone.tideDay()
        val temps = listOf(R.id.temperatura1, R.id.temperatura2, R.id.temperatura3, R.id.temperatura4, R.id.temperatura5, R.id.temperatura6)
        val icons = listOf(R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6)
        nextSix().forEachIndexed { k, (h, hourly) ->
            assertEquals("${Phone.celsius(hourly.getString("tempF"))}°", Phone.text(view, temps[k]))
            // An hour counts as night if it starts before sunrise or at or after sunset, since h *
            // 60 + 1 > sunset means h * 60 >= sunset.
            val night = h * 60 < day.getInt("salida_sol") || h * 60 + 1 > day.getInt("puesta_sol")
            assertEquals("hour $h", weatherIcon(hourly.getString("weatherCode"), night), drawable(view, icons[k]))
        }
    }

    @Test
    fun weatherAtFourHoursShowsTheirTemperatures() {
        val view = Phone.dakarWidget(24)
        val hourly = Phone.weatherDay("data").getJSONArray("hourly")
        // Today's hours 8, 15, 20 and 23, in that order on the four temperature rows.
        listOf(R.id.temperatura1 to 8, R.id.temperatura2 to 15, R.id.temperatura3 to 20, R.id.temperatura4 to 23).forEach { (id, h) ->
            assertEquals("${Phone.celsius(hourly.getJSONObject(h).getString("tempF"))}°", Phone.text(view, id))
        }
    }

    @Test
    fun humidityIsTheStationsDaysWhereItsDateDiffersFromTheDevices() {
        // The offset pushes the station's date off the device's: at 14 h UTC, +13 lands in
        // tomorrow; at 5 h UTC, -13 lands in yesterday.
        val utc = if (hour >= 12) 13 else -13
        val reply = Phone.weatherReply()
        // The first day is copied through its string, so each parsed copy below is edited on its
        // own.
        val first = reply.getJSONObject("data").getJSONArray("weather").getJSONObject(0).toString()
        val days = JSONArray()
        // Today's day holds humidity 11 in every hour and the station's date holds 77, so the
        // stored 77 shows the station's date was used.
        for ((date, humidity) in listOf(Phone.today to "11", Phone.dateAt(utc) to "77")) {
            val day = JSONObject(first).put("date", date)
            for (h in 0 until 24) day.getJSONArray("hourly").getJSONObject(h).put("humidity", humidity)
            days.put(day)
        }
        reply.getJSONObject("data").put("weather", days)
        FuncionesWid10.UsarJsonWid10("sn00001", "Dakar", "1", "0", "0", utc, reply.toString(), context,
            AppWidgetManager.getInstance(context), 8)
        assertEquals("77", context.getSharedPreferences("WidgetPrefs", 0).getString("wid10Humedad8", null))
    }
}
