package com.evlevo.ourgame.world

/** Proverava da li je polje zauzeto (za proveru napredovanja sela). */
internal class CheckLevelUpOccupied(private val world: World) : (Int, Int) -> Boolean {

    /**
     * Coordinates are passed to isOccupiedTile in the same order.
     */
    override fun invoke(p1: Int, p2: Int) = world.isOccupiedTile(p1, p2)
}
