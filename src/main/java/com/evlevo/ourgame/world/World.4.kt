package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.math.roundToInt
import kotlin.random.Random

class World {

    val vegetables get() = resources.potato + resources.cabbage + resources.onion +
            resources.pepper + resources.sauerkraut

    /**
     * Three per villager, so 4 villagers aim for 12.
     */
    val krautTarget get() = villagers.size * 3
    val shouldPickle get() = calendar.season == Season.AUTUMN &&
            resources.cabbage >= 10 && resources.sauerkraut < krautTarget &&
            !isFull(Stock.SAUERKRAUT)

    fun pickle(): Int {
        // No sauerkraut and no cabbage are used up unless the full 10 cabbage can be taken.
        if (!take(Stock.CABBAGE, 10)) return 0
        // Returns what was pickled, even if a full store kept less. Salt adds 2, so 10 cabbage
        // make 12.
        val n = 10 + if (hasSalt) 2 else 0
        store(Stock.SAUERKRAUT, n)
        if (!hasPickled) {
            hasPickled = true
            onMessage("Ukiseljen je kupus za zimu! Zimi čuva od bolesti.")
            chronicle("Prvi put je ukiseljen kupus za zimu.")
        }
        return n
    }

    // Days since each diet group was last eaten, indexed by DietGroup ordinal
    val dietDays = IntArray(DietGroup.entries.size)

    fun ate(group: DietGroup) {
        dietDays[group.ordinal] = 0
    }

    val dietVariety get() = dietDays.count { it < 4 }

    val dietFactor: Float
        get() {
            // Variety is clamped to the table bounds. Onion, and sauerkraut in winter, each
            // multiply by 0.85, so both give 0.7225.
            var f = Balance.DIET_SICK[dietVariety.coerceIn(
                0, Balance.DIET_SICK.size - 1
            )]
            if (dietDays[DietGroup.ONION.ordinal] < 4) f *= 0.85f
            if (calendar.season == Season.WINTER &&
                dietDays[DietGroup.SAUERKRAUT.ordinal] < 4
            ) f *= 0.85f
            return f
        }

    private fun ageDiet() {
        // Counters stop at 99 so they can't overflow, and 99 is far past the freshness window of 4
        // days.
        for (i in dietDays.indices) if (dietDays[i] < 99) dietDays[i]++
    }

    fun isFull(stock: Stock) = amountOf(stock) >= capacityOf(stock)

    fun store(stock: Stock, amount: Int): Int {
        // Grain fills chicken troughs before the store, so a full granary doesn't lose grain the
        // troughs can take. Example: troughs take 5 of 20, space is 5, so 5 are stored and 10 is
        // returned.
        val toTroughs = if (stock == Stock.GRAIN) fillTroughs(amount) else 0
        val rest = amount - toTroughs
        val space = (capacityOf(stock) - amountOf(stock)).coerceAtLeast(0)
        val added = minOf(space, rest)
        change(stock, added)
        return toTroughs + reporting(stock, rest, added)
    }

    // Warns once per stock when some of the amount could not be stored
    private fun reporting(stock: Stock, amount: Int, added: Int): Int {
        if (added < amount && stock !in fullReported) {
            fullReported += stock
            onMessage(
                if (stock == Stock.HAY) "Nema mesta za seno (${capacityOf(stock)}): višak " +
                        "propada. Sagradi senik (Gradnja)."
                else "Nema mesta za ${stock.label} (${capacityOf(stock)}): višak propada. " +
                        "Sagradi skladište (Gradnja)."
            )
        }
        return added
    }

    val chickenPens get() = pens.filter { it.animal == Animal.CHICKEN && it.animals > 0 }

    // Grain goes to the emptiest chicken troughs first, up to 20 per trough
    private fun fillTroughs(amount: Int): Int {
        var left = amount
        while (left > 0) {
            // Each pass fills one trough to 20 or uses up the rest, so the loop ends. Example:
            // feeds 5 and 18 with 20 grain become 20 and 20, and 17 is returned.
            val p = chickenPens.filter { it.feed < 20 }.minByOrNull { it.feed } ?: break
            val n = minOf(left, 20 - p.feed)
            p.feed += n
            left -= n
        }
        return amount - left
    }

    val troughGrain get() = pens.sumOf { it.feed }

    private var hasNet = false
    var hasPickled = false

    /**
     * Squared distance keeps the same ordering without a square root.
     */
    private fun squaredDistance(v: Villager, b: Building) =
        (b.tileX - v.tileX) * (b.tileX - v.tileX) + (b.tileY - v.tileY) * (b.tileY - v.tileY)

    fun pathToDropOff(v: Villager): List<Int>? {
        // Home is always a candidate. If the nearest place can't be reached, the path falls back
        // to home.
        val target = (storages + v.home).minByOrNull { squaredDistance(v, it) } ?: v.home
        return pathTo(v, target.tileX, target.tileY) ?: pathTo(v, v.home.tileX, v.home.tileY)
    }

