/*
 * Moves a log east at a fixed speed on each update, keeps it on the river's middle line, and
 * reports when its x reaches the map width.
 */
package com.evlevo.ourgame.entities

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.world.GameMap

/** A log floating down the river to the buyer at the map's east edge. */
class Log(x: Float, y: Float) {
    var x: Float = x
        private set
    var y: Float = y
        private set

    /** Drifts downstream along the river's middle; returns true once the log leaves the map and is sold. */
    fun update(map: GameMap, dt: Float): Boolean {
        x += Balance.LOG_FLOAT_SPEED * dt
        // y is worked out again from x, so the log follows the river's bends.
        y = map.riverCenterY(x)
        return x >= map.width
    }
}
