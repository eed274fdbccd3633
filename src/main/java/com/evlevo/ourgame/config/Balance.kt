package com.evlevo.ourgame.config

/**
 * =========================
 *   BALANS — SVA PODEŠAVANJA IGRE
 * =========================
 *
 * Sve brojke igre žive OVDJE. Kad hoćeš da odigraš partiju teže ili lakše,
 * samo promijeni koji broj — ne dira se nigdje drugdje.
 *
 * Konstante su grupisane po temama, a formule koje ih koriste žive u
 * igračkim modulima; ovaj fajl sadrži samo brojke.
 */
object Balance {

    // =========================
    // === VRIJEME I MAPA ===
    // =========================
    const val MAP_WIDTH = 84
    /**
     * The map has 84 × 46 = 3864 tiles. With MAP_LOCKED_COLUMNS at 16, 68 columns are open at the
     * start.
     */
    const val MAP_HEIGHT = 46
    // Broj stubaca mape koji su na pocetku zakljucani.
    const val MAP_LOCKED_COLUMNS = 16
    /**
     * With SEASON_DAYS at 6, a season lasts 120 seconds.
     */
    const val DAY_LENGTH = 20f        // Sekundi jednog dana.
    const val SEASON_DAYS = 6         // Broj dana u jednom godišnjem dobu.
    const val EXPAND_AFTER_YEARS = 10
    const val CLIMATE_START_YEAR = 10 // Od ove godine klima pocinje da se mijenja…
    /**
     * With CLIMATE_START_YEAR at 10, changes fall in years 10, 15, 20 and so on.
     */
    const val CLIMATE_STEP_YEARS = 5  // …i mijenja se svakih toliko godina.
    /**
     * Stored as the float nearest 1/12, so twelve days add one year of age. Over a six-day season
     * that comes to half a year.
     */
    const val LIFE_YEARS_PER_DAY = 0.083333336f // Za koliko godina ljudi ostare u jednom danu.
    const val WALK_SPEED = 2f
    const val PORT_YEAR = 12
    const val PORT_CAPACITY = 60
    const val PORT_LOGS = 30          // Drva za izgradnju luke.
    const val PORT_PRICE = 200        // Dinara za izgradnju luke.
    const val PORT_UP_BRICKS = 40     // Cigle za nadogradnju luke.
    const val PORT_UP_PRICE = 250     // Dinara za nadogradnju luke.
    const val PORT_STEP = 10
    const val MARKETPLACE_LOGS = 10  // Drva za pijacu.
    const val MARKETPLACE_PRICE = 80   // Dinara za pijacu.
    const val MARKETPLACE_PERCENT = 60
    const val STOVE_PRICE = 150        // Dinara za štednjak.
    const val STOVE_MEALS_PER_COOK = 6    // Obroka po kuvanju na štednjaku.
    const val MAX_CHILDREN_PER_HOUSE = 2 // Koliko djece kuća "primi".
    const val ELDER_EFFICIENCY = 0.7f   // Efikasnost starih.
    const val HOSPITAL_PRICE = 300     // Dinara za bolnicu.
    const val HOSPITAL_BRICKS = 60
    const val WELL_RADIUS = 6         // Poluprečnik dosega bunara.
    /**
     * At COW_PRICE 90 a cow returns 45 dinars. At SHEEP_PRICE 40 a sheep returns 20.
     */
    const val ANIMAL_SELL_BACK = 0.5f  // Prodaja životinje vraća ovaj dio cijene.
    const val HERDER_CARRY = 10        // Koliko pastir nosi.
    const val MONUMENT_LOGS = 20      // Drva za Spomenik.

    // =========================
    // === STARTNI ŽIVOT ===
    // =========================
    const val DIET_WINDOW = 4                 // Zadnjih N obroka čini dijetu kuće.
    const val START_MEALS = 4
    const val SALT_MEALS = 1
    const val START_AGE_MIN = 18
    const val START_AGE_MAX = 32
    const val ADULT_AGE = 16
    const val BACKGROUND_PEOPLE_PER_HOUSE = 3 // Pozadinski ljudi po kući.
    const val BACKGROUND_ANIMALS_PER_PERSON = 0.5f
    const val BACKGROUND_ANIMALS_PER_YEAR = 2

