/*
 * Runs one villager through a brickmaking cycle as a per-frame state machine: find and reserve
 * free clay, walk there and dig it, carry the clay to the closest kiln, then spend firewood to
 * bake bricks into world stock. The state, the reserved tile and one timer persist between update
 * calls; the timer counts up while digging or baking and down while waiting. Every dead end (no
 * clay, no kiln, no path, no firewood) falls into WAIT, which picks the retry from the cargo held
 * and the tile stood on.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Skill
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/**
 * Brickmaker: walk to a clay tile, dig, carry the clay to the nearest kiln and
 * bake it with firewood into bricks. Every bake is counted on the villager.
 */
class BrickmakerJob : Job {
    private enum class State { FIND_CLAY, WALK_TO_CLAY, DIG, CARRY, WALK_TO_KILN, BAKE, WAIT }

    override val name = "Ciglar"
    private var state = State.FIND_CLAY
    /**
     * Index of the reserved clay tile, or -1 when nothing is reserved; releaseSpot relies on that
     * sentinel.
     */
    private var spot = -1
    private var timer = 0f

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.FIND_CLAY -> {
                // Clay is only sought once some kiln exists, so none is dug with nowhere to bake
                // it.
                if (world.buildings.any { it.type == BuildingType.KILN }) {
                    val path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { x, y ->
                        map.get(x, y) == TileType.CLAY && !world.reservedTiles.contains(map.index(x, y))
                    }
                    if (path == null) {
                        timer = Balance.IDLE_RETRY_TIME
                        state = State.WAIT
                        return
                    }
                    // An empty path means the villager already stands on matching clay, so its own
                    // tile is reserved; otherwise the path's last node is the target.
                    spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY) else path.last()
                    // The search predicate skips reserved indices, so this keeps other brickmakers
                    // off the same tile.
                    world.reservedTiles.add(spot)
                    villager.path = path
                    state = State.WALK_TO_CLAY
                } else {
                    // No kiln yet: head home and wait.
                    val path = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                        ?: run {
                            timer = Balance.IDLE_RETRY_TIME
                            state = State.WAIT
                            return
                        }
                    villager.path = path
                    // Even with a path home the job enters WAIT, walking home while the retry
                    // timer runs.
                    timer = Balance.IDLE_RETRY_TIME
                    state = State.WAIT
                }
            }
            State.WAIT -> {
                // Keep walking down the current path before retrying.
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) {
                    // Expiry decides from cargo: without clay the search restarts; with clay on a
                    // kiln tile baking is retried (the short-firewood case); with clay elsewhere
                    // the kiln trip is re-planned.
                    state = when {
                        villager.cargo != Cargo.CLAY -> State.FIND_CLAY
                        world.buildings.any { it.type == BuildingType.KILN && it.tileX == villager.tileX && it.tileY == villager.tileY } -> {
                            startBaking(villager, world)
                            return
                        }
                        else -> State.CARRY
                    }
                }
            }
            State.WALK_TO_CLAY -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    state = State.DIG
                }
            }
            State.DIG -> {
                // Efficiency scales the rate: at 0.5, after DIG_TIME/2 seconds the timer is
                // DIG_TIME/4 and workProgress reads 0.25.
                timer += dt * villager.efficiency
                villager.workProgress = timer / DIG_TIME
                if (timer >= DIG_TIME) {
                    villager.workProgress = null
                    // The reservation is freed as soon as the tile is dug, before the clay is
                    // carried.
                    releaseSpot(world)
                    villager.carry(Cargo.CLAY, 1)
                    state = State.CARRY
                }
            }
            State.CARRY -> {
                // Nearest means squared straight-line distance, not path length; if that kiln is
                // unreachable no other is tried, and WAIT returns here since clay is still held.
                val kiln = world.buildings.filter { it.type == BuildingType.KILN }
                    .minByOrNull { (it.tileX - villager.tileX).sq() + (it.tileY - villager.tileY).sq() }
                val path = kiln?.let { world.pathTo(villager, it.tileX, it.tileY) }
                if (path == null) {
                    timer = Balance.IDLE_RETRY_TIME
                    state = State.WAIT
                    return
                }
                villager.path = path
                state = State.WALK_TO_KILN
            }
            State.WALK_TO_KILN -> {
                if (villager.walk(map, dt)) startBaking(villager, world)
            }
            State.BAKE -> {
                timer += dt * villager.efficiency
                villager.workProgress = timer / BAKE_TIME
                if (timer >= BAKE_TIME) {
                    villager.workProgress = null
                    finishBake(villager, world)
                    state = State.FIND_CLAY
                }
            }
        }
    }

    private fun startBaking(villager: Villager, world: World) {
        // Firewood is checked and spent before the clay is dropped, so when short the villager
        // keeps the clay for a later retry.
        if (world.resources.firewood >= Balance.FIREWOOD_PER_BAKE) {
            world.resources.firewood -= Balance.FIREWOOD_PER_BAKE
            villager.dropCargo()
            timer = 0f
            state = State.BAKE
        } else {
            timer = Balance.IDLE_RETRY_TIME
            state = State.WAIT
        }
    }

    private fun finishBake(villager: Villager, world: World) {
        val skill = villager.brickSkill
        // Skill is read before the bake counter rises, so yield and failure use the old level and
        // the later comparison catches a change caused by this bake.
        val failed = skill == Skill.APPRENTICE && world.random.nextFloat() < Balance.APPRENTICE_FAIL_CHANCE
        if (!failed) {
            val kiln = world.buildingAt(villager.tileX, villager.tileY)?.takeIf { it.type == BuildingType.KILN }
            // No kiln under the villager counts as level 1, giving no bonus.
            val bonus = if ((kiln?.level ?: 1) >= 2) Balance.KILN_UP_BONUS else 0
            val bricks = when (skill) {
                Skill.APPRENTICE -> Balance.APPRENTICE_BRICKS
                Skill.JOURNEYMAN -> Balance.JOURNEYMAN_BRICKS
                Skill.MASTER -> Balance.MASTER_BRICKS
            } + bonus
            world.store(Stock.BRICKS, bricks)
        }
        // Every bake counts, failed or not.
        villager.brickBakes += if (villager.educated) 2 else 1
        val now = villager.brickSkill
        if (now != skill) {
            world.onMessage("${villager.name} je sad ${villager.byGender(now.male, now.female)} ciglar: više cigli po pečenju!")
        }
    }

    override fun release(world: World) = releaseSpot(world)

    private fun releaseSpot(world: World) {
        // Resetting to -1 makes a second call, after digging and again from release, do nothing.
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    private fun Int.sq() = this * this

    companion object {
        private const val DIG_TIME = Balance.DIG_TIME
        private const val BAKE_TIME = Balance.BAKE_TIME
    }
}
