/*
 * Keeps one record per founded village in a campaign and simulates every village the player is not
 * currently in. update copies the active World into its record and merges its learned techniques
 * into legacy. found, arrive, yearPassed and autumnPassed build on that: they move people, goods
 * and dinars between records and Worlds and raise or settle help requests. Away effects pile up in
 * record counters until arrive applies and resets them. Messages go to world.onMessage at once or
 * wait in pending for flush. toJson and fromJson carry the state through Data.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.save.SaveGame
import kotlinx.serialization.Serializable
import kotlin.random.Random

/** Kampanja: sva osnovana sela po krajevima i ono što dele. */
class Campaign {
    /** Seme kampanje; Šumadija ga koristi direktno, ostali krajevi izvedeno (seedFor). */
    var seed: Long = 0
        /**
         * Set only by fresh and fromJson.
         */
        private set

    /** Gde sad igraš. */
    var active: Region = Region.SUMADIJA
        /**
         * Changed by found and arrive, and restored by fromJson.
         */
        internal set

    /** Osnovane varoši po redu (prva = zavičaj). */
    val villages = ArrayList<VillageRecord>()

    /** Svi krajevi naseljeni i svuda su velika sela; igra se nastavlja. */
    var finished = false
        /**
         * Set to true only by checkFinished and never cleared here, so the completion message
         * appears once.
         */
        private set

    /** Tehnike koje su podeljene među sva sela (kad jedna nauči, nauče sve). */
    var legacy = Legacy()
        /**
         * Replaced with a new object on each update, and a flag only ever goes from false to true.
         */
        private set

    /** Poruke koje čekaju da ih flush preda igri. */
    private val pending = mutableListOf<String>()

    /**
     * Delivers in insertion order and then clears, so a second call delivers nothing.
     */
    fun flush(world: World) {
        pending.forEach { world.onMessage(it) }
        pending.clear()
    }

    /** Izvor slučajnosti za događaje u ostalim selima. */
    var random: Random = gameRandom

    /**
     * Matches the stored region name string and returns null for a region with no village yet.
     */
    fun record(region: Region): VillageRecord? = villages.firstOrNull { it.region == region.name }

    fun isFounded(region: Region): Boolean = record(region) != null

    /** Seme karte za kraj: Šumadija koristi seme kampanje, ostali izvedeno. */
    fun seedFor(region: Region): Long =
        if (region == Region.SUMADIJA) seed else (seed * 31 + region.ordinal * 977L) % 99999 + 1

    /** Prepisuje stanje aktivnog sela u njegov zapis. */
    fun update(world: World) {
        // The first update of a fresh campaign has no record yet, so it adds one for the home
        // village.
        val record = record(active) ?: VillageRecord().also {
            it.region = active.name
            villages.add(it)
        }
        record.level = world.level.ordinal
        record.people = world.villagers.size
        record.houses = world.buildings.count { b -> b.type.isHouse }
        record.winters = world.wintersSurvived
        record.year = world.calendar.year

        // Stoka u torovima; najbrojnija vrsta postaje farma sela.
        val herd = world.pens.filter { p -> p.animal != null && p.animals > 0 }
        record.animals = herd.sumOf { p -> p.animals }
        // The species with the largest summed count becomes the farm; for example, sheep pens
        // holding 3 and 2 beat a cow pen holding 4. An empty herd leaves the old farm value
        // unchanged.
        herd.groupBy { p -> p.animal!! }.maxByOrNull { e -> e.value.sumOf { b -> b.animals } }
            ?.let { record.farm = it.key.name }

        // Each flag is ORed with its previous value, so once any village has a technique, every
        // village keeps it.
        legacy = Legacy(
            kiln = legacy.kiln || world.hasKiln,
            mill = legacy.mill || world.hasMill,
            axe = legacy.axe || world.hasBetterAxe,
            net = legacy.net || world.hasNet,
            basket = legacy.basket || world.hasBasket,
            stove = legacy.stove || world.hasStove
        )

        // Runs after every update, so completion is noticed wherever the campaign is synced.
        checkFinished(world)
    }

