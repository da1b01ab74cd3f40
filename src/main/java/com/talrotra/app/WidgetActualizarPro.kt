/*
 * Handles a widget button broadcast. It reads the widget id from the intent and the subscription
 * flag from the first stored config row. It then either queues an immediate WidUpdateWorker run
 * or, without an active subscription, opens MainActivity.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

class WidgetActualizarPro : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("WidgetActualizarPro", "Botón del widget pulsado.")

            // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)

            val dbHelper = TalrotraDbHelper(context)
            val tconfigInfoList = dbHelper.getAllTconfig()
            // Reads row 0, so an empty config list throws here. A missing s_activa value becomes
            // the text "null", which counts as no subscription.
            val suscripcion = tconfigInfoList[0]["s_activa"].toString()

        println("appWidgetId: ${appWidgetId}")
        println("suscripcion: ${suscripcion}")



        if(suscripcion == "1") {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                iniciarActualizacionInmediata(context, appWidgetId)

            }
        }else {

            // Sin suscripción activa: abrir la aplicación
            val i = Intent(context, MainActivity::class.java)
            // NEW_TASK is required when starting an activity from a receiver's context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)

        }

    }

    /**
     * Plain enqueue with no delay or unique name, so it runs alongside any pending hourly request.
     * The worker itself then re-queues the hourly one.
     */
    private fun iniciarActualizacionInmediata(context: Context, appWidgetId: Int) {
        // Utiliza WorkManager para iniciar la actualización inmediata
        val data = Data.Builder()
            .putInt("appWidgetId", appWidgetId)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<WidUpdateWorker>()
            .setInputData(data)
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }

    /**
     * Sends the user to the launcher home screen in a new task.
     */
    private fun volverALaPantallaDeInicio(context: Context) {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(startMain)
    }

}
