package com.evlevo.ourgame.world

/** Zvukovi koje igra moze da zatrazi. */
enum class GameSound { CHOP, SPLASH }
