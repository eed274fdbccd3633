package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.math.ceil
import kotlin.random.Random

class World(
    private val resources: Resources,
    private val calendar: Calendar,
    private val climate: Climate,
    private val buildings: ArrayList<Building>,
    private val villagers: ArrayList<Villager>,
    private var onMessage: (String) -> Unit,
    private var random: Random,
    var difficulty: Difficulty,
    private val chronicle: ArrayList<String>,
    val fires: HashMap<Building, Float>,
    private val coldHouses: HashSet<Building>,
) {
    /** Ruši zgradu: preseljava stanare i vraća trupce, dinare i cigle. */
    fun demolish(b: Building): Boolean {
        // The refund is taken before the pen is emptied and the building removed, because emptyPen
        // resets the animal count and removal clears the building's state.
        demolishBlocker(b)?.let { onMessage(it); return false }
        // povraćaj izračunat po stanju pre rušenja
        val (logs, dinars, bricks) = demolishRefund(b)
        if (b.type == BuildingType.PEN && b.animals > 0) emptyPen(b) // prodaj stoku pre rušenja
        val residents = removeBuilding(b)
        resources.logs += logs
        resources.dinars += dinars
        resources.bricks += bricks
        val label = SiteType.of(b.type)?.label ?: "Zgrada"
        val back = listOfNotNull(
            if (logs > 0) "$logs trupaca na zalihu" else null,
            if (dinars > 0) "$dinars din" else null,
            if (bricks > 0) "$bricks cigli" else null,
        )
        onMessage("$label je srušena." +
            (if (back.isEmpty()) "" else " Nazad: ${back.joinToString(", ")}."))
        if (residents.isNotEmpty()) {
            onMessage("${residents.first().name} i ukućani su se preselili.")
        }
        return true
    }

    /** Uklanja zgradu iz sveta i preseljava njene stanare. */
    private fun removeBuilding(b: Building): List<Villager> {
        val residents = villagers.filter { it.home === b }
        // The building is removed before a new home is picked, so its residents are never moved
        // back into it.
        buildings.remove(b)
        coldHouses.remove(b)
        fires.remove(b)
        if (residents.isNotEmpty()) {
            val occupied = occupiedHouses
            // An empty house is preferred; otherwise residents join the house with the fewest
            // occupants.
            val newHome = buildings.firstOrNull { it.type.isHouse && it !in occupied }
                ?: buildings.filter { it.type.isHouse }
                    .minBy { h -> villagers.count { it.home === h } }
            residents.forEach { it.home = newHome }
        }
        return residents
    }

    // ---------- Stoka ----------

    val pens: List<Building> get() = buildings.filter { it.type == BuildingType.PEN }

    /** Koliko date stočne hrane treba svim torovima za zimu (6 × dnevna potrošnja). */
    fun feedForWinter(stock: Stock): Int {
        var sum = 0f
        for (p in pens) {
            val a = p.animal ?: continue
            if (a.feed != stock) continue
            sum += a.eats * p.animals
        }
        // Example: a feed rate of 0.5 with 4 animals gives sum 2, so 6 × 2 = 12 units.
        return ceil(6f * sum).toInt()
    }

    /** Treba li još sena? Van zime, dok zaliha sena nije puna i manja je od 120% zimske potrebe. */
    val needsHay: Boolean get() {
        if (calendar.season == Season.WINTER) return false  // zimi se ne kosi
        if (isFull(Stock.HAY)) return false                 // zaliha sena puna
        val need = feedForWinter(Stock.HAY)
        // Example: a need of 12 keeps mowing while hay is below 14.4.
        return need > 0 && resources.hay < need * 1.2f
    }

    /** Kupuje jedno grlo u tor (tor mora biti prazan ili iste vrste). */
    fun buyAnimal(pen: Building, animal: Animal): Boolean {
        val current = pen.animal
        // A pen holding a different species can still be restocked once its count is 0.
        if (current != null && current != animal && pen.animals > 0) {
            onMessage("U ovom toru su ${current.label.lowercase()}. Prvo isprazni tor.")
            return false
        }
        if (pen.animals >= animal.capacity) {
            onMessage("Tor je pun (${animal.capacity}). Sagradi još jedan tor."); return false
        }
        if (resources.dinars < animal.price) {
            onMessage("Treba ${animal.price} din (imate ${resources.dinars})."); return false
        }
        resources.dinars -= animal.price
        // Switching species discards the previous animal's stored produce.
        if (current != animal) pen.produce = 0f
        pen.animal = animal
        pen.animals++
        if (countOf(Occupation.HERDER) == 0) {
            onMessage("Postavi stočara (Ljudi): nosi ${animal.product} iz tora i kosi seno za zimu.")
        }
        return true
    }

    /** Smešta dobijeno grlo: prvo u tor iste vrste sa mestom, pa u prazan tor. */
    fun receiveAnimal(animal: Animal): Boolean {
        // The first choice needs at least one animal already present, so an emptied pen is reused
        // only as a fallback.
        val pen = pens.firstOrNull { it.animal === animal && it.animals >= 1 && it.animals < animal.capacity }
            ?: pens.firstOrNull { it.animal == null || it.animals == 0 }
            ?: return false
        if (pen.animal !== animal) pen.produce = 0f
        pen.animal = animal
        pen.animals++
        return true
    }

    fun emptyPen(pen: Building): Int {
        val a = pen.animal ?: return 0
        // Example: a price of 15 with 3 animals returns 22.5, which truncates to 22.
        val back = (a.price * pen.animals * 0.5f).toInt()
        resources.dinars += back
        if (pen.animals > 0) onMessage("Prodato: ${pen.animals} ${a.many} za $back din.")
        pen.animal = null; pen.animals = 0; pen.produce = 0f
        return back
    }

    // -------------------- Život stoke --------------------

    /** Dnevna briga o stoci: ishrana iz valova i zalihe, pa prinos. */
    private fun tendAnimals(season: Season) {
        var died: Animal? = null
        var hungryHerd = false
        // 0) Žito iz valova u torovima bez kokošaka vraća se u zalihu (koliko stane).
        for (p in pens) {
            if (p.feed <= 0 || (p.animal == Animal.CHICKEN && p.animals != 0)) continue
            // Only the grain that fits the free stock space is returned; the rest is lost when the
            // trough is zeroed. With capacity 100, stock 90 and a trough of 15, 10 are returned
            // and 5 are lost.
            change(Stock.GRAIN, minOf(p.feed, (capacityOf(Stock.GRAIN) - resources.grain).coerceAtLeast(0)))
            p.feed = 0
        }
        // 1) Dopuni valove iz zalihe žita.
        val topUp = fillTroughs(resources.grain)
        resources.grain -= topUp
        for (p in pens) {
            val a = p.animal ?: continue
            val grazed = p.grazedToday
            // The grazing and pasture flags last for one day, so they are cleared before this
            // day's result is used.
            p.grazedToday = false; p.pasture = -1; p.leader = null; p.leading = false
            p.noPasture = false
            if (p.animals == 0) continue
            // Grazing replaces feeding only for animals that don't eat all year, and only outside
            // heating seasons.
            if (a.eatsAllYear || season.needsHeating || !grazed) {
                val need = kotlin.math.ceil(a.eats * p.animals).toInt()
                // kokoške prvo jedu iz valova
                val fromTrough = if (a == Animal.CHICKEN) minOf(p.feed, need) else 0
                p.feed -= fromTrough
                if (fromTrough < need && !take(a.feed, need - fromTrough)) {
                    if (a.eatsAllYear || season.needsHeating) {
                        // nema hrane ni u valovima ni na zalihi: jedno grlo ugine
                        p.animals--; died = a
                        continue
                    }
                    hungryHerd = true   // stado nije paslo, a sena nema: danas bez prinosa
                    continue
                }
            }
            val produced = a.perDay * p.animals * communityFactor
            // Stored produce is capped at 20.
            p.produce = minOf(20f, p.produce + produced)
        }
        if (hungryHerd) onMessage("Stado nije išlo na ispašu, a sena nema: danas nema mleka ni vune. Stočar ujutru izvodi stado na livadu.")
        died?.let {
            onMessage(if (it.feed == Stock.HAY)
                "Nema sena: uginula je stoka u toru! Leti stočar kosi livadu za zimu."
            else
                "Nema žita za kokoške: jedna je uginula! Na njivi posadi žito (tapni njivu) i postavi ratara.")
        }
    }

    /** Prolećno razmnožavanje: po torovima. */
    private fun breedAnimals() {
        var born = 0
        for (p in pens) {
            val a = p.animal ?: continue
            if (p.animals < 2) continue
            // Example: capacity 10, 9 animals and a breed of 3 gives 1 newborn.
            val n = minOf(a.breed, a.capacity - p.animals)
            if (n > 0) { p.animals += n; born += n }
        }
        if (born > 0) onMessage("Proleće: u torovima je stiglo $born mladih!")
    }

    // -------------------- Požari --------------------

    /** Ima li bunara na najviše 6 polja po x i po y. */
    fun nearWell(x: Int, y: Int): Boolean {
        val r = 6
        // The check covers a square of 13 × 13 tiles around the point, not a circle.
        return buildings.any { it.type == BuildingType.WELL && kotlin.math.abs(it.tileX - x) <= r && kotlin.math.abs(it.tileY - y) <= r }
    }

    val unprotectedHouses: List<Building>
        get() = occupiedHouses.filter { it.isWooden && !nearWell(it.tileX, it.tileY) }

    fun startFire(b: Building) {
        if (fires.containsKey(b) || !b.isWooden) return
        val saved = nearWell(b.tileX, b.tileY)
        // A nearby well shortens the countdown to 6. Whether the house survives is decided again
        // when the countdown ends.
        fires[b] = if (saved) 6f else 20f
        val who = villagers.firstOrNull { it.home === b }?.let { " (${it.name})" } ?: ""
        onMessage("Gori kuća$who!" + if (saved) " Komšije nose vodu sa bunara." else " Nema bunara u blizini: izgoreće!")
    }

    private fun checkFire(season: Season) {
        if (!reached(VillageLevel.SELO)) return
        if (buildings.count { it.type.isHouse } <= 1) return  // nema požara dok je u selu samo jedna kuća
        // Example: a factor of 1 and difficulty 1 give 0.004, doubled in summer and multiplied by
        // 1.5 for VELIKO_SELO, giving 0.012.
        var chance = climate.fireFactor * 0.004f * difficulty.fire
        if (season == Season.SUMMER) chance *= 2f
        if (reached(VillageLevel.VELIKO_SELO)) chance *= 1.5f
        // Each shuffled house gets its own roll, and at most one fire starts per check.
        val it = occupiedHouses.filter { it.isWooden }.shuffled(random)
            .firstOrNull { random.nextFloat() < chance } ?: return
        startFire(it)
    }

    /** Odbrojava požare: kod bunara se vatra ugasi, inače kuća izgori. */
    private fun updateFires(dt: Float) {
        if (fires.isEmpty()) return
        val burned = ArrayList<Building>()
        // Entries are removed through the iterator while the map is being traversed.
        val it = fires.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key !in buildings || !e.key.isWooden) { it.remove(); continue }
            e.setValue(e.value - dt)
            if (e.value <= 0f) {
                it.remove()
                if (nearWell(e.key.tileX, e.key.tileY)) onMessage("Požar je ugašen! Bunar je spasio kuću.")
                else burned.add(e.key)
            }
        }
        // Burning happens after the loop because burnDown can call startFire, which adds to fires.
        burned.forEach(::burnDown)
    }

    private fun burnDown(b: Building) {
        if (b !in buildings) return
        val alone = buildings.none { it !== b && it.type.isHouse } // jedina kuća u selu ne izgori
        if (alone) {
            onMessage("Kuća je jedva spašena (jedina je u selu). Sagradi bunar!")
            return
        }
        val residents = removeBuilding(b)
        onMessage("Kuća je izgorela!" +
            if (residents.isNotEmpty()) " ${residents.first().name} i ukućani su kod komšija." else "")
        chronicle("Izgorela je kuća" + if (residents.isNotEmpty()) " (${residents.first().name} i ukućani)." else ".")
        // vatra se može preneti na drvene zgrade u krugu od 2 polja
        for (n in buildings.filter {
            it.isWooden && kotlin.math.abs(it.tileX - b.tileX) <= 2 && kotlin.math.abs(it.tileY - b.tileY) <= 2
        }) {
            if (random.nextFloat() < 0.35f) startFire(n)
        }
    }
}
