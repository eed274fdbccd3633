/*
 * Runs a villager as a log carrier through a state machine that takes one step per update call. It
 * loads logs from the biggest free pile until it holds Balance.CART_LOGS or no free pile is left.
 * It then sends them to a construction site that still lacks logs; if none needs them, they go
 * into the river when world.logsToRiver is set, or to a chopping place where they become firewood.
 * Each pile tile it reserves in world.reservedTiles is freed when loading ends. The logs it books
 * in a site's incoming count stay there until delivered. release undoes both bookings and puts the
 * carried logs back on a pile.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World
import kotlin.math.abs

/**
 * Kočijaš. Vozi hlode s kupov na gradbišča. Če jih nobeno gradbišče ne potrebuje,
 * jih vrže v reko ali odpelje na sekališče, kjer jih razcepi v drva.
 * Naenkrat naloži največ 6 hlodov.
 */
class CarterJob : Job {

    override val name = "Kočijaš"

    private enum class State {
        FIND_PILE,
        WALK_TO_PILE,
        LOAD,
        DELIVER,
        WALK_TO_SITE,
        WALK_TO_RIVER,
        WALK_TO_BLOCK,
        UNLOAD,
        WAIT
    }

    /**
     * Every failed lookup goes through waitAWhile into WAIT. When the wait ends, WAIT goes back to
     * DELIVER if logs are carried, otherwise to FIND_PILE.
     */
    private var state = State.FIND_PILE
    private var timer = 0f

    /** Koliko hlodov vozi in na katero gradbišče jih namenja. */
    private var load = 0
    /**
     * These are refreshed at the start of every update, so release can drop the load on the tile
     * where the villager last stood.
     */
    private var lastX = 0
    private var lastY = 0
    /**
     * site and siteLogs hold the booking made in DELIVER. The siteLogs count was added to
     * site.incoming, so it must later be handed over in WALK_TO_SITE or taken back in release.
     */
    private var site: ConstructionSite? = null
    private var siteLogs = 0

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        villager.speedBonus = Balance.CART_SPEED
        lastX = villager.tileX
        lastY = villager.tileY

