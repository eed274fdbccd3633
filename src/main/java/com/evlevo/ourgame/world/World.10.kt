package com.evlevo.ourgame.world

import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Log
import com.evlevo.ourgame.entities.Villager
import kotlin.math.floor

class World {
    private var wintersSurvived = 0
    private var diedCount = 0
    private var peopleAtDusk = 0 // how many were alive at dusk

    private fun endOfDay(season: Season) {
        fullReported.clear()
        coldHouses.clear()
        // Taken before any death, so later code can tell whether anyone died tonight.
        peopleAtDusk = villagers.size
        // --- firewood: houses that can't be heated go cold ---
        if (season.needsHeating) {
            for (home in getOccupiedHouses()) {
                // heatCarry holds the fractional firewood left over, so fractions add up across
                // houses and days. For example, a cost of 2.7 takes 2 firewood and carries 0.7
                // forward. A cold house leaves the carry unchanged.
                val cost = exactHeatingOf(home) + heatCarry
                val need = floor(cost).toInt()
                if (resources.firewood >= need) {
                    resources.firewood -= need
                    heatCarry = cost - need
                } else {
                    coldHouses.add(home)
                }
            }
        }
        // --- food ---
        // Without a cooked meal people eat raw food, which costs double.
        val hungry = villagers.sortedByDescending { it.hungerDays }
        var rawMeals = 0
        // The cold counter is updated in this same loop. It resets to 0 for anyone whose house was
        // heated tonight.
        for (v in hungry) {
            when {
                resources.meals > 0 -> {
                    resources.meals -= 1
                    v.hungerDays = 0
                }
                resources.food >= 2 -> {
                    resources.food -= 2
                    v.hungerDays = 0
                    rawMeals++
                }
                resources.grain >= 2 -> {
                    resources.grain -= 2
                    v.hungerDays = 0
                    rawMeals++
                }
                else -> {
                    val veg = Crop.VEGETABLES.firstOrNull { amountOf(it.stock) >= 2 }
                    when {
                        // Sauerkraut is eaten only when no vegetable has at least 2 left.
                        veg == null && resources.sauerkraut >= 2 -> {
                            resources.sauerkraut -= 2
                            ate(DietGroup.SAUERKRAUT)
                            v.hungerDays = 0
                            rawMeals++
                        }
                        veg != null -> {
                            change(veg.stock, -2)
                            ate(veg.diet)
                            v.hungerDays = 0
                            rawMeals++
                        }
                        else -> v.hungerDays += 1
                    }
                }
            }
            // --- cold ---
            v.coldDays = if (v.home in coldHouses) v.coldDays + 1 else 0
        }
        if (rawMeals > 0) {
            val kogod = if (rawMeals == 1) "čovek jede" else "ljudi jede"
            onMessage("Nema obroka: $rawMeals $kogod sirovu hranu (troši se duplo).")
        }
        // --- smrt: najviše jedan po noći ---
        val dying = villagers
            .filter { it.hungerDays >= 5 || it.coldDays >= 5 }
            .maxByOrNull { maxOf(it.hungerDays - 5, it.coldDays - 5) }
        // At most one person dies per night: the one furthest past the 5-day limit. When both
        // counters are at 5 or more, the death is reported as starvation.
        if (dying != null) {
            if (dying.hungerDays >= 5) {
                die(dying, "${dying.name} je ${dying.byGender("umro", "umrla")} od gladi")
            } else {
                die(dying, "${dying.name} se ${dying.byGender("smrzao", "smrzla")}")
            }
        }
        // --- zdravlje ---
        if (!isExtinct()) checkHealth(season, dying != null)
        // --- upozorenja ---
        val diedTonight = dying != null || villagers.size < peopleAtDusk
        report(villagers.filter { it.hungerDays == 4 }, "će sutra umreti od gladi!", "će sutra umreti od gladi!")
        report(villagers.filter { it.coldDays == 4 }, "će se sutra smrznuti!", "će se sutra smrznuti!")
        report(villagers.filter { it.hungerDays == 1 }, "je gladan!", "su gladni!", "je gladna!")
        report(villagers.filter { it.coldDays == 1 }, "se smrzava! Kuća nema ogreva.", "se smrzavaju! Ku\u0107e nemaju ogreva.")
        // An empty village skips aid, growth and births.
        if (isExtinct()) { onMessage("Selo je prazno."); return }

        tryAid()

        // warn when the firewood won't cover one day of heating
        if (calendar.season.needsHeating && resources.firewood < getHeatingPerDay())
            onMessage("Malo ogreva! Kuće će noćas biti hladne.")
        tendAnimals(season)
        communityDay()
        checkFire(season)
        if (season.hasMushrooms) {
            growForest()
            growCrops()
        }
        attendSchool()
        growUp(diedTonight)
        settleHouses()
        maxPeople = maxOf(maxPeople, villagers.size)
        ageDiet()
        tryNewFamily()
        tryBirth()
        checkLevelUp()
    }

