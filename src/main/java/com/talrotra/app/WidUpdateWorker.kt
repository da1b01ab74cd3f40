/*
 * Keeps home-screen widgets refreshed through WorkManager. A one-time WidUpdateWorker request
 * carries the widget id under "appWidgetId". Each run first queues the next run for the coming
 * hour, then passes the id to the provider class the widget belongs to. scheduleUpdateAtNextHour
 * and scheduleUpdateAtSpecificTime enqueue their requests as unique work named
 * "update_widget_<id>" with REPLACE, and cancelPeriodicUpdate removes work by that same name.
 * scheduleUpdateAtSpecificTime2 instead enqueues plain work tagged per widget, outside that unique
 * name.
 */
package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

class WidUpdateWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Runs on WorkManager's background thread. Result.failure ends this request with no retry,
     * while Result.success marks it done; either way, later runs come only from requests already
     * queued.
     */
    override fun doWork(): Result {
        println("doWork")
        // A request without the key yields -1, which is treated as having no widget.
        val appWidgetId = inputData.getInt("appWidgetId", -1)
        val appContext = applicationContext

        if (appWidgetId == -1) {
            println("appWidgetId == -1")
            // Si el appWidgetId es inválido, cancelar cualquier trabajo pendiente para evitar intentos futuros
            cancelPeriodicUpdate(appContext, appWidgetId)
            return Result.failure() // Indica que la tarea ha fallado y no debe reprogramarse
        }

        // Rescheduling comes before the update, so the hourly chain continues even when the
        // provider call below throws and the run returns failure. An immediate run started
        // elsewhere also re-queues the hourly request, replacing any pending one for this widget.
        scheduleUpdateAtNextHour(applicationContext, appWidgetId)

        println("doWork0")
        println("doWork1")
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        // getAppWidgetInfo returns null for an id the manager does not know. The property read
        // below then throws inside the try, and the catch turns it into a failed run.
        val appWidgetInfo = AppWidgetManager.getInstance(appContext).getAppWidgetInfo(appWidgetId)
        println("doWork1.1")

        try {
            println("doWork2")
            // Dispatch matches the provider class name by substring, and the first matching branch
            // wins. Each pattern is "Wid", a number, then "Provider", so a name ending in
            // Wid22Provider does not match the Wid2Provider branch. A provider without its own
            // branch falls through to else.
            when {
                (appWidgetInfo.provider.className).contains("Wid1Provider") -> {
                    println("doWork2 Wid1Provider")
                    Wid1Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid22Provider") -> {
                    println("doWork2 Wid22Provider")
                    Wid22Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid2Provider") -> {
                    println("doWork2 Wid2Provider")
                    Wid2Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid14Provider") -> {
                    println("doWork2 Wid14Provider")
                    Wid14Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid16Provider") -> {
                    println("doWork2 Wid16Provider")
                    Wid16Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid3Provider") -> {
                    println("doWork2 Wid3Provider")
                    Wid3Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid23Provider") -> {
                    println("doWork2 Wid23Provider")
                    Wid23Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid4Provider") -> {
                    println("doWork2 Wid4Provider")
                    Wid4Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid15Provider") -> {
                    println("doWork2 Wid15Provider")
                    Wid15Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid5Provider") -> {
                    println("doWork2 Wid5Provider")
                    Wid5Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid20Provider") -> {
                    println("doWork2 Wid20Provider")
                    Wid20Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid24Provider") -> {
                    println("doWork2 Wid24Provider")
                    Wid24Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid21Provider") -> {
                    println("doWork2 Wid21Provider")
                    Wid21Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid6Provider") -> {
                    println("doWork2 Wid6Provider")
                    Wid6Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid19Provider") -> {
                    println("doWork2 Wid19Provider")
                    Wid19Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid7Provider") -> {
                    println("doWork2 Wid7Provider")
                    Wid7Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid17Provider") -> {
                    println("doWork2 Wid17Provider")
                    Wid17Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid18Provider") -> {
                    println("doWork2 Wid18Provider")
                    Wid18Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid8Provider") -> {
                    println("doWork2 Wid8Provider")
                    Wid8Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid9Provider") -> {
                    println("doWork2 Wid9Provider")
                    Wid9Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid10Provider") -> {
                    println("doWork2 Wid10Provider")
                    Wid10Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid11Provider") -> {
                    println("doWork2 Wid11Provider")
                    Wid11Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid12Provider") -> {
                    println("doWork2 Wid12Provider")
                    Wid12Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                (appWidgetInfo.provider.className).contains("Wid13Provider") -> {
                    println("doWork2 Wid13Provider")
                    Wid13Provider.updateAppWidget(appContext, appWidgetManager, appWidgetId)
                }
                else -> {
                    // For an unmatched provider nothing is updated, yet the run still reports
                    // success.
                    println("WidUpdateWorker caca")
                }
            }
        } catch (e: Exception) {
            // Any exception from the lookup or the provider update ends here. The next hourly
            // request was already queued above.
            Log.e("WidUpdateWorker", "Error updating widget: ${e.message}")
            e.printStackTrace()
            return Result.failure() // Indica que la tarea ha fallado y no debe reprogramarse
        }

        println("doWork3")

        return Result.success()
    }


    companion object {

        /**
         * Cancels only the unique work named for this id. Requests from
         * scheduleUpdateAtSpecificTime2 or from plain enqueue calls carry no unique name, so they
         * stay queued.
         */
        fun cancelPeriodicUpdate(context: Context, appWidgetId: Int) {
            val uniqueWorkName = "update_widget_$appWidgetId"
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        }

        /**
         * The delay comes from Funciones.getTimeUntilNextHour in milliseconds. Because the request
         * is unique per widget with REPLACE, calling this again swaps any pending request for a
         * fresh one instead of adding a second.
         */
        fun scheduleUpdateAtNextHour(context: Context, appWidgetId: Int) {
            // Calcular el tiempo hasta la próxima hora en punto
            val nextHourInMillis : Long = Funciones.getTimeUntilNextHour()

            val data = Data.Builder()
                .putInt("appWidgetId", appWidgetId)
                .build()

            // The shared tag lets requests for every widget be queried or cancelled together by
            // tag.
            val workRequest = OneTimeWorkRequestBuilder<WidUpdateWorker>()
                .setInputData(data)
                .setInitialDelay(nextHourInMillis, TimeUnit.MILLISECONDS)
                .addTag("WidUpdateWorkerTag")
                .build()


            WorkManager.getInstance(context).enqueueUniqueWork(
                "update_widget_$appWidgetId",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }

        /**
         * Converts a target minute of the day into a delay from now. For a target of 480 (08:00)
         * at 10:00, 480 - 600 = -120, and 1440 - 120 gives 1320 minutes; at 07:00 the delay is 60.
         * When the target equals the current minute, the difference is 0 and the delay is a full
         * day of 1440. Seconds are dropped from the current time, so the run lands that many
         * seconds past the target minute. The delay stays within 1..1440 only for targets in
         * 0..1439.
         */
        fun scheduleUpdateAtSpecificTime(appWidgetId: Int, updateMinuteOfDay: Int, context: Context) {

            println("scheduleUpdateAtSpecificTime : ${updateMinuteOfDay}")
            val calendar = Calendar.getInstance()
            val currentTimeInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

            // Calcular la diferencia de tiempo hasta la próxima vez que llegue la hora especificada
            val timeUntilNextUpdate = updateMinuteOfDay - currentTimeInMinutes

            val delayInMinutes = if (timeUntilNextUpdate > 0) timeUntilNextUpdate else 1440 + timeUntilNextUpdate

            println("La siguiente actualización se hará dentro de : ${delayInMinutes}minutos")

            // Programar el WorkRequest con el retraso calculado
            val delayInMillis = TimeUnit.MINUTES.toMillis(delayInMinutes.toLong())

            val data = Data.Builder()
                .putInt("appWidgetId", appWidgetId)
                .build()

            val workRequest = OneTimeWorkRequestBuilder<WidUpdateWorker>()
                .setInputData(data)
                .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
                .addTag("WidUpdateWorkerTag")
                .build()

            // Uses the same unique name as scheduleUpdateAtNextHour, so this replaces a pending
            // hourly request for the widget. The worker run that follows re-queues hourly updates
            // from then on.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "update_widget_$appWidgetId",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }

        /**
         * Uses the same delay arithmetic as scheduleUpdateAtSpecificTime, but enqueues ordinary
         * work tagged "widget_update_<id>". It replaces no earlier request, so each call adds
         * another pending run, and cancelPeriodicUpdate does not reach it.
         */
        fun scheduleUpdateAtSpecificTime2(appWidgetId: Int, updateMinuteOfDay: Int, context: Context) {
            // Obtener el tiempo actual en minutos desde la medianoche
            val calendar = Calendar.getInstance()
            val currentTimeInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

            // Calcular la diferencia de tiempo hasta la próxima vez que llegue la hora especificada
            val timeUntilNextUpdate = updateMinuteOfDay - currentTimeInMinutes

            val delayInMinutes = if (timeUntilNextUpdate > 0) timeUntilNextUpdate else 1440 + timeUntilNextUpdate

            println("La siguiente actualización se hará dentro de : ${delayInMinutes}minutos")

            // Programar el WorkRequest con el retraso calculado
            val delayInMillis = TimeUnit.MINUTES.toMillis(delayInMinutes.toLong())

            val data = Data.Builder()
                .putInt("appWidgetId", appWidgetId)
                .build()

            val workRequest = OneTimeWorkRequestBuilder<WidUpdateWorker>()
                .setInputData(data)
                .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
                .addTag("widget_update_$appWidgetId")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
        }

    }
}
