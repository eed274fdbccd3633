package com.evlevo.ourgame.audio

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.utils.Disposable
import com.evlevo.ourgame.world.GameSound

/**
 * Audio routed through LibGDX: one sound instance per effect, panned by the
 * horizontal offset from the camera centre, scaled by the camera zoom, and
 * dropped when outside the view. The river loops separately.
 */
class Sounds(private val camera: OrthographicCamera) : Disposable {
    private val chop: Sound = Gdx.audio.newSound(Gdx.files.internal("sounds/chop.wav"))
    private val splash: Sound = Gdx.audio.newSound(Gdx.files.internal("sounds/splash.wav"))
    private val river: River = River.create("sounds/river.wav").apply { volume = RIVER_VOLUME }

    var enabled: Boolean = true
        set(value) { field = value; if (value) river.play() else river.pause() }

    /** Master level (0..1), scaling the effects and the river bed with it. */
    var volume: Float = 1f
        set(value) { field = value.coerceIn(0f, 1f); river.volume = RIVER_VOLUME * field }

    fun start() { if (enabled) river.play() }
    /**
     * Leaves enabled untouched so appResumed restarts the river only if sound is still on.
     */
    fun appPaused() { river.pause() }
    fun appResumed() { if (enabled) river.play() }

    fun play(sound: GameSound, x: Float, y: Float) {
        if (!enabled) return
        // Visible half-extents in world units, which grow with zoom.
        val halfW = camera.viewportWidth * camera.zoom / 2
        val halfH = camera.viewportHeight * camera.zoom / 2
        val dx = x - camera.position.x
        val dy = y - camera.position.y
        if (dx < -halfW || dx > halfW || dy < -halfH || dy > halfH) return

        // Zoom 2 gives 0.6; zoom 0.5 gives 2.4, capped at 1; from zoom 4.8 it stays at 0.25.
        val volume = (1.2f / camera.zoom).coerceIn(0.25f, 1f)
        // Capped at ±0.6 so a sound at the screen edge never plays from one side only; dx = halfW
        // / 2 gives 0.3.
        val pan = (dx / halfW).coerceIn(-1f, 1f) * 0.6f
        // Random pitch in 0.9..1.1 so repeated hits don't sound identical.
        val pitch = 0.9f + Math.random().toFloat() * 0.2f
        when (sound) {
            GameSound.CHOP -> chop.play(0.5f * volume * this.volume, pitch, pan)
            GameSound.SPLASH -> splash.play(0.6f * volume * this.volume, pitch, pan)
        }
    }

    override fun dispose() {
        chop.dispose()
        splash.dispose()
        river.dispose()
    }

    companion object { private const val RIVER_VOLUME = 0.25f }
}
