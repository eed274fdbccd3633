package com.evlevo.ourgame.save

import kotlinx.serialization.Serializable

object SaveGame {
    /**
     * Each new SaveData takes this value through its version field, so a freshly built save
     * carries the current format number.
     */
    const val VERSION = 12

    // Declaration order sets the serial element indices; keep it stable across versions.
    @Serializable
    class SaveData {
        /**
         * Filled in when the object is built and written with the rest of the data, so the format
         * number travels inside each save.
         */
        var version = VERSION

        /**
         * Kept as the enum constant's name, not the enum itself, so renaming a Region constant
         * changes what gets written.
         */
        var region: String = Region.SUMADIJA.name
        var mapWidth = 0
        var mapHeight = 0
        var tiles = ""
        var riverY = intArrayOf()
        var villageX = 0
        var villageY = 0
        var unlockedFromX = 0
        var mapSeed = 0L
        var storedLogs = 0
        var villageLevel = -1
        var horses = 0
        var logPiles = intArrayOf()
        var grain = 0
        var flour = 0
        var hay = 0
        var wool = 0
        var sweaters = 0
        var herbs = 0
        var potato = 0
        var cabbage = 0
        var onion = 0
        var pepper = 0
        var sauerkraut = 0
        var hasPickled = false
        var portGoods = intArrayOf()
        var traderDays = 0
        var traderVisits = 0
        var traderOffers = arrayOf<String>()
        var hasIronTools = false
        var hasBetterSeeds = false
        var hasSalt = false
        var fieldPlans = arrayOf<String>()
        var cropKinds = intArrayOf()
        var diet = intArrayOf()
        var fires = floatArrayOf()
        var weather: String = ""
        var weatherDays = 0
        var nextWeather: String = ""
        var nextWeatherDay = 0
        var nextWeatherDays = 0
        var weatherSeverity = 2
        var nextWeatherSeverity = 2
        var logDrift = 1f
        var logBoomDays = 0
        var fairFactor = 1f
        var fairDeal: String = ""
        var fields = intArrayOf()
        var crops = intArrayOf()
        var day = 1
        var dayTime = 0f
        var dinars = 0
        var food = 0
        var meals = 0
        var firewood = 0
        var logsSold = 0
        var logsToRiver = true
        var hasBetterAxe = false
        var bricks = 0
        var hasNet = false
        var hasBasket = false
        var hasStove = false
        var aidCooldown = 0
        var saplings = intArrayOf()
        var cutTiles = intArrayOf()
        var wintersSurvived = 0
        var nameIndex = 0
        var childNameIndex = 0
        /**
         * Stored by name like region, so renaming a Difficulty constant changes what gets written.
         */
        var difficulty = Difficulty.NORMAL.name
        var chronicle = arrayOf<String>()
        var bornCount = 0
        var diedCount = 0
        var maxPeople = 0
        var familiesCame = 0
        var buildings = arrayOf<BuildingData>()
        var choppingBlock = 0
        var coldHouses = intArrayOf()
        var sites = arrayOf<SiteData>()
        var villagers = arrayOf<VillagerData>()
        var logs = floatArrayOf()
    }
}
