/*
 * Drives the configure screen that opens with a new widget's id, through open() and choose().
 * open() builds WidConfig with the widget id in its intent and runs it to resumed. choose() clicks
 * a station row and then Accept. The tests read the results through Robolectric shadows, the
 * request count of Phone.server, and row counts in the app's database tables. They cover accepting
 * a new station, reopening a configured widget, having no saved station, an unreachable server,
 * and Cancel.
 */
package com.talrotra.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Choosing a widget's station: the configure screen a new widget opens. */
@RunWith(RobolectricTestRunner::class)
class WidConfigTest {
    private val context = Phone.context

    @Before
    fun phone() = Phone.startWorkManager()

    /**
     * setup() runs create, start and resume, so the lists are filled by the time get() returns the
     * activity.
     */
    private fun open(widgetId: Int): ActivityController<WidConfig> =
        Robolectric.buildActivity(WidConfig::class.java,
            Intent(context, WidConfig::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup()

    private fun WidConfig.list(id: Int) = findViewById<ListView>(id)

    /**
     * The row is clicked first so that Accept acts on that station.
     */
    private fun WidConfig.choose(position: Int) {
        shadowOf(list(R.id.listViewConfiguracion)).performItemClick(position)
        findViewById<Button>(R.id.botonAbrirEstacion).performClick()
    }

    /**
     * Counts every row of the table; the name is placed into the SQL as it stands.
     */
    private fun rows(table: String) = TalrotraDbHelper(context).readableDatabase
        .rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun acceptFetchesTheChosenStationStoresItRedrawsTheWidgetAndEndsOk() {
        Phone.saveStations("es39001", "fr29001")
        val widget = Phone.placeWidget(3)
        val screen = open(widget).get()
        // A widget without a station hides the current-station list.
        assertEquals(View.GONE, screen.list(R.id.listViewEstacionActual).visibility)
        val stations = screen.list(R.id.listViewConfiguracion).adapter
        assertEquals(listOf("Santander", "Brest"), (0 until stations.count).map { (stations.getItem(it) as Estacion).nombreEstacion })

        val before = Phone.server.served.get()
        screen.choose(1)
        // Exactly two requests are expected for a new station, and one row each in tinfo and
        // tmareas.
        assertEquals(before + 2, Phone.server.served.get())   // station info and its tide month
        assertEquals(1, rows("tinfo"))
        assertEquals(1, rows("tmareas"))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The result must carry back the same widget id, or -1 is read when it is missing.
        assertEquals(widget, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Waits for the widget to be redrawn with the chosen station's name in its zone.
        Phone.widgetView(widget) { it.findViewById<TextView>(R.id.wid3Zone).text.toString() == "Brest" }

        // Opened again: its station is ticked, and Accept keeps it without fetching.
        val again = open(widget).get()
        val current = again.list(R.id.listViewEstacionActual)
        assertEquals(View.VISIBLE, current.visibility)
        assertEquals("Brest", current.adapter.getItem(0))
        assertEquals(View.VISIBLE, current.getChildAt(0).findViewById<ImageView>(R.id.imageViewTick).visibility)
        val served = Phone.server.served.get()
        again.findViewById<Button>(R.id.botonAbrirEstacion).performClick()
        assertTrue(again.isFinishing)
        // An unchanged request count shows that keeping the current station fetches nothing.
        assertEquals(served, Phone.server.served.get())
    }

    @Test
    fun aWindOnLandWidgetShowsItsCurrentStationWhenReopened() {
        Phone.saveStations("es39001", "pt11001")
        val widget = Phone.placeWidget(7)
        Phone.chooseStation(widget)
        val again = open(widget).get()
        assertEquals(View.VISIBLE, again.list(R.id.listViewEstacionActual).visibility)
        assertEquals("Santander", again.list(R.id.listViewEstacionActual).adapter.getItem(0))
        // Only one of the two saved stations is offered for this widget.
        assertEquals(1, again.list(R.id.listViewConfiguracion).adapter.count)
    }

    @Test
    fun withNoSavedStationOpenAppRecordsItAndStartsTheApp() {
        // Opening and closing the database creates it with no station saved.
        TalrotraDbHelper(context).writableDatabase.close()
        val screen = open(Phone.placeWidget(2)).get()
        assertEquals(View.GONE, screen.list(R.id.listViewConfiguracion).visibility)
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.botonAbrirEstacion).visibility)
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.botonCancelar).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.noEstaciones).visibility)

        screen.findViewById<Button>(R.id.botonAbrirApp).performClick()
        // Open App must leave the row "estaciones" in twidget before the main activity starts.
        val recorded = TalrotraDbHelper(context).readableDatabase.rawQuery("SELECT id FROM twidget", null)
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals("estaciones", recorded)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun acceptWhileTheServerCannotBeReachedLeavesTheScreenOpen() {
        Phone.saveStations("es39001")
        val screen = open(Phone.placeWidget(3)).get()
        val server = System.getProperty("talrotra.server")
        // Port 1 on the loopback address refuses the connection; the old address is restored in
        // finally so later tests reach the server again.
        System.setProperty("talrotra.server", "http://127.0.0.1:1/")
        try {
            screen.choose(0)
        } finally {
            System.setProperty("talrotra.server", server)
        }
        // A failed fetch must leave the screen open rather than finishing it.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun cancelEndsCanceled() {
        Phone.saveStations("es39001")
        val screen = open(Phone.placeWidget(5)).get()
        screen.findViewById<Button>(R.id.botonCancelar).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
