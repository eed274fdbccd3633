package com.evlevo.ourgame.world

/** Savet: tekst, ozbiljnost i radnja. */
class Advice(val text: String, val level: AdviceLevel, val action: AdviceAction)
