package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.Stock

/**
 * Srpske oblasti — regioni koji se biraju u startu. Regija postavlja fiksne
 * uslove: kakvu šumu ima, kolike prinose, kakav mraz, kako se zove selo
 * i kako izgleda mapa.
 */
enum class Region(
    val label: String,
    val village: String,      // ime sela
    val direction: String,    // strana sveta
    val pros: String,
    val cons: String,
    val mapX: Float,          // položaj na mapi Srbije (0..1)
    val mapY: Float,
    val specialty: Stock,     // šta puno ima
    val forestDensity: Float = Balance.FOREST_DENSITY,
    val fieldYield: Float = 1f,
    val heating: Float = 1f,
    val fish: Float = 1f,
    val logPrice: Float = 1f,
    val fairPrice: Float = 1f,
    val floods: Boolean = false,
    // Mapa sela.
    val mapWidth: Int = Balance.MAP_WIDTH,
    val mapHeight: Int = Balance.MAP_HEIGHT,
    val lockedColumns: Int = Balance.MAP_LOCKED_COLUMNS,
) {
    /**
     * Uses every default: all multipliers 1, forest density 0.55, an 84x46 map with 16 locked
     * columns.
     */
    SUMADIJA("Šumadija", "Lipovac", "sredina",
        "Svega pomalo: šuma, reka, livade.", "Ništa posebno.",
        0.48f, 0.50f, Stock.BRICKS),
    /**
     * Multipliers are relative to 1, so fieldYield 2.0 doubles field output and logPrice 1.4 adds
     * 40% to log prices.
     */
    RAVNICA("Ravnica", "Ravno Polje", "sever",
        "Plodna zemlja: njive daju duplo.", "Malo šume: drvo je retko.",
        0.52f, 0.86f, Stock.GRAIN,
        forestDensity = 0.42f, fieldYield = 2.0f, logPrice = 1.4f),
    PLANINA("Planina", "Gornje Selo", "zapad",
        "Gusta šuma, trupci se dobro plaćaju.", "Ljute zime (više ogreva), njive daju upola.",
        0.16f, 0.48f, Stock.FIREWOOD,
        forestDensity = 0.62f, heating = 1.5f, fieldYield = 0.5f, logPrice = 1.3f),
    PODUNAVLJE("Podunavlje", "Dubrava", "istok",
        "Puno ribe: ulov je duplo veći.", "Reka se u proleće izliva (uništi setvu kraj reke).",
        0.84f, 0.62f, Stock.FOOD, fish = 2f, floods = true),
    // Ostrvo: manja mapa; fair 1.4 (trgovci čamcem).
    ADA("Ada", "Ada", "jug, na reci",
        "Trgovci dolaze čamcem: na vašaru plaćaju više.", "Malo zemlje.",
        0.70f, 0.18f, Stock.FOOD,
        fish = 1.5f,
        fairPrice = 1.4f,
        mapWidth = 50, mapHeight = 26, lockedColumns = 8);

    companion object {
        /**
         * A null or unknown name falls back to SUMADIJA, so a missing or stale saved name still
         * loads.
         */
        fun of(name: String?): Region = entries.firstOrNull { it.name == name } ?: SUMADIJA
    }
}
