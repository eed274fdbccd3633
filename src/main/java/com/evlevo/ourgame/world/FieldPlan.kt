package com.evlevo.ourgame.world

/** Plan useva za polja. */
enum class FieldPlan(val label: String, val crop: Crop?) {
    WHEAT("Žito", Crop.WHEAT), POTATO("Krompir", Crop.POTATO), CABBAGE("Kupus", Crop.CABBAGE),
    ONION("Luk", Crop.ONION), PEPPER("Paprika", Crop.PEPPER),
    MIX("Mešano", null);                  // usevi se smenjuju redom

    /**
     * MIX cycles through all crops in enum order: order 7 gives entry 2, CABBAGE.
     */
    fun cropFor(order: Int): Crop = crop ?: Crop.entries[order % Crop.entries.size]
}
