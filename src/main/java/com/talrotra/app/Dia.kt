/*
 * Mutable holder of two Int fields defaulting to 0 and a private nullable String.
 */
package com.talrotra.app

class Dia {

    var puesta_sol: Int = 0
    var salida_sol: Int = 0
    private var dia: String? = null

}
