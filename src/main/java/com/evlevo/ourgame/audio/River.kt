package com.evlevo.ourgame.audio

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Disposable

/**
 * A looping background source whose volume is kept across pause and can be set before play.
 */
internal interface River : Disposable {
    var volume: Float
    /**
     * Safe to call repeatedly: neither implementation restarts or duplicates playback.
     */
    fun play()
    fun pause()

    companion object {
        // WebGL gets the streamed Music source; the other backends get the
        // threaded RiverLoop.
        fun create(path: String): River =
            if (Gdx.app.type == Application.ApplicationType.WebGL) MusicRiver(path)
            else RiverLoop(path)
    }
}
