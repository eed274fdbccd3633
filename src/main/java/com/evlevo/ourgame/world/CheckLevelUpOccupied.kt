package com.evlevo.ourgame.world

/** Proverava da li je polje zauzeto (za proveru napredovanja sela). */
internal class CheckLevelUpOccupied(private val world: World) : (Int, Int) -> Boolean {

    /**
     * Coordinates are passed to isOccupiedTile in the same order.
     */
    override fun invoke(x: Int, y: Int) = world.isOccupiedTile(x, y)
}
