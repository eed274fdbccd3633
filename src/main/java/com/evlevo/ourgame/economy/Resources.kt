/*
 * Holds the mutable money and stock counts that Fair and Shop change through world.resources.
 * Dinars, food, meals and firewood start at Balance values, everything else at zero, and no field
 * is bounded here.
 */
package com.evlevo.ourgame.economy

import com.evlevo.ourgame.config.Balance
/** Novac i zalihe. */
class Resources {
    var bricks: Int = 0
    var cabbage: Int = 0
    var flour: Int = 0
    var grain: Int = 0
    var hay: Int = 0
    var herbs: Int = 0
    var logs: Int = 0
    var onion: Int = 0
    var pepper: Int = 0
    var potato: Int = 0
    var sauerkraut: Int = 0
    var sweaters: Int = 0
    var wool: Int = 0
    var dinars: Int = Balance.START_DINARS
    var food: Int = Balance.START_FOOD
    var meals: Int = Balance.START_MEALS
    var firewood: Int = Balance.START_FIREWOOD
}
