package com.evlevo.ourgame.save

import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.world.VillageLevel
import com.evlevo.ourgame.world.WeatherKind
import com.evlevo.ourgame.world.World
import kotlinx.serialization.Serializable

object SaveGame {
    @Serializable
    class BuildingData {
        var type: String = ""
        var x: Int = 0
        var y: Int = 0
        var level: Int = 1
        var animal: String = ""
        var animals: Int = 0
        var produce: Float = 0f
        var feed: Int = 0
        var workDays: Int = 0
        var since: Int = 0
        var pasture: Int = -1
        var grazedToday: Boolean = false
    }

    private fun oldGameLevel(world: World): VillageLevel {
        var level = VillageLevel.ZASELAK
        // Later entries overwrite earlier ones, so the result is the last level in declaration
        // order whose winter and population thresholds are both met.
        for (item in VillageLevel.entries) if (world.wintersSurvived >= item.winters && world.villagers.size >= item.people) level = item
        val bricks = world.hasKiln || world.resources.bricks > 0 || world.buildings.any { it.type == BuildingType.BRICK_HOUSE }
            || world.villagers.any { it.occupation == Occupation.BRICKMAKER }
            || world.sites.any { it.type == SiteType.KILN || it.type == SiteType.BRICK_HOUSE }
        // Any trace of brickmaking lifts only the lowest level to SELO; higher levels are left as
        // computed.
        if (bricks && level == VillageLevel.ZASELAK) level = VillageLevel.SELO
        if (world.villagers.any { it.occupation == Occupation.FORESTER } && level == VillageLevel.ZASELAK) level = VillageLevel.SELO
        return level
    }

    /**
     * Unknown or empty names fall back to NONE instead of throwing.
     */
    private fun weatherOf(name: String) = WeatherKind.entries.firstOrNull { it.name == name } ?: WeatherKind.NONE

    /**
     * Unrecognised job ids map to IDLE.
     */
    private fun fromOldJob(id: String) = when (id) {
        "fisher" -> Occupation.FISHER; "woodcutter" -> Occupation.WOODCUTTER; "housewife" -> Occupation.COOK; else -> Occupation.IDLE
    }

    fun fromJson(text: String): World = fromJson(text, null)
}
