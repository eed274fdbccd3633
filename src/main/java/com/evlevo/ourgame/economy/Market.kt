package com.evlevo.ourgame.economy

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.world.Season
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Novčana ekonomija: trupci se nose otkupljivaču po ceni koja diše sa
 * godišnjim dobom (zimi skuplje, leti jeftinije) i polako se pomera
 * slučajnim koracima. Nekad otkup tri dana plaća duplu cenu.
 */
class Market(
    private val resources: Resources,
    private val regionFactor: Float = 1f,
) {
    var logsSold: Int = 0
        internal set

    /** Koliko otkupljivač trenutno plaća više ili manje od proseka. */
    var drift: Float = 1f
        internal set

    /** Preostali dani duplog otkupa. */
    var boomDays: Int = 0
        internal set

    var price: Int = Balance.LOG_PRICE
        private set

    fun sellLog() {
        resources.dinars += price
        logsSold += 1
    }

    internal fun updatePrice(season: Season) {
        val seasonFactor = when (season) {
            Season.WINTER -> Balance.LOG_PRICE_WINTER
            Season.SPRING -> Balance.LOG_PRICE_SPRING
            Season.AUTUMN -> Balance.LOG_PRICE_AUTUMN
            Season.SUMMER -> Balance.LOG_PRICE_SUMMER
        }
        // Summer low is 5 × 0.8 × 0.8 = 3.2 → 3, and winter high is 5 × 1.4 × 1.2 = 8.4 → 8. The
        // floor of 2 applies for small regionFactor.
        val base = (Balance.LOG_PRICE * seasonFactor * drift * regionFactor).roundToInt().coerceAtLeast(Balance.LOG_PRICE_MIN)
        price = if (boomDays > 0) base * 2 else base
    }

    /** Novi dan: cena se pomera, a povremeno stigne vest o duplom otkupu. */
    internal fun newDay(season: Season, random: Random): String? {
        // Random step of at most ±0.10, clamped to 0.8..1.2.
        drift = (drift + (random.nextFloat() * 2f - 1f) * Balance.LOG_PRICE_DAILY_CHANGE)
            .coerceIn(1f - Balance.LOG_PRICE_DRIFT, 1f + Balance.LOG_PRICE_DRIFT)
        var news: String? = null
        // A new boom can start only on a day without one. With boomDays = 3, the price is doubled
        // on that day and the next two.
        if (boomDays > 0) {
            boomDays -= 1
            if (boomDays == 0) news = "Otkup opet plaća običnu cenu za trupce."
        } else if (random.nextFloat() < Balance.LOG_BOOM_CHANCE) {
            boomDays = Balance.LOG_BOOM_DAYS
            news = "Vest: otkup plaća trupce DUPLO naredna 3 dana!"
        }
        // Runs after boomDays changes, so the price drops back on the day the end is announced.
        updatePrice(season)
        return news
    }
}
