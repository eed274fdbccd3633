package com.evlevo.ourgame.world

import kotlin.math.roundToInt

/** Šta se dobija za ponudu trgovcu: novac, trave, cigle ili stvari. */
enum class TradeReward(val label: String, val unique: Boolean, val value: Int = 0) {
    DINARS("din", false),
    HERBS("lekovitih trava", false),
    BRICKS("cigli", false),
    COW("krava", false, 60),
    SHEEP("ovca", false, 35),
    /**
     * roundToInt makes the label read "+10%". Both texts are fixed when the enum loads.
     */
    IRON_TOOLS("gvozdeni alat (svi rade +${10.000002f.roundToInt()}%)", true, 140),
    /**
     * Shows "+25%".
     */
    BETTER_SEEDS("bolje seme (njive +${25.0f.roundToInt()}%)", true, 100),
    SALT("so (svako kuvanje +1 obrok)", true, 120),
}
