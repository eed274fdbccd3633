/*
 * Runs one villager's woodcutting as a state machine: each frame update dispatches on state,
 * walking states advance through villager.walk and move on once it returns true, and the work
 * states add efficiency-scaled time to timer. A forest tile is held in world.reservedTiles from
 * the moment it is picked until it is felled, so other woodcutters searching for trees skip it. A
 * construction site's incoming count is raised while a log is carried towards it. release undoes
 * both, so it has to be called when the job is taken away mid-cycle. When no path is found, the
 * job drops into IDLE and retries after a delay.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.GameSound
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/** The woodcutter cycle: find a tree → chop → carry the log to a construction site, the river or a chopping block, where it gets split into firewood */
class WoodcutterJob : Job {

    override val name = "Drvosječa"

    private enum class State {
        FIND_TREE, WALK_TO_TREE, CHOP, CARRY_LOG, WALK_TO_SITE, WALK_TO_RIVER, WALK_TO_BLOCK, SPLIT, WALK_TO_PILE, IDLE
    }

    /** Construction site this woodcutter is currently walking towards with a log. */
    private var site: ConstructionSite? = null

    private var state = State.FIND_TREE
    /**
     * Tile index in map.index form, or -1 when no tile is reserved, so releaseTree is a no-op if
     * called twice.
     */
    private var tree = -1             // reserved forest tile
    /**
     * Shared by three states: chopping progress, splitting progress, and the countdown while IDLE.
     */
    private var timer = 0f

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        // Slower villagers take proportionally longer: efficiency 0.5 and dt 0.1 give 0.05 seconds
        // of chopping or splitting per frame.
        val work = villager.efficiency * dt

