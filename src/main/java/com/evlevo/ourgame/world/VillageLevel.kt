/*
 * Village tiers in rising order, each with the winters survived and population needed to reach it;
 * next is the following tier, or null after the last.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
enum class VillageLevel(val label: String, val winters: Int, val people: Int) {
    ZASELAK("Zaselak", 0, 0),
    SELO("Selo", Balance.LEVEL2_WINTERS, Balance.LEVEL2_PEOPLE),
    VELIKO_SELO("Veliko selo", Balance.LEVEL3_WINTERS, Balance.LEVEL3_PEOPLE),
    VAROSICA("Varošica", Balance.LEVEL4_WINTERS, Balance.LEVEL4_PEOPLE);

    val next get() = entries.getOrNull(ordinal + 1)
}
