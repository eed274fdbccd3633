package com.evlevo.ourgame.entities

import com.evlevo.ourgame.config.Balance
/** A craft's mastery tiers; [next] is the work count needed for the following tier. */
enum class Skill(val male: String, val female: String, val next: Int?) {
    /**
     * Thresholds match Villager.brickSkill: 10 bakes for journeyman, 30 for master.
     */
    APPRENTICE("šegrt", "šegrtica", Balance.JOURNEYMAN_BAKES),
    JOURNEYMAN("kalfa", "kalfa", Balance.MASTER_BAKES),
    MASTER("majstor", "majstorica", null)
}
