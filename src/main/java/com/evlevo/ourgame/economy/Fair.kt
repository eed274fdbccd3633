/*
 * Runs the seasonal fair and the village market. The fair is open only on the last days of spring
 * and summer. On the fair's first day, newDay rolls a price factor and a trader's deal. While the
 * fair is open, sell trades one lot of stock for dinars at the rolled price, and buyDeal spends
 * dinars on the single offered item. When the fair is closed, a village with a marketplace sells
 * lots at a fixed percentage of the base price instead. All money and stock changes go through the
 * shared world.
 */
package com.evlevo.ourgame.economy

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.world.Season
import com.evlevo.ourgame.world.VillageLevel
import com.evlevo.ourgame.world.World
import kotlin.math.roundToInt

/**
 * Vašar u proleće i leto, gde se prodaje višak robe i kupuje ponuda trgovca,
 * i pijaca u selu dok vašara nema.
 */
class Fair(private val world: World) {

    /** Množilac cena na ovom vašaru. */
    var factor: Float = 1f
        internal set

    /** Ponuda trgovca na ovom vašaru. */
    var deal: FairDeal? = null
        internal set

    /** Roba koja se može prodati. */
    val goods: List<Stock> = listOf(
        Stock.GRAIN, Stock.FLOUR, Stock.FOOD, Stock.POTATO, Stock.CABBAGE, Stock.ONION,
        Stock.PEPPER, Stock.SAUERKRAUT,
        Stock.FIREWOOD, Stock.BRICKS, Stock.WOOL, Stock.SWEATERS,
    )

    /**
     * The fair spans the last FAIR_DAYS days of the season; with, say, 30 and 2, it starts on day
     * 29 and runs through day 30.
     */
    private val firstDay = Balance.SEASON_DAYS - Balance.FAIR_DAYS + 1

    private fun hasFair(season: Season) = season == Season.SPRING || season == Season.SUMMER

    val isOpen: Boolean
        get() = hasFair(world.calendar.season) && world.calendar.dayOfSeason >= firstDay

    val name: String
        get() = if (world.calendar.season == Season.SUMMER) "Letnji vašar" else "Prolećni vašar"

    /** Koliko dana vašara ostaje. */
    val daysLeft: Int get() = Balance.SEASON_DAYS - world.calendar.dayOfSeason + 1

    /**
     * Rounds the product of the base price, the rolled factor and the region's multiplier, never
     * going below 1. For example, base 20 × 1.2 × 1.0 gives 24, and zero-priced hay or herbs would
     * still give 1.
     */
    fun priceFor(stock: Stock): Int =
        (basePrice(stock) * factor * world.region.fairPrice).roundToInt().coerceAtLeast(1)

    /** Vrednost jedne jedinice robe. */
    fun unitValue(stock: Stock): Float = when (stock) {
        // Hay and herbs have base price 0, so they get fixed values here instead of the base / 10
        // rule.
        Stock.HAY -> 0.5f
        Stock.HERBS -> 2f
        else -> basePrice(stock) / 10f
    }

    /** Osnovna cena robe; seno i trave se ne prodaju. */
    private fun basePrice(stock: Stock): Int = when (stock) {
        Stock.FOOD -> Balance.FAIR_FOOD_PRICE
        Stock.FIREWOOD -> Balance.FAIR_FIREWOOD_PRICE
        Stock.BRICKS -> Balance.FAIR_BRICK_PRICE
        Stock.GRAIN -> Balance.FAIR_GRAIN_PRICE
        Stock.FLOUR -> Balance.FAIR_FLOUR_PRICE
        Stock.WOOL -> Balance.FAIR_WOOL_PRICE
        Stock.SWEATERS -> Balance.FAIR_SWEATER_PRICE
        Stock.HAY -> 0
        Stock.HERBS -> 0
        Stock.POTATO -> Balance.FAIR_POTATO_PRICE
        Stock.CABBAGE -> Balance.FAIR_CABBAGE_PRICE
        Stock.ONION -> Balance.FAIR_ONION_PRICE
        Stock.PEPPER -> Balance.FAIR_PEPPER_PRICE
        Stock.SAUERKRAUT -> Balance.FAIR_KRAUT_PRICE
    }

    /** Pijaca radi kad selo ima pijacu, a vašar nije otvoren. */
    val marketOpen: Boolean get() = world.hasMarketplace && !isOpen

    /**
     * Ignores the fair factor: base 20, region 1.0 and a 50 percent setting give 10, with a
     * minimum of 1.
     */
    fun marketPriceFor(stock: Stock): Int =
        (basePrice(stock) * world.region.fairPrice * Balance.MARKETPLACE_PERCENT / 100f).roundToInt().coerceAtLeast(1)

