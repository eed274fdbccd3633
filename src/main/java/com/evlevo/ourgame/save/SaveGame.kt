/*
 * Converts a live World into a flat serializable snapshot and back. toJson copies values from the
 * map, resources, calendar, climate, market, fair and trader into SaveData. Maps become sorted
 * key/value int arrays, and object references such as fire owners, homes, the chopping block and
 * cold houses become indices into the saved buildings list. fromJson reverses this in a fixed
 * order: map, then World, then buildings in saved order, so that fires, the chopping block, cold
 * houses and villagers can resolve their indices. Absent or older data falls back to defaults or
 * to small migrations keyed on the version.
 */
package com.evlevo.ourgame.save

import com.evlevo.ourgame.config.Balance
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
import com.evlevo.ourgame.world.WeatherKind
import com.evlevo.ourgame.world.World
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Čuvanje i učitavanje igre kao JSON.
 */
// Holds the save format version and the shared JSON configuration used when reading and writing saves.
object SaveGame {
    /**
     * fromJson rejects any version outside 1..VERSION, and the checks against 10 and 12 decide
     * which migrations run on load.
     */
    const val VERSION = 12

    /**
     * encodeDefaults writes every field even when it holds its default, and ignoreUnknownKeys
     * skips keys this class does not declare. coerceInputValues replaces an explicit JSON null on
     * a non-null field with that field's default.
     */
    internal val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Holds the save format as SaveData. Because its fields are var, a loaded snapshot can be patched
     * in place before use. When a save lacks a key, the default is used, so a file without "version"
     * reads as 12 and cannot be told apart from a current save by that field alone.
     * Serializable save state. Every property has a default value, so a save
     * that lacks some keys still decodes.
     */
    // Declaration order sets the serial element indices; keep it stable across versions.
    @Serializable
    class SaveData {
        var version = VERSION

