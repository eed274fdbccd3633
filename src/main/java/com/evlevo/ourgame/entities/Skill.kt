package com.evlevo.ourgame.entities

/** A craft's mastery tiers; [next] is the work count needed for the following tier. */
enum class Skill(val male: String, val female: String, val next: Int?) {
    /**
     * Thresholds match Villager.brickSkill: 10 bakes for journeyman, 30 for master.
     */
    APPRENTICE("šegrt", "šegrtica", 10),
    JOURNEYMAN("kalfa", "kalfa", 30),
    MASTER("majstor", "majstorica", null)
}