    fun canSellAtMarket(stock: Stock): Boolean = marketOpen && world.amountOf(stock) >= Balance.FAIR_LOT

    /**
     * Fails without a message, unlike sell, which posts one when the lot is short.
     */
    fun sellAtMarket(stock: Stock): Boolean {
        if (!canSellAtMarket(stock)) return false
        world.take(stock, Balance.FAIR_LOT)
        world.resources.dinars += marketPriceFor(stock)
        return true
    }

    fun canSell(stock: Stock): Boolean = isOpen && world.amountOf(stock) >= Balance.FAIR_LOT

    /**
     * Sells exactly one FAIR_LOT per call; it refuses silently when the fair is closed but posts a
     * message when stock is short.
     */
    fun sell(stock: Stock): Boolean {
        if (!isOpen) return false
        if (world.amountOf(stock) < Balance.FAIR_LOT) return world.onMessage("Za prodaju treba bar 10.").let { false }
        world.take(stock, Balance.FAIR_LOT)
        world.resources.dinars += priceFor(stock)
        return true
    }

    fun buyDeal(): Boolean {
        // Checks run in order: no deal, fair closed, too few dinars, full stable. Only the last
        // two post a message, and no failed check changes any state.
        val d = deal ?: return false
        if (!isOpen) return false
        val r = world.resources
        if (r.dinars < d.price) return world.onMessage("${d.label} košta ${d.price} din.").let { false }
        if (d == FairDeal.HORSE && world.horses >= world.horseCapacity) {
            return world.onMessage("Nema mesta u štali za još jednog konja.").let { false }
        }
        r.dinars -= d.price
        when (d) {
            FairDeal.HORSE -> world.horses += 1
            FairDeal.AXE -> world.hasBetterAxe = true
            FairDeal.NET -> world.hasNet = true
            FairDeal.BASKET -> world.hasBasket = true
            FairDeal.STOVE -> world.hasStove = true
        }
        world.onMessage("Kupljeno na vašaru: ${d.label.lowercase()} za ${d.price} din.")
        // Clearing the deal limits each fair to one purchase. An unbought deal stays set after
        // closing, but the isOpen check blocks it until the next first day replaces it.
        deal = null
        return true
    }

    internal fun newDay() {
        val cal = world.calendar
        // Autumn and winter days do nothing; otherwise the branches below fire only on the eve,
        // the first day and the last day of the fair. Because when takes the first matching
        // branch, a one-day fair would announce its opening but not its last day.
        if (!hasFair(cal.season)) return
        when (cal.dayOfSeason) {
            firstDay - 1 -> world.onMessage("Sutra počinje ${name.lowercase()}: spremi višak za prodaju.")
            firstDay -> {
                // Uniform between FAIR_FACTOR_MIN and FAIR_FACTOR_MAX, and fixed for the whole
                // fair.
                factor = Balance.FAIR_FACTOR_MIN + world.random.nextFloat() * (Balance.FAIR_FACTOR_MAX - Balance.FAIR_FACTOR_MIN)
                deal = pickDeal()
                val mood = when {
                    factor >= 1.1f -> " Trgovci dobro plaćaju!"
                    factor <= 0.9f -> " Ove godine slabo plaćaju."
                    else -> ""
                }
                world.onMessage("$name je u selu (2 dana)! Prodaj višak u Prodavnici.$mood")
                deal?.let { d ->
                    world.onMessage(
                        "Trgovac nudi: ${d.label.lowercase()} za ${d.price} din (inače ${d.fullPrice})."
                    )
                }
            }
            Balance.SEASON_DAYS -> world.onMessage("Poslednji dan vašara.")
        }
    }

    private fun pickDeal(): FairDeal? {
        val options = mutableListOf<FairDeal>()
        if (world.reached(VillageLevel.VELIKO_SELO) && world.horses < world.horseCapacity) options += FairDeal.HORSE
        if (!world.hasBetterAxe) options += FairDeal.AXE
        if (!world.hasNet) options += FairDeal.NET
        if (!world.hasBasket) options += FairDeal.BASKET
        if (!world.hasStove) options += FairDeal.STOVE
        // Offers only items the player lacks, and the horse only at VELIKO_SELO level with stable
        // room. On an empty list, the ?. skips nextInt, which would throw, and returns null.
        return options.takeIf { it.isNotEmpty() }?.get(world.random.nextInt(options.size))
    }
}
