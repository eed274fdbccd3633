package com.evlevo.ourgame.save

import com.badlogic.gdx.Preferences

/** Persists saves in libGDX Preferences, one entry per save name. */
class PrefsSaveStore(private val prefs: Preferences) : SaveStore {

    /**
     * contains is checked first so that a missing key reads as null, the same as in FileSaveStore.
     */
    override fun read(name: String): String? =
        if (prefs.contains(name)) prefs.getString(name) else null

    override fun write(name: String, text: String) {
        prefs.putString(name, text)
        // Preferences changes stay in memory until flushed, so skipping this could lose the save
        // when the app closes.
        prefs.flush()
    }

    override fun delete(name: String) {
        prefs.remove(name)
        prefs.flush()
    }
}
