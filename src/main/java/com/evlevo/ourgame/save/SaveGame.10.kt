package com.evlevo.ourgame.save

import kotlinx.serialization.Serializable

object SaveGame {

    @Serializable
    class SaveData {
    }

    // Tipo, posición y contador de entregas de un sitio.
    @Serializable
    class SiteData {
        /**
         * Defaults let older saves missing these fields still decode.
         */
        var type: String = "HOUSE"
        var x = 0
        var y = 0
        var delivered = 0
    }

}
