package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Fair
import com.evlevo.ourgame.economy.Market
import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.Log
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.random.Random

// Daily life of the village: settling people into houses, new families arriving,
// aid from neighbours, births, ageing and deaths, and the per-frame update.
// Members used here and declared elsewhere in the class:
//   fun heatingOf(b: Building): Int
//   fun capacityOf(house: Building): Int
//   fun peopleIn(house: Building): Int
//   val totalFood: Int
//   val dietVariety: Int
//   fun store(stock: Stock, amount: Int): Int
//   fun isExtinct(): Boolean
//   fun chronicle(text: String)
//   internal fun leave(v: Villager)
//   private fun addFamily(house: Building, husbandJob: Occupation, wifeJob: Occupation): Pair<Villager, Villager>
//   val communityFactor: Float
//   val hasTownHall: Boolean
//   val hasSquare: Boolean
//   private fun updateFires(dt: Float)
//   private fun endOfDay(season: Season)
//   private fun startOfSeason(previous: Season, season: Season)
//   private fun checkFlood()
//   private fun die(v: Villager, message: String)
class World(
    eng: Engine,
    private val calendar: Calendar,
    private val resources: Resources,
    private val market: Market,
    private val trader: Trader,
    private val fair: Fair,
    private val climate: Climate,
    private var random: Random,
    private var onMessage: (String) -> Unit
) {
    val map = GameMap(eng)
    val buildings = ArrayList<Building>()
    val villagers = ArrayList<Villager>()
    val logs = ArrayList<Log>()
    val reservedTiles = HashSet<Int>()

    val sites = ArrayList<ConstructionSite>()
    /** Broj porodica koje su se doselile. */
    var familiesCame = 0
    /** Brojač za novorođenu decu. */
    private var bornCount = 0
    var wintersSurvived = 0
        internal set
    private val fires = HashMap<Building, Float>()
    val coldHouses = HashSet<Building>()
    // ---- Život sela: doseljavanje, starost, smrt ----

    private var childNameIndex = 0
    private var hasIronTools = false

    /** Kad je kuća pretrpana: preseli odrasle u kuće sa mestom ili neko ode iz sela. */
    private fun settleHouses() {
        val houses = buildings.filter { it.type.isHouse() }
        var moved = 0
        var left: Villager? = null

        for (h in houses) {
            var overflow = peopleIn(h) - capacityOf(h)
            if (overflow <= 0) continue

            // Najmlađi odrasli se sele prvi.
            val juniors = villagers.filter { it.home === h && !it.isChild }
                .sortedBy { it.ageDays }
            for (v in juniors) {
                if (overflow <= 0) break
                // Only other houses that have room and are not burning qualify; the least full one
                // is picked. If none qualifies, the remaining juniors cannot move either, so the
                // loop stops.
                val spot = houses
                    .filter { it !== h && it !in fires && peopleIn(it) < capacityOf(it) }
                    .minByOrNull { peopleIn(it) } ?: break
                v.home = spot
                overflow--
                moved++
            }
            // Ako ni dalje nema mesta, neko ode iz sela.
            if (overflow > 0 && left == null && juniors.isNotEmpty()) {
                // At most one villager leaves per call, because left is only set while still null:
                // a 4% chance for each house that stays overfull.
                if (random.nextFloat() < 0.04f) left = juniors.first()
            }
        }

        if (moved > 0) onMessage(if (moved == 1) "Jedan mlad čovek se preselio u kuću sa mestom."
            else "$moved mladih se preselilo u kuće sa mestom.")
        left?.let {
            leave(it)
            onMessage("${it.name} je ${it.byGender("otišao","otišla")} u svet: kuće su pretrpane. Sagradi kuću!")
            chronicle("${it.name} je ${it.byGender("otišao","otišla")} u svet (pretrpane kuće).")
        }
    }

    /** Doseljavanje: novi par dobija praznu kuću, a posao im se daje u kartici Ljudi. */
    private fun tryNewFamily() {
        // Samo ako ima prazne kuće i dovoljno hrane (malo selo prima i bez toga).
        val free = getOccupiedHouses().let { occ ->
            buildings.firstOrNull { it.type.isHouse() && it !in occ }
        } ?: return
        // A village under 4 people takes a family without any food check.
        val lonely = villagers.size < 4
        val minFood = if (hasSquare) 10 else 20   // trg smanjuje potrebnu hranu
        // Square and town hall together lower the requirement to 5 food; with neither it is 20.
        val stock = if (hasTownHall) minFood / 2 else minFood
        if (!lonely && totalFood < stock) return
        val (husband, wife) = addFamily(free, Occupation.IDLE, Occupation.IDLE)
        familiesCame++
        chronicle("Doselili su se ${husband.name} i ${wife.name}.")
        if (lonely) {
            // Malo selo: par donese i hranu i ogrev.
            store(Stock.FOOD, 10)
            store(Stock.FIREWOOD, 6)
            onMessage("Stigli su ${husband.name} i ${wife.name} i doneli hranu i ogrev! Daj im posao u kartici Ljudi.")
        } else {
            onMessage("Stigli su ${husband.name} i ${wife.name}! " + "Daj im posao u kartici Ljudi.")
        }
    }

    /**
     * Pomoć iz susednog sela: kad je u selu kriza (glad ili hladnoća) a igrač nema
     * dovoljno dinara. Posle pomoći sledi pauza.
     */
    var aidCooldown = 0
        internal set

    private fun tryAid() {
        // Each call during the pause only counts down; after aid, the next 10 calls are skipped.
        if (aidCooldown > 0) { aidCooldown--; return }
        val crisis = villagers.any { it.hungerDays >= 2 } || villagers.any { it.coldDays >= 2 }
        if (!crisis) return
        // && binds tighter than ||: hunger needs 15 dinars, cold needs 20. Aid comes only when the
        // player cannot pay for whichever crisis is present.
        val canBuy = villagers.any { it.hungerDays >= 2 } && resources.dinars >= 15 ||
            villagers.any { it.coldDays >= 2 } && resources.dinars >= 20
        if (canBuy) return  // igrač može sam da se snađe

        // Two meals per villager.
        resources.meals += villagers.size * 2
        store(Stock.FOOD, 15)
        store(Stock.FIREWOOD, 15)
        aidCooldown = 10
        onMessage("Komšije iz susednog sela poslale su pomoć: obroke, hranu i ogrev! Iskoristite vreme da popravite stvari.")
    }

    fun resettle() {
        if (!isExtinct()) return
        // A brick house is preferred; otherwise any house is used, and with no house nothing
        // happens.
        val house = buildings.firstOrNull { it.type == BuildingType.BRICK_HOUSE }
            ?: buildings.firstOrNull { it.type.isHouse() } ?: return
        // State left over from the old village is cleared, so the new couple does not inherit it.
        coldHouses.clear()
        reservedTiles.clear()
        sites.forEach { it.incoming = 0 }
        val (husband, wife) = addFamily(house, Occupation.FISHER, Occupation.COOK)
        // maxOf only raises stocks to these minimums and never lowers them.
        resources.food = maxOf(resources.food, 30)
        resources.meals = maxOf(resources.meals, 4)
        resources.firewood = maxOf(resources.firewood, 20)
        onMessage("U selo su se doselili ${husband.name} i ${wife.name}. Počinje iznova!")
    }

    // ---- Rađanje ----

    @Suppress("MagicNumber")
    private fun tryBirth() {
        // Dete se rađa samo ako ima dovoljno hrane.
        if (totalFood < 30) return
        // With a square and a diet variety of 4 or more: 0.20 × 1.5 × 1.15 = 0.345.
        val chance = 0.20f * (if (hasSquare) 1.5f else 1f) * (if (dietVariety >= 4) 1.15f else 1f)
        if (random.nextFloat() >= chance) return

        // Tople kuće sa odraslim parom, manje od dvoje dece i slobodnim mestom.
        val eligible = villagers.groupBy { it.home }
            .filter { (house, mates) ->
                house !in coldHouses &&
                mates.any { !it.isChild && it.gender == Gender.MALE } &&
                mates.any { !it.isChild && it.gender == Gender.FEMALE && it.ageYears < 45 } &&
                mates.count { it.isChild } < 2 && mates.size < capacityOf(house)
            }
        val home = eligible.keys.randomOrNull(random) ?: return

        val gender = if (random.nextBoolean()) Gender.MALE else Gender.FEMALE
        val names = if (gender == Gender.MALE) BOY_NAMES else GIRL_NAMES
        // One index serves both lists and grows on every birth, so names repeat after six births;
        // the seventh child reuses index 0.
        val child = Villager(names[childNameIndex % names.size], gender, home, Occupation.IDLE, 0)
        childNameIndex++
        villagers.add(child)
        onMessage("Rodilo se dete: ${child.name}! Kad poraste, moći će sve da radi.")
        bornCount++
        chronicle("${child.byGender("Rodio","Rodila")} se ${child.name}.")
    }

    // ---- Starenje i smrt ----

    @Suppress("MagicNumber")
    private fun growUp(someoneDied: Boolean) {
        for (v in villagers) {
            // Captured before ageing so only the day a villager crosses a threshold produces a
            // message.
            val wasChild = v.isChild; val wasElder = v.isElder
            v.ageDays += 1
            if (wasChild && !v.isChild) {
                if (v.schoolDays >= 10) {
                    v.educated = true
                    onMessage("${v.name} je ${v.byGender("odrastao","odrasla")} i ${v.byGender("završio","završila")} školu: radi brže i brže uči zanat!")
                } else {
                    onMessage("${v.name} je ${v.byGender("odrastao","odrasla")}! Sad može da seče drva i peca.")
                }
            }
            if (!wasElder && v.isElder)
                onMessage("${v.name} je ${v.byGender("ostario","ostarila")} (${v.ageYears} god.): radi sporije. Vreme je za mlade.")
        }
        // Najviše jedna smrt dnevno.
        if (someoneDied) return
        // Death chance is 1% at 60 and rises 0.4% per year, so 5% at 70. Villagers earlier in the
        // list are tried first, and only one can die.
        val oldOne = villagers.filter { it.ageYears >= 60 }
            .firstOrNull { random.nextFloat() < 0.01f + (it.ageYears - 60) * 0.004f }
        if (oldOne != null) die(oldOne, "${oldOne.byGender("Deda","Baba")} ${oldOne.name} je ${oldOne.byGender("umro","umrla")} u dubokoj starosti (${oldOne.ageYears} god.). Neka ${oldOne.byGender("mu","joj")} je laka zemlja.")
    }

    fun getHeatingPerDay(): Int =
        getOccupiedHouses().sumOf { heatingOf(it) }

    /**
     * A house counts once however many people live in it; empty houses are left out and so need no
     * heating.
     */
    fun getOccupiedHouses(): Set<Building> = villagers.mapTo(HashSet()) { it.home }

    fun update(dt: Float) {
        if (isExtinct()) return  // izumrlo selo miruje
        // Read before calendar.update so a season change can be detected and endOfDay gets the
        // season the day ended in.
        val t = calendar.season
        if (calendar.update(dt)) {
            endOfDay(t)
            market.newDay(calendar.season, random)?.let(onMessage)
            // Every later step re-checks isExtinct, because an earlier step of the same day may
            // have emptied the village.
            if (!isExtinct() && calendar.season != t) startOfSeason(t, calendar.season)
            if (!isExtinct()) fair.newDay()
            if (!isExtinct()) trader.newDay()
            if (!isExtinct()) checkFlood()
            if (!isExtinct()) climate.newDay()
        }
        updateFires(dt)
        // With communityFactor 1.2 and iron tools this gives 1.2 × 1.1 = 1.32 for every villager.
        val amenityBonus = communityFactor * (if (hasIronTools) 1.1f else 1f)
        villagers.forEach { it.bonus = amenityBonus }  // zajednica i gvozdeni alat daju bonus
        // Kopija liste: update može da menja spisak seljana.
        for (v in villagers.toList()) v.update(this, dt)
        // An explicit iterator lets a finished log be removed during the loop; each log that
        // reports done is sold once and then dropped.
        val it = logs.iterator()
        while (it.hasNext()) {
            if (it.next().update(map, dt)) {
                market.sellLog()
                it.remove()
            }
        }
    }

    companion object {
        private val BOY_NAMES = listOf("Luka", "Petar", "Nikola", "Marko", "Jovan", "Vuk")
        private val GIRL_NAMES = listOf("Ana", "Mara", "Jovana", "Sofija", "Teodora", "Mila")
    }

}