        when (state) {
            // if there are no carters and a pile exists -> take 1. Otherwise take one forest tile, chop.
            State.FIND_TREE -> {
                // Taking a pile log is only worth it when nobody else hauls piles; logPiles is
                // keyed by tile index.
                if (!world.hasCarters && world.logPiles.isNotEmpty()) {
                    val fromPile = world.pathFinder.findNearest(villager.tileX, villager.tileY) { tx, ty ->
                        world.logPiles.containsKey(map.index(tx, ty))
                    }
                    if (fromPile != null) {
                        villager.path = fromPile
                        state = State.WALK_TO_PILE
                        return
                    }
                }
                val path = world.pathFinder.findNearest(villager.tileX, villager.tileY) { tx, ty ->
                    map[tx, ty] == TileType.FOREST && map.index(tx, ty) !in world.reservedTiles
                }
                if (path == null) { idle(); return }
                // An empty path means the villager already stands on a free forest tile, so that
                // tile becomes the tree; otherwise the path ends on it.
                tree = if (path.isEmpty())
                    map.index(villager.tileX, villager.tileY) else path.last()
                // Reserving before walking makes the search predicate above exclude this tile for
                // every other woodcutter on later frames.
                world.reservedTiles.add(tree)
                villager.path = path
                state = State.WALK_TO_TREE
            }
            State.WALK_TO_PILE -> {
                if (villager.walk(map, dt)) {
                    val taken = world.takeFromPile(map.index(villager.tileX, villager.tileY), 1)
                    // Another villager may have emptied the pile during the walk, in which case
                    // the search starts over.
                    if (taken == 1) {
                        villager.carry(Cargo.LOG, 1)
                        state = State.CARRY_LOG
                    } else state = State.FIND_TREE
                }
            }
            State.WALK_TO_TREE -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    state = State.CHOP
                }
            }
            State.CHOP -> {
                // The sound check needs the timer value before and after this frame's work, so it
                // runs before the increment.
                axeSound(villager, world, timer, timer + work)
                timer += work
                villager.workProgress = timer / world.chopTime
                if (timer >= world.chopTime) {
                    // the tree is felled -> one log
                    map[map.xOf(tree), map.yOf(tree)] = TileType.MEADOW
                    world.cutTiles.add(tree)
                    releaseTree(world)
                    villager.workProgress = null
                    // dropLogOnPile may refuse, for example when no pile can take it here, and
                    // then the woodcutter carries the log himself.
                    if (world.hasCarters && world.dropLogOnPile(villager.tileX, villager.tileY)) {
                        // log on the pile at feet — another man's job now
                        state = State.FIND_TREE
                    } else {
                        villager.carry(Cargo.LOG, 1)
                        state = State.CARRY_LOG
                    }
                }
            }
            State.CARRY_LOG -> {
                // A construction site needing logs comes first, then the river (unless firewood
                // is urgently needed), otherwise the log goes to the chopping block.
                val demand = world.siteNeedingLogs(villager)
                if (demand != null) {
                    // construction: we carry directly to the site (we bypass the stock)
                    val path = world.pathTo(villager, demand.tileX, demand.tileY)
                    // idle keeps the LOG cargo, so IDLE later returns to CARRY_LOG rather than
                    // chopping a new tree.
                    if (path == null) { idle(); return }
                    // Counts this log as en route; if the job is released before delivery, release
                    // decrements it again.
                    demand.incoming++
                    site = demand
                    villager.path = path
                    state = State.WALK_TO_SITE
                } else if (world.logsToRiver && !world.firewoodEmergency) {
                    val dock = world.pathFinder.findNearest(villager.tileX, villager.tileY) { tx, ty ->
                        map.isRiverBank(tx, ty)
                    }
                    if (dock == null) { idle(); return }
                    villager.path = dock
                    state = State.WALK_TO_RIVER
                } else {
                    val block = world.pathToChoppingPlace(villager)
                    if (block == null) { idle(); return }
                    villager.path = block
                    state = State.WALK_TO_BLOCK
                }
            }
            State.WALK_TO_RIVER -> {
                if (villager.walk(map, dt)) {
                    val water = map.riverNeighbor(villager.tileX, villager.tileY)
                    if (water != null) {
                        // The log leaves the villager only after a water tile next to the bank is
                        // confirmed.
                        world.throwLogIntoRiver(water)
                        villager.dropCargo()
                        state = State.FIND_TREE
                    } else {
                        // no water next to us — decide again where the log goes
                        state = State.CARRY_LOG
                    }
                }
            }
            State.WALK_TO_SITE -> {
                if (villager.walk(map, dt)) {
                    site?.let { world.deliverLogToSite(it) }
                    // Cleared after delivery so a later release does not decrement incoming for a
                    // log already delivered.
                    site = null
                    villager.dropCargo()
                    state = State.FIND_TREE
                }
            }
            State.WALK_TO_BLOCK -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    state = State.SPLIT
                }
            }
            State.SPLIT -> {
                axeSound(villager, world, timer, timer + work)
                timer += work
                villager.workProgress = timer / Balance.SPLIT_TIME
                if (timer >= Balance.SPLIT_TIME) {
                    world.store(Stock.FIREWOOD, Balance.FIREWOOD_PER_LOG)   // a log splits to 3 pieces of firewood
                    villager.workProgress = null
                    villager.dropCargo()
                    state = State.FIND_TREE
                }
            }
            State.IDLE -> {
                timer -= dt
                // Counts down by raw dt, not by efficiency, so the retry delay is the same for
                // every villager.
                if (timer <= 0f) state = if (villager.cargo == Cargo.LOG) State.CARRY_LOG else State.FIND_TREE
            }
        }
    }

    override fun release(world: World) {
        releaseTree(world)
        // Only non-null while a log is on its way to a site, undoing the increment made in
        // CARRY_LOG.
        site?.let { it.incoming-- }
        site = null
    }

    private fun releaseTree(world: World) {
        if (tree >= 0) world.reservedTiles.remove(tree)
        tree = -1
    }

    private fun axeSound(villager: Villager, world: World, before: Float, after: Float) {
        // Plays a hit only when the work time crosses a multiple of the interval: before 0.7,
        // after 0.9 gives 0 versus 1, so one sound. Several crossings in one frame still give a
        // single sound.
        val step = (after / AXE_HIT_INTERVAL).toInt() > (before / AXE_HIT_INTERVAL).toInt()
        if (step) world.onSound(GameSound.CHOP, villager.x, villager.y)
    }

    private fun idle() {
        timer = Balance.IDLE_RETRY_TIME
        state = State.IDLE
    }

    private companion object {
        /** Seconds between successive axe hits. */
        const val AXE_HIT_INTERVAL = 0.8f
    }
}
