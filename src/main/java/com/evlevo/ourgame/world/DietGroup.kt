/*
 * Crop.diet finds each non-wheat crop's group here by name, so those names must match.
 */
package com.evlevo.ourgame.world

/** Grupe ishrane. */
enum class DietGroup(val label: String) {
    FOOD("riba, pečurke, jaja i mleko"), GRAIN("hleb i kaša"), POTATO("krompir"),
    CABBAGE("kupus"), ONION("luk"), PEPPER("paprika"),
    SAUERKRAUT("kiseli kupus")
}
