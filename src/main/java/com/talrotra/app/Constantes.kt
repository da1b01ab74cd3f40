/*
 * Holds app-wide compile-time constants, among them a server base URL.
 */
package com.talrotra.app

object Constantes {
    const val SERVER_URL_IO = "https://io-s2.example/v003/"
    const val K =  "YOUR_API_KEY"
}
