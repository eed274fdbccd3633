/*
 * Runs the visiting trader: when it docks, what it asks and offers, and the barter itself. World
 * calls newDay once a day. While docked it counts daysLeft down and clears the offers at zero;
 * otherwise it docks on Balance.TRADER_DAY of spring or autumn. Without a port it sends loaded
 * goods back to stock and resets. On docking, makeOffers pairs goods the village holds with a
 * shuffled pool of rewards and sizes each deal by the fair's unit values and the port capacity.
 * Trades are paid only from goods already moved into World.portGoods, and each offer can be taken
 * once.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Trgovac pristaje uz pristanište u proleće i jesen (drugi dan godišnjeg
 * doba) i ostaje 3 dana. Traži robu koje imamo dovoljno, a plaća dinarima,
 * biljem, ciglama, stokom (ako imamo tor) ili retkim predmetima.
 */
class Trader(private val world: World) {

    /**
     * Days the trader still stays; newDay lowers it by one.
     */
    var daysLeft = 0
        internal set
    var visits = 0
        internal set
    /**
     * Current deals; trade removes each one taken, and leaving or losing the port clears them.
     */
    val offers = ArrayList<TradeOffer>()

    val isHere get() = daysLeft > 0

    /** Dana do sledećeg dolaska (0 ako je tu). */
    fun getDaysUntilNext(): Int {
        if (isHere) return 0
        // Arrivals fall on days 1 and 13 of this cycle, counted from 0.
        val y = 24
        val today = (world.calendar.day - 1) % y
        // Adding y before the second modulo keeps distances non-negative. Example: calendar day 5
        // gives today 4 and distances 21 and 9, so 9 is returned; a distance of 0 while not docked
        // is reported as 12.
        return listOf(1, 13).minOf { visitDay -> ((visitDay - today) % y + y) % y }.let { if (it == 0) y / 2 else it }
    }

    internal fun newDay() {
        // Without a port, loaded goods go back to village stock and the visit ends at once.
        if (world.port == null) {                 // pristanište ukinuto —
            if (world.portLoad > 0) world.unloadAllPort()   // trgovac više nema kuda
            daysLeft = 0
            offers.clear()
            return
        }
        if (isHere) {
            // With daysLeft at 1 the last-day warning is sent, and the next newDay sends the
            // trader away.
            daysLeft--
            if (daysLeft == 0) {
                offers.clear()
                world.onMessage("Trgovac je otplovio. Vraća se za ${getDaysUntilNext()} dana (proleće i jesen).")
            } else if (daysLeft == 1) {
                world.onMessage("Trgovac sutra otplovljava: poslednji dan za trampu (tapni pristanište).")
            }
            return
        }
        val c = world.calendar
        val tradingSeason = c.season == Season.SPRING || c.season == Season.AUTUMN
        if (tradingSeason && c.dayOfSeason == Balance.TRADER_DAY) arrive()
    }

    internal fun arrive() {
        daysLeft = Balance.TRADER_DAYS
        visits++
        makeOffers()
        world.onMessage("Trgovac je pristao uz pristanište i ostaje 3 dana! Tapni pristanište: nosi robu i menjaj.")
        if (visits == 1) world.chronicle("Prvi trgovac je pristao uz pristanište.")
    }

    private fun makeOffers() {
        offers.clear()
        val rnd = world.random
        val cap = world.portCapacity
        // Goods already at the port count toward the 10-unit minimum that decides what is asked.
        val poseduje = TRADE_GOODS.filter { world.amountOf(it) + world.portGoods[it.ordinal] >= 10 }
        val give = (poseduje.ifEmpty { listOf(Stock.FOOD, Stock.FIREWOOD, Stock.GRAIN) }).shuffled(rnd)
        val pool = ArrayList<TradeReward>()
        // Common rewards enter twice, livestock once when a pen exists, and each missing unique
        // reward twice.
        repeat(2) { pool.add(TradeReward.DINARS); pool.add(TradeReward.HERBS); pool.add(TradeReward.BRICKS) }
        if (world.pens.isNotEmpty()) { pool.add(TradeReward.COW); pool.add(TradeReward.SHEEP) }
        for (t in TradeReward.entries) if (t.unique && !world.hasReward(t)) repeat(2) { pool.add(t) }
        pool.shuffle(rnd)
        val used = HashSet<TradeReward>()
        for (i in 0 until Balance.TRADER_OFFERS) {
            val g = give[i % give.size]
            // Takes the first unused reward, never bricks paid for with bricks; when none is left,
            // dinars are offered again.
            val r = pool.firstOrNull { it !in used && !(it == TradeReward.BRICKS && g == Stock.BRICKS) }
                ?: TradeReward.DINARS
            used.add(r)
            // pickGive may swap the goods so that a valuable reward fits in the port.
            offers.add(offer(pickGive(g, r, give, cap), r, cap))
        }
        if (rnd.nextFloat() < Balance.TRADER_REQUEST_CHANCE) {                 // povremeno otkupljuje robu za dinare
            val g = give[rnd.nextInt(give.size)]
            // REQUEST_VALUE worth of goods, rounded up to a multiple of 5 and kept between 10 and
            // the smaller of port capacity and REQUEST_AMOUNT. Example: value 60 at unit 2 gives
            // 30.
            val amt = (ceil(Balance.TRADER_REQUEST_VALUE / unit(g) / 5f).toInt() * 5).coerceIn(10, minOf(cap, Balance.TRADER_REQUEST_AMOUNT))
            val dp = (amt * unit(g) * Balance.TRADER_REQUEST_FACTOR).roundToInt().coerceAtLeast(10)
            offers.add(TradeOffer(g, amt, TradeReward.DINARS, dp, request = true))
        }
    }

