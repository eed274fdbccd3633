/*
 * Runs one forester villager: it picks the nearest unreserved tile, preferring world.isReplantSpot
 * tiles over any world.isPlantable tile, walks there, works for Balance.PLANT_TIME scaled by
 * efficiency and then plants a sapling. The season's hasMushrooms flag gates all work; when it is
 * false the villager heads home and waits. The chosen tile stays in world.reservedTiles until
 * planting finishes or release is called.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/** Šumar sadi mladice na mjestima pogodnim za sadnju. */
class ForesterJob : Job {

    override val name = "Šumar"

    private enum class State { FIND_SPOT, WALK_TO_SPOT, PLANT, WAIT }

    private var state = State.FIND_SPOT
    private var timer = 0f
    private var spot = -1

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.FIND_SPOT -> {
                if (!world.calendar.season.hasMushrooms) {
                    val home = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                    if (home != null) villager.setPath(home)
                    waitAWhile()
                    return
                }
                // Prvo mjesta za ponovnu sadnju, zatim bilo koja pločica pogodna za sadnju.
                var path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                    world.isReplantSpot(x, y) && map.index(x, y) !in world.reservedTiles
                }
                // The second search runs only when no replant spot is found, so a nearer plain
                // plantable tile never wins over a farther replant spot.
                if (path == null) {
                    path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                        world.isPlantable(x, y) && map.index(x, y) !in world.reservedTiles
                    }
                }
                if (path == null) { waitAWhile(); return }
                // An empty path means the villager's current tile already qualifies.
                spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY)
                       else path.last()
                world.reservedTiles.add(spot)
                villager.setPath(path)
                state = State.WALK_TO_SPOT
            }
            State.WALK_TO_SPOT -> {
                if (villager.walk(map, dt)) { timer = 0f; state = State.PLANT }
            }
            State.PLANT -> {
                val needed = Balance.PLANT_TIME
                timer += villager.efficiency * dt
                villager.workProgress = timer / needed
                if (timer >= needed) {
                    villager.workProgress = null
                    // Plantability is checked again at completion because the tile may have
                    // changed since it was chosen; the spot is released and a new search follows
                    // either way.
                    if (world.isPlantable(map.xOf(spot), map.yOf(spot))) world.plantSapling(spot)
                    releaseSpot(world)
                    state = State.FIND_SPOT
                }
            }
            State.WAIT -> {
                // Keeps following the path home while the countdown runs.
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) state = State.FIND_SPOT
            }
        }
    }

    override fun release(world: World) = releaseSpot(world)

    private fun releaseSpot(world: World) {
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    private fun waitAWhile() { timer = Balance.IDLE_RETRY_TIME; state = State.WAIT }
}
