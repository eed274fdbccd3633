/*
 * Runs one fisher villager as a loop: find the nearest unreserved river-bank tile, walk there,
 * fish for Balance.FISH_TIME scaled by efficiency, then carry world.fishPerCatch fish to the
 * drop-off and store them as food. The bank tile sits in world.reservedTiles while walking and
 * fishing, and is freed as soon as the catch is taken. A failed search or drop-off path parks the
 * job in IDLE for Balance.IDLE_RETRY_TIME.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/**
 * Ribar lovi ribu s obale rijeke i nosi ulov u skladište.
 */
class FisherJob : Job {

    override val name = "Ribar"

    private enum class State { FIND_SPOT, WALK_TO_SPOT, FISH, WALK_HOME, IDLE }

    private var state = State.FIND_SPOT
    private var timer = 0f
    private var spot = -1

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.FIND_SPOT -> {
                val path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                    map.isRiverBank(x, y) && map.index(x, y) !in world.reservedTiles
                }
                if (path == null) { idle(); return }
                // An empty path means the villager is already on a bank tile, so that tile becomes
                // the reserved spot.
                spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY)
                       else path.last()
                world.reservedTiles.add(spot)
                villager.setPath(path)
                state = State.WALK_TO_SPOT
            }
            State.WALK_TO_SPOT -> {
                if (villager.walk(map, dt)) { timer = 0f; state = State.FISH }
            }
            State.FISH -> {
                val needed = Balance.FISH_TIME
                timer += villager.efficiency * dt
                villager.workProgress = timer / needed
                if (timer >= needed) {
                    villager.workProgress = null
                    villager.carry(Cargo.FISH, world.fishPerCatch)
                    // The spot is freed before the trip home, so the bank can be chosen by another
                    // search while the fish are carried.
                    releaseSpot(world)
                    goHome(villager, world)
                }
            }
            State.WALK_HOME -> {
                if (villager.walk(map, dt)) {
                    // Whatever store returns is added to fishThisSeason, and only then is the
                    // cargo cleared.
                    world.fishThisSeason += world.store(Stock.FOOD, villager.cargoAmount)
                    villager.dropCargo()
                    state = State.FIND_SPOT
                }
            }
            State.IDLE -> {
                timer -= dt
                if (timer <= 0) {
                    // Cargo left over after a failed drop-off path is retried first; only an
                    // empty-handed fisher looks for a new spot.
                    if (villager.cargo != null) goHome(villager, world) else state = State.FIND_SPOT
                }
            }
        }
    }

    private fun goHome(villager: Villager, world: World) {
        val path = world.pathToDropOff(villager)
        if (path == null) idle() else { villager.setPath(path); state = State.WALK_HOME }
    }

    override fun release(world: World) = releaseSpot(world)

    private fun releaseSpot(world: World) {
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    private fun idle() { timer = Balance.IDLE_RETRY_TIME; state = State.IDLE }
}