    /** Svi krajevi naseljeni i sva sela su velika sela — ceo kraj je naseljen. */
    private fun checkFinished(world: World) {
        // Needs one record per Region entry before any level is checked.
        if (finished || villages.size < Region.entries.size) return
        // Stops unless every record has reached at least VELIKO_SELO.
        if (villages.any { v -> v.level < VillageLevel.VELIKO_SELO.ordinal }) return
        finished = true
        world.onMessage(
            "CEO KRAJ JE NASELJEN! Svih ${Region.entries.size} sela su velika sela. Igraj dalje: " +
                "uskoro se sela spajaju u grad."
        )
    }

    /** Koliko sela sme da postoji: jedno, plus po jedno za svako veliko selo. */
    fun getAllowedVillages(): Int =
        1 + villages.count { it.level >= VillageLevel.VELIKO_SELO.ordinal }

    /** Zašto se novo selo još ne može osnovati (null = može). */
    fun foundBlocker(world: World): String? {
        // Syncs the active record first, so the level and people checks below use the current
        // World. The first failing check decides the message.
        update(world)
        if (villages.size >= Region.entries.size) return "Svi krajevi su naseljeni."
        if (!world.reached(VillageLevel.VELIKO_SELO))
            return "Novo selo osniva tek ${VillageLevel.VELIKO_SELO.label.lowercase()}."
        // Example: a home village at VELIKO_SELO allows 2 villages. After a second village is
        // founded, a third stays blocked until the new one also reaches VELIKO_SELO.
        if (villages.size >= getAllowedVillages())
            return "Za još jedno selo treba još jedno veliko selo."
        // Each pair takes two people. For example, with FOUND_PAIRS = 2, a village of 17 would
        // keep 13.
        if (world.villagers.size - 2 * Balance.FOUND_PAIRS < Balance.FOUND_MIN_LEFT)
            return "Ostalo bi premalo ljudi (treba bar 14)."
        // Children are left out of the gender counts.
        val adults = world.villagers.filterNot { it.isChild }
        if (adults.count { it.gender == Gender.MALE } < Balance.FOUND_PAIRS ||
            adults.count { it.gender == Gender.FEMALE } < Balance.FOUND_PAIRS
        ) {
            return "Treba 2 odrasla muškarca i 2 žene za put."
        }
        return null
    }

    /** Bira 2 odrasla muškarca i 2 žene: prvo besposleni, pa oni čijeg zanata u selu ima najviše. */
    fun pickSettlers(world: World): List<Villager> {
        // Children are never chosen.
        val adults = world.villagers.filterNot { it.isChild }
        // Sorts idle villagers first, then by how many others share the same occupation, most
        // first, because that count is negated. take can return fewer people than FOUND_PAIRS, so
        // found relies on foundBlocker having checked the counts.
        fun pick(g: Gender) = adults.filter { it.gender == g }
            .sortedWith(compareBy<Villager> { v -> if (v.occupation == Occupation.IDLE) 0 else 1 }
                .thenBy { v -> -world.countOf(v.occupation) })
            .take(Balance.FOUND_PAIRS)
        // Men come first, so settlers[0] in found is a man.
        return pick(Gender.MALE) + pick(Gender.FEMALE)
    }

    /** Poklon novom selu: pola dinara matičnog sela, najviše 150. */
    fun giftFrom(world: World): Int = minOf(world.resources.dinars / 2, Balance.FOUND_GIFT_MAX)

    /** Osniva novo selo u kraju region sa doseljenicima i poklonom iz sela source. */
    fun found(region: Region, source: World): World {
        // require throws IllegalArgumentException when the check fails.
        require(!isFounded(region)) { "Već postoji" }
        // foundBlocker also calls update, so the source record is current before anyone leaves.
        require(foundBlocker(source) == null) { "Ne može" }
        val settlers = pickSettlers(source)
        val gift = giftFrom(source)
        // The gift is taken from the source village before the settlers leave it.
        source.resources.dinars -= gift
        settlers.forEach(source::leave)
        // active still names the source region here, so this writes the source record after the
        // departure.
        update(source)
        // Read before active switches to the new region.
        val fromName = active.village
        pending.add("${settlers.joinToString(", ") { it.name }} su došli iz sela $fromName " +
            "da osnuju ${region.village}.")

        val founders = settlers.map { Founder(it.name, it.gender, it.ageDays, it.brickBakes, it.educated) }
        // The new map is seeded by seedFor, and the new World gets the shared legacy.
        val world = World(GameMap.create(region, seedFor(region)), founders = founders, legacy = legacy)
        world.difficulty = source.difficulty
        world.resources.dinars += gift
        // Switched before the new record is added, so the update below writes into that record.
        active = region
        // Zapis novog sela: ko ga je osnovao i odakle su došli.
        villages.add(VillageRecord().apply {
            this.region = region.name
            // The first settler, who is a man whenever pickSettlers found one, is stored as
            // founder.
            founder = settlers[0].name
            from = fromName
        })
        // Fills in level, people, houses and the other fields of the record added just above.
        update(world)
        val regionText = region.let { "${it.label}: ${it.pros} Ali: ${it.cons.replaceFirstChar { c -> c.lowercase() }}" }
        pending.add(regionText)
        // The gift message is skipped when the source had no dinars to give.
        if (gift > 0) pending.add("$fromName vam je dao $gift din za početak.")
        return world
    }

