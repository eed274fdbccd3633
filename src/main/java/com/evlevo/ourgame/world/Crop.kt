/*
 * Lists the plantable crops. Each one ties its labels to the Stock and Cargo it becomes, with its
 * yield and days to ripen. diet maps WHEAT to GRAIN and maps the others to the DietGroup of the
 * same name.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo

/** Što se sadi: žito ili povrće. */
enum class Crop(val label: String, val of: String, val stock: Stock, val cargo: Cargo,
                val yield: Int, val growDays: Int) {
    WHEAT("Žito", "žita", Stock.GRAIN, Cargo.GRAIN, 4, 7),
    POTATO("Krompir", "krompira", Stock.POTATO, Cargo.POTATO, 6, 7),
    CABBAGE("Kupus", "kupusa", Stock.CABBAGE, Cargo.CABBAGE, 5, 8),
    ONION("Luk", "luka", Stock.ONION, Cargo.ONION, 3, 5),
    PEPPER("Paprika", "paprike", Stock.PEPPER, Cargo.PEPPER, 4, 6);

    /** Grupa ishrane kojoj plod pripada: žito ide u GRAIN. */
    val diet get() = if (this == WHEAT) DietGroup.GRAIN else DietGroup.valueOf(name)

    companion object {
        val VEGETABLES = listOf(POTATO, CABBAGE, ONION, PEPPER)
        // Returns null for a null cargo or for cargo that no crop produces.
        fun ofCargo(c: Cargo?) = entries.firstOrNull { it.cargo == c }
    }
}
