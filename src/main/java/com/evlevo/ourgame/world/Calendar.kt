/*
 * Keeps the in-game clock: update adds frame time and rolls it into a new day once it reaches
 * Balance.DAY_LENGTH. Season, day of season and year are all derived from the 1-based day count.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
class Calendar {
    var time = 0f
        private set
    var day = 1
        private set

    internal fun restore(day: Int, time: Float) { this.day = day.coerceAtLeast(1); this.time = time.coerceIn(0f, Balance.DAY_LENGTH) }

    val dayProgress: Float get() = time / Balance.DAY_LENGTH
    val season: Season get() = Season.entries[((day - 1) / Balance.SEASON_DAYS) % Season.entries.size]
    val dayOfSeason: Int get() = ((day - 1) % Balance.SEASON_DAYS) + 1
    val year: Int get() = (day - 1) / (Season.entries.size * Balance.SEASON_DAYS) + 1

    /** Vraća true kad prođe još jedan dan. */
    fun update(dt: Float): Boolean {
        time += dt
        if (time >= Balance.DAY_LENGTH) {
            // Subtracting the length, not zeroing it, carries any overshoot into the new day.
            time -= Balance.DAY_LENGTH
            day++
            return true
        }
        return false
    }
}