    /** Povratak u već osnovano selo: obračunava se sve što se desilo dok vas nije bilo. */
    fun arrive(region: Region, world: World) {
        // active switches even when there is no record, and then update is not called.
        active = region
        val r = record(region) ?: return
        val years = r.yearsAway
        if (years > 0) {
            // Advances the day count by whole years and keeps the time of day. For example, if
            // SEASON_DAYS were 30 and Season had four entries, two years would add 240 days.
            world.calendar.restore(
                world.calendar.day + years * Balance.SEASON_DAYS * Season.entries.size,
                world.calendar.time
            )
            world.wintersSurvived += years
            world.resources.dinars += r.earned

            // Each of the r.lost attempts removes a random adult only while the village has more
            // than 4 villagers. Only successful removals are counted.
            val lost = (0 until r.lost).count {
                val v = world.villagers.filterNot { w -> w.isChild }.randomOrNull(random)
                if (v != null && world.villagers.size > 4) { world.leave(v); true } else false
            }
            // Alternates genders starting with a man, and counts only the additions that returned
            // non-null.
            val grown = (0 until r.grown).count { i ->
                world.addAdult(if (i % 2 == 0) Gender.MALE else Gender.FEMALE) != null
            }

            val parts = mutableListOf<String>()
            if (grown > 0) parts.add("došlo je $grown novih ljudi")
            if (lost > 0) parts.add("otišlo je $lost")
            if (r.earned > 0) parts.add("zaradili su ${r.earned} din")
            // Uses the Serbian plural rule: 3 and 21 give "godine", while 12 and 25 give "godina".
            val godine = if (years % 10 in 1..4 && years % 100 !in 11..14) "godine" else "godina"
            pending.add("Vratili ste se u ${region.village} posle $years $godine" +
                (if (parts.isEmpty()) "." else ": ${parts.joinToString(", ")}."))
            if (grown > 0) pending.add("Novi ljudi čekaju posao (Ljudi).")
        }
        // Stoka se namnožila dok vas nije bilo.
        val herded = (0 until r.animalsGrown).count { world.receiveAnimal(r.farmAnimal) }
        if (herded > 0) {
            // Examples: 1 gives "novo grlo", 3 gives "nova grla", and 11 or 5 gives "novih grla".
            val heads = when { herded % 10 == 1 && herded % 100 != 11 -> "novo grlo"
                herded % 10 in 2..4 && herded % 100 !in 12..14 -> "nova grla"
                else -> "novih grla" }
            pending.add("U torovima ${if (herded == 1) "je" else "su"} $herded $heads " +
                "(${r.farmAnimal.label.lowercase()}).")
        } else if (r.animalsGrown > 0 && world.pens.isEmpty()) {
            pending.add("Stoka se namnožila, ali nema tora: sagradite tor (Gradnja).")
        }
        // Roba iz karavana koja vas čeka.
        val goods = r.incomingGoods
        if (goods.isNotEmpty()) {
            // Each entry shows the value world.store returned for that stock.
            val got = goods.map { (s, n) -> "${world.store(s, n)} ${s.of}" }
            pending.add("Čekala vas je roba iz drugih sela: ${got.joinToString(", ")}.")
        }
        // Clears every away counter so the next absence starts from zero.
        r.incoming = ""
        r.yearsAway = 0
        r.grown = 0
        r.lost = 0
        r.earned = 0
        r.animalsGrown = 0
        // Writes the World, changed by everything above, back into its record.
        update(world)
    }

