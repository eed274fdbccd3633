/*
 * Lists the trader's offers, each with a label and a full price. The fair charges
 * FAIR_DEAL_PERCENT of that price, truncated by integer division, so 95 at 70 percent gives 66.
 */
package com.evlevo.ourgame.economy

import com.evlevo.ourgame.config.Balance
/** Ponude trgovca na vašaru. */
enum class FairDeal(val label: String, private val normalPrice: Int) {
    HORSE("Konj", Balance.HORSE_PRICE),
    AXE("Bolja sekira", Balance.AXE_PRICE),
    NET("Mreža", Balance.NET_PRICE),
    BASKET("Korpa", Balance.BASKET_PRICE),
    STOVE("Šporet", Balance.STOVE_PRICE),
    ;

    val fullPrice: Int get() = normalPrice

    /** Vašarska cena: 70 % od pune cene. */
    val price: Int get() = normalPrice * Balance.FAIR_DEAL_PERCENT / 100
}