    // =========================
    // === POREZ ===
    // =========================
    const val TAX_PER_ADULT = 1        // Porez po odraslom licu.

    // =========================
    // === PARCELE I PUTEVI ===
    // =========================
    const val ROAD_PRICE = 2           // Cijena parcele puta u dinarima.
    const val PATH_PRICE = 1           // Cijena parcele staze u dinarima (jeftinija od puta).
    const val STONE_PRICE = 5
    /**
     * Per the forest comment, a factor above 1 speeds walking and one below 1 slows it. Path 1.5
     * is slower than road 2, and cobble 2.5 and stone 3 are faster still.
     */
    const val ROAD_WALK_FACTOR = 2f
    const val PATH_WALK_FACTOR = 1.5f

    // =========================
    // === POČETNO STANJE ===
    // =========================
    const val START_DINARS = 100
    const val START_FOOD = 30
    const val START_FIREWOOD = 20
    const val START_FAMILIES = 2
    const val BASE_FOOD_CAPACITY = 120
    const val BASE_FIREWOOD_CAPACITY = 120
    const val BASE_BRICK_CAPACITY = 60
    const val BASE_HAY_CAPACITY = 20

    // =========================
    // === ZAGRIJAVANJE KUĆA ===
    // =========================
    const val HOUSE_FIREWOOD_PER_DAY = 2   // Ogrjeva po kući dnevno.
    const val BRICK_HOUSE_FIREWOOD_PER_DAY = 1
    /**
     * One log gives 3 firewood. A house burning 2 per day uses up a log every 1.5 days, and a
     * brick house at 1 per day every 3 days.
     */
    const val FIREWOOD_PER_LOG = 3
    const val FIREWOOD_PER_COOK = 1
    const val COLD_EFFICIENCY = 0.5f
    const val FOREST_WALK_FACTOR = 0.5f  // Šuma usporava hodanje na pola (1 / faktor → 2× sporije)…
    const val FOREST_DENSITY = 0.55f
    const val REGROW_CHANCE = 0.03f
    const val SAPLING_GROW_DAYS = 10
    const val CHOP_TIME = 4f
    const val SPLIT_TIME = 3f
    const val MOWER_CARRY = 15
    const val MOW_TIME = 3f
    const val HAY_PER_MOW = 3
    const val BASKET_MUSHROOMS_PER_PICK = 4
    /**
     * Each row sums to 1 (0.6+0.3+0.1, 0.4+0.4+0.2, 0.25+0.4+0.35). Each row has three columns,
     * one per severity, which matches the three-entry severity factor arrays further down.
     */
    val SEVERITY_ODDS = arrayOf(    // Vjerovatnoće jačine nepogode, po redovima.
        floatArrayOf(0.6f, 0.3f, 0.1f),
        floatArrayOf(0.4f, 0.4f, 0.2f),
        floatArrayOf(0.25f, 0.4f, 0.35f)
    )
    const val WEATHER_CHANCE = 0.25f
    const val WEATHER_CHANCE_STEP = 0.1f
    const val FLOOD_CHANCE = 0.6f
    const val FLOOD_DAY = 4
    const val FLOOD_RANGE = 3

    const val STONE_WALK_FACTOR = 3f
    // Faktori po nivou njege bolesnika.
    val CARE_SPREAD = floatArrayOf(1f, 0.5f, 0.25f) // Širenje bolesti na komšiju.
    /**
     * Like CARE_SPREAD, each care array holds three entries, one per care level. The first level
     * leaves every factor at 1, and only later levels change it.
     */
    val CARE_DEATH = floatArrayOf(1f, 0.5f, 0.25f)  // Smrtni ishod bolesti.
    val CARE_SICK = floatArrayOf(1f, 1f, 0.7f)      // Dobijanje bolesti.
    val CARE_TREAT_TIME = floatArrayOf(1f, 1f, 0.5f) // Trajanje liječenja.

