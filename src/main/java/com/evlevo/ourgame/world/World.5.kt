package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.random.Random

class World(
    val map: GameMap,
    val resources: Resources,
    val calendar: Calendar,
    val climate: Climate,
    private var random: Random,
    var difficulty: Difficulty,
) {

    var nameIndex = 0

    val buildings = ArrayList<Building>()
    val villagers = ArrayList<Villager>()
    val sites = ArrayList<ConstructionSite>()

    var onMessage: (String) -> Unit = {}

    val chronicle = ArrayList<String>()

    fun take(stock: Stock, amount: Int): Boolean {
        // Insufficient stock leaves it unchanged and returns false.
        if (amountOf(stock) < amount) return false
        change(stock, -amount)
        return true
    }

    /** Starost odraslog doseljenika: od 18 do 32 godine, u danima. */
    private fun randomAdultAge(): Int = Villager.daysForAge(random.nextInt(15) + 18)

    // ---- Škola ----

    /** Školska zgrada, ako je izgrađena. */
    val school: Building?
        get() = buildings.firstOrNull { it.type == BuildingType.SCHOOL }

    /** Škola postoji i ima nastavnika; deca tu uče. */
    val schoolOpen: Boolean
        get() = school != null && countOf(Occupation.TEACHER) > 0

    /** Broj školskih zgrada (mesta za nastavnike). */
    val teacherPlaces: Int get() = buildings.count { it.type == BuildingType.SCHOOL }

    /** Seljani koji su već lečeni. */
    val treated = HashSet<Villager>()

    // ---- Bolest i nega ----

    private fun checkHealth(season: Season, someoneDied: Boolean) {
        // Illness starts only once the village has reached SELO.
        if (!reached(VillageLevel.SELO)) return
        // Bolesni ozdravljaju ili, retko, umiru; najviše jedan umrli dnevno.
        var died: Villager? = null
        for (v in villagers) {
            if (!v.isSick) continue
            // Each day a sick villager recovers with chance 0.15 if elder, otherwise 0.3; recovery
            // skips the death roll.
            if (random.nextFloat() < (if (v.isElder) 0.15f else 0.3f)) {
                v.sickDays = 0
                continue
            }
            v.sickDays++
            var death = (if (v.isElder) 0.1f else 0.04f) * Balance.CARE_DEATH[careLevel]
            if (v.isHungry || v.isCold) death *= 2f
            // At most one villager dies per day, and none here if someone already died today. The
            // last eligible villager whose roll succeeds is chosen.
            if (!someoneDied && died == null && random.nextFloat() < death) died = v
        }
        died?.let { die(it, "${it.name} je ${it.byGender("umro", "umrla")} od bolesti.") }

        val badWeather = climate.current != WeatherKind.NONE && climate.severity >= 2
        // Zdravi se razboljevaju: hladnoća, glad, zima, starost, nevreme i bolesni ukućani povećavaju rizik.
        val newly = villagers.filter { v ->
            if (v.isSick) return@filter false
            // Risk factors multiply: a cold elder in a heating season faces 4 × 2 × 2 = 16 times
            // the base chance.
            var c = Balance.CARE_SICK[careLevel] * 0.003f * difficulty.sickness * dietFactor
            if (v.isCold) c *= 4f
            if (v.isHungry) c *= 3f
            if (season.needsHeating) c *= 2f
            if (v.isElder) c *= 2f
            if (badWeather) c *= 1.5f
            // Household contagion is added after the multipliers, so cold or age does not scale
            // it.
            if (villagers.any { it !== v && it.isSick && it.home === v.home })
                c += Balance.CARE_SPREAD[careLevel] * 0.12f
            random.nextFloat() < c
        }
        // Everyone is tested before anyone is marked, so those falling ill today do not raise
        // their housemates' risk until tomorrow.
        newly.forEach { it.sickDays = 1 }
        report(newly, "se razboleo!", "su se razboleli!", "se razbolela!")
        if (newly.isNotEmpty() && countOf(Occupation.HERBALIST) == 0)
            onMessage("Bolesne le\u010di travarka (Ljudi > Travari): bere lekovite trave.")
    }

    /** Dete bez posla provodi dan u školi. */
    private fun attendSchool() {
        if (!schoolOpen) return
        for (v in villagers) {
            if (v.isChild && v.occupation == Occupation.IDLE) v.schoolDays++
        }
    }

    internal fun addBuilding(type: BuildingType, x: Int, y: Int): Building {
        // Building on forest clears the tile to meadow.
        if (map.get(x, y) == TileType.FOREST) map.set(x, y, TileType.MEADOW)
        return Building(type, x, y).also { buildings += it }
    }

    // ---- Porodice ----

    private fun addFamily(house: Building, husbandJob: Occupation, wifeJob: Occupation): Pair<Villager, Villager> {
        // One shared index picks both names; with six names in each list, couples repeat every six
        // families.
        val husband = Villager(MALE_NAMES[nameIndex % MALE_NAMES.size], Gender.MALE, house, husbandJob,
            randomAdultAge())
        val wife = Villager(FEMALE_NAMES[nameIndex % FEMALE_NAMES.size], Gender.FEMALE, house, wifeJob,
            randomAdultAge())
        nameIndex++
        villagers.add(husband)
        villagers.add(wife)
        return husband to wife
    }

    // ---- Gradnja ----

    fun canBuildAt(x: Int, y: Int): Boolean =
        map.isOpen(x, y) && map.get(x, y) == TileType.MEADOW && !isOccupiedTile(x, y)

    /** Deonica reke koju most premošćuje, ili null ako tu most ne može (ili već postoji). */
    fun bridgeSpanAt(x: Int, y: Int): IntRange? {
        val span = map.riverSpanAt(x, y) ?: return null
        val below = span.first - 1
        val above = span.last + 1
        // The banks are the tiles just outside the span in the same column; both must be walkable.
        if (!map.isWalkable(x, below) || !map.isWalkable(x, above)) return null
        // Only one bridge site is allowed per column x.
        if (sites.any { it.type == SiteType.BRIDGE && it.tileX == x }) return null
        return span
    }

    fun canAfford(type: SiteType) =
        resources.dinars >= type.dinars && resources.bricks >= type.bricks

    fun placeSite(type: SiteType, x: Int, y: Int): Boolean {
        when (type) {
            // Fields and bridges return here, so none of the checks below apply to them.
            SiteType.FIELD -> return placeField(x, y)
            SiteType.BRIDGE -> return placeBridge(x, y)
            else -> {}
        }
        if (!reached(levelFor(type))) {
            onMessage("${type.label}: tek od nivoa ${levelFor(type).label}."); return false
        }
        if (type == SiteType.HOUSE && reached(VillageLevel.VAROSICA)) {
            onMessage("U varo\u0161ici se grade samo ku\u0107e od cigle."); return false
        }
        if (isOnePerVillage(type) && hasBuildingOrSite(type)) {
            onMessage("${type.label} ve\u0107 postoji (jedan po selu)."); return false
        }
        siteBlocker(type)?.let {
            onMessage(it); return false
        }
        if (!canAfford(type)) {
            onMessage(if (resources.bricks < type.bricks)
                "Treba ${type.bricks} cigli (imate ${resources.bricks})."
            else "Treba ${type.dinars} din (imate ${resources.dinars}).")
            return false
        }
        if (!canBuildAt(x, y)) {
            onMessage("Tu ne mo\u017ee. Gradi se na slobodnu livadu."); return false
        }
        // Vodenica mora uz reku.
        if (type == SiteType.MILL && map.riverNeighbor(x, y) == null) {
            onMessage("Vodenica mora na obalu (pored reke): reka joj okre\u0107e to\u010dak."); return false
        }
        // Pristanište mora uz reku.
        if (type == SiteType.PORT && map.riverNeighbor(x, y) == null) {
            onMessage("Pristani\u0161te mora na obalu (pored reke): tu pristaje \u010damac."); return false
        }
        // Nothing is charged until every check has passed; a rejected placement costs nothing.
        resources.dinars -= type.dinars
        resources.bricks -= type.bricks
        addSite(ConstructionSite(type, x, y))
        return true
    }

    /** Most zauzima celu deonicu reke, između dve obale. */
    private fun placeBridge(x: Int, y: Int): Boolean {
        val span = bridgeSpanAt(x, y) ?: run {
            onMessage("Tu ne mo\u017ee. Most ide preko reke, izme\u0111u dve obale."); return false
        }
        // The site is anchored on the lower bank, one tile before the span.
        addSite(ConstructionSite(SiteType.BRIDGE, x, span.first - 1, span))
        return true
    }

    fun isOnePerVillage(type: SiteType): Boolean =
        type == SiteType.SQUARE || type == SiteType.MARKETPLACE || type == SiteType.MONUMENT ||
            type == SiteType.TOWNHALL || type == SiteType.PORT

    /** Razlog zbog kog se zgrada još ne može graditi, ili null. */
    fun siteBlocker(type: SiteType): String? = when {
        type == SiteType.TOWNHALL && monumentLevel < 3 -> "Op\u0161tina: treba spomenik 3. nivoa."
        type == SiteType.PORT && calendar.year < 12 -> "Pristani\u0161te: reka je plovna tek od 12. godine."
        else -> null
    }

    /** Kratak zahtev za oznaku dugmeta. */
    fun siteBlockerShort(type: SiteType): String? =
        siteBlocker(type)?.let { if (type == SiteType.PORT) "od 12. god." else "spomenik 3" }

    // ---- Spomenik i opština (zajedničko selo) ----

    val monument: Building? get() = buildings.firstOrNull { it.type == BuildingType.MONUMENT }
    val monumentLevel: Int get() = monument?.level ?: 0

    /** Bonus produktivnosti svih seljana od spomenika (od nivoa 1), u procentima. */
    val communityPercent: Int
        get() = if (monumentLevel == 0) 0 else Balance.MONUMENT_BONUS[monumentLevel - 1]

    /** Množilac brzine rada od spomenika. */
    val communityFactor: Float get() = communityPercent / 100f + 1f

    /** Opština je izgrađena; tako se skuplja porez. */
    val hasTownHall: Boolean get() = buildings.any { it.type == BuildingType.TOWNHALL }

    /** Dnevni porez opštine: jedan dinar po odraslom seljaninu. */
    val dailyTax: Int get() = if (hasTownHall) villagers.count { !it.isChild } * 1 else 0

    /** Ambulanta najvišeg nivoa. */
    val infirmary: Building? get() = buildings.filter { it.type == BuildingType.INFIRMARY }.maxByOrNull { it.level }
    /**
     * 0 without an infirmary, otherwise 1 or 2 whatever the building level; it indexes the Balance
     * CARE_* arrays, which need at least three entries.
     */
    val careLevel: Int get() = infirmary?.level?.coerceIn(1, 2) ?: 0
    /**
     * 15 base plus 20 per infirmary: two infirmaries give 55.
     */
    val herbCapacity: Int get() = 15 + buildings.count { it.type == BuildingType.INFIRMARY } * 20

    val treatTime: Float get() = Balance.CARE_TREAT_TIME[careLevel] * 3f

    fun isPasture(i: Int): Boolean = pens.any { it.pasture == i }

    private fun communityDay() {
        // Radovi na spomeniku: kad se završe, spomenik prelazi na sledeći nivo.
        monument?.let { m ->
            if (m.workDays > 0) {
                // A workDays of 0 means no work is pending; the level rises only on the day the
                // count reaches 0.
                m.workDays--
                if (m.workDays == 0) {
                    m.level++
                    m.since = calendar.year
                    onMessage("Spomenik nivo ${m.level} je gotov! Slavlje u selu: svi rade ${communityPercent}% bolje.")
                    chronicle("Spomenik je podignut na nivo ${m.level} (svi +${communityPercent}%).")
                }
            }
        }
        // Opština: dnevni porez i do dve isporuke na svako gradilište.
        if (hasTownHall) {
            resources.dinars += dailyTax
            // Iterates over a copy, so changes to sites made while finishing one do not disturb
            // this loop.
            sites.toList().forEach { s ->
                val take = minOf(2, s.required - s.delivered - s.incoming).coerceAtLeast(0)
                s.delivered += take
                if (s.delivered >= s.required) finishSite(s)
            }
        }
    }

    fun hasBuildingOrSite(type: SiteType): Boolean =
        buildings.any { it.type == type.building } || sites.any { it.type == type }

    val hasSquare: Boolean get() = buildings.any { it.type == BuildingType.SQUARE }

    companion object {
        private val MALE_NAMES = listOf("Milan", "Dragan", "Zoran", "Stevan", "Miloje", "Radovan")
        private val FEMALE_NAMES = listOf("Milica", "Jelena", "Dragana", "Vesna", "Ljubica", "Stana")
    }
}