    /** Godina prolazi i u ostalim selima: rastu, traže pomoć i šalju karavane. */
    fun yearPassed(world: World) {
        // Syncs the active record before the other records are advanced.
        update(world)
        villages.forEach { r ->
            if (r.region == active.name) return@forEach
            val name = r.regionEnum.village
            // One year passes for each village the player is not in.
            r.yearsAway++
            r.winters++
            r.year++
            // Neispunjen zahtev iz prošle godine ima posledice.
            val request = r.request
            // Any request still open at the end of the year counts as unmet. Hay costs animals,
            // and every other stock costs people.
            if (request == Stock.HAY) {
                // Seno nije stiglo: pola stoke ugine.
                val dead = (r.animals + 1) / 2
                r.animals -= dead
                // Keeps the pending growth from going negative.
                r.animalsGrown = (r.animalsGrown - dead).coerceAtLeast(0)
                r.requestAmount = 0; r.requestStock = ""
                val heads = if (dead % 10 == 1 && dead % 100 != 11) "grlo" else "grla"
                world.onMessage("Iz sela $name: seno nije stiglo, preko zime je uginulo $dead $heads.")
            } else if (r.request != null) {
                // The loss is capped so at least 4 people remain. For example, 6 people lose at
                // most 2.
                val loss = minOf(Balance.REQUEST_LOSS, (r.people - 4).coerceAtLeast(0))
                r.people -= loss
                // lost builds up so that arrive later removes real villagers.
                r.lost += loss
                r.requestAmount = 0; r.requestStock = ""
                world.onMessage(if (loss > 0) "Iz sela $name: pomoć nije stigla, $loss ljudi je otišlo."
                    else "Iz sela $name: pomoć nije stigla, jedva su izdržali.")
            }
            // Stoka se razmnožava, najviše pola grla po čoveku.
            if (r.level >= VillageLevel.SELO.ordinal) {
                // Truncated to an Int, so fractional capacity is dropped.
                val cap = (r.people * Balance.BACKGROUND_ANIMALS_PER_PERSON).toInt()
                // Rolls between 1 and BACKGROUND_ANIMALS_PER_YEAR, then clips to the room left,
                // never below zero. For example, cap 5, 4 animals and a roll of 3 give 1.
                val add = (1 + random.nextInt(Balance.BACKGROUND_ANIMALS_PER_YEAR)).coerceAtMost(cap - r.animals).coerceAtLeast(0)
                if (add > 0) {
                    // Zapis bez farme dobija stoku svog kraja.
                    if (r.farm.isEmpty()) r.farm = farmOf(r.regionEnum).name
                    r.animals += add
                    r.animalsGrown += add
                }
            }
            // Grows by one person a year while it is below its house capacity.
            if (r.people < r.houses * Balance.BACKGROUND_PEOPLE_PER_HOUSE) {
                r.people += 1
                r.grown += 1
            }
            // Dinars build up each year and are paid out by arrive.
            r.earned += r.people * Balance.AWAY_DINARS_PER_PERSON
            // Selo napreduje i bez vas.
            val next = r.villageLevel.next
            // At most one level step a year, and only once both the winters and the people
            // thresholds are met.
            if (next != null && r.winters >= next.winters && r.people >= next.people) {
                r.level = next.ordinal
                world.onMessage("Vest: $name je sad ${next.label.uppercase()}!")
            }
            // Zahvalno selo i varošica šalju duplo.
            val mult = (if (r.thankful) 2 else 1) * (if (r.level >= VillageLevel.VAROSICA.ordinal) 2 else 1)
            // The bonus is used up by this caravan.
            r.thankful = false
            // Karavan nosi specijalitet kraja i dinare.
            val stock = specialtyOf(r)
            // Bricks are halved before the multiplier. For example, 5 people at 3 goods each give
            // 15 / 2 = 7, then 7 * mult.
            val goods = if (stock == Stock.BRICKS) (r.people * Balance.CARAVAN_GOODS_PER_PERSON / 2) * mult
                else r.people * Balance.CARAVAN_GOODS_PER_PERSON * mult
            val dinars = r.people * Balance.CARAVAN_DINARS_PER_PERSON * mult
            val got = world.store(stock, goods)
            world.resources.dinars += dinars
            world.onMessage("Karavan iz sela $name: ${got} ${stock.of} i $dinars din." +
                (if (mult > 1) " (duplo!)" else ""))
            // Ponekad selo traži pomoć; ako ne stigne do sledeće godine, trpi.
            if (random.nextFloat() < Balance.REQUEST_CHANCE) {
                val options = mutableListOf(Stock.FIREWOOD, Stock.FOOD)
                // Sweaters are only asked for from SELO level up and when the world has tailor
                // places.
                if (r.level >= VillageLevel.SELO.ordinal && world.tailorPlaces > 0)
                    options.add(Stock.SWEATERS)
                val need = options[random.nextInt(options.size)]
                r.requestStock = need.name
                // For example, 13 people ask for 13 / 6 + SWEATER_REQUEST_BASE = 2 + base
                // sweaters.
                r.requestAmount = if (need == Stock.SWEATERS) r.people / 6 + Balance.SWEATER_REQUEST_BASE
                    else r.people + Balance.REQUEST_BASE
                val why = when (need) {
                    Stock.FIREWOOD -> "ljuta zima"
                    Stock.SWEATERS -> "deca se smrzavaju, nemaju džempere"
                    else -> "slaba godina"
                }
                world.onMessage("Iz sela $name javljaju: $why, treba im ${r.requestAmount} ${need.of}! " +
                    "(Igra > Karta kraja)")
            }
        }
        // Checked once more after all records have moved a year on.
        checkFinished(world)
    }