    // =========================
    // === EKONOMIJA ===
    // =========================
    const val LOG_PRICE = 5
    /**
     * Floor for the log price, 3 below the base LOG_PRICE of 5.
     */
    const val LOG_PRICE_MIN = 2
    const val LOG_PRICE_SPRING = 1f
    const val LOG_PRICE_AUTUMN = 1f
    const val LOG_BOOM_CHANCE = 0.04f
    const val LOG_FLOAT_SPEED = 1.5f
    const val SEND_PRICE = 5
    const val SEND_LOT = 10
    const val FAIR_DEAL_PERCENT = 70
    const val FAIR_FOOD_PRICE = 8
    const val FAIR_SWEATER_PRICE = 80
    const val FAIR_WOOL_PRICE = 20
    const val FAIR_BRICK_PRICE = 25
    const val FAIR_POTATO_PRICE = 6
    const val FAIR_CABBAGE_PRICE = 7
    const val FAIR_GRAIN_PRICE = 8
    const val FAIR_FLOUR_PRICE = 15
    const val FAIR_ONION_PRICE = 10
    const val FAIR_KRAUT_PRICE = 14
    const val FAIR_PEPPER_PRICE = 12
    const val FAIR_FIREWOOD_PRICE = 10
    const val FAIR_LOT = 10
    const val FAIR_DAYS = 2
    const val FAIR_FACTOR_MIN = 0.8f
    const val FAIR_FACTOR_MAX = 1.25f
    const val REQUEST_CHANCE = 0.30f
    const val REQUEST_BASE = 20
    const val REQUEST_LOSS = 2
    const val CARAVAN_DINARS_PER_PERSON = 2
    const val CARAVAN_GOODS_PER_PERSON = 2
    const val AWAY_DINARS_PER_PERSON = 4

    // =========================
    // === TRŽNICA ===
    // =========================
    const val NEWCOMER_FOOD = 10
    const val NEWCOMER_FIREWOOD = 6
    const val SHOP_FOOD_PRICE = 15
    const val SHOP_FOOD_AMOUNT = 10
    const val SHOP_FIREWOOD_PRICE = 20
    const val SHOP_FIREWOOD_AMOUNT = 10
    const val TRADER_DAYS = 3
    const val TRADER_DAY = 2
    const val TRADER_OFFERS = 3
    const val TRADER_DINAR_FACTOR = 1.5f
    const val TRADER_HERB_PRICE = 1.5f
    const val TRADER_REQUEST_FACTOR = 2.5f
    const val TRADER_REQUEST_VALUE = 40f
    const val TRADE_SEEDS_VALUE = 100
    const val TRADE_TOOLS_VALUE = 140
    const val TRADE_SALT_VALUE = 120
    const val TRADE_COW_VALUE = 60
    const val TRADE_SHEEP_VALUE = 35
    const val BETTER_SEEDS_BONUS = 1.25f // Bolje sjeme diže prinos.
    const val IRON_TOOLS_BONUS = 1.1f    // Gvozdeni alati.
    const val KNIT_TIME = 6f

    // =========================
    // === GRAĐENJE ===
    // =========================
    const val SQUARE_PRICE = 60      // Dinara za trg.
    const val SQUARE_LOGS = 6
    const val SQUARE_BRICKS = 20
    const val SQUARE_BIRTH_FACTOR = 1.5f  // Trg povećava šansu za dijete.
    const val SMALL_VILLAGE = 4
    const val STORAGE_LOGS = 8
    const val STORAGE_UP2_PRICE = 60     // Nadogradnja skladišta na 2. nivo.
    const val STORAGE_UP3_PRICE = 100    // Nadogradnja skladišta na 3. nivo.
    const val STORAGE_UP3_BRICKS = 15   // 3. nivo traži i cigle.
    /**
     * Three entries, one per storage level. Reaching level 2 costs STORAGE_UP2_PRICE, and reaching
     * level 3 costs STORAGE_UP3_PRICE plus STORAGE_UP3_BRICKS.
     */
    val STORAGE_CAPACITY = intArrayOf(100, 200, 350) // Kapacitet skladišta po nivou.
    val STORAGE_BRICK_CAPACITY = intArrayOf(40, 80, 120)
    const val SICK_EFFICIENCY = 0.4f    // Efikasnost bolesnog.
    /**
     * For a house built with HOUSE_LOGS 15, this returns 9 logs.
     */
    const val DEMOLISH_REFUND = 0.6f    // Rušenje vraća ovaj dio troškova.
    const val BRICK_HOUSE_LOGS = 6
    const val BRICK_HOUSE_BRICKS = 15
    /**
     * Two more residents than HOUSE_CAPACITY (6).
     */
    const val BRICK_HOUSE_CAPACITY = 8
    const val BRIDGE_LOGS = 12
    const val STABLE_LOGS = 12
    const val HORSE_PRICE = 150
    const val SCHOOL_PRICE = 60
    const val SCHOOL_LOGS = 12
    const val SCHOOL_DAYS = 10
    const val SEWING_PRICE = 50
    const val SEWING_LOGS = 10
    const val TAILORS_PER_SHOP = 3
    const val TOWNHALL_PRICE = 600
    const val TOWNHALL_LOGS = 40
    const val TOWNHALL_BRICKS = 150
    const val TOWNHALL_LOGS_PER_DAY = 2
    const val KILN_LOGS = 10
    const val HAYLOFT_PRICE = 10
    const val HAYLOFT_CAPACITY = 80
    const val PEN_PRICE = 20
    const val PEN_LOGS = 8
    const val PEN_FEED_CAPACITY = 20
    const val PEN_STORE_MAX = 20
    const val FIELD_PRICE = 10
    const val FIELD_SIZE = 3
    const val VILLAGE_CLEARING_RADIUS = 5
    const val PLANT_HOUSE_RADIUS = 7
    const val PLANT_CLEAR_RADIUS = 4
    const val PILE_MAX = 12
    const val PILE_RADIUS = 4

