/*
 * Describes for Gson a JSON object holding a year, a month, a code and a list of days, each day
 * with sun and moon times, tides, periods and upcoming phases. Every property is a nullable String
 * or list defaulting to null, so a key missing from the JSON simply leaves its property null.
 */
package com.talrotra.app

import com.google.gson.annotations.SerializedName

class JsonMareas {

    @SerializedName("ano")
    var ano: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("dias")
    var dias: List<Dias>? = null

    @SerializedName("mes")
    var mes: String? = null

    /**
     * One element of dias. Its times, coefficients and lunar values are all kept as raw strings,
     * so any parsing into numbers or times happens in the code that reads them.
     */
    inner class Dias {
        @SerializedName("salida_sol")
        var salida_sol: String? = null

        @SerializedName("puesta_sol")
        var puesta_sol: String? = null

        @SerializedName("salida_luna")
        var salida_luna: String? = null

        @SerializedName("puesta_luna")
        var puesta_luna: String? = null

        /**
         * From here the JSON keys are short codes while the properties carry longer names. Gson
         * matches on the annotation string, so a property can be renamed freely, but changing the
         * string breaks the mapping.
         */
        @SerializedName("amhai")
        var amanecer_azul_inicio: String? = null

        @SerializedName("amhaf")
        var amanecer_azul_fin: String? = null

        @SerializedName("amhdi")
        var amanecer_dorado_inicio: String? = null

        @SerializedName("amhdf")
        var amanecer_dorado_fin: String? = null

        @SerializedName("athai")
        var atardecer_azul_inicio: String? = null

        @SerializedName("athaf")
        var atardecer_azul_fin: String? = null

        @SerializedName("athdi")
        var atardecer_dorado_inicio: String? = null

        @SerializedName("athdf")
        var atardecer_dorado_fin: String? = null

        /**
         * Nested lists are parsed into the inner classes below. A day without mareas, periodos or
         * proximas_fases leaves that list null rather than empty.
         */
        @SerializedName("mareas")
        var mareas: List<Mareas>? = null

        @SerializedName("periodos")
        var periodos: List<Periodos>? = null

        @SerializedName("proximas_fases")
        var proximas_fases: List<Fases>? = null

        @SerializedName("dia")
        var dia: String? = null

        @SerializedName("amci")
        var amanecer: String? = null

        @SerializedName("atcf")
        var atardecer: String? = null

        @SerializedName("coeficiente")
        var coeficiente: String? = null

        @SerializedName("coeficiente12")
        var coeficiente12: String? = null

        @SerializedName("fr_coeficiente")
        var fr_coeficiente: String? = null

        @SerializedName("fr_coeficiente12")
        var fr_coeficiente12: String? = null

        @SerializedName("edad_lunar")
        var edad_lunar: String? = null

        @SerializedName("iluminacion")
        var iluminacion: String? = null

        @SerializedName("fase_lunar")
        var fase_lunar: String? = null

        @SerializedName("siguiente_luna")
        var siguiente_luna: String? = null

        @SerializedName("siguiente_sol")
        var siguiente_sol: String? = null

        @SerializedName("utc")
        var utc: String? = null
    }

    /**
     * One tide entry inside a day; JsonMareas2 holds the same five keys as a non-null data class.
     */
    inner class Mareas {
        @SerializedName("altura")
        var altura: String? = null

        @SerializedName("coeficiente")
        var coeficiente: String? = null

        @SerializedName("fr_coeficiente")
        var fr_coeficiente: String? = null

        @SerializedName("hora")
        var hora: String? = null

        @SerializedName("tipo")
        var tipo: String? = null
    }

    inner class Fases {
        @SerializedName("fase")
        var fase: String? = null

        @SerializedName("dia")
        var dia: String? = null

        @SerializedName("mes")
        var mes: String? = null
    }

    inner class Periodos {
        @SerializedName("inicio")
        var inicio: String? = null

        @SerializedName("fin")
        var fin: String? = null

        @SerializedName("actividad")
        var actividad: String? = null

        @SerializedName("tipo")
        var tipo: String? = null
    }
}
