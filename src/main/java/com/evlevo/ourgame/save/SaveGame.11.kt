package com.evlevo.ourgame.save

import kotlinx.serialization.Serializable

object SaveGame {

    /**
     * Fields absent from saved data take these defaults when decoded.
     */
    @Serializable
    class VillagerData {
        var name: String = ""
        var gender: String = ""
        var home: Int = 0
        var job: String = ""
        var occupation: String = ""
        /**
         * A save without ageDays loads the villager at 20 days.
         */
        var ageDays: Int = 20
        var brickBakes: Int = 0
        var sickDays: Int = 0
        var schoolDays: Int = 0
        var educated: Boolean = false
        var x: Float = 0f
        var y: Float = 0f
        var hungerDays: Int = 0
        var coldDays: Int = 0
    }

}
