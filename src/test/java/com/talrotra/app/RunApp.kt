/*
 * Runs the whole app under Robolectric with native graphics and saves what a user would see. The
 * single test saves three stations and opens the launcher activity. Then, for each widget kind
 * from 1 to 24, it places a widget, drives its configure screen to pick a station, and waits on
 * the drawn view. Each view is rendered with png() and its visible texts are gathered with texts()
 * into the report. After the loop it opens the menu of the widget with id 103 and, from that menu,
 * the units screen, so those last steps rely on the widgets placed in the loop.
 */
package com.talrotra.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: plays the phone (the Android host) for the app, as README says. Starts the stand-in
 * server, saves three stations, opens the app, places one widget of each kind and chooses its
 * station, opens a widget's menu and the units screen, and writes to target/run/ a PNG of each
 * screen and widget and widgets.txt with what each widget shows. Run: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    /**
     * Created when the test class is built; every PNG and the report land here and overwrite the
     * last run's files.
     */
    private val out = File("target/run").apply { mkdirs() }
    /**
     * Widgets take these in turn by n % 3, so widget 1 gets list position 1, widget 2 position 2,
     * widget 3 position 0, widget 4 position 1 again.
     */
    private val stations = listOf("es39001", "fr29001", "sn00001")

    /**
     * A detached view has no size until measured and laid out, so it is forced to exactly width ×
     * height pixels before being drawn into a bitmap of that size; PNG is lossless, so the quality
     * 100 changes nothing.
     */
    private fun png(view: View, name: String, width: Int, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Draws the whole window from its decor view at a fixed 720 × 1280, whatever the emulated
     * screen size.
     */
    private fun screen(activity: Activity, name: String) = png(activity.window.decorView.rootView, name, 720, 1280)

    /**
     * Depth first in child order; a view that is not VISIBLE drops its whole subtree, blank texts
     * are skipped, and Buttons count because they are TextViews.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        val context = Phone.context
        Phone.saveStations(*stations.toTypedArray())
        // Started with the launcher intent, as the home screen would start it; setup() runs
        // create, start and resume before the screenshot.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)).setup().get()
        screen(main, "main")
        Phone.startWorkManager()

        val report = StringBuilder()
        for (n in 1..24) {
            val id = Phone.placeWidget(n)
            // The home screen opens the widget's configure activity with its id.
            val config = Robolectric.buildActivity(WidConfig::class.java,
                Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, WidConfig::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
            if (n == 1) screen(config, "widconfig")
            // Cycles 1, 2, 0 over the saved stations, so all three get used.
            val position = n % stations.size
            // The name is read from the same adapter row that is clicked next, so the report and
            // the wait condition name the station actually chosen.
            val station = (config.findViewById<ListView>(R.id.listViewConfiguracion).adapter.getItem(position) as Estacion).nombreEstacion
            shadowOf(config.findViewById<ListView>(R.id.listViewConfiguracion)).performItemClick(position)
            config.findViewById<Button>(R.id.botonAbrirEstacion).performClick()
            // Ids are built from n, e.g. wid5Zone and pro_layout5 for widget 5; the ?. below keeps
            // a missing view from throwing.
            val zone = context.resources.getIdentifier("wid${n}Zone", "id", context.packageName)
            val pro = context.resources.getIdentifier("pro_layout$n", "id", context.packageName)
            // Accepts the drawn view once its zone shows the chosen station, or once the upgrade
            // panel is visible, which stands in place of the data on an unpaid widget.
            val view = Phone.widgetView(id) {
                it.findViewById<TextView>(zone)?.text.toString() == station || it.findViewById<View>(pro)?.visibility == View.VISIBLE
            }
            // Widgets 1 to 12 are drawn 600 × 300 and widgets 13 to 24 are drawn 600 × 450.
            png(view, "widget%02d".format(n), 600, if (n < 13) 300 else 450)
            // Each line names the widget by its string resource widgetNN, e.g. widget07, then its
            // station, then its visible texts joined by " | ".
            report.append("widget $n (${context.getString(context.resources.getIdentifier("widget%02d".format(n), "string", context.packageName))}), station $station: ")
                .append(texts(view).joinToString(" | ")).append('\n')
        }
        File(out, "widgets.txt").writeText(report.toString())

        Phone.widgetView(103).findViewById<View>(R.id.wid3Menu).performClick()
        // Idling the main looper runs the work queued by the click, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = Robolectric.buildActivity(WidgetOptionsActivity::class.java, shadowOf(context as android.app.Application).nextStartedActivity).setup().get()
        screen(menu, "menu")
        menu.findViewById<LinearLayout>(R.id.buttonCambiarUnidades).performClick()
        // Built from the intent the menu started when its change-units row was clicked.
        val units = Robolectric.buildActivity(WidgetUnidadesActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        screen(units, "units")
        print(report)
    }
}
