/*
 * Sends form-encoded POST requests to one server address and returns each response body as text.
 * Each public method builds a query string from several parts: a method selector m, Constantes.K,
 * the app version from the Context, a key from a Funciones combikey call, its own parameters, the
 * current millisecond time r and s=1. It then passes that string to postRequest. postRequest
 * blocks on a shared client, so callers must run these methods off Android's main thread.
 */
package com.talrotra.app

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object IO {
    /**
     * Built on first access and then shared by every request. Each of the connect, read and write
     * phases gets up to 10 seconds before the call fails with an IOException.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 500 * 1024 = 512000 bytes. The limit is checked against the fully read body, so a 600 KB
     * reply (614400 bytes) is loaded into memory and then rejected.
     */
    private const val MAX_RESPONSE_BYTES = 500 * 1024

    private val mediaType = "application/x-www-form-urlencoded".toMediaType()

    /** The server's address; the system property talrotra.server replaces it when given. */
    private val serverUrl: String
        get() = System.getProperty("talrotra.server") ?: Constantes.SERVER_URL_IO

    @Throws(IOException::class)
    private fun postRequest(url: String, body: RequestBody): String {
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // execute() blocks until the reply arrives, and use closes the response on every path,
        // including the throws below.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Respuesta inesperada: $response")

            val bytes = response.body?.bytes()
            if (bytes != null && bytes.size > MAX_RESPONSE_BYTES) {
                throw IOException("Respuesta demasiado grande")
            }

            // A reply without a body yields an empty string, not null.
            bytes?.toString(Charsets.UTF_8) ?: ""
        }
    }

    @Throws(IOException::class)
    fun GetJsonInfo(id_estacion: String?, context: Context): String? {
        // The language code en is fixed here and is also sent as parameter i, so the two stay in
        // step.
        val hashkey = Funciones.combikeyStationInfo("en", id_estacion)
        val frm =
            "m=station_info&k=" + Constantes.K + "&v=" +
            Funciones.getVersionName(context) + "&x=" + hashkey +
            "&i=en&c=" + id_estacion +
            "&r=" + System.currentTimeMillis() + "&s=1"
        return postRequest(
            serverUrl,
            frm.toRequestBody(mediaType)
        )
    }

    @Throws(IOException::class)
    fun GetJsonMareas(id_estacion: String?, mes: String, ano: String, context: Context): String {
        Funciones.GenerarFechaHoraLocalStr()
        val hashkey = if (id_estacion != null) Funciones.combikeyMCache(id_estacion, mes, ano) else null
        val frm =
            "m=mcache&k=" + Constantes.K + "&v=" +
            Funciones.getVersionName(context) + "&x=" + hashkey +
            "&c=" + id_estacion +
            "&i=" + mes + "&a=" + ano +
            "&r=" + System.currentTimeMillis() + "&s=1"
        return postRequest(
            serverUrl,
            frm.toRequestBody(mediaType)
        )
    }

    @Throws(IOException::class)
    fun GetJsonTiempo(id_estacion: String?, lat: String, lon: String, context: Context): String {
        // The time string is captured once because the same value must appear both in the key and
        // in the f parameter.
        val f = Funciones.GenerarFechaHoraLocalStr()
        val hashkey = Funciones.combikeyWCache(id_estacion, lat, lon, f)
        val frm =
            "m=wcache&k=" + Constantes.K + "&v=" +
            Funciones.getVersionName(context) + "&x=" + hashkey +
            "&c=" + id_estacion +
            "&l=" + lat + "&g=" + lon +
            "&f=" + f +
            "&r=" + System.currentTimeMillis() + "&s=1"
        return postRequest(
            serverUrl,
            frm.toRequestBody(mediaType)
        )
    }
}
