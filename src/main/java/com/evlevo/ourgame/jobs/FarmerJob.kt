/*
 * Runs one farmer villager as a state machine advanced by repeated update calls: DECIDE picks a
 * tile, the villager walks there, then sows or harvests on a timed task, and crops are carried to
 * a drop-off and stored. The chosen tile index is held in spot and added to world.reservedTiles,
 * which both searches here exclude, until releaseSpot removes it. With nothing to do, waitAWhile
 * parks the job in WAIT for Balance.IDLE_RETRY_TIME before deciding again.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.Crop
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/**
 * Ratar bere zrele parcele i sije prazna polja; urod nosi u skladište.
 */
class FarmerJob : Job {

    override val name = "Ratar"

    private enum class State { DECIDE, WALK_TO_TILE, SOW, HARVEST, WALK_HOME, WAIT }

    private var state = State.DECIDE
    private var timer = 0f

    // Rezervirana parcela (indeks pločice), -1 ako je nema.
    private var spot = -1
    /**
     * Set in DECIDE so WALK_TO_TILE knows whether the tile came from the ripe-crop search (go to
     * HARVEST) or from the empty-field search (go to SOW).
     */
    private var harvesting = false

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.DECIDE -> {
                // Teret koji nije usjev se odbacuje.
                val carry = Crop.ofCargo(villager.cargo)
                // Only crop cargo counts as carried; any other cargo is dropped right away, so
                // both searches treat the villager as empty-handed.
                val carried = if (carry != null) villager.cargoAmount else 0
                if (carry == null && villager.cargo != null) villager.dropCargo()

                // Urod stane u torbu, ili je torba prazna.
                fun fits(crop: Crop) =
                    world.yieldOf(crop) + carried <= world.farmerCarry || carried == 0

                // Looks for the nearest ripe, unreserved field whose crop matches what is already
                // carried and whose yield fits the bag. With farmerCarry 10 and 6 carried, a yield
                // of 5 gives 11 and the tile is skipped, while with nothing carried any yield
                // passes.
                var path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                    val i = map.index(x, y)
                    map.get(x, y) == TileType.FIELD &&
                        world.isRipe(i) &&
                        i !in world.reservedTiles &&
                        (carry == null || world.cropAt(i) == carry) &&
                        fits(world.cropAt(i))
                }
                // Nema zrele parcele, a nosi urod: nosi ga u skladište.
                if (path == null && carried > 0) {
                    goHome(villager, world)
                    return
                }
                harvesting = path != null

                // Nema što brati: traži prazno polje za sjetvu.
                if (path == null) {
                    path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                        val i = map.index(x, y)
                        map.get(x, y) == TileType.FIELD &&
                            i !in world.crops && i !in world.reservedTiles &&
                            world.canSowAt(x, y)
                    }
                }
                if (path == null) {
                    // Nema posla: vrati se kući i pričekaj.
                    val home = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                    if (home != null) villager.setPath(home)
                    waitAWhile()
                    return
                }

                // An empty path means the villager already stands on a matching tile; the tile is
                // reserved before walking so searches that exclude reservedTiles skip it
                // meanwhile.
                spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY) else path.last()
                world.reservedTiles.add(spot)
                villager.setPath(path)
                state = State.WALK_TO_TILE
            }

            State.WALK_TO_TILE -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    state = if (harvesting) State.HARVEST else State.SOW
                }
            }

            State.SOW -> {
                val needed = Balance.SOW_TIME
                // Progress grows with efficiency, so with needed 4 and efficiency 0.5 the task
                // takes 8 units of accumulated dt; workProgress rises from 0 toward 1 and is
                // cleared to null when done.
                timer += villager.efficiency * dt
                villager.workProgress = timer / needed
                if (timer >= needed) {
                    villager.workProgress = null
                    val x = map.xOf(spot); val y = map.yOf(spot)
                    // The tile is rechecked because it may have changed during the walk and the
                    // work; the spot is released whether or not sowing happened.
                    if (map.get(x, y) == TileType.FIELD && spot !in world.crops &&
                        world.canSowAt(x, y)) world.sow(spot)
                    releaseSpot(world)
                    state = State.DECIDE
                }
            }

            State.HARVEST -> {
                val needed = Balance.HARVEST_TIME
                timer += villager.efficiency * dt
                villager.workProgress = timer / needed
                if (timer >= needed) {
                    villager.workProgress = null
                    // Isti usjev se zbraja s onim što već nosi.
                    val had = world.harvestTile(spot)
                    if (had != null) {
                        // With 3 of the same crop held and a yield of 4, carry is given 7;
                        // otherwise the amount is the yield alone.
                        val amount = if (villager.cargo == had.cargo) villager.cargoAmount else 0
                        villager.carry(had.cargo, world.yieldOf(had) + amount)
                    }
                    // Obrana parcela se odmah ponovno sije ako je moguće.
                    val x = map.xOf(spot); val y = map.yOf(spot)
                    // Going straight to SOW keeps spot reserved across both tasks; the SOW branch
                    // rechecks the tile and releases it afterwards.
                    if (map.get(x, y) == TileType.FIELD && world.canSowAt(x, y)) {
                        timer = 0f
                        state = State.SOW
                        return
                    }
                    releaseSpot(world)
                    state = State.DECIDE
                }
            }

            State.WALK_HOME -> {
                if (villager.walk(map, dt)) {
                    // Only cargo that maps to a Crop is stored, into that crop's stock; the cargo
                    // is dropped either way.
                    Crop.ofCargo(villager.cargo)?.let { world.store(it.stock, villager.cargoAmount) }
                    villager.dropCargo()
                    state = State.DECIDE
                }
            }

            State.WAIT -> {
                villager.walk(map, dt) // keep following the current path while waiting
                timer -= dt
                if (timer <= 0f) state = State.DECIDE
            }
        }
    }

    private fun goHome(villager: Villager, world: World) {
        val path = world.pathToDropOff(villager)
        if (path == null) waitAWhile() else { villager.setPath(path); state = State.WALK_HOME }
    }

    /**
     * Frees the reserved tile through the same releaseSpot used when a task finishes normally.
     */
    override fun release(world: World) = releaseSpot(world)

    private fun releaseSpot(world: World) {
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    private fun waitAWhile() {
        timer = Balance.IDLE_RETRY_TIME
        state = State.WAIT
    }
}
