/*
 * Enumerates what a trade offer can pay, with an optional value; only tools, seeds and salt are
 * marked unique.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import kotlin.math.roundToInt

/** Šta se dobija za ponudu trgovcu: novac, trave, cigle ili stvari. */
enum class TradeReward(val label: String, val unique: Boolean, val value: Int = 0) {
    DINARS("din", false),
    HERBS("lekovitih trava", false),
    BRICKS("cigli", false),
    COW("krava", false, Balance.TRADE_COW_VALUE),
    SHEEP("ovca", false, Balance.TRADE_SHEEP_VALUE),
    /**
     * The percent comes from the bonus factor, so a factor of 1.25 would give (1.25 - 1) × 100 =
     * 25, shown as +25%.
     */
    IRON_TOOLS("gvozdeni alat (svi rade +${((Balance.IRON_TOOLS_BONUS - 1) * 100).roundToInt()}%)", true, Balance.TRADE_TOOLS_VALUE),
    BETTER_SEEDS("bolje seme (njive +${((Balance.BETTER_SEEDS_BONUS - 1) * 100).roundToInt()}%)", true, Balance.TRADE_SEEDS_VALUE),
    SALT("so (svako kuvanje +${Balance.SALT_MEALS} obrok)", true, Balance.TRADE_SALT_VALUE),
}
