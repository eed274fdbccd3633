package com.evlevo.ourgame.entities

/**
 * A finished structure on the map.
 */
class Building(
    type: BuildingType,
    val tileX: Int,
    val tileY: Int,
    level: Int = 1,
) {
    /**
     * The type can change after placement, but only from inside this module.
     */
    var type: BuildingType = type
        internal set
    var level: Int = level

    /**
     * Only HOUSE counts as wooden; a BRICK_HOUSE does not.
     */
    val isWooden get() = type == BuildingType.HOUSE

    var leader: Villager? = null

    var since: Int = 0

    var workDays: Int = 0

    /** Whether the animals kept here need pasture (everything but chickens). */
    val grazes get() = animal != null && animal != Animal.CHICKEN && animals > 0

    var leading: Boolean = false

    var noPasture: Boolean = false

    var animal: Animal? = null
    var animals: Int = 0

    var pasture: Int = -1

    var produce: Float = 0f

    var feed: Int = 0
    var grazedToday: Boolean = false
}
