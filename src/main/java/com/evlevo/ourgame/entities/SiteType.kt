/*
 * Describes each project that can be started: its label, the logs a ConstructionSite must collect,
 * optional dinar and brick costs, and the BuildingType it produces. The of function maps a
 * building kind back to its project.
 */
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
    HOUSE("Kuća", Balance.HOUSE_LOGS, building = BuildingType.HOUSE),
    /**
     * A bridge has no building kind, so of never returns it.
     */
    BRIDGE("Most", Balance.BRIDGE_LOGS),
    KILN("Peć za ciglu", Balance.KILN_LOGS, dinars = Balance.KILN_PRICE, building = BuildingType.KILN),
    BRICK_HOUSE("Kuća od cigle", Balance.BRICK_HOUSE_LOGS, bricks = Balance.BRICK_HOUSE_BRICKS, building = BuildingType.BRICK_HOUSE),
    STORAGE("Skladište", Balance.STORAGE_LOGS, building = BuildingType.STORAGE),
    STABLE("Štala", Balance.STABLE_LOGS, building = BuildingType.STABLE),
    MILL("Vodenica", Balance.MILL_LOGS, dinars = Balance.MILL_PRICE, building = BuildingType.MILL),
    PEN("Tor", Balance.PEN_LOGS, dinars = Balance.PEN_PRICE, building = BuildingType.PEN),
    HAYLOFT("Senik", Balance.HAYLOFT_LOGS, dinars = Balance.HAYLOFT_PRICE, building = BuildingType.HAYLOFT),
    SEWING("Šivara", Balance.SEWING_LOGS, dinars = Balance.SEWING_PRICE, building = BuildingType.SEWING),
    SCHOOL("Škola", Balance.SCHOOL_LOGS, dinars = Balance.SCHOOL_PRICE, building = BuildingType.SCHOOL),
    /**
     * Only the first entry of the monument price table is used as the dinar cost here.
     */
    MONUMENT("Spomenik", Balance.MONUMENT_LOGS, dinars = Balance.MONUMENT_PRICE[0], building = BuildingType.MONUMENT),
    INFIRMARY("Lečilište", Balance.INFIRMARY_LOGS, dinars = Balance.INFIRMARY_PRICE, building = BuildingType.INFIRMARY),
    TOWNHALL("Opština", Balance.TOWNHALL_LOGS, dinars = Balance.TOWNHALL_PRICE, bricks = Balance.TOWNHALL_BRICKS,
        building = BuildingType.TOWNHALL),
    WELL("Bunar", Balance.WELL_LOGS, dinars = Balance.WELL_PRICE, building = BuildingType.WELL),
    SQUARE("Trg", Balance.SQUARE_LOGS, dinars = Balance.SQUARE_PRICE, bricks = Balance.SQUARE_BRICKS, building = BuildingType.SQUARE),
    MARKETPLACE("Pijaca", Balance.MARKETPLACE_LOGS, dinars = Balance.MARKETPLACE_PRICE, building = BuildingType.MARKETPLACE),
    PORT("Pristanište", Balance.PORT_LOGS, dinars = Balance.PORT_PRICE, building = BuildingType.PORT),
    /**
     * With zero logs, a field's ConstructionSite reports needsMoreLogs as false from the start,
     * and its cost is in dinars only.
     */
    FIELD("Njiva", 0, dinars = Balance.FIELD_PRICE),
    ;

    companion object {
        /**
         * Returns the project whose building matches. Each kind appears at most once, and kinds
         * with no project, such as CHOPPING_BLOCK, give null.
         */
        fun of(building: BuildingType) = entries.firstOrNull { it.building == building }
    }
}