    /** Jesenji karavani iz sela sa stokom: vuna, hrana, seno, ponekad i grlo na poklon. */
    fun autumnPassed(world: World) {
        // Syncs the active record so it is skipped with up-to-date data.
        update(world)
        villages.forEach { r ->
            if (r.region == active.name || r.animals <= 0) return@forEach
            val name = r.regionEnum.village
            val farm = r.farmAnimal
            // A hay request is only raised when nothing else is open and the farm is not chickens.
            if (r.request == null && farm != Animal.CHICKEN && random.nextFloat() < Balance.HAY_REQUEST_CHANCE) {
                r.requestStock = "HAY"
                r.requestAmount = r.animals * Balance.HAY_REQUEST_PER_ANIMAL + Balance.HAY_REQUEST_BASE
                world.onMessage("Iz sela $name javljaju: suvo leto, nemaju dosta sena za stoku. " +
                    "Treba im ${r.requestAmount} sena do proleća! (Igra > Karta kraja)")
            }
            // thankful is not cleared here, so the same bonus doubles the next yearly caravan as
            // well.
            val mult = if (r.thankful) 2 else 1
            val loads = mutableListOf<Pair<Stock, Int>>()
            when (farm) {
                Animal.SHEEP -> {
                    loads.add(Stock.WOOL to r.animals * Balance.AUTUMN_WOOL_PER_SHEEP * mult)
                    if (r.level >= VillageLevel.VELIKO_SELO.ordinal)
                        loads.add(Stock.SWEATERS to (r.animals / Balance.AUTUMN_SHEEP_PER_SWEATER) * mult)
                }
                Animal.COW -> {
                    loads.add(Stock.FOOD to r.animals * Balance.AUTUMN_MILK_PER_COW * mult)
                    // Hay is not shipped while the village asks for hay, including a request
                    // raised just above.
                    if (r.request != Stock.HAY) loads.add(Stock.HAY to r.animals * Balance.AUTUMN_HAY_PER_COW * mult)
                }
                Animal.CHICKEN -> loads.add(Stock.FOOD to r.animals * Balance.AUTUMN_EGGS_PER_CHICKEN * mult)
            }
            // Loads of zero are dropped, for example sweaters when there are fewer sheep than
            // AUTUMN_SHEEP_PER_SWEATER.
            val parts = loads.filter { p -> p.second > 0 }
                .map { (s, n) -> "${world.store(s, n)} ${s.of}" }.toMutableList()
            // Ponekad pošalju i jedno grlo na poklon.
            if (r.animals >= Balance.ANIMAL_GIFT_MIN && random.nextFloat() < Balance.ANIMAL_GIFT_CHANCE) {
                val one = animalName(farm)
                // The village loses the animal only when the player's pens accept it.
                if (world.receiveAnimal(farm)) { r.animals -= 1; parts.add("$one na poklon (u toru je)") }
                else {
                    // Otherwise the gift is sold for half the animal's price, and the record's
                    // count stays as it was.
                    val real = farm.price / 2
                    world.resources.dinars += real
                    parts.add("$one na poklon, ali nemate mesta u toru pa ste je prodali za $real din")
                }
            }
            // No message is sent when nothing was shipped.
            if (parts.isNotEmpty())
                world.onMessage("Jesenji karavan iz sela $name: ${parts.joinToString(", ")}.")
        }
    }

