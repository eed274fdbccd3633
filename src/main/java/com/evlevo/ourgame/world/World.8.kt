package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.math.abs
import kotlin.random.Random

class World(val map: GameMap, val resources: Resources, private var horses: Int) {

    val buildings = arrayListOf<Building>()
    val villagers = arrayListOf<Villager>()
    val reservedTiles = hashSetOf<Int>()
    val sites = arrayListOf<ConstructionSite>()
    private val saplings = hashMapOf<Int, Int>()     // tile index -> growth steps left
    private val cutTiles = hashSetOf<Int>()          // stumps to replant
    private val logPiles = hashMapOf<Int, Int>()     // index -> logs on the ground

    var onMessage: (String) -> Unit = {}

    private var random: Random = Random.Default

    /** Cancels a site, returns its delivered logs to stock and refunds what was paid. */
    fun cancelSite(site: ConstructionSite) {
        // A site that is already gone gets no refund, so cancelling twice pays back only once.
        if (!sites.remove(site)) return
        resources.logs += site.delivered
        resources.dinars += site.type.dinars
        resources.bricks += site.type.bricks
        onMessage("Gradilište otkazano. ${site.delivered} trupaca ide na zalihu, plaćeno je vraćeno.")
    }

    // --- Roads ---

    /** Cost of one road tile as (dinars, bricks). */
    fun roadCost(road: TileType): Pair<Int, Int> = when (road) {
        TileType.COBBLE -> Pair(3, 1)
        TileType.BRIDGE -> Pair(5, 0)
        TileType.PATH -> Pair(1, 0)
        else -> Pair(2, 0)
    }

    private fun roadRank(t: TileType) = when (t) {
        TileType.PATH -> 1; TileType.ROAD -> 2; TileType.COBBLE -> 3; TileType.STONE -> 4; else -> 0
    }

    /** Roads upgrade in place (no refund); placing the same road again clears the tile back to meadow. */
    fun placeRoad(road: TileType, x: Int, y: Int): Boolean {
        if (!reached(levelFor(road))) {
            onMessage("Taj put tek od nivoa ${levelFor(road).label}."); return false
        }
        val here = if (map.isOpen(x, y)) map.get(x, y) else null
        // Repeating the same road clears it without a refund and reports false.
        if (here == road) {
            map.set(x, y, TileType.MEADOW)
            return false
        }
        val upgrade = here != null && here.isRoad()
        if (upgrade) {
            // A lower-ranked road never replaces a higher one. A bridge ranks 0, so no road can be
            // turned into one.
            if (roadRank(here!!) > roadRank(road)) { onMessage("Ovde je već bolji put."); return false }
        } else if (!canBuildAt(x, y)) {
            // Off-map or closed tiles fail silently.
            if (here != null && !here.isRoad()) onMessage("Put ide samo na slobodnu livadu.")
            return false
        }
        val (dn, br) = roadCost(road)
        // Both costs are checked before anything is paid, so a refused road never charges part of
        // its cost.
        if (resources.dinars < dn || resources.bricks < br) {
            onMessage("Za polje puta treba $dn din${if (br > 0) " i $br cigla" else ""}.")
            return false
        }
        resources.dinars -= dn; resources.bricks -= br
        map.set(x, y, road)
        return true
    }

    // --- Forestry: trees grow back, replanting is work ---

    /** Only on open meadow, kept off every piece of human plant. */
    fun isPlantable(x: Int, y: Int): Boolean {
        if (!map.isOpen(x, y) || map.get(x, y) != TileType.MEADOW) return false
        val i = map.index(x, y)
        if (logPiles.containsKey(i)) return false
        val bw = 4
        // With bw = 4, a building blocks a 7x7 square centred on it. Houses and grazing pens (keep
        // = 7) block 13x13.
        if (buildings.any { abs(it.tileX - x) < bw && abs(it.tileY - y) < bw }) return false
        // Houses get a wider clearance than other buildings.
        val keep = 7
        if (buildings.any { it.type.isHouse() && abs(it.tileX - x) < keep && abs(it.tileY - y) < keep }) return false
        if (sites.any { abs(it.tileX - x) < bw && abs(it.tileY - y) < bw }) return false
        if (map.riverNeighbor(x, y) != null) return false
        var nearForest = false
        for (dy in -1..1) for (dx in -1..1) {
            if (!map.inBounds(x + dx, y + dy)) continue
            val t = map.get(x + dx, y + dy)
            if (t.isRoad() || t == TileType.FIELD || t == TileType.BRIDGE || t == TileType.MARKET) return false
            if (t == TileType.FOREST || t == TileType.SAPLING) nearForest = true
        }
        if (pens.any { it.grazes && abs(it.tileX - x) < keep && abs(it.tileY - y) < keep }) return false
        // A stump may be replanted without any forest nearby; any other meadow needs a forest or
        // sapling in its 3x3 block.
        if (cutTiles.contains(i)) return true
        return nearForest
    }

    fun isReplantSpot(x: Int, y: Int) = cutTiles.contains(map.index(x, y)) && isPlantable(x, y)

    fun plantSapling(index: Int) {
        cutTiles.remove(index)
        map.set(map.xOf(index), map.yOf(index), TileType.SAPLING)
        saplings[index] = 10
    }

