/*
 * Checks that TalrotraDbHelper's GetJsonInfo, GetJsonMareas and GetJsonTiempo ask Phone.server for
 * a reply only when their table holds none or an expired one, store what comes back, and return
 * the stored copy after that. Each test reads the server's served counter before and after its
 * calls, so a rise of one means exactly one request was made. rows() checks that repeated calls
 * keep a single stored row. storeJson() backdates the stored reply to force an expiry, and
 * offline() then shows that an expired reply is handed back instead of refetched.
 */
package com.talrotra.app

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Station info, tides and weather: fetched once from the server, then reused until they expire. */
@RunWith(RobolectricTestRunner::class)
class CachedDataTest {
    private val context = Phone.context
    /**
     * A getter, not a stored value: each read returns the count at that moment, which the before
     * and after comparisons rely on.
     */
    private val served get() = Phone.server.served.get()
    /**
     * Calendar.MONTH counts from 0, hence the +1: in March it is 2, giving "3".
     */
    private val month = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
    private val year = Calendar.getInstance().get(Calendar.YEAR).toString()

    /**
     * Runs before each test. saveStations touches Phone.server first, so the server is running and
     * the app points at it before any fetch.
     */
    @Before
    fun database() = Phone.saveStations("es39001")

    private fun rows(table: String): Int {
        val db = TalrotraDbHelper(context).readableDatabase
        // The table name goes straight into the SQL. use closes the cursor, and COUNT(*) always
        // yields one row, so moveToFirst succeeds.
        return db.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }
    }

    private fun storeJson(table: String, json: JSONObject) {
        val db = TalrotraDbHelper(context).writableDatabase
        // No where clause, so every row's json is replaced. With the single stored row, this swaps
        // in the edited reply.
        db.update(table, ContentValues().apply { put("json", json.toString()) }, null, null)
        db.close()
    }

    private fun offline() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both the default network and the active network info report nothing, so the phone looks
        // offline to either kind of check.
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
    }

    @Test
    fun stationInfoIsFetchedOnceAndKept() {
        val before = served
        val info = JSONObject(TalrotraDbHelper.GetJsonInfo("es39001", context)!!)
        assertEquals("1", info.getString("code"))
        assertEquals("60", info.getString("utc_offset"))
        assertEquals(1, rows("tinfo"))
        // The second call gives the same JSON while served rises by only one, so it was read from
        // tinfo.
        assertEquals(info.toString(), JSONObject(TalrotraDbHelper.GetJsonInfo("es39001", context)!!).toString())
        assertEquals(before + 1, served)
    }

    @Test
    fun aStationTheServerDoesNotKnowIsAnsweredAndStoredWithoutCode1() {
        val info = JSONObject(TalrotraDbHelper.GetJsonInfo("zz00000", context)!!)
        // Even a reply without code "1" is stored: asking again makes no request.
        assertNotEquals("1", info.optString("code"))
        val before = served
        TalrotraDbHelper.GetJsonInfo("zz00000", context)
        assertEquals(before, served)
    }

    @Test
    fun tideMonthIsReusedUntilItExpiresThenFetchedWhenOnline() {
        val before = served
        val json = JSONObject(TalrotraDbHelper.GetJsonMareas("es39001", month, year, context)!!)
        assertTrue(json.getJSONArray("dias").length() >= 28)
        TalrotraDbHelper.GetJsonMareas("es39001", month, year, context)
        assertEquals(before + 1, served)
        assertEquals(1, rows("tmareas"))

        // A past fecha_caducidad marks the month as expired. The next call must fetch again
        // (before + 2) and store a reply with a new date.
        storeJson("tmareas", json.put("fecha_caducidad", "2000-01-01"))
        val fresh = JSONObject(TalrotraDbHelper.GetJsonMareas("es39001", month, year, context)!!)
        assertEquals(before + 2, served)
        assertNotEquals("2000-01-01", fresh.getString("fecha_caducidad"))

        storeJson("tmareas", fresh.put("fecha_caducidad", "2000-01-01"))
        // Expired again but offline: the old copy comes back with its 2000-01-01 date, and the
        // count stays at before + 2.
        offline()
        val kept = JSONObject(TalrotraDbHelper.GetJsonMareas("es39001", month, year, context)!!)
        assertEquals("2000-01-01", kept.getString("fecha_caducidad"))
        assertEquals(before + 2, served)
    }

    @Test
    fun weatherIsReusedUntilItExpiresThenFetchedWhenOnline() {
        val before = served
        val json = JSONObject(TalrotraDbHelper.GetJsonTiempo("es39001", "43.463", "-3.79", context)!!)
        assertEquals(24, json.getJSONObject("data").getJSONArray("weather").getJSONObject(0).getJSONArray("hourly").length())
        TalrotraDbHelper.GetJsonTiempo("es39001", "43.463", "-3.79", context)
        assertEquals(before + 1, served)
        assertEquals(1, rows("ttiempo"))

        // time_expires is in epoch seconds, as the later ×1000 comparison with currentTimeMillis
        // shows. A value of 100 is long past, which forces a refetch.
        storeJson("ttiempo", json.put("time_expires", 100))
        val fresh = JSONObject(TalrotraDbHelper.GetJsonTiempo("es39001", "43.463", "-3.79", context)!!)
        assertEquals(before + 2, served)
        assertTrue(fresh.getLong("time_expires") * 1000 > System.currentTimeMillis())

        storeJson("ttiempo", fresh.put("time_expires", 100))
        offline()
        assertEquals(100L, JSONObject(TalrotraDbHelper.GetJsonTiempo("es39001", "43.463", "-3.79", context)!!).getLong("time_expires"))
        assertEquals(before + 2, served)
    }
}
