/*
 * Handles fixed-price purchases. Each buy first checks stock room or whether the item is already
 * owned; then pay deducts dinars, runs the give callback and posts a confirmation, returning true
 * only on success.
 */
package com.evlevo.ourgame.economy

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.world.World

/** Kupovina u prodavnici. */
class Shop(private val world: World) {

    fun buyFood(): Boolean {
        if (world.resources.food >= world.foodCapacity) {
            return world.onMessage("Nema mesta za hranu (${world.foodCapacity}). Sagradi skladište.").let { false }
        }
        return pay(Balance.SHOP_FOOD_PRICE, "10 hrane") { world.store(Stock.FOOD, Balance.SHOP_FOOD_AMOUNT) }
    }

    fun buyFirewood(): Boolean {
        if (world.resources.firewood >= world.firewoodCapacity) {
            return world.onMessage("Nema mesta za ogrev (${world.firewoodCapacity}). Sagradi skladište.").let { false }
        }
        return pay(Balance.SHOP_FIREWOOD_PRICE, "10 ogreva") { world.store(Stock.FIREWOOD, Balance.SHOP_FIREWOOD_AMOUNT) }
    }

    /**
     * An already owned tool refuses with false and no message, unlike the food, firewood and horse
     * refusals.
     */
    fun buyAxe() = world.hasBetterAxe.let { if (it) false else pay(Balance.AXE_PRICE, "bolja sekira") { world.hasBetterAxe = true } }

    fun buyNet() = world.hasNet.let { if (it) false else pay(Balance.NET_PRICE, "ribarska mreža") { world.hasNet = true } }

    fun buyBasket() = world.hasBasket.let { if (it) false else pay(Balance.BASKET_PRICE, "korpa za pečurke") { world.hasBasket = true } }

    fun buyStove() = world.hasStove.let { if (it) false else pay(Balance.STOVE_PRICE, "šporet") { world.hasStove = true } }

    /**
     * A capacity of zero means there is no stable, so the message asks to build one rather than
     * another.
     */
    fun buyHorse(): Boolean {
        if (world.horses >= world.horseCapacity) {
            return world.onMessage(
                if (world.horseCapacity == 0) "Konju treba štala (Gradnja)." else "Štala je puna: sagradi još jednu."
            ).let { false }
        }
        return pay(Balance.HORSE_PRICE, "konj. Postavi kočijaša u kartici Ljudi") { world.horses += 1 }
    }

    /**
     * Dinars are deducted before give runs, and nothing is taken or given when the balance is
     * short. The price check allows spending down to exactly zero.
     */
    private fun pay(price: Int, what: String, give: () -> Unit): Boolean {
        val r = world.resources
        if (r.dinars < price) {
            return world.onMessage("Nema dovoljno dinara (treba $price, imate ${r.dinars}).").let { false }
        }
        r.dinars -= price
        give()
        world.onMessage("Kupljeno: $what.")
        return true
    }
}