    // =========================
    // === MONUMENTI — "SPOMENIK" ⭐ ===
    // =========================
    val MONUMENT_PRICE = intArrayOf(80, 250, 500, 850, 1300, 2000) // Troškovi svakog nivoa u DINARIMA.
    /**
     * All five monument arrays (price, days, years, bonus, bricks) hold six entries, one per
     * level. The first level takes 0 days, 0 years and 0 bricks.
     */
    val MONUMENT_DAYS = intArrayOf(0, 4, 6, 8, 10, 12)    // Koliko dana se gradi svaki nivo.
    val MONUMENT_YEARS = intArrayOf(0, 2, 3, 3, 4, 5)
    const val EDUCATED_EFFICIENCY = 1.15f // Efikasnost školovanih.
    const val TOWNHALL_MONUMENT_LEVEL = 3
    const val AUTUMN_MILK_PER_COW = 4
    const val AUTUMN_EGGS_PER_CHICKEN = 1
    const val AUTUMN_SHEEP_PER_SWEATER = 3
    const val IDLE_RETRY_TIME = 2f
    const val AID_FOOD = 15
    const val AID_FIREWOOD = 15
    const val AID_MEALS_PER_PERSON = 2
    const val AID_COOLDOWN_DAYS = 10
    const val KILN_PRICE = 60        // Dinara za ciglanu.
    const val KILN_UP_PRICE = 80     // Dinara za nadogradnju peći.
    const val KILN_UP_BONUS = 2
    const val BRICKS_PER_BAKE = 3
    const val APPRENTICE_BRICKS = 1
    const val APPRENTICE_FAIL_CHANCE = 0.25f
    const val JOURNEYMAN_BAKES = 10
    const val JOURNEYMAN_BRICKS = 2
    const val MASTER_BAKES = 30
    const val MASTER_BRICKS = 4
    const val FISH_TIME = 6f
    const val FISH_PER_CATCH = 3
    const val NET_PRICE = 120           // Dinara za mrežu.
    const val NET_FISH_PER_CATCH = 5    // Ribe po lovu mrežom.
    const val ANIMAL_GIFT_MIN = 4
    const val BIRTH_CHANCE = 0.2f
    const val BIRTH_MIN_FOOD = 30     // Bez ovoliko hrane nema novih usta.
    const val NEW_FAMILY_MIN_FOOD = 20
    const val HOUSE_UP_PRICE = 30     // Dinara za nadogradnju kuće.
    const val HOUSE_UP_BRICKS = 15   // Cigle za nadogradnju kuće.
    const val ANIMAL_GIFT_CHANCE = 0.35f
    const val HORSES_PER_STABLE = 2       // Konji po štali.

    // =========================
    // === NIVOI SELA I HRONIKA ===
    // =========================
    const val LEVEL2_PEOPLE = 10
    const val LEVEL2_WINTERS = 2
    const val LEVEL3_PEOPLE = 18
    const val LEVEL3_WINTERS = 5
    const val LEVEL4_PEOPLE = 30
    const val LEVEL4_WINTERS = 10
    const val CHRONICLE_MAX = 300
    const val FOUND_PAIRS = 2
    const val FOUND_GIFT_MAX = 150
    const val FOUND_MIN_LEFT = 10
    const val CROWDED_LEAVE_CHANCE = 0.04f

