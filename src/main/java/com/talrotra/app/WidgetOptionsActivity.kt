package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Options screen opened from a widget tap; the widget id arrives as the
 * AppWidgetManager.EXTRA_APPWIDGET_ID extra.
 */
class WidgetOptionsActivity : AppCompatActivity() {

    /**
     * Back closes this screen and every activity below it in the task with the same affinity,
     * instead of returning to the app.
     */
    override fun onBackPressed() {
        println("WidgetOptionsActivity onBackPressed")
        finish()  // Finaliza la actividad actual
        finishAffinity()  // Asegura que la tarea completa se cierre y no vuelva a la app
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d("WidgetOptionsActivity", "Botón del widget pulsado.")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_options) // Inflar el layout de la nueva actividad

        // Obtener el appWidgetId del intent que inició la actividad
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        println("appWidgetId:" + appWidgetId.toString())

        //Obtenemos el identificador del widget y lo mostramos al usuario en el subtítulo
        val widgetSubtitle = findViewById<TextView>(R.id.widget_subtitle);
        var nombre_widget: String? = null

        val dbHelper = TalrotraDbHelper(this)
        //Obtenemos el idioma que tenemos configurado.
        val tConfig= dbHelper.getAllTconfig()
        // Reads the language from the first config row, so at least one row must exist before this
        // screen opens.
        val idioma:String = tConfig[0]["idioma"].toString()

        // Labels use this locale-adjusted context, so they follow the stored language rather than
        // the device locale.
        val context = Funciones.updateLocale(this, idioma)


        findViewById<TextView>(R.id.buttonUpdate).setText(context.getString(R.string.opciones_actualizar))
        findViewById<TextView>(R.id.buttonStation).setText(context.getString(R.string.opciones_estacion))
        findViewById<TextView>(R.id.buttonSettings).setText(context.getString(R.string.opciones_configuracion))

        //Obtenemos el appWidgetInfo para el id del widget actual.
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // An id that is not bound to a widget yields no provider info, and then no widget name.
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val className: String = appWidgetInfo?.provider?.className ?: ""


        // Each pattern ends in Provider, so Wid1Provider does not match Wid10Provider and the
        // order of the checks does not matter.
        if (className.contains("Wid1Provider")) {
            nombre_widget = context.getString(R.string.widget01)
        } else if (className.contains("Wid2Provider")) {
            nombre_widget = context.getString(R.string.widget02)
        } else if (className.contains("Wid3Provider")) {
            nombre_widget = context.getString(R.string.widget03)
        } else if (className.contains("Wid4Provider")) {
            nombre_widget = context.getString(R.string.widget04)
        } else if (className.contains("Wid5Provider")) {
            nombre_widget = context.getString(R.string.widget05)
        }
        else if (className.contains("Wid6Provider")) {
            nombre_widget = context.getString(R.string.widget06)
        }
        else if (className.contains("Wid7Provider")) {
            nombre_widget = context.getString(R.string.widget07)
        }
        else if (className.contains("Wid8Provider")) {
            nombre_widget = context.getString(R.string.widget08)
        }
        else if (className.contains("Wid9Provider")) {
            nombre_widget = context.getString(R.string.widget09)
        }
        else if (className.contains("Wid10Provider")) {
            nombre_widget = context.getString(R.string.widget10)
        }
        else if (className.contains("Wid11Provider")) {
            nombre_widget = context.getString(R.string.widget11)
        }
        else if (className.contains("Wid12Provider")) {
            nombre_widget = context.getString(R.string.widget12)
        }
        else if (className.contains("Wid13Provider")) {
            nombre_widget = context.getString(R.string.widget13)
        }
        else if (className.contains("Wid14Provider")) {
            nombre_widget = context.getString(R.string.widget14)
        }
        else if (className.contains("Wid15Provider")) {
            nombre_widget = context.getString(R.string.widget15)
        }
        else if (className.contains("Wid16Provider")) {
            nombre_widget = context.getString(R.string.widget16)
        }
        else if (className.contains("Wid17Provider")) {
            nombre_widget = context.getString(R.string.widget17)
        }
        else if (className.contains("Wid18Provider")) {
            nombre_widget = context.getString(R.string.widget18)
        }
        else if (className.contains("Wid19Provider")) {
            nombre_widget = context.getString(R.string.widget19)
        }
        else if (className.contains("Wid20Provider")) {
            nombre_widget = context.getString(R.string.widget20)
        }
        else if (className.contains("Wid21Provider")) {
            nombre_widget = context.getString(R.string.widget21)
        }
        else if (className.contains("Wid22Provider")) {
            nombre_widget = context.getString(R.string.widget22)
        }
        else if (className.contains("Wid23Provider")) {
            nombre_widget = context.getString(R.string.widget23)
        }
        else if (className.contains("Wid24Provider")) {
            nombre_widget = context.getString(R.string.widget24)
        }

