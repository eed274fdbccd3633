package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.Season
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Stočar: skuplja proizvode iz torova (vunu ili mlijeko) i nosi ih u skladište.
 * Izvan zime ujutro izvodi stado na pašu, a popodne ga vraća u tor. Kad nema
 * kosca, a treba sijena, sam kosi livade.
 */
class HerderJob : Job {

    /**
     * Label shown for this job in the village.
     */
    override val name = "Stočar"

    private enum class State {
        DECIDE,
        WALK_TO_PEN, COLLECT,
        WALK_TO_MEADOW, MOW,
        WALK_BACK, WAIT,
        WALK_TO_PEN_OUT, LEAD_OUT,   // ujutro: izvedi stado iz tora na pašu
        WALK_TO_HERD, LEAD_HOME      // popodne: povedi stado s paše u tor
    }

    private var state = State.DECIDE
    private var timer = 0f
    private var pen: Building? = null
    /**
     * Index of the pasture tile held in world.reservedTiles while the herd is led out; releaseSpot
     * returns it to -1.
     */
    private var spot = -1   // polje paše na koje je stado izvedeno (-1 = ništa)
    private val mower = Mowing()

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {
            State.DECIDE -> {
                // Cargo still being carried is delivered before anything else is chosen.
                if (villager.cargo != null && villager.cargoAmount > 0) {
                    goBack(villager, world)
                    return
                }
                // Clears a cargo type left with zero amount, so MOW does not add hay to it.
                villager.dropCargo()

                // 0) Izvan zime stočar vodi stado: ujutro iz tora na pašu,
                //    popodne s paše u tor.
                if (herd(villager, world)) return

                // 1) Obor s najviše proizvoda, ako ga ima dovoljno za odlazak.
                val minProduce = collectMin(world)
                // Only pens holding at least collectMin of produce and having an animal count; the
                // fullest one wins. If it cannot be reached, the herder falls through to mowing.
                val pen = world.pens
                    .filter { it.produce >= minProduce && it.animal != null }
                    .maxByOrNull { it.produce }
                val penPath = pen?.let { world.pathTo(villager, it.tileX, it.tileY) }

                if (pen != null && penPath != null) {
                    this.pen = pen
                    villager.setPath(penPath)
                    state = State.WALK_TO_PEN
                    return
                }

                // 2) Nema kosca, a treba sijena – stočar sam ide kositi.
                if (world.countOf(Occupation.MOWER) == 0 && world.needsHay &&
                    mower.findMeadow(villager, world)) {
                    state = State.WALK_TO_MEADOW
                    return
                }

                // Goes home and waits even if no path home is found.
                val path = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                if (path != null) villager.setPath(path)
                waitAWhile()
            }

            State.WALK_TO_PEN -> if (villager.walk(map, dt)) {
                timer = 0f; state = State.COLLECT
            }

            State.COLLECT -> {
                // Efficiency scales the speed: at 0.5, collecting takes 1.5 / 0.5 = 3 s.
                timer += villager.efficiency * dt
                villager.workProgress = timer / COLLECT_TIME
                if (timer >= COLLECT_TIME) {
                    villager.workProgress = null
                    val herdPen = pen
                    val animal = herdPen?.animal
                    // The pen may have been demolished or lost its animal while collecting.
                    if (herdPen != null && animal != null && herdPen in world.buildings) {
                        // Whole units only, capped at one load: produce 13.7 gives take 10 and
                        // leaves 3.7.
                        val take = min(herdPen.produce.toInt(), CARRY_AMOUNT)
                        if (take > 0) {
                            herdPen.produce -= take
                            villager.carry(animal.cargo, take)   // vuna ili mlijeko
                        }
                    }
                    pen = null
                    // If nothing was taken, the herder decides again instead of walking to
                    // storage.
                    if (villager.cargoAmount > 0) {
                        goBack(villager, world)
                    } else {
                        state = State.DECIDE
                    }
                }
            }

            // ===== Smjena: stado na pašu (ujutro) =====
            State.WALK_TO_PEN_OUT -> if (villager.walk(map, dt)) {
                val herdPen = pen
                // Tor je srušen ili više ne pase – odustani.
                if (herdPen == null || herdPen !in world.buildings || !herdPen.grazes) {
                    herdPen?.leader = null
                    pen = null; state = State.DECIDE; return
                }
                val path = pastureFrom(villager, world, herdPen)
                if (path == null) {
                    // herd() and herdWaiting() skip pens marked noPasture, and this code never
                    // clears the flag.
                    herdPen.noPasture = true   // nema livade blizu – stado jede seno
                    herdPen.leader = null
                    world.onMessage("Nema slobodne livade blizu tora: stado danas jede seno.")
                    pen = null; state = State.DECIDE; return
                }
                // Rezerviraj polje paše i povedi stado na njega.
                spot = if (path.isEmpty()) map.index(villager.tileX, villager.tileY) else path.last()
                // The reservation stops pastureFrom from giving the same tile to another herd
                // while this one is still walking to it.
                world.reservedTiles.add(spot)
                herdPen.leading = true
                villager.setPath(path)
                state = State.LEAD_OUT
            }
            State.LEAD_OUT -> if (villager.walk(map, dt)) {
                // Setting grazedToday keeps herd() from leading this pen out a second time the
                // same day.
                pen?.let { it.leader = null; it.leading = false; it.pasture = spot; it.grazedToday = true }
                releaseSpot(world)
                pen = null; state = State.DECIDE
            }

            // ===== Smjena: stado s paše natrag u tor (popodne) =====
            State.WALK_TO_HERD -> if (villager.walk(map, dt)) {
                val herdPen = pen
                if (herdPen == null || herdPen !in world.buildings) {
                    pen = null; state = State.DECIDE; return
                }
                // Setting pasture to -1 before leaving stops herd() and herdWaiting() from
                // treating the pen as still grazing.
                herdPen.pasture = -1   // stado više nije na paši
                herdPen.leading = true
                val path = world.pathTo(villager, herdPen.tileX, herdPen.tileY)
                if (path == null) { herdPen.leader = null; herdPen.leading = false; pen = null; state = State.DECIDE; return }
                villager.setPath(path)
                state = State.LEAD_HOME
            }
            State.LEAD_HOME -> if (villager.walk(map, dt)) {
                pen?.let { it.leader = null; it.leading = false }
                pen = null; state = State.DECIDE
            }

            State.WALK_TO_MEADOW -> if (villager.walk(map, dt)) {
                timer = 0f; state = State.MOW
            }

            State.MOW -> {
                timer += villager.efficiency * dt
                villager.workProgress = timer / MOW_TIME
                if (timer >= MOW_TIME) {
                    villager.workProgress = null
                    mower.release(world)   // oslobodi pokošenu livadu
                    // Each cut adds 3 hay to hay already carried. Other cargo is replaced.
                    val existing = if (villager.cargo == Cargo.HAY) villager.cargoAmount else 0
                    villager.carry(Cargo.HAY, existing + Balance.HAY_PER_MOW)
                    // Ima li mjesta za još jedan otkos? Onda kosi dalje.
                    val roomForMore = villager.cargoAmount + Balance.HAY_PER_MOW <= CARRY_AMOUNT
                    if (roomForMore && world.needsHay && mower.findMeadow(villager, world)) {
                        state = State.WALK_TO_MEADOW
                    } else {
                        goBack(villager, world)
                    }
                }
            }

            State.WALK_BACK -> if (villager.walk(map, dt)) {
                // Any cargo other than wool or hay is stored as food.
                val stock = when (villager.cargo) {
                    Cargo.WOOL -> Stock.WOOL
                    Cargo.HAY -> Stock.HAY
                    else -> Stock.FOOD   // mlijeko
                }
                world.store(stock, villager.cargoAmount)
                villager.dropCargo()
                state = State.DECIDE
            }

            State.WAIT -> {
                villager.walk(map, dt)
                timer -= dt
                // A waiting herd ends the pause early, so the morning or afternoon shift is not
                // missed.
                if (timer <= 0f || herdWaiting(world)) state = State.DECIDE
            }
        }
    }

    /** Čeka li neko stado da ga stočar izvede na pašu ili povede kući? */
    private fun herdWaiting(world: World): Boolean =
        world.calendar.season != Season.WINTER && when {
            // Must match the conditions in herd(); from 0.55 to 0.65 of the day no herd is moved.
            world.calendar.dayProgress >= HERD_HOME_HOUR ->
                world.pens.any { it.pasture >= 0 && it.leader == null }
            world.calendar.dayProgress < HERD_OUT_HOUR ->
                world.pens.any { it.grazes && it.pasture < 0 && !it.grazedToday && !it.noPasture && it.leader == null }
            else -> false
        }

    /**
     * Dnevna smjena na paši (zimi stado ostaje u toru). Ujutro izvodi stado
     * koje danas još nije paslo; popodne vraća stado s paše u tor.
     */
    private fun herd(villager: Villager, world: World): Boolean {
        if (world.calendar.season == Season.WINTER) return false
        val day = world.calendar.dayProgress
        when {
            day >= HERD_HOME_HOUR -> {
                // A pen with a leader is already claimed. Setting leader at once keeps two herders
                // from taking the same herd.
                val herdPen = world.pens.firstOrNull { it.pasture >= 0 && it.leader == null } ?: return false
                // Returns to the herd at its pasture tile, not to the pen.
                val path = world.pathTo(villager, world.map.xOf(herdPen.pasture), world.map.yOf(herdPen.pasture)) ?: return false
                pen = herdPen; herdPen.leader = villager
                villager.setPath(path); state = State.WALK_TO_HERD; return true
            }
            day < HERD_OUT_HOUR -> {
                val herdPen = world.pens.firstOrNull {
                    it.grazes && it.pasture < 0 && !it.grazedToday && !it.noPasture && it.leader == null
                } ?: return false
                val path = world.pathTo(villager, herdPen.tileX, herdPen.tileY) ?: return false
                pen = herdPen; herdPen.leader = villager
                villager.setPath(path); state = State.WALK_TO_PEN_OUT; return true
            }
        }
        return false
    }

    /**
     * Put do najbližeg slobodnog polja livade koje je od tora udaljeno
     * između [PASTURE_NEAR] i [PASTURE_FAR] polja, nije rezervirano i nije već paša.
     */
    private fun pastureFrom(villager: Villager, world: World, pen: Building): List<Int>? {
        val map = world.map
        return world.pathFinder.findNearest(villager.tileX, villager.tileY) { tx, ty ->
            val dist = max(abs(tx - pen.tileX), abs(ty - pen.tileY))
            dist in PASTURE_NEAR..PASTURE_FAR && map.get(tx, ty) == TileType.MEADOW &&
                world.canBuildAt(tx, ty) && map.index(tx, ty) !in world.reservedTiles &&
                !world.isPasture(map.index(tx, ty))
        }
    }

    private fun releaseSpot(world: World) {
        // -1 means nothing is reserved.
        if (spot >= 0) world.reservedTiles.remove(spot)
        spot = -1
    }

    // Zimi se ide i po manje proizvoda, inače tek kad ga se skupi više.
    private fun collectMin(world: World): Float =
        if (world.calendar.season == Season.WINTER) 1f else Balance.COLLECT_MIN.toFloat()

    /**
     * Without a path the herder keeps the cargo and waits, and DECIDE tries the delivery again.
     */
    private fun goBack(villager: Villager, world: World) {
        // Sijeno nosi na sjenik, sve ostalo na mjesto predaje.
        val path = if (villager.cargo == Cargo.HAY) {
            world.pathToHayloft(villager)
        } else {
            world.pathToDropOff(villager)
        }
        if (path == null) {
            waitAWhile()
        } else {
            villager.setPath(path)
            state = State.WALK_BACK
        }
    }

    override fun release(world: World) {
        // Frees the mown meadow, the pasture reservation and the pen's leader, so another herder
        // can take over.
        mower.release(world)   // otpušteni stočar ne ostavlja livadu zaključanom
        releaseSpot(world)
        pen?.let { it.leader = null; it.leading = false }
        pen = null
    }

    /**
     * Pause of 2 s before deciding again.
     */
    private fun waitAWhile() { timer = Balance.IDLE_RETRY_TIME; state = State.WAIT }

    private companion object {
        const val COLLECT_TIME = Balance.COLLECT_TIME
        const val MOW_TIME = Balance.MOW_TIME
        /** Najviše što stočar nosi u jednom odlasku. */
        const val CARRY_AMOUNT = Balance.HERDER_CARRY
        /** Stado se izvodi prije ovog dijela dana, a vraća od [HERD_HOME_HOUR] nadalje. */
        const val HERD_OUT_HOUR = Balance.GRAZE_LEAVE
        const val HERD_HOME_HOUR = Balance.GRAZE_RETURN
        /** Paša za stado: ne predaleko ni preblizu toru. */
        const val PASTURE_NEAR = Balance.PASTURE_MIN_DISTANCE
        const val PASTURE_FAR = Balance.PASTURE_RADIUS
    }
}
