/*
 * Lets the user choose which saved station a home-screen widget shows, then fetches that station's
 * data and hands it to the code for that widget kind. onCreate reads row 0 of the config table for
 * theme, language and the unit settings each widget kind needs, and looks up the widget's current
 * station in the WidgetPrefs preferences. Two lists share the selectedPosition field: -1 ticks the
 * single current-station row, and any other value ticks that row of the other stations. On accept,
 * the station's JSON gives the UTC offset, tide and/or weather JSON is fetched by widget kind, and
 * UsarJson passes it all to the matching FuncionesWidN and provider, then returns RESULT_OK and
 * finishes.
 */
package com.talrotra.app

import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.ExecutionException

/**
 * One configuration screen serves every WidN provider; the widget kind is told apart only by
 * substring checks on the provider class name, in onCreate and again in UsarJson, so a new widget
 * kind must be added to both chains.
 */
class WidConfig : Activity() {
    private var listView: ListView? = null
    /**
     * Filled once in onCreate from db.obtenerEstaciones(); the filtered list that the adapter and
     * the accept button index into is derived from it.
     */
    private var listaDeEstaciones: List<Estacion>? = null

    /**
     * Shared by both adapters, both click listeners and the accept button. -1 means the
     * current-station row is chosen; 0 or more is an index into the filtered list, not into
     * listaDeEstaciones. onCreate sets it to -1 when a station is already assigned and to 0
     * otherwise, so the first other station starts ticked.
     */
    private var selectedPosition: Int = 0
    private var selectedOption: String? = null

    override fun onBackPressed() {
        // When the flag is set, Back goes to WidgetOptionsActivity rather than simply closing. The
        // widget id is forwarded under the plain key "appWidgetId", the same key onCreate reads.
        val fromWidgetConfig = intent.getBooleanExtra("EXTRA_FROM_WIDGET_CONFIGURE", false)
        if (fromWidgetConfig) {
            val intent = Intent(this, WidgetOptionsActivity::class.java)
            // this.intent is the activity's launching intent, because the local val above shadows
            // the property name.
            val appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            intent.putExtra("appWidgetId", appWidgetId)
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }
    /**
     * Builds the whole screen in one pass: config, localized labels, widget kind and current
     * station, both lists, then the button listeners. The listeners capture locals from this
     * method (option keys, theme, providerClassName, appWidgetInfo, appWidgetId, the filtered
     * list), so these must be computed before the listeners are registered.
     */
    @SuppressLint("MissingInflatedId", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        println("WidConfig onCreate")
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below; otherwise each lookup returns
        // null.
        setContentView(R.layout.activity_configuracion_widget)



        val botonOpenApp = findViewById<Button>(R.id.botonAbrirApp)
        val botonAceptar = findViewById<Button>(R.id.botonAbrirEstacion)
        val botonCancelar = findViewById<Button>(R.id.botonCancelar)
        // Cancel finishes without calling setResult, so the widget host gets the Activity default,
        // RESULT_CANCELED.
        botonCancelar.setOnClickListener {
            println("botonCancelar")
            finish()

        }


        // Records the value "estaciones" through TalrotraDbHelper before opening MainActivity,
        // then closes this screen so Back from MainActivity does not return here.
        botonOpenApp.setOnClickListener {
            println("botonAbrirApp")
            //guardo valor en la base de datos
            TalrotraDbHelper.agregarValorWidget(this, "estaciones")


            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)

            finish()


        }
        val intent = intent
        val extras = intent?.extras
        // The id is read under the key "appWidgetId", not AppWidgetManager.EXTRA_APPWIDGET_ID. If
        // the extras exist but lack that key, getInt returns
        // AppWidgetManager.INVALID_APPWIDGET_ID.
        val appWidgetId = extras?.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
        println("WidConfig appWidgetId:$appWidgetId")

        // This screen only reads these preferences, to find the widget's current station name.
        val preferencesConfig = getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // The provider info fetched here is the only input used to tell the widget kinds apart,
        // both in this method and in UsarJson.
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId!!)