        // Solo se cambia el subtítulo si el proveedor es conocido
        if (nombre_widget != null) {
            widgetSubtitle.text = nombre_widget
        }

        // Configurar el botón de cerrar
        val close_button = findViewById<ImageButton>(R.id.close_button)
        // With an invalid widget id this button does nothing.
        close_button.setOnClickListener {
            // Cerrar la actividad actual si el widgetId es válido
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish()
            }
        }

        // Configurar el botón de actualizar el widget
        findViewById<LinearLayout>(R.id.buttonActualizarWidget).setOnClickListener {

            // Iniciar la actualización del widget
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Work is enqueued before going home and finishing, so the update does not depend
                // on this activity staying alive.
                iniciarActualizacionInmediata(appWidgetId)
                // Volver a la pantalla de inicio
                volverALaPantallaDeInicio()
                // Cerrar esta actividad si es necesario
                finish()
            }
        }

        // Configurar el botón de cambiar de estación
        findViewById<LinearLayout>(R.id.buttonAsignarEstacion).setOnClickListener {
            // Does nothing when the widget id is invalid.
            iniciarActividadConfiguracion(appWidgetId)
        }

        // Configurar el botón de configuración
        findViewById<LinearLayout>(R.id.buttonCambiarUnidades).setOnClickListener {

            println(appWidgetId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

            // The boolean extra marks this launch as coming from the widget options screen.
            val intent = Intent(this, WidgetUnidadesActivity::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.putExtra("EXTRA_FROM_WIDGET_CONFIGURE", true)
            startActivity(intent)
        }
    }

    /**
     * Each call enqueues a separate request with no unique name, so repeated taps queue repeated
     * updates.
     */
    private fun iniciarActualizacionInmediata(appWidgetId: Int) {
        // Crear una solicitud de trabajo única
        val inputData = Data.Builder()
            .putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .build()

        val updateRequest = OneTimeWorkRequestBuilder<WidUpdateWorker>()
            .setInputData(inputData)
            .build()

        // Encolar el trabajo para que se ejecute inmediatamente
        WorkManager.getInstance(applicationContext).enqueue(updateRequest)
        // The toast is shown once the work is enqueued, before the worker has run.
        Toast.makeText(this, applicationContext.getString(R.string.msg_update_ok), Toast.LENGTH_SHORT).show()
    }

    private fun volverALaPantallaDeInicio() {
        // Crear un Intent con las acciones adecuadas para regresar a la pantalla de inicio
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // The launcher runs in its own task, so starting it from here needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun iniciarActividadConfiguracion(appWidgetId: Int) {
        // Iniciar la actividad de configuración del widget (WidConfig)
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            val intent = Intent(this, WidConfig::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.putExtra("EXTRA_FROM_WIDGET_CONFIGURE", true)
            startActivity(intent)
            // Finishing after the start means back from WidConfig does not return to this screen.
            finish()  // Cerrar esta actividad ya que estamos pasando a la configuración
        }
    }

}
