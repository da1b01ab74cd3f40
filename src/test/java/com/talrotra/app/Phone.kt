package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.TidesServer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import kotlin.math.roundToInt

/** What the tests need of the phone: the stand-in server, saved stations, placed widgets. */
object Phone {
    /** One stand-in server on a free loopback port for the whole run; the app is pointed at it. */
    val server: TidesServer by lazy {
        TidesServer(0).also {
            it.start()
            System.setProperty("talrotra.server", it.url())
        }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Saves stand-in stations in tfavoritos, as the app's web part does. */
    fun saveStations(vararg ids: String) {
        server
        val db = TalrotraDbHelper(context).writableDatabase
        for (id in ids) {
            db.insert("tfavoritos", null, ContentValues().apply {
                put("id_pais", id.substring(0, 2))
                put("id_estacion", id.substring(2))
                put("nombre_estacion", TidesServer.STATIONS[id]!!.name())
            })
        }
        db.close()
    }

    /** Sets a tconfig column; a test alone sets s_activa to "1" (paid). */
    fun setConfig(column: String, value: String) {
        val db = TalrotraDbHelper(context).writableDatabase
        db.update("tconfig", ContentValues().apply { put(column, value) }, null, null)
        db.close()
    }

    /**
     * Places widget kind n as a home screen does: binds a new id to WidNProvider and has it draw
     * (its onUpdate; Robolectric would hand an APPWIDGET_UPDATE broadcast to every provider).
     */
    fun placeWidget(n: Int, id: Int = 100 + n): Int {
        val info = AppWidgetProviderInfo()
        info.provider = ComponentName(context, "com.talrotra.app.Wid${n}Provider")
        info.initialLayout = context.resources.getIdentifier("wid${n}_layout", "layout", context.packageName)
        val manager = AppWidgetManager.getInstance(context)
        // Each update gets a new view, handed out whole: the providers draw off the test's thread.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
        shadowOf(manager).addBoundWidget(id, info)
        (Class.forName(info.provider.className).getDeclaredConstructor().newInstance() as AppWidgetProvider)
            .onUpdate(context, manager, intArrayOf(id))
        return id
    }

    /** Chooses the station at a position of WidConfig's list for a widget, and Accept. */
    fun chooseStation(widget: Int, position: Int = 0) {
        val screen = Robolectric.buildActivity(WidConfig::class.java,
            Intent(context, WidConfig::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get()
        shadowOf(screen.findViewById<ListView>(R.id.listViewConfiguracion)).performItemClick(position)
        screen.findViewById<Button>(R.id.botonAbrirEstacion).performClick()
    }

    /** The view the home screen shows for a widget, once a drawn one satisfies the check. */
    fun widgetView(id: Int, check: (View) -> Boolean = { true }): View {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = manager.getViewFor(id)
            if (view != null && check(view)) return view
            if (System.currentTimeMillis() > end) throw AssertionError("widget $id was not drawn")
            Thread.sleep(50)
        }
    }

    /**
     * A widget of kind n placed and given the stand-in's Dakar station (UTC, as the device clock;
     * saved first) through WidConfig, paid or not, once drawn.
     */
    fun dakarWidget(n: Int, paid: Boolean = true, id: Int = if (paid) 100 + n else 200 + n): View {
        setConfig("s_activa", if (paid) "1" else "0")
        // The tests read the hour's data after the widget drew it: not across a change of hour.
        while (LocalTime.now(ZoneOffset.UTC).let { it.minute == 59 && it.second >= 40 }) Thread.sleep(1_000)
        placeWidget(n, id)
        chooseStation(id)
        val zone = context.resources.getIdentifier("wid${n}Zone", "id", context.packageName)
        val pro = context.resources.getIdentifier("pro_layout$n", "id", context.packageName)
        return widgetView(id) {
            if (paid) it.findViewById<TextView>(zone).text.toString() == "Dakar" else it.findViewById<View>(pro).visibility == View.VISIBLE
        }
    }

    /** The stored reply of a table (tmareas, ttiempo) for the station. */
    fun reply(table: String): JSONObject = TalrotraDbHelper(context).readableDatabase
        .rawQuery("SELECT json FROM $table", null).use { it.moveToFirst(); JSONObject(it.getString(0)) }

    val today: String get() = LocalDate.now(ZoneOffset.UTC).toString()
    val minuteNow: Int get() = LocalTime.now(ZoneOffset.UTC).let { it.hour * 60 + it.minute }

    /** Today's entry of the tide month, or of the weather reply's data (land) or data2 (sea). */
    fun tideDay(): JSONObject = days(reply("tmareas").getJSONArray("dias"), "dia", today)
    fun weatherDay(key: String, offset: Long = 0): JSONObject =
        days(reply("ttiempo").getJSONObject(key).getJSONArray("weather"), "date", LocalDate.now(ZoneOffset.UTC).plusDays(offset).toString())
    private fun days(list: JSONArray, key: String, date: String): JSONObject =
        (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString(key) == date }

    /** The station's weather reply as the stand-in serves it. */
    fun weatherReply(): JSONObject = JSONObject(TalrotraDbHelper.GetJsonTiempo("sn00001", "14.67", "-17.43", context)!!)

    /** The date at a station offset of whole hours, as the widgets' clock shifts the UTC time. */
    fun dateAt(utc: Int): String = LocalDateTime.now(ZoneOffset.UTC).plusHours(utc.toLong()).toLocalDate().toString()

    /** A real offset (−12..+11 h) that puts the station's clock at 20 h now. */
    val eveningOffset: Int get() = (20 - LocalTime.now(ZoneOffset.UTC).hour + 36) % 24 - 12

    fun tomorrowTides(): JSONObject = days(reply("tmareas").getJSONArray("dias"), "dia", LocalDate.now(ZoneOffset.UTC).plusDays(1).toString())

    /** Stores the station's weather with rain likely at this hour, as a reply with rain would be. */
    fun rainNow(hour: Int) {
        val json = JSONObject(TalrotraDbHelper.GetJsonTiempo("sn00001", "14.67", "-17.43", context)!!)
        val weather = json.getJSONObject("data").getJSONArray("weather")
        for (i in 0 until weather.length()) if (weather.getJSONObject(i).getString("date") == today) {
            weather.getJSONObject(i).getJSONArray("hourly").getJSONObject(hour).put("chanceofrain", "70").put("precipMM", "0.0")
        }
        val db = TalrotraDbHelper(context).writableDatabase
        db.execSQL("UPDATE ttiempo SET json = ?", arrayOf(json.toString()))
        db.close()
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()
    fun hhmm(minutes: Int) = "%d:%02d".format(minutes / 60, minutes % 60)
    fun celsius(fahrenheit: String) = ((fahrenheit.toDouble() - 32) * 5 / 9).roundToInt()

    /** Starts WorkManager as the manifest's androidx.startup provider does on a phone. */
    fun startWorkManager() {
        setStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance")
        setStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance")
        setStatic("androidx.startup.AppInitializer", "sInstance")
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private fun setStatic(className: String, field: String) {
        Class.forName(className).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
