/*
 * Holds three strings, the last readable only through getidPais; each construction prints a line.
 */
package com.talrotra.app

class Estacion(
    val idEstacion: String,
    val nombreEstacion: String,
    private val idPais: String
) {

    init {
        println("Estacion caca")
    }

    fun getidPais(): String {
        return idPais
    }
}
