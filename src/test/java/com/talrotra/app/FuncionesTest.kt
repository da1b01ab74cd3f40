/*
 * Runs Funciones' conversions against the app's real resources under Robolectric. It covers
 * weather codes to condition text, minutes since midnight to 24- or 12-hour time with a suffix,
 * wind speed to Beaufort force, and summer time from a station's dst list. One test hands each
 * FuncionesWidN.UsarJsonWidN a null reply and checks that a stored widget preference is left as it
 * was.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the widgets rest on, through Funciones with the app's real resources. */
@RunWith(RobolectricTestRunner::class)
class FuncionesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun weatherCodeGivesItsConditionAndAnUnlistedCodeFallsBack() {
        assertEquals("Sunny", Funciones.obtenerEstadoTiempo("113", context))
        assertEquals("Moderate or heavy snow with thunder", Funciones.obtenerEstadoTiempo("395", context))
        // The two codes outside the listed ones fall back differently: one gives an empty string,
        // the other a fixed text.
        assertEquals("", Funciones.obtenerEstadoTiempo("100", context))
        assertEquals("Estado desconocido", Funciones.obtenerEstadoTiempo("999", context))
    }

    @Test
    fun minutesSinceMidnightFormatAs24And12HourTime() {
        // 785 minutes is 13 h 05. Format "1" gives 13:05 with the suffix "h", and format "0" gives
        // 1:05 pm. 30 minutes gives 12:30 am, so hour 0 shows as 12 in 12-hour time.
        assertEquals("13:05", Funciones.convertirMinutosAFormatoHora(785, "1"))
        assertEquals("h", Funciones.mostrarAMPM(785, "1"))
        assertEquals("1:05", Funciones.convertirMinutosAFormatoHora(785, "0"))
        assertEquals("pm", Funciones.mostrarAMPM(785, "0"))
        assertEquals("12:30", Funciones.convertirMinutosAFormatoHora(30, "0"))
        assertEquals("am", Funciones.mostrarAMPM(30, "0"))
    }

    @Test
    fun windForceFollowsTheBeaufortBands() {
        // With unit "0", 0.5 falls in force 0, 20 in force 5, 25 in force 6, and 80 reaches the
        // top force 12.
        assertEquals(0, Funciones.fuerzaViento(0.5, "0"))
        assertEquals(5, Funciones.fuerzaViento(20.0, "0"))
        assertEquals(6, Funciones.fuerzaViento(25.0, "0"))
        assertEquals(12, Funciones.fuerzaViento(80.0, "0"))
    }

    @Test
    fun beaufortOfASpeedThatIsNoNumberIsZero() {
        // With "3" as the last argument the speed comes back as a Beaufort force in text, "20"
        // giving "5". A "-" gives "0.0" instead of throwing.
        assertEquals("5", Funciones.unidadVelocidad("20", "0", "3"))
        assertEquals("0.0", Funciones.unidadVelocidad("-", "0", "3"))
    }

    @Test
    fun aFailedWeatherFetchKeepsTheWidgetsStoredValues() {
        val prefs = context.getSharedPreferences("WidgetPrefs", 0)
        // commit() writes synchronously, so the value is stored before the calls below run. Every
        // call gets a null reply and widget id 8, and the test passes only if none throws and
        // Wid9Zone8 still reads Dakar.
        prefs.edit().putString("Wid9Zone8", "Dakar").commit()
        val manager = AppWidgetManager.getInstance(context)
        FuncionesWid6.UsarJsonWid6("sn00001", "Dakar", "1", "0", "0", 0, null, context, manager, 8)
        FuncionesWid8.UsarJsonWid8("sn00001", "Dakar", "1", "0", "0", 0, null, context, manager, 8)
        FuncionesWid9.UsarJsonWid9("sn00001", "Dakar", "1", "0", "0", 0, null, null, context, manager, 8)
        FuncionesWid20.UsarJsonWid20("sn00001", "Dakar", "1", "0", "0", 0, null, context, manager, 8)
        FuncionesWid21.UsarJsonWid21("sn00001", "Dakar", "1", "0", "0", 0, null, null, context, manager, 8)
        FuncionesWid24.UsarJsonWid24("sn00001", "Dakar", "1", "0", "0", 0, null, context, manager, 8)
        assertEquals("Dakar", prefs.getString("Wid9Zone8", null))
    }

    @Test
    fun summerTimeComesFromTheStationsDstList() {
        val dst = """[{"ano":"2026","ini":"2026-03-29 02:00","fin":"2026-10-25 03:00"}]"""
        // Dates are lists of year, month, day, hour, minute and second. 1 July lies between ini
        // and fin and 1 December does not. A tiene_hora_verano of "0" turns summer time off even
        // inside the range.
        assertTrue(Funciones.esHoraVerano(listOf(2026, 7, 1, 12, 0, 0), "1", dst))
        assertFalse(Funciones.esHoraVerano(listOf(2026, 12, 1, 12, 0, 0), "1", dst))
        assertFalse(Funciones.esHoraVerano(listOf(2026, 7, 1, 12, 0, 0), "0", dst))
        // No entry for the year: no summer time.
        assertFalse(Funciones.esHoraVerano(listOf(2027, 7, 1, 12, 0, 0), "1", dst))
        // A southern station's summer wraps the year end.
        val sur = """[{"ano":"2026","ini":"2026-10-04 02:00","fin":"2026-04-05 03:00"}]"""
        // Here ini comes later in the year than fin, so summer time covers the dates outside
        // fin..ini: 15 January is inside it and 15 June is not.
        assertTrue(Funciones.esHoraVerano(listOf(2026, 1, 15, 12, 0, 0), "1", sur))
        assertFalse(Funciones.esHoraVerano(listOf(2026, 6, 15, 12, 0, 0), "1", sur))
    }
}