    private fun report(who: List<Villager>, one: String, many: String, femaleOne: String = one) {
        if (who.isEmpty()) return
        if (who.size == 1) {
            val v = who[0]
            onMessage("${v.name} ${v.byGender(one, femaleOne)}")
            return
        }
        // Three or more people give "A, B i još N"; exactly two give "A i B".
        val names = who.take(2).joinToString(", ") { it.name }
        val jos = who.size - 2
        val tekst = if (jos > 0) "$names i još $jos" else "${who[0].name} i ${who[1].name}"
        onMessage("$tekst $many")
    }

    private fun startOfSeason(previous: Season, season: Season) {
        fishLastSeason = fishThisSeason
        fishThisSeason = 0
        when (season) {
            Season.SPRING -> {
                if (previous == Season.WINTER) {
                    wintersSurvived++
                    chronicle("Preživljena je $wintersSurvived. zima (${villagers.size} stanovnika).")
                }
                breedAnimals()
                // posle desete godine magla se podigne: zapadni kraj postaje pristupačan
                if (calendar.year > 10 && map.unlockedFromX > 0) {
                    map.unlockAll()
                    onMessage("Posle 10 godina magla se podigla: na zapadu je nova zemlja!")
                }
                if (previous == Season.WINTER) {
                    onMessage("Proleće! Preživeli ste zimu (${calendar.year}. godina).")
                    onNewYear()
                } else onMessage("Proleće!")
            }
            Season.SUMMER -> onMessage("Leto.")
            Season.AUTUMN -> {
                // Procena za zimu: ogrev za grejanje kuća i za kuvanje obroka.
                val obroci = (villagers.size * 6 + getMealsPerCook() - 1) / getMealsPerCook()
                val treba = getHeatingPerDay() * 6 + obroci * 1
                onMessage("Jesen! Za zimu treba oko $treba ogreva (imate ${resources.firewood}).")
                val siloFali = feedForWinter(Stock.HAY)
                if (siloFali > 0) onMessage("Stoci za zimu treba $siloFali sena (imate ${resources.hay}).")
                onAutumn()
            }
            Season.WINTER -> {
                onMessage("Zima! Kuće troše ogrev, nema pečuraka.")
                // mraz uništava sav usev koji je još na poljima
                if (crops.isNotEmpty()) {
                    // Ripe fields are counted before the clear, so the message can report them.
                    val uništi = crops.keys.count { isRipe(it) }
                    crops.clear(); cropKinds.clear()
                        onMessage(if (uništi > 0)
                            "Mraz je uništio $uništi zrelih polja: nisu požnjevena na vreme!"
                        else "Mraz je uništio nezreo usev.")
                }
            }
        }
        onMessage("Otkup sad plaća ${market.price} din po trupcu.")
    }