        val db = TalrotraDbHelper(this)
        // Only row 0 of the config table is used, and it is read without a size check, so that row
        // must exist before this screen opens.
        val tcon = db.getAllTconfig()
        println(tcon)
        val formatoHora = tcon[0]["formato_hora"]
        println(formatoHora)
        // Obtener el valor del tema
        val theme = tcon[0]["theme"].toString()
        // Each provider branch below overwrites only the slots its widget uses. The others stay
        // "0" and are still passed to UsarJson as unidad, unidad2 and unidad3.
        var option1Key: String = "0"
        var option2Key: String = "0"
        var option3Key: String = "0"

        val idioma = tcon[0]["idioma"].toString()
        // Labels are read from the context returned by updateLocale, not from the activity, so
        // they follow the idioma setting.
        val context = Funciones.updateLocale(this, idioma)

        val titulo2 = findViewById<TextView>(R.id.estacionActualTitulo2)
        titulo2.text = context.getString(R.string.seleccionar_estacion)
        val titulo1 = findViewById<TextView>(R.id.estacionActualTitulo)
        titulo1.text = context.getString(R.string.estacion_asignada)
        val misEstaciones = findViewById<TextView>(R.id.misEstaciones)
        misEstaciones.text = context.getString(R.string.mis_estaciones)
        val noEstaciones = findViewById<TextView>(R.id.noEstaciones)
        noEstaciones.text = context.getString(R.string.sin_estacion)
        val addStations = findViewById<TextView>(R.id.addStations)
        addStations.text = context.getString(R.string.seleccionar_estacion_desc)
        botonOpenApp.text = context.getString(R.string.abrir_app)
        botonAceptar.text = context.getString(R.string.aceptar)
        botonCancelar.text = context.getString(R.string.cancelar)


        // The class name is matched with contains, and the digits sit right before "Provider". For
        // example, "Wid10Provider" does not contain "Wid1Provider", so the order of the branches
        // does not change which one matches.
        val providerClassName = appWidgetInfo!!.provider.className
        val estacionActual: String
        if (providerClassName!!.contains("Wid1Provider")) {


            option1Key = tcon[0]["formato_hora"].toString()
            // Each widget's station name is stored under "wid<N>Zone<appWidgetId>" ("Wid<N>Zone"
            // for 7, 8 and 9, as their FuncionesWidN write it). "-" is the default and means no
            // station has been assigned yet.
            estacionActual = preferencesConfig.getString("wid1Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid2Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid2Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid3Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid3Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid4Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid4Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid5Provider")) {
            // Wid5 takes only the height unit. Wid6, Wid7, Wid8, Wid13 and Wid19 also put the
            // height unit in slot 1, and add a second setting in slot 2.
            option1Key = tcon[0]["unidad_altura"].toString()
            estacionActual = preferencesConfig.getString("wid5Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid6Provider")) {
            option1Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid6Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid7Provider")) {
            option1Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["unidad_viento"].toString()

            estacionActual = preferencesConfig.getString("Wid7Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid8Provider")) {
            option1Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["unidad_viento"].toString()

            estacionActual = preferencesConfig.getString("Wid8Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid9Provider")) {
            option1Key = tcon[0]["unidad_tiempo"].toString()

            estacionActual = preferencesConfig.getString("Wid9Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid10Provider")) {
            option1Key = tcon[0]["unidad_tiempo"].toString()

            estacionActual = preferencesConfig.getString("wid10Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid11Provider")) {
            option1Key = tcon[0]["unidad_tiempo"].toString()

            estacionActual = preferencesConfig.getString("wid11Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid12Provider")) {
            option1Key = tcon[0]["unidad_tiempo"].toString()
            estacionActual = preferencesConfig.getString("wid12Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid13Provider")) {
            option1Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid13Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid14Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid14Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid15Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid15Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid16Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid16Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid17Provider")) {
            // Wid17 and Wid18 are the only kinds that fill all three slots: slot 1 is the time
            // format, slot 2 the wind unit and slot 3 the height unit. UsarJson forwards unidad3
            // to these two only.
            option3Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["unidad_viento"].toString()
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid17Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid18Provider")) {
            option3Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["unidad_viento"].toString()
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid18Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid19Provider")) {
            option1Key = tcon[0]["unidad_altura"].toString()
            option2Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid19Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid20Provider")) {
            // FuncionesWid20 and Wid20Provider read unidad as the time format and unidad2 as the
            // pressure unit.
            option1Key = tcon[0]["formato_hora"].toString()
            option2Key = tcon[0]["unidad_altura"].toString()

            estacionActual = preferencesConfig.getString("wid20Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid21Provider")) {
            // Wid21 puts unidad_tiempo in slot 1 and the time format in slot 2. Wid9 to Wid12 and
            // Wid24 use unidad_tiempo alone.
            option1Key = tcon[0]["unidad_tiempo"].toString()
            option2Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid21Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid22Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid22Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid23Provider")) {
            option1Key = tcon[0]["formato_hora"].toString()

            estacionActual = preferencesConfig.getString("wid23Zone$appWidgetId", "-").toString()
        } else if (providerClassName.contains("Wid24Provider")) {
            option1Key = tcon[0]["unidad_tiempo"].toString()

            estacionActual = preferencesConfig.getString("wid24Zone$appWidgetId", "-").toString()
        } else {
            // An unrecognised provider gets "-", so the screen shows it as having no assigned
            // station.
            estacionActual = "-"
        }