    // =========================
    // === HRANA ===
    // =========================
    const val MEALS_PER_COOK = 4     // Obroka po kuvanju.
    const val COOK_TIME = 5f
    const val MEAL_BUFFER_DAYS = 2
    const val BREAD_MULTIPLIER = 2
    const val STARVE_DAYS = 5
    const val GROW_DAYS = 7
    const val SOW_TIME = 2f
    const val PLANT_TIME = 3f
    const val HARVEST_TIME = 2.5f
    const val FORAGE_TIME = 4f
    const val COLLECT_TIME = 1.5f
    const val COLLECT_MIN = 4
    const val PICKLE_BATCH = 10
    const val PICKLE_SALT_BONUS = 2
    const val PICKLE_TIME = 5f

    const val LOG_BOOM_DAYS = 3
    const val CHICKEN_GRAIN = 0.1f    // Zrna po kokoši dnevno.
    const val CHICKEN_PRICE = 10
    const val CHICKEN_CAPACITY = 10
    /**
     * A full coop at CHICKEN_CAPACITY 10 lays 4 eggs and eats 1 grain per day.
     */
    const val EGGS_PER_DAY = 0.4f     // Jaja po kokoši dnevno.
    const val SHEEP_HAY = 0.5f        // Sijena po ovci dnevno.
    const val SHEEP_PRICE = 40
    const val SHEEP_CAPACITY = 6
    const val COW_PRICE = 90
    const val COW_CAPACITY = 3
    /**
     * A full COW_CAPACITY of 3 cows eats 3 hay and gives 6 milk per day.
     */
    const val COW_HAY = 1f            // Sijena po kravi dnevno.
    const val MILK_PER_DAY = 2f
    const val HAY_RESERVE = 1.2f
    const val PASTURE_RADIUS = 7
    const val PASTURE_MIN_DISTANCE = 3
    const val HOUSE_CAPACITY = 6         // Stanovnika po kući.
    const val HOUSE_LOGS = 15           // Drva za kuću.
    const val HAYLOFT_LOGS = 6           // Drva za sjenik.

    /**
     * Rises with level as 2, 5, 9, 14, 21, 30, so each level adds 3, 4, 5, 7 and then 9.
     */
    val MONUMENT_BONUS = intArrayOf(2, 5, 9, 14, 21, 30)
    val MONUMENT_BRICKS = intArrayOf(0, 40, 90, 150, 220, 320)
    const val GRIND_TIME = 4f
    const val MILL_PRICE = 40          // Dinara za mlin.
    const val MILL_LOGS = 12
    const val MILL_BATCH = 4
    const val BAKE_TIME = 4f
    const val TRADER_REQUEST_CHANCE = 0.5f
    const val HERB_MAX = 15
    const val KRAUT_PER_PERSON = 3    // Kiselog kupusa po glavi.
    const val KRAUT_WINTER_SICK = 0.85f
    const val WOOL_PER_SWEATER = 2    // Vune po džemperu.
    const val SWEATER_REQUEST_BASE = 5
    const val TRADER_REQUEST_AMOUNT = 40
    const val TRADER_BRICK_PRICE = 2f
    const val HERBS_PER_PICK = 2       // Ljekovitog bilja po branju.
    const val HERB_TIME = 4f
    const val SICK_CHANCE = 0.003f
    const val SICK_HUNGRY_FACTOR = 3f
    const val SICK_ELDER_FACTOR = 2f
    const val SICK_COLD_FACTOR = 4f
    const val SICK_WINTER_FACTOR = 2f
    const val SICK_WEATHER_FACTOR = 1.5f
    const val SICK_DEATH = 0.04f
    const val SICK_DEATH_ELDER = 0.1f
    const val SICK_RECOVER = 0.3f
    const val SICK_RECOVER_ELDER = 0.15f
    const val TREAT_TIME = 3f
    const val INFIRMARY_LOGS = 10
    const val INFIRMARY_HERBS = 20
    const val CHILD_GROW_DAYS = 20    // Koliko dana treba da dijete postane odraslo.
    const val CHILD_EFFICIENCY = 0.6f // Dijete radi manje efikasno od odraslog.
    /**
     * Ages keep this order: ADULT_AGE 16 < START_AGE_MIN 18, and MOTHER_MAX_AGE 45 < ELDER_AGE 55
     * < OLD_DEATH_AGE 60.
     */
    const val MOTHER_MAX_AGE = 45
    const val ELDER_AGE = 55
    const val AXE_PRICE = 80         // Dinara za sjekiru.
    const val AXE_CHOP_TIME = 2.5f
    const val BASKET_PRICE = 60       // Dinara za korpu.
    const val MUSHROOMS_PER_PICK = 2  // Gljiva po berbi.
    const val CART_LOGS = 6
    const val CART_SPEED = 1.8f
    const val SICK_SPREAD = 0.12f
    const val HUNGRY_EFFICIENCY = 0.5f   // Efikasnost gladnih.

