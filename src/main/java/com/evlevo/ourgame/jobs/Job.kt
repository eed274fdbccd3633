package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/** Posao koji seljak radi. */
interface Job {
    /**
     * Fixed label set by each job.
     */
    val name: String

    /** Jedan korak posla; [dt] je proteklo vrijeme. */
    fun update(villager: Villager, world: World, dt: Float)

    /**
     * Posao se gasi: vrati sve što je zauzeo u svijetu (rezerviranu livadu,
     * uzeto žito…).
     */
    fun release(world: World) {}
}
