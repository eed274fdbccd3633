package com.evlevo.ourgame.world

/** Radnja koju savet nudi. */
enum class AdviceAction { PEOPLE, SHOP, BUILD, LOGS_TO_SPLIT, NONE }
