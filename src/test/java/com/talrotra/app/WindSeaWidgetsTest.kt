/*
 * Checks the wind, swell and water-temperature widgets against the forecast Phone gives for
 * station sn00001. Each test renders a widget with Phone.dakarWidget, reads the same hour from
 * Phone.weatherDay, converts units and compares the shown text. The UTC hour indexes a day's 24
 * hourly entries, and the six-hour widgets step across midnight into the next day's list. Each
 * test ends by rendering the widget unpaid and asserting that the upgrade panel and lock show
 * while its data text stays empty. The last test feeds a one-day forecast straight into the
 * per-widget functions and checks which hourly slots they store.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalTime
import java.time.ZoneOffset
import kotlin.math.max
import kotlin.math.roundToInt

/** Widgets of wind and sea (6, 7, 8, 11, 17, 18, 19), all subscription widgets. */
@RunWith(RobolectricTestRunner::class)
class WindSeaWidgetsTest {
    private val context = Phone.context
    /**
     * The UTC hour, 0 to 23, is read again on each use and indexes the hourly arrays.
     */
    private val hour get() = LocalTime.now(ZoneOffset.UTC).hour

    @Before
    fun phone() {
        Phone.startWorkManager()
        Phone.saveStations("sn00001")
    }

    private fun now(key: String): JSONObject = Phone.weatherDay(key).getJSONArray("hourly").getJSONObject(hour)
    /**
     * Hour plus k picks the day offset and the index within it. At hour 21, k=3 gives day 1, index
     * 0, while k=1 gives day 0, index 22.
     */
    private fun nextSix(key: String): List<JSONObject> = (1..6).map { k ->
        Phone.weatherDay(key, ((hour + k) / 24).toLong()).getJSONArray("hourly").getJSONObject((hour + k) % 24)
    }
    /**
     * Miles per hour to km/h, rounded half up: "10" gives 16.0934, shown as 16.
     */
    private fun kmh(mph: String) = (mph.toDouble() * 1.60934).roundToInt()
    /**
     * Takes the number before the unit and accepts a decimal comma, so "3,9 ft" gives 3.9.
     */
    private fun number(text: String) = text.substringBefore(' ').replace(',', '.').toDouble()
    private val sixSlots = listOf(R.id.velocidad1, R.id.velocidad2, R.id.velocidad3, R.id.velocidad4, R.id.velocidad5, R.id.velocidad6)

