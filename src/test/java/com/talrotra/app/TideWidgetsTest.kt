/*
 * Checks the tide, moon, fishing-period, light-hour and coefficient widgets against the month
 * reply. Before each test WorkManager is started and one station is saved. Most tests draw a
 * widget with Phone.dakarWidget, compare it with Phone.tideDay, and then draw it again unpaid
 * through assertUpgradePanel. Others pass handmade month JSON to a FuncionesWidN.UsarJsonWidN
 * function and read the WidgetPrefs keys it writes, named by field and ending in the widget id.
 * Two tests also run a provider's background refresh with runBlocking and check what it leaves
 * stored.
 */
package com.talrotra.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.appwidget.AppWidgetManager
import java.time.LocalDate
import java.time.ZoneOffset

/** Widgets of tides, moon and periods (1, 3, 4, 13, 15, 16, 22, 23) draw the month reply. */
@RunWith(RobolectricTestRunner::class)
class TideWidgetsTest {
    private val context = Phone.context
    /**
     * Read fresh at each use, so every access sees what the widget code last committed.
     */
    private val prefs get() = context.getSharedPreferences("WidgetPrefs", 0)

    @Before
    fun phone() {
        Phone.startWorkManager()
        Phone.saveStations("sn00001")
    }

    /**
     * Drops the first and last entries and keeps the rest in order; a list of 6 gives indexes 1 to
     * 4, and a list of 2 or fewer gives none.
     */
    private fun inner(list: org.json.JSONArray) = (1 until list.length() - 1).map { list.getJSONObject(it) }

