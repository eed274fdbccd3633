/*
 * Chooses the SaveStore for the running libGDX backend; forPlatform reads Gdx.app.type, so call it
 * only after the application has started.
 */
package com.evlevo.ourgame.save

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx

object SaveStores {
    fun forPlatform(): SaveStore = when (Gdx.app.type) {
        // Android saves sit at the root of app-local storage.
        Application.ApplicationType.Android ->
            FileSaveStore(Gdx.files.local(""))
        Application.ApplicationType.WebGL ->
            PrefsSaveStore(Gdx.app.getPreferences("sumadija-saves"))
        else -> // desktop: ~/.sumadija
            FileSaveStore(Gdx.files.external(".sumadija"))
    }
}
