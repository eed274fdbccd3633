/*
 * Exercises the Hud the way a player does. widgets() gives the laid-out list, and the helpers find
 * a widget by its text and pass a point just inside it to handleTap, which must report a hit. Each
 * test then checks what the Hud changed: the World, the messages sent through onMessage, or the
 * Hud's own placing and selection state. The world is seeded, so the starting village, map and
 * trader are the same on every run. Some tests set the calendar or the resources to reach a case
 * directly.
 */
package com.evlevo.ourgame.ui

import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.world.AdviceAction
import com.evlevo.ourgame.world.AdviceLevel
import com.evlevo.ourgame.world.Crop
import com.evlevo.ourgame.world.FieldPlan
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.Region
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.TradeReward
import com.evlevo.ourgame.world.World
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HudTest {
    /**
     * Built fresh for each test, since JUnit makes a new instance for every test method.
     */
    private val world = World(GameMap.create(Region.SUMADIJA, 31L)).also { it.random = kotlin.random.Random(31L) }
    /**
     * Read through the advice callback, so a test can switch advice off partway through.
     */
    private var adviceOn = true
    private val hud = Hud(world, Hud.Callbacks({}, {}, { true }, {}, { adviceOn }, {}, {}, {}, {}, {}))
        .also { it.resize(1280, 720, 1f, false, IntArray(4)) }

    /** Taps the widget [after] places behind the one whose text starts with [text]. */
    private fun tapBeside(text: String, after: Int) {
        val widgets = hud.widgets()
        // In the people tab the widget 1 after a label takes a worker off that occupation and the
        // one 2 after adds a worker, as the assertions in peopleMoveBetweenOccupations show.
        val w = widgets[widgets.indexOfFirst { it.text.startsWith(text) } + after]
        // One pixel in from the top-left corner, which Widget.contains counts as inside.
        assertTrue(hud.handleTap(w.x + 1, w.y + 1))
    }

    /** Taps the widget whose text starts with [text], as a player's tap on it. */
    private fun tap(text: String) {
        // Like Ui.tap, last picks the topmost widget when several texts start the same way.
        val w = hud.widgets().last { it.text.startsWith(text) }
        assertTrue(hud.handleTap(w.x + 1, w.y + 1))
    }

    /** The texts of each page of the open panel in turn, each page checked to lie above the bottom bar. */
    private fun pages(): List<String> {
        val texts = ArrayList<String>()
        while (true) {
            val widgets = hud.widgets()
            // The y of the bottom bar, found from its first tab.
            val barY = widgets.first { it.text == "Gradnja" }.y
            // Every widget before the bar's own empty-text backdrop belongs to the open panel or
            // its page buttons.
            val panels = widgets.take(widgets.indexOfFirst { it.y == barY && it.text.isEmpty() })
            panels.forEach { assertTrue(it.y + it.h <= barY, "${it.text} lies under the bottom bar") }
            texts += panels.map { it.text }
            // Rows.panel disables the next-page button on the last page, which ends the loop.
            val next = panels.firstOrNull { it.text == "Sledeća" && it.enabled } ?: return texts
            assertTrue(hud.handleTap(next.x + 1, next.y + 1))
        }
    }

    private fun free(): Pair<Int, Int> {
        // Keeps two tiles from every edge and starts past the locked part of the map.
        for (y in 2 until world.map.height - 2) for (x in world.map.unlockedFromX + 2 until world.map.width - 2)
            if (world.canPlaceField(x, y)) return x to y
        error("no room")
    }

    @Test
    fun roadsAndFieldsArePlacedFromTheBuildTab() {
        tap("Gradnja")
        tap("Njiva")
        assertEquals(SiteType.FIELD, hud.placing)
        val (fx, fy) = free()
        // Placing is World's work; the Hud only holds what is being placed.
        assertTrue(world.placeSite(hud.placing!!, fx, fy))
        val field = world.fieldAt(fx, fy)!!
        hud.selectField(field)
        tap("Krompir")
        assertEquals(FieldPlan.POTATO, field.plan)
        assertEquals(Crop.POTATO, world.plannedCrop(fx, fy))
        // Removing the field also clears the Hud's selection of it.
        tap("Ukloni njivu")
        assertTrue(world.fields.isEmpty())
        assertNull(hud.selectedField)

        val (x, y) = free()
        tap("Gradnja")
        tap("Staza")
        assertEquals(TileType.PATH, hud.placingRoad)
        // A map tap while a road is laid goes to placeRoad, as OurGame.onTap does.
        assertTrue(world.placeRoad(hud.placingRoad!!, x, y))
        assertEquals(TileType.PATH, world.map[x, y])
        assertEquals(89, world.resources.dinars, "the field cost 10, the path 1")
        tap("Gotovo")
        assertNull(hud.placingRoad)
    }

    @Test
    fun lockedTypesSayWhyAndPlaceNothing() {
        val said = ArrayList<String>()
        val show = world.onMessage
        // Keeps the previous handler, so messages are still shown while they are collected.
        world.onMessage = { said += it; show(it) }
        tap("Gradnja")
        tap("Peć za ciglu")
        assertNull(hud.placing)
        assertTrue(said.last().contains("Selo"))
        // With no money, even a type that is unlocked is refused.
        world.resources.dinars = 0
        tap("Bunar")
        assertNull(hud.placing)
        assertTrue(said.last().startsWith("Treba 15 din"))
    }

    @Test
    fun panelsChangeTheVillage() {
        // A villager's occupation.
        val v = world.villagers.first { it.occupation == Occupation.FISHER }
        hud.selected = v
        // The button's text is the new occupation's name in the villager's gender.
        tap(v.byGender(Occupation.FORAGER.male, Occupation.FORAGER.female))
        assertEquals(Occupation.FORAGER, v.occupation)

        // Demolishing asks once to confirm.
        val house = world.buildings.first { it.type == BuildingType.HOUSE }
        hud.selectBuilding(house)
        tap("Sruši")
        assertTrue(house in world.buildings)
        // The first tap only relabels the button; the second one demolishes.
        tap("Sigurno? Sruši")
        assertFalse(house in world.buildings)

        // The port: goods are loaded in steps and traded with the trader.
        val port = world.addBuilding(BuildingType.PORT, 20, 5)
        world.trader.arrive()
        // Livestock offers are skipped.
        val offer = world.trader.offers.first { it.reward != TradeReward.COW && it.reward != TradeReward.SHEEP }
        world.store(offer.give, offer.giveAmount)
        hud.selectBuilding(port)
        val widgets = hud.widgets()
        // The widget right after the goods' label adds to the port's load.
        val plus = widgets[widgets.indexOfFirst { it.text.startsWith("${offer.give.label}:") } + 1]
        // Rounds up: with steps of ten, a request of 25 takes (25 + 9) / 10 = 3 taps, and the
        // check uses >= because the last step may overshoot.
        repeat((offer.giveAmount + 9) / 10) { assertTrue(hud.handleTap(plus.x + 1, plus.y + 1)) }
        assertTrue(world.portGoods[offer.give.ordinal] >= offer.giveAmount)
        tap(offer.text)
        // A completed trade removes its offer.
        assertFalse(offer in world.trader.offers)
    }

    @Test
    fun peopleMoveBetweenOccupations() {
        val said = ArrayList<String>()
        world.onMessage = { said += it }
        tap("Ljudi")
        tapBeside("Ratari", 2)
        // Nobody is idle at the start, so adding a farmer fails until someone is freed.
        assertEquals("Nema slobodnih ljudi. Prvo nekog skini sa drugog posla (−).", said.last())
        // Taking the fisher off frees a person, who becomes the farmer added below.
        tapBeside("Ribari", 1)
        assertEquals(0, world.countOf(Occupation.FISHER))
        tapBeside("Ratari", 2)
        assertEquals(1, world.countOf(Occupation.FARMER))
        tapBeside("Ratari", 1)
        assertEquals(0, world.countOf(Occupation.FARMER))
        tapBeside("Ratari", 1)
        assertEquals("Ratari: niko ne radi taj posao.", said.last())
        tapBeside("Ciglari", 2)
        assertEquals(0, world.countOf(Occupation.BRICKMAKER), "locked until Selo")
    }

    @Test
    fun shopFairAndLogsChangeMoneyAndStock() {
        tap("Prodavnica")
        tap("10 hrane")
        // Ten food cost 15 of the starting 100 dinars.
        assertEquals(85, world.resources.dinars)
        tap("Trupci: u reku")
        assertFalse(world.logsToRiver)
        // The spring fair opens on the fifth day.
        world.calendar.restore(5, 0f)
        world.resources.grain = 20
        val price = world.fair.priceFor(Stock.GRAIN)
        tap("Prodaj žito")
        // Grain is sold ten at a time, at the price read before the sale.
        assertEquals(10, world.resources.grain)
        assertEquals(85 + price, world.resources.dinars)
    }

    @Test
    fun starvingVillageIsAdvisedToBuyFood() {
        world.resources.food = 0
        world.resources.meals = 0
        val advice = hud.advice()!!
        assertEquals(AdviceLevel.DANGER, advice.level)
        assertEquals(AdviceAction.SHOP, advice.action)
        tap(advice.text)
        // The SHOP action of the advice opens the shop tab.
        assertTrue(hud.widgets().any { it.text.startsWith("10 hrane") }, "the shop tab opened")
        // In autumn with little firewood the advice sends logs to the chopping block.
        world.resources.food = 100
        world.calendar.restore(13, 0f)
        world.resources.firewood = 0
        assertEquals(AdviceAction.LOGS_TO_SPLIT, hud.advice()!!.action)
        tap(hud.advice()!!.text)
        // This advice's action keeps the logs out of the river.
        assertFalse(world.logsToRiver)
        adviceOn = false
        // With the callback off, advice() still gives advice, but no widget shows its text.
        assertTrue(hud.widgets().none { it.text == hud.advice()?.text })
    }

    @Test
    fun longPanelsArePagedAboveTheBottomBarWithBigLetters() {
        // Scale 1.2 makes every row taller, so these panels need several pages.
        hud.resize(1280, 720, 1.2f, false, IntArray(4))
        world.addBuilding(BuildingType.MARKETPLACE, 20, 5)
        world.resources.dinars = 1000
        // The spring fair opens with its deal on the fifth day.
        world.calendar.restore(4, 19.99f)
        world.update(0.05f)
        assertTrue(world.fair.isOpen)
        tap("Prodavnica")
        // Every page is read, because the item may lie past the first one.
        assertTrue(pages().any { it.startsWith("Vašarska ponuda") })
        tap("Vašarska ponuda")
        assertNull(world.fair.deal, "the deal was bought")
        // After the fair the market buys the village's wool.
        world.calendar.restore(7, 0f)
        world.resources.wool = 10
        tap("Igra")
        tap("Prodavnica")
        assertTrue(pages().any { it.startsWith("Otkup trupaca") })
        tap("Prodaj vunu")
        assertEquals(0, world.resources.wool)
        tap("Gradnja")
        val roads = pages()
        assertTrue(listOf("Šljunak", "Kameni put").all { road -> roads.any { it.startsWith(road) } })
        tap("Ljudi")
        assertTrue(pages().any { it.startsWith("Učitelji") })
    }
}
