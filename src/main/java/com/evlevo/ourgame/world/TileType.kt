package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
/** Vrste polja na mapi. */
enum class TileType(val walkFactor: Float) {
    MEADOW(1.0f),
    FOREST(Balance.FOREST_WALK_FACTOR),   // sporije se gazi
    RIVER(0.0f),    // neprohodna
    MARKET(1.0f),   // vašar
    BRIDGE(1.0f),   // most
    SAPLING(1.0f),  // mladica
    ROAD(Balance.ROAD_WALK_FACTOR),     // glavni put
    CLAY(Balance.CLAY_WALK_FACTOR),     // glina
    PATH(Balance.PATH_WALK_FACTOR),     // pešački put
    COBBLE(Balance.COBBLE_WALK_FACTOR),   // kaldrma
    FIELD(Balance.FIELD_WALK_FACTOR),    // njiva
    STONE(Balance.STONE_WALK_FACTOR);    // kameni put — najbrže

    /**
     * Only RIVER has factor 0, so it is the one impassable tile.
     */
    val walkable get() = walkFactor > 0f
    /**
     * BRIDGE is walkable at 1.0 but is not a road.
     */
    val isRoad get() = this == PATH || this == ROAD || this == COBBLE || this == STONE
}