        // listViewConfiguracion lists the other stations; listViewEstacionActual holds the single
        // row for the current station.
        val listViewConfiguracion = findViewById<ListView>(R.id.listViewConfiguracion)
        val listViewEstacionActual = findViewById<ListView>(R.id.listViewEstacionActual)


        // Obtener la lista de estaciones desde la base de datos
        listaDeEstaciones = db.obtenerEstaciones()
        println("listaDeEstaciones")
        println(listaDeEstaciones)
        // Verificar si listaDeEstaciones contiene objetos Estacion
        if (listaDeEstaciones != null && listaDeEstaciones!!.isNotEmpty()) {
            // La lista contiene al menos una estación
            println("Se han recibido estaciones")
        } else {
            // La lista está vacía, no se han recibido estaciones
            println("No se han recibido estaciones")

            // With no saved stations there is nothing to pick. The list, Cancel and Accept are
            // hidden, and only the message and the button that opens the app stay visible.
            findViewById<TextView>(R.id.misEstaciones).visibility = View.GONE
            listViewConfiguracion.visibility = View.GONE
            botonCancelar.visibility = View.GONE
            botonAceptar.visibility = View.GONE
            botonOpenApp.visibility = View.VISIBLE
            findViewById<TextView>(R.id.noEstaciones).visibility = View.VISIBLE
        }
        if (estacionActual != "-") {
            // A station is assigned, so the current-station row starts ticked. Accept then
            // finishes without changing anything unless another row is tapped.
            selectedPosition = -1
        } else {
            findViewById<TextView>(R.id.estacionActualTitulo).visibility = View.GONE
            // No station is assigned, so the current-station title and row are hidden and the
            // first filtered station starts ticked. Its index is 0.
            selectedPosition = 0
            listViewEstacionActual.visibility = View.GONE
        }

        // Convertir la instancia de String en una instancia de List
        val listaEstacionActual: List<String> = listOf(estacionActual)