        when (state) {
            State.FIND_PILE -> {
                // A full cart skips the search and goes straight to delivery.
                if (load >= Balance.CART_LOGS) {
                    state = State.DELIVER
                    return
                }
                // Reserved tiles are skipped, so two carriers never target the same pile. The
                // second comparator is the negative Manhattan distance. For example, two piles of
                // 4 logs at distances 3 and 7 compare as -3 against -7, so the nearer one wins.
                val pile = world.logPiles.entries
                    .filter { it.key !in world.reservedTiles }
                    // najprej največji kup, ob enaki velikosti najbližjega
                    .maxWithOrNull(compareBy({ it.value }, {
                        -(abs(map.xOf(it.key) - villager.tileX) + abs(map.yOf(it.key) - villager.tileY))
                    }))
                if (pile == null) {
                    // With no free pile, a part load is delivered rather than waiting.
                    if (load > 0) state = State.DELIVER else waitAWhile(villager, world)
                    return
                }
                val path = world.pathTo(villager, map.xOf(pile.key), map.yOf(pile.key))
                if (path == null) {
                    waitAWhile(villager, world)
                    return
                }
                // The pile is reserved before the walk starts. It stays reserved until LOAD
                // finishes or release runs.
                this.pile = pile.key
                world.reservedTiles.add(pile.key)
                villager.path = path
                state = State.WALK_TO_PILE
            }

            State.WALK_TO_PILE -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    state = State.LOAD
                }
            }

            State.LOAD -> {
                timer += dt * villager.efficiency
                villager.workProgress = timer / LOAD_TIME
                if (timer >= LOAD_TIME) {
                    villager.workProgress = null
                    // Only the remaining capacity is requested, and load grows by what
                    // takeFromPile returns. For example, with a capacity of 6 and 2 logs carried,
                    // it asks for 4.
                    load += world.takeFromPile(pile, Balance.CART_LOGS - load)
                    releasePile(world)
                    showLoad(villager)
                    // Collecting goes on only while there is room and some pile is unreserved. The
                    // pile just released counts too, so a pile with logs left can be chosen again.
                    state = if (load < Balance.CART_LOGS && world.logPiles.keys.any { it !in world.reservedTiles }) {
                        State.FIND_PILE
                    } else {
                        State.DELIVER
                    }
                }
            }

            State.DELIVER -> {
                if (load <= 0) {
                    state = State.FIND_PILE
                    return
                }
                val target = world.siteNeedingLogs(villager)
                if (target != null) {
                    val path = world.pathTo(villager, target.tileX, target.tileY)
                    if (path == null) {
                        waitAWhile(villager, world); return
                    }
                    // Only what the site still lacks after delivered and incoming logs is booked.
                    // For example, required 10, delivered 3, incoming 4 and load 6 give siteLogs =
                    // 3. The other 3 logs stay loaded and are handled by the next DELIVER.
                    siteLogs = minOf(load, target.required - target.delivered - target.incoming)
                    target.incoming += siteLogs
                    site = target
                    villager.path = path
                    state = State.WALK_TO_SITE
                    return
                }
                // The river is used only when no site needs logs and world.logsToRiver is set.
                // Otherwise the logs go to the chopping place.
                if (world.logsToRiver) {
                    val path = world.pathFinder
                        .findNearest(villager.tileX, villager.tileY, map::isRiverBank)
                    if (path == null) {
                        waitAWhile(villager, world); return
                    }
                    villager.path = path
                    state = State.WALK_TO_RIVER
                    return
                }
                val path = world.pathToChoppingPlace(villager)
                if (path == null) {
                    waitAWhile(villager, world); return
                }
                villager.path = path
                state = State.WALK_TO_BLOCK
            }

            State.WALK_TO_SITE -> {
                if (villager.walk(map, dt)) {
                    // deliverLogToSite is called once per booked log. The state then returns to
                    // DELIVER, which sends out any logs still carried.
                    site?.let { repeat(siteLogs) { _ -> world.deliverLogToSite(it) } }
                    load -= siteLogs
                    site = null
                    siteLogs = 0
                    showLoad(villager)
                    state = State.DELIVER
                }
            }

            State.WALK_TO_RIVER -> {
                if (villager.walk(map, dt)) {
                    // If no water is next to the arrival tile, DELIVER runs again and picks a
                    // destination anew.
                    val water = map.riverNeighbor(villager.tileX, villager.tileY)
                    if (water != null) {
                        repeat(load) { _ -> world.throwLogIntoRiver(water) }
                        load = 0
                        showLoad(villager)
                        state = State.FIND_PILE
                    } else {
                        state = State.DELIVER
                    }
                }
            }

            State.WALK_TO_BLOCK -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    state = State.UNLOAD
                }
            }

            State.UNLOAD -> {
                // Unloading time grows with the load. For example, 6 logs take 6 × SPLIT_TIME ×
                // 0.5 = 3 × SPLIT_TIME.
                val time = load * Balance.SPLIT_TIME * UNLOAD_SPLIT_FACTOR
                timer += dt * villager.efficiency
                villager.workProgress = timer / time
                if (timer >= time) {
                    villager.workProgress = null
                    // Each log becomes Balance.FIREWOOD_PER_LOG firewood.
                    world.store(
                        Stock.FIREWOOD,
                        load * Balance.FIREWOOD_PER_LOG
                    )
                    load = 0
                    showLoad(villager)
                    state = State.FIND_PILE
                }
            }

            State.WAIT -> {
                // The villager keeps following any path home set by waitAWhile. The timer counts
                // down by plain dt, not scaled by efficiency.
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) state = if (load > 0) State.DELIVER else State.FIND_PILE
            }
        }
    }

    /**
     * This is the tile key of the reserved pile, or -1 when none is held. releasePile relies on
     * that -1.
     */
    private var pile = -1

    /**
     * Keeps the visible cargo in line with load, dropping it once load reaches 0.
     */
    private fun showLoad(villager: Villager) {
        if (load > 0) villager.carry(Cargo.LOG, load) else villager.dropCargo()
    }

    private fun waitAWhile(villager: Villager, world: World) {
        // Brez tovora se med čakanjem odpravi domov.
        if (load == 0) {
            world.pathTo(villager, villager.home.tileX, villager.home.tileY)?.let { villager.path = it }
        }
        // The villager retries after Balance.IDLE_RETRY_TIME seconds, whether or not it carries
        // logs.
        timer = Balance.IDLE_RETRY_TIME
        state = State.WAIT
    }

    /**
     * Called when the job ends. It frees the pile, takes the booked logs back out of
     * site.incoming, and clears every counter.
     */
    override fun release(world: World) {
        releasePile(world)
        site?.let { it.incoming -= siteLogs }
        site = null
        siteLogs = 0
        // Naloženi hlodi se vrnejo v kup na zadnjem položaju.
        world.returnToPile(lastX, lastY, load)
        load = 0
    }

    private fun releasePile(world: World) {
        // The -1 check makes repeated calls harmless, because the tile is removed only once.
        if (pile >= 0) world.reservedTiles.remove(pile)
        pile = -1
    }

    private companion object {
        /** Čas nalaganja hlodov. */
        const val LOAD_TIME = 1.5f
        /**
         * Halves the per-log split time used in UNLOAD.
         */
        const val UNLOAD_SPLIT_FACTOR = 0.5f
    }
}
