/*
 * Plays the river track as a looping streamed Music, keeping its volume in a field that play
 * reapplies before starting.
 */
package com.evlevo.ourgame.audio

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music

/** Streamed river loop, used on the WebGL backend. */
internal class MusicRiver(path: String) : River {
    private val music: Music = Gdx.audio.newMusic(Gdx.files.internal(path)).apply { isLooping = true }
    override var volume: Float = 0.25f
        set(value) { field = value; music.volume = value }
    /**
     * The isPlaying check makes a repeated play call only reapply the volume while the stream is
     * already running.
     */
    override fun play() { music.volume = volume; if (!music.isPlaying) music.play() }
    override fun pause() { music.pause() }
    override fun dispose() { music.dispose() }
}
