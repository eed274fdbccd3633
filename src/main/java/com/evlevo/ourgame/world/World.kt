/*
 * Advances the village and applies its rules. update(dt) drives everything. Each frame it runs
 * fires, villager updates and floating logs. When the calendar turns a day, it runs endOfDay
 * (heating, eating, deaths, sickness, animals, community, fire, growth, aging, housing, newcomers,
 * births, level-up) and then market, season start, fair, trader, flood and climate, each skipped
 * once the village is empty. Goods pass through store, take and change, and capacity is enforced
 * per stock; goods loaded for the trader sit apart in portGoods. Construction runs placeSite,
 * addSite, log deliveries and finishSite, and all feedback leaves through onMessage, chronicle and
 * onSound.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Fair
import com.evlevo.ourgame.economy.Market
import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.economy.Shop
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.Log
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Sentinel for a diet group never eaten; ageDiet stops counting at this value, so it never grows
 * past it.
 */
const val NEVER_EATEN = 99

// Holds the core state of the village (map, economy, buildings, villagers, calendar, difficulty)
// and the rules that read it.
class World(
    val map: GameMap = GameMap(),
    newGame: Boolean = true,
    founders: List<Founder>? = null,
    var legacy: Legacy = Legacy(),
) {
    val pathFinder = PathFinder(map)
    val resources = Resources()

    val region get() = map.region

    /**
     * Created with the region's log price. It gets newDay each day and sellLog for each floating
     * log that finishes.
     */
    val market = Market(resources, map.region.logPrice)
    val fair = Fair(this)
    val calendar = Calendar()
    val climate = Climate(this)
    val buildings = ArrayList<Building>()
    val villagers = ArrayList<Villager>()
    val logs = ArrayList<Log>()

    /**
     * Assigned only in setUpNewGame. A World built with newGame = false needs it set before
     * pathToChoppingPlace runs, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var choppingBlock: Building
        internal set

    /**
     * Tile indices that growForest leaves alone when spreading saplings; resettle clears them.
     */
    val reservedTiles = HashSet<Int>()
    var logsToRiver = true
    val shop = Shop(this)
    var hasBetterAxe = false

    /**
     * A better axe swaps in the shorter chop time.
     */
    val chopTime get() = if (hasBetterAxe) Balance.AXE_CHOP_TIME else Balance.CHOP_TIME

    var hasNet = false
    var hasBasket = false
    var hasStove = false
    var hasIronTools = false
    var hasSalt = false

    /**
     * Only unique trade rewards have a flag. Every other reward reads false, so Trader can offer
     * it again.
     */
    fun hasReward(r: TradeReward): Boolean = when (r) {
        TradeReward.IRON_TOOLS -> hasIronTools
        TradeReward.BETTER_SEEDS -> hasBetterSeeds
        TradeReward.SALT -> hasSalt
        else -> false
    }

    val trader = Trader(this)
    /**
     * First port building; isOnePerVillage allows only one port per village.
     */
    val port get() = buildings.firstOrNull { it.type == BuildingType.PORT }
    /**
     * Goods loaded for the trader, indexed by Stock ordinal. They are out of the village stock, so
     * amountOf does not count them.
     */
    val portGoods = IntArray(Stock.entries.size)
    val portLoad get() = portGoods.sum()
    /**
     * Zero without a port, then PORT_CAPACITY per port level.
     */
    val portCapacity get() = (port?.level ?: 0) * Balance.PORT_CAPACITY

    fun loadPort(stock: Stock, amount: Int): Int {
        // Clamped by what the village holds and by the free port room, and never below 0 even if
        // the load exceeds capacity. Example: asking 50 with 30 held and 20 free moves 20.
        val take = amount.coerceAtMost(amountOf(stock)).coerceAtMost(portCapacity - portLoad).coerceAtLeast(0)
        if (take == 0) return 0
        change(stock, -take)
        portGoods[stock.ordinal] += take
        return take
    }

    fun unloadPort(stock: Stock, amount: Int): Int {
        // The returned amount is what left the port; store may keep less and drop the rest once
        // storage is full.
        val take = amount.coerceAtMost(portGoods[stock.ordinal]).coerceAtLeast(0)
        if (take == 0) return 0
        portGoods[stock.ordinal] -= take
        store(stock, take)
        return take
    }

    internal fun unloadAllPort() {
        // Each stock is emptied in full through unloadPort.
        for (stock in Stock.entries) unloadPort(stock, portGoods[stock.ordinal])
    }

    // A pen already keeping this animal with room left, or else an empty pen.
    fun canReceiveAnimal(animal: Animal): Boolean =
        pens.any { it.animal == animal && it.animals in 1 until animal.capacity } ||
            pens.any { it.animal == null || it.animals == 0 }

    /**
     * Net catch or base catch, scaled by region, climate and monument bonus, rounded, and at least
     * 1 fish.
     */
    val fishPerCatch get() = ((if (hasNet) Balance.NET_FISH_PER_CATCH else Balance.FISH_PER_CATCH) * region.fish * climate.fishFactor * communityFactor).roundToInt().coerceAtLeast(1)
    /**
     * Base field yield scaled by region and monument bonus, at least 1.
     */
    val fieldYield get() = (Balance.FIELD_YIELD * region.fieldYield * communityFactor).roundToInt().coerceAtLeast(1)

    /**
     * Never less than two field yields, so a bigger harvest raises what a farmer carries.
     */
    val farmerCarry get() = maxOf(Balance.FARMER_CARRY, fieldYield * 2)

    // The small margin keeps float noise from rounding up a whole extra unit.
    fun heatingOf(b: Building) = ceil(exactHeatingOf(b) - 0.001f).toInt()
    /**
     * Product of the building's base heating and the region, climate and difficulty factors.
     * endOfDay charges this fractional amount through heatCarry.
     */
    fun exactHeatingOf(b: Building) = b.type.heating * region.heating * climate.heatingFactor * difficulty.heating

    /**
     * Fractional firewood owed, shared across all houses and days. Example: with two houses at 1.5
     * each, the first pays floor(1.5) = 1 and carries 0.5, and the second pays floor(2.0) = 2, so
     * 3 in total.
     */
    internal var heatCarry = 0f

    var campaignHint: String? = null

    /**
     * Called by startOfSeason: onNewYear when spring follows winter, onAutumn at the start of
     * autumn.
     */
    var onNewYear: () -> Unit = {}
    var onAutumn: () -> Unit = {}

    /**
     * Basket pick or base pick, scaled by the monument bonus and rounded.
     */
    val mushroomsPerPick get() = (if (hasBasket) Balance.BASKET_MUSHROOMS_PER_PICK else Balance.MUSHROOMS_PER_PICK).times(communityFactor).roundToInt()
    /**
     * Stove meals or base meals per cooking, plus SALT_MEALS once salt is bought.
     */
    val mealsPerCook get() = (if (hasStove) Balance.STOVE_MEALS_PER_COOK else Balance.MEALS_PER_COOK) + if (hasSalt) Balance.SALT_MEALS else 0

    /**
     * startOfSeason moves this count into fishLastSeason and resets it.
     */
    var fishThisSeason = 0
    var fishLastSeason = 0

    val hasKiln get() = buildings.any { it.type == BuildingType.KILN }

    /**
     * Raised only by checkLevelUp, one tier at a time.
     */
    var level: VillageLevel = VillageLevel.ZASELAK
        internal set

    /**
     * Compares enum order, so every lower tier also counts as reached.
     */
    fun reached(l: VillageLevel) = level.ordinal >= l.ordinal
    /**
     * A kiln in the legacy reveals clay from the start; otherwise clay appears when the village
     * becomes SELO.
     */
    val clayDiscovered get() = reached(VillageLevel.SELO) || legacy.kiln

    fun levelFor(occupation: Occupation): VillageLevel = when (occupation) {
        // A kiln or mill in the legacy unlocks brickmakers or millers from the first tier.
        Occupation.BRICKMAKER -> if (legacy.kiln) VillageLevel.ZASELAK else VillageLevel.SELO
        Occupation.MILLER -> if (legacy.mill) VillageLevel.ZASELAK else VillageLevel.SELO
        Occupation.FORESTER -> VillageLevel.SELO
        Occupation.CARTER -> VillageLevel.VELIKO_SELO
        Occupation.HERDER, Occupation.MOWER, Occupation.TAILOR, Occupation.HERBALIST, Occupation.TEACHER -> VillageLevel.SELO
        else -> VillageLevel.ZASELAK
    }

    fun levelFor(type: SiteType): VillageLevel = when (type) {
        // Same legacy rule as for occupations; the other sites unlock at SELO, VELIKO_SELO or
        // VAROSICA.
        SiteType.KILN -> if (legacy.kiln) VillageLevel.ZASELAK else VillageLevel.SELO
        SiteType.MILL -> if (legacy.mill) VillageLevel.ZASELAK else VillageLevel.SELO
        SiteType.PEN, SiteType.SEWING, SiteType.HAYLOFT, SiteType.SCHOOL, SiteType.MONUMENT, SiteType.INFIRMARY -> VillageLevel.SELO
        SiteType.TOWNHALL -> VillageLevel.VAROSICA
        SiteType.STABLE, SiteType.BRICK_HOUSE, SiteType.SQUARE, SiteType.PORT -> VillageLevel.VELIKO_SELO
        SiteType.MARKETPLACE -> VillageLevel.VAROSICA
        else -> VillageLevel.ZASELAK
    }

    fun levelFor(road: TileType) = when (road) {
        // Paths and any other tile need no tier; roads, cobble and stone unlock one tier after
        // another.
        TileType.ROAD -> VillageLevel.SELO
        TileType.COBBLE -> VillageLevel.VELIKO_SELO
        TileType.STONE -> VillageLevel.VAROSICA
        else -> VillageLevel.ZASELAK
    }

    val woodenHouses get() = buildings.count { it.type == BuildingType.HOUSE }

    val levelBlocker: String? get() {
        // Blocks only the step to VAROSICA, and only while wooden houses remain. Example: 5 houses
        // with 2 wooden give "kuće od cigle 3/5".
        if (level.next == VillageLevel.VAROSICA && woodenHouses > 0) {
            val houses = buildings.count { it.type.isHouse }
            return "kuće od cigle ${houses - woodenHouses}/$houses"
        }
        return null
    }

    /**
     * Stocks already warned about being full. endOfDay clears it, so each stock warns at most once
     * a day.
     */
    private val fullReported = HashSet<Stock>()
    var onMessage: (String) -> Unit = { }
    var onSound: (GameSound, Float, Float) -> Unit = { _, _, _ -> }
    /**
     * Every random roll in the world uses this generator.
     */
    var random: Random = gameRandom
    /**
     * Scales starting stock, heating, sickness and fire chance.
     */
    var difficulty = Difficulty.NORMAL

    /**
     * Set on the day before the flood day when the roll succeeds; read and cleared on the flood
     * day.
     */
    private var floodComing = false

    companion object {
        /**
         * Picked by index modulo list size, so names repeat after six.
         */
        internal val MALE_NAMES = listOf("Milan", "Dragan", "Zoran", "Stevan", "Miloje", "Radovan")
        internal val FEMALE_NAMES = listOf("Milica", "Jelena", "Dragana", "Vesna", "Ljubica", "Stana")
        internal val BOY_NAMES = listOf("Luka", "Petar", "Nikola", "Marko", "Jovan", "Vuk")
        internal val GIRL_NAMES = listOf("Ana", "Mara", "Jovana", "Sofija", "Teodora", "Mila")
    }

    /** Koliko građe leži na kom polju. */
    val logPiles = HashMap<Int, Int>()

    /** Nadogradnja zgrade: naziv i cena u dinarima i ciglama. */
    class Upgrade(val label: String, val dinars: Int, val bricks: Int)

    /** Diže naselje na sledeći nivo kad ima dovoljno zima i stanovnika, i javlja šta je otključano. */
    private fun checkLevelUp() {
        // Nothing to do at the top tier.
        val next = level.next ?: return
        // Both the winters survived and the current population must meet the next tier's numbers.
        if (wintersSurvived >= next.winters && villagers.size >= next.people) {
            if (levelBlocker != null) {
                // The brick-house reminder is shown only on the first day of a season, not every
                // day.
                if (calendar.dayOfSeason == 1) {
                    onMessage("Za varošicu sve kuće moraju biti od cigle (drvenih: $woodenHouses). Tapni kuću > Unapredi.")
                }
                return
            }
            // Only one tier per day, since this runs once per endOfDay.
            level = next
            chronicle("Naselje je postalo ${next.label.uppercase()} (${villagers.size} stanovnika).")
            when (next) {
                VillageLevel.SELO -> {
                    // Clay is placed with isOccupiedTile as the tile test, now that brickmaking
                    // unlocks.
                    map.ensureClay(::isOccupiedTile)
                    onMessage("Zaselak je postao SELO! Kod reke ste našli glinu: gradi peć za ciglu i postavi ciglara.")
                    onMessage("Otključano: peć, šumar, vodenica, šljunak, tor (kokoške, ovce, krave) i šivara.")
                    onMessage("Pazi na požar: drvene kuće mogu da izgore. Bunar u blizini spasava kuću.")
                }
                VillageLevel.VELIKO_SELO -> {
                    onMessage("Sad ste VELIKO SELO! Otključano: kaldrma, štala i konji, trg i kuće odmah od cigle.")
                    onMessage("Možete da osnujete novo selo u drugom kraju: Igra > Karta kraja.")
                    onMessage("Za varošicu će sve kuće morati da budu od cigle.")
                }
                VillageLevel.VAROSICA -> {
                    onMessage("Selo je postalo VAROŠICA! Otključano: pijaca (prodaja bez vašara) i kameni put.")
                    onMessage("Kad odete u drugo selo, karavani odavde nose duplo.")
                }
                VillageLevel.ZASELAK -> {}
            }
        }
    }

    /**
     * Da li na ovom polju već stoji zgrada, gradilište ili gomila građe.
     */
    internal fun isOccupiedTile(x: Int, y: Int): Boolean = buildings.any { it.tileX == x && it.tileY == y } ||
            sites.any { it.tileX == x && it.tileY == y } ||
            logPiles.containsKey(map.index(x, y))

    /** Koliko konja staje u štale: dva po štali. */
    val horseCapacity: Int
        get() = buildings.count { it.type == BuildingType.STABLE } * Balance.HORSES_PER_STABLE

    /** Ima li u selu ijedan kočijaš. */
    val hasCarters: Boolean
        get() = villagers.any { it.occupation == Occupation.CARTER }

    /** Baca oborenu kladu na najbližu gomilu u blizini koja ima manje od 12,
     * a ako takve nema, počinje novu gomilu na ovom polju. */
    fun dropLogOnPile(x: Int, y: Int): Boolean {
        // Piles are searched within a square of PILE_RADIUS and ranked by steps, |dx| + |dy|.
        // Example: from (5,5), piles at (6,7) and (7,5) score 3 and 2, so (7,5) gets the log if it
        // holds fewer than PILE_MAX.
        val r = Balance.PILE_RADIUS
        val near = logPiles.entries
            .filter { (i, n) -> n < Balance.PILE_MAX && abs(map.xOf(i) - x) <= r && abs(map.yOf(i) - y) <= r }
            .minByOrNull { (i, _) -> abs(map.xOf(i) - x) + abs(map.yOf(i) - y) }
        if (near != null) {
            // setValue writes through to logPiles.
            near.setValue(near.value + 1)
            return true
        }
        val here = map.index(x, y)
        // A new pile needs an in-bounds, unoccupied meadow tile; otherwise the log is not placed
        // and false is returned.
        if (map.inBounds(x, y) && map.get(x, y) == TileType.MEADOW && !isOccupiedTile(x, y)) {
            logPiles[here] = 1
            return true
        }
        return false
    }

    /** Uzima n klada sa gomile (manje ako nema). */
    fun takeFromPile(index: Int, n: Int): Int {
        // No pile at the index gives 0.
        val have = logPiles[index] ?: return 0
        val taken = min(have, n)
        // An emptied pile is removed, so the tile counts as free again. Example: with 5 logs,
        // asking for 3 leaves 2; asking for 8 returns 5 and removes the pile.
        if (have - taken <= 0) logPiles.remove(index) else logPiles[index] = have - taken
        return taken
    }

    /** Vraća n klada na gomilu na datom polju (polje se svodi u granice karte). */
    fun returnToPile(x: Int, y: Int, n: Int) {
        if (n <= 0) return
        // Coordinates are clamped onto the map, and the logs are added with no tile check and no
        // PILE_MAX limit.
        val i = map.index(x.coerceIn(0, map.width - 1), y.coerceIn(0, map.height - 1))
        logPiles[i] = (logPiles[i] ?: 0) + n
    }

    /**
     * Šta se može unaprediti na ovoj zgradi (naziv, cena u dinarima i ciglama), ili null.
     */
    fun upgradeFor(b: Building): Upgrade? = when (b.type) {
        // A wooden house upgrades into a brick house rather than raising its level.
        BuildingType.HOUSE -> Upgrade("Ciglena kuća", Balance.HOUSE_UP_PRICE, Balance.HOUSE_UP_BRICKS)
        BuildingType.STORAGE -> when (b.level) {
            1 -> Upgrade("Skladište nivo 2", Balance.STORAGE_UP2_PRICE, 0)
            2 -> Upgrade("Skladište nivo 3", Balance.STORAGE_UP3_PRICE, Balance.STORAGE_UP3_BRICKS)
            else -> null
        }
        BuildingType.KILN -> if (b.level == 1) Upgrade("Peć nivo 2", Balance.KILN_UP_PRICE, 0) else null
        // b.level indexes the next level's entry, while communityPercent reads index level - 1, so
        // the label shows the bonus the upgrade will give. Example: at level 1 this reads index 1,
        // which communityPercent uses at level 2.
        BuildingType.MONUMENT -> if (b.level < Balance.MONUMENT_BONUS.size) Upgrade(
            "Spomenik nivo ${b.level + 1} (+${Balance.MONUMENT_BONUS[b.level]}%)",
            Balance.MONUMENT_PRICE[b.level], Balance.MONUMENT_BRICKS[b.level]
        ) else null
        BuildingType.INFIRMARY -> if (b.level == 1) Upgrade("Bolnica", Balance.HOSPITAL_PRICE, Balance.HOSPITAL_BRICKS) else null
        BuildingType.PORT -> if (b.level == 1) Upgrade("Veće pristanište (120 mesta)", Balance.PORT_UP_PRICE, Balance.PORT_UP_BRICKS) else null
        else -> null
    }

    /** Razlog zašto se data nadogradnja NE MOŽE, ili null ako MOŽE. */
    fun upgradeBlocker(b: Building): String? = when (b.type) {
        BuildingType.MONUMENT -> {
            // Level 2 needs SELO, levels 3 and 4 need VELIKO_SELO, and level 5 and up need
            // VAROSICA plus a town hall.
            val next = b.level + 1
            val needL = when {
                next <= 2 -> VillageLevel.SELO
                next <= 4 -> VillageLevel.VELIKO_SELO
                else -> VillageLevel.VAROSICA
            }
            // Years still to wait since the last level was finished. Example: 3 years needed, last
            // level finished in year 4, now year 5, leaves 2.
            val years = (Balance.MONUMENT_YEARS.getOrElse(next - 1) { 0 }) - (calendar.year - b.since)
            // Checked in order, with running works first, so their countdown is shown even when
            // other limits also apply.
            when {
                b.workDays > 0 -> "Radovi na nivou $next: još ${b.workDays} ${if (b.workDays == 1) "dan" else "dana"}"
                next > Balance.MONUMENT_BONUS.size -> null
                !reached(needL) -> "Nivo $next: kad selo bude ${needL.label.lowercase()}"
                next >= 5 && !hasTownHall -> "Nivo $next: treba opština"
                years > 0 -> "Nivo $next: još $years ${if (years == 1) "godina" else "godine"} (spomenik raste polako)"
                else -> null
            }
        }
        // The first infirmary upgrade needs VAROSICA.
        BuildingType.INFIRMARY -> if (b.level == 1 && !reached(VillageLevel.VAROSICA)) "Bolnica: tek u varošici" else null
        else -> null
    }

    fun canUpgrade(b: Building): Boolean {
        val u = upgradeFor(b) ?: return false
        // Needs no blocker, and both the dinars and the bricks must be in stock.
        return upgradeBlocker(b) == null && resources.dinars >= u.dinars && resources.bricks >= u.bricks
    }

    /** Unapređuje zgradu ako se može; inače javlja zašto ne. */
    fun upgrade(b: Building): Boolean {
        val u = upgradeFor(b) ?: return false
        // zaključana nadogradnja: javi razlog pre poruke o ceni
        upgradeBlocker(b)?.let { onMessage(it); return false }
        // Reached only when unblocked, so a failure here means the price is not covered.
        if (!canUpgrade(b)) {
            onMessage("Za to treba ${u.dinars} din${if (u.bricks > 0) " i ${u.bricks} cigli" else ""}.")
            return false
        }
        // The cost is paid at once even for the monument, whose level rises only after its work
        // days.
        resources.dinars -= u.dinars
        resources.bricks -= u.bricks
        if (b.type == BuildingType.MONUMENT) {
            // communityDay lowers workDays daily and raises the level when it reaches 0.
            b.workDays = Balance.MONUMENT_DAYS[b.level]
            onMessage("Počeli su radovi na spomeniku (nivo ${b.level + 1}): traju ${b.workDays} dana.")
            return true
        }
        // domaćinstvo: kuća → ciglena kuća (ostalo je level rast)
        if (b.type == BuildingType.HOUSE) b.type = BuildingType.BRICK_HOUSE else b.level++
        onMessage(when (b.type) {
            BuildingType.STORAGE -> "Skladište je na nivou ${b.level}: više mesta!"
            BuildingType.KILN -> "Peć je unapređena: više cigli po pečenju."
            BuildingType.INFIRMARY -> "Lečilište je sad bolnica: leči duplo brže, bolest se retko širi i retko ko umre."
            BuildingType.BRICK_HOUSE -> "Kuća je sad od cigle: zimi troši upola manje ogreva."
            else -> "${u.label}: gotovo."
        })
        return true
    }

    val storages: List<Building> get() = buildings.filter { it.type == BuildingType.STORAGE }

    /** Mesta za hranu i ogrev u svim skladištima, po nivou skladišta. */
    private val storageSpace: Int
        get() = storages.sumOf { Balance.STORAGE_CAPACITY[(it.level - 1).coerceIn(0, 2)] }

    /**
     * Per-stock limit: each food kind is checked alone against this, not against a shared total.
     * Storage levels index STORAGE_CAPACITY by level - 1, clamped to 0..2.
     */
    val foodCapacity: Int get() = storageSpace + Balance.BASE_FOOD_CAPACITY

    /** Mesta za cigle, vunu i džempere u svim skladištima, po nivou skladišta. */
    private val storageBrickSpace: Int
        get() = storages.sumOf { Balance.STORAGE_BRICK_CAPACITY[(it.level - 1).coerceIn(0, 2)] }

    /** Ogrev staje u skladišta kao i hrana. */
    val firewoodCapacity: Int get() = storageSpace + Balance.BASE_FIREWOOD_CAPACITY

    /**
     * Same per-level lookup as the food space, but in STORAGE_BRICK_CAPACITY.
     */
    val brickCapacity: Int get() = storageBrickSpace + Balance.BASE_BRICK_CAPACITY

    /** Svi senici u selu. */
    val haylofts: List<Building> get() = buildings.filter { it.type == BuildingType.HAYLOFT }

    /** Koliko sena staje: 80 po seniku, plus 20. */
    val hayCapacity: Int get() = haylofts.size * Balance.HAYLOFT_CAPACITY + Balance.BASE_HAY_CAPACITY

    /**
     * The when is an expression over every Stock entry, so a new entry fails to compile until it
     * gets a capacity here, an amount in amountOf and a case in change.
     */
    fun capacityOf(stock: Stock) = when (stock) {
        Stock.FOOD, Stock.GRAIN, Stock.FLOUR, Stock.HERBS,
        Stock.POTATO, Stock.CABBAGE, Stock.ONION, Stock.PEPPER, Stock.SAUERKRAUT -> foodCapacity
        Stock.FIREWOOD -> firewoodCapacity
        Stock.HAY -> hayCapacity
        Stock.BRICKS, Stock.WOOL, Stock.SWEATERS -> brickCapacity
    }

    fun amountOf(stock: Stock) = when (stock) {
        Stock.FOOD -> resources.food
        Stock.GRAIN -> resources.grain
        Stock.FLOUR -> resources.flour
        Stock.HERBS -> resources.herbs
        Stock.POTATO -> resources.potato
        Stock.CABBAGE -> resources.cabbage
        Stock.ONION -> resources.onion
        Stock.PEPPER -> resources.pepper
        Stock.SAUERKRAUT -> resources.sauerkraut
        Stock.FIREWOOD -> resources.firewood
        Stock.HAY -> resources.hay
        Stock.BRICKS -> resources.bricks
        Stock.WOOL -> resources.wool
        Stock.SWEATERS -> resources.sweaters
    }

    /**
     * No bounds check; callers such as take and loadPort check the amount first.
     */
    private fun change(stock: Stock, delta: Int) {
        when (stock) {
            Stock.FOOD -> resources.food += delta
            Stock.GRAIN -> resources.grain += delta
            Stock.FLOUR -> resources.flour += delta
            Stock.HERBS -> resources.herbs += delta
            Stock.POTATO -> resources.potato += delta
            Stock.CABBAGE -> resources.cabbage += delta
            Stock.ONION -> resources.onion += delta
            Stock.PEPPER -> resources.pepper += delta
            Stock.SAUERKRAUT -> resources.sauerkraut += delta
            Stock.FIREWOOD -> resources.firewood += delta
            Stock.HAY -> resources.hay += delta
            Stock.BRICKS -> resources.bricks += delta
            Stock.WOOL -> resources.wool += delta
            Stock.SWEATERS -> resources.sweaters += delta
        }
    }

    /** Ukupno hrane: namirnice, žito, brašno, obroci i povrće. */
    val totalFood: Int get() = resources.food + resources.grain + resources.flour + resources.meals + vegetables

    val vegetables get() = resources.potato + resources.cabbage + resources.onion +
            resources.pepper + resources.sauerkraut

    val krautTarget get() = villagers.size * Balance.KRAUT_PER_PERSON
    /**
     * Pickling runs in autumn while there is a full batch of cabbage, less sauerkraut than the
     * per-person target, and room to store it.
     */
    val shouldPickle get() = calendar.season == Season.AUTUMN &&
            resources.cabbage >= Balance.PICKLE_BATCH && resources.sauerkraut < krautTarget &&
            !isFull(Stock.SAUERKRAUT)

    fun pickle(): Int {
        // The cabbage is taken only if a whole batch is there; otherwise nothing happens and 0 is
        // returned.
        if (!take(Stock.CABBAGE, Balance.PICKLE_BATCH)) return 0
        // Salt adds a bonus to each batch. The count returned is what was made, and store may keep
        // less.
        val n = Balance.PICKLE_BATCH + if (hasSalt) Balance.PICKLE_SALT_BONUS else 0
        store(Stock.SAUERKRAUT, n)
        // The first pickling is announced and chronicled once.
        if (!hasPickled) {
            hasPickled = true
            onMessage("Ukiseljen je kupus za zimu! Zimi čuva od bolesti.")
            chronicle("Prvi put je ukiseljen kupus za zimu.")
        }
        return n
    }

    // Days since each diet group was last eaten, indexed by DietGroup ordinal
    val dietDays = IntArray(DietGroup.entries.size) { NEVER_EATEN }

    fun ate(group: DietGroup) {
        dietDays[group.ordinal] = 0
    }

    /**
     * Number of diet groups eaten within the last DIET_WINDOW days.
     */
    val dietVariety get() = dietDays.count { it < Balance.DIET_WINDOW }

    val dietFactor: Float
        get() {
            // Sickness multiplier from diet: a base looked up by variety (clamped to the table),
            // then scaled when onion was eaten recently and, in winter, when sauerkraut was.
            var f = Balance.DIET_SICK[dietVariety.coerceIn(
                0, Balance.DIET_SICK.size - 1
            )]
            if (dietDays[DietGroup.ONION.ordinal] < Balance.DIET_WINDOW) f *= Balance.ONION_SICK
            if (calendar.season == Season.WINTER &&
                dietDays[DietGroup.SAUERKRAUT.ordinal] < Balance.DIET_WINDOW
            ) f *= Balance.KRAUT_WINTER_SICK
            return f
        }

    private fun ageDiet() {
        // Counts up once a day; groups at NEVER_EATEN stay there.
        for (i in dietDays.indices) if (dietDays[i] < NEVER_EATEN) dietDays[i]++
    }

    fun isFull(stock: Stock) = amountOf(stock) >= capacityOf(stock)

    fun store(stock: Stock, amount: Int): Int {
        // Grain feeds chicken troughs before the stock, and trough grain needs no storage room.
        val toTroughs = if (stock == Stock.GRAIN) fillTroughs(amount) else 0
        val rest = amount - toTroughs
        // Free room, never negative even if stock already exceeds capacity.
        val space = (capacityOf(stock) - amountOf(stock)).coerceAtLeast(0)
        val added = minOf(space, rest)
        change(stock, added)
        // Example: with capacity 100 and 90 held, storing 25 food adds 10, loses 15 and returns
        // 10.
        return toTroughs + reporting(stock, rest, added)
    }

    // Warns once per stock when some of the amount could not be stored
    private fun reporting(stock: Stock, amount: Int, added: Int): Int {
        // A full warning is sent once per stock until fullReported is cleared.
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

    /**
     * Pens holding at least one chicken.
     */
    val chickenPens get() = pens.filter { it.animal == Animal.CHICKEN && it.animals > 0 }

    // Grain goes to the emptiest chicken troughs first, up to 20 per trough
    private fun fillTroughs(amount: Int): Int {
        var left = amount
        // Each pass fills the currently emptiest trough up to PEN_FEED_CAPACITY. Example: with
        // capacity 20, troughs at 5 and 15 and 20 grain, the first trough gets 15, the second 5,
        // and 20 is returned.
        while (left > 0) {
            val p = chickenPens.filter { it.feed < Balance.PEN_FEED_CAPACITY }.minByOrNull { it.feed } ?: break
            val n = minOf(left, Balance.PEN_FEED_CAPACITY - p.feed)
            p.feed += n
            left -= n
        }
        // Returns the grain placed; the rest is left for the caller.
        return amount - left
    }

    /**
     * Feed in all pens, not only chicken pens.
     */
    val troughGrain get() = pens.sumOf { it.feed }

    var hasPickled = false

    private fun squaredDistance(v: Villager, b: Building) =
        (b.tileX - v.tileX) * (b.tileX - v.tileX) + (b.tileY - v.tileY) * (b.tileY - v.tileY)

    fun pathToDropOff(v: Villager): List<Int>? {
        // Nearest of the storages and the villager's own home, by straight-line distance; if no
        // path reaches it, the home is tried.
        val target = (storages + v.home).minByOrNull { squaredDistance(v, it) } ?: v.home
        return pathTo(v, target.tileX, target.tileY) ?: pathTo(v, v.home.tileX, v.home.tileY)
    }

    fun pathToHayloft(v: Villager): List<Int>? {
        // Without a hayloft, or without a path to the nearest one, hay goes to a drop-off.
        val target = haylofts.minByOrNull { squaredDistance(v, it) } ?: return pathToDropOff(v)
        return pathTo(v, target.tileX, target.tileY) ?: pathToDropOff(v)
    }

    fun pathToChoppingPlace(v: Villager): List<Int>? {
        // Nearest storage or the chopping block; if no path reaches it, the chopping block itself
        // is tried.
        val target = (storages + choppingBlock).minByOrNull { squaredDistance(v, it) }
            ?: choppingBlock
        return pathTo(v, target.tileX, target.tileY)
            ?: pathTo(v, choppingBlock.tileX, choppingBlock.tileY)
    }

    fun isExtinct() = villagers.isEmpty()

    /**
     * Shared name counters: families and female adults move nameIndex, and children move
     * childNameIndex.
     */
    internal var nameIndex = 0
    internal var childNameIndex = 0

    fun chronicle(text: String) {
        // Each entry is prefixed with the year and season.
        chronicle += "God. ${calendar.year}, ${calendar.season.label.lowercase()}: $text"
        // Oldest entries are dropped first to stay within CHRONICLE_MAX.
        while (chronicle.size > Balance.CHRONICLE_MAX) chronicle.removeAt(0)
    }

    var diedCount = 0
    var maxPeople = 0

    fun applyDifficulty(d: Difficulty) {
        // Overwrites, rather than adds to, the starting food, meals, firewood and dinars, scaled
        // by d.start.
        difficulty = d
        resources.food = (Balance.START_FOOD * d.start).roundToInt()
        resources.meals = (Balance.START_MEALS * d.start).roundToInt()
        resources.firewood = (Balance.START_FIREWOOD * d.start).roundToInt()
        resources.dinars = (Balance.START_DINARS * d.start).roundToInt()
    }

    private fun setUpNewGame(founders: List<Founder>?) {
        // Clay stays hidden until SELO unless the legacy kiln already revealed it.
        if (!clayDiscovered) map.hideClay()
        // Tools kept in the legacy are owned from the start.
        hasBetterAxe = legacy.axe
        hasNet = legacy.net
        hasBasket = legacy.basket
        hasStove = legacy.stove
        val vx = map.villageX; val vy = map.villageY
        // The chopping block goes two tiles above the village centre.
        choppingBlock = addBuilding(BuildingType.CHOPPING_BLOCK, vx, vy - 2)
        // Families alternate between these two house spots and these two job pairs.
        val housePlaces = listOf(vx - 2 to vy + 1, vx + 2 to vy + 1)
        val jobs = listOf(Occupation.WOODCUTTER to Occupation.COOK,
            Occupation.FISHER to Occupation.FORAGER)

        // Founders overwrite the name, age, bricks baked and education of the h-th man and woman;
        // missing founders leave the generated villagers as they are.
        val men = founders?.filter { it.gender == Gender.MALE } ?: emptyList()
        val women = founders?.filter { it.gender == Gender.FEMALE } ?: emptyList()
        for (h in 0 until Balance.START_FAMILIES) {
            val (hx, hy) = housePlaces[h % housePlaces.size]
            val (job, wifeJob) = jobs[h % jobs.size]
            val house = addBuilding(BuildingType.HOUSE, hx, hy)
            val (man, woman) = addFamily(house, job, wifeJob)
            men.getOrNull(h)?.let { becomeFounder(man, it) }
            women.getOrNull(h)?.let { becomeFounder(woman, it) }
        }
        // Starts the population record at the founding count.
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
        // Clears every reference to the villager: treatment, pen leading and the job. Afterwards
        // only houses still occupied keep their cold mark.
        treated.remove(v)
        for (p in pens) if (p.leader === v) {
            p.leader = null
            p.leading = false
        }
        v.job?.release(this)
        v.job = null
        villagers.remove(v)
        coldHouses.retainAll(occupiedHouses)
    }

    internal fun addAdult(gender: Gender): Villager? {
        // The home is the house with the fewest residents, whatever its capacity; null if there is
        // no house.
        val home = buildings.filter { it.type.isHouse }
            .minByOrNull { h -> villagers.count { it.home === h } } ?: return null
        val names = if (gender == Gender.MALE) MALE_NAMES else FEMALE_NAMES
        val v = Villager(names[nameIndex % names.size], gender, home, Occupation.IDLE,
            randomAdultAge())
        // Only a woman advances nameIndex, so a man and then a woman added this way share one
        // index, as in addFamily.
        if (gender == Gender.FEMALE) nameIndex++
        villagers += v
        return v
    }

    fun take(stock: Stock, amount: Int): Boolean {
        // All or nothing: nothing is taken when stock is short.
        if (amountOf(stock) < amount) return false
        change(stock, -amount)
        return true
    }

    /** Starost odraslog doseljenika: od 18 do 32 godine, u danima. */
    private fun randomAdultAge(): Int =
        Villager.daysForAge(random.nextInt(Balance.START_AGE_MAX - Balance.START_AGE_MIN + 1) + Balance.START_AGE_MIN)

    // ---- Škola ----

    /** Školska zgrada, ako je izgrađena. */
    val school: Building?
        get() = buildings.firstOrNull { it.type == BuildingType.SCHOOL }

    /** Škola postoji i ima nastavnika; deca tu uče. */
    val schoolOpen: Boolean
        get() = school != null && countOf(Occupation.TEACHER) > 0

    /** Broj školskih zgrada (mesta za nastavnike). */
    val teacherPlaces: Int get() = buildings.count { it.type == BuildingType.SCHOOL }

    /** Seljani koji su već lečeni. */
    val treated = HashSet<Villager>()

    // ---- Bolest i nega ----

    private fun checkHealth(season: Season, someoneDied: Boolean) {
        // Sickness starts only once the village is SELO.
        if (!reached(VillageLevel.SELO)) return
        // Bolesni ozdravljaju ili, retko, umiru; najviše jedan umrli dnevno.
        var died: Villager? = null
        // The death is carried out after the loop, so villagers is not changed while it is
        // iterated.
        for (v in villagers) {
            if (!v.isSick) continue
            // Each sick villager first rolls to recover; elders use their own rate.
            if (random.nextFloat() < (if (v.isElder) Balance.SICK_RECOVER_ELDER else Balance.SICK_RECOVER)) {
                v.sickDays = 0
                continue
            }
            v.sickDays++
            var death = (if (v.isElder) Balance.SICK_DEATH_ELDER else Balance.SICK_DEATH) * Balance.CARE_DEATH[careLevel]
            // Hunger or cold doubles the death chance, on top of the care-level factor.
            if (v.isHungry || v.isCold) death *= 2f
            // At most one death: the first failed roll wins, and there is none if someone already
            // died tonight.
            if (!someoneDied && died == null && random.nextFloat() < death) died = v
        }
        died?.let { die(it, "${it.name} je ${it.byGender("umro", "umrla")} od bolesti.") }

        // Any weather of severity 2 or more counts.
        val badWeather = climate.current != WeatherKind.NONE && climate.severity >= 2
        // Zdravi se razboljevaju: hladnoća, glad, zima, starost, nevreme i bolesni ukućani povećavaju rizik.
        val newly = villagers.filter { v ->
            if (v.isSick) return@filter false
            // Risk factors multiply, and a sick housemate then adds a fixed spread chance.
            // Example: a base of 0.01 doubled by cold is 0.02; a spread of 0.05 makes it 0.07.
            var c = Balance.CARE_SICK[careLevel] * Balance.SICK_CHANCE * difficulty.sickness * dietFactor
            if (v.isCold) c *= Balance.SICK_COLD_FACTOR
            if (v.isHungry) c *= Balance.SICK_HUNGRY_FACTOR
            if (season.needsHeating) c *= Balance.SICK_WINTER_FACTOR
            if (v.isElder) c *= Balance.SICK_ELDER_FACTOR
            if (badWeather) c *= Balance.SICK_WEATHER_FACTOR
            if (villagers.any { it !== v && it.isSick && it.home === v.home })
                c += Balance.CARE_SPREAD[careLevel] * Balance.SICK_SPREAD
            random.nextFloat() < c
        }
        // New cases start at sickDays 1.
        newly.forEach { it.sickDays = 1 }
        report(newly, "se razboleo!", "su se razboleli!", "se razbolela!")
        // The herbalist hint repeats on each day someone falls sick while there is no herbalist.
        if (newly.isNotEmpty() && countOf(Occupation.HERBALIST) == 0)
            onMessage("Bolesne le\u010di travarka (Ljudi > Travari): bere lekovite trave.")
    }

    /** Dete bez posla provodi dan u školi. */
    private fun attendSchool() {
        // Idle children gain a school day only while a school has a teacher.
        if (!schoolOpen) return
        for (v in villagers) {
            if (v.isChild && v.occupation == Occupation.IDLE) v.schoolDays++
        }
    }

    internal fun addBuilding(type: BuildingType, x: Int, y: Int): Building {
        // Forest under a new building is cleared to meadow.
        if (map.get(x, y) == TileType.FOREST) map.set(x, y, TileType.MEADOW)
        return Building(type, x, y).also { buildings += it }
    }

    // ---- Porodice ----

    private fun addFamily(house: Building, husbandJob: Occupation, wifeJob: Occupation): Pair<Villager, Villager> {
        // Both partners use the same nameIndex, which then advances once.
        val husband = Villager(MALE_NAMES[nameIndex % MALE_NAMES.size], Gender.MALE, house, husbandJob,
            randomAdultAge())
        val wife = Villager(FEMALE_NAMES[nameIndex % FEMALE_NAMES.size], Gender.FEMALE, house, wifeJob,
            randomAdultAge())
        nameIndex++
        villagers.add(husband)
        villagers.add(wife)
        return husband to wife
    }

    // ---- Gradnja ----

    fun canBuildAt(x: Int, y: Int): Boolean =
        map.isOpen(x, y) && map.get(x, y) == TileType.MEADOW && !isOccupiedTile(x, y)

    /** Deonica reke koju most premošćuje, ili null ako tu most ne može (ili već postoji). */
    fun bridgeSpanAt(x: Int, y: Int): IntRange? {
        // A bridge needs walkable ground just before and just after the river span in this column.
        val span = map.riverSpanAt(x, y) ?: return null
        val below = span.first - 1
        val above = span.last + 1
        if (!map.isWalkable(x, below) || !map.isWalkable(x, above)) return null
        // Only one bridge site per column.
        if (sites.any { it.type == SiteType.BRIDGE && it.tileX == x }) return null
        return span
    }

    fun canAfford(type: SiteType) =
        resources.dinars >= type.dinars && resources.bricks >= type.bricks

    fun placeSite(type: SiteType, x: Int, y: Int): Boolean {
        // Fields and bridges follow their own rules and skip the tier, cost and tile checks below.
        when (type) {
            SiteType.FIELD -> return placeField(x, y)
            SiteType.BRIDGE -> return placeBridge(x, y)
            else -> {}
        }
        // Checked in order, with one message per failure: tier, brick-only houses in VAROSICA, one
        // per village, siteBlocker, price, free meadow, and a river bank for mills and ports.
        if (!reached(levelFor(type))) {
            onMessage("${type.label}: tek od nivoa ${levelFor(type).label}."); return false
        }
        if (type == SiteType.HOUSE && reached(VillageLevel.VAROSICA)) {
            onMessage("U varo\u0161ici se grade samo ku\u0107e od cigle."); return false
        }
        if (isOnePerVillage(type) && hasBuildingOrSite(type)) {
            onMessage("${type.label} ve\u0107 postoji (jedan po selu)."); return false
        }
        siteBlocker(type)?.let {
            onMessage(it); return false
        }
        if (!canAfford(type)) {
            onMessage(if (resources.bricks < type.bricks)
                "Treba ${type.bricks} cigli (imate ${resources.bricks})."
            else "Treba ${type.dinars} din (imate ${resources.dinars}).")
            return false
        }
        if (!canBuildAt(x, y)) {
            onMessage("Tu ne mo\u017ee. Gradi se na slobodnu livadu."); return false
        }
        // Vodenica mora uz reku.
        if (type == SiteType.MILL && map.riverNeighbor(x, y) == null) {
            onMessage("Vodenica mora na obalu (pored reke): reka joj okre\u0107e to\u010dak."); return false
        }
        // Pristanište mora uz reku.
        if (type == SiteType.PORT && map.riverNeighbor(x, y) == null) {
            onMessage("Pristani\u0161te mora na obalu (pored reke): tu pristaje \u010damac."); return false
        }
        // Paid only after every check has passed; cancelSite refunds the same amounts.
        resources.dinars -= type.dinars
        resources.bricks -= type.bricks
        addSite(ConstructionSite(type, x, y))
        return true
    }

    /** Most zauzima celu deonicu reke, između dve obale. */
    private fun placeBridge(x: Int, y: Int): Boolean {
        val span = bridgeSpanAt(x, y) ?: run {
            onMessage("Tu ne mo\u017ee. Most ide preko reke, izme\u0111u dve obale."); return false
        }
        // The site is anchored on the tile just before the span and keeps the span for the
        // finished bridge tiles.
        addSite(ConstructionSite(SiteType.BRIDGE, x, span.first - 1, span))
        return true
    }

    /**
     * placeSite checks this against both buildings and open sites.
     */
    fun isOnePerVillage(type: SiteType): Boolean =
        type == SiteType.SQUARE || type == SiteType.MARKETPLACE || type == SiteType.MONUMENT ||
            type == SiteType.TOWNHALL || type == SiteType.PORT

    /** Razlog zbog kog se zgrada još ne može graditi, ili null. */
    fun siteBlocker(type: SiteType): String? = when {
        // The town hall waits for the monument level, and the port for the set year.
        type == SiteType.TOWNHALL && monumentLevel < Balance.TOWNHALL_MONUMENT_LEVEL -> "Op\u0161tina: treba spomenik 3. nivoa."
        type == SiteType.PORT && calendar.year < Balance.PORT_YEAR -> "Pristani\u0161te: reka je plovna tek od 12. godine."
        else -> null
    }

    /** Kratak zahtev za oznaku dugmeta. */
    fun siteBlockerShort(type: SiteType): String? =
        siteBlocker(type)?.let { if (type == SiteType.PORT) "od 12. god." else "spomenik 3" }

    // ---- Spomenik i opština (zajedničko selo) ----

    val monument: Building? get() = buildings.firstOrNull { it.type == BuildingType.MONUMENT }
    /**
     * 0 without a monument.
     */
    val monumentLevel: Int get() = monument?.level ?: 0

    /** Bonus produktivnosti svih seljana od spomenika (od nivoa 1), u procentima. */
    val communityPercent: Int
        get() = if (monumentLevel == 0) 0 else Balance.MONUMENT_BONUS[monumentLevel - 1]

    /** Množilac brzine rada od spomenika. */
    val communityFactor: Float get() = communityPercent / 100f + 1f

    /** Opština je izgrađena; tako se skuplja porez. */
    val hasTownHall: Boolean get() = buildings.any { it.type == BuildingType.TOWNHALL }

    /** Dnevni porez opštine: jedan dinar po odraslom seljaninu. */
    val dailyTax: Int get() = if (hasTownHall) villagers.count { !it.isChild } * Balance.TAX_PER_ADULT else 0

    /** Ambulanta najvišeg nivoa. */
    val infirmary: Building? get() = buildings.filter { it.type == BuildingType.INFIRMARY }.maxByOrNull { it.level }
    /**
     * 0 without an infirmary, otherwise its level clamped to 1..2; this indexes the CARE_* tables.
     */
    val careLevel: Int get() = infirmary?.level?.coerceIn(1, 2) ?: 0
    /**
     * Each infirmary adds room for herbs.
     */
    val herbCapacity: Int get() = Balance.HERB_MAX + buildings.count { it.type == BuildingType.INFIRMARY } * Balance.INFIRMARY_HERBS

    /**
     * Treatment time scaled by care level.
     */
    val treatTime: Float get() = Balance.CARE_TREAT_TIME[careLevel] * Balance.TREAT_TIME

    /**
     * True if any pen has this tile as its pasture.
     */
    fun isPasture(i: Int): Boolean = pens.any { it.pasture == i }

    private fun communityDay() {
        // Radovi na spomeniku: kad se završe, spomenik prelazi na sledeći nivo.
        monument?.let { m ->
            if (m.workDays > 0) {
                // Work counts down one day at a time. On reaching 0 the level rises, and since
                // records the year for the next wait.
                m.workDays--
                if (m.workDays == 0) {
                    m.level++
                    m.since = calendar.year
                    onMessage("Spomenik nivo ${m.level} je gotov! Slavlje u selu: svi rade ${communityPercent}% bolje.")
                    chronicle("Spomenik je podignut na nivo ${m.level} (svi +${communityPercent}%).")
                }
            }
        }
        // Opština: dnevni porez i do dve isporuke na svako gradilište.
        if (hasTownHall) {
            // Tax goes into dinars on each day the town hall stands.
            resources.dinars += dailyTax
            // Iterates a copy, since finishSite removes sites from the list.
            sites.toList().forEach { s ->
                val take = minOf(Balance.TOWNHALL_LOGS_PER_DAY, s.required - s.delivered - s.incoming).coerceAtLeast(0)
                // Free logs never exceed what the site still lacks after counting logs already on
                // the way. Example: 20 required, 15 delivered, 3 incoming and a limit of 2 give 2.
                s.delivered += take
                if (s.delivered >= s.required) finishSite(s)
            }
        }
    }

    /**
     * Matches a finished building of the site's type or an open site.
     */
    fun hasBuildingOrSite(type: SiteType): Boolean =
        buildings.any { it.type == type.building } || sites.any { it.type == type }

    val hasSquare: Boolean get() = buildings.any { it.type == BuildingType.SQUARE }

    /** Better seeds give a quarter more yield on every field. */
    var hasBetterSeeds = false

    /** Horses kept in the stables. */
    var horses = 0
        internal set

    /** Construction sites that are not finished yet. */
    val sites = ArrayList<ConstructionSite>()

    /** The village chronicle. */
    val chronicle = ArrayList<String>()

    /**
     * Planned fields; their tiles enter crops only once sown.
     */
    val fields = ArrayList<Field>()

    /** Sown tiles: map index to days grown so far. */
    val crops = HashMap<Int, Int>()

    /** Crop of each sown tile; wheat is the default and is not stored. */
    val cropKinds = HashMap<Int, Crop>()

    /** A planned 3 × 3 field; its plan gives the crop for each of its nine tiles, in reading order. */
    class Field(val x: Int, val y: Int) {
        // Defaults to all wheat.
        var plan: FieldPlan = FieldPlan.WHEAT
        // A fixed 3 × 3 span from the top-left corner.
        fun contains(tx: Int, ty: Int) = tx in x..x + 2 && ty in y..y + 2
        // Reading-order slot 0..8. Example: with FIELD_SIZE 3, tile (x + 2, y + 1) is slot 5.
        fun order(tx: Int, ty: Int) = (tx - x) + (ty - y) * Balance.FIELD_SIZE
    }

    val hasMarketplace: Boolean
        get() = buildings.any { it.type == BuildingType.MARKETPLACE }

    /** In autumn and winter: less than three days of firewood left (heating plus one per cook). */
    val firewoodEmergency: Boolean
        get() {
            val s = calendar.season
            // No emergency in spring or summer.
            if (s != Season.AUTUMN && s != Season.WINTER) return false
            // The number of cookings is people divided by meals per cook, rounded up. Example: 7
            // people and 3 meals per cook need (7 + 2) / 3 = 3 cookings.
            val perDay = heatingPerDay + (villagers.size + mealsPerCook - 1) / mealsPerCook * Balance.FIREWOOD_PER_COOK
            // It is an emergency when firewood covers fewer than FIREWOOD_EMERGENCY_DAYS of that
            // daily need.
            return resources.firewood < perDay * Balance.FIREWOOD_EMERGENCY_DAYS
        }

    /** The nearest site still short of logs; none while firewood comes first. */
    fun siteNeedingLogs(v: Villager): ConstructionSite? {
        // In an emergency no site is offered, which leaves the logs for firewood.
        if (firewoodEmergency) return null
        // Nearest by squared straight-line distance.
        return sites.filter { it.needsMoreLogs }.minByOrNull {
            (it.tileX - v.tileX) * (it.tileX - v.tileX) + (it.tileY - v.tileY) * (it.tileY - v.tileY)
        }
    }

    /** Opens a site and takes what logs it can from the stock. */
    private fun addSite(site: ConstructionSite) {
        // Added to the list first, so that finishSite below can remove it.
        sites.add(site)
        // Takes stored logs up to the site's need.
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
        // A site fully paid from stock finishes at once.
        if (left == 0) finishSite(site)
    }

    fun deliverLogToSite(site: ConstructionSite) {
        // incoming drops by one in both cases.
        site.incoming -= 1
        // The site is gone: the log goes to the stock.
        if (!sites.contains(site)) {
            // When the site is cancelled or finished, the log goes to the stock.
            resources.logs += 1
            return
        }
        site.delivered += 1
        if (site.delivered >= site.required) finishSite(site)
    }

    private fun finishSite(site: ConstructionSite) {
        sites.remove(site)
        val building = site.type.building
        // Only bridges have no building type.
        if (building == null) {
            // A site without a building is a bridge.
            for (y in site.bridgeTiles) map.set(site.tileX, y, TileType.BRIDGE)
            onMessage("Most je gotov! Druga obala je sad dostupna.")
            chronicle("Sagrađen je most preko reke.")
        } else {
            // since records the building year; upgradeBlocker uses it for the monument wait.
            addBuilding(building, site.tileX, site.tileY).since = calendar.year
            if (!building.isHouse) {
                // Only the first non-house building of each type is chronicled.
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

    /**
     * Tiles without a stored kind are wheat.
     */
    fun cropAt(index: Int): Crop = cropKinds[index] ?: Crop.WHEAT

    /**
     * Unsown tiles read as -1 days grown.
     */
    fun isRipe(index: Int) = (crops[index] ?: -1) >= cropAt(index).growDays

    /**
     * The field plan gives the crop for the tile's reading-order slot; null outside fields.
     */
    fun plannedCrop(x: Int, y: Int): Crop? = fieldAt(x, y)?.let { it.plan.cropFor(it.order(x, y)) }

    /**
     * Needs strictly more days before winter than the crop takes to grow.
     */
    fun canSowCrop(c: Crop) = daysUntilWinter > c.growDays

    fun canSowAt(x: Int, y: Int) = plannedCrop(x, y)?.let { canSowCrop(it) } ?: false

    fun sow(index: Int) {
        // Does nothing outside a field.
        val c = plannedCrop(map.xOf(index), map.yOf(index)) ?: return
        crops[index] = 0
        // Wheat is stored by absence, which keeps cropKinds small.
        if (c == Crop.WHEAT) cropKinds.remove(index) else cropKinds[index] = c
    }

    /** Clears the tile; returns the crop only if it was ripe. */
    fun harvestTile(index: Int): Crop? {
        // Ripeness is read before the tile is cleared; unripe crops are lost.
        val ripe = isRipe(index)
        val c = cropAt(index)
        crops.remove(index)
        cropKinds.remove(index)
        return if (ripe) c else null
    }

    /**
     * Crop yield scaled by region, monument bonus and better seeds, rounded, and at least 1.
     */
    fun yieldOf(c: Crop): Int =
        (c.yield * region.fieldYield * communityFactor * (if (hasBetterSeeds) Balance.BETTER_SEEDS_BONUS else 1.0f))
            .roundToInt().coerceAtLeast(1)

    /** Six days a season; zero in winter. */
    val daysUntilWinter: Int
        get() {
            // Days left in this season, including today. Example: with six-day seasons, day 2 of
            // summer gives 5 + 6 = 11.
            val left = Balance.SEASON_DAYS - calendar.dayOfSeason + 1
            return when (calendar.season) {
                Season.SPRING -> left + 2 * Balance.SEASON_DAYS
                Season.SUMMER -> left + Balance.SEASON_DAYS
                Season.AUTUMN -> left
                Season.WINTER -> 0
            }
        }

    val canSow: Boolean
        get() = Crop.entries.any { canSowCrop(it) }

    fun canPlaceField(cx: Int, cy: Int): Boolean {
        // The whole 3 × 3 area centred on (cx, cy) must be buildable.
        val half = 1
        for (y in cy - half..cy + half) {
            for (x in cx - half..cx + half) {
                if (!canBuildAt(x, y)) return false
            }
        }
        return true
    }

    private fun placeField(cx: Int, cy: Int): Boolean {
        if (resources.dinars < Balance.FIELD_PRICE) {
            onMessage("Njiva košta 10 din (seme i plug).")
            return false
        }
        if (!canPlaceField(cx, cy)) {
            onMessage("Njivi treba 3 × 3 slobodne livade (bez puta, zgrada i drveća).")
            return false
        }
        resources.dinars -= Balance.FIELD_PRICE
        val half = 1
        for (y in cy - half..cy + half) {
            for (x in cx - half..cx + half) {
                map.set(x, y, TileType.FIELD)
            }
        }
        // Field keeps the top-left corner, one tile up and left of the centre.
        fields.add(Field(cx - half, cy - half))
        onMessage(if (countOf(Occupation.FARMER) == 0)
            "Njiva je spremna! Postavi ratara (Ljudi): seje u proleće i leto." else "Njiva je spremna!")
        return true
    }

    fun removeField(f: Field) {
        // Unknown fields are ignored.
        if (!fields.remove(f)) return
        for (y in f.y until f.y + Balance.FIELD_SIZE) {
            for (x in f.x until f.x + Balance.FIELD_SIZE) {
                // All nine tiles go back to meadow and lose any crop.
                map.set(x, y, TileType.MEADOW)
                crops.remove(map.index(x, y))
                cropKinds.remove(map.index(x, y))
            }
        }
        onMessage("Njiva je uklonjena.")
    }

    private fun growCrops() {
        // One growth amount from the climate applies to every tile today.
        val g = climate.cropGrowth(calendar.day)
        for (e in crops.entries) {
            val days = cropAt(e.key).growDays
            // Growth stops at the crop's grow days.
            if (e.value < days) e.setValue(Math.min(days, e.value + g))
        }
    }

    fun buildingAt(x: Int, y: Int): Building? = buildings.firstOrNull { it.tileX == x && it.tileY == y }

    /**
     * Bridge sites match their anchor tile or any tile of their span.
     */
    fun siteAt(x: Int, y: Int): ConstructionSite? =
        sites.firstOrNull { it.tileX == x && (it.tileY == y || y in it.bridgeTiles) }

    /** Why the building can't be demolished, or null if it can. */
    fun demolishBlocker(b: Building): String? {
        // demolish always refuses the chopping block.
        if (b.type == BuildingType.CHOPPING_BLOCK) return "Panj za cepanje ostaje (uvek treba)."
        // The last house stays, so residents always have a home.
        if (b.type.isHouse && buildings.none { it !== b && it.type.isHouse }) {
            return "Ovo je jedina kuća: ljudi nemaju gde."
        }
        // Removing a stable must leave room for every horse. Example: 2 stables of 2 hold 4; with
        // 3 horses, 3 > 2, so demolition is refused.
        return if (b.type == BuildingType.STABLE && horses > horseCapacity - Balance.HORSES_PER_STABLE)
            "Konji nemaju gde: prvo sagradi drugu štalu." else null
    }

    /** Logs, dinars and bricks given back on demolition: 60% of the cost, upgrades included. */
    fun demolishRefund(b: Building): Triple<Int, Int, Int> {
        var logs: Int
        var dinars: Int
        var bricks: Int
        when (b.type) {
            // A brick house refunds the house logs plus the upgrade price and bricks.
            BuildingType.BRICK_HOUSE -> {
                logs = Balance.HOUSE_LOGS
                dinars = Balance.HOUSE_UP_PRICE
                bricks = Balance.HOUSE_UP_BRICKS
            }
            else -> {
                // Buildings without a site type refund nothing.
                val cost = SiteType.of(b.type) ?: return Triple(0, 0, 0)
                logs = cost.logs
                dinars = cost.dinars
                bricks = cost.bricks
            }
        }
        // Storage and kiln upgrades add their costs, level by level.
        if (b.type == BuildingType.STORAGE && b.level >= 2) dinars += Balance.STORAGE_UP2_PRICE
        if (b.type == BuildingType.STORAGE && b.level >= 3) {
            dinars += Balance.STORAGE_UP3_PRICE
            bricks += Balance.STORAGE_UP3_BRICKS
        }
        if (b.type == BuildingType.KILN && b.level >= 2) dinars += Balance.KILN_UP_PRICE
        val r = Balance.DEMOLISH_REFUND
        // Each part is truncated. Example: 7 logs at 0.6 give 4.
        return Triple((logs * r).toInt(), (dinars * r).toInt(), (bricks * r).toInt())
    }

    /** Ruši zgradu: preseljava stanare i vraća trupce, dinare i cigle. */
    fun demolish(b: Building): Boolean {
        demolishBlocker(b)?.let { onMessage(it); return false }
        // povraćaj izračunat po stanju pre rušenja
        val (logs, dinars, bricks) = demolishRefund(b)
        if (b.type == BuildingType.PEN && b.animals > 0) emptyPen(b) // prodaj stoku pre rušenja
        // removeBuilding moves the residents to another house.
        val residents = removeBuilding(b)
        resources.logs += logs
        resources.dinars += dinars
        resources.bricks += bricks
        val label = SiteType.of(b.type)?.label ?: "Zgrada"
        val back = listOfNotNull(
            if (logs > 0) "$logs trupaca na zalihu" else null,
            if (dinars > 0) "$dinars din" else null,
            if (bricks > 0) "$bricks cigli" else null,
        )
        onMessage("$label je srušena." +
            (if (back.isEmpty()) "" else " Nazad: ${back.joinToString(", ")}."))
        if (residents.isNotEmpty()) {
            onMessage("${residents.first().name} i ukućani su se preselili.")
        }
        return true
    }

    /** Uklanja zgradu iz sveta i preseljava njene stanare. */
    private fun removeBuilding(b: Building): List<Villager> {
        // Residents are collected before the house leaves the list.
        val residents = villagers.filter { it.home === b }
        buildings.remove(b)
        // Also dropped from cold houses and fires, so no state points at the removed building.
        coldHouses.remove(b)
        fires.remove(b)
        if (residents.isNotEmpty()) {
            val occupied = occupiedHouses
            // The new home is the first empty house, otherwise the least crowded one. minBy throws
            // when there is no house, so callers keep at least one other house.
            val newHome = buildings.firstOrNull { it.type.isHouse && it !in occupied }
                ?: buildings.filter { it.type.isHouse }
                    .minBy { h -> villagers.count { it.home === h } }
            residents.forEach { it.home = newHome }
        }
        return residents
    }

    // ---------- Stoka ----------

    val pens: List<Building> get() = buildings.filter { it.type == BuildingType.PEN }

    /** Koliko date stočne hrane treba svim torovima za zimu (6 × dnevna potrošnja). */
    fun feedForWinter(stock: Stock): Int {
        var sum = 0f
        for (p in pens) {
            val a = p.animal ?: continue
            if (a.feed != stock) continue
            sum += a.eats * p.animals
        }
        // Example: with SEASON_DAYS 6, four animals eating 0.5 a day need ceil(12) = 12.
        return ceil(Balance.SEASON_DAYS * sum).toInt()
    }

    /** Treba li još sena? Van zime, dok zaliha sena nije puna i manja je od 120% zimske potrebe. */
    val needsHay: Boolean get() {
        if (calendar.season == Season.WINTER) return false  // zimi se ne kosi
        if (isFull(Stock.HAY)) return false                 // zaliha sena puna
        val need = feedForWinter(Stock.HAY)
        // Mowing continues below HAY_RESERVE times the winter need, and stops when no animal eats
        // hay.
        return need > 0 && resources.hay < need * Balance.HAY_RESERVE
    }

    /** Kupuje jedno grlo u tor (tor mora biti prazan ili iste vrste). */
    fun buyAnimal(pen: Building, animal: Animal): Boolean {
        val current = pen.animal
        // A pen switches species only when empty.
        if (current != null && current != animal && pen.animals > 0) {
            onMessage("U ovom toru su ${current.label.lowercase()}. Prvo isprazni tor.")
            return false
        }
        // Capacity depends on the species.
        if (pen.animals >= animal.capacity) {
            onMessage("Tor je pun (${animal.capacity}). Sagradi još jedan tor."); return false
        }
        if (resources.dinars < animal.price) {
            onMessage("Treba ${animal.price} din (imate ${resources.dinars})."); return false
        }
        resources.dinars -= animal.price
        // Switching species drops the stored produce.
        if (current != animal) pen.produce = 0f
        pen.animal = animal
        pen.animals++
        if (countOf(Occupation.HERDER) == 0) {
            onMessage("Postavi stočara (Ljudi): nosi ${animal.product} iz tora i kosi seno za zimu.")
        }
        return true
    }

    /** Smešta dobijeno grlo: prvo u tor iste vrste sa mestom, pa u prazan tor. */
    fun receiveAnimal(animal: Animal): Boolean {
        // Same order as canReceiveAnimal: a pen of this species with room first, then any empty
        // pen.
        val pen = pens.firstOrNull { it.animal === animal && it.animals >= 1 && it.animals < animal.capacity }
            ?: pens.firstOrNull { it.animal == null || it.animals == 0 }
            ?: return false
        if (pen.animal !== animal) pen.produce = 0f
        pen.animal = animal
        pen.animals++
        return true
    }

    fun emptyPen(pen: Building): Int {
        val a = pen.animal ?: return 0
        // Sells all animals at the sell-back share, truncated. An empty pen that still has a
        // species set pays 0 and sends no message.
        val back = (a.price * pen.animals * Balance.ANIMAL_SELL_BACK).toInt()
        resources.dinars += back
        if (pen.animals > 0) onMessage("Prodato: ${pen.animals} ${a.many} za $back din.")
        // The pen is cleared of species, count and produce either way.
        pen.animal = null; pen.animals = 0; pen.produce = 0f
        return back
    }

    // -------------------- Život stoke --------------------

    /** Dnevna briga o stoci: ishrana iz valova i zalihe, pa prinos. */
    private fun tendAnimals(season: Season) {
        // Only the last species to lose an animal is named in the message.
        var died: Animal? = null
        var hungryHerd = false
        // 0) Žito iz valova u torovima bez kokošaka vraća se u zalihu (koliko stane).
        for (p in pens) {
            if (p.feed <= 0 || (p.animal == Animal.CHICKEN && p.animals != 0)) continue
            // Returned grain is limited to free room; the rest is lost when the trough is set to
            // 0.
            change(Stock.GRAIN, minOf(p.feed, (capacityOf(Stock.GRAIN) - resources.grain).coerceAtLeast(0)))
            p.feed = 0
        }
        // 1) Dopuni valove iz zalihe žita.
        val topUp = fillTroughs(resources.grain)
        resources.grain -= topUp
        for (p in pens) {
            val a = p.animal ?: continue
            val grazed = p.grazedToday
            // Daily grazing state is reset here for the next day.
            p.grazedToday = false; p.pasture = -1; p.leader = null; p.leading = false
            p.noPasture = false
            if (p.animals == 0) continue
            // Feeding is needed in heating seasons, for species that eat all year, and for herds
            // that did not graze today.
            if (a.eatsAllYear || season.needsHeating || !grazed) {
                // Rounded up per pen. Example: 3 chickens at 0.5 need ceil(1.5) = 2.
                val need = ceil(a.eats * p.animals).toInt()
                // kokoške prvo jedu iz valova
                val fromTrough = if (a == Animal.CHICKEN) minOf(p.feed, need) else 0
                p.feed -= fromTrough
                // The rest comes from the species' feed stock, all or nothing.
                if (fromTrough < need && !take(a.feed, need - fromTrough)) {
                    // When feeding is mandatory, one animal dies per pen per day; otherwise the
                    // herd simply yields nothing today.
                    if (a.eatsAllYear || season.needsHeating) {
                        // nema hrane ni u valovima ni na zalihi: jedno grlo ugine
                        p.animals--; died = a
                        continue
                    }
                    hungryHerd = true   // stado nije paslo, a sena nema: danas bez prinosa
                    continue
                }
            }
            // Produce scales with head count and the monument bonus.
            val produced = a.perDay * p.animals * communityFactor
            // Stored produce is capped at PEN_STORE_MAX.
            p.produce = minOf(Balance.PEN_STORE_MAX.toFloat(), p.produce + produced)
        }
        if (hungryHerd) onMessage("Stado nije išlo na ispašu, a sena nema: danas nema mleka ni vune. Stočar ujutru izvodi stado na livadu.")
        died?.let {
            onMessage(if (it.feed == Stock.HAY)
                "Nema sena: uginula je stoka u toru! Leti stočar kosi livadu za zimu."
            else
                "Nema žita za kokoške: jedna je uginula! Na njivi posadi žito (tapni njivu) i postavi ratara.")
        }
    }

    /** Prolećno razmnožavanje: po torovima. */
    private fun breedAnimals() {
        var born = 0
        for (p in pens) {
            val a = p.animal ?: continue
            // Breeding needs at least two animals.
            if (p.animals < 2) continue
            // Newborns fill at most the free room. Example: a breed of 3 with 1 free place adds 1.
            val n = minOf(a.breed, a.capacity - p.animals)
            if (n > 0) { p.animals += n; born += n }
        }
        if (born > 0) onMessage("Proleće: u torovima je stiglo $born mladih!")
    }

    // -------------------- Požari --------------------

    /** Ima li bunara na najviše 6 polja po x i po y. */
    fun nearWell(x: Int, y: Int): Boolean {
        // Square radius: both axes must be within WELL_RADIUS.
        val r = Balance.WELL_RADIUS
        return buildings.any { it.type == BuildingType.WELL && abs(it.tileX - x) <= r && abs(it.tileY - y) <= r }
    }

    val unprotectedHouses: List<Building>
        get() = occupiedHouses.filter { it.isWooden && !nearWell(it.tileX, it.tileY) }

    fun startFire(b: Building) {
        // Houses already burning and buildings that are not wooden are skipped.
        if (fires.containsKey(b) || !b.isWooden) return
        val saved = nearWell(b.tileX, b.tileY)
        // A house near a well gets the put-out timer, and other houses get the burn timer;
        // updateFires counts both down.
        fires[b] = if (saved) Balance.FIRE_PUT_OUT_TIME else Balance.FIRE_BURN_TIME
        val who = villagers.firstOrNull { it.home === b }?.let { " (${it.name})" } ?: ""
        onMessage("Gori kuća$who!" + if (saved) " Komšije nose vodu sa bunara." else " Nema bunara u blizini: izgoreće!")
    }

    private fun checkFire(season: Season) {
        if (!reached(VillageLevel.SELO)) return
        if (buildings.count { it.type.isHouse } <= 1) return  // nema požara dok je u selu samo jedna kuća
        // Per-house chance, raised in summer and for bigger villages.
        var chance = climate.fireFactor * Balance.FIRE_CHANCE * difficulty.fire
        if (season == Season.SUMMER) chance *= Balance.FIRE_SUMMER_FACTOR
        if (reached(VillageLevel.VELIKO_SELO)) chance *= Balance.FIRE_BIG_VILLAGE_FACTOR
        // Houses are tried in random order, and the first successful roll starts the only fire of
        // the day.
        val house = occupiedHouses.filter { it.isWooden }.shuffled(random)
            .firstOrNull { random.nextFloat() < chance } ?: return
        startFire(house)
    }

    /** Odbrojava požare: kod bunara se vatra ugasi, inače kuća izgori. */
    private fun updateFires(dt: Float) {
        if (fires.isEmpty()) return
        val burned = ArrayList<Building>()
        val it = fires.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Entries for removed buildings or buildings no longer wooden are dropped.
            if (e.key !in buildings || !e.key.isWooden) { it.remove(); continue }
            // Timers run on frame time, not on day ticks.
            e.setValue(e.value - dt)
            if (e.value <= 0f) {
                it.remove()
                // The well test is repeated when the timer runs out, so a well built during the
                // fire still saves the house.
                if (nearWell(e.key.tileX, e.key.tileY)) onMessage("Požar je ugašen! Bunar je spasio kuću.")
                else burned.add(e.key)
            }
        }
        // Burned houses are handled after the loop, since burnDown changes fires.
        burned.forEach(::burnDown)
    }

    private fun burnDown(b: Building) {
        if (b !in buildings) return
        val alone = buildings.none { it !== b && it.type.isHouse } // jedina kuća u selu ne izgori
        if (alone) {
            onMessage("Kuća je jedva spašena (jedina je u selu). Sagradi bunar!")
            return
        }
        // Residents move to another house.
        val residents = removeBuilding(b)
        onMessage("Kuća je izgorela!" +
            if (residents.isNotEmpty()) " ${residents.first().name} i ukućani su kod komšija." else "")
        chronicle("Izgorela je kuća" + if (residents.isNotEmpty()) " (${residents.first().name} i ukućani)." else ".")
        // vatra se može preneti na drvene zgrade u krugu od 2 polja
        for (n in buildings.filter {
            // Spread checks wooden buildings within FIRE_SPREAD_RADIUS on both axes, each with its
            // own roll.
            it.isWooden && abs(it.tileX - b.tileX) <= Balance.FIRE_SPREAD_RADIUS && abs(it.tileY - b.tileY) <= Balance.FIRE_SPREAD_RADIUS
        }) {
            if (random.nextFloat() < Balance.FIRE_SPREAD_CHANCE) startFire(n)
        }
    }

    val saplings = hashMapOf<Int, Int>()     // tile index -> growth steps left
    val cutTiles = hashSetOf<Int>()          // stumps to replant

    /** Cancels a site, returns its delivered logs to stock and refunds what was paid. */
    fun cancelSite(site: ConstructionSite) {
        // Unknown sites are ignored.
        if (!sites.remove(site)) return
        // Delivered logs go to stock and the full price is refunded; logs still on the way reach
        // stock through deliverLogToSite.
        resources.logs += site.delivered
        resources.dinars += site.type.dinars
        resources.bricks += site.type.bricks
        onMessage("Gradilište otkazano. ${site.delivered} trupaca ide na zalihu, plaćeno je vraćeno.")
    }

    // --- Roads ---

    /** Cost of one road tile as (dinars, bricks). */
    fun roadCost(road: TileType): Pair<Int, Int> = when (road) {
        // Any tile not listed, including ROAD and STONE, costs ROAD_PRICE and no bricks.
        TileType.COBBLE -> Pair(Balance.COBBLE_PRICE, Balance.COBBLE_BRICKS)
        TileType.BRIDGE -> Pair(5, 0)
        TileType.PATH -> Pair(Balance.PATH_PRICE, 0)
        else -> Pair(Balance.ROAD_PRICE, 0)
    }

    private fun roadRank(t: TileType) = when (t) {
        // A higher rank is a better road; non-road tiles rank 0.
        TileType.PATH -> 1; TileType.ROAD -> 2; TileType.COBBLE -> 3; TileType.STONE -> 4; else -> 0
    }

    /** Roads upgrade in place (no refund); placing the same road again clears the tile back to meadow. */
    fun placeRoad(road: TileType, x: Int, y: Int): Boolean {
        if (!reached(levelFor(road))) {
            onMessage("Taj put tek od nivoa ${levelFor(road).label}."); return false
        }
        // Closed tiles read as null.
        val here = if (map.isOpen(x, y)) map.get(x, y) else null
        // Placing the same road removes it without a refund and returns false.
        if (here == road) {
            map.set(x, y, TileType.MEADOW)
            return false
        }
        val upgrade = here != null && here.isRoad
        if (upgrade) {
            // Existing roads can only be upgraded; placing a worse road is refused.
            if (roadRank(here) > roadRank(road)) { onMessage("Ovde je već bolji put."); return false }
        } else if (!canBuildAt(x, y)) {
            // Only closed tiles fail without a message.
            if (here != null && !here.isRoad) onMessage("Put ide samo na slobodnu livadu.")
            return false
        }
        val (dn, br) = roadCost(road)
        if (resources.dinars < dn || resources.bricks < br) {
            onMessage("Za polje puta treba $dn din${if (br > 0) " i $br cigla" else ""}.")
            return false
        }
        resources.dinars -= dn; resources.bricks -= br
        map.set(x, y, road)
        return true
    }

    // --- Forestry: trees grow back, replanting is work ---

    /** Only on open meadow, kept off every piece of human plant. */
    fun isPlantable(x: Int, y: Int): Boolean {
        // Only open meadow without a log pile.
        if (!map.isOpen(x, y) || map.get(x, y) != TileType.MEADOW) return false
        val i = map.index(x, y)
        if (logPiles.containsKey(i)) return false
        val bw = Balance.PLANT_CLEAR_RADIUS
        // Buildings and sites keep PLANT_CLEAR_RADIUS clear on both axes; houses and grazing pens
        // keep the wider PLANT_HOUSE_RADIUS.
        if (buildings.any { abs(it.tileX - x) < bw && abs(it.tileY - y) < bw }) return false
        // Houses get a wider clearance than other buildings.
        val keep = Balance.PLANT_HOUSE_RADIUS
        if (buildings.any { it.type.isHouse && abs(it.tileX - x) < keep && abs(it.tileY - y) < keep }) return false
        if (sites.any { abs(it.tileX - x) < bw && abs(it.tileY - y) < bw }) return false
        // Not on river banks.
        if (map.riverNeighbor(x, y) != null) return false
        var nearForest = false
        // Any road, field, bridge or market in the surrounding 3 × 3 blocks planting; forest or
        // saplings there count as nearby trees.
        for (dy in -1..1) for (dx in -1..1) {
            if (!map.inBounds(x + dx, y + dy)) continue
            val t = map.get(x + dx, y + dy)
            if (t.isRoad || t == TileType.FIELD || t == TileType.BRIDGE || t == TileType.MARKET) return false
            if (t == TileType.FOREST || t == TileType.SAPLING) nearForest = true
        }
        if (pens.any { it.grazes && abs(it.tileX - x) < keep && abs(it.tileY - y) < keep }) return false
        // Stumps can be replanted even away from other trees.
        if (cutTiles.contains(i)) return true
        return nearForest
    }

    fun isReplantSpot(x: Int, y: Int) = cutTiles.contains(map.index(x, y)) && isPlantable(x, y)

    fun plantSapling(index: Int) {
        // Replanting removes the stump mark.
        cutTiles.remove(index)
        map.set(map.xOf(index), map.yOf(index), TileType.SAPLING)
        // growForest counts this down.
        saplings[index] = Balance.SAPLING_GROW_DAYS
    }

    /** Saplings mature, and forest spreads onto plantable meadow surrounded by trees. */
    private fun growForest() {
        val it = saplings.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Saplings whose tile has changed are forgotten.
            if (map.get(map.xOf(e.key), map.yOf(e.key)) != TileType.SAPLING) { it.remove(); continue }
            e.setValue(e.value - 1)
            // At 0 the tile becomes forest.
            if (e.value <= 0) { map.set(map.xOf(e.key), map.yOf(e.key), TileType.FOREST); it.remove() }
        }
        val newSaplings = arrayListOf<Int>()
        // Scans the whole map on every growing day.
        for (y in 0 until map.height) for (x in 0 until map.width) {
            if (!isPlantable(x, y) || reservedTiles.contains(map.index(x, y))) continue
            var trees = 0
            for (dy in -1..1) for (dx in -1..1) {
                if (map.inBounds(x + dx, y + dy) && map.get(x + dx, y + dy) == TileType.FOREST) trees++
            }
            // Needs at least 3 forest tiles in the 3 × 3 and a successful REGROW_CHANCE roll.
            if (trees >= 3 && random.nextFloat() < Balance.REGROW_CHANCE) newSaplings.add(map.index(x, y))
        }
        // Planted after the scan, so new saplings do not affect this day's checks.
        for (ix in newSaplings) plantSapling(ix)
    }

    // --- Actions ---

    fun setOccupation(v: Villager, occupation: Occupation) {
        // Setting the same occupation does nothing.
        if (v.occupation == occupation) return
        // Releases the old job and clears cargo, progress and speed before the new job is created.
        v.job?.release(this)
        v.dropCargo()
        v.workProgress = null
        v.speedBonus = 1f
        v.occupation = occupation
        v.job = occupation.newJob()
    }

    /** Children only take occupations that allow them; carters, tailors and teachers are limited by horses and places. */
    fun canDo(v: Villager, occupation: Occupation): Boolean =
        (!v.isChild || occupation.childAllowed) &&
            isUnlocked(occupation) &&
            (occupation != Occupation.CARTER || v.occupation == Occupation.CARTER ||
                countOf(Occupation.CARTER) < horses) &&
            (occupation != Occupation.TAILOR || v.occupation == Occupation.TAILOR ||
                countOf(Occupation.TAILOR) < tailorPlaces) &&
            (occupation != Occupation.TEACHER || v.occupation == Occupation.TEACHER ||
                countOf(Occupation.TEACHER) < teacherPlaces)

    fun isUnlocked(occupation: Occupation): Boolean = reached(levelFor(occupation))

    fun assign(occupation: Occupation): Villager? {
        // Checked in this order: tier, horses for carters, schools for teachers, sewing places for
        // tailors, then an idle villager able to do the job.
        if (!isUnlocked(occupation)) {
            onMessage("${occupation.plural}: tek od nivoa ${levelFor(occupation).label}."); return null
        }
        if (occupation == Occupation.CARTER && countOf(Occupation.CARTER) >= horses) {
            onMessage("Svaki kočijaš treba konja: sagradi štalu i kupi konja u Prodavnici.")
            return null
        }
        if (occupation == Occupation.TEACHER && countOf(Occupation.TEACHER) >= teacherPlaces) {
            onMessage(if (teacherPlaces == 0) "Prvo sagradi školu (Gradnja)."
                      else "Jedna škola ima jednog učitelja.")
            return null
        }
        if (occupation == Occupation.TAILOR && countOf(Occupation.TAILOR) >= tailorPlaces) {
            onMessage(if (tailorPlaces == 0) "Prvo sagradi šivaru (Gradnja)."
                      else "Šivara je puna (3 mesta): sagradi još jednu.")
            return null
        }
        // Foragers prefer a child; otherwise the first free villager is taken.
        val free = villagers.filter { it.occupation == Occupation.IDLE && canDo(it, occupation) }
        val v = (if (occupation == Occupation.FORAGER) free.firstOrNull { it.isChild } else null)
            ?: free.firstOrNull()
        if (v == null) {
            val anyIdle = villagers.any { it.occupation == Occupation.IDLE }
            // Idle villagers exist, but none can do this job.
            onMessage(if (anyIdle) "Deca mogu samo da beru pečurke i da pomažu u šivari."
                      else "Nema slobodnih ljudi. Prvo nekog skini sa drugog posla (−).")
            return null
        }
        setOccupation(v, occupation)
        onMessage("${v.name}: ${v.occupationName}")
        if (occupation == Occupation.BRICKMAKER && !hasKiln) {
            onMessage("Ciglaru treba peć za ciglu (Gradnja).")
        }
        return v
    }

    /** Takes a child off the job first, otherwise the last villager working it. */
    fun unassign(occupation: Occupation): Villager? {
        val working = villagers.filter { it.occupation == occupation }
        // A child is removed first, otherwise the last listed worker; null when nobody has this
        // job.
        val v = working.firstOrNull { it.isChild } ?: working.lastOrNull() ?: return null
        setOccupation(v, Occupation.IDLE)
        return v
    }

    fun countOf(occupation: Occupation) = villagers.count { it.occupation == occupation }

    /**
     * TAILORS_PER_SHOP places per sewing building.
     */
    val tailorPlaces get() = buildings.count { it.type == BuildingType.SEWING } * Balance.TAILORS_PER_SHOP

    fun capacityOf(house: Building) = if (house.type == BuildingType.BRICK_HOUSE) Balance.BRICK_HOUSE_CAPACITY else Balance.HOUSE_CAPACITY
    fun peopleIn(house: Building) = villagers.count { it.home === house }
    /**
     * Houses over capacity; settleHouses tries to relieve them.
     */
    val crowdedHouses get() = buildings.filter { it.type.isHouse && peopleIn(it) > capacityOf(it) }
    /**
     * Free places summed over houses, with overfull houses counting as 0.
     */
    val freeBeds get() = buildings.filter { it.type.isHouse }.sumOf { (capacityOf(it) - peopleIn(it)).coerceAtLeast(0) }

    /** Broj porodica koje su se doselile. */
    var familiesCame = 0
    /** Brojač za novorođenu decu. */
    var bornCount = 0
    var wintersSurvived = 0
        internal set
    /**
     * Burning buildings with the time left until the fire ends, counted down in updateFires.
     */
    val fires = HashMap<Building, Float>()
    /**
     * Houses without heating tonight; rebuilt each endOfDay and read by tryBirth.
     */
    val coldHouses = HashSet<Building>()
    // ---- Život sela: doseljavanje, starost, smrt ----

    /** Kad je kuća pretrpana: preseli odrasle u kuće sa mestom ili neko ode iz sela. */
    private fun settleHouses() {
        val houses = buildings.filter { it.type.isHouse }
        var moved = 0
        var left: Villager? = null

        // Crowded houses are handled in list order.
        for (h in houses) {
            var overflow = peopleIn(h) - capacityOf(h)
            if (overflow <= 0) continue

            // Najmlađi odrasli se sele prvi.
            val juniors = villagers.filter { it.home === h && !it.isChild }
                .sortedBy { it.ageDays }
            // Juniors move one at a time to the emptiest house with room that is not on fire.
            for (v in juniors) {
                if (overflow <= 0) break
                val spot = houses
                    .filter { it !== h && it !in fires && peopleIn(it) < capacityOf(it) }
                    .minByOrNull { peopleIn(it) } ?: break
                v.home = spot
                overflow--
                moved++
            }
            // Ako ni dalje nema mesta, neko ode iz sela.
            if (overflow > 0 && left == null && juniors.isNotEmpty()) {
                // At most one villager leaves per day: the youngest adult of the first
                // still-crowded house whose roll succeeds.
                if (random.nextFloat() < Balance.CROWDED_LEAVE_CHANCE) left = juniors.first()
            }
        }

        if (moved > 0) onMessage(if (moved == 1) "Jedan mlad čovek se preselio u kuću sa mestom."
            else "$moved mladih se preselilo u kuće sa mestom.")
        left?.let {
            // Leaving goes through leave, which releases the job and other references.
            leave(it)
            onMessage("${it.name} je ${it.byGender("otišao","otišla")} u svet: kuće su pretrpane. Sagradi kuću!")
            chronicle("${it.name} je ${it.byGender("otišao","otišla")} u svet (pretrpane kuće).")
        }
    }

    /** Doseljavanje: novi par dobija praznu kuću, a posao im se daje u kartici Ljudi. */
    private fun tryNewFamily() {
        // Samo ako ima prazne kuće i dovoljno hrane (malo selo prima i bez toga).
        val free = occupiedHouses.let { occ ->
            buildings.firstOrNull { it.type.isHouse && it !in occ }
        } ?: return
        // Small villages take newcomers regardless of food.
        val lonely = villagers.size < Balance.SMALL_VILLAGE
        val minFood = if (hasSquare) 10 else Balance.NEW_FAMILY_MIN_FOOD   // trg smanjuje potrebnu hranu
        // A town hall halves the food needed. Example: a square sets 10, and a town hall halves it
        // to 5.
        val stock = if (hasTownHall) minFood / 2 else minFood
        if (!lonely && totalFood < stock) return
        // Newcomers arrive idle in the first empty house.
        val (husband, wife) = addFamily(free, Occupation.IDLE, Occupation.IDLE)
        familiesCame++
        chronicle("Doselili su se ${husband.name} i ${wife.name}.")
        if (lonely) {
            // Malo selo: par donese i hranu i ogrev.
            store(Stock.FOOD, Balance.NEWCOMER_FOOD)
            store(Stock.FIREWOOD, Balance.NEWCOMER_FIREWOOD)
            onMessage("Stigli su ${husband.name} i ${wife.name} i doneli hranu i ogrev! Daj im posao u kartici Ljudi.")
        } else {
            onMessage("Stigli su ${husband.name} i ${wife.name}! " + "Daj im posao u kartici Ljudi.")
        }
    }

    /**
     * Pomoć iz susednog sela: kad je u selu kriza (glad ili hladnoća) a igrač nema
     * dovoljno dinara. Posle pomoći sledi pauza.
     */
    var aidCooldown = 0
        internal set

    private fun tryAid() {
        // During the cooldown, aid is skipped and the counter drops by one.
        if (aidCooldown > 0) { aidCooldown--; return }
        val crisis = villagers.any { it.hungerDays >= 2 } || villagers.any { it.coldDays >= 2 }
        if (!crisis) return
        // No aid when the dinars cover shop food for a hunger crisis, or shop firewood for a cold
        // one.
        val canBuy = villagers.any { it.hungerDays >= 2 } && resources.dinars >= Balance.SHOP_FOOD_PRICE ||
            villagers.any { it.coldDays >= 2 } && resources.dinars >= Balance.SHOP_FIREWOOD_PRICE
        if (canBuy) return  // igrač može sam da se snađe

        // Meals per person go straight into meals; food and firewood go through store and may be
        // cut by capacity.
        resources.meals += villagers.size * Balance.AID_MEALS_PER_PERSON
        store(Stock.FOOD, Balance.AID_FOOD)
        store(Stock.FIREWOOD, Balance.AID_FIREWOOD)
        aidCooldown = Balance.AID_COOLDOWN_DAYS
        onMessage("Komšije iz susednog sela poslale su pomoć: obroke, hranu i ogrev! Iskoristite vreme da popravite stvari.")
    }

    fun resettle() {
        // Only an empty village is resettled.
        if (!isExtinct()) return
        val house = buildings.firstOrNull { it.type == BuildingType.BRICK_HOUSE }
            ?: buildings.firstOrNull { it.type.isHouse } ?: return
        // Clears cold houses, reservations and incoming counts left by the dead.
        coldHouses.clear()
        reservedTiles.clear()
        sites.forEach { it.incoming = 0 }
        val (husband, wife) = addFamily(house, Occupation.FISHER, Occupation.COOK)
        // Tops stock up to the starting amounts, never lowering it.
        resources.food = maxOf(resources.food, Balance.START_FOOD)
        resources.meals = maxOf(resources.meals, Balance.START_MEALS)
        resources.firewood = maxOf(resources.firewood, Balance.START_FIREWOOD)
        onMessage("U selo su se doselili ${husband.name} i ${wife.name}. Počinje iznova!")
    }

    // ---- Rađanje ----

    @Suppress("MagicNumber")
    private fun tryBirth() {
        // Dete se rađa samo ako ima dovoljno hrane.
        if (totalFood < Balance.BIRTH_MIN_FOOD) return
        // The chance is raised by a square and by a varied diet.
        val chance = Balance.BIRTH_CHANCE * (if (hasSquare) Balance.SQUARE_BIRTH_FACTOR else 1f) *
            (if (dietVariety >= Balance.DIET_BIRTH_VARIETY) Balance.DIET_BIRTH_FACTOR else 1f)
        if (random.nextFloat() >= chance) return

        // Tople kuće sa odraslim parom, manje od dvoje dece i slobodnim mestom.
        val eligible = villagers.groupBy { it.home }
            .filter { (house, mates) ->
                house !in coldHouses &&
                mates.any { !it.isChild && it.gender == Gender.MALE } &&
                mates.any { !it.isChild && it.gender == Gender.FEMALE && it.ageYears < Balance.MOTHER_MAX_AGE } &&
                mates.count { it.isChild } < Balance.MAX_CHILDREN_PER_HOUSE && mates.size < capacityOf(house)
            }
        // One eligible house is chosen at random, so there is at most one birth a day.
        val home = eligible.keys.randomOrNull(random) ?: return

        val gender = if (random.nextBoolean()) Gender.MALE else Gender.FEMALE
        val names = if (gender == Gender.MALE) BOY_NAMES else GIRL_NAMES
        val child = Villager(names[childNameIndex % names.size], gender, home, Occupation.IDLE, 0)
        childNameIndex++
        villagers.add(child)
        onMessage("Rodilo se dete: ${child.name}! Kad poraste, moći će sve da radi.")
        bornCount++
        chronicle("${child.byGender("Rodio","Rodila")} se ${child.name}.")
    }

    // ---- Starenje i smrt ----

    @Suppress("MagicNumber")
    private fun growUp(someoneDied: Boolean) {
        for (v in villagers) {
            val wasChild = v.isChild; val wasElder = v.isElder
            // Each villager ages one day per night.
            v.ageDays += 1
            if (wasChild && !v.isChild) {
                // Leaving childhood with enough school days makes the villager educated.
                if (v.schoolDays >= Balance.SCHOOL_DAYS) {
                    v.educated = true
                    onMessage("${v.name} je ${v.byGender("odrastao","odrasla")} i ${v.byGender("završio","završila")} školu: radi brže i brže uči zanat!")
                } else {
                    onMessage("${v.name} je ${v.byGender("odrastao","odrasla")}! Sad može da seče drva i peca.")
                }
            }
            if (!wasElder && v.isElder)
                onMessage("${v.name} je ${v.byGender("ostario","ostarila")} (${v.ageYears} god.): radi sporije. Vreme je za mlade.")
        }
        // Najviše jedna smrt dnevno.
        if (someoneDied) return
        // The old-age death chance rises by OLD_DEATH_STEP per year past OLD_DEATH_AGE; the first
        // villager in list order whose roll succeeds dies.
        val oldOne = villagers.filter { it.ageYears >= Balance.OLD_DEATH_AGE }
            .firstOrNull { random.nextFloat() < Balance.OLD_DEATH_CHANCE + (it.ageYears - Balance.OLD_DEATH_AGE) * Balance.OLD_DEATH_STEP }
        if (oldOne != null) die(oldOne, "${oldOne.byGender("Deda","Baba")} ${oldOne.name} je ${oldOne.byGender("umro","umrla")} u dubokoj starosti (${oldOne.ageYears} god.). Neka ${oldOne.byGender("mu","joj")} je laka zemlja.")
    }

    /**
     * Rounded up per occupied house, so it can differ from what endOfDay burns through heatCarry.
     */
    val heatingPerDay: Int get() =
        occupiedHouses.sumOf { heatingOf(it) }

    /**
     * The set of homes in use; empty houses are not included.
     */
    val occupiedHouses: Set<Building> get() = villagers.mapTo(HashSet()) { it.home }

    fun update(dt: Float) {
        if (isExtinct()) return  // izumrlo selo miruje
        // The season is read before the calendar moves, so that a season change can be detected.
        val t = calendar.season
        // True once per finished day.
        if (calendar.update(dt)) {
            endOfDay(t)
            market.newDay(calendar.season, random)?.let(onMessage)
            // Each later step is skipped if endOfDay emptied the village.
            if (!isExtinct() && calendar.season != t) startOfSeason(t, calendar.season)
            if (!isExtinct()) fair.newDay()
            if (!isExtinct()) trader.newDay()
            if (!isExtinct()) checkFlood()
            if (!isExtinct()) climate.newDay()
        }
        updateFires(dt)
        // The bonus is reassigned every frame from the monument and iron tools.
        val amenityBonus = communityFactor * (if (hasIronTools) Balance.IRON_TOOLS_BONUS else 1f)
        villagers.forEach { it.bonus = amenityBonus }  // zajednica i gvozdeni alat daju bonus
        // Kopija liste: update može da menja spisak seljana.
        for (v in villagers.toList()) v.update(this, dt)
        val it = logs.iterator()
        while (it.hasNext()) {
            // A log that returns true has finished and is sold.
            if (it.next().update(map, dt)) {
                market.sellLog()
                it.remove()
            }
        }
    }

    private var peopleAtDusk = 0 // how many were alive at dusk

    private fun endOfDay(season: Season) {
        // Daily resets: full warnings and cold houses.
        fullReported.clear()
        coldHouses.clear()
        peopleAtDusk = villagers.size
        // --- firewood: houses that can't be heated go cold ---
        if (season.needsHeating) {
            for (home in occupiedHouses) {
                // Fractional heating carries over through heatCarry; a house that cannot pay goes
                // cold, and the carry is left unchanged.
                val cost = exactHeatingOf(home) + heatCarry
                val need = floor(cost).toInt()
                if (resources.firewood >= need) {
                    resources.firewood -= need
                    heatCarry = cost - need
                } else {
                    coldHouses.add(home)
                }
            }
        }
        // --- food ---
        // Without a cooked meal people eat raw food, which costs double.
        val hungry = villagers.sortedByDescending { it.hungerDays }
        var rawMeals = 0
        // The hungriest eat first, so scarce food reaches those closest to starving.
        for (v in hungry) {
            when {
                // Order: cooked meal, then raw food, raw grain, a vegetable, and lastly
                // sauerkraut; raw portions cost RAW_FOOD_PER_PERSON.
                resources.meals > 0 -> {
                    resources.meals -= 1
                    v.hungerDays = 0
                }
                resources.food >= Balance.RAW_FOOD_PER_PERSON -> {
                    resources.food -= Balance.RAW_FOOD_PER_PERSON
                    v.hungerDays = 0
                    rawMeals++
                }
                resources.grain >= Balance.RAW_FOOD_PER_PERSON -> {
                    resources.grain -= Balance.RAW_FOOD_PER_PERSON
                    v.hungerDays = 0
                    rawMeals++
                }
                else -> {
                    // The first vegetable in Crop.VEGETABLES order with a full portion.
                    val veg = Crop.VEGETABLES.firstOrNull { amountOf(it.stock) >= Balance.RAW_FOOD_PER_PERSON }
                    when {
                        // Sauerkraut is eaten only when no vegetable has a portion.
                        veg == null && resources.sauerkraut >= Balance.RAW_FOOD_PER_PERSON -> {
                            resources.sauerkraut -= Balance.RAW_FOOD_PER_PERSON
                            ate(DietGroup.SAUERKRAUT)
                            v.hungerDays = 0
                            rawMeals++
                        }
                        veg != null -> {
                            change(veg.stock, -Balance.RAW_FOOD_PER_PERSON)
                            ate(veg.diet)
                            v.hungerDays = 0
                            rawMeals++
                        }
                        else -> v.hungerDays += 1
                    }
                }
            }
            // --- cold ---
            v.coldDays = if (v.home in coldHouses) v.coldDays + 1 else 0
        }
        if (rawMeals > 0) {
            val kogod = if (rawMeals == 1) "čovek jede" else "ljudi jede"
            onMessage("Nema obroka: $rawMeals $kogod sirovu hranu (troši se duplo).")
        }
        // --- smrt: najviše jedan po noći ---
        val dying = villagers
            .filter { it.hungerDays >= Balance.STARVE_DAYS || it.coldDays >= Balance.FREEZE_DAYS }
            .maxByOrNull { maxOf(it.hungerDays - Balance.STARVE_DAYS, it.coldDays - Balance.FREEZE_DAYS) }
        // At most one death tonight: the villager furthest past either limit. Example: with both
        // limits at 5, hunger 6 scores 1 and cold 5 scores 0, so the hungry one dies.
        if (dying != null) {
            // Hunger is named whenever it is past its limit, even if cold is too.
            if (dying.hungerDays >= Balance.STARVE_DAYS) {
                die(dying, "${dying.name} je ${dying.byGender("umro", "umrla")} od gladi")
            } else {
                die(dying, "${dying.name} se ${dying.byGender("smrzao", "smrzla")}")
            }
        }
        // --- zdravlje ---
        if (!isExtinct()) checkHealth(season, dying != null)
        // --- upozorenja ---
        val diedTonight = dying != null || villagers.size < peopleAtDusk
        // Warns at exactly 4 days and at 1 day of hunger or cold.
        report(villagers.filter { it.hungerDays == 4 }, "će sutra umreti od gladi!", "će sutra umreti od gladi!")
        report(villagers.filter { it.coldDays == 4 }, "će se sutra smrznuti!", "će se sutra smrznuti!")
        report(villagers.filter { it.hungerDays == 1 }, "je gladan!", "su gladni!", "je gladna!")
        report(villagers.filter { it.coldDays == 1 }, "se smrzava! Kuća nema ogreva.", "se smrzavaju! Ku\u0107e nemaju ogreva.")
        if (isExtinct()) { onMessage("Selo je prazno."); return }

        // Aid comes after the warnings and before animals and the rest of the day.
        tryAid()

        // warn when the firewood won't cover one day of heating
        if (calendar.season.needsHeating && resources.firewood < heatingPerDay)
            onMessage("Malo ogreva! Kuće će noćas biti hladne.")
        tendAnimals(season)
        communityDay()
        checkFire(season)
        // Forest and crops grow only in seasons where hasMushrooms is set.
        if (season.hasMushrooms) {
            growForest()
            growCrops()
        }
        attendSchool()
        // diedTonight covers any death since dusk, whether from starvation, cold or sickness, so
        // old age adds none on such a night.
        growUp(diedTonight)
        settleHouses()
        maxPeople = maxOf(maxPeople, villagers.size)
        ageDiet()
        tryNewFamily()
        tryBirth()
        // Level-up is checked last, with the day's final population.
        checkLevelUp()
    }

    private fun report(who: List<Villager>, one: String, many: String, femaleOne: String = one) {
        if (who.isEmpty()) return
        if (who.size == 1) {
            val v = who[0]
            onMessage("${v.name} ${v.byGender(one, femaleOne)}")
            return
        }
        // Example: five villagers give "A, B i još 3"; exactly two give "A i B".
        val names = who.take(2).joinToString(", ") { it.name }
        val jos = who.size - 2
        val tekst = if (jos > 0) "$names i još $jos" else "${who[0].name} i ${who[1].name}"
        onMessage("$tekst $many")
    }

    private fun startOfSeason(previous: Season, season: Season) {
        // Fish counts roll over at every season change.
        fishLastSeason = fishThisSeason
        fishThisSeason = 0
        when (season) {
            Season.SPRING -> {
                if (previous == Season.WINTER) {
                    // A winter counts as survived when spring follows it.
                    wintersSurvived++
                    chronicle("Preživljena je $wintersSurvived. zima (${villagers.size} stanovnika).")
                }
                breedAnimals()
                // posle desete godine magla se podigne: zapadni kraj postaje pristupačan
                if (calendar.year > Balance.EXPAND_AFTER_YEARS && map.unlockedFromX > 0) {
                    // The rest of the map opens once, after EXPAND_AFTER_YEARS, while part of it
                    // is still locked.
                    map.unlockAll()
                    onMessage("Posle 10 godina magla se podigla: na zapadu je nova zemlja!")
                }
                if (previous == Season.WINTER) {
                    onMessage("Proleće! Preživeli ste zimu (${calendar.year}. godina).")
                    onNewYear()
                } else onMessage("Proleće!")
            }
            Season.SUMMER -> onMessage("Leto.")
            Season.AUTUMN -> {
                // Procena za zimu: ogrev za grejanje kuća i za kuvanje obroka.
                val obroci = (villagers.size * Balance.SEASON_DAYS + mealsPerCook - 1) / mealsPerCook
                // Winter estimate: heating for SEASON_DAYS plus one firewood load per cooking.
                // Example: 6 people, 6 days and 4 meals per cook give (36 + 3) / 4 = 9 cookings.
                val treba = heatingPerDay * Balance.SEASON_DAYS + obroci * Balance.FIREWOOD_PER_COOK
                onMessage("Jesen! Za zimu treba oko $treba ogreva (imate ${resources.firewood}).")
                // The hay estimate is shown only when animals eat hay.
                val siloFali = feedForWinter(Stock.HAY)
                if (siloFali > 0) onMessage("Stoci za zimu treba $siloFali sena (imate ${resources.hay}).")
                onAutumn()
            }
            Season.WINTER -> {
                onMessage("Zima! Kuće troše ogrev, nema pečuraka.")
                // mraz uništava sav usev koji je još na poljima
                if (crops.isNotEmpty()) {
                    // Counts ripe tiles before frost clears every crop.
                    val uništi = crops.keys.count { isRipe(it) }
                    crops.clear(); cropKinds.clear()
                        onMessage(if (uništi > 0)
                            "Mraz je uništio $uništi zrelih polja: nisu požnjevena na vreme!"
                        else "Mraz je uništio nezreo usev.")
                }
            }
        }
        onMessage("Otkup sad plaća ${market.price} din po trupcu.")
    }

    private fun checkFlood() {
        // Only in flooding regions, and only in spring.
        if (!region.floods || calendar.season != Season.SPRING) return
        when (calendar.dayOfSeason) {
            // On the day before the flood, a roll decides whether it comes, with a warning.
            Balance.FLOOD_DAY - 1 -> if (random.nextFloat() < Balance.FLOOD_CHANCE) {
                floodComing = true
                onMessage("Reka nadolazi! Sutra će se izliti: setva kraj reke će propasti.")
            }
            Balance.FLOOD_DAY -> if (floodComing) {
                floodComing = false
                val r = Balance.FLOOD_RANGE
                // crops within r tiles of the river are lost
                val flooded = crops.keys.filter { tile ->
                    val fx = map.xOf(tile)
                    val fy = map.yOf(tile)
                    // Rows from riverY - r to riverY + 1 + r in each column are flooded. Example:
                    // riverY 20 and r 2 flood rows 18 to 23.
                    fy in map.riverY[fx] - r..map.riverY[fx] + 1 + r
                }
                for (tile in flooded) {
                    crops.remove(tile); cropKinds.remove(tile)
                }
                onMessage(if (flooded.isEmpty()) "Reka se izlila, ali setva je bila daleko. Ništa nije propalo."
                else "Reka se izlila! Propalo je ${flooded.size} polja setve kraj reke.")
            }
        }
    }

    private fun die(v: Villager, message: String) {
        // Same clean-up as leave except for cold houses, plus the death count and the chronicle
        // entry.
        treated.remove(v)
        for (p in pens) if (p.leader === v) { p.leader = null; p.leading = false }
        v.job?.release(this)
        v.job = null
        villagers.remove(v)
        onMessage(message)
        // Counted, then chronicled with the text cut before " Neka" and any trailing '.' or '!'
        // replaced by one period.
        diedCount++
        chronicle(message.substringBefore(" Neka").trimEnd('.', '!') + ".")
    }

    /** Path from the villager's tile to the tile (x, y). */
    fun pathTo(v: Villager, x: Int, y: Int): List<Int>? {
        // The goal is given to findNearest as a predicate on tile index.
        val goal = map.index(x, y)
        return pathFinder.findNearest(v.tileX, v.tileY) { xx, yy -> map.index(xx, yy) == goal }
    }

    /** Puts a log into the river at the centre of the given water tile. */
    fun throwLogIntoRiver(waterTile: Int) {
        // Placed at the centre of the tile; update sells it once it finishes.
        val log = Log(map.xOf(waterTile) + 0.5f, map.yOf(waterTile) + 0.5f)
        logs.add(log)
        onSound(GameSound.SPLASH, log.x, log.y)
    }

    /**
     * Nearest villager within radius, compared by squared distance.
     */
    fun villagerAt(worldX: Float, worldY: Float, radius: Float = 0.6f): Villager? =
        villagers
            .filter { (it.x - worldX) * (it.x - worldX) + (it.y - worldY) * (it.y - worldY) <= radius * radius }
            .minByOrNull { (it.x - worldX) * (it.x - worldX) + (it.y - worldY) * (it.y - worldY) }

    /**
     * This init comes after every property, so all initializers, such as sites and chronicle, have
     * run before setUpNewGame uses them.
     */
    init {
        if (newGame) setUpNewGame(founders)
        // The price is set for the current season in every case.
        market.updatePrice(calendar.season)
    }
}
