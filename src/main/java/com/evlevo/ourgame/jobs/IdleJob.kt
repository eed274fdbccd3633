package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/** Seljak bez posla: ide kući, a dijete u školu dok je otvorena. */
class IdleJob : Job {

    override val name = "Slobodan"
    private var target: Any? = null

    override fun update(villager: Villager, world: World, dt: Float) {
        // Djeca idu u školu kad je otvorena; inače svi idu kući.
        val school = if (villager.isChild && world.schoolOpen) world.school else null
        val dest = school ?: villager.home

        // Identity check: a path is only sought when the destination changes. It is not sought
        // again if none was found.
        if (dest !== target) {
            target = dest
            val path = world.pathTo(villager, dest.tileX, dest.tileY)
            if (path != null) villager.setPath(path)
        }
        villager.walk(world.map, dt)
    }
}