    private fun pickGive(g: Stock, r: TradeReward, pool: List<Stock>, cap: Int): Stock {
        // Counted rewards fit any goods. Valuable ones keep g when its amount fits; otherwise the
        // smallest fitting goods are used.
        if (r.value == 0 || needed(g, r) <= cap) return g    // nagrada bez vrednosti ili roba staje
        return pool.filter { needed(it, r) <= cap }.minByOrNull { needed(it, r) }
            ?: listOf(Stock.SWEATERS, Stock.BRICKS, Stock.WOOL, Stock.FLOUR)
                .first { needed(it, r) <= cap }
    }

    /**
     * Example: value 100 at unit 3 gives ceil(6.67) = 7 fives, so 35.
     */
    private fun needed(g: Stock, r: TradeReward) = ceil(r.value / unit(g) / 5f).toInt() * 5

    private fun offer(give: Stock, reward: TradeReward, cap: Int): TradeOffer {
        val u = unit(give)
        val rnd = world.random
        return if (reward.value > 0) {
            val amt = (ceil(reward.value / u / 5f).toInt() * 5).coerceIn(10, cap)
            TradeOffer(give, amt, reward, 1)
        } else {
            // Counted rewards ask for 20 or 30 units, capped by the port, and pay at least 5.
            val amt = minOf(cap, if (rnd.nextBoolean()) 20 else 30)
            val vr = amt * u
            val rc = when (reward) {
                TradeReward.DINARS -> (vr * Balance.TRADER_DINAR_FACTOR).roundToInt()   // novac više
                TradeReward.HERBS -> (vr / Balance.TRADER_HERB_PRICE).roundToInt()    // biljke manje
                else -> (vr / Balance.TRADER_BRICK_PRICE).roundToInt()
            }.coerceAtLeast(5)
            TradeOffer(give, amt, reward, rc)
        }
    }

    /**
     * Floored at 0.3 so that dividing by it stays bounded for cheap goods.
     */
    private fun unit(s: Stock) = world.fair.unitValue(s).coerceAtLeast(0.3f)

    /** Da li trampa može odmah (roba na pristaništu + mesto za nagradu). */
    fun canTrade(o: TradeOffer): Boolean {
        // Also requires the full asked amount to be at the port already.
        if (!isHere || o !in offers || world.portGoods[o.give.ordinal] < o.giveAmount) return false
        return when (o.reward) {
            TradeReward.COW -> world.canReceiveAnimal(Animal.COW)
            TradeReward.SHEEP -> world.canReceiveAnimal(Animal.SHEEP)
            else -> !(o.reward.unique && world.hasReward(o.reward))
        }
    }

    /** Tekst zbog čega ne ide (za dugme). */
    fun blocker(o: TradeOffer): String? = when {
        // Docking and unique rewards are not checked here.
        world.portGoods[o.give.ordinal] < o.giveAmount -> "ima ${world.portGoods[o.give.ordinal]}/${o.giveAmount}"
        o.reward == TradeReward.COW && !world.canReceiveAnimal(Animal.COW) -> "nema mesta u toru"
        o.reward == TradeReward.SHEEP && !world.canReceiveAnimal(Animal.SHEEP) -> "nema mesta u toru"
        else -> null
    }

    /** Trampa robom sa pristaništa. */
    fun trade(o: TradeOffer): Boolean {
        if (!canTrade(o)) return false
        world.portGoods[o.give.ordinal] -= o.giveAmount
        offers.remove(o)
        when (o.reward) {
            TradeReward.DINARS -> world.resources.dinars += o.amount
            // Herbs and bricks go through store, which drops whatever exceeds capacity.
            TradeReward.HERBS -> world.store(Stock.HERBS, o.amount)
            TradeReward.COW -> world.receiveAnimal(Animal.COW)
            TradeReward.SHEEP -> world.receiveAnimal(Animal.SHEEP)
            TradeReward.BRICKS -> world.store(Stock.BRICKS, o.amount)
            TradeReward.IRON_TOOLS -> world.hasIronTools = true
            TradeReward.BETTER_SEEDS -> world.hasBetterSeeds = true
            TradeReward.SALT -> world.hasSalt = true
        }
        world.onMessage("Trampa: ${o.giveAmount} ${o.give.of} za ${if (o.reward.value > 0) o.reward.label else "${o.amount} ${o.reward.label}"}.")
        if (o.reward.unique) world.chronicle("Od trgovca je kupljeno: ${o.reward.label.substringBefore(" (")}.")
        return true
    }

    companion object {
        /** Roba koju trgovac uzima u trampi. */
        val TRADE_GOODS = listOf(
            Stock.FOOD, Stock.GRAIN, Stock.FLOUR, Stock.POTATO, Stock.CABBAGE, Stock.ONION, Stock.PEPPER,
            Stock.SAUERKRAUT, Stock.FIREWOOD, Stock.BRICKS, Stock.HAY, Stock.WOOL, Stock.SWEATERS
        )
    }
}
