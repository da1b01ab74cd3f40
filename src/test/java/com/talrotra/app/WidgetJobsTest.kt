/*
 * Drives the app's home-screen widgets under Robolectric. Each test places widgets through Phone,
 * taps their views or menu buttons, follows the intents they start and checks which activity opens
 * and whether the widget redraws. To check a redraw, a test overwrites the stored zone name in
 * WidgetPrefs after the first draw and then expects a view to show "Redrawn", which can only come
 * from a fresh draw. Scheduled refresh is checked through the unique work named update_widget_
 * plus the widget id. Removal is checked through that work's cancellation and the deletion of the
 * widget's stored keys.
 */
package com.talrotra.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The widget menu, the units screen, the widget's taps, the scheduled refresh and removal. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val context = Phone.context
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * WidgetPrefs keys are built as wid, type number, name, then widget id. For example, wid3Zone
     * with id 7 gives wid3Zone7.
     */
    private val prefs get() = context.getSharedPreferences("WidgetPrefs", 0)
    private val work get() = WorkManager.getInstance(context)

    /**
     * The work manager must be running before any widget is placed, because placing a widget
     * already queues its unique refresh work.
     */
    @Before
    fun phone() {
        Phone.startWorkManager()
        Phone.saveStations("es39001", "fr29001")
    }

    /** A moon widget with a station, whose stored name a redraw will then show. */
    private fun moonWidget(): Int {
        val id = Phone.placeWidget(3)
        Phone.chooseStation(id)
        // Waiting for the real name first makes sure the draw started by chooseStation has
        // finished. Only after that is the stored name overwritten, so a later "Redrawn" cannot
        // come from that first draw.
        Phone.widgetView(id) { it.findViewById<TextView>(R.id.wid3Zone).text.toString() == "Santander" }
        prefs.edit().putString("wid3Zone$id", "Redrawn").commit()
        return id
    }

    private fun redrawn(id: Int, zone: Int = R.id.wid3Zone) =
        Phone.widgetView(id) { it.findViewById<TextView>(zone).text.toString() == "Redrawn" }

    private fun tap(id: Int, view: Int) {
        Phone.widgetView(id).findViewById<View>(view).performClick()
        // Idling the main looper runs the click handlers and anything they post before the test
        // looks for started activities.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call removes and returns the oldest started intent. Calls must therefore match the
     * starts one for one and in order.
     */
    private fun started(): Intent = app.nextStartedActivity

    /**
     * setup takes the activity through create, start and resume, so its views and listeners are
     * ready to click.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * Polls every 50 ms and idles the main looper on each pass so callbacks can run. After 15 s it
     * returns the unfinished state, so the caller's assertEquals fails instead of hanging.
     */
    private fun waitFor(request: UUID): WorkInfo.State {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = work.getWorkInfoById(request).get().state
            if (state.isFinished || System.currentTimeMillis() > end) return state
            Thread.sleep(50)
        }
    }

    @Test
    fun widgetMenuNamesTheWidgetAndItsButtonsUpdateChangeStationOpenSettingsAndClose() {
        val id = moonWidget()
        tap(id, R.id.wid3Menu)
        val menuIntent = started()
        assertEquals(WidgetOptionsActivity::class.java.name, menuIntent.component!!.className)
        // A fresh activity from the same intent is opened for each button, so each click's started
        // intent and finishing state stay apart.
        val menu = open<WidgetOptionsActivity>(menuIntent)
        assertEquals("Moon", menu.findViewById<TextView>(R.id.widget_subtitle).text.toString())

        menu.findViewById<LinearLayout>(R.id.buttonAsignarEstacion).performClick()
        val config = started()
        assertEquals(WidConfig::class.java.name, config.component!!.className)
        assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        val settings = open<WidgetOptionsActivity>(menuIntent)
        settings.findViewById<LinearLayout>(R.id.buttonCambiarUnidades).performClick()
        val units = started()
        assertEquals(WidgetUnidadesActivity::class.java.name, units.component!!.className)
        assertEquals(id, units.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        val closing = open<WidgetOptionsActivity>(menuIntent)
        closing.findViewById<ImageButton>(R.id.close_button).performClick()
        assertTrue(closing.isFinishing)

        val updating = open<WidgetOptionsActivity>(menuIntent)
        updating.findViewById<LinearLayout>(R.id.buttonActualizarWidget).performClick()
        // The update button shows a toast, sends the user home and closes the menu; the widget
        // must then draw again from preferences.
        assertEquals("Updating widget…", ShadowToast.getTextOfLatestToast())
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME))
        assertTrue(updating.isFinishing)
        redrawn(id)

        // Opened for a widget that is no longer placed, it names none.
        val gone = open<WidgetOptionsActivity>(Intent(context, WidgetOptionsActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 999))
        // Id 999 was never placed, so there is no widget name to show.
        assertEquals("", gone.findViewById<TextView>(R.id.widget_subtitle).text.toString())
    }

    @Test
    fun aWidgetWhoseStationHasNoDataStillDrawsItsStationName() {
        // s_activa is set to 1 here, as in the paid half of the upgrade test.
        Phone.setConfig("s_activa", "1")
        for (n in listOf(2, 3, 4, 17, 18, 22)) {
            // Ids 402 to 422 are set explicitly so each type's keys can be written before placing.
            // For example, n=17 gives id 417 with keys wid17Zone417 and wid17Id417.
            val id = 400 + n
            prefs.edit().putString("wid${n}Zone$id", "Nowhere").putString("wid${n}Id$id", "xx00000").commit()
            Phone.placeWidget(n, id)
            // The zone view's R.id differs for each widget type, so it is looked up by its name,
            // wid<n>Zone.
            val zone = context.resources.getIdentifier("wid${n}Zone", "id", context.packageName)
            Phone.widgetView(id) { it.findViewById<TextView>(zone).text.toString() == "Nowhere" }
        }
    }

    @Test
    fun unitsScreenUpdatesTheWidgetAndChangesItsStation() {
        val id = moonWidget()
        val intent = Intent(context, WidgetUnidadesActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        open<WidgetUnidadesActivity>(intent).findViewById<LinearLayout>(R.id.buttonAsignarEstacion).performClick()
        assertEquals(WidConfig::class.java.name, started().component!!.className)

        val units = open<WidgetUnidadesActivity>(intent)
        assertEquals("Update now", units.findViewById<TextView>(R.id.buttonUpdate).text.toString())
        assertEquals("Change station", units.findViewById<TextView>(R.id.buttonStation).text.toString())
        units.findViewById<LinearLayout>(R.id.buttonActualizarWidget).performClick()
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME))
        assertTrue(units.isFinishing)
        redrawn(id)
    }

    @Test
    fun upgradeTapOpensTheAppUnpaidAndRefreshesTheWidgetPaid() {
        val id = Phone.placeWidget(13)
        Phone.chooseStation(id)
        prefs.edit().putString("wid13Zone$id", "Redrawn").commit()
        // While s_activa is unset, the upgrade panel opens MainActivity; after it is set to 1, the
        // same tap redraws the widget instead.
        tap(id, R.id.pro_layout13)
        assertEquals(MainActivity::class.java.name, started().component!!.className)

        Phone.setConfig("s_activa", "1")
        tap(id, R.id.pro_layout13)
        redrawn(id, R.id.wid13Zone)
    }

    @Test
    fun openAppTapOpensTheApp() {
        val id = Phone.placeWidget(5)
        Phone.chooseStation(id)
        tap(id, R.id.wid5AbrirApp)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun placedWidgetWaitsForTheNextHourAndEachRunRedrawsAndQueuesTheNext() {
        val id = Phone.placeWidget(5)
        // single fails if placing the widget queued no unique work or queued more than one.
        val queued = work.getWorkInfosForUniqueWork("update_widget_$id").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        // Room refuses the main thread.
        val spec = Executors.newSingleThreadExecutor().submit(Callable {
            // The spec is read straight from the work database to get its initialDelay.
            WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(queued.id.toString())!!
        }).get()
        val now = Calendar.getInstance()
        // Seconds are ignored, so the bound is slightly generous. At 14:25 it is (60-25)*60000 =
        // 2,100,000 ms.
        val untilHour = (60 - now.get(Calendar.MINUTE)) * 60_000L
        assertTrue(spec.initialDelay in 0..untilHour)

        Phone.chooseStation(id)
        Phone.widgetView(id) { it.findViewById<TextView>(R.id.wid5Zone).text.toString() == "Santander" }
        prefs.edit().putString("wid5Zone$id", "Redrawn").commit()
        // A one-off run with appWidgetId in its input data stands in for the hourly trigger.
        val run = OneTimeWorkRequestBuilder<WidUpdateWorker>()
            .setInputData(Data.Builder().putInt("appWidgetId", id).build()).build()
        work.enqueue(run)
        assertEquals(WorkInfo.State.SUCCEEDED, waitFor(run.id))
        redrawn(id, R.id.wid5Zone)
        // After the run, exactly one new request must wait under the same unique name, distinct
        // from the first, so each run has queued the next.
        val next = work.getWorkInfosForUniqueWork("update_widget_$id").get().filter { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(1, next.size)
        assertTrue(next[0].id != queued.id)
    }

    @Test
    fun workWithNoWidgetIdFailsAndLeavesNothingQueued() {
        // Built without input data, so the worker has no widget id.
        val run = OneTimeWorkRequestBuilder<WidUpdateWorker>().build()
        work.enqueue(run)
        assertEquals(WorkInfo.State.FAILED, waitFor(run.id))
        // The check uses the unique name for id -1 and expects no unfinished work under it.
        assertTrue(work.getWorkInfosForUniqueWork("update_widget_-1").get().none { !it.state.isFinished })
    }

    @Test
    fun removingAWidgetCancelsItsWorkAndRemovesItsValues() {
        val id = Phone.placeWidget(21)
        Phone.chooseStation(id)
        Phone.widgetView(id) { it.findViewById<TextView>(R.id.wid21Zone).text.toString() == "Santander" }
        // A stored wid21 value must exist before deletion, otherwise the empty check below would
        // prove nothing.
        assertTrue(prefs.contains("wid21IcoTiempo_1$id"))
        // The provider's onDeleted is called directly rather than through a broadcast.
        Wid21Provider().onDeleted(context, intArrayOf(id))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(work.getWorkInfosForUniqueWork("update_widget_$id").get().all { it.state == WorkInfo.State.CANCELLED })
        assertEquals(emptyList<String>(), prefs.all.keys.filter { it.startsWith("wid21") && it.endsWith("$id") })
    }
}
