package com.evlevo.ourgame.world

/** Nasledjeni objekti i alati (pec, mlin, sekira, mreza, korpa, sporet). */
class Legacy(
    val kiln: Boolean = false,
    val mill: Boolean = false,
    val axe: Boolean = false,
    val net: Boolean = false,
    val basket: Boolean = false,
    val stove: Boolean = false,
)
