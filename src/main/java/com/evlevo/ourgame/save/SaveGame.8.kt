package com.evlevo.ourgame.save

import kotlinx.serialization.Serializable

/**
 * Holds no state itself; it only groups the serializable SaveData class.
 */
object SaveGame {

    /**
     * Serializable save state. Every property has a default value, so a save
     * that lacks some keys still decodes.
     */
    @Serializable
    class SaveData
}