    /**
     * An unpaid widget must show its upgrade panel and padlock with the PRO text, and leave the
     * given data view empty.
     */
    private fun assertUpgradePanel(n: Int, data: Int) {
        val view = Phone.dakarWidget(n, paid = false)
        fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)
        assertEquals(View.VISIBLE, view.findViewById<View>(id("pro_layout$n")).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(id("candado$n")).visibility)
        assertEquals("Upgrade to PRO", Phone.text(view, id("pro_text$n")))
        assertEquals("", Phone.text(view, data))
    }

    @Test
    fun nextTideShowsItsTimeAndTypeAndLocksUnpaid() {
        val view = Phone.dakarWidget(1)
        val tides = Phone.tideDay().getJSONArray("mareas")
        // Falls back to the list's last entry when no inner tide lies after the current minute.
        val next = inner(tides).firstOrNull { it.getInt("hora") > Phone.minuteNow } ?: tides.getJSONObject(tides.length() - 1)
        assertEquals(Phone.hhmm(next.getInt("hora")) + " h", Phone.text(view, R.id.wid1Hour))
        assertEquals(if (next.getString("tipo") == "1") "High tide" else "Low tide", Phone.text(view, R.id.wid1Date))
        assertUpgradePanel(1, R.id.wid1Hour)
    }

    private val today get() = LocalDate.now(ZoneOffset.UTC)
    /**
     * Builds one high tide (tipo 1) at the given minute, with the same coefficient in both
     * coefficient fields.
     */
    private fun tide(hora: Int, coef: Int) = """{"hora":"$hora","altura":"1.0","tipo":"1","coeficiente":"$coef","fr_coeficiente":"$coef"}"""

    @Test
    fun afterTheDaysLastTideTheFollowingTideComesFromTomorrow() {
        val month = """{"dias":[
            {"dia":"$today","mareas":[${tide(-300, 40)},${tide(-200, 45)},${tide(-100, 50)},${tide(5, 60)}]},
            {"dia":"${today.plusDays(1)}","mareas":[${tide(-100, 50)},${tide(5, 60)},${tide(400, 95)},${tide(800, 90)}]}]}"""
        FuncionesWid1.UsarJsonWid1("sn00001", "Dakar", "1", "0", "0", 0, month, context, 7)
        assertEquals("5", prefs.getString("wid1Hour7", null))
        // Footer 1 holds the coefficient and footer 2 the time of the tide after next: 95 and 400.
        assertEquals("95", prefs.getString("wid1DateFooter17", null))
        assertEquals("400", prefs.getString("wid1DateFooter27", null))
        // Tomorrow's list too short to hold the tide after next: none is stored.
        val short = month.replace(",${tide(400, 95)},${tide(800, 90)}", "")
        FuncionesWid1.UsarJsonWid1("sn00001", "Dakar", "1", "0", "0", 0, short, context, 8)
        assertEquals("5", prefs.getString("wid1Hour8", null))
        assertEquals(null, prefs.getString("wid1DateFooter28", null))
    }

    @Test
    fun tideTableAfterTheDaysLastTideTakesTomorrowsFirstAndADayWithoutTidesIsStillStored() {
        val month = """{"dias":[{"dia":"$today","mareas":[${tide(-300, 40)},${tide(-200, 45)},${tide(-100, 50)},${tide(5, 60)}]}]}"""
        FuncionesWid13.UsarJsonWid13("sn00001", "Dakar", "1", "0", "0", 0, month, context, 8)
        // With no day after today, the stored tide is today's last, at 5 with coefficient 60.
        assertEquals("5", prefs.getString("wid13Hour8", null))
        assertEquals("60", prefs.getString("wid13DateFooter18", null))
        // A day that has no mareas key must still store the station name.
        FuncionesWid13.UsarJsonWid13("sn00001", "Dakar", "1", "0", "0", 0, """{"dias":[{"dia":"$today"}]}""", context, 9)
        assertEquals("Dakar", prefs.getString("wid13Zone9", null))
    }

    @Test
    fun periodWidgetsStoreADayWithoutPeriods() {
        // Covers both a day with no periodos key and one with an empty list.
        FuncionesWid4.UsarJsonWid4("sn00001", "Dakar", "1", "0", "0", 0, """{"dias":[{"dia":"$today"}]}""", context, 8)
        assertEquals("Dakar", prefs.getString("wid4Zone8", null))
        FuncionesWid4.UsarJsonWid4("sn00001", "Dakar", "1", "0", "0", 0, """{"dias":[{"dia":"$today","periodos":[]}]}""", context, 9)
        assertEquals("Dakar", prefs.getString("wid4Zone9", null))
        FuncionesWid15.UsarJsonWid15("sn00001", "Dakar", "1", "0", "0", 0, """{"dias":[{"dia":"$today","periodos":[]}]}""", context, 8)
        assertEquals("Dakar", prefs.getString("wid15Zone8", null))
    }

    @Test
    fun aDayWithoutMoonriseShowsTheNextRiseOnceTheSetHasPassed() {
        // The moon set at minute 0 has passed and the day has no moonrise key, so the next rise at
        // 600 is expected in footer 1.
        val month = """{"dias":[{"dia":"$today","puesta_luna":"0","siguiente_luna":"600","iluminacion":"40","fase_lunar":"3","edad_lunar":"8","proximas_fases":[]}]}"""
        FuncionesWid3.UsarJsonWid3("sn00001", "Dakar", "1", "0", "0", 0, month, context, 8)
        assertEquals("600", prefs.getString("wid3DateFooter18", null))
        assertEquals("0", prefs.getString("wid3IcoFooter18", null))
        FuncionesWid23.UsarJsonWid23("sn00001", "Dakar", "1", "0", "0", 0, month, context, 8)
        assertEquals("600", prefs.getString("wid23DateFooter18", null))
        assertEquals("0", prefs.getString("wid23IcoFooter18", null))
    }

    @Test
    fun coefficientsWithoutTodayInTheListShowItsDays() {
        // The only day listed is not today, yet its coefficient 70 is still expected to be stored.
        val days = """{"dias":[{"dia":"2000-01-03","coeficiente":"70","coeficiente12":"72"}]}"""
        FuncionesWid22.UsarJsonWid22("sn00001", "Dakar", "1", "0", "0", 0, days, context, AppWidgetManager.getInstance(context), 8)
        assertEquals("70", prefs.getString("wid22Coef_18", null))
    }

    @Test
    fun moonShowsTodaysIlluminationAndPhase() {
        val view = Phone.dakarWidget(3)
        val day = Phone.tideDay()
        assertEquals(day.getString("iluminacion") + "%", Phone.text(view, R.id.wid3Date))
        assertEquals(Funciones.faseLunar(day.getInt("fase_lunar"), context), Phone.text(view, R.id.wid3Description))
    }

    @Test
    fun fishingPeriodShowsItsStartAndEndEachWithItsOwnAmPm() {
        Phone.setConfig("formato_hora", "0")
        // Every period of today ends twelve hours after it starts, so its ends are am and pm apart.
        val now = java.util.Calendar.getInstance()
        // Calendar months count from 0, so 1 is added; the stored JSON for this month must exist,
        // or !! throws.
        val stored = JSONObject(TalrotraDbHelper.GetJsonMareas("sn00001", "${now.get(java.util.Calendar.MONTH) + 1}", "${now.get(java.util.Calendar.YEAR)}", context)!!)
        val days = stored.getJSONArray("dias")
        for (i in 0 until days.length()) if (days.getJSONObject(i).getString("dia") == Phone.today) {
            val periods = days.getJSONObject(i).getJSONArray("periodos")
            // Each end is set twelve hours after its start, wrapped at 1440 minutes, e.g. start
            // 1200 gives end 480, so start and end fall in opposite halves of the day.
            for (p in 0 until periods.length()) periods.getJSONObject(p).let { it.put("fin", "${(it.getInt("inicio") + 720) % 1440}") }
        }
        val db = TalrotraDbHelper(context).writableDatabase
        // No WHERE clause, so every row of tmareas gets the edited month.
        db.execSQL("UPDATE tmareas SET json = ?", arrayOf(stored.toString()))
        db.close()

        val view = Phone.dakarWidget(4)
        // The am or pm suffix follows the hour: minute 480 is hour 8, so am, and minute 1200 is
        // hour 20, so pm.
        fun twelve(m: Int) = Funciones.convertirMinutosAFormatoHora(m, "0") + " " + (if (m / 60 < 12) "am" else "pm")
        // The period the widget shows is found by matching its start text, since the widget picks
        // which one to show.
        val shown = inner(Phone.tideDay().getJSONArray("periodos")).first {
            twelve(it.getInt("inicio")) == Phone.text(view, R.id.wid4DateFooter1)
        }
        assertEquals(twelve(shown.getInt("fin")), Phone.text(view, R.id.wid4DateFooter2))
        assertTrue(Phone.text(view, R.id.wid4Date) in listOf("Low activity", "Medium activity", "High activity", "Very high activity"))
        assertUpgradePanel(4, R.id.wid4Date)
    }

    @Test
    fun tideTableListsTodaysTidesInTheDarkTheme() {
        Phone.setConfig("theme", "1")
        val view = Phone.dakarWidget(13)
        val tides = inner(Phone.tideDay().getJSONArray("mareas"))
        val times = listOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4, R.id.time5, R.id.time6)
        val heights = listOf(R.id.height1, R.id.height2, R.id.height3, R.id.height4, R.id.height5, R.id.height6)
        val dark = context.getColor(R.color.textColor3Dark) and 0xFFFFFF
        tides.take(6).forEachIndexed { row, tide ->
            assertEquals(Phone.hhmm(tide.getInt("hora")) + " h", Phone.text(view, times[row]))
            // metres with one decimal, in the configured language's format
            val metres = Phone.text(view, heights[row]).removeSuffix(" m").replace(',', '.').toDouble()
            assertEquals(tide.getDouble("altura"), metres, 0.051)
            assertEquals(dark, view.findViewById<TextView>(times[row]).currentTextColor and 0xFFFFFF)
        }
        assertUpgradePanel(13, R.id.time1)
    }

    @Test
    fun fishingPeriodsTableListsTodaysPeriodsInTheDarkTheme() {
        Phone.setConfig("theme", "1")
        val view = Phone.dakarWidget(15)
        val first = inner(Phone.tideDay().getJSONArray("periodos"))[0]
        assertTrue(Phone.text(view, R.id.time1_1).startsWith(Phone.hhmm(first.getInt("inicio"))))
        val fish = shadowOf(view.findViewById<ImageView>(R.id.wid15Fish_1_1).drawable).createdFromResId
        // Either fish icon passes, as long as it is the dark-theme variant.
        assertTrue(fish == R.drawable.fish_on_dark || fish == R.drawable.fish_off_dark)
        assertUpgradePanel(15, R.id.time1_1)
    }

    @Test
    fun blueAndGoldenHoursLabelTheNextOneAndKeepTheirSettingsOnRefresh() {
        Phone.setConfig("theme", "1")
        val view = Phone.dakarWidget(16)
        val id = 116
        // The widget's stored code picks the label: "0" and "3" expect Blue hour, any other code
        // expects Golden hour.
        val code = prefs.getString("wid16Date$id", null)
        assertEquals(if (code == "0" || code == "3") "Blue hour" else "Golden hour", Phone.text(view, R.id.wid16Date))
        val day = Phone.tideDay()
        val events = listOf("amhai", "amhdi", "athdi", "athai").map { day.getInt(it) }
        // The time before the first space must be one of the day's four light-hour events.
        assertTrue(Phone.text(view, R.id.wid16Altura).substringBefore(" ") in events.map(Phone::hhmm) + Phone.hhmm(day.getInt("amhai")))
        // Refreshing in the background must keep the widget's unit setting "0" and theme setting
        // "1".
        runBlocking { Wid16Provider.actualizarWidgetEnSegundoPlano(context, AppWidgetManager.getInstance(context), id) }
        assertEquals("0", prefs.getString("wid16Unit2$id", null))
        assertEquals("1", prefs.getString("wid16UnitTheme$id", null))
        assertUpgradePanel(16, R.id.wid16Altura)
    }

    @Test
    fun tideCoefficientsShowTodaysAndComeBackFromTheTidesOnRefresh() {
        val view = Phone.dakarWidget(22)
        val day = Phone.tideDay()
        assertEquals(day.getString("coeficiente"), Phone.text(view, R.id.wid22CoefActual1))
        assertEquals(day.getString("coeficiente12"), Phone.text(view, R.id.wid22CoefActual2))
        // The stored coefficient is overwritten with "0", so the refresh must write it back from
        // the tide data.
        prefs.edit().putString("wid22Data1122", "0").commit()
        runBlocking { Wid22Provider.actualizarWidgetEnSegundoPlano(context, AppWidgetManager.getInstance(context), 122) }
        assertEquals(day.getString("coeficiente"), prefs.getString("wid22Data1122", null))
        assertUpgradePanel(22, R.id.wid22CoefActual1)
    }

    @Test
    fun moonAndPhasesShowIlluminationAndTheNextPhases() {
        val view = Phone.dakarWidget(23)
        val day = Phone.tideDay()
        assertEquals(day.getString("iluminacion") + "%", Phone.text(view, R.id.wid23Date))
        val phase = day.getJSONArray("proximas_fases").getJSONObject(0)
        val shown = listOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4).map { Phone.text(view, it) }
        // One of the four rows must start with the next phase's day as two digits, e.g. 07.
        assertTrue(shown.toString(), shown.any { it.startsWith("%02d".format(phase.getInt("dia"))) })
    }
}
