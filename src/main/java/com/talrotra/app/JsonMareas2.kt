/*
 * Immutable Gson model of one tide entry with the same five keys as JsonMareas.Mareas, all held as
 * non-null strings.
 */
package com.talrotra.app

import com.google.gson.annotations.SerializedName

data class JsonMareas2(
    @SerializedName("altura")      val altura: String,
    @SerializedName("coeficiente") val coeficiente: String,
    @SerializedName("fr_coeficiente") val fr_coeficiente: String,
    @SerializedName("hora")        val hora: String,
    @SerializedName("tipo")        val tipo: String
)