    private fun checkFlood() {
        if (!getRegion().floods || calendar.season != Season.SPRING) return
        when (calendar.dayOfSeason) {
            // On day 3 the flood is announced with a 60% chance. Day 4 floods only if it was
            // announced.
            3 -> if (random.nextFloat() < 0.6f) {
                floodComing = true
                onMessage("Reka nadolazi! Sutra će se izliti: setva kraj reke će propasti.")
            }
            4 -> if (floodComing) {
                floodComing = false
                val r = 3
                // crops within r tiles of the river are lost
                val flooded = crops.keys.filter { tile ->
                    val fx = map.xOf(tile)
                    val fy = map.yOf(tile)
                    // With riverY = 10 and r = 3, rows 7 through 14 of that column are lost.
                    fy in map.riverY[fx] - r..map.riverY[fx] + 1 + r
                }
                for (tile in flooded) {
                    crops.remove(tile); cropKinds.remove(tile)
                }
                onMessage(if (flooded.isEmpty()) "Reka se izlila, ali setva je bila daleko. Ništa nije propalo."
                else "Reka se izlila! Propalo je ${flooded.size} polja setve kraj reke.")
            }
        }
    }

    private fun die(v: Villager, message: String) {
        // The villager's hold on pens, jobs and treatment is released before removal, so nothing
        // keeps pointing at someone who is gone.
        treated.remove(v)
        for (p in getPens()) if (p.leader === v) { p.leader = null; p.leading = false }
        v.job?.release(this)
        v.job = null
        villagers.remove(v)
        onMessage(message)
        diedCount++
        chronicle(message.substringBefore(" Neka").trimEnd('.', '!') + ".")
    }

    /** Path from the villager's tile to the tile (x, y). */
    fun pathTo(v: Villager, x: Int, y: Int): List<Int> {
        val goal = map.index(x, y)
        // The search succeeds only on the goal tile itself.
        return pathFinder.findNearest(v.tileX, v.tileY) { xx, yy -> map.index(xx, yy) == goal }
    }

    /** Puts a log into the river at the centre of the given water tile. */
    fun throwLogIntoRiver(waterTile: Int) {
        // The +0.5 puts the log at the centre of the tile.
        val log = Log(map.xOf(waterTile) + 0.5f, map.yOf(waterTile) + 0.5f)
        logs.add(log)
        onSound(GameSound.SPLASH, log.x, log.y)
    }

    /**
     * Squared distances avoid a square root. The closest villager within radius is returned, or
     * null if there is none.
     */
    fun villagerAt(worldX: Float, worldY: Float, radius: Float = 0.6f): Villager? =
        villagers
            .filter { (it.x - worldX) * (it.x - worldX) + (it.y - worldY) * (it.y - worldY) <= radius * radius }
            .minByOrNull { (it.x - worldX) * (it.x - worldX) + (it.y - worldY) * (it.y - worldY) }

    /** A 3x3 field. Tiles are ordered row by row. */
    class Field(val x: Int, val y: Int) {
        var plan = FieldPlan.WHEAT
        fun contains(tx: Int, ty: Int) =
            tx in x until x + 3 && ty in y until y + 3

        /**
         * Row by row: the tile (x + 2, y + 1) gives 2 + 1 * 3 = 5. Tiles inside the field give 0
         * to 8.
         */
        fun order(tx: Int, ty: Int) = (tx - x) + (ty - y) * 3
    }

    companion object {
    internal val MALE_NAMES = listOf("Milan", "Dragan", "Zoran", "Stevan", "Miloje", "Radovan")
    internal val FEMALE_NAMES = listOf("Milica", "Jelena", "Dragana", "Vesna", "Ljubica", "Stana")
    internal val BOY_NAMES = listOf("Luka", "Petar", "Nikola", "Marko", "Jovan", "Vuk")
    internal val GIRL_NAMES = listOf("Ana", "Mara", "Jovana", "Sofija", "Teodora", "Mila")
    }

    /** An upgrade and its cost in dinars and bricks. */
    class Upgrade(val label: String, val dinars: Int, val bricks: Int)
}
