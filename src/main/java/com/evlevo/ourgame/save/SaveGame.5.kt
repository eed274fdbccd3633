package com.evlevo.ourgame.save

import kotlinx.serialization.Serializable

/**
 * Holds the save format as SaveData. Because its fields are var, a loaded snapshot can be patched
 * in place before use. When a save lacks a key, the default is used, so a file without "version"
 * reads as 12 and cannot be told apart from a current save by that field alone. SaveData holds
 * arrays, and a data class compares arrays by reference in equals and hashCode. Two snapshots with
 * the same contents in separate arrays are therefore unequal.
 */
object SaveGame {

    /**
     * Serializable snapshot of the whole game. New fields MUST have defaults
     * so older saves still load (missing keys fall back to the default).
     */
    @Serializable
    data class SaveData(
        var version: Int = 12,
        var region: String = "SUMADIJA",
        var mapWidth: Int = 0, var mapHeight: Int = 0,
        var tiles: String = "", var riverY: IntArray = intArrayOf(),
        var villageX: Int = 0,
        var villageY: Int = 0,
        var unlockedFromX: Int = 0,
        var mapSeed: Long = 0,
        var storedLogs: Int = 0,
        var villageLevel: Int = -1,
        var horses: Int = 0,
        var logPiles: IntArray = intArrayOf(),
        var grain: Int = 0, var flour: Int = 0, var hay: Int = 0,
        var wool: Int = 0, var sweaters: Int = 0, var herbs: Int = 0,
        var potato: Int = 0, var cabbage: Int = 0, var onion: Int = 0,
        var pepper: Int = 0, var sauerkraut: Int = 0,
        var hasPickled: Boolean = false,
        var portGoods: IntArray = intArrayOf(),
        var traderDays: Int = 0,
        var traderVisits: Int = 0,
        var traderOffers: Array<String> = emptyArray(),
        var hasIronTools: Boolean = false,
        var hasBetterSeeds: Boolean = false,
        var hasSalt: Boolean = false,
        var fieldPlans: Array<String> = emptyArray(),
        var cropKinds: IntArray = intArrayOf(),
        var diet: IntArray = intArrayOf(),
        var fires: FloatArray = floatArrayOf(),
        var weather: String = "",
        var weatherDays: Int = 0,
        var nextWeather: String = "",
        var nextWeatherDay: Int = 0,
        var nextWeatherDays: Int = 0,
        var weatherSeverity: Int = 2,
        var nextWeatherSeverity: Int = 2,
        var logDrift: Float = 1f,
        var logBoomDays: Int = 0,
        var fairFactor: Float = 1f,
        var fairDeal: String = "",
        var fields: IntArray = intArrayOf(),
        var crops: IntArray = intArrayOf(),
        var day: Int = 1,
        var dayTime: Float = 0f,
        var dinars: Int = 0,
        var food: Int = 0,
        var meals: Int = 0,
        var firewood: Int = 0,
        var logsSold: Int = 0,
        var logsToRiver: Boolean = true,
        var hasBetterAxe: Boolean = false,
        var bricks: Int = 0,
        var hasNet: Boolean = false,
        var hasBasket: Boolean = false,
        var hasStove: Boolean = false,
        var aidCooldown: Int = 0,
        var saplings: IntArray = intArrayOf(),
        var cutTiles: IntArray = intArrayOf(),
        var wintersSurvived: Int = 0,
        var nameIndex: Int = 0,
        var childNameIndex: Int = 0,
        var difficulty: String = "NORMAL",
        var chronicle: Array<String> = emptyArray(),
        var bornCount: Int = 0,
        var diedCount: Int = 0,
        var maxPeople: Int = 0,
        var familiesCame: Int = 0,
        var buildings: Array<BuildingData> = emptyArray(),
        var choppingBlock: Int = 0,
        var coldHouses: IntArray = intArrayOf(),
        var sites: Array<SiteData> = emptyArray(),
        var villagers: Array<VillagerData> = emptyArray(),
        var logs: FloatArray = floatArrayOf()
    )

}
