package com.evlevo.ourgame.world

/**
 * A const is inlined where it is used, so every user must be recompiled after a change.
 */
const val NEVER_EATEN = 99
