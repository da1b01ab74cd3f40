/*
 * Immutable Gson model of a period entry, matching JsonMareas.Periodos plus the accion and hora
 * keys, all held as non-null strings.
 */
package com.talrotra.app

import com.google.gson.annotations.SerializedName

data class JsonPeriodos(
    @SerializedName("accion")  val accion: String,
    @SerializedName("actividad") val actividad: String,
    @SerializedName("fin")     val fin: String,
    @SerializedName("hora")    val hora: String,
    @SerializedName("inicio")  val inicio: String,
    @SerializedName("tipo")    val tipo: String
)