    /** Saplings mature, and forest spreads onto plantable meadow surrounded by trees. */
    private fun growForest() {
        val it = saplings.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // The entry is dropped when the tile is no longer a sapling, for example after being
            // cut or built over. Removing through the iterator avoids a concurrent modification
            // error.
            if (map.get(map.xOf(e.key), map.yOf(e.key)) != TileType.SAPLING) { it.remove(); continue }
            e.setValue(e.value - 1)
            // The value is decremented before the check, so a sapling set to 10 becomes forest on
            // the tenth call.
            if (e.value <= 0) { map.set(map.xOf(e.key), map.yOf(e.key), TileType.FOREST); it.remove() }
        }
        // New saplings are collected first and planted after the scan. A sapling planted mid-scan
        // would make its neighbours count as near forest, so results would depend on scan order.
        val newSaplings = arrayListOf<Int>()
        for (y in 0 until map.height) for (x in 0 until map.width) {
            if (!isPlantable(x, y) || reservedTiles.contains(map.index(x, y))) continue
            var trees = 0
            for (dy in -1..1) for (dx in -1..1) {
                if (map.inBounds(x + dx, y + dy) && map.get(x + dx, y + dy) == TileType.FOREST) trees++
            }
            // Only FOREST counts, so saplings never spread. The tile itself is meadow, so this
            // needs 3 of its 8 neighbours, and then a 3% chance per call.
            if (trees >= 3 && random.nextFloat() < 0.03f) newSaplings.add(map.index(x, y))
        }
        for (ix in newSaplings) plantSapling(ix)
    }

    // --- Actions ---

    fun setOccupation(v: Villager, occupation: Occupation) {
        // Reassigning the same occupation keeps the current job and cargo.
        if (v.occupation == occupation) return
        // The old job is released before the villager's state is reset, so its claims are freed
        // first.
        v.job?.release(this)
        v.dropCargo()
        v.workProgress = null
        v.speedBonus = 1f
        v.occupation = occupation
        v.job = occupation.newJob()
    }

    /** Children only take occupations that allow them; carters, tailors and teachers are limited by horses and places. */
    fun canDo(v: Villager, occupation: Occupation): Boolean =
        (!v.isChild() || occupation.childAllowed) &&
            isUnlocked(occupation) &&
            (occupation != Occupation.CARTER || v.occupation == Occupation.CARTER ||
                countOf(Occupation.CARTER) < horses) &&
            (occupation != Occupation.TAILOR || v.occupation == Occupation.TAILOR ||
                countOf(Occupation.TAILOR) < tailorPlaces) &&
            (occupation != Occupation.TEACHER || v.occupation == Occupation.TEACHER ||
                countOf(Occupation.TEACHER) < teacherPlaces)

    fun isUnlocked(occupation: Occupation): Boolean = reached(levelFor(occupation))

    fun assign(occupation: Occupation): Villager? {
        if (!isUnlocked(occupation)) {
            onMessage("${occupation.plural}: tek od nivoa ${levelFor(occupation).label}."); return null
        }
        if (occupation == Occupation.CARTER && countOf(Occupation.CARTER) >= horses) {
            onMessage("Svaki kočijaš treba konja: sagradi štalu i kupi konja u Prodavnici.")
            return null
        }
        if (occupation == Occupation.TEACHER && countOf(Occupation.TEACHER) >= teacherPlaces) {
            onMessage(if (teacherPlaces == 0) "Prvo sagradi školu (Gradnja)."
                      else "Jedna škola ima jednog učitelja.")
            return null
        }
        if (occupation == Occupation.TAILOR && countOf(Occupation.TAILOR) >= tailorPlaces) {
            onMessage(if (tailorPlaces == 0) "Prvo sagradi šivaru (Gradnja)."
                      else "Šivara je puna (3 mesta): sagradi još jednu.")
            return null
        }
        // Foragers prefer a child; otherwise the first free villager is taken.
        val free = villagers.filter { it.occupation == Occupation.IDLE && canDo(it, occupation) }
        val v = (if (occupation == Occupation.FORAGER) free.firstOrNull { it.isChild() } else null)
            ?: free.firstOrNull()
        if (v == null) {
            val anyIdle = villagers.any { it.occupation == Occupation.IDLE }
            // Idle villagers exist, but none passes canDo.
            onMessage(if (anyIdle) "Deca mogu samo da beru pečurke i da pomažu u šivari."
                      else "Nema slobodnih ljudi. Prvo nekog skini sa drugog posla (−).")
            return null
        }
        setOccupation(v, occupation)
        onMessage("${v.name}: ${v.occupationName}")
        // The brickmaker is still assigned without a kiln; this is only a warning.
        if (occupation == Occupation.BRICKMAKER && !hasKiln) {
            onMessage("Ciglaru treba peć za ciglu (Gradnja).")
        }
        return v
    }

    /** Takes a child off the job first, otherwise the last villager working it. */
    fun unassign(occupation: Occupation): Villager? {
        val working = villagers.filter { it.occupation == occupation }
        // Children are removed first; otherwise the last worker in list order is removed.
        val v = working.firstOrNull { it.isChild() } ?: working.lastOrNull() ?: return null
        setOccupation(v, Occupation.IDLE)
        return v
    }

    fun countOf(occupation: Occupation) = villagers.count { it.occupation == occupation }

    /**
     * Three places per sewing building, so two buildings allow 6 tailors.
     */
    val tailorPlaces get() = buildings.count { it.type == BuildingType.SEWING } * 3

    fun capacityOf(house: Building) = if (house.type == BuildingType.BRICK_HOUSE) 8 else 6
    fun peopleIn(house: Building) = villagers.count { it.home === house }
    val crowdedHouses get() = buildings.filter { it.type.isHouse() && peopleIn(it) > capacityOf(it) }
    /**
     * An overcrowded house counts as zero free beds, not negative, so it never hides space
     * elsewhere. Two 6-bed houses holding 8 and 2 people give 4 free beds, not 2.
     */
    val freeBeds get() = buildings.filter { it.type.isHouse() }.sumOf { (capacityOf(it) - peopleIn(it)).coerceAtLeast(0) }

}
