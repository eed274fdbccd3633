package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Fair
import com.evlevo.ourgame.economy.Market
import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.economy.Shop
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Log
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.random.Random

// Holds the core state of the village (map, economy, buildings, villagers, calendar, difficulty)
// and the rules that read it.
class World(
    map: GameMap = GameMap(),
    newGame: Boolean = true,
    founders: List<Founder>? = null,
    legacy: Legacy = Legacy(),
) {
    val map = map
    var legacy = legacy

    val pathFinder = PathFinder(map)
    val resources = Resources()

    val region get() = map.region

    val market = Market(resources, map.region.logPrice)
    val fair = Fair(this)
    val calendar = Calendar()
    val climate = Climate(this)
    val buildings = ArrayList<Building>()
    val villagers = ArrayList<Villager>()
    val logs = ArrayList<Log>()

    /**
     * Reading this before it is assigned throws.
     */
    lateinit var choppingBlock: Building
        internal set

    val reservedTiles = HashSet<Int>()
    var logsToRiver = true
    val shop = Shop(this)
    var hasBetterAxe = false
    val sites = ArrayList<ConstructionSite>()

    val chopTime get() = if (hasBetterAxe) 2.5f else 4f

    var hasNet = false
    var hasBasket = false
    var hasStove = false
    var hasIronTools = false
    var hasBetterSeeds = false
    var hasSalt = false

    /**
     * Rewards not listed here always report false.
     */
    fun hasReward(r: TradeReward): Boolean = when (r) {
        TradeReward.IRON_TOOLS -> hasIronTools
        TradeReward.BETTER_SEEDS -> hasBetterSeeds
        TradeReward.SALT -> hasSalt
        else -> false
    }

    val trader = Trader(this)
    val port get() = buildings.firstOrNull { it.type == BuildingType.PORT }
    val portGoods = IntArray(Stock.entries.size)
    val portLoad get() = portGoods.sum()
    /**
     * 60 units per port level. With no port the capacity is 0, so loadPort takes nothing.
     */
    val portCapacity get() = (port?.level ?: 0) * 60

    fun loadPort(stock: Stock, amount: Int): Int {
        // The amount is capped by the stock held and by the port's free room, then floored at 0,
        // so a negative request or an overfull port moves nothing. With capacity 120, a load of
        // 100 and 30 held, asking for 50 moves 20.
        val take = amount.coerceAtMost(amountOf(stock)).coerceAtMost(portCapacity - portLoad).coerceAtLeast(0)
        if (take == 0) return 0
        change(stock, -take)
        portGoods[stock.ordinal] += take
        return take
    }

    fun unloadPort(stock: Stock, amount: Int): Int {
        // Capped by what this stock has aboard, so it never drives a slot negative.
        val take = amount.coerceAtMost(portGoods[stock.ordinal]).coerceAtLeast(0)
        if (take == 0) return 0
        portGoods[stock.ordinal] -= take
        store(stock, take)
        return take
    }

    internal fun unloadAllPort() {
        for (stock in Stock.entries) unloadPort(stock, portGoods[stock.ordinal])
    }

    // A pen already keeping this animal with room left, or else an empty pen.
    fun canReceiveAnimal(animal: Animal): Boolean =
        pens.any { it.animal == animal && it.animals in 1 until animal.capacity } ||
            pens.any { it.animal == null || it.animals == 0 }

    /**
     * Never below 1. With a net, fish 1.0, fishFactor 0.5 and communityFactor 1.0, the product is
     * 2.5, which rounds to 3.
     */
    val fishPerCatch get() = ((if (hasNet) 5 else 3) * region.fish * climate.fishFactor * communityFactor).roundToInt().coerceAtLeast(1)
    val fieldYield get() = (4f * region.fieldYield * communityFactor).roundToInt().coerceAtLeast(1)

    /**
     * At least 12, and twice fieldYield once that exceeds 6.
     */
    val farmerCarry get() = maxOf(12, fieldYield * 2)

    // The small margin keeps float noise from rounding up a whole extra unit.
    fun heatingOf(b: Building) = ceil(exactHeatingOf(b) - 0.001f).toInt()
    /**
     * This is the product of four factors. Heating 2 with factors 1.5, 1.0 and 1.0 gives 3.0.
     */
    fun exactHeatingOf(b: Building) = b.type.heating * region.heating * climate.heatingFactor * difficulty.heating

    internal var heatCarry = 0f

    var campaignHint: String? = null

    var onNewYear: () -> Unit = {}
    var onAutumn: () -> Unit = {}

    val mushroomsPerPick get() = (if (hasBasket) 4 else 2).times(communityFactor).roundToInt()
    /**
     * The base is 4 meals, or 6 with the stove, and salt adds 1, so at most 7.
     */
    val mealsPerCook get() = (if (hasStove) 6 else 4) + if (hasSalt) 1 else 0

    val saplings = HashMap<Int, Int>()
    val cutTiles = HashSet<Int>()

    var fishThisSeason = 0
    var fishLastSeason = 0

    val hasKiln get() = buildings.any { it.type == BuildingType.KILN }

    var level: VillageLevel = VillageLevel.ZASELAK
        internal set

    /**
     * This depends on VillageLevel being declared from lowest to highest.
     */
    fun reached(l: VillageLevel) = level.ordinal >= l.ordinal
    val clayDiscovered get() = reached(VillageLevel.SELO) || legacy.kiln

    fun levelFor(occupation: Occupation): VillageLevel = when (occupation) {
        Occupation.BRICKMAKER -> if (legacy.kiln) VillageLevel.ZASELAK else VillageLevel.SELO
        Occupation.MILLER -> if (legacy.mill) VillageLevel.ZASELAK else VillageLevel.SELO
        Occupation.FORESTER -> VillageLevel.SELO
        Occupation.CARTER -> VillageLevel.VELIKO_SELO
        Occupation.HERDER, Occupation.MOWER, Occupation.TAILOR, Occupation.HERBALIST, Occupation.TEACHER -> VillageLevel.SELO
        else -> VillageLevel.ZASELAK
    }

    /**
     * The kiln and mill rules must match the BRICKMAKER and MILLER cases above, or a job could
     * unlock before its building.
     */
    fun levelFor(type: SiteType): VillageLevel = when (type) {
        SiteType.KILN -> if (legacy.kiln) VillageLevel.ZASELAK else VillageLevel.SELO
        SiteType.MILL -> if (legacy.mill) VillageLevel.ZASELAK else VillageLevel.SELO
        SiteType.PEN, SiteType.SEWING, SiteType.HAYLOFT, SiteType.SCHOOL, SiteType.MONUMENT, SiteType.INFIRMARY -> VillageLevel.SELO
        SiteType.TOWNHALL -> VillageLevel.VAROSICA
        SiteType.STABLE, SiteType.BRICK_HOUSE, SiteType.SQUARE, SiteType.PORT -> VillageLevel.VELIKO_SELO
        SiteType.MARKETPLACE -> VillageLevel.VAROSICA
        else -> VillageLevel.ZASELAK
    }

    fun levelFor(road: TileType) = when (road) {
        TileType.ROAD -> VillageLevel.SELO
        TileType.COBBLE -> VillageLevel.VELIKO_SELO
        TileType.STONE -> VillageLevel.VAROSICA
        else -> VillageLevel.ZASELAK
    }

    val woodenHouses get() = buildings.count { it.type == BuildingType.HOUSE }

    val levelBlocker: String? get() {
        // Only shown when the next level is VAROSICA and HOUSE buildings remain. It reports the
        // other house types out of all houses, so 5 houses with 2 wooden gives 3/5.
        if (level.next == VillageLevel.VAROSICA && woodenHouses > 0) {
            val houses = buildings.count { it.type.isHouse }
            return "kuće od cigle ${houses - woodenHouses}/$houses"
        }
        return null
    }

    val logPiles = HashMap<Int, Int>()
    val dietDays = IntArray(DietGroup.entries.size) { 99 }
    private val fullReported = HashSet<Stock>()
    var onMessage: (String) -> Unit = { }
    var onSound: (GameSound, Float, Float) -> Unit = { _, _, _ -> }
    private var random: Random = gameRandom
    private var difficulty = Difficulty.NORMAL
    private val chronicle = ArrayList<String>()

    private var aidCooldown = 0
    private var bornCount = 0
    private var childNameIndex = 0
    private var diedCount = 0
    private var familiesCame = 0
    private var floodComing = false
    private var hasPickled = false
    private var horses = 0
    private var maxPeople = 0
    private var nameIndex = 0
    private var peopleAtDusk = 0
    private var wintersSurvived = 0

    /**
     * Initializers run in declaration order, so the properties declared below this block are still
     * unset while setUpNewGame runs. The price update runs for loaded games as well.
     */
    init {
        if (newGame) setUpNewGame(founders)
        market.updatePrice(calendar.season)
    }

    private val treated = HashSet<Villager>()
    private val fields = ArrayList<Field>()
    private val crops = HashMap<Int, Int>()
    private val cropKinds = HashMap<Int, Crop>()
    private val fires = HashMap<Building, Float>()
    private val coldHouses = HashSet<Building>()

    companion object {
        internal val MALE_NAMES = listOf("Milan", "Dragan", "Zoran", "Stevan", "Miloje", "Radovan")
        internal val FEMALE_NAMES = listOf("Milica", "Jelena", "Dragana", "Vesna", "Ljubica", "Stana")
        internal val BOY_NAMES = listOf("Luka", "Petar", "Nikola", "Marko", "Jovan", "Vuk")
        internal val GIRL_NAMES = listOf("Ana", "Mara", "Jovana", "Sofija", "Teodora", "Mila")
    }

    class Field(val x: Int, val y: Int) {
        var plan = FieldPlan.WHEAT
        /**
         * A field covers the 3x3 tiles starting at (x, y). order numbers them row by row from 0 to
         * 8, so (x+2, y+1) gives 5.
         */
        fun contains(tx: Int, ty: Int) = tx in x until x + 3 && ty in y until y + 3
        fun order(tx: Int, ty: Int) = (tx - x) + (ty - y) * 3
    }
}
