/*
 * Maps "case_" keys to text resolved from the app's string resources through the Context passed
 * in. Every getString call runs once, while the constructor initialises ESTADO_TIEMPO, so the
 * strings follow the configuration and locale of that Context at that moment. They do not change
 * if the configuration changes later. The instance keeps the Context for as long as it lives.
 */
package com.talrotra.app

import android.content.Context

class EstadoTiempo(private val context: Context) {

    /**
     * Each key is "case_" plus a number and, apart from case_100, points at the string resource of
     * the same name. case_100 maps to an empty string, while a key absent from the map returns
     * null from get, so callers can tell the two apart. mapOf keeps the listed order when
     * iterated.
     */
    val ESTADO_TIEMPO: Map<String, String> = mapOf(
        "case_100" to "",
        "case_113" to context.getString(R.string.case_113),
        "case_116" to context.getString(R.string.case_116),
        "case_119" to context.getString(R.string.case_119),
        "case_122" to context.getString(R.string.case_122),
        "case_143" to context.getString(R.string.case_143),
        "case_176" to context.getString(R.string.case_176),
        "case_179" to context.getString(R.string.case_179),
        "case_182" to context.getString(R.string.case_182),
        "case_185" to context.getString(R.string.case_185),
        "case_200" to context.getString(R.string.case_200),
        "case_227" to context.getString(R.string.case_227),
        "case_230" to context.getString(R.string.case_230),
        "case_248" to context.getString(R.string.case_248),
        "case_260" to context.getString(R.string.case_260),
        "case_263" to context.getString(R.string.case_263),
        "case_266" to context.getString(R.string.case_266),
        "case_281" to context.getString(R.string.case_281),
        "case_284" to context.getString(R.string.case_284),
        "case_293" to context.getString(R.string.case_293),
        "case_296" to context.getString(R.string.case_296),
        "case_299" to context.getString(R.string.case_299),
        "case_302" to context.getString(R.string.case_302),
        "case_305" to context.getString(R.string.case_305),
        "case_308" to context.getString(R.string.case_308),
        "case_311" to context.getString(R.string.case_311),
        "case_314" to context.getString(R.string.case_314),
        "case_317" to context.getString(R.string.case_317),
        "case_320" to context.getString(R.string.case_320),
        "case_323" to context.getString(R.string.case_323),
        "case_326" to context.getString(R.string.case_326),
        "case_329" to context.getString(R.string.case_329),
        "case_332" to context.getString(R.string.case_332),
        "case_335" to context.getString(R.string.case_335),
        "case_338" to context.getString(R.string.case_338),
        "case_350" to context.getString(R.string.case_350),
        "case_353" to context.getString(R.string.case_353),
        "case_356" to context.getString(R.string.case_356),
        "case_359" to context.getString(R.string.case_359),
        "case_362" to context.getString(R.string.case_362),
        "case_365" to context.getString(R.string.case_365),
        "case_368" to context.getString(R.string.case_368),
        "case_371" to context.getString(R.string.case_371),
        "case_374" to context.getString(R.string.case_374),
        "case_377" to context.getString(R.string.case_377),
        "case_386" to context.getString(R.string.case_386),
        "case_389" to context.getString(R.string.case_389),
        "case_392" to context.getString(R.string.case_392),
        "case_395" to context.getString(R.string.case_395)
    )
}
