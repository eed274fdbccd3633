/*
 * Orders villagers by hungerDays, highest first, for use as a sort comparator.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.entities.Villager

internal class EndOfDayHungerComparator : Comparator<Villager> {
    override fun compare(a: Villager, b: Villager) = compareValues(b.hungerDays, a.hungerDays)
}
