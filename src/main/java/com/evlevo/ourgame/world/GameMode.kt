/*
 * Lists the game modes, each with a display title, a description and an availability flag; only
 * SUMADIJA is available, while OSTRVO and IZAZOV are not.
 */
package com.evlevo.ourgame.world

/** Nacini igre; [available] oznacava da li je nacin dostupan. */
enum class GameMode(val title: String, val description: String, val available: Boolean) {
    SUMADIJA(
        "Šumadija",
        "Selo, reka i zima. Preživi i uvećaj selo.",
        available = true,
    ),
    OSTRVO(
        "Ostrvo",
        "Malo zemlje, more i trgovina brodom.",
        available = false,
    ),
    IZAZOV(
        "Izazov",
        "Zaradi što više dinara za 15 minuta.",
        available = false,
    ),
}
