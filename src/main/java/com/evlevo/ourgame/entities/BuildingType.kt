/*
 * Building kinds, each with the firewood it burns per day; only the two house kinds have a nonzero
 * amount.
 */
package com.evlevo.ourgame.entities

import com.evlevo.ourgame.config.Balance
/** Kinds of buildings; only houses need heating. */
enum class BuildingType(val heating: Int) {
    HOUSE(Balance.HOUSE_FIREWOOD_PER_DAY), BRICK_HOUSE(Balance.BRICK_HOUSE_FIREWOOD_PER_DAY), CHOPPING_BLOCK(0), KILN(0),
    STORAGE(0), STABLE(0), MILL(0), PEN(0), HAYLOFT(0), SEWING(0), SCHOOL(0), MONUMENT(0), TOWNHALL(0), INFIRMARY(0), WELL(0), SQUARE(0), MARKETPLACE(0), PORT(0);

    /**
     * A kind counts as a house exactly when its daily firewood is positive.
     */
    val isHouse get() = heating > 0
}
