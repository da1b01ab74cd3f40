/*
 * Describes the shape of a JSON weather response so Gson can fill it: the root holds a code, a
 * swell scale, a list of Res entries and a Data1 wrapper whose weather list gives one Weather per
 * day, each with Hourly entries that may carry an AirQuality block. Every leaf value is kept as a
 * nullable String, so a key missing from the JSON leaves its field null and any number must be
 * parsed by the caller.
 */
package com.talrotra.app

import com.google.gson.annotations.SerializedName

class JsonTiempo {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("res")
    var res: List<Res>? = null

    inner class Res {

        @SerializedName("c")
        var c: String? = null

        @SerializedName("d")
        var d: String? = null

        @SerializedName("t1")
        var t1: String? = null

        @SerializedName("t2")
        var t2: String? = null

        @SerializedName("o1")
        var o1: String? = null

        @SerializedName("o2")
        var o2: String? = null

        @SerializedName("v1")
        var v1: String? = null

        @SerializedName("v2")
        var v2: String? = null

    }

    @SerializedName("swell_scale")
    var swellScale: String? = null

    /**
     * The JSON key is "data" but the Kotlin field is data1, so code reading the daily list goes
     * through data1.
     */
    @SerializedName("data")
    var data1: Data1? = null

    inner class Data1 {

        /**
         * Each element is built from the Weather class declared beside Data1, not inside it.
         */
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

        @SerializedName("uvIndex")
        var uvIndex: String? = null

        /**
         * Hourly entries for the day; this is null rather than an empty list when the key is
         * absent.
         */
        @SerializedName("hourly")
        var hourly: List<Hourly>? = null

    }

    class Hourly {

        @SerializedName("tempF")
        var tempF: String? = null

        @SerializedName("FeelsLikeF")
        var feelsLikeF: String? = null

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

        @SerializedName("precipMM")
        var precipMM: String? = null

        @SerializedName("humidity")
        var humidity: String? = null

        @SerializedName("pressure")
        var pressure: String? = null

        @SerializedName("chanceofrain")
        var chanceofrain: String? = null

        @SerializedName("weatherCode")
        var weatherCode: String? = null

        @SerializedName("DewPointF")
        var dewPointF: String? = null

        /**
         * A nested object rather than a string, and it stays null when the hour has no air_quality
         * key.
         */
        @SerializedName("air_quality")
        var air_quality: AirQuality? = null

    }

    inner class AirQuality {

        /**
         * The hyphenated key cannot be a Kotlin identifier, so this annotation is the only link
         * between it and epa_index.
         */
        @SerializedName("us-epa-index")
        var epa_index: String? = null

    }

}
