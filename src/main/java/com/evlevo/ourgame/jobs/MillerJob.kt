/*
 * Runs a miller as a small state machine stepped once per update. DECIDE picks the nearest mill
 * and walks there only if a full batch can be ground; otherwise the miller heads home and WAIT
 * retries later. On arrival the grain is taken from stock into batch, ground over a time scaled by
 * efficiency, then stored as the same amount of flour.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World
import kotlin.math.min

/**
 * Mlinar: u najbližem mlinu melje žito iz skladišta u jednaku količinu brašna,
 * dok ima žita i dok skladište brašna nije puno.
 */
class MillerJob : Job {

    override val name = "Mlinar"

    private enum class State { DECIDE, WALK_TO_MILL, GRIND, WAIT }

    private var state = State.DECIDE
    private var timer = 0f
    private var batch = 0 // žito u vreći dok traje mljevenje

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.DECIDE -> {
                // Squared distance ranks mills without a square root; on a tie the earliest
                // building in the list wins.
                val mill = world.buildings
                    .filter { it.type == BuildingType.MILL }
                    .minByOrNull {
                        (it.tileX - villager.tileX) * (it.tileX - villager.tileX) +
                            (it.tileY - villager.tileY) * (it.tileY - villager.tileY)
                    }
                // Path stays null when there is no mill, no work, or no route, and all three cases
                // fall back home.
                val path = if (mill != null && hasWork(world)) {
                    world.pathTo(villager, mill.tileX, mill.tileY)
                } else null

                if (path == null) {
                    world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                        ?.let { villager.setPath(it) }
                    waitAWhile(); return
                }
                villager.setPath(path)
                state = State.WALK_TO_MILL
            }

            State.WALK_TO_MILL -> if (villager.walk(map, dt)) {
                // Rechecked on arrival because grain or flour storage may have changed during the
                // walk.
                if (hasWork(world)) {
                    // hasWork guarantees grain >= GRAIN_PER_BATCH, so this is always a full batch,
                    // taken out at once so no other miller can use it.
                    batch = min(GRAIN_PER_BATCH, world.resources.grain)
                    world.resources.grain -= batch
                    timer = 0f
                    state = State.GRIND
                } else {
                    waitAWhile()
                }
            }

            State.GRIND -> {
                // With efficiency 0.5, grinding takes twice GRIND_TIME.
                timer += villager.efficiency * dt
                villager.workProgress = timer / GRIND_TIME
                if (timer >= GRIND_TIME) {
                    villager.workProgress = null
                    world.store(Stock.FLOUR, batch)
                    // Cleared so release does not hand back grain that has already become flour.
                    batch = 0
                    state = State.DECIDE
                }
            }

            State.WAIT -> {
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) state = State.DECIDE
            }
        }
    }

    // Melje dok ima žita za cijelu vreću i dok skladište brašna nije puno.
    private fun hasWork(world: World): Boolean =
        world.resources.grain >= GRAIN_PER_BATCH && !world.isFull(Stock.FLOUR)

    /** Uzeto, a nesamljeveno žito vraća u skladište. */
    override fun release(world: World) {
        if (batch > 0) world.resources.grain += batch
        batch = 0
    }

    private fun waitAWhile() { timer = Balance.IDLE_RETRY_TIME; state = State.WAIT }

    private companion object {
        const val GRAIN_PER_BATCH = Balance.MILL_BATCH
        const val GRIND_TIME = Balance.GRIND_TIME
    }
}
