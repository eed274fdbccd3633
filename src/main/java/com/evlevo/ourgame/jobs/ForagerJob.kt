/*
 * Runs one forager villager: in seasons whose hasMushrooms flag is set, it walks to the nearest
 * unreserved forest tile, picks for Balance.FORAGE_TIME scaled by efficiency, and carries
 * world.mushroomsPerPick mushrooms to the drop-off as food. In other seasons it heads home and
 * waits, checking again after each Balance.IDLE_RETRY_TIME. The forest tile stays in
 * world.reservedTiles from its choice until picking ends.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/** Berač skuplja gljive u šumi u godišnjem dobu kad ih ima. */
class ForagerJob : Job {

    override val name = "Berač"

    private enum class State { DECIDE, WALK_TO_FOREST, PICK, WALK_HOME_WITH_FOOD, WAIT }

    private var state = State.DECIDE
    private var timer = 0f
    private var spot = -1

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.DECIDE -> {
                // The season is checked on every decision, so a forager resumes by itself once the
                // season changes.
                if (!world.calendar.season.hasMushrooms) { goHomeAndWait(villager, world); return }
                val path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                    map.get(x, y) == TileType.FOREST && map.index(x, y) !in world.reservedTiles
                }
                if (path == null) { waitAWhile(); return }
                // An empty path means the villager already stands on a forest tile, which then
                // becomes the spot.
                spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY)
                       else path.last()
                world.reservedTiles.add(spot)
                villager.setPath(path)
                state = State.WALK_TO_FOREST
            }
            State.WALK_TO_FOREST -> {
                if (villager.walk(map, dt)) { timer = 0f; state = State.PICK }
            }
            State.PICK -> {
                val needed = Balance.FORAGE_TIME
                timer += villager.efficiency * dt
                villager.workProgress = timer / needed
                if (timer >= needed) {
                    villager.workProgress = null
                    // The tile is freed before the carry, so it is not held while the mushrooms
                    // travel or while a drop-off path is retried.
                    releaseSpot(world)
                    villager.carry(Cargo.MUSHROOMS, world.mushroomsPerPick)
                    carryHome(villager, world)
                }
            }
            State.WALK_HOME_WITH_FOOD -> {
                if (villager.walk(map, dt)) {
                    world.store(Stock.FOOD, villager.cargoAmount)
                    villager.dropCargo()
                    state = State.DECIDE
                }
            }
            State.WAIT -> {
                // Walking continues during the wait, so a path home set by goHomeAndWait is still
                // followed.
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0) {
                    // Ako put do skladišta nije nađen, gljive su još kod njega.
                    if (villager.cargo == Cargo.MUSHROOMS) carryHome(villager, world)
                    else state = State.DECIDE
                }
            }
        }
    }

    private fun carryHome(villager: Villager, world: World) {
        val path = world.pathToDropOff(villager)
        // If no drop-off path exists, the mushrooms stay with the villager and WAIT calls this
        // method again once its timer runs out.
        if (path == null) waitAWhile() else { villager.setPath(path); state = State.WALK_HOME_WITH_FOOD }
    }

    private fun goHomeAndWait(villager: Villager, world: World) {
        val home = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
        if (home != null) villager.setPath(home)
        waitAWhile()
    }

    override fun release(world: World) = releaseSpot(world)

    private fun releaseSpot(world: World) {
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    private fun waitAWhile() { timer = Balance.IDLE_RETRY_TIME; state = State.WAIT }
}
