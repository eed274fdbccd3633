package com.evlevo.ourgame.audio

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.AudioDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Gapless river loop for the native backends, played off its own thread from
 * the decoded WAV samples: play, pause and volume changes fade over a few
 * blocks, and once faded out while paused the thread idles without writing.
 */
internal class RiverLoop(path: String) : River {
    private val samples: ShortArray
    private val rate: Int

    @Volatile override var volume: Float = 0.25f
    @Volatile private var playing = false
    @Volatile private var running = true
    private var thread: Thread? = null

    init {
        val bytes = Gdx.files.internal(path).readBytes()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Fallback rate when no "fmt " chunk comes before "data".
        var r = 22050
        var data = ShortArray(0)
        // Walk the RIFF chunks, taking the rate from "fmt " and the samples from "data".
        var pos = 12
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = buf.getInt(pos + 4)
            if (id == "fmt ") r = buf.getInt(pos + 12)
            if (id == "data") {
                // Clamped to the bytes actually present, then read as 16-bit samples for the mono
                // device opened in run.
                val count = minOf(size, bytes.size - pos - 8) / 2
                data = ShortArray(count) { buf.getShort(pos + 8 + it * 2) }
                break
            }
            // Chunk bodies are padded to even length, so an odd size skips one more byte.
            pos += 8 + size + (size and 1)
        }
        samples = data
        rate = r
    }

    override fun play() {
        playing = true
        // Only one thread is ever started; with no samples, play just sets the flag.
        if (thread == null && samples.isNotEmpty()) {
            thread = Thread({ run() }, "reka").apply { isDaemon = true; start() }
        }
    }

    override fun pause() { playing = false }

    private fun run() {
        // If no device can be opened the thread ends, and since thread stays set, play never
        // retries.
        val device = try { Gdx.audio.newAudioDevice(rate, true) } catch (_: Exception) { return }
        var pos = 0
        var gain = 0f
        val chunk = ShortArray(CHUNK)
        try {
            while (running) {
                val target = if (playing) volume else 0f
                // Paused and faded out: idle without feeding the device.
                if (!playing && gain <= 0.0001f) { Thread.sleep(40); continue }
                // From gain 0 to target 0.25, one block adds 0.15 × 0.25 = 0.0375.
                val step = (target - gain) / CHUNK * FADE
                for (i in 0 until CHUNK) {
                    gain += step
                    // Clamp so the last steps never overshoot the target.
                    if ((step > 0f && gain > target) || (step < 0f && gain < target)) gain = target
                    chunk[i] = (samples[pos] * gain).toInt().toShort()
                    // Wrapping here keeps the loop seamless across blocks.
                    if (++pos == samples.size) pos = 0
                }
                device.writeSamples(chunk, 0, CHUNK)
            }
        } catch (_: InterruptedException) {
        } finally {
            device.dispose()
        }
    }

    override fun dispose() {
        running = false
        // Interrupt cuts the 40 ms idle sleep short; run then disposes the device.
        thread?.interrupt()
    }

    companion object {
        // Samples per block; each block closes FADE of the gap to the target gain.
        private const val CHUNK = 1024
        private const val FADE = 0.15f
    }
}
