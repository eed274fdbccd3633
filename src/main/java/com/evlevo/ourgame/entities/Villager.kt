package com.evlevo.ourgame.entities

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.jobs.Job
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.World
import kotlin.math.sqrt

/**
 * A settlement member.
 * @property ageDays days lived (20 days to reach 16 years, then 12 days per year)
 */
class Villager(
    var name: String,
    val gender: Gender,
    var home: Building,
    occupation: Occupation = Occupation.IDLE,
    var ageDays: Int = Balance.CHILD_GROW_DAYS,
) {
    var occupation: Occupation = occupation
        internal set

    var sickDays: Int = 0
    var hungerDays: Int = 0
    var coldDays: Int = 0

    var educated: Boolean = false
    var schoolDays: Int = 0

    val isChild get() = ageDays < Balance.CHILD_GROW_DAYS
    /** Age in years: childhood days map onto 0..16, then 12 days make a year. */
    val ageYears get() = if (isChild) ageDays * Balance.ADULT_AGE / Balance.CHILD_GROW_DAYS
        else Balance.ADULT_AGE + ((ageDays - Balance.CHILD_GROW_DAYS) * Balance.LIFE_YEARS_PER_DAY).toInt()
    val isElder get() = ageYears >= Balance.ELDER_AGE
    val isSick get() = sickDays > 0
    val isHungry get() = hungerDays > 0
    val isCold get() = coldDays > 0

    fun byGender(male: String, female: String) = if (gender == Gender.MALE) male else female
    val occupationName get() = byGender(occupation.male, occupation.female)

    /**
     * Built from the starting occupation; changing occupation later does not replace it.
     */
    var job: Job? = occupation.newJob()

    var x: Float = home.tileX + 0.5f
        private set
    var y: Float = home.tileY + 0.5f
        private set
    val tileX get() = x.toInt()
    val tileY get() = y.toInt()

    var bonus: Float = 1f

    var speedBonus: Float = 1f

    /** Work and walking speed multiplier from needs, age, schooling and bonus. */
    val efficiency: Float
        get() {
            // Factors multiply, so a hungry, cold child works at 0.5 × 0.5 × 0.6 = 0.15 before the
            // bonus.
            var e = 1f
            if (isHungry) e *= Balance.HUNGRY_EFFICIENCY
            if (isCold) e *= Balance.COLD_EFFICIENCY
            if (isChild) e *= Balance.CHILD_EFFICIENCY
            if (isSick) e *= Balance.SICK_EFFICIENCY
            if (isElder) e *= Balance.ELDER_EFFICIENCY
            if (educated) e *= Balance.EDUCATED_EFFICIENCY
            return e * bonus
        }

    var cargo: Cargo? = null
    var cargoAmount = 0

    fun carry(what: Cargo, amount: Int) { cargo = what; cargoAmount = amount }
    fun dropCargo() { cargo = null; cargoAmount = 0 }

    /** Brick batches baked; sets the brick skill tier. */
    var brickBakes = 0
    val brickSkill get() = when {
        brickBakes >= Balance.MASTER_BAKES -> Skill.MASTER
        brickBakes >= Balance.JOURNEYMAN_BAKES -> Skill.JOURNEYMAN
        else -> Skill.APPRENTICE
    }

    var workProgress: Float? = null
    var path: List<Int> = emptyList()
        @JvmName("assignPath") set(newPath) { field = newPath; pathIndex = 0 }
    private var pathIndex = 0
    var facingLeft = false
        private set

    fun setPath(newPath: List<Int>) {
        path = newPath
        pathIndex = 0
    }

    fun update(world: World, dt: Float) { job?.update(this, world, dt) }

    internal fun placeAt(worldX: Float, worldY: Float) {
        x = worldX
        y = worldY
    }

    /** Moves along the current path; returns true once the path is finished. */
    fun walk(map: GameMap, dt: Float): Boolean {
        var dt = dt
        // Time left after reaching a waypoint carries on to the next one, so one update can cross
        // several tiles.
        while (dt > 0 && pathIndex < path.size) {
            val target = path[pathIndex]
            val tx = map.xOf(target) + 0.5f
            val ty = map.yOf(target) + 0.5f
            val dx = tx - x; val dy = ty - y
            val dist = sqrt(dx * dx + dy * dy)
            // The 0.01 dead zone keeps the sprite from flipping on nearly vertical moves.
            if (dx < -0.01f) facingLeft = true else if (dx > 0.01f) facingLeft = false
            // the terrain under the current tile speeds up or slows down the walk
            val speed = (map.speedFactor * Balance.WALK_SPEED * efficiency * speedBonus) *
                map.get(tileX, tileY).walkFactor.coerceAtLeast(0.1f)
            val step = speed * dt
            // Subtracts only the time spent reaching this waypoint.
            if (dist <= step) { x = tx; y = ty; dt -= dist / speed; pathIndex++ }
            else { x += dx / dist * step; y += dy / dist * step; dt = 0f }
        }
        // An empty or finished path reports done at once.
        return pathIndex >= path.size
    }

    companion object {
        /** Days lived for the given age in years, the inverse of [ageYears] for adults. */
        fun daysForAge(years: Int): Int = ((years - Balance.ADULT_AGE) / Balance.LIFE_YEARS_PER_DAY).toInt() + Balance.CHILD_GROW_DAYS
    }
}
