/*
 * Runs a tailor as a state machine. DECIDE heads for the nearest SEWING building, or home when
 * there is none, and walks there only when there is work to do. On arrival the wool for one
 * sweater is taken from stock and held in wool while KNIT runs, and finishing stores one sweater.
 * release returns any held wool, so an interrupted knit loses none.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/** Krojač/švalja — od vune šije džempere. */
class TailorJob : Job {

    override val name = "Švalja"

    private enum class State { DECIDE, WALK_TO_SHOP, KNIT, WAIT }

    private var state = State.DECIDE
    private var timer = 0f
    private var wool = 0

    override fun update(villager: Villager, world: World, dt: Float) {
        val map = world.map
        when (state) {

            State.DECIDE -> {
                val shop = world.buildings
                    .filter { it.type == BuildingType.SEWING }
                    .minByOrNull {
                        val dx = it.tileX - villager.tileX
                        val dy = it.tileY - villager.tileY
                        // The squared distance gives the same ordering as the true distance
                        // without a square root; on a tie, such as (3,4) and (5,0) both giving 25,
                        // minByOrNull keeps the first building found.
                        dx * dx + dy * dy
                    }
                // Nema radionice → ide kući i čeka.
                val target = shop ?: villager.home
                val to = world.pathTo(villager, target.tileX, target.tileY)
                // The path is set even when waiting follows, so WAIT walks toward the shop or
                // home.
                if (to != null) villager.setPath(to)
                if (shop != null && to != null && hasWork(world))
                    state = State.WALK_TO_SHOP else waitAWhile()
            }

            State.WALK_TO_SHOP -> if (villager.walk(map, dt)) {
                // This checks again on arrival, since the stock may have changed after DECIDE.
                if (hasWork(world)) {
                    wool = Balance.WOOL_PER_SWEATER
                    // The wool leaves the stock before knitting begins; the amount stays in wool
                    // until the sweater is done.
                    world.resources.wool -= wool
                    timer = 0f
                    state = State.KNIT
                } else waitAWhile()
            }

            State.KNIT -> {
                timer += dt * villager.efficiency
                villager.workProgress = timer / KNIT_TIME
                if (timer >= KNIT_TIME) {
                    villager.workProgress = null
                    world.store(Stock.SWEATERS, 1)
                    // This is cleared so that release does not refund wool already turned into a
                    // sweater.
                    wool = 0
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
     * Work requires wool for a whole sweater and room in the sweater stock.
     */
    private fun hasWork(world: World): Boolean =
        world.resources.wool >= Balance.WOOL_PER_SWEATER &&
                !world.isFull(Stock.SWEATERS)

    override fun release(world: World) {
        // wool is nonzero only while a knit is in progress.
        if (wool > 0) world.resources.wool += wool
        wool = 0
    }

    private fun waitAWhile() { timer = Balance.IDLE_RETRY_TIME; state = State.WAIT }

    companion object {
        private const val KNIT_TIME = Balance.KNIT_TIME
    }
}
