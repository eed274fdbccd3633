/*
 * Checks that SaveGame and Campaign survive a trip through their JSON text. A world played for a
 * few days and then edited is saved and read back, and the result is compared with the original. A
 * save that claims an unknown version is refused. A campaign that is written, read and written
 * again gives the same text.
 */
package com.evlevo.ourgame.save

import com.evlevo.ourgame.entities.Log
import com.evlevo.ourgame.world.Campaign
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.Region
import com.evlevo.ourgame.world.World
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SaveGameTest {
    @Test
    fun savedVillageLoadsTheSame() {
        val world = World(GameMap.create(Region.SUMADIJA, 77L))
        // A seeded random makes the days played the same on every run.
        world.random = kotlin.random.Random(77L)
        world.onMessage = { }
        while (world.calendar.day < 3) world.update(0.05f)
        // Values a fresh world would not have, so a field dropped by the save shows up.
        world.resources.bricks = 7
        world.logs.add(Log(3.5f, 9.25f))
        val back = SaveGame.fromJson(SaveGame.toJson(world))
        assertEquals(world.villagers.map { it.name to it.occupation }, back.villagers.map { it.name to it.occupation })
        assertEquals(world.buildings.map { Triple(it.type, it.tileX, it.tileY) }, back.buildings.map { Triple(it.type, it.tileX, it.tileY) })
        assertEquals(world.calendar.day, back.calendar.day)
        assertEquals(world.resources.food, back.resources.food)
        assertEquals(7, back.resources.bricks)
        assertEquals(world.map.tilesToString(), back.map.tilesToString())
        assertEquals(world.logs.map { it.x to it.y }, back.logs.map { it.x to it.y })
        assertEquals(world.chronicle, back.chronicle)
    }

    @Test
    fun unknownVersionIsRefused() {
        // The replace takes effect only while toJson writes the version as 12 with no spaces;
        // fromJson must refuse 13 with IllegalArgumentException.
        val text = SaveGame.toJson(World(GameMap.create(Region.SUMADIJA, 5L))).replace("\"version\":12", "\"version\":13")
        assertThrows<IllegalArgumentException> { SaveGame.fromJson(text) }
    }

    @Test
    fun campaignRoundTrip() {
        val world = World(GameMap.create(Region.SUMADIJA, 9L))
        val campaign = Campaign.fresh(9L).also { it.update(world) }
        val back = Campaign.fromJson(campaign.toJson())
        assertEquals(9L, back.seed)
        assertEquals(campaign.active, back.active)
        assertEquals(campaign.villages.map { it.region }, back.villages.map { it.region })
        // Equal JSON after a second round shows that no field is lost or changed on reading.
        assertEquals(campaign.toJson(), back.toJson())
    }
}
