/*
 * Launches MainActivity as the launcher does, then checks that its WebView loads the start page.
 * It also checks that the first launch sends one APPWIDGET_UPDATE to each provider with placed
 * widgets, carrying only that provider's ids, and stores version_code. A second launch with the
 * version already stored must send no update.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening the app: the Cordova start page loads, and a new version code refreshes every placed widget. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Phone.context

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // setup() runs create, start and resume, so everything the activity does on opening has
        // happened before the checks.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Walks the view tree depth first and returns the first WebView, or null if there is none.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Only the APPWIDGET_UPDATE broadcasts recorded on the application count; other broadcasts are
     * ignored.
     */
    private fun updates() = shadowOf(app as android.app.Application).broadcastIntents
        .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }

    @Test
    fun startPageLoadsAndANewVersionRefreshesEachPlacedWidgetOnce() {
        Phone.startWorkManager()
        val tide = Phone.placeWidget(13)
        val moon = Phone.placeWidget(3)
        val main = launch()
        assertEquals("https://localhost/index.html", shadowOf(webView(main.window.decorView)!!).lastLoadedUrl)

        val sent = updates()
        assertEquals(2, sent.size)
        // Keyed by the receiving provider's class, so each provider's broadcast is checked for
        // exactly its own widget id.
        val byProvider = sent.associateBy { it.component!!.className }
        assertArrayEquals(intArrayOf(tide), byProvider[Wid13Provider::class.java.name]!!.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertArrayEquals(intArrayOf(moon), byProvider[Wid3Provider::class.java.name]!!.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertEquals(50324, app.getSharedPreferences("app_prefs", 0).getInt("version_code", -1))

        // Clearing the recorded broadcasts first means the empty check sees only what the second
        // launch sent.
        shadowOf(app as android.app.Application).clearBroadcastIntents()
        launch()
        assertTrue(updates().isEmpty())
    }
}
