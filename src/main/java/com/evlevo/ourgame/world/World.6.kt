package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The country and the village on it.
 */
class World(map: GameMap, resources: Resources, calendar: Calendar, climate: Climate) {

    /** Better seeds give a quarter more yield on every field. */
    var hasBetterSeeds = false

    /** Horses kept in the stables. */
    var horses = 0

    val map: GameMap = map
    val resources: Resources = resources
    val calendar: Calendar = calendar
    val climate: Climate = climate
    val buildings = ArrayList<Building>()
    val villagers = ArrayList<Villager>()

    /** Construction sites that are not finished yet. */
    val sites = ArrayList<ConstructionSite>()

    var onMessage: (String) -> Unit = {}

    /** The village chronicle. */
    val chronicle = ArrayList<String>()

    val fields = ArrayList<Field>()

    /** Sown tiles: map index to days grown so far. */
    val crops = HashMap<Int, Int>()

    /** Crop of each sown tile; wheat is the default and is not stored. */
    val cropKinds = HashMap<Int, Crop>()

    /** A planned 3 × 3 field; its plan gives the crop for each of its nine tiles, in reading order. */
    class Field(val x: Int, val y: Int) {
        var plan: FieldPlan = FieldPlan.WHEAT
        fun contains(tx: Int, ty: Int) = tx in x..x + 2 && ty in y..y + 2
        // Order runs from 0 to 8 in reading order. The tile at (x + 2, y + 1) is 5.
        fun order(tx: Int, ty: Int) = (tx - x) + (ty - y) * 3
    }

    val hasMarketplace: Boolean
        get() = buildings.any { it.type == BuildingType.MARKETPLACE }

    /** In autumn and winter: less than three days of firewood left (heating plus one per cook). */
    val firewoodEmergency: Boolean
        get() {
            val s = calendar.season
            if (s != Season.AUTUMN && s != Season.WINTER) return false
            // Rounds the cook count up: with 7 villagers and mealsPerCook of 3, (7 + 2) / 3 gives
            // 3 cooks, so 3 logs a day on top of heating.
            val perDay = heatingPerDay + (villagers.size + mealsPerCook - 1) / mealsPerCook * 1
            return resources.firewood < perDay * 3
        }

    /** The nearest site still short of logs; none while firewood comes first. */
    fun siteNeedingLogs(v: Villager): ConstructionSite? {
        // Returns null during a firewood emergency, whatever sites are waiting.
        if (firewoodEmergency) return null
        return sites.filter { it.needsMoreLogs }.minByOrNull {
            (it.tileX - v.tileX) * (it.tileX - v.tileX) + (it.tileY - v.tileY) * (it.tileY - v.tileY)
        }
    }

    /** Opens a site and takes what logs it can from the stock. */
    private fun addSite(site: ConstructionSite) {
        sites.add(site)
        // Never takes more than the stock holds, so logs can't go negative. The site starts with
        // whatever was taken.
        val fromStock = Math.min(resources.logs, site.required)
        resources.logs -= fromStock
        site.delivered = fromStock
        val left = site.required - fromStock
        if (left == 0) {
            onMessage(site.type.label + ": svi trupci su bili na zalihi!")
        } else if (fromStock > 0) {
            onMessage("Gradilište: " + site.type.label + ". Sa zalihe " + fromStock +
                    " trupaca, drvoseče nose još " + left + ".")
        } else {
            onMessage("Gradilište: " + site.type.label + ". Drvoseče nose " + site.required + " trupaca.")
        }
        // Runs after the message, so "all logs in stock" is shown before the completion message.
        // finishSite removes the site again.
        if (left == 0) finishSite(site)
    }

    fun deliverLogToSite(site: ConstructionSite) {
        // Incoming drops even when the site is gone, so carriers already on the way are always
        // accounted for.
        site.incoming -= 1
        // The site is gone: the log goes to the stock.
        if (!sites.contains(site)) {
            resources.logs += 1
            return
        }
        site.delivered += 1
        if (site.delivered >= site.required) finishSite(site)
    }

