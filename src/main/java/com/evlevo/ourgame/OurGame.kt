package com.evlevo.ourgame

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.ScreenUtils
import com.evlevo.ourgame.audio.Sounds
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.input.CameraController
import com.evlevo.ourgame.render.WorldRenderer
import com.evlevo.ourgame.save.SaveGame
import com.evlevo.ourgame.save.SaveStore
import com.evlevo.ourgame.save.SaveStores
import com.evlevo.ourgame.ui.CampaignView
import com.evlevo.ourgame.ui.Hud
import com.evlevo.ourgame.ui.MainMenu
import com.evlevo.ourgame.world.Campaign
import com.evlevo.ourgame.world.Difficulty
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.GameMode
import com.evlevo.ourgame.world.Legacy
import com.evlevo.ourgame.world.Region
import com.evlevo.ourgame.world.VillageLevel
import com.evlevo.ourgame.world.World
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * Entry point of the game. Owns the camera, the world, the UI and the menus, and saves the
 * villages and the campaign (also whenever a game day passes).
 *
 * [startInGame] skips the menu at start; [account] is passed on to the main menu.
 */
class OurGame(
    private val startInGame: Boolean = false,
    private val account: (() -> Unit)? = null,
) : ApplicationAdapter() {
    private lateinit var camera: OrthographicCamera
    private lateinit var world: World
    private lateinit var worldRenderer: WorldRenderer
    private lateinit var hud: Hud
    private lateinit var menu: MainMenu
    private lateinit var cameraController: CameraController
    private lateinit var sounds: Sounds
    private lateinit var prefs: Preferences
    private val menuCameraBase = Vector3()

    /** The campaign across regions; null until one is started or loaded. */
    private var campaign: Campaign? = null

    /**
     * True once a real game is running (loaded or started); false for a fresh install.
     * Only a real game is saved, and Back from the menu returns to it instead of quitting.
     */
    private var realGame = false

    /** Game day of the last autosave, used to save only when a day has actually passed. */
    private var lastSavedDay = 0

    /** True while the main menu is shown. */
    private var inMenu = true

    // Last size passed to resize().
    private var screenWidth = 0
    private var screenHeight = 0

    /** Time spent on the menu; drives the camera drift behind it. */
    private var menuTime = 0f

    /** Campaign map data for the main menu. */
    private val campaignView = object : CampaignView {
        // This is only reachable while campaign is set, because the menu gets this view only when
        // campaign != null.
        private val c: Campaign get() = campaign!!
        override val active get() = c.active
        override fun isFounded(r: Region) = c.isFounded(r)
        override fun summary(r: Region): String {
            // A region without a record gets an empty summary.
            val rec = c.record(r) ?: return ""
            val level: VillageLevel
            val people: Int
            val year: Int
            // The active village reads live values from the running world. Other villages use
            // their saved record.
            if (r == c.active) {
                level = world.level; people = world.villagers.size; year = world.calendar.year
            } else {
                level = rec.villageLevel; people = rec.people; year = rec.year
            }
            val origin = if (rec.from.isNotEmpty()) " Osnovao ga je ${rec.founder} iz sela ${rec.from}." else ""
            val away = if (rec.yearsAway > 0) " Niste tu ${rec.yearsAway} god." else ""
            return "${level.label} · $people ljudi · $year. godina.$origin$away"
        }
        override fun foundBlocker() = c.foundBlocker(world)
        override fun settlers() = buildString {
            append(c.pickSettlers(world).joinToString(", ") { it.name })
            val gift = c.giftFrom(world)
            if (gift > 0) append(" i $gift din.") else append(".")
        }

        override fun request(r: Region): String? {
            val rec = c.record(r) ?: return null
            val asking = rec.request ?: return null
            val stakes = if (asking == Stock.HAY) "uginuće im pola stoke" else "neki će otići"
            return "Traži pomoć: ${rec.requestAmount} ${asking.of} (vi imate ${world.amountOf(asking)}). Ako ne stigne do proleća, $stakes."
        }
        override fun canSendHelp(r: Region) = c.canSendHelp(r, world)
        override fun sendHelp(r: Region) {
            if (c.sendHelp(r, world)) saveGame()
        }

        override fun farm(r: Region): String? {
            val rec = c.record(r) ?: return null
            val parts = mutableListOf<String>()
            if (r == c.active) {
                val animals = world.pens.sumOf { it.animals }
                if (animals > 0) parts += "Stoka: $animals grla"
            } else if (rec.animals > 0) {
                parts += "Stoka: ${rec.animals} ${rec.farmAnimal.many}"
            }
            if (rec.incomingGoods.isNotEmpty()) {
                parts += "čeka: " + rec.incomingGoods.entries.joinToString(", ") { "${it.value} ${it.key.of}" }
            }
            // Returns null when there is neither livestock nor incoming goods.
            return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
        }

        /** The stock chosen for sending; falls back to the first sendable one. */
        private var sendStock: Stock? = null
        private fun currentSend(): Stock? {
            val options = c.sendable(world).ifEmpty { return null }
            // A remembered choice is kept only while it is still sendable. Otherwise the first
            // option is taken and remembered.
            return sendStock?.takeIf { it in options } ?: options.first().also { sendStock = it }
        }

        override fun sendChoice() = currentSend()?.let { "${it.label} (imate ${world.amountOf(it)})" }
        override fun nextSendChoice() {
            val options = c.sendable(world).ifEmpty { return }
            // currentSend() always returns an element of options, so the index is valid. The
            // modulo wraps the last choice back to the first; with 3 options, index 2 goes to 0.
            sendStock = options[(options.indexOf(currentSend()) + 1) % options.size]
        }

        override fun canSend(r: Region) = currentSend()?.let { c.canSend(r, it, world) } == true
        override fun send(r: Region) {
            val stock = currentSend() ?: return
            if (c.send(r, stock, world)) saveGame()
        }
        override fun goTo(r: Region) = switchTo(r)
        override fun found(r: Region) = foundVillage(r)
        override fun goal(): String {
            // Village levels are compared by enum order.
            val big = c.villages.count { it.level >= VillageLevel.VELIKO_SELO.ordinal }
            return "Naseljeno ${c.villages.size} od ${Region.entries.size} krajeva · velikih sela: $big"
        }
    }

    /** Owns the screen while the main menu is open. */
    private val menuInput = object : InputAdapter() {
        // Returning inMenu consumes the event only while the menu is open; in game it passes on to
        // the camera controller.
        override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int) =
            inMenu

        override fun touchDragged(screenX: Int, screenY: Int, pointer: Int) = inMenu

        override fun scrolled(amountX: Float, amountY: Float) = inMenu

        // Menu taps are handled on release, for the first pointer only.
        override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            if (!inMenu) return false
            // Only the first pointer taps; multi-touch gestures do not press buttons twice.
            if (pointer == 0) menu.handleTap(screenX, screenY)
            return true
        }
    }

    /** Back / Escape: steps back in the menu, or leaves the world for the main menu. */
    private val keys = object : InputAdapter() {
        override fun keyDown(keycode: Int): Boolean {
            if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) return false
            if (inMenu) {
                // The menu gets the first chance to step back.
                if (!menu.back()) {
                    // Without a running game there is nothing to return to; the web build never quits.
                    if (realGame) closeMenu()
                    else if (Gdx.app.type != Application.ApplicationType.WebGL) Gdx.app.exit()
                }
            } else {
                // The game is saved before the world stops updating behind the menu.
                saveGame()
                openMenu(MainMenu.Page.MAIN, false)
            }
            return true
        }
    }

    override fun create() {
        prefs = Gdx.app.getPreferences(PREFS_NAME)
        camera = OrthographicCamera()
        sounds = Sounds(camera)
        sounds.enabled = prefs.getBoolean(PREF_SOUND, true)
        // Volume is stored as a percent, so 100 gives 1.0.
        sounds.volume = prefs.getInteger(PREF_VOLUME, 100) / 100f

        menu = MainMenu(
            MainMenu.Callbacks(
                savedSummary = ::savedGameSummary,
                onClose = ::closeMenu,
                onNewGame = ::startNewGame,
                soundOn = { sounds.enabled },
                onToggleSound = ::toggleSound,
                adviceOn = ::isAdviceOn,
                onToggleAdvice = ::toggleAdvice,
                volume = { prefs.getInteger(PREF_VOLUME, 100) },
                onCycleVolume = ::cycleVolume,
                startSpeed = ::startSpeed,
                onCycleSpeed = { prefs.putInteger(PREF_SPEED, startSpeed() % 3 + 1).flush() },
                // .flush() persists each setting right away.
                bigFont = { prefs.getBoolean(PREF_BIG_FONT, false) },
                onToggleFont = {
                    prefs.putBoolean(PREF_BIG_FONT, !prefs.getBoolean(PREF_BIG_FONT, false)).flush()
                    // The font scale enters through resize(); re-apply with the current sizes.
                    if (screenWidth > 0) resize(screenWidth, screenHeight)
                },
                world = { if (realGame) world else null },
                quit = if (Gdx.app.type == Application.ApplicationType.WebGL) null else ({ Gdx.app.exit() }),
                campaign = { if (realGame && campaign != null) campaignView else null },
                account = account,
            ),
        )

        // The campaign, if there is one, says which village was active.
        campaign = loadCampaign()
        val place = campaign?.active ?: Region.SUMADIJA
        val saved = loadVillage(place)
        // A village save without a campaign file gets a fresh campaign built around it.
        if (saved != null && campaign == null) campaign = Campaign.fresh(saved.map.seed).also { it.update(saved) }
        // Without a saved village the generated World is only scenery behind the menu. realGame
        // stays false, so saveGame() never writes it.
        realGame = saved != null
        startWorld(saved ?: World())

        // Either straight into the game, or the splash menu first.
        if (startInGame) {
            // Starting straight in game makes even a generated world a real game, so it gets
            // saved.
            realGame = true
            inMenu = false
        } else {
            openMenu(MainMenu.Page.SPLASH, false)
        }
        // Catch Android's Back key so the game handles it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true)
        sounds.start()
    }

    /** (Re)builds everything around a freshly loaded or freshly generated world. */
    private fun startWorld(newWorld: World) {
        // On a village change the old renderer and HUD are released.
        if (::worldRenderer.isInitialized) {
            worldRenderer.dispose()
            hud.dispose()
        }
        world = newWorld
        world.onSound = sounds::play
        // Year and autumn changes update the campaign and save the game.
        world.onNewYear = { campaign?.yearPassed(world); saveGame() }
        world.onAutumn = { campaign?.autumnPassed(world); saveGame() }
        worldRenderer = WorldRenderer(world)
        hud = Hud(
            world,
            Hud.Callbacks(
                onMainMenu = {
                    saveGame()
                    openMenu(MainMenu.Page.NEW_GAME, false)
                },
                onSystemMenu = {
                    saveGame()
                    openMenu(MainMenu.Page.MAIN, false)
                },
                soundOn = { sounds.enabled },
                onToggleSound = ::toggleSound,
                adviceOn = ::isAdviceOn,
                onToggleAdvice = ::toggleAdvice,
                onZoom = { factor -> cameraController.zoomAt(screenWidth / 2f, screenHeight / 2f, factor) },
                onShowMap = {
                    saveGame()
                    openMenu(MainMenu.Page.MAP, false)
                },
                onHelp = { openMenu(MainMenu.Page.HELP, fromGame = true) },
                onChronicle = {
                    saveGame()
                    openMenu(MainMenu.Page.CHRONICLE, fromGame = true)
                },
            ),
        )
        // Each world starts at the speed stored in the settings.
        hud.speed = startSpeed()
        // The controller is rebuilt because it holds the current world's map.
        cameraController = CameraController(camera, world.map, ::onTap)
        // Where the HUD covers the screen, a touch belongs to the HUD, not to the ground below.
        cameraController.covered = { hud.covered }
        // The order matters. Keys come first, so Back works even in the menu. menuInput swallows
        // touches while the menu is up, so the gesture detector and the wheel never move the
        // camera behind it.
        Gdx.input.inputProcessor = InputMultiplexer(keys, menuInput, GestureDetector(cameraController), cameraController.mouseWheel)
        // Start centred on the village.
        camera.position.set(world.map.villageX + 0.5f, world.map.villageY + 0.5f, 0f)
        camera.zoom = 1f
        // This is the starting day for the autosave check in render().
        lastSavedDay = world.calendar.day

        // The HUD was just rebuilt, so re-apply the current size to it.
        if (screenWidth > 0) resize(screenWidth, screenHeight)
    }

    /** Opens the main menu; the world stops updating while it is up. */
    private fun openMenu(page: MainMenu.Page, fromGame: Boolean) {
        inMenu = true
        menuTime = 0f
        // The position is stored so closeMenu() can undo the drift from render().
        menuCameraBase.set(camera.position)
        // Open HUD panels are closed so none is left showing behind the menu.
        hud.closeAll()
        menu.show(page, fromGame)
    }

    /** Hides the main menu and returns the camera to where it was. */
    private fun closeMenu() {
        inMenu = false
        camera.position.set(menuCameraBase)
        // The size may have changed while the menu was up, so the restored position is clamped
        // again.
        cameraController.clamp()
    }

    /** Main menu action: starts a fresh world from the chosen seed and difficulty. */
    private fun startNewGame(mode: GameMode, seed: Long, difficulty: Difficulty) {
        // A new game wipes every saved village and the campaign.
        for (region in Region.entries) saves.delete(villageName(region))
        saves.delete(CAMPAIGN_NAME)
        val fresh = Campaign.fresh(seed)
        campaign = fresh
        val firstMap = GameMap.create(Region.SUMADIJA, seed)
        val newWorld = World(firstMap)
        // Difficulty is applied before the world is started.
        newWorld.applyDifficulty(difficulty)
        startWorld(newWorld)
        // This runs after startWorld(), so the campaign records the world that is now running.
        fresh.update(world)
        realGame = true
        inMenu = false
        saveGame()
    }

    /** Summary of the running game for the main menu; null without one. */
    private fun savedGameSummary(): String? {
        if (!realGame) return null
        val cal = world.calendar
        val n = world.villagers.size
        return "${world.region.village} · God. ${cal.year} · ${cal.season.label} · " +
            "$n ${if (n % 10 == 1 && n % 100 != 11) "stanovnik" else "stanovnika"}"
    }


    /** Moves to the village of another region, saving the current one first. */
    private fun switchTo(region: Region) {
        val c = campaign ?: return
        // Choosing the active region just returns to it.
        if (region == c.active) { closeMenu(); return }
        // The current village is saved before another is loaded, so nothing since the last
        // autosave is lost.
        saveGame()
        // If the target village is missing or unreadable, the game stays where it was; it has
        // already been saved.
        val arriving = loadVillage(region) ?: return
        startWorld(arriving)
        c.arrive(region, world)
        c.flush(world)
        realGame = true
        inMenu = false
        saveGame()
    }

    /** Founds a new village in another region and moves there. */
    private fun foundVillage(region: Region) {
        val c = campaign ?: return
        // Nothing happens while founding is blocked or the region already has a village.
        if (c.foundBlocker(world) != null || c.isFounded(region)) return

        val leaving = c.active
        // The old world and its region are captured before startWorld() replaces world, so the
        // village left behind is written under the region that was active before found().
        val departing = world
        val settlement = c.found(region, departing)
        // The old village is saved as it was left.
        writeVillage(leaving, departing)

        startWorld(settlement)
        c.flush(world)
        realGame = true
        inMenu = false
        saveGame()
    }

    private fun toggleSound() {
        sounds.enabled = !sounds.enabled
        prefs.putBoolean(PREF_SOUND, sounds.enabled).flush()
    }

    private fun cycleVolume() {
        // Steps through 25, 50, 75 and 100 percent.
        val next = prefs.getInteger(PREF_VOLUME, 100).let { it % 100 + 25 }
        prefs.putInteger(PREF_VOLUME, next).flush()
        sounds.volume = next / 100f
    }

    /** Game speed a world starts at, 1 to 3. */
    private fun startSpeed() = prefs.getInteger(PREF_SPEED, 1).coerceIn(1, 3)

    private fun toggleAdvice() {
        prefs.putBoolean(PREF_ADVICE, !isAdviceOn()).flush()
    }

    private fun isAdviceOn() = prefs.getBoolean(PREF_ADVICE, true)

    override fun resize(width: Int, height: Int) {
        screenWidth = width
        screenHeight = height
        // On Android the layout follows the screen density.
        val density = if (Gdx.app.type == Application.ApplicationType.Android) Gdx.graphics.density else 1f
        // One tile is TILE_PIXELS on screen and the width of the viewport is measured in tiles.
        val tileScale = TILE_PIXELS * density
        // The viewport is measured in tiles. For example, a 1080 px width at density 2.5 gives
        // tileScale 120, so 9 tiles fit across.
        camera.viewportWidth = width / tileScale
        camera.viewportHeight = height / tileScale
        // In portrait the HUD covers more of the top, so the camera may pan a few rows further up.
        val portrait = height > width
        cameraController.extraTopRows = if (portrait) PORTRAIT_EXTRA_TOP_ROWS else 0f
        cameraController.clamp()
        // The UI scale is capped so the HUD and the menu fit the width.
        val minWidth = if (portrait) HUD_MIN_WIDTH_PORTRAIT else HUD_MIN_WIDTH
        val fontScale = if (prefs.getBoolean(PREF_BIG_FONT, false)) BIG_FONT_FACTOR else 1f
        // Safe-area insets: left, top, right, bottom.
        val g = Gdx.graphics
        val safeInsets = intArrayOf(
            g.safeInsetLeft, g.safeInsetTop, g.safeInsetRight, g.safeInsetBottom,
        )
        // The scale is the smaller of the wanted scale and what fits the width. For example,
        // density 2 with big font gives 2.4, but a 720 px portrait screen allows only 720 / 400 =
        // 1.8, so 1.8 is used.
        hud.resize(width, height, min(density * fontScale, width / minWidth), portrait, safeInsets)
        menu.resize(width, height, min(density * fontScale, width / MENU_MIN_WIDTH), portrait)
    }

    /** Handles a tap on the world: HUD first, then road or site placement, then selection. */
    private fun onTap(screenX: Float, screenY: Float): Boolean {
        // While the menu is up, taps are consumed and never reach the world.
        if (inMenu) return true
        // The HUD gets the tap first.
        if (hud.handleTap(screenX, screenY)) return true
        val point = camera.unproject(Vector3(screenX, screenY, 0f))
        // floor rather than toInt, so a point at -0.5 maps to tile -1, not 0.
        val tx = floor(point.x).toInt()
        val ty = floor(point.y).toInt()
        val placingRoad = hud.placingRoad
        if (placingRoad != null) {
            // While laying a road, a tap only places road.
            world.placeRoad(placingRoad, tx, ty)
            return true
        }
        val placing = hud.placing
        if (placing != null) {
            // A tap places the site; placing ends once it succeeds.
            if (world.placeSite(placing, tx, ty)) hud.placing = null
            return true
        }
        // Villagers are hit-tested at the exact point and take priority over what is on the tile.
        val villager = world.villagerAt(point.x, point.y)
        val building = world.buildingAt(tx, ty) ?: world.buildingAt(tx, ty - 1) // the sprite sticks up above its tiles
        val site = world.siteAt(tx, ty)
        val field = world.fieldAt(tx, ty)
        when {
            villager != null -> hud.selected = villager
            building != null -> hud.selectBuilding(building)
            site != null -> hud.selectSite(site)
            field != null -> hud.selectField(field)
            else -> hud.clearSelection()
        }
        return true
    }

    override fun render() {
        // Resync before drawing when the size or the safe areas change.
        val w = Gdx.graphics.width
        val h = Gdx.graphics.height
        val g = Gdx.graphics
        val insets = "${g.safeInsetLeft},${g.safeInsetTop},${g.safeInsetRight},${g.safeInsetBottom}"
        // A zero size is skipped, as when the window is minimised.
        if (w > 0 && h > 0 && (w != screenWidth || h != screenHeight || insets != lastInsets)) {
            lastInsets = insets
            // The GL viewport uses back-buffer pixels.
            Gdx.gl.glViewport(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
            resize(w, h)
        }

        val delta = Gdx.graphics.deltaTime
        ScreenUtils.clear(0.08f, 0.12f, 0.08f, 1f)

        if (inMenu) {
            // Behind the main menu the camera drifts slowly over the still world.
            menuTime += delta
            // On the splash page the world is not drawn at all.
            if (!menu.isSplash) {
                camera.position.set(
                    menuCameraBase.x + sin(menuTime * 0.15f) * 2.5f,
                    menuCameraBase.y + cos(menuTime * 0.11f) * 1.2f,
                    0f,
                )
                camera.update()
                // The selection is cleared so no highlight shows behind the menu.
                worldRenderer.selected = null
                worldRenderer.selectedTile = null
                worldRenderer.selectedField = null
                worldRenderer.render(camera)
            }
            // The menu is drawn over the world.
            menu.render(delta)
            return
        }

        // With speed 3 the world advances at most 3 × 0.1 = 0.3 s per frame, however long the
        // frame took.
        val seconds = delta.coerceAtMost(0.1f) // a long frame is capped so the simulation doesn't jump
        repeat(hud.speed) { world.update(seconds) }
        // lastSavedDay is reset in startWorld, so a world that was just loaded or switched to does
        // not save on its first frame.
        if (world.calendar.day != lastSavedDay) {
            lastSavedDay = world.calendar.day
            saveGame()
        }

        worldRenderer.selected = hud.selected
        worldRenderer.selectedTile = hud.selectedTile
        // The field is passed to the renderer as its (x, y) tile.
        worldRenderer.selectedField = hud.selectedField?.let { it.x to it.y }
        camera.update()
        worldRenderer.render(camera)
        hud.render(delta)
    }

    override fun pause() {
        // pause() can come before create() has set sounds up.
        if (::sounds.isInitialized) sounds.appPaused()
        saveGame()
    }

    override fun resume() {
        if (::sounds.isInitialized) sounds.appResumed()
    }

    override fun dispose() {
        saveGame()
        worldRenderer.dispose()
        hud.dispose()
        menu.dispose()
        sounds.dispose()
    }

    // --- save ---

    /** Save file name of a region's village. */
    private fun villageName(region: Region) =
        if (region == Region.SUMADIJA) SAVE_NAME else "selo-${region.name.lowercase()}.json"

    private fun saveGame() {
        // pause() and dispose() also call this, so it must cope with a world that was never set
        // up.
        if (!::world.isInitialized || !realGame) return // don't create a save for a fresh install
        // A game without a campaign gets one seeded from the current map.
        val c = campaign ?: Campaign.fresh(world.map.seed).also { campaign = it }
        writeVillage(c.active, world)
        c.update(world)
        // Hint the player once a new village can be founded.
        world.campaignHint = if (c.foundBlocker(world) == null)
            "Možete da osnujete novo selo u drugom kraju: Igra > Karta kraja." else null
        // The campaign is written after the village and after update(), so it matches the village
        // file.
        writeText(CAMPAIGN_NAME, c.toJson())
    }

    private fun writeVillage(region: Region, w: World) =
        writeText(villageName(region), SaveGame.toJson(w))

    /** Writes a save file, logging a failure instead of crashing. */
    private fun writeText(name: String, text: String) {
        try {
            saves.write(name, text)
        } catch (e: Exception) {
            Gdx.app.error(TAG, "Čuvanje nije uspelo: $name", e)
        }
    }

    private fun loadVillage(region: Region): World? {
        val text = saves.read(villageName(region)) ?: return null
        return try {
            // Villages load with the campaign's legacy. When there is no campaign, a new Legacy()
            // is used.
            SaveGame.fromJson(text, campaign?.legacy ?: Legacy())
        } catch (e: Exception) {
            Gdx.app.error(TAG, "Sačuvana igra je neispravna: ${villageName(region)}", e)
            null
        }
    }

    /** Null when there is none or it can't be read. */
    private fun loadCampaign(): Campaign? {
        val text = saves.read(CAMPAIGN_NAME) ?: return null
        return try {
            Campaign.fromJson(text)
        } catch (e: Exception) {
            Gdx.app.error(TAG, "Kampanja je neispravna", e)
            null
        }
    }

    /** Save storage for the current platform. */
    private val saves: SaveStore by lazy { SaveStores.forPlatform() }

    companion object {
        private const val TAG = "OurGame"
        private const val SAVE_NAME = "sumadija-save.json"
        private const val CAMPAIGN_NAME = "sumadija-kampanja.json"
        private const val PREFS_NAME = "sumadija-settings"
        private const val PREF_SOUND = "sound"
        private const val PREF_VOLUME = "volume"
        private const val PREF_ADVICE = "advice"
        private const val PREF_BIG_FONT = "bigFont"
        private const val PREF_SPEED = "startSpeed"

        /** Font scale factor when the big-font setting is on. */
        private const val BIG_FONT_FACTOR = 1.2f

        /** Size of a tile on screen, in density-independent pixels. */
        const val TILE_PIXELS = 48f

        // Minimum widths, in dp, for the HUD and the menu; narrower screens scale the UI down.
        const val HUD_MIN_WIDTH = 890f
        const val HUD_MIN_WIDTH_PORTRAIT = 400f
        private const val MENU_MIN_WIDTH = 360f

        /** Extra rows the camera may pan up in portrait (see [resize]). */
        const val PORTRAIT_EXTRA_TOP_ROWS = 6f
    }

    /** Last safe-area insets seen by render(). */
    private var lastInsets = ""
}
