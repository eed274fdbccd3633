/*
 * Finds the nearest meadow tile that is free to mow, reserves its map index in world.reservedTiles
 * and gives the villager the path to it. release undoes that reservation, and spot remembers the
 * one tile held.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.Season
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/**
 * Pronalazi i rezervira najbližu slobodnu livadu za košnju.
 */
class Mowing {

    /**
     * A value of -1 means no tile is reserved.
     */
    private var spot = -1

    fun findMeadow(villager: Villager, world: World): Boolean {
        // In winter the search is skipped and spot is left unchanged.
        if (world.calendar.season == Season.WINTER) return false
        val map = world.map
        // The tile must be a meadow, unreserved, buildable and not pasture.
        val path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
            val i = map.index(x, y)
            map[x, y] == TileType.MEADOW &&
                    i !in world.reservedTiles &&
                    world.canBuildAt(x, y) &&
                    !world.isPasture(i)
        } ?: return false
        // An empty path means the villager already stands on the meadow, so its own tile index is
        // reserved.
        spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY) else path.last()
        world.reservedTiles.add(spot)
        villager.setPath(path)
        return true
    }

    fun release(world: World) {
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }
}