    private fun finishSite(site: ConstructionSite) {
        sites.remove(site)
        val building = site.type.building
        if (building == null) {
            // A site without a building is a bridge.
            for (y in site.bridgeTiles) map.set(site.tileX, y, TileType.BRIDGE)
            onMessage("Most je gotov! Druga obala je sad dostupna.")
            chronicle("Sagrađen je most preko reke.")
        } else {
            addBuilding(building, site.tileX, site.tileY).since = calendar.year
            if (!building.isHouse) {
                // The building was just added, so a count of one means it is the first of its
                // type. Only that one goes into the chronicle.
                if (buildings.count { it.type == building } == 1) {
                    chronicle("Sagrađeno: " + site.type.label.lowercase(Locale.ROOT) + ".")
                }
            }
            onMessage(when (building) {
                BuildingType.STORAGE -> "Skladište je gotovo! Ima više mesta, a ljudi u njega nose stvari."
                BuildingType.KILN -> "Peć za ciglu je gotova! Postavi ciglara u kartici Ljudi."
                BuildingType.MONUMENT -> "Spomenik je podignut! Svi rade " + Balance.MONUMENT_BONUS[0] +
                        "% bolje. Tapni ga da vidiš sledeći nivo."
                BuildingType.INFIRMARY -> "Lečilište je gotovo! Travarka tu čuva trave i leči, bolest se manje širi."
                BuildingType.PORT -> "Pristanište je gotovo! Trgovac pristaje u proleće i jesen. Tapni pristanište i odnesi robu."
                BuildingType.PEN -> "Tor je gotov! Tapni ga i izaberi: kokoške, ovce ili krave."
                BuildingType.HAYLOFT -> "Senik je gotov! Stočar tu nosi seno, a krave i ovce ga jedu zimi."
                BuildingType.SEWING -> "Šivara je gotova! Postavi švalje (Ljudi > U šivari), mogu i deca. Treba im vuna od ovaca."
                BuildingType.WELL -> "Bunar je gotov! Kuće u blizini su sad zaštićene od požara."
                BuildingType.SQUARE -> "Trg je gotov! Ljudima je lepše: rađa se više dece."
                BuildingType.MARKETPLACE -> "Pijaca je gotova! Sad možeš da prodaješ i kad nema vašara (Prodavnica)."
                BuildingType.STABLE -> "Štala je gotova! Kupi konja u Prodavnici."
                BuildingType.MILL -> "Vodenica je gotova! Postavi mlinara (Ljudi)."
                BuildingType.TOWNHALL -> "Opština je otvorena! Porez svaki dan, brža gradnja, lakše dolaze porodice."
                else -> site.type.label + " je gotova! Porodica može da se useli."
            })
        }
    }

    val hasMill: Boolean
        get() = buildings.any { it.type == BuildingType.MILL }

    fun fieldAt(x: Int, y: Int): Field? = fields.firstOrNull { it.contains(x, y) }

    fun cropAt(index: Int): Crop = cropKinds[index] ?: Crop.WHEAT

    /**
     * An unsown tile counts as -1, so it is not ripe for any crop with non-negative growDays.
     */
    fun isRipe(index: Int) = (crops[index] ?: -1) >= cropAt(index).growDays

    fun plannedCrop(x: Int, y: Int): Crop? = fieldAt(x, y)?.let { it.plan.cropFor(it.order(x, y)) }

    /**
     * Strictly greater: a crop needs more days than its growDays before winter, so a 6-day crop
     * can't be sown with exactly 6 days left.
     */
    fun canSowCrop(c: Crop) = daysUntilWinter > c.growDays

    fun canSowAt(x: Int, y: Int) = plannedCrop(x, y)?.let { canSowCrop(it) } ?: false

    fun sow(index: Int) {
        // Does nothing outside a planned field.
        val c = plannedCrop(map.xOf(index), map.yOf(index)) ?: return
        crops[index] = 0
        // Wheat is left out of the map because cropAt falls back to it.
        if (c == Crop.WHEAT) cropKinds.remove(index) else cropKinds[index] = c
    }

    /** Clears the tile; returns the crop only if it was ripe. */
    fun harvestTile(index: Int): Crop? {
        val ripe = isRipe(index)
        val c = cropAt(index)
        crops.remove(index)
        cropKinds.remove(index)
        return if (ripe) c else null
    }

    fun yieldOf(c: Crop): Int =
        (c.yield * region.fieldYield * communityFactor * (if (hasBetterSeeds) 1.25f else 1.0f))
            .roundToInt().coerceAtLeast(1)

    /** Six days a season; zero in winter. */
    val daysUntilWinter: Int
        get() {
            // Assumes dayOfSeason runs from 1 to 6. Day 1 of spring gives 6 + 12 = 18 days, and
            // day 6 of autumn gives 1.
            val left = 6 - calendar.dayOfSeason + 1
            return when (calendar.season) {
                Season.SPRING -> left + 12
                Season.SUMMER -> left + 6
                Season.AUTUMN -> left
                Season.WINTER -> 0
            }
        }