    // Faktor bolesti po raznovrsnosti ishrane.
    val DIET_SICK = floatArrayOf(1.3f, 1.3f, 1.1f, 1.0f, 0.85f, 0.7f)
    /**
     * Applies once the diet reaches DIET_BIRTH_VARIETY 4, which equals DIET_WINDOW, so every meal
     * in the window must differ.
     */
    const val DIET_BIRTH_FACTOR = 1.15f
    const val DIET_BIRTH_VARIETY = 4
    // Faktori po jačini nepogode.
    val DROUGHT_FIRE_FACTOR = floatArrayOf(2f, 3f, 5f)
    /**
     * Same three-entry layout as the other severity factors, in the column order of SEVERITY_ODDS.
     */
    val FROST_HEATING_FACTOR = floatArrayOf(1.25f, 1.5f, 2f)
    val DROUGHT_FISH_FACTOR = floatArrayOf(0.8f, 0.6f, 0.4f)
    val RAIN_WALK_FACTOR = floatArrayOf(0.92f, 0.85f, 0.7f)
    const val FIRE_CHANCE = 0.004f
    const val FIRE_BURN_TIME = 20f
    const val FIRE_PUT_OUT_TIME = 6f
    const val FIRE_SUMMER_FACTOR = 2f
    const val FIRE_SPREAD_CHANCE = 0.35f
    const val FIRE_SPREAD_RADIUS = 2
    const val FIRE_BIG_VILLAGE_FACTOR = 1.5f
    const val FARMER_CARRY = 12
    const val INFIRMARY_PRICE = 40     // Dinara za ambulantu.
    const val FREEZE_DAYS = 5
    const val HAY_REQUEST_CHANCE = 0.3f
    const val HAY_REQUEST_BASE = 15
    const val HAY_REQUEST_PER_ANIMAL = 3
    const val DIG_TIME = 4f
    const val WELL_PRICE = 15         // Dinara za bunar.
    const val WELL_LOGS = 3
    /**
     * At the base LOG_PRICE of 5, the winter factor gives 7 and the summer factor gives 4. Spring
     * and autumn stay at 1f and leave the price unchanged.
     */
    const val LOG_PRICE_WINTER = 1.4f
    const val LOG_PRICE_SUMMER = 0.8f
    const val RAW_FOOD_PER_PERSON = 2
    const val GRAZE_LEAVE = 0.55f
    const val GRAZE_RETURN = 0.65f
    const val FIELD_WALK_FACTOR = 0.8f
    const val CLAY_WALK_FACTOR = 0.8f
    const val COBBLE_PRICE = 3
    const val COBBLE_WALK_FACTOR = 2.5f
    const val COBBLE_BRICKS = 1
    const val FIELD_YIELD = 4
    const val FIREWOOD_PER_BAKE = 1
    const val FIREWOOD_EMERGENCY_DAYS = 3

    const val AUTUMN_WOOL_PER_SHEEP = 2
    const val AUTUMN_HAY_PER_COW = 3
    const val OLD_DEATH_AGE = 60
    const val OLD_DEATH_CHANCE = 0.01f
    const val OLD_DEATH_STEP = 0.004f
    const val ONION_SICK = 0.85f

    const val WOOL_PER_DAY = 0.5f
    const val LOG_PRICE_DAILY_CHANGE = 0.1f
    const val LOG_PRICE_DRIFT = 0.2f
}
