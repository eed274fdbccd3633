/*
 * Weather kinds with a label and one name per severity. nameFor clamps severity to 1..3, so 0
 * gives the first name and 5 the third.
 */
package com.evlevo.ourgame.world

import kotlin.ranges.coerceIn

enum class WeatherKind(
    val label: String,
    /** Imena po jačini 1..3. */
    private val names: List<String>
) {
    NONE("", listOf("", "", "")),
    RAIN("Kiša", listOf("Kišica", "Kiša", "Pljusak")),
    DROUGHT("Suša", listOf("Blaga suša", "Suša", "Velika suša")),
    FROST("Ljuta zima", listOf("Hladno", "Ljuta zima", "Ciča zima"));

    fun nameFor(severity: Int) = names[(severity - 1).coerceIn(0, 2)]
}
