package com.evlevo.ourgame.world

/** Stepen ozbiljnosti saveta. */
enum class AdviceLevel { DANGER, WARNING, TIP }
