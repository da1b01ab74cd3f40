/*
 * Describes a marine forecast JSON response for Gson, using the same root, daily Weather and
 * Hourly layout as JsonTiempo but reading the day list from a "data2" key and adding wave, swell
 * and water fields per hour. Every value is a nullable String, left null when its key is absent,
 * so callers must null-check and parse.
 */
package com.talrotra.app

import com.google.gson.annotations.SerializedName

class JsonTiempoMar {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("swell_scale")
    var swellScale: String? = null

    /**
     * Gson looks for "data2" here, so a response that uses "data" instead leaves this field null.
     */
    @SerializedName("data2")
    var data2: Data2? = null

    inner class Data2 {

        @SerializedName("weather")
        var weather: List<Weather>? = null

    }

    inner class Weather {

        @SerializedName("date")
        var date: String? = null

        @SerializedName("maxtempF")
        var maxtempF: String? = null

        @SerializedName("mintempF")
        var mintempF: String? = null

        @SerializedName("hourly")
        var hourly: List<Hourly>? = null

    }

    class Hourly {

        @SerializedName("tempF")
        var tempF: String? = null

        @SerializedName("WindGustKmph")
        var windGustKmph: String? = null

        @SerializedName("WindGustMiles")
        var windGustMiles: String? = null

        @SerializedName("winddirDegree")
        var winddirDegree: String? = null

        @SerializedName("winddir16Point")
        var winddir16Point: String? = null

        @SerializedName("windspeedKmph")
        var windspeedKmph: String? = null

        @SerializedName("windspeedMiles")
        var windspeedMiles: String? = null

        /**
         * Wave and swell values arrive as text, and converting them to numbers is up to whoever
         * reads this class.
         */
        @SerializedName("sigHeight_m")
        var sigHeight_m: String? = null

        @SerializedName("waterTemp_F")
        var waterTemp_F: String? = null

        @SerializedName("swellHeight_m")
        var swellHeight_m: String? = null

        @SerializedName("swellPeriod_secs")
        var swellPeriod_secs: String? = null

        @SerializedName("swellDir")
        var swellDir: String? = null

        @SerializedName("swellDir16Point")
        var swellDir16Point: String? = null

    }

}
