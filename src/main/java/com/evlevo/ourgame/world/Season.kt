/*
 * Lists the four seasons, each flagging whether mushrooms grow and whether heating is needed.
 */
package com.evlevo.ourgame.world

/** Godišnja doba. */
enum class Season(
    val label: String,
    val hasMushrooms: Boolean,
    val needsHeating: Boolean,
) {
    SPRING("Proleće", true, false),
    SUMMER("Leto", true, false),
    AUTUMN("Jesen", true, false),
    WINTER("Zima", false, true),
}
