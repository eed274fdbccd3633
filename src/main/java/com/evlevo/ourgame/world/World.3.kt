package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Resources
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import kotlin.math.abs
import kotlin.math.min

// This file shows part 2 of 9 of the World class. This part holds the village's level-up
// check, tile occupancy, log piles, upgrades, storage and stock capacities and resource
// changes. The other parts declare the members below, which this part uses:
//   fun reached(l: VillageLevel): Boolean
//   val woodenHouses: Int
//   val levelBlocker: String?
//   val vegetables: Int
//   fun chronicle(text: String)
//   val hasTownHall: Boolean
class World(
    private val map: GameMap,
    private val resources: Resources,
    private val calendar: Calendar
) {
    var wintersSurvived = 0
    var horses = 0
        internal set
    private val buildings = ArrayList<Building>()
    private val villagers = ArrayList<Villager>()
    private val sites = ArrayList<ConstructionSite>()
    private var level: VillageLevel = VillageLevel.ZASELAK

    /** Koliko građe leži na kom polju. */
    val logPiles = HashMap<Int, Int>()
    private var onMessage: (String) -> Unit = {}
    private val chronicle = ArrayList<String>()

    /** Nadogradnja zgrade: naziv i cena u dinarima i ciglama. */
    class Upgrade(val label: String, val dinars: Int, val bricks: Int)

    /** Diže naselje na sledeći nivo kad ima dovoljno zima i stanovnika, i javlja šta je otključano. */
    private fun checkLevelUp() {
        // At the highest level next is null, so the check stops there.
        val next = level.next ?: return
        if (wintersSurvived >= next.winters && villagers.size >= next.people) {
            // The winter and population goals can be met and the level still withheld while
            // levelBlocker names a reason. The reminder is sent only on the first day of a season,
            // so it does not repeat on the other days.
            if (levelBlocker != null) {
                if (calendar.dayOfSeason == 1) {
                    onMessage("Za varošicu sve kuće moraju biti od cigle (drvenih: $woodenHouses). Tapni kuću > Unapredi.")
                }
                return
            }
            level = next
            chronicle("Naselje je postalo ${next.label.uppercase()} (${villagers.size} stanovnika).")
            when (next) {
                VillageLevel.SELO -> {
                    // The occupancy check is passed along so the map can tell which tiles are
                    // already taken.
                    map.ensureClay(::isOccupiedTile)
                    onMessage("Zaselak je postao SELO! Kod reke ste našli glinu: gradi peć za ciglu i postavi ciglara.")
                    onMessage("Otključano: peć, šumar, vodenica, šljunak, tor (kokoške, ovce, krave) i šivara.")
                    onMessage("Pazi na požar: drvene kuće mogu da izgore. Bunar u blizini spasava kuću.")
                }
                VillageLevel.VELIKO_SELO -> {
                    onMessage("Sad ste VELIKO SELO! Otključano: kaldrma, štala i konji, trg i kuće odmah od cigle.")
                    onMessage("Možete da osnujete novo selo u drugom kraju: Igra > Karta kraja.")
                    onMessage("Za varošicu će sve kuće morati da budu od cigle.")
                }
                VillageLevel.VAROSICA -> {
                    onMessage("Selo je postalo VAROŠICA! Otključano: pijaca (prodaja bez vašara) i kameni put.")
                    onMessage("Kad odete u drugo selo, karavani odavde nose duplo.")
                }
                VillageLevel.ZASELAK -> {}
            }
        }
    }

    /**
     * Da li na ovom polju već stoji zgrada, gradilište ili gomila građe.
     */
    internal fun isOccupiedTile(x: Int, y: Int): Boolean = buildings.any { it.tileX == x && it.tileY == y } ||
            sites.any { it.tileX == x && it.tileY == y } ||
            logPiles.containsKey(map.index(x, y))

    /** Koliko konja staje u štale: dva po štali. */
    val horseCapacity: Int
        get() = buildings.count { it.type == BuildingType.STABLE } * 2

    /** Ima li u selu ijedan kočijaš. */
    val hasCarters: Boolean
        get() = villagers.any { it.occupation == Occupation.CARTER }

    /** Baca oborenu kladu na najbližu gomilu u blizini koja ima manje od 12,
     * a ako takve nema, počinje novu gomilu na ovom polju. */
    fun dropLogOnPile(x: Int, y: Int): Boolean {
        val r = 4
        // The filter keeps piles with fewer than 12 logs inside a 9 by 9 square around the tile.
        // The closest is then picked by steps along x plus y. A pile at (+4, 0) is 4 away and
        // beats one at (+3, +3), which is 6 away. On ties the first in HashMap order wins.
        val near = logPiles.entries
            .filter { (i, n) -> n < 12 && abs(map.xOf(i) - x) <= r && abs(map.yOf(i) - y) <= r }
            .minByOrNull { (i, _) -> abs(map.xOf(i) - x) + abs(map.yOf(i) - y) }
        if (near != null) {
            // Writing through the entry changes the count stored in logPiles.
            near.setValue(near.value + 1)
            return true
        }
        val here = map.index(x, y)
        // A new pile starts only on an in-bounds, free meadow tile. Otherwise the log is not
        // placed and false is returned.
        if (map.inBounds(x, y) && map.get(x, y) == TileType.MEADOW && !isOccupiedTile(x, y)) {
            logPiles[here] = 1
            return true
        }
        return false
    }

    /** Uzima n klada sa gomile (manje ako nema). */
    fun takeFromPile(index: Int, n: Int): Int {
        val have = logPiles[index] ?: return 0
        val taken = min(have, n)
        // An emptied pile is removed, so isOccupiedTile no longer sees the tile as taken.
        if (have - taken <= 0) logPiles.remove(index) else logPiles[index] = have - taken
        return taken
    }

    /** Vraća n klada na gomilu na datom polju (polje se svodi u granice karte). */
    fun returnToPile(x: Int, y: Int, n: Int) {
        if (n <= 0) return
        // Coordinates are clamped, so x = -1 lands on column 0. Unlike dropLogOnPile, this ignores
        // the 12-log limit, the tile type and occupancy.
        val i = map.index(x.coerceIn(0, map.width - 1), y.coerceIn(0, map.height - 1))
        logPiles[i] = (logPiles[i] ?: 0) + n
    }

    /**
     * Šta se može unaprediti na ovoj zgradi (naziv, cena u dinarima i ciglama), ili null.
     */
    fun upgradeFor(b: Building): Upgrade? = when (b.type) {
        BuildingType.HOUSE -> Upgrade("Ciglena kuća", 30, 15)
        BuildingType.STORAGE -> when (b.level) {
            1 -> Upgrade("Skladište nivo 2", 60, 0)
            2 -> Upgrade("Skladište nivo 3", 100, 15)
            else -> null
        }
        BuildingType.KILN -> if (b.level == 1) Upgrade("Peć nivo 2", 80, 0) else null
        // MONUMENT_BONUS.size sets the top monument level. Index b.level holds the step to level
        // b.level + 1, so MONUMENT_PRICE, MONUMENT_BRICKS and MONUMENT_DAYS need at least as many
        // entries.
        BuildingType.MONUMENT -> if (b.level < Balance.MONUMENT_BONUS.size) Upgrade(
            "Spomenik nivo ${b.level + 1} (+${Balance.MONUMENT_BONUS[b.level]}%)",
            Balance.MONUMENT_PRICE[b.level], Balance.MONUMENT_BRICKS[b.level]
        ) else null
        BuildingType.INFIRMARY -> if (b.level == 1) Upgrade("Bolnica", 300, 60) else null
        BuildingType.PORT -> if (b.level == 1) Upgrade("Veće pristanište (120 mesta)", 250, 40) else null
        else -> null
    }

    /** Razlog zašto se data nadogradnja NE MOŽE, ili null ako MOŽE. */
    fun upgradeBlocker(b: Building): String? = when (b.type) {
        BuildingType.MONUMENT -> {
            val next = b.level + 1
            // Level 2 needs SELO, levels 3 and 4 need VELIKO_SELO, and level 5 and up need
            // VAROSICA.
            val needL = when {
                next <= 2 -> VillageLevel.SELO
                next <= 4 -> VillageLevel.VELIKO_SELO
                else -> VillageLevel.VAROSICA
            }
            // Required years minus years since b.since. With 3 required, year 10 and since 8, one
            // year is left. Past the table's end 0 is required.
            val years = (Balance.MONUMENT_YEARS.getOrElse(next - 1) { 0 }) - (calendar.year - b.since)
            when {
                // Ongoing work is reported first, so a monument under construction never offers
                // another step.
                b.workDays > 0 -> "Radovi na nivou $next: još ${b.workDays} ${if (b.workDays == 1) "dan" else "dana"}"
                next > Balance.MONUMENT_BONUS.size -> null
                !reached(needL) -> "Nivo $next: kad selo bude ${needL.label.lowercase()}"
                next >= 5 && !hasTownHall -> "Nivo $next: treba opština"
                years > 0 -> "Nivo $next: još $years ${if (years == 1) "godina" else "godine"} (spomenik raste polako)"
                else -> null
            }
        }
        BuildingType.INFIRMARY -> if (b.level == 1 && !reached(VillageLevel.VAROSICA)) "Bolnica: tek u varošici" else null
        else -> null
    }

    fun canUpgrade(b: Building): Boolean {
        val u = upgradeFor(b) ?: return false
        return upgradeBlocker(b) == null && resources.dinars >= u.dinars && resources.bricks >= u.bricks
    }

    /** Unapređuje zgradu ako se može; inače javlja zašto ne. */
    fun upgrade(b: Building): Boolean {
        val u = upgradeFor(b) ?: return false
        // zaključana nadogradnja: javi razlog pre poruke o ceni
        upgradeBlocker(b)?.let { onMessage(it); return false }
        if (!canUpgrade(b)) {
            this.onMessage("Za to treba ${u.dinars} din${if (u.bricks > 0) " i ${u.bricks} cigli" else ""}.")
            return false
        }
        resources.dinars -= u.dinars
        resources.bricks -= u.bricks
        // The price is paid now, but the level is not raised here. Only workDays is set, and while
        // it is above zero upgradeBlocker reports the days left.
        if (b.type == BuildingType.MONUMENT) {
            b.workDays = Balance.MONUMENT_DAYS[b.level]
            onMessage("Počeli su radovi na spomeniku (nivo ${b.level + 1}): traju ${b.workDays} dana.")
            return true
        }
        // domaćinstvo: kuća → ciglena kuća (ostalo je level rast)
        if (b.type == BuildingType.HOUSE) b.type = BuildingType.BRICK_HOUSE else b.level++
        this.onMessage(when (b.type) {
            BuildingType.STORAGE -> "Skladište je na nivou ${b.level}: više mesta!"
            BuildingType.KILN -> "Peć je unapređena: više cigli po pečenju."
            BuildingType.INFIRMARY -> "Lečilište je sad bolnica: leči duplo brže, bolest se retko širi i retko ko umre."
            BuildingType.BRICK_HOUSE -> "Kuća je sad od cigle: zimi troši upola manje ogreva."
            else -> "${u.label}: gotovo."
        })
        return true
    }

    val storages: List<Building> get() = buildings.filter { it.type == BuildingType.STORAGE }

    /** Mesta za hranu i ogrev u svim skladištima, po nivou skladišta. */
    private val storageSpace: Int
        get() = storages.sumOf { Balance.STORAGE_CAPACITY[(it.level - 1).coerceIn(0, 2)] }

    /**
     * With no storage at all there is still room for 120.
     */
    fun getFoodCapacity(): Int = storageSpace + 120

    /** Mesta za cigle, vunu i džempere u svim skladištima, po nivou skladišta. */
    private val storageBrickSpace: Int
        get() = storages.sumOf { Balance.STORAGE_BRICK_CAPACITY[(it.level - 1).coerceIn(0, 2)] }

    /** Ogrev staje u skladišta kao i hrana. */
    fun getFirewoodCapacity(): Int = storageSpace + 120

    fun getBrickCapacity(): Int = storageBrickSpace + 60

    /** Svi senici u selu. */
    val haylofts: List<Building> get() = buildings.filter { it.type == BuildingType.HAYLOFT }

    /** Koliko sena staje: 80 po seniku, plus 20. */
    fun getHayCapacity(): Int = haylofts.size * 80 + 20

    fun capacityOf(stock: Stock) = when (stock) {
        // Every food kind maps to the same capacity figure.
        Stock.FOOD, Stock.GRAIN, Stock.FLOUR, Stock.HERBS,
        Stock.POTATO, Stock.CABBAGE, Stock.ONION, Stock.PEPPER, Stock.SAUERKRAUT -> getFoodCapacity()
        Stock.FIREWOOD -> getFirewoodCapacity()
        Stock.HAY -> getHayCapacity()
        Stock.BRICKS, Stock.WOOL, Stock.SWEATERS -> getBrickCapacity()
    }

    fun amountOf(stock: Stock) = when (stock) {
        Stock.FOOD -> resources.food
        Stock.GRAIN -> resources.grain
        Stock.FLOUR -> resources.flour
        Stock.HERBS -> resources.herbs
        Stock.POTATO -> resources.potato
        Stock.CABBAGE -> resources.cabbage
        Stock.ONION -> resources.onion
        Stock.PEPPER -> resources.pepper
        Stock.SAUERKRAUT -> resources.sauerkraut
        Stock.FIREWOOD -> resources.firewood
        Stock.HAY -> resources.hay
        Stock.BRICKS -> resources.bricks
        Stock.WOOL -> resources.wool
        Stock.SWEATERS -> resources.sweaters
    }

    private fun change(stock: Stock, delta: Int) {
        // The delta is applied with no capacity or zero check, so callers must keep amounts in
        // range.
        when (stock) {
            Stock.FOOD -> resources.food += delta
            Stock.GRAIN -> resources.grain += delta
            Stock.FLOUR -> resources.flour += delta
            Stock.HERBS -> resources.herbs += delta
            Stock.POTATO -> resources.potato += delta
            Stock.CABBAGE -> resources.cabbage += delta
            Stock.ONION -> resources.onion += delta
            Stock.PEPPER -> resources.pepper += delta
            Stock.SAUERKRAUT -> resources.sauerkraut += delta
            Stock.FIREWOOD -> resources.firewood += delta
            Stock.HAY -> resources.hay += delta
            Stock.BRICKS -> resources.bricks += delta
            Stock.WOOL -> resources.wool += delta
            Stock.SWEATERS -> resources.sweaters += delta
        }
    }

    /** Ukupno hrane: namirnice, žito, brašno, obroci i povrće. */
    fun getTotalFood(): Int = resources.food + resources.grain + resources.flour + resources.meals + vegetables
}
