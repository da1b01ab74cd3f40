/*
 * Gson-mapped holder of three nullable strings read from the JSON keys ano, ini and fin.
 */
package com.talrotra.app

import com.google.gson.annotations.SerializedName

class DstEntry {

    @SerializedName("ano")
    var ano: String? = null

    @SerializedName("ini")
    var ini: String? = null

    @SerializedName("fin")
    var fin: String? = null

}
