/*
 * Walks the villager to the first SCHOOL building, or home when there is none, asking for a new
 * path only when that target changes.
 */
package com.evlevo.ourgame.jobs

import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.World

/** Učitelj — ide u školu, a dok škola ne postoji, kući. */
class TeacherJob : Job {

    override val name = "Učitelj"

    override fun release(world: World) {
        super.release(world)
    }

    private var target: Any? = null

    override fun update(villager: Villager, world: World, dt: Float) {
        val school = world.buildings.firstOrNull { it.type == BuildingType.SCHOOL }
        val wanted = school ?: villager.home
        // The check compares references, and target starts null, so the first update always
        // requests a path; a null path still records the target, so no new request is made until
        // the target changes.
        if (wanted !== target) {
            target = wanted
            world.pathTo(villager, wanted.tileX, wanted.tileY)?.let { villager.setPath(it) }
        }
        villager.walk(world.map, dt)
    }
}
