package com.evlevo.ourgame.world

import kotlin.random.Random

/** Zajednicki generator slucajnih brojeva za igru, sejan vremenom. */
val gameRandom: Random = Random(System.currentTimeMillis() xor (System.nanoTime() shl 17))