    private fun animalName(a: Animal): String = when (a) {
        Animal.SHEEP -> "ovcu"; Animal.COW -> "kravu"; Animal.CHICKEN -> "kokošku"
    }

    /** Roba koje ima dovoljno za jedan karavan. */
    fun sendable(world: World): List<Stock> =
        Stock.entries.filter { world.amountOf(it) >= Balance.SEND_LOT }

    /**
     * Needs a founded village other than the active one, a full SEND_LOT of the stock and enough
     * dinars for SEND_PRICE.
     */
    fun canSend(region: Region, stock: Stock, world: World): Boolean =
        region != active && isFounded(region) &&
            world.amountOf(stock) >= Balance.SEND_LOT && world.resources.dinars >= Balance.SEND_PRICE

    /** Šalje karavan od 10 komada robe za 5 din putarine. */
    fun send(region: Region, stock: Stock, world: World): Boolean {
        // A missing record returns false with no message.
        val r = record(region) ?: return false
        if (!canSend(region, stock, world)) {
            world.onMessage("Za karavan treba 10 ${stock.of} i 5 din.")
            return false
        }
        // The stock and fee are taken before the request is checked, so both are spent either way.
        world.take(stock, Balance.SEND_LOT)
        world.resources.dinars -= Balance.SEND_PRICE
        val name = region.village
        // Ako to traže, umanjuje se zahtev; inače roba čeka tamo.
        if (r.request == stock) {
            r.requestAmount -= Balance.SEND_LOT
            if (r.requestAmount <= 0) {
                r.requestAmount = 0; r.requestStock = ""; r.thankful = true
                world.onMessage("Poslali ste 10 ${stock.of} u $name. Stiglo je sve što su " +
                    "tražili: sledeći karavan nosi duplo!")
            } else world.onMessage("Poslali ste 10 ${stock.of} u $name. Još im treba " +
                "${r.requestAmount}.")
        } else {
            // Unrequested goods wait in the record until arrive stores them.
            r.addIncoming(stock, Balance.SEND_LOT)
            world.onMessage("Karavan nosi 10 ${stock.of} u $name: čekaće vas tamo.")
        }
        return true
    }

    /** Specijalitet kraja; cigle tek od sela, pre toga drva. */
    private fun specialtyOf(r: VillageRecord): Stock {
        val s = r.regionEnum.specialty
        // Before SELO level, a bricks region sends firewood instead.
        return if (s == Stock.BRICKS && r.level < VillageLevel.SELO.ordinal) Stock.FIREWOOD else s
    }

    /** Ima li dovoljno robe da se ispuni zahtev tog sela. */
    fun canSendHelp(region: Region, world: World): Boolean {
        val r = record(region) ?: return false
        val stock = r.request ?: return false
        // True only when the whole requested amount is in stock.
        return world.amountOf(stock) >= r.requestAmount
    }

    /** Šalje odjednom svu pomoć koju je selo tražilo. */
    fun sendHelp(region: Region, world: World): Boolean {
        val r = record(region) ?: return false
        val stock = r.request ?: return false
        // When take returns false, nothing in the record is changed.
        if (!world.take(stock, r.requestAmount)) {
            world.onMessage("Za to treba ${r.requestAmount} ${stock.of}.")
            return false
        }
        world.onMessage("Poslali ste ${r.requestAmount} ${stock.of} u ${region.village}. " +
            "Zahvalni su: sledeći karavan nosi duplo!")
        // Clearing the amount also makes request null for the getter.
        r.requestAmount = 0
        r.requestStock = ""
        r.thankful = true
        return true
    }

    /**
     * version is not set, so the default of 1 is written.
     */
    fun toJson(): String {
        val d = Data()
        d.seed = seed
        d.active = active.name
        // Holds the same record objects, not copies.
        d.villages = villages.toTypedArray()
        d.kiln = legacy.kiln
        d.mill = legacy.mill
        d.axe = legacy.axe
        d.net = legacy.net
        d.basket = legacy.basket
        d.stove = legacy.stove
        d.finished = finished
        return SaveGame.json.encodeToString(Data.serializer(), d)
    }

