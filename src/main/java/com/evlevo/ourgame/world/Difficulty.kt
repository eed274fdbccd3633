package com.evlevo.ourgame.world

/** Težina igre: utiče na početne zalihe, grejanje, požare i bolesti. */
enum class Difficulty(val label: String, val description: String,
                      val start: Float, val heating: Float, val fire: Float, val sickness: Float) {
    /**
     * Each number is a factor where NORMAL holds 1.0. EASY's fire value of 0.5 is half of
     * NORMAL's.
     */
    EASY("Lako", "Više zaliha na početku, blaže zime, ređi požari i bolesti.", 1.5f, 0.8f, 0.5f, 0.7f),
    NORMAL("Normalno", "Igra kako je zamišljena.", 1.0f, 1.0f, 1.0f, 1.0f),
    HARD("Teško", "Manje zaliha, oštrije zime, češći požari i bolesti.", 0.7f, 1.2f, 1.5f, 1.3f)
}
