/*
 * Names each goods kind with two Serbian forms for messages: label in the accusative, as the
 * object of a verb, and of in the genitive, as used after amounts.
 */
package com.evlevo.ourgame.economy

/** Vrste robe, sa oblicima naziva za poruke. */
enum class Stock(val label: String, val of: String) {
    FOOD("hranu", "hrane"),
    FIREWOOD("ogrev", "ogreva"),
    BRICKS("cigle", "cigli"),
    GRAIN("žito", "žita"),
    FLOUR("brašno", "brašna"),
    HAY("seno", "sena"),
    WOOL("vunu", "vune"),
    SWEATERS("džempere", "džempera"),
    HERBS("trave", "trava"),
    POTATO("krompir", "krompira"),
    CABBAGE("kupus", "kupusa"),
    ONION("luk", "luka"),
    PEPPER("papriku", "paprike"),
    SAUERKRAUT("kiseli kupus", "kiselog kupusa"),
}
