package com.evlevo.ourgame.world

class Calendar {
    var time = 0f
        private set
    var day = 1
        private set

    internal fun restore(day: Int, time: Float) { this.day = day.coerceAtLeast(1); this.time = time.coerceIn(0f, 20f) }

    val dayProgress: Float get() = time / 20f
    /**
     * Each season lasts 6 days. Day 7 is the first day of the second season, and the index wraps
     * after the last season.
     */
    val season: Season get() = Season.entries[((day - 1) / 6) % Season.entries.size]
    val dayOfSeason: Int get() = ((day - 1) % 6) + 1
    val year: Int get() = (day - 1) / (Season.entries.size * 6) + 1

    /** Vraća true kad prođe još jedan dan. */
    fun update(dt: Float): Boolean {
        time += dt
        if (time >= 20f) {
            time -= 20f
            day++
            return true
        }
        return false
    }
}
