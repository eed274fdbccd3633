/*
 * Runs seasonal weather once climate change begins. On a season's first day, schedule may pick a
 * rain, drought or frost along with a severity, start day and length. newDay then announces it a
 * day early, switches it on, counts it down and ends it. While it is active, the kind and severity
 * pick factors from Balance arrays that slow walking, cut fishing and raise heating and fire risk.
 */
package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance

/** Klima: vremenske nepogode koje se najavljuju dan ranije i menjaju hod, ribolov, grejanje, požare i rast useva. */
class Climate(private val world: World) {
    var current = WeatherKind.NONE
        internal set
    var daysLeft = 0
        internal set

    /** 1 sitno, 2 obično, 3 jako: posledice skaliraju po stepenu. */
    var severity = 2
        internal set
    /**
     * Severity 1 to 3 maps to indexes 0 to 2, so each factor array needs three entries.
     */
    private fun pick(v: FloatArray): Float = v[(severity - 1).coerceIn(0, 2)]

    /** 0-3: jačina klimatskih promena, raste sa godinama. */
    val strength: Int get() {
        val past = world.calendar.year - Balance.CLIMATE_START_YEAR
        // The first year after CLIMATE_START_YEAR gives 1. Each further CLIMATE_STEP_YEARS years
        // add one, capped at 3.
        return if (past <= 0) 0 else minOf(3, (past - 1) / Balance.CLIMATE_STEP_YEARS + 1)
    }
    var nextDay = 0
        internal set
    var nextDays = 0
        internal set
    var next = WeatherKind.NONE
        internal set
    var nextSeverity = 2
        internal set

    val walkFactor: Float get() = if (current == WeatherKind.RAIN) pick(Balance.RAIN_WALK_FACTOR) else 1f
    val fishFactor: Float get() = if (current == WeatherKind.DROUGHT) pick(Balance.DROUGHT_FISH_FACTOR) else 1f
    /** Mraz: kuće troše više ogreva. */
    val heatingFactor: Float get() = if (current == WeatherKind.FROST) pick(Balance.FROST_HEATING_FACTOR) else 1f
    /** Suša diže rizik od požara. */
    val fireFactor: Float get() = if (current == WeatherKind.DROUGHT) pick(Balance.DROUGHT_FIRE_FACTOR) else 1f
    /** Naziv koji igrač vidi, po stepenu. */
    val name: String get() = current.nameFor(severity)
    val label: String? get() = if (current == WeatherKind.NONE) null else "$name ${daysLeft}d"

    /** Koliko dana rasta usevi dobiju danas. */
    fun cropGrowth(day: Int): Int = when (current) {
        WeatherKind.RAIN -> if (severity >= 3) 1 else 2
        // Mild or normal drought gives growth only on odd days. Severe drought stops growth
        // entirely.
        WeatherKind.DROUGHT -> if (severity >= 3) 0 else (if (day % 2 == 0) 0 else 1)
        else -> 1
    }

    internal fun newDay() {
        val cal = world.calendar
        // The decrement runs before the test. Weather started with daysLeft 2 survives the next
        // newDay and ends on the one after.
        if (current != WeatherKind.NONE && --daysLeft <= 0) {
            world.onMessage(when (current) {
                WeatherKind.RAIN -> "Kiša je prestala."
                WeatherKind.DROUGHT -> "Suša je prošla: pala je kiša."
                WeatherKind.FROST -> "Zima je popustila."
                WeatherKind.NONE -> ""
            })
            current = WeatherKind.NONE
        }
        // The ending check above runs first. Weather capped to end by day 1 of the next season is
        // therefore cleared before a new one is scheduled.
        if (cal.dayOfSeason == 1) {
            next = WeatherKind.NONE
            // Na prvi dan proleća 11. godine počinju klimatske promene.
            if (cal.year == Balance.CLIMATE_START_YEAR + 1 && cal.season == Season.SPRING) {
                world.onMessage("Klima se menja! Od sada ponekad pada kiša, leti zna da bude suša, a zime su ljuće. Nekad blago, nekad jako. Sve se najavljuje dan ranije.")
            }
            schedule()
        }
        // When nextDay is 2, this warning fires on day 1, in the same call that scheduled it.
        if (next != WeatherKind.NONE && cal.dayOfSeason == nextDay - 1) {
            val n = next.nameFor(nextSeverity)
            world.onMessage(when (next) {
                WeatherKind.RAIN -> if (nextSeverity >= 3) "Sutra stiže pljusak ($nextDays dana): teško se hoda, a polja su pod vodom."
                    else "Sutra: ${n.lowercase()} ($nextDays dana). Sporije se hoda, ali žito brže raste."
                WeatherKind.DROUGHT -> "Sutra počinje ${n.lowercase()} ($nextDays dana): žito sporo raste, riba slabo, lako izbije požar!"
                WeatherKind.FROST -> "Sutra: ${n.lowercase()} ($nextDays dana). Kuće će trošiti više ogreva!"
                WeatherKind.NONE -> ""
            })
        }
        if (next != WeatherKind.NONE && cal.dayOfSeason == nextDay) {
            current = next; severity = nextSeverity; daysLeft = nextDays; next = WeatherKind.NONE
            world.onMessage("$name!")
        }
        // This is refreshed every day, so the map picks up both the start and the end of rain.
        world.map.speedFactor = walkFactor
    }

    private fun schedule() {
        val str = strength
        if (str == 0) return                                   // prvih deset godina mirno
        val r = world.random
        // The chance grows with strength. If the roll fails, next stays NONE for the whole season.
        if (r.nextFloat() >= str * Balance.WEATHER_CHANCE_STEP + Balance.WEATHER_CHANCE) return
        next = when (world.calendar.season) {
            Season.SPRING, Season.AUTUMN -> WeatherKind.RAIN
            Season.SUMMER -> if (r.nextFloat() < 0.75f) WeatherKind.DROUGHT else WeatherKind.RAIN
            Season.WINTER -> WeatherKind.FROST
        }
        // Verovatnoće stepena zavise od jačine klime.
        val odds = Balance.SEVERITY_ODDS[str - 1]
        val f = r.nextFloat()
        // The odds are cumulative thresholds. With odds of 0.5 and 0.3, a roll of 0.6 gives
        // severity 2.
        nextSeverity = if (f < odds[0]) 1 else if (f < odds[0] + odds[1]) 2 else 3
        nextDay = 2 + r.nextInt(3)                          // dan sezone 2-4
        // The length is severity plus 0 or 1 days, cut so the event ends by day 1 of the next
        // season.
        nextDays = minOf(nextSeverity + r.nextInt(2), Balance.SEASON_DAYS - nextDay + 1)
    }

    /**
     * Only the two severities are clamped. The walk factor is reapplied because no newDay runs on
     * load.
     */
    internal fun restore(current: WeatherKind, daysLeft: Int, next: WeatherKind, nextDay: Int, nextDays: Int, severity: Int = 2, nextSeverity: Int = 2) {
        this.current = current; this.daysLeft = daysLeft; this.next = next; this.nextDay = nextDay; this.nextDays = nextDays
        this.severity = severity.coerceIn(1, 3); this.nextSeverity = nextSeverity.coerceIn(1, 3)
        world.map.speedFactor = walkFactor
    }
}
