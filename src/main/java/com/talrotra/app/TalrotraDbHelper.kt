/*
 * Keeps the app's local SQLite store: cached tide, weather and station-info JSON, favourite
 * stations, a settings row and widget ids. The companion functions are the read path for cached
 * data. They look in the matching table first and call the Funciones download functions when
 * nothing is stored or, for tides and weather, when the stored JSON has expired. Each instance
 * method opens the database, does one query or write, and closes it again. None of them keeps a
 * connection open between calls. The insert methods replace the cached row for a key by deleting
 * it and then inserting the new one, so each key keeps a single row.
 */
package com.talrotra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * context is used only by isDatabaseExists. When it is null, that check reports no file, so
 * obtenerEstaciones returns an empty list and getAllTconfig returns the defaults.
 */
class TalrotraDbHelper(private val context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "talrotra.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which does nothing, so a
         * changed schema only reaches databases that onCreate builds from scratch.
         */
        private const val DATABASE_VERSION = 1

        /** The settings when tconfig can't be read, and the row a new database starts with. */
        val TCONFIG_DEFAULTS = mapOf(
            "distancia_astros" to "0",
            "formato_fecha" to "0",
            "formato_hora" to "1",
            "idioma" to "es",
            "primer_dia_semana" to "1",
            "theme" to "0",
            "unidad_altura" to "1",
            "unidad_tiempo" to "1",
            "unidad_viento" to "0",
            "s_activa" to "0",
            "s_fecha_compra" to "",
            "s_fecha_fin" to "",
            "s_id" to "",
            "s_ultima_comprobacion" to ""
        )
        /**
         * Returns the tide JSON for station id, month mes and year ano. It uses the row from
         * tmareas unless that row has expired and the device is online. A missing row means a
         * download, whatever the connectivity.
         */
        fun GetJsonMareas(id: String?, mes: String, ano: String, context: Context): String? {
            val dbHelper = TalrotraDbHelper(context)
            var jsonMareas: String? = null

            if (id != null) {
                jsonMareas = dbHelper.obtenerMareas(id, mes, ano)

            }

            // comprobamos que no esté caducada la info.
            if (jsonMareas != null) {
                // The cached text must be a JSON object with a string field fecha_caducidad;
                // Funciones.convertirFechaAMilisegundos turns that string into epoch milliseconds.
                val jsonObject = com.google.gson.JsonParser.parseString(jsonMareas).asJsonObject
                // The parsed expiry, in milliseconds, is compared with the current UTC millis.
                // Cached tides are kept while it is still in the future. If the device is
                // offline, the expired JSON is still returned.
                if (!(Funciones.convertirFechaAMilisegundos(jsonObject.get("fecha_caducidad").asString) > Funciones.getUTCTimeInMillis)){
                    if (Funciones.isOnline(context))
                        jsonMareas=Funciones.GetJsonMareas(id, mes, ano, context)
                }
            } else {
                // A null id also ends up here, because the lookup is skipped; the null is passed
                // on to Funciones.GetJsonMareas.
                jsonMareas=Funciones.GetJsonMareas(id, mes, ano, context)
            }

            return jsonMareas
        }

        /**
         * Same cache-or-download flow as GetJsonMareas, keyed only by station id in ttiempo. lat
         * and lon are used only for the download.
         */
        fun GetJsonTiempo(id: String?, lat: String, lon: String, context: Context): String? {
            val dbHelper = TalrotraDbHelper(context)
            var jsonTiempo: String? = null

            // Intentar obtener el tiempo de la base de datos
            jsonTiempo = dbHelper.ObtenerTiempoEstacion(id)

            // comprobamos que no esté caducada la info.
            if (jsonTiempo != null) {
                val jsonObject = com.google.gson.JsonParser.parseString(jsonTiempo).asJsonObject
                // time_expires is in seconds while getUTCTimeInMillis is in milliseconds, hence
                // the factor of 1000. A value of 3600 becomes 3,600,000 ms. Data is refreshed once
                // that moment is not after the current time.
                if (!(jsonObject.get("time_expires").asLong*1000 > Funciones.getUTCTimeInMillis)){
                    if (Funciones.isOnline(context)) {
                        // Descargar nuevos datos del tiempo; si falla se conservan los guardados
                        val nuevas = Funciones.GetJsonTiempo(id, lat, lon, context)
                        // A null download result keeps the stale cached JSON rather than returning
                        // nothing.
                        if (nuevas != null) {
                            jsonTiempo = nuevas
                        }
                    }
                }
            } else {
                // Descargar nuevos datos del tiempo
                jsonTiempo=Funciones.GetJsonTiempo(id, lat, lon, context)
            }

            return jsonTiempo
        }

        fun GetJsonInfo(id_estacion: String?, context: Context): String? {
            val dbHelper = TalrotraDbHelper(context)
            val jsonInfo: String? = dbHelper.ObtenerInfoEstacion(id_estacion)
            // Station info has no expiry check: any stored row, even a very old one, is returned.
            // A row whose json column is NULL reads back as null and so triggers a download.
            return jsonInfo ?: Funciones.GetJsonInfo(id_estacion, context)
        }

        /**
         * Appends a row to twidget each time it is called. Nothing removes earlier rows, so the
         * same value can be stored more than once. AbrirAppBD does the same through an existing
         * helper.
         */
        fun agregarValorWidget(context: Context, valor: String) {
            val dbHelper = TalrotraDbHelper(context)
            val db = dbHelper.writableDatabase

            val values = ContentValues().apply {
                put("id", valor)
            }

            // Insertar el nuevo registro
            db.insert("twidget", null, values)

            // Cerrar la base de datos
            db.close()
        }

    }

    /**
     * Creates the tables the app reads and writes, and one tconfig row with the defaults of
     * getAllTconfig (no subscription). The app's web part shares the file and fills tfavoritos.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The column names here must match those read by obtenerEstaciones.
        db.execSQL("CREATE TABLE IF NOT EXISTS tfavoritos (id_estacion TEXT, nombre_estacion TEXT, id_pais TEXT)")
        // The tconfig columns are generated from the default map's keys, all as TEXT. A key added
        // to TCONFIG_DEFAULTS therefore becomes a column only in databases created after the
        // change.
        db.execSQL("CREATE TABLE IF NOT EXISTS tconfig (" +
                TCONFIG_DEFAULTS.keys.joinToString(", ") { "$it TEXT" } + ")")
        db.execSQL("CREATE TABLE IF NOT EXISTS tinfo (id TEXT, json TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS tmareas (id TEXT, mes TEXT, ano TEXT, json TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS ttiempo (id TEXT, json TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS twidget (id TEXT)")
        // Seeds the single settings row that getAllTconfig reads back.
        db.insert("tconfig", null, ContentValues().apply { TCONFIG_DEFAULTS.forEach { (k, v) -> put(k, v) } })
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No hay actualizaciones
    }

    // Método para obtener todas las estaciones de la tabla tfavoritos
    fun obtenerEstaciones(): List<Estacion> {
        println("obtenerEstaciones")
        // Verificar si la base de datos existe
        if (!isDatabaseExists()) {
            println("Database does not exist. Returning empty list.")
            return emptyList()
        }

        val estacionesList = mutableListOf<Estacion>()

        try {
            // The file check above has to come before this, because opening readableDatabase on a
            // missing file creates it and runs onCreate.
            val db: SQLiteDatabase = this.readableDatabase
            val cursor: Cursor = db.query(
                "tfavoritos",          // Nombre de la tabla
                arrayOf("id_estacion", "nombre_estacion", "id_pais"), // Columnas a obtener
                null,                  // Cláusula WHERE
                null,                  // Argumentos de la cláusula WHERE
                null,                  // Agrupación de resultados
                null,                  // Cláusula HAVING
                null                   // Ordenar por
            )

            // Iterar sobre el cursor y obtener cada estación
            while (cursor.moveToNext()) {
                val idEstacionIndex = cursor.getColumnIndex("id_estacion")
                val nombreEstacionIndex = cursor.getColumnIndex("nombre_estacion")
                val idPaisIndex = cursor.getColumnIndex("id_pais")

                // getColumnIndex returns -1 for an unknown column. Rows are added only when all
                // three columns resolve.
                if (idEstacionIndex != -1 && nombreEstacionIndex != -1 && idPaisIndex != -1) {
                    val idEstacion = cursor.getString(idEstacionIndex)
                    val nombreEstacion = cursor.getString(nombreEstacionIndex)
                    val idPais = cursor.getString(idPaisIndex)
                    estacionesList.add(Estacion(idEstacion, nombreEstacion, idPais))
                }
            }
            cursor.close()
            db.close()
            println(estacionesList)
        } catch (e: Exception) {
            println("Error in obtenerEstaciones: ${e.message}")
            println("Returning empty list due to an error.")
            // Any rows already collected are discarded, so the caller sees either the full list or
            // an empty one.
            return emptyList() // Retornar lista vacía en caso de error
        }

        return estacionesList
    }


    /**
     * Only the first row matching all three keys is read. insertarDatosMareasBD keeps one row per
     * id, mes and ano, so there is normally no choice to make.
     */
    fun obtenerMareas(id: String, mes: String, ano: String): String? {
        val db = this.readableDatabase
        val cursor: Cursor = db.query(
            "tmareas", arrayOf("json"), "id = ? AND mes = ? AND ano = ?", arrayOf(id, mes, ano), null, null, null
        )
        var result: String? = null
        // Returns null when no row matches. GetJsonMareas treats that as "not cached".
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow("json"))
        }
        cursor.close()
        db.close()
        return result
    }

    /**
     * Returns the raw JSON for id from tinfo, or null when there is no row. ObtenerTiempoEstacion
     * below does the same against ttiempo.
     */
    fun ObtenerInfoEstacion(id: String?): String? {
        val db = this.readableDatabase
        val cursor: Cursor = db.query(
            "tinfo", arrayOf("json"), "id = ?", arrayOf(id), null, null, null
        )
        var result: String? = null
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow("json"))
        }

        cursor.close()
        db.close()
        return result
    }

    fun ObtenerTiempoEstacion(id: String?): String? {
        val db = this.readableDatabase
        val cursor: Cursor = db.query(
            "ttiempo", arrayOf("json"), "id = ?", arrayOf(id), null, null, null
        )
        var result: String? = null
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow("json"))
        }

        cursor.close()
        db.close()
        return result
    }

    /**
     * Same twidget insert as agregarValorWidget but on this helper's own database. A null valor is
     * stored as SQL NULL.
     */
    fun AbrirAppBD(valor: String?) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", valor)
        }
        // Insertar el nuevo registro
        db.insert("twidget", null, values)

        // Cerrar la base de datos
        db.close()
    }


    private fun isDatabaseExists(): Boolean {
        val dbPath = context?.getDatabasePath(DATABASE_NAME)
        // Only tests for the file at the app's database path. It neither opens the file nor checks
        // its tables.
        return dbPath?.exists() ?: false
    }


    //region WIDGET

    // Método para obtener todas las filas de la tabla tconfig
    fun getAllTconfig(): List<Map<String, String>> {
        println("getAllTconfig")
        // Configuración predeterminada
        val defaultConfig = listOf(TCONFIG_DEFAULTS)

        // Missing file, missing table or missing column all end in the defaults: the last two
        // throw and are caught below.
        try {
            // Verificar si la base de datos existe
            if (!isDatabaseExists()) {
                println("Database does not exist. Returning default config: $defaultConfig")
                return defaultConfig
            }

            val db: SQLiteDatabase = this.readableDatabase
            val configList = mutableListOf<Map<String, String>>()

            // Every tconfig row is returned in table order. An empty table gives an empty list,
            // not the defaults, because the catch is not reached.
            val cursor = db.rawQuery("SELECT * FROM tconfig", null)
            if (cursor.moveToFirst()) {
                do {
                    val row = mutableMapOf<String, String>()
                    // Columns are read by fixed names, and getColumnIndexOrThrow throws if one is
                    // missing. An older database lacking a newly added key therefore falls back to
                    // the defaults for every setting.
                    row["distancia_astros"] = cursor.getString(cursor.getColumnIndexOrThrow("distancia_astros"))
                    row["formato_fecha"] = cursor.getString(cursor.getColumnIndexOrThrow("formato_fecha"))
                    row["formato_hora"] = cursor.getString(cursor.getColumnIndexOrThrow("formato_hora"))
                    row["idioma"] = cursor.getString(cursor.getColumnIndexOrThrow("idioma"))
                    row["primer_dia_semana"] = cursor.getString(cursor.getColumnIndexOrThrow("primer_dia_semana"))
                    row["theme"] = cursor.getString(cursor.getColumnIndexOrThrow("theme"))
                    row["unidad_altura"] = cursor.getString(cursor.getColumnIndexOrThrow("unidad_altura"))
                    row["unidad_tiempo"] = cursor.getString(cursor.getColumnIndexOrThrow("unidad_tiempo"))
                    row["unidad_viento"] = cursor.getString(cursor.getColumnIndexOrThrow("unidad_viento"))
                    row["s_activa"] = cursor.getString(cursor.getColumnIndexOrThrow("s_activa"))
                    row["s_fecha_compra"] = cursor.getString(cursor.getColumnIndexOrThrow("s_fecha_compra"))
                    row["s_fecha_fin"] = cursor.getString(cursor.getColumnIndexOrThrow("s_fecha_fin"))
                    row["s_id"] = cursor.getString(cursor.getColumnIndexOrThrow("s_id"))
                    row["s_ultima_comprobacion"] = cursor.getString(cursor.getColumnIndexOrThrow("s_ultima_comprobacion"))

                    configList.add(row)
                } while (cursor.moveToNext())
            }
            cursor.close()
            println(configList)
            return configList
        } catch (e: Exception) {
            println("Error in getAllTconfig: ${e.message}")
            println("Returning default config due to an error: $defaultConfig")
            // The fallback is a one-element list holding TCONFIG_DEFAULTS, the same shape a normal
            // single-row table gives.
            return defaultConfig
        }
    }


    /**
     * Replaces the cached JSON for id in a table with id and json columns, such as tinfo or
     * ttiempo. A null or empty tabla or id returns without touching the database. A null json is
     * stored as NULL, which the readers return as null.
     */
    fun insertarDatosBD(tabla: String?, id: String?, json: String?) {
        if (tabla.isNullOrEmpty() || id.isNullOrEmpty()){
            println("insertarDatosBD: tabla o id nulos o vacíos. No se insertará nada.")
            return
        }
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase

            // Deleting first is what keeps one row per id. delete returns the number of rows
            // removed, 0 for a new id.
            println("Registros eliminados con id '$id': ${db.delete(tabla, "id = ?", arrayOf(id))}")
            // Crear un objeto ContentValues para insertar el nuevo dato
            val values = ContentValues().apply {
                put("id", id)          // Asociamos el ID
                put("json", json)    // Asociamos el JSON
            }
            // insert reports failure by returning -1 rather than throwing, so a failed insert is
            // printed and does not reach the catch.
            println("Fila insertada con id: ${db.insert(tabla, null, values)}")
        }catch (e: Exception){
            println("Error al insertar datos en la BD: $e")
        }finally {
            db?.close()
        }
    }

    /**
     * Replaces the cached tide JSON for one station, month and year in the given table. It skips
     * the write on a null or empty tabla or id, like insertarDatosBD.
     */
    fun insertarDatosMareasBD(tabla: String?, id: String?, mes:String, ano:String, json: String?) {
        if (tabla.isNullOrEmpty() || id.isNullOrEmpty()){
            println("insertarDatosMareasBD: tabla o id nulos o vacíos. No se insertará nada.")
            return
        }
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            // The key is matched as exact text, so mes "3" and "03" are different rows. Callers
            // must format months the same way as obtenerMareas is queried.
            println("Registros eliminados con id='$id', mes='$mes', año='$ano': ${db.delete(tabla, "id = ? AND mes = ? AND ano = ?", arrayOf(id, mes, ano))}")
            // Crear un objeto ContentValues para insertar el nuevo dato
            val values = ContentValues().apply {
                put("id", id) // Asociamos el ID
                put("mes", mes)      // Asociamos el mes
                put("ano", ano)      // Asociamos el año
                put("json", json) // Asociamos el JSON
            }
            println("Fila insertada con id: ${db.insert(tabla, null, values)}")
        }catch (e: Exception){
            println("Error al insertar datos en la BD: $e")
        }finally {
            db?.close()
        }
    }

    //endregion

}
