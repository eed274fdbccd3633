package com.evlevo.ourgame.world

enum class VillageLevel(val label: String, val winters: Int, val people: Int) {
    ZASELAK("Zaselak", 0, 0),
    SELO("Selo", 2, 10),
    VELIKO_SELO("Veliko selo", 5, 18),
    VAROSICA("Varošica", 10, 30);

    /**
     * Null for VAROSICA, the last level.
     */
    val next get() = entries.getOrNull(ordinal + 1)
}