    fun pathToHayloft(v: Villager): List<Int>? {
        val target = haylofts.minByOrNull { squaredDistance(v, it) } ?: return pathToDropOff(v)
        return pathTo(v, target.tileX, target.tileY) ?: pathToDropOff(v)
    }

    fun pathToChoppingPlace(v: Villager): List<Int>? {
        val target = (storages + choppingBlock).minByOrNull { squaredDistance(v, it) }
            ?: choppingBlock
        return pathTo(v, target.tileX, target.tileY)
            ?: pathTo(v, choppingBlock.tileX, choppingBlock.tileY)
    }

    var onMessage: (String) -> Unit = {}
    var onSound: (GameSound, Float, Float) -> Unit = { _, _, _ -> }

    fun isExtinct() = villagers.isEmpty()

    internal var nameIndex = 0
    internal var childNameIndex = 0

    fun chronicle(text: String) {
        chronicle += "God. ${calendar.year}, ${calendar.season.label.lowercase()}: $text"
        // Keeps the newest 300 entries by dropping the oldest first.
        while (chronicle.size > 300) chronicle.removeAt(0)
    }

    lateinit var random: Random
    lateinit var difficulty: Difficulty
    val chronicle = ArrayList<String>()
    private val treated = HashSet<Villager>()
    private val coldHouses = HashSet<Building>()
    var bornCount = 0
    var diedCount = 0
    var familiesCame = 0
    var maxPeople = 0

    fun applyDifficulty(d: Difficulty) {
        difficulty = d
        // Starting stocks scale with the difficulty, so a start of 1.5 gives 45 food.
        resources.food = (30 * d.start).roundToInt()
        resources.meals = (4 * d.start).roundToInt()
        resources.firewood = (20 * d.start).roundToInt()
        resources.dinars = (100 * d.start).roundToInt()
    }

    private fun setUpNewGame(founders: List<Founder>?) {
        if (!clayDiscovered) map.hideClay()
        hasBetterAxe = legacy.axe
        hasNet = legacy.net
        hasBasket = legacy.basket
        hasStove = legacy.stove
        val vx = map.villageX; val vy = map.villageY
        choppingBlock = addBuilding(BuildingType.CHOPPING_BLOCK, vx, vy - 2)
        val housePlaces = listOf(vx - 2 to vy + 1, vx + 2 to vy + 1)
        val jobs = listOf(Occupation.WOODCUTTER to Occupation.COOK,
            Occupation.FISHER to Occupation.FORAGER)

        // Founders are matched to families by gender in list order. Extra founders are ignored,
        // and missing ones leave the generated villager as is.
        val men = founders?.filter { it.gender == Gender.MALE } ?: emptyList()
        val women = founders?.filter { it.gender == Gender.FEMALE } ?: emptyList()
        for (h in 0 until 2) {
            val (hx, hy) = housePlaces[h % housePlaces.size]
            val (job, wifeJob) = jobs[h % jobs.size]
            val house = addBuilding(BuildingType.HOUSE, hx, hy)
            val (man, woman) = addFamily(house, job, wifeJob)
            men.getOrNull(h)?.let { becomeFounder(man, it) }
            women.getOrNull(h)?.let { becomeFounder(woman, it) }
        }
        maxPeople = villagers.size
        chronicle(if (founders == null) "Dve porodice su osnovale selo ${region.village}."
            else "${villagers.joinToString(", ") { it.name }} su osnovali selo ${region.village}.")
    }

    private fun becomeFounder(villager: Villager, f: Founder) {
        villager.name = f.name
        villager.ageDays = f.ageDays
        villager.brickBakes = f.brickBakes
        villager.educated = f.educated
    }

    internal fun leave(v: Villager) {
        treated.remove(v)
        for (p in pens) if (p.leader === v) {
            p.leader = null
            p.leading = false
        }
        v.job?.release(this)
        v.job = null
        villagers.remove(v)
        // Drops houses that nobody lives in any more.
        coldHouses.retainAll(occupiedHouses)
    }

    internal fun addAdult(gender: Gender): Villager? {
        val home = buildings.filter { it.type.isHouse }
            .minByOrNull { h -> villagers.count { it.home === h } } ?: return null
        val names = if (gender == Gender.MALE) MALE_NAMES else FEMALE_NAMES
        val v = Villager(names[nameIndex % names.size], gender, home, Occupation.IDLE,
            randomAdultAge())
        // Only women advance the index, so a man added just before a woman uses the same index.
        if (gender == Gender.FEMALE) nameIndex++
        villagers += v
        return v
    }

    companion object {
        private val MALE_NAMES = listOf("Milan", "Dragan", "Zoran", "Stevan", "Miloje", "Radovan")
        private val FEMALE_NAMES = listOf("Milica", "Jelena", "Dragana", "Vesna", "Ljubica", "Stana")
    }
}
