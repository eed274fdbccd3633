package com.evlevo.ourgame.save

import kotlinx.serialization.json.Json

// Holds the save format version and the shared JSON configuration used when reading and writing saves.
object SaveGame {

    private const val VERSION = 12

    internal val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        // Null or unknown enum values load as the property's default.
        coerceInputValues = true
    }

}
