package com.evlevo.ourgame.world

import com.evlevo.ourgame.entities.Gender

/** Lik sa kojim selo počinje novu igru. */
class Founder(val name: String, val gender: Gender, val ageDays: Int, val brickBakes: Int, val educated: Boolean = false)
