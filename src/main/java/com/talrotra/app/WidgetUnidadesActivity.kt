package com.talrotra.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Same layout as the options screen, but this screen only wires the update and station buttons.
 */
class WidgetUnidadesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d("WidgetUnidadesActivity", "Botón del widget pulsado.")
        super.onCreate(savedInstanceState)
        // The layout is shared with WidgetOptionsActivity, so view ids must exist in both uses.
        setContentView(R.layout.activity_widget_options) // Inflar el layout de la nueva actividad

        // Obtener el appWidgetId del intent que inició la actividad
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        // Configurar el botón de actualizar el widget
        findViewById<LinearLayout>(R.id.buttonActualizarWidget).setOnClickListener {

            // Iniciar la actualización del widget
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                iniciarActualizacionInmediata(appWidgetId)
                // Volver a la pantalla de inicio
                volverALaPantallaDeInicio()
                // Cerrar esta actividad si es necesario
                finish()
            }
        }

        // Configurar el botón de cambiar de estación
        findViewById<LinearLayout>(R.id.buttonAsignarEstacion).setOnClickListener {
            iniciarActividadConfiguracion(appWidgetId)
        }
    }

    private fun iniciarActualizacionInmediata(appWidgetId: Int) {
        // Crear una solicitud de trabajo única
        val inputData = Data.Builder()
            .putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .build()
        // Unlike the options screen, no toast confirms the enqueue here.
        val updateRequest = OneTimeWorkRequestBuilder<WidUpdateWorker>()
            .setInputData(inputData)
            .build()

        // Encolar el trabajo para que se ejecute inmediatamente
        WorkManager.getInstance(applicationContext).enqueue(updateRequest)
    }

    private fun volverALaPantallaDeInicio() {
        // Crear un Intent con las acciones adecuadas para regresar a la pantalla de inicio
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun iniciarActividadConfiguracion(appWidgetId: Int) {
        // Iniciar la actividad de configuración del widget (WidConfig)
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // This launch carries only the widget id, without the EXTRA_FROM_WIDGET_CONFIGURE
            // flag.
            val intent = Intent(this, WidConfig::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            startActivity(intent)
            finish()  // Cerrar esta actividad ya que estamos pasando a la configuración
        }
    }

    private fun abrirApp() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing task before MainActivity starts, so back
        // does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
