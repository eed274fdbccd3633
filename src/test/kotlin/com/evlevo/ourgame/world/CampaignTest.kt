/*
 * Follows a Campaign as it founds a second village and sends that village food. foundBlocker gives
 * a reason for as long as the home village is too small. found then creates the new village,
 * arrive switches the active village, and flush delivers whatever was waiting for it. Both
 * villages report through their own onMessage.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Gender
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

class CampaignTest {
    @Test
    fun goodsSentToANewVillageArriveWhenThePlayerGoesThere() {
        val home = World(GameMap.create(Region.SUMADIJA, 77L)).also { it.random = Random(77L) }
        home.onMessage = {}
        val campaign = Campaign.fresh(77L).also { it.random = Random(77L); it.update(home) }
        // A non-null reason blocks founding.
        assertNotNull(campaign.foundBlocker(home), "a hamlet founds no village")
        home.level = VillageLevel.VELIKO_SELO
        // The higher level together with ten more adults lifts the block.
        repeat(5) { home.addAdult(Gender.MALE); home.addAdult(Gender.FEMALE) }
        assertNull(campaign.foundBlocker(home))

        // As OurGame founds a village, goes home, sends a caravan and goes back.
        val region = Region.entries.first { it != Region.SUMADIJA }
        val village = campaign.found(region, home)
        val said = ArrayList<String>()
        village.onMessage = { said += it }
        campaign.flush(village)
        // The new village starts with four people, and home keeps ten.
        assertEquals(4, village.villagers.size)
        assertEquals(10, home.villagers.size)
        campaign.arrive(Region.SUMADIJA, home)
        campaign.flush(home)
        home.resources.food = 50
        // Caravans go only to other villages.
        assertFalse(campaign.canSend(Region.SUMADIJA, Stock.FOOD, home), "no caravan to the village itself")
        assertTrue(campaign.send(region, Stock.FOOD, home))
        // One caravan takes ten food from the sender.
        assertEquals(40, home.resources.food)
        val food = village.resources.food
        campaign.arrive(region, village)
        campaign.flush(village)
        // The goods arrive only when flush runs after the player arrives there.
        assertEquals(food + 10, village.resources.food)
        assertTrue(said.last().startsWith("Čekala vas je roba"))
    }
}