    /** Unpaid, the widget shows the upgrade panel and lock and none of its data. */
    private fun assertLocked(n: Int, data: Int) {
        val view = Phone.dakarWidget(n, paid = false)
        // View ids are looked up by name, such as pro_layout6 or candado6, because they differ for
        // each widget number.
        fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)
        assertEquals(View.VISIBLE, view.findViewById<View>(id("pro_layout$n")).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(id("candado$n")).visibility)
        assertEquals("", Phone.text(view, data))
    }

    /**
     * The shown swell is the larger of the two heights: 1.1 and 1.2 give 1.2.
     */
    private fun swellMetres(hourly: JSONObject) = max(hourly.getDouble("sigHeight_m"), hourly.getDouble("swellHeight_m"))

    @Test
    fun swellShowsItsHeightInFeetAndMetresDirectionAndPeriod() {
        Phone.setConfig("unidad_altura", "0")
        val feet = Phone.dakarWidget(6)
        val hourly = now("data2")
        // A tolerance of 0.051 allows the one-decimal rounding of the display. For example, 1.2 m
        // is 3.937 ft, shown as 3.9.
        assertEquals(swellMetres(hourly) * 3.28084, number(Phone.text(feet, R.id.wid6Meter)), 0.051)
        assertEquals(" ft", Phone.text(feet, R.id.wid6Meter).substringAfterLast(' ').let { " $it" })
        assertEquals(hourly.getString("swellDir16Point"), Phone.text(feet, R.id.wid6DateFooter1))
        assertEquals(hourly.getString("swellPeriod_secs") + " s", Phone.text(feet, R.id.wid6DateFooter2))
        Phone.setConfig("unidad_altura", "1")
        // A second id keeps the metres render apart from the feet one.
        val metres = Phone.dakarWidget(6, id = 306)
        assertEquals(swellMetres(hourly), number(Phone.text(metres, R.id.wid6Meter)), 0.001)
        assertLocked(6, R.id.wid6Meter)
    }

    @Test
    fun windOnLandShowsTheSpeedInMphAndItsBeaufortBars() {
        Phone.setConfig("unidad_altura", "0")
        val view = Phone.dakarWidget(7)
        val mph = now("data").getString("windspeedMiles")
        assertEquals("$mph mph", Phone.text(view, R.id.wid7Meter))
        // The "0" argument is passed as shown. The force must equal the number of bars not drawn
        // with tide22.
        val force = Funciones.fuerzaViento(mph.toDouble(), "0")
        val lit = (1..12).count {
            val bar = view.findViewById<ImageView>(context.resources.getIdentifier("wid7bar$it", "id", context.packageName))
            shadowOf(bar.drawable).createdFromResId != R.drawable.tide22
        }
        assertEquals(force, lit)
        assertLocked(7, R.id.wid7Meter)
    }

    @Test
    fun windAtSeaShowsTheSpeedInKmh() {
        val view = Phone.dakarWidget(8)
        assertEquals("${kmh(now("data2").getString("windspeedMiles"))} km/h", Phone.text(view, R.id.wid8Meter))
        assertLocked(8, R.id.wid8Meter)
    }

    @Test
    fun waterTemperatureShowsTheHoursWaterInCelsius() {
        val view = Phone.dakarWidget(11)
        // The sea list's water temperature in °F, converted by Phone.celsius, followed by a degree
        // sign.
        assertEquals("${Phone.celsius(now("data2").getString("waterTemp_F"))}°", Phone.text(view, R.id.wid11Temp))
        assertLocked(11, R.id.wid11Temp)
    }

    @Test
    fun windOnLandOverSixHoursShowsEachHoursSpeed() {
        val view = Phone.dakarWidget(17)
        nextSix("data").forEachIndexed { k, hourly ->
            assertEquals(kmh(hourly.getString("windspeedMiles")).toString(), Phone.text(view, sixSlots[k]))
        }
        assertLocked(17, R.id.velocidad1)
    }

    @Test
    fun windAtSeaOverSixHoursShowsEachHoursSpeed() {
        val view = Phone.dakarWidget(18)
        nextSix("data2").forEachIndexed { k, hourly ->
            assertEquals(kmh(hourly.getString("windspeedMiles")).toString(), Phone.text(view, sixSlots[k]))
        }
        assertLocked(18, R.id.velocidad1)
    }

    @Test
    fun swellOverSixHoursShowsEachHoursHeightInTheHeightUnit() {
        Phone.setConfig("unidad_altura", "0")
        val feet = Phone.dakarWidget(19)
        assertEquals(swellMetres(now("data2")) * 3.28084, number(Phone.text(feet, R.id.wid19VelocidadActual)), 0.051)
        nextSix("data2").forEachIndexed { k, hourly ->
            assertEquals(swellMetres(hourly) * 3.28084, number(Phone.text(feet, sixSlots[k])), 0.051)
        }
        Phone.setConfig("unidad_altura", "1")
        val metres = Phone.dakarWidget(19, id = 319)
        assertEquals(swellMetres(now("data2")), number(Phone.text(metres, R.id.wid19VelocidadActual)), 0.051)
        assertLocked(19, R.id.wid19VelocidadActual)
    }

    @Test
    fun sixHourWidgetsOnTheForecastsLastDayLeaveTheHoursAfterMidnightEmpty() {
        val utc = Phone.eveningOffset
        val reply = Phone.weatherReply()
        for (key in listOf("data", "data2")) {
            // Only the first day of each list is kept, dated at the evening offset's date, so the
            // forecast ends at that day's midnight.
            val day = reply.getJSONObject(key).getJSONArray("weather").getJSONObject(0).put("date", Phone.dateAt(utc))
            reply.getJSONObject(key).put("weather", JSONArray().put(day))
        }
        val json = reply.toString()
        val manager = AppWidgetManager.getInstance(context)
        val prefs = context.getSharedPreferences("WidgetPrefs", 0)
        // The widget functions are called directly with widget id 8, bypassing any placed widget.
        FuncionesWid17.UsarJsonWid17("sn00001", "Dakar", "1", "0", "0", "0", utc, json, context, manager, 8)
        FuncionesWid18.UsarJsonWid18("sn00001", "Dakar", "1", "0", "0", "0", utc, json, context, manager, 8)
        FuncionesWid19.UsarJsonWid19("sn00001", "Dakar", "1", "0", "0", utc, json, context, manager, 8)
        FuncionesWid20.UsarJsonWid20("sn00001", "Dakar", "1", "0", "0", utc, json, context, manager, 8)
        FuncionesWid21.UsarJsonWid21("sn00001", "Dakar", "1", "0", "0", utc, null, json, context, manager, 8)
        // The first slot is 21 h of the day; the sixth, 2 h, falls on the day the list lacks.
        for (key in listOf("wid17Velocidad_", "wid18Velocidad_", "wid20Presion_", "wid21IcoTiempo_")) {
            // Each key is the prefix, the slot number, then widget id 8, so 18 is slot one and 68
            // is slot six.
            assertNotNull(key, prefs.getString("${key}18", null))
            assertEquals(key, null, prefs.getString("${key}68", null))
        }
        // Widget 19 stores "0.0" for the missing hour instead of leaving the slot unset.
        assertEquals("0.0", prefs.getString("wid19Velocidad_68", null))
    }
}
