package com.talrotra.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * What the subscription widgets 1, 6, 7 and 19 share with the other subscription providers: the
 * upgrade panel and the taps, the station's offset, the theme colours and the rotated arrow.
 */
object WidgetsPro {
    /**
     * "0" and "3" show the upgrade panel and lock and hide the menu. The panel's tap refreshes or
     * opens the app (WidgetActualizarPro), the menu opens the widget's options and "open app"
     * opens the app. Returns whether data may be drawn: for "1", "2" and "4".
     */
    fun cabecera(context: Context, localizedContext: Context, views: RemoteViews, appWidgetId: Int, suscripcion: String,
                 proText: Int, proLayout: Int, candado: Int, menu: Int, abrirApp: Int, overlay: Int): Boolean {
        val bloqueado = suscripcion == "0" || suscripcion == "3"
        if (bloqueado) views.setTextViewText(proText, localizedContext.getString(R.string.upgrade_pro))
        views.setViewVisibility(proLayout, if (bloqueado) View.VISIBLE else View.GONE)
        views.setViewVisibility(candado, if (bloqueado) View.VISIBLE else View.GONE)
        views.setViewVisibility(menu, if (bloqueado) View.GONE else View.VISIBLE)
        views.setViewVisibility(overlay, View.GONE)

        // The widget id is the request code: extras are not part of PendingIntent matching.
        val intentPro = Intent(context, WidgetActualizarPro::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        views.setOnClickPendingIntent(proLayout, PendingIntent.getBroadcast(context, appWidgetId, intentPro,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        val intentMenu = Intent(context, WidgetOptionsActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        views.setOnClickPendingIntent(menu, PendingIntent.getActivity(context, appWidgetId, intentMenu,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        views.setOnClickPendingIntent(abrirApp, PendingIntent.getBroadcast(context, 0,
            Intent(context, WidgetButtonAbrirApp::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        return suscripcion == "1" || suscripcion == "2" || suscripcion == "4"
    }

    /** The station's offset from UTC in whole hours, summer time included, from its info. */
    fun utcEstacion(info: JSONObject): Int {
        val horaVerano = Funciones.esHoraVerano(Funciones.obtenerFechaHoraActual(),
            info.optString("tiene_hora_verano"), info.optString("dst"))
        // utc_offset is in minutes; integer division gives whole hours.
        val horas = (info.optString("utc_offset", "0").toIntOrNull() ?: 0) / 60
        return if (horaVerano) horas + 1 else horas
    }

    /**
     * Theme "0" is light and "1" dark; any other value follows the system night mode. Sets the
     * background and the colours of the zone and of the main, second and third texts.
     */
    fun colorear(context: Context, views: RemoteViews, tema: String?, zona: Int,
                 principales: IntArray, segundos: IntArray, terceros: IntArray) {
        val oscuro = when (tema) {
            "0" -> false
            "1" -> true
            else -> Funciones.isDarkTheme(context)
        }
        views.setInt(R.id.widget_background, "setBackgroundResource",
            if (oscuro) R.drawable.widget_background_dark else R.drawable.widget_background_light)
        views.setTextColor(zona, context.getColor(if (oscuro) R.color.textColorZoneDark else R.color.textColorZoneLight))
        for (vista in principales) views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor1Dark else R.color.textColor1Light))
        for (vista in segundos) views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor2Dark else R.color.textColor2Light))
        for (vista in terceros) views.setTextColor(vista, context.getColor(if (oscuro) R.color.textColor3Dark else R.color.textColor3Light))
    }

    /**
     * A wind or swell arrow pointing the opposite way to the direction in degrees, as
     * Wid8Provider draws it; null when the arrow can't be drawn.
     */
    fun flechaGirada(context: Context, flecha: Int, grados: String?): Bitmap? {
        val original = Funciones.getBitmapFromVectorDrawable(context, flecha) ?: return null
        val matrix = Matrix()
        grados?.toFloatOrNull()?.let { Funciones.anguloOpuesto(it) }?.let { matrix.postRotate(it) }
        return Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
    }
}