        // This adapter always holds exactly one item, the current station name, so position is
        // always 0 and only selectedPosition decides its tick.
        val adapterListViewEstacionActual = object : ArrayAdapter<String>(
            this,
            R.layout.list_item_with_tick,
            R.id.textViewItem,
            listaEstacionActual
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled convertView is reused as is. That is safe because every call sets
                // both the text and the tick visibility again.
                val view = convertView ?: LayoutInflater.from(this.context)
                    .inflate(R.layout.list_item_with_tick, parent, false)

                // Configurar el TextView con el elemento de la lista
                val textViewItem = view.findViewById<TextView>(R.id.textViewItem)
                textViewItem.text = getItem(position)

                // Configurar la imageViewTick
                val imageViewTick = view.findViewById<ImageView>(R.id.imageViewTick)
                println("position: $position")
                // La estación actual está seleccionada cuando selectedPosition es -1
                if (selectedPosition == -1) {
                    // With selectedPosition -1, no row of the other list matches, because their
                    // positions start at 0, so exactly one tick shows across both lists.
                    imageViewTick.visibility = View.VISIBLE
                } else {
                    imageViewTick.visibility = View.GONE
                }

                return view
            }
        }
        // Filtrar la lista para excluir la estación con el nombre en estacionActual
        val listaEstacionesFiltrada = listaDeEstaciones!!.filter { estacion ->
            estacion.nombreEstacion != estacionActual
        }

        // Built on the filtered list, which drops any station whose nombreEstacion equals
        // estacionActual. For example, with stations A, B and C and current station B, the rows
        // are A and C at positions 0 and 1. With "-", nothing is dropped unless a station is named
        // "-".
        val adapterListViewEstaciones = object : ArrayAdapter<Estacion>(
            this,
            R.layout.list_item_with_tick,
            listaEstacionesFiltrada // Utiliza la lista filtrada en lugar de listaDeEstaciones
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Like the single-row adapter, this sets text and tick on every call, so recycled
                // rows never keep a stale tick.
                val view = convertView ?: LayoutInflater.from(this.context)
                    .inflate(R.layout.list_item_with_tick, parent, false)

                // Obtén el objeto Estacion en la posición actual
                val estacion = getItem(position)!!

                // Configura los datos en las vistas basándote en la clase Estacion
                val textViewItem = view.findViewById<TextView>(R.id.textViewItem)
                // getView is overridden, so the row shows nombreEstacion and not the Estacion's
                // toString.
                textViewItem.text = estacion.nombreEstacion
                println("nombreEstacion: "+estacion.nombreEstacion)

                // Configurar la imageViewTick
                val imageViewTick = view.findViewById<ImageView>(R.id.imageViewTick)
                // Verificar si la posición es la seleccionada
                if (position == selectedPosition) {
                    // position is an index into listaEstacionesFiltrada, the same index space
                    // selectedPosition uses when it is not -1.
                    imageViewTick.visibility = View.VISIBLE
                } else {
                    imageViewTick.visibility = View.GONE
                }

                return view
            }
        }




        // Configurar el clic en el ListView
        listViewConfiguracion.setOnItemClickListener { _, _, position, _ ->
            println("selectedPosition: $position")
            // A tap stores the row index of the filtered list; the accept button later uses that
            // same index to fetch the Estacion.
            selectedPosition = position
            // This hides the first imageViewTick found in the activity's view tree straight away.
            // The two notifyDataSetChanged calls then redraw every row's tick from
            // selectedPosition.
            findViewById<ImageView>(R.id.imageViewTick).visibility = View.GONE
            // Actualizar el adaptador para reflejar los cambios en la selección
            adapterListViewEstaciones.notifyDataSetChanged()
            // Both adapters are refreshed because the tick can move between the two lists, for
            // example from the current-station row to a row in the other list.
            adapterListViewEstacionActual.notifyDataSetChanged()

        }
        listViewEstacionActual.setOnItemClickListener { _, _, position, _ ->
            println("selectedPosition: $position")
            // The tapped position is always 0 in this one-row list, so the choice is stored as -1,
            // meaning keep the current station.
            selectedPosition = -1
            findViewById<ImageView>(R.id.imageViewTick).visibility = View.GONE
            // Actualizar el adaptador para reflejar los cambios en la selección
            adapterListViewEstaciones.notifyDataSetChanged()
            adapterListViewEstacionActual.notifyDataSetChanged()


        }




        // The adapters are attached after the listeners. Listeners fire only on taps, so this
        // order does not matter for them, but the adapters must exist before these lines.
        listViewEstacionActual.adapter = adapterListViewEstacionActual
        listViewConfiguracion.adapter = adapterListViewEstaciones


        // Accept with -1 just finishes, keeping the current station and setting no result. Any
        // other value fetches data and ends in UsarJson, which sets RESULT_OK and finishes.
        botonAceptar.setOnClickListener { view ->


            if (selectedPosition != -1) {
                // This indexes the filtered list, not listaDeEstaciones, because the displayed row
                // positions come from the filtered list.
                val estacionSeleccionada = listaEstacionesFiltrada[selectedPosition!!]
                Log.d("ListViewClick", "ID de Estación: ${estacionSeleccionada.idEstacion}")
                Log.d("ListViewClick", "ID Pais: ${estacionSeleccionada.getidPais()}")

                // The tapped button's context is used for all TalrotraDbHelper lookups in this
                // handler.
                val contexto = view.context
                // Obtén los datos JSON correspondientes a la estación seleccionada
                val idEstacionSeleccionada = estacionSeleccionada.getidPais() + estacionSeleccionada.idEstacion

                // All fetches and the JSON parsing below run inside this handler, on the thread
                // that delivers the click.
                try {
                    // Lógica para obtener datos JSON
                    val jsonData: String? = TalrotraDbHelper.GetJsonInfo(idEstacionSeleccionada, contexto)
                    println("caca")
                    println(jsonData)
                    // A null result skips everything below, so the activity stays open and no
                    // result is set.
                    if (jsonData != null) {
                        // Asignar el nombre de la estación al pulsar el botón "Aceptar"
                        val nombreEstacion = estacionSeleccionada.nombreEstacion




                        // The station JSON must be an object with string-readable latitud,
                        // longitud, tiene_hora_verano and utc_offset members. A missing member
                        // makes the property access fail here.
                        val jsonObject = JsonParser.parseString(jsonData).asJsonObject
                        // Obtener valores de las claves "latitud" y "longitud"
                        val latitud = jsonObject["latitud"].asString
                        // Latitude and longitude are used only by the GetJsonTiempo calls, so
                        // tide-only widgets ignore them.
                        val longitud = jsonObject["longitud"].asString

                        println("Latitud: $latitud")
                        println("Longitud: $longitud")


                        // The current date and time are taken once and passed, with both flags
                        // from the station JSON, to decide whether summer time applies now.
                        val fechaHora = Funciones.obtenerFechaHoraActual()

                        val hora_verano = jsonObject["tiene_hora_verano"].asString
                        // dst is passed as the element's JSON text via toString, unlike
                        // tiene_hora_verano, which uses asString. A JSON string therefore keeps
                        // its surrounding quotes.
                        val dst = jsonObject["dst"].toString()



                        var esHoraVerano = Funciones.esHoraVerano(fechaHora, hora_verano, dst)

                        val utc_offset = jsonObject["utc_offset"].asString
                        // utc_offset is taken as minutes and converted to whole hours by integer
                        // division, which truncates toward zero. For example, "60" gives 1, "-300"
                        // gives -5, "330" gives 5 and "-330" gives -5. A non-numeric value gives
                        // 0.
                        var utc = (utc_offset.toIntOrNull()?.div(60)) ?: 0

                        println("hora_verano: $esHoraVerano")

                        if (esHoraVerano) {
                            // Summer time adds one hour. For example, an offset of "60" with
                            // summer time active gives utc 2.
                            utc += 1
                        }
                        println("utc: $utc")

                        // Calendar.MONTH is zero-based, hence +1. January becomes "1", with no
                        // zero padding, and the year is a plain four-digit string.
                        val month = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
                        val year = Calendar.getInstance().get(Calendar.YEAR).toString()


                        // Widgets de mareas: solo datos de mareas
                        if (providerClassName.contains("Wid1Provider")) {
                            // Tide-only widgets (Wid1, Wid3, Wid4, Wid13, Wid15, Wid22, Wid23)
                            // fetch only this month's tide JSON. It goes in the jsonData slot, and
                            // the second slot gets "".
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid13Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid22Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid3Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid23Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid4Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid15Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        // Widgets de mareas y tiempo
                        } else if (providerClassName.contains("Wid2Provider")) {
                            // Tide-and-weather widgets (Wid2, Wid9, Wid14, Wid16, Wid21) fetch
                            // both. Tide goes in jsonData and weather in jsonData2, matching the
                            // UsarJson branches that forward jsonData2.
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                jsonTiempo, appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid14Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                jsonTiempo, appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid16Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                jsonTiempo, appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid9Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                jsonTiempo, appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid21Provider")) {
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                jsonTiempo, appWidgetInfo, appWidgetId)
                        // Widgets de tiempo: solo datos del tiempo
                        } else if (providerClassName.contains("Wid6Provider")) {
                            println("option2: $option2Key")
                            // Weather-only widgets pass the weather JSON in the first jsonData
                            // slot, so within UsarJson that slot holds tide or weather data
                            // depending on the widget kind.
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid19Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid5Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid20Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid24Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid7Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid17Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid18Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid8Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid10Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid11Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else if (providerClassName.contains("Wid12Provider")) {
                            println("option2: $option2Key")
                            val jsonTiempo = TalrotraDbHelper.GetJsonTiempo(idEstacionSeleccionada, latitud, longitud, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonTiempo,
                                "", appWidgetInfo, appWidgetId)
                        } else {
                            // Any other provider falls back to tide data only. UsarJson then finds
                            // no matching branch but still sets RESULT_OK and finishes.
                            val jsonMareas = TalrotraDbHelper.GetJsonMareas(idEstacionSeleccionada, month, year, contexto)
                            UsarJson(idEstacionSeleccionada, nombreEstacion,
                                option1Key, option2Key, option3Key, theme, utc, jsonMareas,
                                "", appWidgetInfo, appWidgetId)
                        }
                    }
                } catch (e: RuntimeException) {
                    // A failed fetch (GetJsonInfo rethrows it unchecked) ends the click handler
                    // without finishing the activity or setting a result.
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    // These clauses wrap the exception in a RuntimeException that is not caught by
                    // the RuntimeException clause above, because an exception thrown inside a
                    // catch block does not pass through its sibling handlers. It therefore escapes
                    // the click listener.
                    throw RuntimeException(e)
                } catch (e: ExecutionException) {
                    throw RuntimeException(e)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }else{
                // Código a ejecutar cuando selectedPosition es igual a -1
                finish()
            }
        }
    }
    /**
     * Hands the prepared data to the widget kind's FuncionesWidN routine, then asks that provider
     * to redraw the given widget. unidad, unidad2 and unidad3 are the three option slots from
     * onCreate, and unidadTheme is the config theme. It always ends by returning RESULT_OK with
     * the widget id and finishing.
     */
    private fun UsarJson(codigo:String?, nombreSeleccionado: String, unidad: String, unidad2: String, unidad3: String, unidadTheme: String, utc: Int, jsonData: String?, jsonData2: String?, appWidgetInfo: AppWidgetProviderInfo, appWidgetId: Int) {
        println("WidConfig.UsarJson")
        println("WidConfig.UsarJson appWidgetId: $appWidgetId")
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)

        // Obtener el nombre completo de la clase de proveedor del widget
        val providerClassName = appWidgetInfo.provider.className
        // The branches match the same provider names as onCreate but in a different order. Because
        // the digit comes right before "Provider", order does not affect which branch matches.
        if (providerClassName.contains("Wid1Provider")) {
            println("WidConfig Wid1Provider")
            // Lógica específica para el widget 1
            FuncionesWid1.UsarJsonWid1(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetId)

            // The FuncionesWidN call comes first so that updateWidget draws with the data it has
            // just been given.
            Wid1Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid2Provider")) {
            println("WidConfig Wid2Provider")
            // jsonData2 is forwarded only for Wid2, Wid9, Wid14, Wid16 and Wid21, the widgets that
            // received both tide and weather JSON. For every other kind it is the "" passed by the
            // caller and is dropped here.
            FuncionesWid2.UsarJsonWid2(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData,jsonData2,  this, appWidgetId)
            Wid2Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid14Provider")) {
            println("WidConfig Wid14Provider")
            FuncionesWid14.UsarJsonWid14(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, jsonData2, this, appWidgetId)
            Wid14Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid16Provider")) {
            println("WidConfig Wid16Provider")
            FuncionesWid16.UsarJsonWid16(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, jsonData2,  this, appWidgetId)
            Wid16Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid3Provider")) {
            println("WidConfig Wid3Provider")
            FuncionesWid3.UsarJsonWid3(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetId)
            Wid3Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid23Provider")) {
            println("WidConfig Wid23Provider")
            FuncionesWid23.UsarJsonWid23(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetId)
            Wid23Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid4Provider")) {
            println("WidConfig Wid4Provider")
            FuncionesWid4.UsarJsonWid4(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetId)
            Wid4Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid15Provider")) {
            println("WidConfig Wid15Provider")
            FuncionesWid15.UsarJsonWid15(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetId)
            Wid15Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid5Provider")) {
            println("WidConfig Wid5Provider")
            // From here on, most routines also take the AppWidgetManager. Wid1, Wid2, Wid3, Wid4,
            // Wid13, Wid14, Wid15, Wid16 and Wid23 take only the activity and the id.
            FuncionesWid5.UsarJsonWid5(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid5Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid20Provider")) {
            println("WidConfig Wid20Provider")
            FuncionesWid20.UsarJsonWid20(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid20Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid24Provider")) {
            println("WidConfig Wid24Provider")
            FuncionesWid24.UsarJsonWid24(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid24Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid21Provider")) {
            println("WidConfig Wid21Provider")
            FuncionesWid21.UsarJsonWid21(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData,jsonData2, this, appWidgetManager, appWidgetId)
            Wid21Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid22Provider")) {
            println("WidConfig Wid22Provider")
            FuncionesWid22.UsarJsonWid22(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData,this, appWidgetManager, appWidgetId)
            Wid22Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid6Provider")) {
            println("WidConfig Wid6Provider")
            FuncionesWid6.UsarJsonWid6(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid6Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid19Provider")) {
            println("WidConfig Wid19Provider")
            FuncionesWid19.UsarJsonWid19(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid19Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid7Provider")) {
            println("WidConfig Wid7Provider")
            println("unidad2: $unidad2")
            FuncionesWid7.UsarJsonWid7(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid7Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid17Provider")) {
            println("WidConfig Wid17Provider")
            // unidad3, the height unit in slot 3, is forwarded only to Wid17 and Wid18, whose
            // routines take three unit arguments.
            FuncionesWid17.UsarJsonWid17(codigo, nombreSeleccionado, unidad, unidad2, unidad3, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid17Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid18Provider")) {
            println("WidConfig Wid18Provider")
            FuncionesWid18.UsarJsonWid18(codigo, nombreSeleccionado, unidad, unidad2, unidad3, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid18Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid8Provider")) {
            println("WidConfig Wid8Provider")
            FuncionesWid8.UsarJsonWid8(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid8Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid9Provider")) {
            println("WidConfig Wid9Provider")
            FuncionesWid9.UsarJsonWid9(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, jsonData2, this, appWidgetManager, appWidgetId)
            Wid9Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid10Provider")) {
            println("WidConfig Wid10Provider")
            FuncionesWid10.UsarJsonWid10(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid10Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid11Provider")) {
            println("WidConfig Wid11Provider")
            FuncionesWid11.UsarJsonWid11(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid11Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid12Provider")) {
            println("WidConfig Wid12Provider")
            FuncionesWid12.UsarJsonWid12(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetManager, appWidgetId)
            Wid12Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else if (providerClassName.contains("Wid13Provider")) {
            println("WidConfig Wid13Provider")
            FuncionesWid13.UsarJsonWid13(codigo, nombreSeleccionado, unidad, unidad2, unidadTheme, utc, jsonData, this, appWidgetId)
            Wid13Provider.updateWidget(applicationContext, appWidgetManager, appWidgetId)
        } else {
            // No routine or provider update runs here, yet the code below still reports RESULT_OK
            // for the widget.
            println("WidConfig caca")
        }
        // The widget host reads the result of a configuration activity. RESULT_OK, with the id
        // under EXTRA_APPWIDGET_ID, tells it the widget was configured.
        val resultValue = Intent()

        // Agrega el appWidgetId al Intent
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

// Configura el resultado como RESULT_OK con el Intent que contiene información específica del widget
        setResult(RESULT_OK, resultValue)

// Cierra la actividad actual
        finish()

    }



    /**
     * Brings up the home screen through an ACTION_MAIN/CATEGORY_HOME intent.
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task, and this activity is not finished here.
     */
    private fun volverALaPantallaDeInicio() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

}
