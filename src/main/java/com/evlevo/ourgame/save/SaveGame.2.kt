package com.evlevo.ourgame.save

import com.evlevo.ourgame.world.World
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object SaveGame {

    private val json = Json { configureJson(this) }

    fun toJson(world: World): String {
        val map = world.map
        // Buildings are referenced by their position in world.buildings, which is also the order
        // of the buildings array written below. getValue throws NoSuchElementException if a
        // referenced building is not in that list.
        val buildingIds = world.buildings.withIndex()
            .associate { (i, b) -> b to i }
        val sd = SaveData().apply {
            region = map.region.name
            mapWidth = map.width
            mapHeight = map.height
            tiles = map.tilesToString()
            // Copied so the save data does not share this array with the live map.
            riverY = map.riverY.copyOf()
            villageX = map.villageX
            villageY = map.villageY
            unlockedFromX = map.unlockedFromX
            mapSeed = map.seed
            storedLogs = world.resources.logs
            // Stored as an ordinal, so the level enum's order is part of the save format.
            villageLevel = world.level.ordinal
            horses = world.horses
            // Flattened to key/value pairs sorted by key so the output is deterministic, e.g.
            // {5:2, 1:7} becomes [1, 7, 5, 2].
            logPiles = world.logPiles.entries
                .sortedBy { it.key }
                .flatMap { listOf(it.key, it.value) }
                .toIntArray()
            grain = world.resources.grain
            flour = world.resources.flour
            hay = world.resources.hay
            wool = world.resources.wool
            sweaters = world.resources.sweaters
            herbs = world.resources.herbs
            potato = world.resources.potato
            cabbage = world.resources.cabbage
            onion = world.resources.onion
            pepper = world.resources.pepper
            sauerkraut = world.resources.sauerkraut
            hasPickled = world.hasPickled
            // Plans follow world.fields order, matching the x,y pairs in fields below.
            fieldPlans = world.fields.map { it.plan.name }.toTypedArray()
            cropKinds = world.cropKinds.entries
                .sortedBy { it.key }
                .flatMap { listOf(it.key, it.value.ordinal) }
                .toIntArray()
            diet = world.dietDays.copyOf()
            portGoods = world.portGoods.copyOf()
            traderDays = world.trader.daysLeft
            traderVisits = world.trader.visits
            traderOffers = world.trader.offers.map { it.encode() }.toTypedArray()
            hasIronTools = world.hasIronTools
            hasBetterSeeds = world.hasBetterSeeds
            hasSalt = world.hasSalt
            // Stored as unsorted [buildingIndex, value] float pairs in map iteration order.
            // Indices stay exact as floats only up to 2^24.
            fires = world.fires.entries
                .flatMap { listOf(buildingIds.getValue(it.key).toFloat(), it.value) }
                .toFloatArray()
            weather = world.climate.current.name
            weatherDays = world.climate.daysLeft
            nextWeather = world.climate.next.name
            nextWeatherDay = world.climate.nextDay
            nextWeatherDays = world.climate.nextDays
            weatherSeverity = world.climate.severity
            nextWeatherSeverity = world.climate.nextSeverity
            logDrift = world.market.drift
            logBoomDays = world.market.boomDays
            fairFactor = world.fair.factor
            // An empty string stands for no current deal.
            fairDeal = world.fair.deal?.name ?: ""
            // Flattened x,y pairs, e.g. fields at (3,4) and (7,1) become [3, 4, 7, 1].
            fields = world.fields
                .flatMap { listOf(it.x, it.y) }
                .toIntArray()
            crops = world.crops.entries
                .sortedBy { it.key }
                .flatMap { listOf(it.key, it.value) }
                .toIntArray()

            day = world.calendar.day
            dayTime = world.calendar.time
            dinars = world.resources.dinars
            food = world.resources.food
            meals = world.resources.meals
            firewood = world.resources.firewood
            logsSold = world.market.logsSold
            logsToRiver = world.logsToRiver
            hasBetterAxe = world.hasBetterAxe
            wintersSurvived = world.wintersSurvived
            bricks = world.resources.bricks
            aidCooldown = world.aidCooldown
            hasNet = world.hasNet
            hasBasket = world.hasBasket
            hasStove = world.hasStove
            saplings = world.saplings.entries
                .sortedBy { it.key }
                .flatMap { listOf(it.key, it.value) }
                .toIntArray()
            cutTiles = world.cutTiles.sorted().toIntArray()
            nameIndex = world.nameIndex
            childNameIndex = world.childNameIndex
            difficulty = world.difficulty.name
            chronicle = world.chronicle.toTypedArray()
            bornCount = world.bornCount
            diedCount = world.diedCount
            maxPeople = world.maxPeople
            familiesCame = world.familiesCame

            buildings = world.buildings.map { b ->
                BuildingData().apply {
                    type = b.type.name
                    x = b.tileX
                    y = b.tileY
                    level = b.level
                    // An empty string stands for a building without an animal.
                    animal = b.animal?.name ?: ""
                    animals = b.animals
                    produce = b.produce
                    feed = b.feed
                    workDays = b.workDays
                    since = b.since
                    pasture = b.pasture
                    grazedToday = b.grazedToday
                }
            }.toTypedArray()
            choppingBlock = buildingIds.getValue(world.choppingBlock)
            // Sorted indices keep repeated saves of the same world identical.
            coldHouses = world.coldHouses.map { buildingIds.getValue(it) }.sorted().toIntArray()
            sites = world.sites.map { s ->
                SiteData().apply {
                    type = s.type.name
                    x = s.tileX
                    y = s.tileY
                    delivered = s.delivered
                }
            }.toTypedArray()
            villagers = world.villagers.map { v ->
                VillagerData().apply {
                    name = v.name
                    gender = v.gender.name
                    home = buildingIds.getValue(v.home)
                    occupation = v.occupation.name
                    ageDays = v.ageDays
                    x = v.x
                    y = v.y
                    brickBakes = v.brickBakes
                    sickDays = v.sickDays
                    schoolDays = v.schoolDays
                    educated = v.educated
                    hungerDays = v.hungerDays
                    coldDays = v.coldDays
                }
            }.toTypedArray()
            // Log positions become flat x,y float pairs in list order.
            logs = world.logs.flatMap { listOf(it.x, it.y) }.toFloatArray()
        }
        return json.encodeToString(SaveData.serializer(), sd)
    }

    private fun configureJson(b: JsonBuilder) {
    }
}
