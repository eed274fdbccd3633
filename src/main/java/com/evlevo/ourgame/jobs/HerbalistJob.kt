/*
 * Drives a villager through a state machine that either walks to the longest-sick villager and
 * cures them with one herb, or picks herbs on meadow tiles bordering forest and carries them to
 * the infirmary or a drop-off point. Each update call advances the current state by dt: DECIDE
 * chooses the next errand, and the other states walk, work on a timer or idle before deciding
 * again. Claimed patients go into world.treated and claimed meadow tiles into world.reservedTiles,
 * so other villagers' DECIDE steps skip them. release clears both claims.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/**
 * Travarka: liječi bolesnike (u ambulanti ili kod njihove kuće) i sakuplja
 * ljekovito bilje na livadama pokraj šume. Svako liječenje troši bilje.
 */
class HerbalistJob : Job {
    override val name = "Travarka"

    private enum class State { DECIDE, WALK_TO_PATIENT, TREAT, WALK_TO_HERBS, PICK, WALK_BACK, WAIT }

    private var state = State.DECIDE
    private var timer = 0f
    /**
     * A value of -1 means no tile is reserved, and releaseSpot relies on that.
     */
    private var spot = -1
    private var patient: Villager? = null

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.DECIDE -> {
                // Patients are sought only while herbs remain, since a cure consumes one; the
                // untreated patient with the highest sickDays wins, so sickDays 5 beats 2.
                val sick = if (world.resources.herbs > 0) world.villagers
                    .filter { it.isSick && it !in world.treated }
                    .maxByOrNull { it.sickDays } else null

                val place = world.infirmary
                val patientPath = sick?.let {
                    // Treatment happens at the infirmary when one exists, otherwise at the
                    // patient's home.
                    world.pathTo(villager, place?.tileX ?: it.home.tileX,
                        place?.tileY ?: it.home.tileY)
                }

                // Bolesnik ima prednost pred branjem bilja
                if (sick != null && patientPath != null) {
                    patient = sick
                    // The patient is claimed before the walk starts, so a DECIDE step running
                    // meanwhile excludes them.
                    world.treated.add(sick)
                    villager.path = patientPath
                    state = State.WALK_TO_PATIENT
                } else {
                    // Picking happens only in seasons with hasMushrooms, and only while the herb
                    // stock is below herbCapacity.
                    val herbSpot = if (world.calendar.season.hasMushrooms &&
                        world.resources.herbs < world.herbCapacity) {
                        world.pathFinder.findNearest(villager.tileX, villager.tileY) { nx, ny ->
                            map.get(nx, ny) == TileType.MEADOW &&
                                !world.reservedTiles.contains(map.index(nx, ny)) &&
                                nearForest(world, nx, ny)
                        }
                    } else null

                    if (herbSpot != null) {
                        // An empty path means the villager already stands on a matching tile, so
                        // that tile is reserved; otherwise the last step of the path is the
                        // target.
                        spot = if (herbSpot.isEmpty()) map.index(villager.tileX, villager.tileY)
                            else herbSpot.last()
                        world.reservedTiles.add(spot)
                        villager.path = herbSpot
                        state = State.WALK_TO_HERBS
                    } else {
                        val home = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                        if (home != null) villager.path = home
                        // If no path home exists, the villager stays put; either way it idles for
                        // IDLE_RETRY_TIME before deciding again.
                        waitAWhile()
                    }
                }
            }

            State.WALK_TO_PATIENT -> if (villager.walk(map, dt)) {
                timer = 0f
                state = State.TREAT
            }

            State.TREAT -> {
                // Efficiency scales work speed, so efficiency 0.5 makes treatment take twice
                // treatTime in real time.
                timer += dt * villager.efficiency
                villager.workProgress = timer / world.treatTime
                if (timer >= world.treatTime) {
                    villager.workProgress = null
                    val p = patient
                    // Conditions are checked again because during the walk the patient may have
                    // recovered or left world.villagers, or the herbs may have been used up. The
                    // patient is released even when no cure happens.
                    if (p != null && p.isSick && p in world.villagers &&
                        world.take(Stock.HERBS, 1)) {
                        p.sickDays = 0
                        // byGender selects the healer's verb form, and an "a" suffix is added for
                        // a female patient.
                        world.onMessage("${villager.name} je ${villager.byGender("izliječio", "izliječila")}: ${p.name} je opet zdrav${if (p.gender == Gender.FEMALE) "a" else ""}.")
                    }
                    releasePatient(world)
                    state = State.DECIDE
                }
            }

            State.WALK_TO_HERBS -> if (villager.walk(map, dt)) {
                timer = 0f
                state = State.PICK
            }

            State.PICK -> {
                timer += dt * villager.efficiency
                villager.workProgress = timer / Balance.HERB_TIME
                if (timer >= Balance.HERB_TIME) {
                    villager.workProgress = null
                    // The tile is freed as soon as picking ends, not after delivery.
                    releaseSpot(world)
                    val home = world.infirmary?.let {
                        world.pathTo(villager, it.tileX, it.tileY)
                    } ?: world.pathToDropOff(villager)
                    villager.carry(Cargo.HERBS, Balance.HERBS_PER_PICK)
                    if (home == null) {
                        world.store(Stock.HERBS, villager.cargoAmount)
                        villager.dropCargo()
                        state = State.DECIDE
                    } else {
                        villager.path = home
                        state = State.WALK_BACK
                    }
                }
            }

            State.WALK_BACK -> if (villager.walk(map, dt)) {
                world.store(Stock.HERBS, villager.cargoAmount)
                villager.dropCargo()
                state = State.DECIDE
            }

            State.WAIT -> {
                // Walking continues so that a path home set in DECIDE is followed while waiting.
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) state = State.DECIDE
            }
        }
    }

    /**
     * Checks the 3x3 block around the tile, itself included, and skips neighbours outside the map.
     */
    private fun nearForest(world: World, x: Int, y: Int): Boolean {
        val map = world.map
        for (dy in -1..1) for (dx in -1..1) {
            if (map.inBounds(x + dx, y + dy) && map.get(x + dx, y + dy) == TileType.FOREST) return true
        }
        return false
    }

    override fun release(world: World) {
        releaseSpot(world)
        releasePatient(world)
    }

    private fun releasePatient(world: World) {
        // Removing the patient from treated lets another herbalist choose them again.
        patient?.let { world.treated.remove(it) }
        patient = null
    }

    private fun releaseSpot(world: World) {
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    private fun waitAWhile() {
        timer = Balance.IDLE_RETRY_TIME
        state = State.WAIT
    }
}
