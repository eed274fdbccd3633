package com.evlevo.ourgame.save

import com.evlevo.ourgame.economy.FairDeal
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.Log
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.world.Crop
import com.evlevo.ourgame.world.Difficulty
import com.evlevo.ourgame.world.FieldPlan
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.Legacy
import com.evlevo.ourgame.world.Region
import com.evlevo.ourgame.world.TradeOffer
import com.evlevo.ourgame.world.VillageLevel
import com.evlevo.ourgame.world.World
import kotlinx.serialization.json.Json

/**
 * Čuvanje i učitavanje igre kao JSON.
 */
object SaveGame {

    /**
     * Saves with fields this class does not know still load.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun fromJson(text: String, legacy: Legacy = Legacy()): World {
        val data = json.decodeFromString(SaveData.serializer(), text)
        // Any other version throws IllegalArgumentException.
        require(data.version in 1..12) { "Nepoznata verzija sačuvane igre: ${data.version}" }

        val region = Region.of(data.region)
        val map = GameMap(data.mapWidth, data.mapHeight, data.mapSeed, region.lockedColumns, region)
        map.restore(data.tiles, data.riverY, data.villageX, data.villageY, data.unlockedFromX)

        // — svet: skalari i paralelni nizovi —
        val world = World(map, false, legacy = legacy)
        world.calendar.restore(data.day, data.dayTime)
        world.resources.dinars = data.dinars
        world.resources.food = data.food
        world.resources.meals = data.meals
        world.resources.firewood = data.firewood
        world.market.logsSold = data.logsSold
        world.logsToRiver = data.logsToRiver
        world.hasBetterAxe = data.hasBetterAxe
        world.resources.bricks = data.bricks
        world.resources.logs = data.storedLogs
        world.market.drift = data.logDrift
        world.market.boomDays = data.logBoomDays
        // The price is recomputed only after the calendar and the market values are restored,
        // since it depends on the season.
        world.market.updatePrice(world.calendar.season)

        world.fair.factor = data.fairFactor
        // An unknown name leaves no deal.
        world.fair.deal = FairDeal.entries.firstOrNull { it.name == data.fairDeal }

        world.resources.grain = data.grain
        world.resources.flour = data.flour
        world.resources.hay = data.hay
        world.resources.wool = data.wool
        world.resources.sweaters = data.sweaters
        world.resources.herbs = data.herbs
        world.resources.potato = data.potato
        world.resources.cabbage = data.cabbage
        world.resources.onion = data.onion
        world.resources.pepper = data.pepper
        world.resources.sauerkraut = data.sauerkraut
        world.hasPickled = data.hasPickled
        // Flat arrays hold pairs, so an odd trailing element is ignored, e.g. size 5 gives 2
        // pairs.
        for (i in 0 until data.fields.size / 2) {
            world.fields.add(World.Field(data.fields[i * 2], data.fields[i * 2 + 1]))
        }
        for (i in 0 until data.crops.size / 2) {
            world.crops[data.crops[i * 2]] = data.crops[i * 2 + 1]
        }
        // This must run after the fields are added. A missing or unknown plan falls back to WHEAT.
        world.fields.forEachIndexed { i, f ->
            f.plan = data.fieldPlans.getOrNull(i)
                ?.let { s -> FieldPlan.entries.firstOrNull { it.name == s } }
                ?: FieldPlan.WHEAT
        }
        for (i in 0 until data.cropKinds.size / 2) {
            // Crop kinds are stored by ordinal; an ordinal with no matching entry is skipped.
            Crop.entries.getOrNull(data.cropKinds[i * 2 + 1])?.let {
                world.cropKinds[data.cropKinds[i * 2]] = it
            }
        }
        // Array sizes come from the world: extra saved entries are dropped, and missing ones keep
        // their defaults.
        for (i in data.diet.indices) if (i < world.dietDays.size) world.dietDays[i] = data.diet[i]
        for (i in data.portGoods.indices) if (i < world.portGoods.size) world.portGoods[i] = data.portGoods[i]
        world.trader.daysLeft = data.traderDays
        world.trader.visits = data.traderVisits
        world.trader.offers.clear()
        // Ponude koje se ne mogu dekodirati odbacuju se tiho.
        data.traderOffers.mapNotNullTo(world.trader.offers) { TradeOffer.decode(it) }
        world.hasIronTools = data.hasIronTools
        world.hasBetterSeeds = data.hasBetterSeeds
        world.hasSalt = data.hasSalt
        world.aidCooldown = data.aidCooldown
        world.hasNet = data.hasNet
        world.hasBasket = data.hasBasket
        world.hasStove = data.hasStove
        for (i in 0 until data.saplings.size / 2) {
            world.saplings[data.saplings[i * 2]] = data.saplings[i * 2 + 1]
        }
        for (c in data.cutTiles) world.cutTiles.add(c)

        world.wintersSurvived = data.wintersSurvived
        world.difficulty = Difficulty.entries.firstOrNull { it.name == data.difficulty }
            ?: Difficulty.NORMAL

        world.chronicle.clear(); world.chronicle.addAll(data.chronicle)
        world.bornCount = data.bornCount
        world.diedCount = data.diedCount
        // The peak can never be lower than the number of villagers being loaded.
        world.maxPeople = maxOf(data.maxPeople, data.villagers.size)
        world.familiesCame = data.familiesCame

        if (data.version < 12 && world.chronicle.isEmpty()) world.chronicle("Hronika sela se vodi od danas.")
        world.nameIndex = data.nameIndex
        world.childNameIndex = data.childNameIndex

        // Buildings are restored in saved order, because fires, the chopping block, cold houses
        // and villager homes refer to them by their index in this list.
        val buildings = data.buildings.map { d ->
            val b = world.addBuilding(BuildingType.valueOf(d.type), d.x, d.y)
            b.level = d.level
            b.animal = Animal.of(d.animal)
            // Without an animal kind the count is forced to 0.
            b.animals = if (b.animal == null) 0 else d.animals
            b.produce = d.produce
            b.feed = d.feed
            b.workDays = d.workDays
            b.since = d.since
            b.pasture = d.pasture
            b.grazedToday = d.grazedToday
            b
        }
        // Parovi: [indeks zgrade, vrednost vatre].
        for (i in 0 until data.fires.size / 2) {
            // Indices outside the list are skipped here.
            buildings.getOrNull(data.fires[i * 2].toInt())?.let { world.fires[it] = data.fires[i * 2 + 1] }
        }
        world.climate.restore(
            weatherOf(data.weather), data.weatherDays,
            weatherOf(data.nextWeather), data.nextWeatherDay, data.nextWeatherDays,
            data.weatherSeverity, data.nextWeatherSeverity,
        )
        world.horses = data.horses
        for (i in 0 until data.logPiles.size / 2) {
            world.logPiles[data.logPiles[i * 2]] = data.logPiles[i * 2 + 1]
        }
        // This index and the cold house and home indices below must be valid; an out-of-range one
        // throws.
        world.choppingBlock = buildings[data.choppingBlock]
        for (i in data.coldHouses) world.coldHouses.add(buildings[i])

        for (s in data.sites) {
            // Most bez reke na tom mestu se preskače.
            val span = if (SiteType.valueOf(s.type) == SiteType.BRIDGE)
                // The river span is looked up one tile below the site.
                map.riverSpanAt(s.x, s.y + 1) ?: continue else IntRange.EMPTY
            val site = ConstructionSite(SiteType.valueOf(s.type), s.x, s.y, span)
            site.delivered = s.delivered
            world.sites.add(site)
        }
        for (v in data.villagers) {
            val v2 = Villager(
                v.name, Gender.valueOf(v.gender),
                buildings[v.home],
                // Stara čuvanja imaju samo posao; iz njega se izvodi zanimanje.
                occupation = if (v.occupation.isNotEmpty()) Occupation.valueOf(v.occupation)
                             else fromOldJob(v.job),
                ageDays = v.ageDays,
            )
            v2.placeAt(v.x, v.y); v2.hungerDays = v.hungerDays; v2.coldDays = v.coldDays
            v2.brickBakes = v.brickBakes; v2.sickDays = v.sickDays
            v2.schoolDays = v.schoolDays; v2.educated = v.educated
            if (data.version < 10 && !v2.isChild) {
                // Odraslima iz starih čuvanja dodaje se uzrast od 18 do 32 godine, izveden iz imena.
                val extra = (v.name.hashCode() and 0x7fffffff) % 15
                v2.ageDays += Villager.daysForAge(extra + 18) - 20
            }
            world.villagers.add(v2)
        }

        for (i in 0 until data.logs.size / 2) {
            world.logs.add(Log(data.logs[i * 2], data.logs[i * 2 + 1]))
        }
        // A negative level is derived after everything else has been restored.
        world.level = if (data.villageLevel >= 0) VillageLevel.entries[data.villageLevel] else oldGameLevel(world)
        if (world.clayDiscovered) map.ensureClay { x, y -> world.buildings.any { it.tileX == x && it.tileY == y } }
        else map.hideClay()
        return world
    }
}
