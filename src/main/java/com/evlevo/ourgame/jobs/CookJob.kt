/*
 * Runs a villager as a cook through a state machine, and every task starts with a walk home.
 * DECIDE sets the path home and chooses a task: cooking when stored meals fall below
 * Balance.MEAL_BUFFER_DAYS per villager and recipe finds a dish, otherwise pickling via
 * world.pickle when world.shouldPickle holds, otherwise waiting. Each walking state checks its
 * condition again on arrival, and each work state advances a timer scaled by efficiency before
 * returning to DECIDE. recipe in the companion picks the dish from stock, season and the diet-day
 * counts.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.DietGroup
import com.evlevo.ourgame.world.Season
import com.evlevo.ourgame.world.World

/**
 * Kuvar. Doma kuha obroke, kadar jih primanjkuje, sicer kisa zelje.
 */
class CookJob : Job {

    override val name = "Kuvar"

    private enum class State {
        DECIDE, WALK_HOME_TO_COOK, COOK,
        WALK_HOME_TO_PICKLE, PICKLE, WAIT
    }

    private var state = State.DECIDE
    private var timer = 0f

    /**
     * This default is overwritten before COOK is entered, so it is only read after a dish has been
     * taken.
     */
    private var cooking = DISHES[1]

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        val res = world.resources

        when (state) {
            State.DECIDE -> {
                // Kuhanje in kisanje potekata doma.
                val home = world.pathTo(villager, villager.home.tileX, villager.home.tileY)
                if (home != null) villager.path = home

                when {
                    // Cooking takes priority over pickling, and both require a reachable home.
                    shouldCook(world) && home != null -> state = State.WALK_HOME_TO_COOK
                    world.shouldPickle && home != null -> state = State.WALK_HOME_TO_PICKLE
                    else -> {
                        timer = Balance.IDLE_RETRY_TIME
                        state = State.WAIT
                    }
                }
            }

            State.WALK_HOME_TO_COOK -> {
                if (villager.walk(map, dt)) {
                    // The recipe is chosen again on arrival, because stock may have changed during
                    // the walk. If there is no dish or the 4 units can't be taken, it returns to
                    // DECIDE without spending firewood.
                    val dish = recipe(world)
                    if (dish == null || !world.take(dish.stock, 4)) {
                        state = State.DECIDE
                        return
                    }
                    res.firewood -= Balance.FIREWOOD_PER_COOK
                    cooking = dish
                    timer = 0f
                    state = State.COOK
                }
            }

            State.COOK -> {
                timer += dt * villager.efficiency
                villager.workProgress = timer / Balance.COOK_TIME
                if (timer >= Balance.COOK_TIME) {
                    // Meals added equal world.mealsPerCook × the dish multiplier. For example, 4
                    // meals per cook with flour's multiplier of 2 gives 8 meals. world.ate then
                    // records the dish's diet group.
                    res.meals += world.mealsPerCook * cooking.multiplier
                    world.ate(cooking.group)
                    villager.workProgress = null
                    state = State.DECIDE
                }
            }

            State.WALK_HOME_TO_PICKLE -> {
                if (villager.walk(map, dt)) {
                    timer = 0f
                    // Pickling is checked again on arrival and skipped if it is no longer wanted.
                    state = if (world.shouldPickle) State.PICKLE else State.DECIDE
                }
            }

            State.PICKLE -> {
                timer += dt * villager.efficiency
                villager.workProgress = timer / Balance.PICKLE_TIME
                if (timer >= Balance.PICKLE_TIME) {
                    villager.workProgress = null
                    // The time is spent even if pickling stopped being wanted during the work.
                    if (world.shouldPickle) world.pickle()
                    state = State.DECIDE
                }
            }

            State.WAIT -> {
                villager.walk(map, dt)
                timer -= dt
                if (timer <= 0f) state = State.DECIDE
            }
        }
    }

    /**
     * Nothing is reserved or booked by this job, so there is nothing to undo.
     */
    override fun release(world: World) = Unit

    /** Jed iz enega živila; multiplikator pomnoži število skuhanih obrokov. */
    class Dish(val stock: Stock, val group: DietGroup, val multiplier: Int)

    companion object {
        /**
         * List order matters, because maxByOrNull keeps the first of equal candidates. Flour
         * therefore wins ties, and DISHES[1] is the food dish.
         */
        val DISHES = listOf(
            Dish(Stock.FLOUR, DietGroup.GRAIN, Balance.BREAD_MULTIPLIER), // moka da dvojno število obrokov
            Dish(Stock.FOOD, DietGroup.FOOD, 1),
            Dish(Stock.GRAIN, DietGroup.GRAIN, 1),
            Dish(Stock.POTATO, DietGroup.POTATO, 1),
            Dish(Stock.CABBAGE, DietGroup.CABBAGE, 1),
            Dish(Stock.ONION, DietGroup.ONION, 1),
            Dish(Stock.PEPPER, DietGroup.PEPPER, 1),
            Dish(Stock.SAUERKRAUT, DietGroup.SAUERKRAUT, 1)
        )

        /**
         * Katero jed kuhati: med jedmi, ki jih je na zalogi vsaj 4, po možnosti
         * sezonske, tisto z največ dnevi v dietDays njene skupine. Brez drv vrne null.
         * Kislo zelje je sezonsko pozimi in spomladi; zelje jeseni le, ko je kislega dovolj.
         */
        fun recipe(world: World): Dish? {
            // Firewood is checked first, so no dish is offered without fuel for one cook.
            if (world.resources.firewood < Balance.FIREWOOD_PER_COOK) return null
            // The threshold of 4 matches the world.take(dish.stock, 4) call in WALK_HOME_TO_COOK.
            val available = DISHES.filter { world.amountOf(it.stock) >= 4 }
            return available
                .filter { dish ->
                    when (dish.stock) {
                        // Sauerkraut is preferred only in winter and spring. Cabbage is held back
                        // in autumn until sauerkraut reaches world.krautTarget. If this filter
                        // leaves nothing, all available dishes are used, so in summer with only
                        // sauerkraut in stock, sauerkraut is still cooked.
                        Stock.SAUERKRAUT -> world.calendar.season == Season.WINTER ||
                                world.calendar.season == Season.SPRING
                        Stock.CABBAGE -> world.calendar.season != Season.AUTUMN ||
                                world.resources.sauerkraut >= world.krautTarget
                        else -> true
                    }
                }
                .ifEmpty { available }
                .maxByOrNull { world.dietDays[it.group.ordinal] }
        }

        fun canCook(world: World): Boolean = recipe(world) != null

        /**
         * For example, with 10 villagers and a buffer of 2, cooking continues while fewer than 20
         * meals are stored and a recipe is available.
         */
        fun shouldCook(world: World): Boolean =
            world.resources.meals < world.villagers.size * Balance.MEAL_BUFFER_DAYS && canCook(world)
    }
}
