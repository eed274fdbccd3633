package com.evlevo.ourgame.entities

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock

/**
 * Livestock kinds: what each yields, what it costs and holds, and what it eats.
 */
enum class Animal(
    val label: String,
    val many: String,
    val product: String,
    val stock: Stock,
    val cargo: Cargo,
    val price: Int,
    val capacity: Int,
    val perDay: Float,
    val feed: Stock,
    val eats: Float,
    val breed: Int,
) {
    /**
     * Arguments follow the constructor order: price, capacity, daily yield, feed stock, daily
     * eating amount, then breed.
     */
    CHICKEN("Kokoške", "kokošaka", "jaja", Stock.FOOD, Cargo.EGGS, Balance.CHICKEN_PRICE, Balance.CHICKEN_CAPACITY,
        Balance.EGGS_PER_DAY, Stock.GRAIN, Balance.CHICKEN_GRAIN, 3),
    SHEEP("Ovce", "ovaca", "vuna", Stock.WOOL, Cargo.WOOL, Balance.SHEEP_PRICE, Balance.SHEEP_CAPACITY,
        Balance.WOOL_PER_DAY, Stock.HAY, Balance.SHEEP_HAY, 2),
    COW("Krave", "krava", "mleko", Stock.FOOD, Cargo.MILK, Balance.COW_PRICE, Balance.COW_CAPACITY,
        Balance.MILK_PER_DAY, Stock.HAY, Balance.COW_HAY, 1);

    /** Grain eaters are fed the whole year, not only when there is no grazing. */
    val eatsAllYear get() = feed == Stock.GRAIN

    companion object {
        /**
         * Matches the constant name such as "COW", not the label, and gives null for an unknown
         * name.
         */
        fun of(name: String) = entries.firstOrNull { it.name == name }
    }
}
