package com.evlevo.ourgame.world

/** Vrste polja na mapi. */
enum class TileType(val walkFactor: Float) {
    MEADOW(1.0f),
    FOREST(0.5f),   // sporije se gazi
    RIVER(0.0f),    // neprohodna
    MARKET(1.0f),   // vašar
    BRIDGE(1.0f),   // most
    SAPLING(1.0f),  // mladica
    ROAD(2.0f),     // glavni put
    CLAY(0.8f),     // glina
    PATH(1.5f),     // pešački put
    COBBLE(2.5f),   // kaldrma
    FIELD(0.8f),    // njiva
    STONE(3.0f);    // kameni put — najbrže

    /**
     * Only RIVER has factor 0, so it is the one impassable tile.
     */
    val walkable get() = walkFactor > 0f
    /**
     * BRIDGE is walkable at 1.0 but is not a road.
     */
    val isRoad get() = this == PATH || this == ROAD || this == COBBLE || this == STONE
}
