/*
 * Holds a merchant's offer of goods for a reward, turns it into a five-field pipe-separated string
 * and back, and builds its display text.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Stock

/** Ponuda trgovca: roba u zamenu za nagradu. */
class TradeOffer(
    val give: Stock,
    val giveAmount: Int,
    val reward: TradeReward,
    val amount: Int,            // za din/trave/cigle: količina
    val request: Boolean = false, // true = "traži", false = "daje"
) {
    /** Zapis u jedan string, polja odvojena sa '|'. */
    fun encode() = "${give.name}|$giveAmount|${reward.name}|$amount|$request"

    val text: String
        get() {
            val what = when (reward) {
                // Only dinars, herbs and bricks put the amount before the label; every other
                // reward shows just its label.
                TradeReward.DINARS, TradeReward.HERBS, TradeReward.BRICKS -> "$amount ${reward.label}"
                else -> reward.label
            }
            return if (request) "Traži $giveAmount ${give.of}, plaća $what"
            else "$giveAmount ${give.of} za $what"
        }

    companion object {
        /**
         * Returns null on a wrong field count, an unknown enum name or a non-numeric amount; any
         * last field other than "true" reads as false.
         */
        fun decode(s: String): TradeOffer? {
            val p = s.split('|'); if (p.size != 5) return null
            val give = Stock.entries.firstOrNull { it.name == p[0] } ?: return null
            val r = TradeReward.entries.firstOrNull { it.name == p[2] } ?: return null
            return TradeOffer(give, p[1].toIntOrNull() ?: return null, r,
                p[3].toIntOrNull() ?: return null, p[4] == "true")
        }
    }
}
