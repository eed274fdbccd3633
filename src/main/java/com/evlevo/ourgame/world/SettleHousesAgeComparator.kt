/*
 * Orders villagers by ageDays, youngest first, for use as a sort comparator.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.entities.Villager

internal class SettleHousesAgeComparator : Comparator<Villager> {
    override fun compare(a: Villager, b: Villager) = compareValues(a.ageDays, b.ageDays)
}