    /** Zapis kampanje za čuvanje. */
    @Serializable
    class Data {
        /**
         * Stays 1 and is not read by fromJson.
         */
        var version: Int = 1
        var seed: Long = 0
        var active: String = "SUMADIJA"
        var villages: Array<VillageRecord> = emptyArray()
        var kiln: Boolean = false
        var mill: Boolean = false
        var axe: Boolean = false
        var net: Boolean = false
        var basket: Boolean = false
        var stove: Boolean = false
        var finished: Boolean = false
    }

    /**
     * Saved as-is inside Data, so fields use plain strings and numbers instead of enums.
     */
    @Serializable
    class VillageRecord {
        /**
         * An enum name, matched by record().
         */
        var region: String = ""
        /**
         * A VillageLevel ordinal.
         */
        var level: Int = 0
        var people: Int = 0
        var houses: Int = 0
        var winters: Int = 0
        var year: Int = 1
        var founder: String = ""
        var from: String = ""
        /** Šta se skupilo dok igrač nije bio tu; obračunava se po povratku. */
        var yearsAway: Int = 0
        var grown: Int = 0
        var lost: Int = 0
        var earned: Int = 0
        /** Šta to selo traži od nas (prazno = ništa), i koliko. */
        var requestStock: String = ""
        var requestAmount: Int = 0
        /** Zahvalni su: sledeći karavan nosi duplo. */
        var thankful: Boolean = false
        /**
         * An Animal name, empty until update or yearPassed sets it.
         */
        var farm: String = ""
        /**
         * animalsGrown holds the growth since the last visit that arrive still has to add to the
         * pens.
         */
        var animals: Int = 0
        var animalsGrown: Int = 0
        /** Roba koja tu čeka dok igrač ne dođe: ime=količina, odvojeno zarezima. */
        var incoming: String = ""

        /**
         * Converts the stored name back with Region.of.
         */
        val regionEnum get() = Region.of(region)
        /**
         * Clamps out-of-range values; for example, -1 maps to the first level.
         */
        val villageLevel get() = VillageLevel.entries[level.coerceIn(0, VillageLevel.entries.size - 1)]
        /** Šta to selo traži od nas (null = ništa). */
        val request: Stock? get() =
            if (requestAmount > 0) Stock.entries.find { it.name == requestStock } else null
        /**
         * Falls back to the region default when Animal.of yields null for the stored name.
         */
        val farmAnimal: Animal get() = Animal.of(farm) ?: farmOf(regionEnum)

        /**
         * Parses text like "WOOL=10,FOOD=5". Unknown names are skipped, missing or bad numbers
         * become 0 and are dropped, and a repeated name keeps its last value.
         */
        val incomingGoods: Map<Stock, Int> get() = incoming.split(',')
            .mapNotNull { part ->
                val kv = part.split('=')
                val s = Stock.entries.find { it.name == kv[0] } ?: return@mapNotNull null
                s to (kv.getOrNull(1)?.toIntOrNull() ?: 0)
            }
            .filter { it.second > 0 }.toMap()

        /**
         * Example: incoming "FOOD=10" plus 10 FOOD becomes "FOOD=20"; other entries keep their
         * amounts.
         */
        fun addIncoming(stock: Stock, amount: Int) {
            val m = incomingGoods.toMutableMap()
            m[stock] = (m[stock] ?: 0) + amount
            incoming = m.entries.joinToString(",") { "${it.key.name}=${it.value}" }
        }
    }

    companion object {
        /** Koja stoka se drži u kom kraju. */
        fun farmOf(region: Region): Animal = when (region) {
            // Every other region keeps sheep.
            Region.RAVNICA, Region.PODUNAVLJE -> Animal.COW
            Region.ADA -> Animal.CHICKEN
            else -> Animal.SHEEP
        }

        /**
         * The result has no records; the first update creates the home record.
         */
        fun fresh(seed: Long): Campaign = Campaign().apply { this.seed = seed }

        fun fromJson(text: String): Campaign {
            val d = SaveGame.json.decodeFromString(Data.serializer(), text)
            return Campaign().apply {
                seed = d.seed
                // The stored name is mapped back to a Region.
                active = Region.of(d.active)
                // Records are used as loaded, with no checks.
                villages.addAll(d.villages)
                legacy = Legacy(d.kiln, d.mill, d.axe, d.net, d.basket, d.stove)
                // Restored as saved, so a finished campaign does not announce completion again.
                finished = d.finished
            }
        }
    }
}
