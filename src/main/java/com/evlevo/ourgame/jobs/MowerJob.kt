/*
 * Drives a villager through a mowing loop as a state machine that update advances once per tick.
 * DECIDE first hauls any hay already carried, then reserves a meadow through Mowing, and otherwise
 * heads home to wait. MOW counts down time scaled by efficiency, adds one batch of hay and chains
 * on to another meadow while carrying capacity allows; otherwise WALK_BACK delivers the load to
 * the hayloft. The meadow reservation held in Mowing is dropped after each mow and in release.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/** Kosač — kosi livade i vozi sijeno u skladište. */
class MowerJob : Job {

    override val name = "Kosač"

    /**
     * Every branch of update sets this again, so DECIDE is re-entered after each delivery or wait.
     */
    private var state = State.DECIDE
    private var timer = 0f

    private val mowing = Mowing()

    private enum class State { DECIDE, WALK_TO_MEADOW, MOW, WALK_BACK, WAIT }

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {

            State.DECIDE -> {
                // Hay still held, for example after a failed hayloft path, is delivered before any
                // new mowing starts.
                if (villager.cargo == Cargo.HAY &&
                    villager.cargoAmount > 0) {
                    goBack(villager, world)
                    return
                }
                // Any other cargo is discarded, so the hay added in MOW starts from zero.
                villager.dropCargo()
                if (world.needsHay && mowing.findMeadow(villager, world)) {
                    state = State.WALK_TO_MEADOW
                    return
                }
                // A null path leaves the previous path in place; WAIT keeps walking whatever path
                // is set.
                world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                    ?.let { villager.setPath(it) }
                waitAWhile()
            }

            State.WALK_TO_MEADOW -> if (villager.walk(map, dt)) {
                timer = 0f; state = State.MOW
            }

            State.MOW -> {
                // Efficiency scales the elapsed time, so at efficiency 0.5 a mow takes twice
                // MOW_TIME seconds.
                timer += dt * villager.efficiency
                villager.workProgress = timer / MOW_TIME
                if (timer >= MOW_TIME) {
                    villager.workProgress = null
                    // Freeing the reservation before the next findMeadow keeps only one tile
                    // reserved per mower.
                    mowing.release(world)
                    val have = if (villager.cargo == Cargo.HAY)
                        villager.cargoAmount else 0
                    villager.carry(Cargo.HAY, have + HAY_PER_TRIP)
                    // This checks for room for one more full batch: with a carry limit of 6 and 2
                    // per mow, 4 + 2 ≤ 6 allows a third trip, while 6 + 2 > 6 sends the mower
                    // back.
                    if (villager.cargoAmount + HAY_PER_TRIP <= Balance.MOWER_CARRY &&
                        world.needsHay && mowing.findMeadow(villager, world)) {
                        state = State.WALK_TO_MEADOW
                    } else {
                        goBack(villager, world)
                    }
                }
            }

            State.WALK_BACK -> if (villager.walk(map, dt)) {
                // The whole carried amount is stored in one call, then the cargo is cleared.
                world.store(Stock.HAY, villager.cargoAmount)
                villager.dropCargo()
                state = State.DECIDE
            }

            State.WAIT -> {
                // While counting down, the villager keeps walking the home path set in DECIDE.
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) state = State.DECIDE
            }
        }
    }

    private fun goBack(villager: Villager, world: World) {
        val path = world.pathToHayloft(villager)
        // Without a route the hay stays carried, and the next DECIDE tries goBack again.
        if (path == null) waitAWhile() else {
            villager.setPath(path); state = State.WALK_BACK
        }
    }

    /**
     * This frees any meadow tile this job still has reserved.
     */
    override fun release(world: World) {
        mowing.release(world)
    }

    private fun waitAWhile() { timer = Balance.IDLE_RETRY_TIME; state = State.WAIT }

    companion object {
        private const val MOW_TIME    = Balance.MOW_TIME  // # sekundi košnje
        private const val HAY_PER_TRIP = Balance.HAY_PER_MOW  // # trave u stogu po košnji
    }
}
