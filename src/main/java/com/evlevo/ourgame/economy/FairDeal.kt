package com.evlevo.ourgame.economy

/** Ponude trgovca na vašaru. */
enum class FairDeal(val label: String, private val normalPrice: Int) {
    /**
     * These full prices match the Shop prices.
     */
    HORSE("Konj", 150),
    AXE("Bolja sekira", 80),
    NET("Mreža", 120),
    BASKET("Korpa", 60),
    STOVE("Šporet", 150),
    ;

    val fullPrice: Int get() = normalPrice

    /** Vašarska cena: 70 % od pune cene. */
    val price: Int get() = normalPrice * 70 / 100
}