        var region: String = Region.SUMADIJA.name
        var mapWidth = 0
        var mapHeight = 0
        var tiles = ""
        var riverY = intArrayOf()
        var villageX = 0
        var villageY = 0
        var unlockedFromX = 0
        var mapSeed = 0L
        var storedLogs = 0
        /**
         * A negative value marks the level as absent, and fromJson then derives it with
         * oldGameLevel instead of indexing VillageLevel.entries.
         */
        var villageLevel = -1
        var horses = 0
        /**
         * Flattened pairs [tileKey, count] sorted by key, so {7:3, 2:5} is written as [2, 5, 7,
         * 3].
         */
        var logPiles = intArrayOf()
        var grain = 0
        var flour = 0
        var hay = 0
        var wool = 0
        var sweaters = 0
        var herbs = 0
        var potato = 0
        var cabbage = 0
        var onion = 0
        var pepper = 0
        var sauerkraut = 0
        var hasPickled = false
        var portGoods = intArrayOf()
        var traderDays = 0
        var traderVisits = 0
        var traderOffers = arrayOf<String>()
        var hasIronTools = false
        var hasBetterSeeds = false
        var hasSalt = false
        /**
         * Parallel to the pairs in fields: the i-th name belongs to the i-th field.
         */
        var fieldPlans = arrayOf<String>()
        /**
         * Pairs [key, Crop ordinal]; reordering the Crop entries changes how old saves decode.
         */
        var cropKinds = intArrayOf()
        var diet = intArrayOf()
        /**
         * Pairs [building index as Float, fire value], so one float array can carry both; the
         * index is truncated back to Int on load.
         */
        var fires = floatArrayOf()
        var weather: String = ""
        var weatherDays = 0
        var nextWeather: String = ""
        var nextWeatherDay = 0
        var nextWeatherDays = 0
        var weatherSeverity = 2
        var nextWeatherSeverity = 2
        var logDrift = 1f
        var logBoomDays = 0
        var fairFactor = 1f
        var fairDeal: String = ""
        /**
         * Flattened [x, y] pairs in the order of world.fields; that order must match fieldPlans.
         */
        var fields = intArrayOf()
        var crops = intArrayOf()
        var day = 1
        var dayTime = 0f
        var dinars = 0
        var food = 0
        var meals = 0
        var firewood = 0
        var logsSold = 0
        var logsToRiver = true
        var hasBetterAxe = false
        var bricks = 0
        var hasNet = false
        var hasBasket = false
        var hasStove = false
        var aidCooldown = 0
        var saplings = intArrayOf()
        var cutTiles = intArrayOf()
        var wintersSurvived = 0
        var nameIndex = 0
        var childNameIndex = 0
        var difficulty = Difficulty.NORMAL.name
        var chronicle = arrayOf<String>()
        var bornCount = 0
        var diedCount = 0
        var maxPeople = 0
        var familiesCame = 0
        /**
         * Position in this array is the building's identity inside the save, and choppingBlock,
         * coldHouses, fires and VillagerData.home all refer to it.
         */
        var buildings = arrayOf<BuildingData>()
        var choppingBlock = 0
        var coldHouses = intArrayOf()
        var sites = arrayOf<SiteData>()
        var villagers = arrayOf<VillagerData>()
        /**
         * Flattened [x, y] float pairs, one per log.
         */
        var logs = floatArrayOf()
    }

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
        /**
         * Stored as is on both save and load; -1 is simply the value when the key is missing.
         */
        var pasture: Int = -1
        var grazedToday: Boolean = false
    }


    // Tipo, posición y contador de entregas de un sitio.
    @Serializable
    class SiteData {
        var type: String = "HOUSE"
        var x = 0
        var y = 0
        var delivered = 0
    }

    @Serializable
    class VillagerData {
        var name: String = ""
        var gender: String = ""
        var home: Int = 0
        /**
         * Never written by toJson; it is read only when occupation is empty and goes through
         * fromOldJob.
         */
        var job: String = ""
        var occupation: String = ""
        /**
         * A missing age defaults to CHILD_GROW_DAYS, which matters for the pre-10 adult age
         * migration.
         */
        var ageDays: Int = Balance.CHILD_GROW_DAYS
        var brickBakes: Int = 0
        var sickDays: Int = 0
        var schoolDays: Int = 0
        var educated: Boolean = false
        var x: Float = 0f
        var y: Float = 0f
        var hungerDays: Int = 0
        var coldDays: Int = 0
    }

    fun toJson(world: World): String {
        val map = world.map
        // Maps each building to its list position. Every building referenced later (fire owner,
        // chopping block, cold house, villager home) must be in world.buildings, or getValue
        // throws NoSuchElementException.
        val buildingIds = world.buildings.withIndex()
            .associate { (i, b) -> b to i }
        val sd = SaveData().apply {
            region = map.region.name
            mapWidth = map.width
            mapHeight = map.height
            tiles = map.tilesToString()
            riverY = map.riverY.copyOf()
            villageX = map.villageX
            villageY = map.villageY
            unlockedFromX = map.unlockedFromX
            mapSeed = map.seed
            storedLogs = world.resources.logs
            villageLevel = world.level.ordinal
            horses = world.horses
            // Sorting by key makes the output independent of map iteration order, so equal worlds
            // produce equal JSON.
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
            fieldPlans = world.fields.map { it.plan.name }.toTypedArray()
            cropKinds = world.cropKinds.entries
                .sortedBy { it.key }
                .flatMap { listOf(it.key, it.value.ordinal) }
                .toIntArray()
            diet = world.dietDays.copyOf()
            portGoods = world.portGoods.copyOf()
            traderDays = world.trader.daysLeft
            traderVisits = world.trader.visits
            // Each offer is stored as its encoded string; fromJson drops any string that
            // TradeOffer.decode rejects.
            traderOffers = world.trader.offers.map { it.encode() }.toTypedArray()
            hasIronTools = world.hasIronTools
            hasBetterSeeds = world.hasBetterSeeds
            hasSalt = world.hasSalt
            // Unlike the other maps, fires are not sorted, so their order follows the map's
            // iteration order.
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
            // An absent deal is written as an empty string; on load, any string that matches no
            // FairDeal name restores a null deal.
            fairDeal = world.fair.deal?.name ?: ""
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
            // Sorted so the array is deterministic.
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
            // Resolved through buildingIds, so the chopping block must be one of world.buildings
            // when saving.
            choppingBlock = buildingIds.getValue(world.choppingBlock)
            coldHouses = world.coldHouses.map { buildingIds.getValue(it) }.sorted().toIntArray()
            sites = world.sites.map { s ->
                SiteData().apply {
                    type = s.type.name
                    x = s.tileX
                    y = s.tileY
                    delivered = s.delivered
                }
            }.toTypedArray()
            // Only occupation is written, so job stays at its default and new saves never take the
            // fromOldJob path.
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
            logs = world.logs.flatMap { listOf(it.x, it.y) }.toFloatArray()
        }
        return json.encodeToString(SaveData.serializer(), sd)
    }

    fun fromJson(text: String, legacy: Legacy = Legacy()): World {
        // Unknown keys are skipped and missing ones take the SaveData defaults before any checks
        // run.
        val data = json.decodeFromString(SaveData.serializer(), text)
        // Throws IllegalArgumentException for a version of 0, a negative version, or one newer
        // than this code.
        require(data.version in 1..VERSION) { "Nepoznata verzija sačuvane igre: ${data.version}" }

        val region = Region.of(data.region)
        // The map is rebuilt from its seed and region, and then its saved tiles, river and village
        // position are applied over it.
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
        // Runs after drift, boomDays and the calendar are restored, so the price uses the saved
        // season and market state rather than the defaults.
        world.market.updatePrice(world.calendar.season)

        world.fair.factor = data.fairFactor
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
        // An odd trailing element is ignored because only size / 2 pairs are read.
        for (i in 0 until data.fields.size / 2) {
            world.fields.add(World.Field(data.fields[i * 2], data.fields[i * 2 + 1]))
        }
        for (i in 0 until data.crops.size / 2) {
            world.crops[data.crops[i * 2]] = data.crops[i * 2 + 1]
        }
        // Plans are applied after all fields are added; a missing index or an unknown name gives
        // WHEAT.
        world.fields.forEachIndexed { i, f ->
            f.plan = data.fieldPlans.getOrNull(i)
                ?.let { s -> FieldPlan.entries.firstOrNull { it.name == s } }
                ?: FieldPlan.WHEAT
        }
        // A crop ordinal outside Crop.entries skips that pair instead of failing.
        for (i in 0 until data.cropKinds.size / 2) {
            Crop.entries.getOrNull(data.cropKinds[i * 2 + 1])?.let {
                world.cropKinds[data.cropKinds[i * 2]] = it
            }
        }
        // Copies only up to the shorter of the saved and current arrays, so longer saves are
        // truncated and shorter ones leave the remaining slots unchanged.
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
        // Each saved tile is added to cutTiles; the collection's own add rules decide what happens
        // with duplicates.
        for (c in data.cutTiles) world.cutTiles.add(c)

        world.wintersSurvived = data.wintersSurvived
        // An unknown or missing difficulty name falls back to NORMAL.
        world.difficulty = Difficulty.entries.firstOrNull { it.name == data.difficulty }
            ?: Difficulty.NORMAL

        // Replaces whatever chronicle the new World started with.
        world.chronicle.clear(); world.chronicle.addAll(data.chronicle)
        world.bornCount = data.bornCount
        world.diedCount = data.diedCount
        // maxPeople is at least the number of saved villagers, for example 3 recorded with 5
        // villagers gives 5.
        world.maxPeople = maxOf(data.maxPeople, data.villagers.size)
        world.familiesCame = data.familiesCame

        // Saves before version 12 with no chronicle entries get one opening entry.
        if (data.version < 12 && world.chronicle.isEmpty()) world.chronicle("Hronika sela se vodi od danas.")
        world.nameIndex = data.nameIndex
        world.childNameIndex = data.childNameIndex

        // Buildings are added in saved order, so list index i here equals the index written by
        // toJson. An unknown type name makes valueOf throw.
        val buildings = data.buildings.map { d ->
            val b = world.addBuilding(BuildingType.valueOf(d.type), d.x, d.y)
            b.level = d.level
            b.animal = Animal.of(d.animal)
            // A building with no recognised animal keeps zero animals, whatever count was saved.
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
            // Unlike the chopping block and cold houses, an out-of-range index here is skipped by
            // getOrNull.
            buildings.getOrNull(data.fires[i * 2].toInt())?.let { world.fires[it] = data.fires[i * 2 + 1] }
        }
        // Unknown weather names map to WeatherKind.NONE through weatherOf.
        world.climate.restore(
            weatherOf(data.weather), data.weatherDays,
            weatherOf(data.nextWeather), data.nextWeatherDay, data.nextWeatherDays,
            data.weatherSeverity, data.nextWeatherSeverity,
        )
        world.horses = data.horses
        for (i in 0 until data.logPiles.size / 2) {
            world.logPiles[data.logPiles[i * 2]] = data.logPiles[i * 2 + 1]
        }
        // Direct indexing, so an index outside the restored buildings throws
        // IndexOutOfBoundsException; with a missing key it is building 0.
        world.choppingBlock = buildings[data.choppingBlock]
        for (i in data.coldHouses) world.coldHouses.add(buildings[i])

        // For a bridge, the river span is looked up one row below the site's tile, and sites of
        // any other type get an empty span.
        for (s in data.sites) {
            // Most bez reke na tom mestu se preskače.
            val span = if (SiteType.valueOf(s.type) == SiteType.BRIDGE)
                map.riverSpanAt(s.x, s.y + 1) ?: continue else IntRange.EMPTY
            val site = ConstructionSite(SiteType.valueOf(s.type), s.x, s.y, span)
            site.delivered = s.delivered
            world.sites.add(site)
        }
        for (v in data.villagers) {
            // The home is resolved by direct index into the restored buildings, so a bad index
            // throws. Gender and a non-empty occupation must be valid enum names.
            val villager = Villager(
                v.name, Gender.valueOf(v.gender),
                buildings[v.home],
                // Stara čuvanja imaju samo posao; iz njega se izvodi zanimanje.
                occupation = if (v.occupation.isNotEmpty()) Occupation.valueOf(v.occupation)
                             else fromOldJob(v.job),
                ageDays = v.ageDays,
            )
            villager.placeAt(v.x, v.y); villager.hungerDays = v.hungerDays; villager.coldDays = v.coldDays
            villager.brickBakes = v.brickBakes; villager.sickDays = v.sickDays
            villager.schoolDays = v.schoolDays; villager.educated = v.educated
            // The age is deterministic per name. With a 15-year range, a masked hashCode of 47
            // gives 47 % 15 = 2, an age of START_AGE_MIN + 2, and the adult's days are raised by
            // daysForAge of that age minus CHILD_GROW_DAYS.
            if (data.version < 10 && !villager.isChild) {
                // Odraslima iz starih čuvanja dodaje se uzrast od 18 do 32 godine, izveden iz imena.
                val extra = (v.name.hashCode() and 0x7fffffff) % (Balance.START_AGE_MAX - Balance.START_AGE_MIN + 1)
                villager.ageDays += Villager.daysForAge(extra + Balance.START_AGE_MIN) - Balance.CHILD_GROW_DAYS
            }
            world.villagers.add(villager)
        }

        for (i in 0 until data.logs.size / 2) {
            world.logs.add(Log(data.logs[i * 2], data.logs[i * 2 + 1]))
        }
        // A stored level is used as an ordinal and must be inside VillageLevel.entries; -1 means
        // it is derived from the restored villagers, buildings and sites.
        world.level = if (data.villageLevel >= 0) VillageLevel.entries[data.villageLevel] else oldGameLevel(world)
        // Must run after buildings are restored, because the predicate passed to ensureClay
        // reports whether any building stands on a tile.
        if (world.clayDiscovered) map.ensureClay { x, y -> world.buildings.any { it.tileX == x && it.tileY == y } }
        else map.hideClay()
        return world
    }

    /**
     * Keeps the last entry in declaration order whose winters and people thresholds are both met.
     * If the result is still ZASELAK, any sign of brickmaking (kiln, bricks, a brick house, a
     * brickmaker, or a kiln or brick house site) or a forester raises it to SELO.
     */
    private fun oldGameLevel(world: World): VillageLevel {
        var level = VillageLevel.ZASELAK
        for (item in VillageLevel.entries) if (world.wintersSurvived >= item.winters && world.villagers.size >= item.people) level = item
        val bricks = world.hasKiln || world.resources.bricks > 0 || world.buildings.any { it.type == BuildingType.BRICK_HOUSE }
            || world.villagers.any { it.occupation == Occupation.BRICKMAKER }
            || world.sites.any { it.type == SiteType.KILN || it.type == SiteType.BRICK_HOUSE }
        if (bricks && level == VillageLevel.ZASELAK) level = VillageLevel.SELO
        if (world.villagers.any { it.occupation == Occupation.FORESTER } && level == VillageLevel.ZASELAK) level = VillageLevel.SELO
        return level
    }

    /**
     * Maps a saved name to its WeatherKind, with NONE for an empty or unknown name.
     */
    private fun weatherOf(name: String) = WeatherKind.entries.firstOrNull { it.name == name } ?: WeatherKind.NONE

    /**
     * Converts the string job ids of old saves; any other id, including an empty one, becomes
     * IDLE.
     */
    private fun fromOldJob(id: String) = when (id) {
        "fisher" -> Occupation.FISHER; "woodcutter" -> Occupation.WOODCUTTER; "housewife" -> Occupation.COOK; else -> Occupation.IDLE
    }

    /**
     * Same as calling the two-argument form with a new default Legacy.
     */
    fun fromJson(text: String): World = fromJson(text, Legacy())
}