    val canSow: Boolean
        get() = Crop.entries.any { canSowCrop(it) }

    fun canPlaceField(cx: Int, cy: Int): Boolean {
        val half = 1
        for (y in cy - half..cy + half) {
            for (x in cx - half..cx + half) {
                if (!canBuildAt(x, y)) return false
            }
        }
        return true
    }

    private fun placeField(cx: Int, cy: Int): Boolean {
        if (resources.dinars < 10) {
            onMessage("Njiva košta 10 din (seme i plug).")
            return false
        }
        if (!canPlaceField(cx, cy)) {
            onMessage("Njivi treba 3 × 3 slobodne livade (bez puta, zgrada i drveća).")
            return false
        }
        // Money is taken only after both checks pass, so a refused field costs nothing.
        resources.dinars -= 10
        val half = 1
        for (y in cy - half..cy + half) {
            for (x in cx - half..cx + half) {
                map.set(x, y, TileType.FIELD)
            }
        }
        // Fields are stored by their top-left corner, while cx and cy are the centre.
        fields.add(Field(cx - half, cy - half))
        onMessage(if (countOf(Occupation.FARMER) == 0)
            "Njiva je spremna! Postavi ratara (Ljudi): seje u proleće i leto." else "Njiva je spremna!")
        return true
    }

    fun removeField(f: Field) {
        // Returns early for a field that is not listed, so tiles aren't reset twice.
        if (!fields.remove(f)) return
        for (y in f.y until f.y + 3) {
            for (x in f.x until f.x + 3) {
                map.set(x, y, TileType.MEADOW)
                crops.remove(map.index(x, y))
                cropKinds.remove(map.index(x, y))
            }
        }
        onMessage("Njiva je uklonjena.")
    }

    private fun growCrops() {
        val g = climate.cropGrowth(calendar.day)
        for (e in crops.entries) {
            val days = cropAt(e.key).growDays
            // Capped at growDays so a ripe tile stops counting. setValue does not change the map's
            // structure, so the loop stays valid.
            if (e.value < days) e.setValue(Math.min(days, e.value + g))
        }
    }

    fun buildingAt(x: Int, y: Int): Building? = buildings.firstOrNull { it.tileX == x && it.tileY == y }

    /**
     * A bridge site matches any of its bridge tiles in the same column.
     */
    fun siteAt(x: Int, y: Int): ConstructionSite? =
        sites.firstOrNull { it.tileX == x && (it.tileY == y || y in it.bridgeTiles) }

    /** Why the building can't be demolished, or null if it can. */
    fun demolishBlocker(b: Building): String? {
        if (b.type == BuildingType.CHOPPING_BLOCK) return "Panj za cepanje ostaje (uvek treba)."
        // Compares by identity, so another house of the same type still counts as somewhere to
        // live.
        if (b.type.isHouse && buildings.none { it !== b && it.type.isHouse }) {
            return "Ovo je jedina kuća: ljudi nemaju gde."
        }
        // Blocks while the horses would exceed horseCapacity less two.
        return if (b.type == BuildingType.STABLE && horses > horseCapacity - 2)
            "Konji nemaju gde: prvo sagradi drugu štalu." else null
    }

    /** Logs, dinars and bricks given back on demolition: 60% of the cost, upgrades included. */
    fun demolishRefund(b: Building): Triple<Int, Int, Int> {
        var logs: Int
        var dinars: Int
        var bricks: Int
        when (b.type) {
            BuildingType.BRICK_HOUSE -> {
                logs = 15
                dinars = 30
                bricks = 15
            }
            else -> {
                // Types without a site cost refund nothing.
                val cost = SiteType.of(b.type) ?: return Triple(0, 0, 0)
                logs = cost.logs
                dinars = cost.dinars
                bricks = cost.bricks
            }
        }
        if (b.type == BuildingType.STORAGE && b.level >= 2) dinars += 60
        if (b.type == BuildingType.STORAGE && b.level >= 3) {
            dinars += 100
            bricks += 15
        }
        if (b.type == BuildingType.KILN && b.level >= 2) dinars += 80
        val r = 0.6f
        // Truncates: a brick house gives back 9 logs, 18 dinars and 9 bricks. A level-3 storage
        // adds 160 dinars and 15 bricks before the cut.
        return Triple((logs * r).toInt(), (dinars * r).toInt(), (bricks * r).toInt())
    }
}
