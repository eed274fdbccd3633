package com.evlevo.ourgame.entities

/** What a villager carries from place to place. */
enum class Cargo {
    /**
     * A villager carries one kind at a time, together with an amount.
     */
    LOG, MUSHROOMS, FISH, CLAY, GRAIN, EGGS, MILK, WOOL, HAY, HERBS, POTATO, CABBAGE, ONION, PEPPER
}
