package com.evlevo.ourgame.entities

/**
 * A project being built; logs are brought in until the required amount is reached.
 */
class ConstructionSite(
    val type: SiteType,
    val tileX: Int,
    val tileY: Int,
    val bridgeTiles: IntRange = IntRange.EMPTY,
) {
    var delivered: Int = 0

    /** Logs on their way, not yet delivered. */
    var incoming: Int = 0
    val required: Int = type.logs

    /**
     * Counting incoming logs stops further carriers being sent once enough are on the way.
     */
    val needsMoreLogs get() = delivered + incoming < required
    val progress get() = delivered.toFloat() / required
}
