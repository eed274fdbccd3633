package com.evlevo.ourgame.entities

import com.evlevo.ourgame.config.Balance

/**
 * The projects that can be started, with their costs and the building they produce.
 */
enum class SiteType(
    val label: String,
    val logs: Int,
    val dinars: Int = 0,
    val bricks: Int = 0,
    val building: BuildingType? = null,
) {
    HOUSE("Kuća", 15, building = BuildingType.HOUSE),
    /**
     * A bridge produces no building.
     */
    BRIDGE("Most", 12),
    KILN("Peć za ciglu", 10, dinars = 60, building = BuildingType.KILN),
    BRICK_HOUSE("Kuća od cigle", 6, bricks = 15, building = BuildingType.BRICK_HOUSE),
    STORAGE("Skladište", 8, building = BuildingType.STORAGE),
    STABLE("Štala", 12, building = BuildingType.STABLE),
    MILL("Vodenica", 12, dinars = 40, building = BuildingType.MILL),
    PEN("Tor", 8, dinars = 20, building = BuildingType.PEN),
    HAYLOFT("Senik", 6, dinars = 10, building = BuildingType.HAYLOFT),
    SEWING("Šivara", 10, dinars = 50, building = BuildingType.SEWING),
    SCHOOL("Škola", 12, dinars = 60, building = BuildingType.SCHOOL),
    /**
     * The monument costs the first price in Balance.MONUMENT_PRICE.
     */
    MONUMENT("Spomenik", 20, dinars = Balance.MONUMENT_PRICE[0], building = BuildingType.MONUMENT),
    INFIRMARY("Lečilište", 10, dinars = 40, building = BuildingType.INFIRMARY),
    TOWNHALL("Opština", 40, dinars = 600, bricks = 150, building = BuildingType.TOWNHALL),
    WELL("Bunar", 3, dinars = 15, building = BuildingType.WELL),
    SQUARE("Trg", 6, dinars = 60, bricks = 20, building = BuildingType.SQUARE),
    MARKETPLACE("Pijaca", 10, dinars = 80, building = BuildingType.MARKETPLACE),
    PORT("Pristanište", 30, dinars = 200, building = BuildingType.PORT),
    /**
     * A field needs no logs, only ten dinars.
     */
    FIELD("Njiva", 0, dinars = 10),
    ;

    companion object {
        /**
         * Finds the project that produces a building. BRIDGE and FIELD produce none, so they never
         * match, and the result is null when no project builds that type.
         */
        fun of(building: BuildingType) = entries.firstOrNull { it.building == building }
    }
}
