/*
 * Tests World rules by running the world the way the game does, in updates of 0.05 seconds, on a
 * seeded map so every run gives the same village. The rules covered are daily eating and firewood,
 * building a placed site, refusing a site with a reason and no charge, deaths from hunger, a
 * brickmaker's bake, and the trader buying goods. Each test starts from newWorld and changes only
 * the state its rule needs.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.jobs.Occupation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorldTest {
    /**
     * Seeding random with the map seed makes the villagers, trader visits and work the same on
     * every run.
     */
    private fun newWorld(seed: Long = 4242L) = World(GameMap.create(Region.SUMADIJA, seed)).also { it.random = kotlin.random.Random(seed) }

    /** Runs the world the way OurGame does: small frame steps until [days] game days have passed. */
    private fun World.runDays(days: Int) {
        // The stop day is counted from the current day, and the loop ends on the first update that
        // reaches it.
        val until = calendar.day + days
        while (calendar.day < until) update(0.05f)
    }

    private fun free(world: World): Pair<Int, Int> {
        // Scans the rows from the top and takes the first tile that canBuildAt accepts.
        for (y in 0 until world.map.height) for (x in 0 until world.map.width)
            if (world.canBuildAt(x, y)) return x to y
        error("no free meadow")
    }

    @Test
    fun daysPassPeopleEatAndLogsBecomeFirewood() {
        val world = newWorld()
        world.onMessage = { }
        // No one works, so eating is the only thing that changes meals.
        for (v in world.villagers) world.setOccupation(v, Occupation.IDLE)
        world.resources.meals = 10
        // With no raw food, the count the test sees is the meals alone.
        world.resources.food = 0
        world.runDays(1)
        // The calendar starts on day 1.
        assertEquals(2, world.calendar.day)
        assertEquals(10 - world.villagers.size, world.resources.meals, "each ate one meal")
        // a woodcutter's logs are split into firewood while logs stay out of the river
        world.resources.meals = 100
        // With logs out of the river, the woodcutter's logs reach the chopping block.
        world.logsToRiver = false
        world.setOccupation(world.villagers.first { it.gender == com.evlevo.ourgame.entities.Gender.MALE }, Occupation.WOODCUTTER)
        val firewood = world.resources.firewood
        world.runDays(4)
        assertTrue(world.resources.firewood > firewood, "logs were split into firewood")
    }

    @Test
    fun placedSiteGetsBuilt() {
        val world = newWorld()
        // Enough money for the price of the storage.
        world.resources.dinars = 500
        val (x, y) = free(world)
        assertTrue(world.placeSite(SiteType.STORAGE, x, y))
        assertEquals(1, world.sites.size)
        // Twelve days is the time the site is given to be finished.
        world.runDays(12)
        assertTrue(world.sites.isEmpty(), "the site was finished")
        assertNotNull(world.buildings.firstOrNull { it.type == BuildingType.STORAGE && it.tileX == x && it.tileY == y })
    }

    @Test
    fun siteRulesRefuseWithAReasonAndChargeNothing() {
        val world = newWorld()
        val (x, y) = free(world)
        val messages = ArrayList<String>()
        world.onMessage = { messages += it }
        // locked by level
        assertFalse(world.placeSite(SiteType.KILN, x, y))
        assertTrue(messages.last().contains(VillageLevel.SELO.label))
        // blocked until year 12 and by the monument
        assertEquals("Pristani\u0161te: reka je plovna tek od 12. godine.", world.siteBlocker(SiteType.PORT))
        assertEquals("od 12. god.", world.siteBlockerShort(SiteType.PORT))
        assertEquals("spomenik 3", world.siteBlockerShort(SiteType.TOWNHALL))
        assertNull(world.siteBlocker(SiteType.HOUSE))
        // too poor: the price is not taken
        world.resources.dinars = 0
        // A refused placement leaves the money and the site list untouched.
        assertFalse(world.placeSite(SiteType.WELL, x, y))
        assertEquals(0, world.resources.dinars)
        assertTrue(world.sites.isEmpty())
        // not on the river
        world.resources.dinars = 500
        // The river's row at column x; the column is otherwise known to hold a free tile.
        val river = world.map.riverY[x]
        assertFalse(world.placeSite(SiteType.STORAGE, x, river))
        assertEquals(500, world.resources.dinars)
    }

    @Test
    fun starvingVillageLosesOnePersonANight() {
        val world = newWorld()
        world.onMessage = { }
        world.resources.food = 0; world.resources.meals = 0; world.resources.grain = 0
        world.resources.dinars = 0
        for (v in world.villagers.toList()) world.setOccupation(v, Occupation.IDLE)
        // Everyone is already four days hungry, so the deaths start on the first night.
        world.villagers.forEach { it.hungerDays = 4 }
        world.runDays(1)
        // The village starts with four people, and one night takes only one of them.
        assertEquals(3, world.villagers.size, "at most one dies a night")
        assertTrue(world.chronicle.any { it.contains("od gladi") })
    }

    @Test
    fun brickmakerCarriesClayToTheKilnAndBakesBricks() {
        val world = newWorld()
        world.onMessage = { }
        // Makes sure the map has clay to dig.
        world.map.ensureClay()
        val (x, y) = free(world)
        // A level 2 kiln is the one whose bake the assertion counts.
        world.addBuilding(BuildingType.KILN, x, y).level = 2
        // Firewood for the kiln to burn.
        world.resources.firewood = 60
        val v = world.villagers.first { it.gender == Gender.MALE }
        world.setOccupation(v, Occupation.BRICKMAKER)
        // Stops at the first bake, or on day 10 if no bake comes.
        while (v.brickBakes == 0 && world.calendar.day < 10) world.update(0.05f)
        // Only a bake done standing at the level-2 kiln gives an apprentice 1 + 2 bricks.
        assertEquals(3, world.resources.bricks)
        // The bake was done standing on the kiln's tile.
        assertEquals(x to y, v.tileX to v.tileY)
    }

    @Test
    fun traderBuysGoodsBackForDinars() {
        val world = newWorld()
        world.onMessage = { }
        // The port goes one row above the river, at column 20.
        world.addBuilding(BuildingType.PORT, 20, world.map.riverY[20] - 1)
        // Half of the visits add an offer to buy goods for dinars.
        val offer = (1..20).firstNotNullOf { world.trader.arrive(); world.trader.offers.firstOrNull { it.request } }
        assertEquals("Traži ${offer.giveAmount} ${offer.give.of}, plaća ${offer.amount} din", offer.text)
        world.store(offer.give, offer.giveAmount)
        // loadPort gives the amount actually loaded, which here is all of it.
        assertEquals(offer.giveAmount, world.loadPort(offer.give, offer.giveAmount))
        val dinars = world.resources.dinars
        // The trade succeeds and pays the offer's amount in dinars.
        assertTrue(world.trader.trade(offer))
        assertEquals(dinars + offer.amount, world.resources.dinars)
    }
}
