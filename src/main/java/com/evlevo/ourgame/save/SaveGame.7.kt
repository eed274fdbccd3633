package com.evlevo.ourgame.save

import kotlinx.serialization.Serializable

object SaveGame {

    /**
     * Snapshot of everything worth persisting.
     */
    @Serializable
    class SaveData {
        /**
         * Every property has an initializer, so kotlinx.serialization treats each key as optional
         * when decoding. A file that lacks a key loads the value written here (zero, false, an
         * empty string or an empty array) instead of failing.
         */
        var version = 0
        var mapSeed = 0L
        var mapWidth = 0
        var mapHeight = 0
        var tiles: String = ""
        var region: String = ""
        /**
         * Arrays default to empty rather than null, so readers need no null check but must still
         * handle zero length.
         */
        var riverY: IntArray = IntArray(0)
        var villageX = 0
        var villageY = 0
        var unlockedFromX = 0
        var villageLevel = 0

        var day = 0

        var dinars = 0
        var food = 0
        var meals = 0
        var firewood = 0
        var storedLogs = 0
        var horses = 0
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
        var traderDays = 0
        var traderVisits = 0
        var wintersSurvived = 0
        var nameIndex = 0
        var childNameIndex = 0
        var bornCount = 0
        var diedCount = 0
        var maxPeople = 0
        var familiesCame = 0
        var hasIronTools = false
        var hasBetterSeeds = false
        var hasSalt = false
        var choppingBlock = 0
        var weatherDays = 0
        var nextWeatherDays = 0
        var logBoomDays = 0
        var dayTime = 0f
        var logDrift = 0f
        var fairFactor = 0f
        var fairDeal: String = ""
        var portGoods: IntArray = IntArray(0)
        var traderOffers: Array<String> = emptyArray()

        var logsSold = 0

        var hasBetterAxe = false

        var bricks = 0
        var hasNet = false
        var hasBasket = false
        var hasStove = false
        var aidCooldown = 0
        var coldHouses: IntArray = IntArray(0)
        var logsToRiver = false

        var saplings: IntArray = IntArray(0)
        var cutTiles: IntArray = IntArray(0)
        var weatherSeverity = 0
        var nextWeatherSeverity = 0
        var diet: IntArray = IntArray(0)
        var cropKinds: IntArray = IntArray(0)
        var crops: IntArray = IntArray(0)
        var fieldPlans: Array<String> = emptyArray()
        var difficulty: String = ""
        var chronicle: Array<String> = emptyArray()
        var weather: String = ""
        var nextWeather: String = ""
        var nextWeatherDay = 0
        /**
         * VillagerData, BuildingData and SiteData must themselves be serializable, or this class
         * will not compile.
         */
        var villagers: Array<VillagerData> = emptyArray()
        var logPiles: IntArray = IntArray(0)
        var buildings: Array<BuildingData> = emptyArray()
        var sites: Array<SiteData> = emptyArray()

        var fields: IntArray = IntArray(0)
        var fires: FloatArray = FloatArray(0)
        var logs: FloatArray = FloatArray(0)
    }

}
