/*
 * Draws one frame of the village map on each call to render. It first works out the visible window
 * of tiles from the camera, then switches between a SpriteBatch and a ShapeRenderer in four
 * passes: snow and water shapes; tile, tree and building sprites; procedural details and selection
 * marks; villager sprites; and last, icons over villagers plus weather. The window bounds vx0..vy1
 * and the blended season colours are fields that render sets first and the draw helpers read, so
 * the helpers depend on that order. Per-tile variety comes from the stateless hash, so a tile
 * looks the same on every frame. The renderer creates its ShapeRenderer, SpriteBatch and Sprites
 * itself and disposes all three in dispose.
 */
package com.evlevo.ourgame.render

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.Disposable
import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.Cargo
import com.evlevo.ourgame.entities.Gender
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.world.Crop
import com.evlevo.ourgame.world.Season
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.WeatherKind
import com.evlevo.ourgame.world.World
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Отрисовка мира: тайлы, деревья, здания и жители — спрайтами через [SpriteBatch]; снег, вода,
 * туман, мосты, детали зданий, погода и значки над жителями — [ShapeRenderer]-ом.
 * Каждый тайл — квадрат 1×1 с левым нижним углом в (x, y). */
class WorldRenderer(private val world: World) : Disposable {

    /**
     * Villager that gets a selection ring under it in pass 2b; null draws no ring.
     */
    var selected: Villager? = null
    /** Выбранное поле (левый нижний угол) — обводится рамкой 3×3. */
    var selectedField: Pair<Int, Int>? = null

    /** Выбранный игроком тайл и границы видимой области (в тайлах). */
    var selectedTile: Pair<Int, Int>? = null
    /**
     * Inclusive bounds of the visible window in tile coordinates, rewritten at the start of every
     * render. They can reach outside the map, so each loop either clamps them to the map or reads
     * tiles through tileAt.
     */
    private var vx0 = 0
    private var vx1 = 0
    private var vy0 = 0
    private var vy1 = 0

    /**
     * Both renderers share the camera's combined matrix and are used one after the other, never
     * open at the same time.
     */
    private val shapes = ShapeRenderer()
    private val batch = SpriteBatch()
    private val sprites = Sprites()
    /** Переиспользуемый временный цвет — чтобы не плодить объекты в покадровом цикле. */
    private val tmp = Color()

    // Сезонная палитра: берём два соседних сезона и плавно смешиваем по прогрессу дня.
    private val grassTints = mapOf(
        Season.SPRING to Color(1.0f, 1.0f, 1.0f, 1f),
        Season.SUMMER to Color(1.0f, 0.95f, 0.78f, 1f),
        Season.AUTUMN to Color(1.0f, 0.80f, 0.50f, 1f),
        Season.WINTER to Color(1.0f, 1.0f, 1.0f, 1f),
    )
    /**
     * Per-season water colours, blended into river by the same rule as grassTints.
     */
    private val rivers = mapOf(
        Season.SPRING to Color(0.22f, 0.45f, 0.75f, 1f),
        Season.SUMMER to Color(0.20f, 0.45f, 0.72f, 1f),
        Season.AUTUMN to Color(0.22f, 0.40f, 0.62f, 1f),
        Season.WINTER to Color(0.30f, 0.42f, 0.58f, 1f),
    )
    /**
     * Colours blended each frame by updateSeasonColors and read by drawGrass and drawRiver.
     */
    private val grassTint = Color()
    private val river = Color()
    private val snow = Color(0.90f, 0.92f, 0.96f, 1f)

    /** Снег под лесом — чуть темнее открытого. */
    private val snowForest = Color(0.80f, 0.84f, 0.88f, 1f)
    /**
     * Colour of the moving wave highlights on water and of the fountain drops.
     */
    private val wave = Color(0.55f, 0.72f, 0.92f, 1f)
    private val winterTree = Color(0.75f, 0.85f, 0.95f, 1f)
    private val pineTint = Color(0.62f, 0.78f, 0.66f, 1f)
    /**
     * Brightness factor for grass under forest tiles: with the hash variation, forest ground ends
     * up at about 0.61–0.66 of the tint.
     */
    private val forestShade = 0.66f
    private val smoke = Color(0.75f, 0.75f, 0.75f, 1f)
    private val coldMark = Color(0.55f, 0.85f, 1.00f, 1f)
    private val sickMark = Color(0.45f, 0.85f, 0.25f, 1f)
    private val bellGold = Color(0.95f, 0.78f, 0.25f, 1f)
    private val flagRed = Color(0.85f, 0.20f, 0.18f, 1f)
    private val herbGreen = Color(0.35f, 0.65f, 0.30f, 1f)
    // Готовые овощи в грядках и связки поленьев у зданий
    private val leafGreen = Color(0.30f, 0.60f, 0.22f, 1f)
    private val potatoColor = Color(0.70f, 0.54f, 0.32f, 1f)
    private val splitBark = Color(0.42f, 0.27f, 0.13f, 1f)
    private val splitWood = Color(0.92f, 0.76f, 0.50f, 1f)
    private val cabbageDark = Color(0.40f, 0.66f, 0.30f, 1f)
    private val cabbageLight = Color(0.68f, 0.88f, 0.50f, 1f)
    private val onionColor = Color(0.88f, 0.78f, 0.88f, 1f)
    private val pepperColor = Color(0.86f, 0.18f, 0.12f, 1f)

    /** Цвет ростков: каждая культура своего оттенка. Пшеница — без тонировки. */
    private val sproutTint = mapOf(
        Crop.POTATO to Color(0.85f, 1.0f, 0.75f, 1f),
        Crop.CABBAGE to Color(0.75f, 1.0f, 0.70f, 1f),
        Crop.ONION to Color(1.0f, 1.0f, 0.85f, 1f),
        Crop.PEPPER to Color(1.0f, 0.90f, 0.80f, 1f), Crop.WHEAT to Color.WHITE,
    )

    /** Точки овощей в готовой клетке: четыре угла. */
    private val VEG_SPOTS = listOf(
        0.28f to 0.30f, 0.72f to 0.30f,
        0.28f to 0.72f, 0.72f to 0.72f,
    )
    private val fish = Color(0.65f, 0.72f, 0.78f, 1f)

    // Полоски над жителями и строительными площадками, обводка выбора.
    private val barBack = Color(0f, 0f, 0f, 0.6f)
    private val barFill = Color(1.0f, 0.85f, 0.2f, 1f)
    private val siteBar = Color(0.45f, 0.85f, 0.35f, 1f)
    private val ring = Color(1.0f, 0.85f, 0.2f, 0.9f)

    /**
     * Sprite tint for villagers who are hungry or cold.
     */
    private val faded = Color(0.7f, 0.75f, 0.85f, 1f)
    private val plank = Color(0.58f, 0.40f, 0.22f, 1f)
    private val plankDark = Color(0.40f, 0.26f, 0.13f, 1f)
    private val sailWhite = Color(0.95f, 0.93f, 0.85f, 1f)

    /**
     * Side rails of built bridges and the well rope.
     */
    private val rail = Color(0.32f, 0.20f, 0.10f, 1f)

    /** Призрак строящегося моста — полупрозрачный. */
    private val ghost = Color(0.8f, 0.6f, 0.35f, 0.45f)
    private val clay = Color(0.80f, 0.50f, 0.38f, 1f)
    private val clayCargo = Color(0.72f, 0.40f, 0.28f, 1f)
    private val fog = Color(0.75f, 0.80f, 0.82f, 0.45f)

    private val plowed = Color(0.62f, 0.44f, 0.30f, 1f)
    private val wheel = Color(0.45f, 0.30f, 0.16f, 1f)
    private val wheelDark = Color(0.30f, 0.19f, 0.10f, 1f)
    private val fence = Color(0.55f, 0.38f, 0.20f, 1f)
    private val penGround = Color(0.55f, 0.62f, 0.30f, 1f)
    private val white = Color(0.96f, 0.95f, 0.92f, 1f)
    private val comb = Color(0.85f, 0.15f, 0.12f, 1f)
    private val dark = Color(0.18f, 0.16f, 0.14f, 1f)
    private val stoneLight = Color(0.62f, 0.62f, 0.64f, 1f)
    private val stoneDark = Color(0.42f, 0.42f, 0.45f, 1f)
    private val water = Color(0.20f, 0.38f, 0.65f, 1f)
    private val awningRed = Color(0.80f, 0.20f, 0.18f, 1f)
    private val flameOuter = Color(0.95f, 0.40f, 0.10f, 0.95f)
    private val flameInner = Color(1.0f, 0.85f, 0.30f, 0.95f)

    private val blackSmoke = Color(0.20f, 0.20f, 0.20f, 0.6f)
    private val rain = Color(0.7f, 0.8f, 0.95f, 0.55f)
    /**
     * Tint overlays are mostly transparent (alpha 0.16–0.18) so the world still shows through the
     * whole-view rectangle.
     */
    private val droughtTint = Color(0.85f, 0.65f, 0.25f, 0.16f)
    private val rainTint = Color(0.20f, 0.25f, 0.35f, 0.18f)
    private val flake = Color(1f, 1f, 1f, 0.85f)
    private val hayColor = Color(0.85f, 0.78f, 0.40f, 1f)
    private val hayDark = Color(0.65f, 0.58f, 0.26f, 1f)
    private val milkCan = Color(0.75f, 0.78f, 0.80f, 1f)
    private val sweaterBlue = Color(0.30f, 0.45f, 0.75f, 1f)

    /** Текущий сезон календаря. */
    private val season: Season get() = world.calendar.season

    /** Время календаря — для анимаций. */
    private val time: Float get() = world.calendar.time

    /**
     * Must be called once per frame with a camera already updated. Each pass is a separate
     * begin/end, because a ShapeRenderer and a SpriteBatch cannot be open together, and later
     * passes paint over earlier ones.
     */
    fun render(camera: OrthographicCamera) {
        updateSeasonColors()
        // Видимая область (с запасом под высокие тайлы).
        val halfW = camera.viewportWidth * camera.zoom / 2f
        val halfH = camera.viewportHeight * camera.zoom / 2f

        // One spare column on each side so tiles that are only partly visible are still drawn.
        vx0 = floor(camera.position.x - halfW).toInt() - 1
        vx1 = ceil(camera.position.x + halfW).toInt() + 1
        // Two spare rows below: tiles under the bottom edge still own roofs (up to y+1.8) and tall
        // pines (up to y+2.05) that reach into view.
        vy0 = floor(camera.position.y - halfH).toInt() - 2
        vy1 = ceil(camera.position.y + halfH).toInt() + 1

        // --- Проход 1: снег и вода — ShapeRenderer ---
        shapes.projectionMatrix = camera.combined
        batch.projectionMatrix = camera.combined
        // Alpha blending is needed for the translucent shapes in this pass.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        // In winter snow covers every land tile in place of grass; water is painted after it so it
        // is never covered.
        if (season == Season.WINTER) drawSnow()
        drawRiver() // вода — до спрайтов травы
        shapes.end()
        // --- Проход 2: спрайты тайлов (трава, земля, деревья, здания, поленья) ---
        batch.begin()
        // Grass is drawn only outside winter; drawGround then lays roads, fields and clay on top
        // of grass or snow alike.
        if (season != Season.WINTER) drawGrass() // зимой вместо травы — снег
        drawGround()
        drawMarketAndSites()
        drawTrees()
        drawBuildings()
        // Лежащие на земле поленья
        for (log in world.logs) drawSprite(sprites.log, log.x, log.y, 0.9f)
        // Resets the tint so no colour left by the last draw call carries into later batches.
        batch.setColor(Color.WHITE)
        batch.end()

        // --- Проход 2б: фигуры поверх тайлов (ShapeRenderer) ---
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        drawRipeVegetables() // овощи в грядках — выросли, но не собраны
        drawWoodStacks() // дрова — связка возле склада и колоды
        drawFog()
        drawBridges()
        drawSmoke()
        drawMillWheels()
        drawStoneRoads()
        drawYards()
        drawFires()
        drawSiteBars()
        selectedField?.let { (fx, fy) -> drawFieldFrame(fx, fy) }
        selected?.let { drawSelectionRing(it) }
        selectedTile?.let { (tx, ty) -> drawSelectionFrame(tx, ty) }
        shapes.end()

        // --- Проход 3: спрайты жителей — все в одном батче (ноль переключений) ---
        batch.begin()
        for (v in world.villagers) drawVillagerSprite(v)
        batch.setColor(Color.WHITE)
        batch.end()

        // --- Проход 4: значки и полоски над жителями, погода ---
        Gdx.gl.glEnable(GL20.GL_BLEND)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        for (v in world.villagers) drawVillagerOverlay(v)
        drawWeather() // погода поверх мира
        shapes.end()
    }

    /**
     * Blends prev into the current season's colours with factor t. Outside the first day of a
     * season t is 1 and the pure current palette is used.
     */
    private fun updateSeasonColors() {
        // Фоновые сезонные цвета (трава и реки) — в первый день нового сезона (кроме первого дня игры)
        // смешиваем с предыдущим сезоном по прогрессу дня, дальше палитра уже чистая.
        val cal = world.calendar
        // With four seasons, (ordinal + 3) % 4 is the ordinal minus one, wrapped: ordinal 0 gives
        // 3, ordinal 2 gives 1.
        val prev = Season.entries[(cal.season.ordinal + 3) % 4]
        // Example: on the first day of a season with dayProgress 0.25, grass is three quarters old
        // colour and one quarter new colour. Day 1 of the game is left out because there is no
        // earlier season to fade from.
        val t = if (cal.day > 1 && cal.dayOfSeason == 1) cal.dayProgress else 1f
        // set copies the previous colour into the field, then lerp moves it toward the current one
        // in place, so the stored map colours never change.
        grassTint.set(grassTints.getValue(prev)).lerp(grassTints.getValue(cal.season), t)
        river.set(rivers.getValue(prev)).lerp(rivers.getValue(cal.season), t)
    }

    /**
     * Covers the visible window without clamping to the map. Tiles outside the map read as FOREST
     * through tileAt and get the darker forest snow.
     */
    private fun drawSnow() {
        val map = world.map
        // Loops over the whole visible window, one 1×1 rectangle per land tile.
        for (y in vy0..vy1) for (x in vx0..vx1) {
            val type = tileAt(x, y)
            if (map.isWater(x, y)) continue
            // shade returns the shared tmp colour, so it is assigned to shapes.color before the
            // next shade call can overwrite it.
            shapes.color = shade(if (type == TileType.FOREST) snowForest else snow, x, y)
            shapes.rect(x.toFloat(), y.toFloat(), 1f, 1f)
        }
    }

    /** Вода: затенённые тайлы реки и бегущие вправо блики. */
    private fun drawRiver() {
        // Unlike drawSnow, the loops are clamped to the map, so water is drawn only on real map
        // tiles.
        val map = world.map
        // Time grows without bound; the modulo below keeps the wave offset in 0..1.
        val flow = time * 1.5f // скорость течения
        // Clamped loop bounds keep map reads inside the grid.
        for (y in vy0.coerceAtLeast(0)..vy1.coerceAtMost(map.height - 1)) {
            for (x in vx0.coerceAtLeast(0)..vx1.coerceAtMost(map.width - 1)) {
                if (!map.isWater(x, y)) continue
                shapes.color = shade(river, x, y)
                shapes.rect(x.toFloat(), y.toFloat(), 1f, 1f)
                // блик волны со сдвигом по хешу клетки
                val h = hash(x, y)
                // Example: h = 640 gives a start phase of 10 % 1 = 0, and the highlight then
                // slides right by 1.5 tiles per time unit, wrapping within the tile.
                val offset = (h / 64f + flow) % 1f
                shapes.color = wave
                // The 0.3-wide highlight moves across the left 1.0 of the tile (offset times 0.7,
                // plus its width). Its height is one of five rows, 0.25 to 0.73 above the tile
                // bottom, chosen by h % 5.
                shapes.rect(x + offset * 0.7f, y + 0.25f + (h % 5) * 0.12f, 0.3f, 0.05f)
            }
        }
    }

    /** Трава: один спрайт на тайл в общем батче, с сезонной тонировкой.
     * Цветы — редкий спрайт (~6%, не осенью). */
    private fun drawGrass() {
        // Runs over the unclamped visible window; water is skipped, and off-map tiles become
        // forest grass through tileAt.
        val map = world.map
        for (y in vy0..vy1) {
            for (x in vx0..vx1) {
                val type = tileAt(x, y)
                if (map.isWater(x, y)) continue
                // Because the hash is deterministic, a tile's decoration and shade stay the same
                // from frame to frame.
                val h = hash(x, y)
                // h % 100 is 0..99: values under 6 give flowers (except in autumn), values under
                // 22 give tufts, the rest plain grass. In autumn 0..5 fall through to tufts as
                // well.
                val region = when {
                    type == TileType.FOREST -> sprites.grass // низ леса — просто трава (деревья рисует drawTrees)
                    h % 100 < 6 && season != Season.AUTUMN -> sprites.grassFlowers // редкий маленький цветочек
                    h % 100 < 22 -> sprites.grassTufts // ~16% — пучки травы
                    else -> sprites.grass
                }
                // сезонная тонировка + лёгкая вариация; под лесом темнее
                val f = ((h % 8) * 0.01f + 0.93f) * (if (type == TileType.FOREST) forestShade else 1f)
                // Multiplies the blended season tint by the tile's factor; for example f = 0.97
                // darkens each channel by 3%.
                batch.setColor(grassTint.r * f, grassTint.g * f, grassTint.b * f, 1f)
                batch.draw(region, x.toFloat(), y.toFloat(), 1f, 1f)
            }
        }
        batch.setColor(Color.WHITE)
    }

    /**
     * Draws ground sprites for path-like tiles over the grass or snow laid before it; other tile
     * types are left as they are.
     */
    private fun drawGround() {
        val map = world.map
        // Дороги, тропы, мостовая, пашня и глина — спрайтами поверх травы.
        for (y in vy0.coerceAtLeast(0)..vy1.coerceAtMost(map.height - 1)) {
            for (x in vx0.coerceAtLeast(0)..vx1.coerceAtMost(map.width - 1)) {
                // PATH, FIELD and CLAY change the batch tint, so each of those branches resets it
                // to white before the next tile.
                when (map.get(x, y)) {
                    // Дорога — гравий.
                    TileType.ROAD -> batch.draw(sprites.gravel, x.toFloat(), y.toFloat(), 1f, 1f)
                    // Тропа — земля с тёплой полупрозрачной подсветкой.
                    TileType.PATH -> {
                        batch.setColor(1.0f, 0.95f, 0.85f, 0.85f)
                        batch.draw(sprites.dirt, x.toFloat(), y.toFloat(), 1f, 1f)
                        batch.setColor(Color.WHITE)
                    }
                    // Мостовая — булыжник.
                    TileType.COBBLE -> batch.draw(sprites.cobble, x.toFloat(), y.toFloat(), 1f, 1f)
                    // Вспаханное поле — земля в тоне пашни с лёгкой вариацией.
                    TileType.FIELD -> {
                        // The factor ranges from 0.94 to 1.015, so ploughed tiles vary slightly in
                        // brightness and can be a little brighter than the base colour.
                        val f = (hash(x, y) % 6) * 0.015f + 0.94f
                        batch.setColor(plowed.r * f, plowed.g * f, plowed.b * f, 1f)
                        batch.draw(sprites.dirt, x.toFloat(), y.toFloat(), 1f, 1f)
                        batch.setColor(Color.WHITE)
                    }
                    // Глина — земля в красноватом тоне.
                    TileType.CLAY -> {
                        // Clay uses eight steps from 0.92 to 1.025.
                        val f = (hash(x, y) % 8) * 0.015f + 0.92f
                        batch.setColor(clay.r * f, clay.g * f, clay.b * f, 1f)
                        batch.draw(sprites.dirt, x.toFloat(), y.toFloat(), 1f, 1f)
                        batch.setColor(Color.WHITE)
                    }
                    else -> {}
                }
            }
        }
    }

    /** Посевы на полях, саженцы и лес — в одном батче. ~1/3 лесных тайлов — высокие (крона + ель сверху),
     * остальные — малые деревья; выбор по стабильному хешу координат. */
    private fun drawTrees() {
        // Draws crop sprites first, then trees and saplings, all with batch tint; the batch is
        // reset to white at the end.
        val map = world.map
        val winter = season == Season.WINTER
        val autumn = season == Season.AUTUMN // осенью — осенние спрайты крон
        // Посевы: растущие — росток, созревшая пшеница — два снопика.
        for ((i, days) in world.crops) {
            // Crop keys are flat map indices; xOf and yOf turn them back into tile coordinates.
            val x = map.xOf(i)
            val y = map.yOf(i)
            // Crops outside the visible window are skipped; the window uses whole-tile bounds.
            if (x !in vx0..vx1 || y !in vy0..vy1) continue
            val crop = world.cropAt(i)
            if (crop == Crop.WHEAT) {
                // Wheat is checked against Balance.GROW_DAYS, not crop.growDays as the other crops
                // are.
                if (days >= Balance.GROW_DAYS) { // созревший злак — два снопика
                    batch.setColor(Color.WHITE)
                    batch.draw(sprites.grain, x + 0.05f, y + 0.10f, 0.5f, 0.5f)
                    batch.draw(sprites.grain, x + 0.45f, y + 0.40f, 0.5f, 0.5f)
                } else { // растёт — саженец
                    // Float division: the sapling grows from 0.35 on day 0 to 0.85 at maturity;
                    // halfway it is 0.6 wide. It stays centred on the tile.
                    val s = 0.35f + 0.5f * days / Balance.GROW_DAYS
                    batch.setColor(Color.WHITE)
                    batch.draw(sprites.sapling, x + 0.5f - s / 2f, y + 0.10f, s, s)
                }
                continue
            }
            // Ripe non-wheat crops draw nothing here; drawRipeVegetables draws them as shapes in
            // pass 2b.
            if (days < crop.growDays) { // грядка растёт — росток цвета культуры
                // Sprout size runs from 0.3 to 0.7; for example day 2 of 4 gives 0.5.
                val s = 0.3f + 0.4f * days / crop.growDays
                batch.setColor(sproutTint.getValue(crop))
                batch.draw(sprites.sapling, x + 0.5f - s / 2f, y + 0.10f, s, s)
            }
        }
        batch.setColor(Color.WHITE)
        // Rows go from top to bottom so trees lower on screen are drawn later and overlap the
        // crowns of the rows behind them.
        for (y in vy1 downTo vy0) {
            for (x in vx0..vx1) {
                val type = tileAt(x, y)
                if (type == TileType.SAPLING) {
                    batch.setColor(if (winter) winterTree else Color.WHITE)
                    batch.draw(sprites.sapling, x + 0.2f, y + 0.10f, 0.6f, 0.6f)
                    continue
                }
                if (type != TileType.FOREST) continue
                // Scaled coordinates give a different hash from the one used for grass, so tall
                // trees do not follow the flower pattern; about one tile in three (hash % 3 == 0)
                // is tall.
                val tall = hash(x * 3, y * 7) % 3 == 0 // стабильный хеш — форма дерева не меняется между кадрами
                batch.setColor(if (winter) winterTree else Color.WHITE)
                if (tall) {
                    batch.draw(if (autumn) sprites.treeRoundAutumn else sprites.treeRound, x.toFloat(), y + 0.05f, 1f, 1f)
                    // The pine on top of a tall tree gets its own green tint only in spring and
                    // summer; in winter and autumn the tint already set is kept.
                    if (!winter && !autumn) batch.setColor(pineTint)
                    batch.draw(if (autumn) sprites.treePineAutumn else sprites.treePine, x.toFloat(), y + 1.05f, 1f, 1f)
                } else {
                    batch.draw(if (autumn) sprites.treeSmallAutumn else sprites.treeSmall, x.toFloat(), y + 0.05f, 1f, 1f)
                }
            }
        }
        batch.setColor(Color.WHITE) // сбросить тонировку батча
    }

    /** Рыночные тайлы (земля + тележка/вывеска/бочка), штабели брёвен и строительные площадки
     * с подвезёнными брёвнами. */
    private fun drawMarketAndSites() {
        // Scans the whole map with no window culling, because the decoration counter n must count
        // market tiles the same way on every frame.
        val map = world.map
        // Рыночные тайлы: земля и по очереди тележка, вывеска, бочка.
        var n = 0
        // Row-major order fixes which market tile gets which decoration.
        for (y in 0 until map.height) for (x in 0 until map.width) if (map.get(x, y) == TileType.MARKET) {
            batch.draw(sprites.dirt, x.toFloat(), y.toFloat(), 1f, 1f)
            // Decorations cycle cart, sign, barrel by the running count of market tiles: the
            // fourth market tile gets a cart again.
            val deco = when (n % 3) { 0 -> sprites.marketCart; 1 -> sprites.sign; else -> sprites.barrel }
            batch.draw(deco, x.toFloat(), y.toFloat(), 1f, 1f)
            n++
        }
        // Штабели брёвен: рядов по числу брёвен (не больше 4).
        for ((i, logCount) in world.logPiles) {
            val px = map.xOf(i).toFloat()
            val py = map.yOf(i).toFloat()
            // (logCount + 2) / 3 is the count divided by three, rounded up. 1–3 logs give one row, 4–6
            // give two, and 10 or more reach the cap of four.
            val rows = minOf(4, (logCount + 2) / 3)
            for (r in 0 until rows) batch.draw(sprites.log, px + 0.1f, py - 0.1f + r * 0.14f, 0.8f, 0.8f)
        }
        for (s in world.sites) {
            batch.draw(sprites.dirt, s.tileX.toFloat(), s.tileY.toFloat(), 1f, 1f) // участок тоже земля
            // The same rounding up as for log piles, but capped at five rows: 13 or more delivered
            // logs show five.
            val rows = minOf(5, (s.delivered + 2) / 3)
            for (i in 0 until rows) batch.draw(sprites.log, s.tileX + 0.1f, s.tileY - 0.1f + i * 0.14f, 0.8f, 0.8f)
        }
    }

    /**
     * Chooses wall and roof sprites by building type, with roofs 0.8 higher so they overlap the
     * top of the wall. Details drawn with shapes come later, in drawYards.
     */
    private fun drawBuildings() {
        for (b in world.buildings) {
            val x = b.tileX.toFloat()
            val y = b.tileY.toFloat()
            when (b.type) {
                BuildingType.HOUSE -> { // изба — стена + крыша
                    batch.draw(sprites.houseWall, x, y, 1f, 1f)
                    batch.draw(sprites.houseRoof, x, y + 0.8f, 1f, 1f)
                }
                BuildingType.BRICK_HOUSE -> { // кирпичный дом — каменные стена и крыша
                    batch.draw(sprites.stoneWall, x, y, 1f, 1f)
                    batch.draw(sprites.stoneRoof, x, y + 0.8f, 1f, 1f)
                }

                BuildingType.KILN -> { // печь; с уровня 2 — бочка рядом
                    batch.draw(sprites.kiln, x, y, 1f, 1f)
                    batch.draw(sprites.kilnTop, x, y + 0.75f, 1f, 1f)
                    // Levels 0 and 1 show only the kiln.
                    if (b.level >= 2) batch.draw(sprites.barrel, x + 0.6f, y - 0.05f, 0.45f, 0.45f)
                }

                BuildingType.CHOPPING_BLOCK -> { // колода + брёвна из запаса слева
                    batch.draw(sprites.chopBlock, x, y, 1f, 1f)
                    // One row per five logs in stock, rounded up, at most three: 1–5 logs give one
                    // row, 11 or more give three, 0 gives none.
                    val rows = minOf(3, (world.resources.logs + 4) / 5)
                    for (k in 0 until rows) batch.draw(sprites.log, x - 0.55f, y - 0.10f + k * 0.14f, 0.7f, 0.7f)
                }

                BuildingType.STORAGE -> { // склад; по бочке на уровень
                    batch.draw(sprites.storageWall, x, y, 1f, 1f)
                    batch.draw(sprites.storageRoof, x, y + 0.8f, 1f, 1f)
                    val level = b.level
                    // One barrel per level, each 0.3 further left, starting at the right edge;
                    // level 3 places them at x+0.55, x+0.25 and x-0.05.
                    for (i in 0 until level) batch.draw(sprites.barrel, x + 0.55f - i * 0.3f, y - 0.05f, 0.5f, 0.5f)
                }

                BuildingType.STABLE -> { // конюшня
                    batch.draw(sprites.stableWall, x, y, 1f, 1f)
                    batch.draw(sprites.stableRoof, x, y + 0.8f, 1f, 1f)
                }

                BuildingType.MILL -> { // мельница
                    batch.draw(sprites.millWall, x, y, 1f, 1f)
                    batch.draw(sprites.millRoof, x, y + 0.8f, 1f, 1f)
                }

                BuildingType.SEWING -> { // швейная: стена избы, крыша склада в сиреневом тоне
                    batch.draw(sprites.houseWall, x, y, 1f, 1f)
                    batch.setColor(0.75f, 0.70f, 1f, 1f)
                    batch.draw(sprites.storageRoof, x, y + 0.8f, 1f, 1f)
                    batch.setColor(Color.WHITE)
                }

                // Only the cobble floor is a sprite here.
                BuildingType.SQUARE -> // площадь — мостовая (фонтан дорисовывает drawYards)
                    batch.draw(sprites.cobble, x, y, 1f, 1f)

                // Reuses the storage wall with the stable roof; barrels follow the same per-level
                // rule as storage.
                BuildingType.PORT -> { // порт; по бочке на уровень (причал — в drawYards)
                    batch.draw(sprites.storageWall, x, y, 1f, 1f)
                    batch.draw(sprites.stableRoof, x, y + 0.8f, 1f, 1f)
                    val level = b.level
                    for (i in 0 until level) batch.draw(sprites.barrel, x + 0.55f - i * 0.3f, y - 0.05f, 0.5f, 0.5f)
                }

                BuildingType.MARKETPLACE -> { // рынок: земля, тележка и бочка
                    batch.draw(sprites.dirt, x, y, 1f, 1f)
                    batch.draw(sprites.marketCart, x, y, 1f, 1f)
                    batch.draw(sprites.barrel, x + 0.55f, y - 0.05f, 0.5f, 0.5f)
                }
                // Школа и ратуша — каменные стены с тонированной крышей (колокол и флаг — в drawYards).
                BuildingType.SCHOOL -> {
                    batch.draw(sprites.stoneWall, x, y, 1f, 1f)
                    batch.setColor(1.0f, 0.55f, 0.42f, 1.0f)
                    batch.draw(sprites.stoneRoof, x, y + 0.8f, 1f, 1f)
                    batch.setColor(Color.WHITE)
                }
                BuildingType.TOWNHALL -> {
                    batch.draw(sprites.stoneWall, x, y, 1f, 1f)
                    batch.setColor(0.65f, 0.75f, 1.0f, 1f)
                    batch.draw(sprites.storageRoof, x, y + 0.8f, 1f, 1f)
                    batch.setColor(Color.WHITE)
                }

                // The level decides which wall and roof are drawn; each roof tint is reset to
                // white straight after.
                BuildingType.INFIRMARY -> { // лазарет: с уровня 2 — каменный, иначе деревянный (крест — в drawYards)
                    val level = b.level
                    if (level >= 2) {
                        batch.draw(sprites.stoneWall, x, y, 1f, 1f)
                        batch.setColor(1.0f, 0.92f, 0.92f, 1f)
                        batch.draw(sprites.stoneRoof, x, y + 0.8f, 1f, 1f)
                        batch.setColor(Color.WHITE)
                    } else {
                        batch.draw(sprites.houseWall, x, y, 1f, 1f)
                        batch.setColor(1.0f, 0.95f, 0.85f, 1f)
                        batch.draw(sprites.houseRoof, x, y + 0.8f, 1f, 1f)
                        batch.setColor(Color.WHITE)
                    }
                }
                // Загон, колодец, сеновал и памятник целиком рисует drawYards.
                BuildingType.PEN,
                BuildingType.WELL,
                BuildingType.HAYLOFT,
                BuildingType.MONUMENT,
                -> {}
            }
        }
    }

    /** Колесо мельницы со стороны соседней реки; зимой вращается медленнее. */
    private fun drawMillWheels() {
        // Draws a water wheel for each mill that has a river tile next to it; mills without one
        // are skipped.
        val map = world.map
        val speed = if (season == Season.WINTER) 0.4f else 1.5f // зимой — медленно
        for (b in world.buildings) {
            if (b.type != BuildingType.MILL) continue
            // riverNeighbor returns a map index or null; a mill with no river next to it gets no
            // wheel.
            var w = map.riverNeighbor(b.tileX, b.tileY) ?: continue
            val dx = map.xOf(w) - b.tileX
            val dy = map.yOf(w) - b.tileY
            // The wheel sits on the left edge only if the river is to the west; for a river above,
            // below or east it is on the right edge.
            val cx = b.tileX + (if (dx < 0) -0.02f else 1.02f)
            // Shifts the wheel up or down by 0.3 toward a river above or below; dx-only neighbours
            // keep it at 0.45.
            val cy = b.tileY + 0.45f + dy * 0.30f // смещение в сторону реки по вертикали
            val rad = 0.36f
            shapes.color = wheelDark
            shapes.circle(cx, cy, rad, 20)
            shapes.color = wheel
            shapes.circle(cx, cy, rad * 0.78f, 20)
            shapes.color = wheelDark // спицы — повёрнуты по времени
            val a0 = time * speed
            // Four lines through the centre, 45° apart, give eight spoke ends; the whole set turns
            // with time times speed.
            for (k in 0 until 4) {
                // k·π/4 for k = 0..3 covers 0° to 135°; each line runs through the hub so the
                // opposite half is covered as well.
                val a = k * Math.PI.toFloat() / 4f + a0
                val ex = cos(a) * rad
                val ey = sin(a) * rad
                shapes.rectLine(cx - ex, cy - ey, cx + ex, cy + ey, 0.06f)
            }
            shapes.circle(cx, cy, 0.07f, 10) // ось
        }
    }

    /** Мост над водой: дощатый настил с балками. Уже построенный — обычная доска; проект
     * (тайлы в bridgeTiles сайта) — полупрозрачный призрак: игрок видит, куда встанет мост. */
    private fun drawBridges() {
        // Built bridges come from BRIDGE tiles on the map; planned ones from bridge construction
        // sites.
        val map = world.map
        // Scans the whole map, not only the visible window.
        for (y in 0 until map.height) for (x in 0 until map.width)
            if (map.get(x, y) == TileType.BRIDGE) drawBridgeTile(x, y, plank, plankDark, rail)
        for (s in world.sites) if (s.type == SiteType.BRIDGE)
            // Bridge tiles of a site are y values in the site's column tileX, so every planned
            // bridge runs vertically. A single translucent colour is used for deck, planks and
            // rails.
            for (y in s.bridgeTiles) drawBridgeTile(s.tileX, y, ghost, ghost, ghost)
    }

    /**
     * Draws one bridge tile from the three given colours: a deck narrower than the tile, four
     * cross planks 0.25 apart, and a rail on each side.
     */
    private fun drawBridgeTile(x: Int, y: Int, deck: Color, line: Color, side: Color) {
        shapes.color = deck
        shapes.rect(x + 0.12f, y.toFloat(), 0.76f, 1f) // настил
        shapes.color = line
        for (i in 0 until 4) shapes.rect(x + 0.12f, y + i * 0.25f, 0.76f, 0.04f) // доски настила
        shapes.color = side
        shapes.rect(x + 0.06f, y.toFloat(), 0.08f, 1f) // боковые перила
        shapes.rect(x + 0.86f, y.toFloat(), 0.08f, 1f)
    }

    /** Полоска прогресса над строительной площадкой. */
    private fun drawSiteBars() {
        // The fill width is progress times 0.76, so progress 0.5 fills half the bar; the value is
        // not clamped here.
        for (s in world.sites) {
            shapes.color = barBack
            shapes.rect(s.tileX + 0.1f, s.tileY + 1.0f, 0.8f, 0.12f)
            shapes.color = siteBar
            shapes.rect(s.tileX + 0.12f, s.tileY + 1.02f, s.progress * 0.76f, 0.08f)
        }
    }

    /** Контур выбранного тайла (с запасом вверх под здание). */
    private fun drawSelectionFrame(x: Int, y: Int) {
        // t is the stroke width; the frame is made of four thin rectangles.
        val t = 0.07f
        val x0 = x - 0.08f
        val y0 = y - 0.08f
        val w = 1f + 0.16f
        // Height 1.9 covers the tile plus a roof drawn at y+0.8 with a height of 1.
        val h = 1.9f
        shapes.color = ring
        shapes.rect(x0, y0, w, t)
        shapes.rect(x0, y0 + h - t, w, t)
        shapes.rect(x0, y0, t, h)
        shapes.rect(x0 + w - t, y0, t, h)
    }

    /** Обруч-контур под выделенным жителем. */
    private fun drawSelectionRing(v: Villager) {
        // A filled ring colour with a smaller dark disc inside makes a hollow-looking ring below
        // the villager's feet.
        shapes.color = ring
        shapes.circle(v.x, v.y - 0.3f, 0.45f, 24)
        shapes.color = barBack
        shapes.circle(v.x, v.y - 0.3f, 0.38f, 24)
    }

    /** Спрайт жителя: женщины — один из двух по индексу имени, мужчины — рыбак или лесоруб по занятию. */
    private fun spriteFor(v: Villager): TextureRegion {
        // Women alternate between two sprites by the parity of the name's index in the name lists.
        if (v.gender == Gender.FEMALE) {
            // The adult list is searched first; if the name is not there, the girls' list is used.
            val i = World.FEMALE_NAMES.indexOf(v.name)
                .takeIf { it >= 0 } ?: World.GIRL_NAMES.indexOf(v.name)
            // A name in neither list gives -1, and -1 % 2 is -1 in Kotlin, so it gets womanB.
            return if (i % 2 == 0) sprites.womanA else sprites.womanB
        }
        return if (v.occupation == Occupation.FISHER) sprites.fisherman else sprites.woodcutter
    }

    /** Спрайт одного жителя: дети — уменьшенные, голодные и замёрзшие — блёклые;
     * у перевозчика — телега. */
    private fun drawVillagerSprite(v: Villager) {
        // Перевозчик тянет телегу; брёвна лежат в ней.
        if (v.occupation == Occupation.CARTER) {
            // f puts the cart behind the villager: facing left, the cart runs from x-0.05 to the
            // right; facing right, it runs from x-0.95 to about the villager.
            val f = if (v.facingLeft) 0.05f else 0.95f
            batch.draw(sprites.marketCart, v.x - f, v.y - 0.5f, 1f, 1f)
            if (v.cargo == Cargo.LOG) {
                // One row of logs per two carried, rounded up, at most three: 3 logs give two
                // rows, 5 or more give three.
                val rows = minOf(3, (v.cargoAmount + 1) / 2)
                for (i in 0 until rows) batch.draw(sprites.log, v.x - f + 0.15f, v.y - 0.25f + i * 0.12f, 0.7f, 0.7f)
            }
        }
        // Голодные и замёрзшие — блёклым тоном.
        batch.setColor(if (v.isHungry || v.isCold) faded else Color.WHITE)
        // The batch tint set just above still applies when this sprite is drawn.
        val size = if (v.isChild) 0.6f else 0.9f // детский спрайт мельче
        // When facing left, x is moved to the right edge and a negative width mirrors the sprite
        // over the same span.
        val left = v.x - size / 2f
        // Смотрит влево через отражение по ширине (отрицательная ширина в draw).
        if (v.facingLeft) batch.draw(spriteFor(v), left + size, v.y - 0.45f, -size, size)
        else batch.draw(spriteFor(v), left, v.y - 0.45f, size, size)
        batch.setColor(Color.WHITE)

        // Груз: небольшой спрайт над фигуркой.
        val top = v.y - 0.45f + size + 0.1f
        // Only logs, mushrooms and grain are sprites; other cargo is drawn as shapes in
        // drawVillagerOverlay.
        when (v.cargo) {
            Cargo.LOG -> {
                // A carter's logs already lie in the cart, so nothing is drawn over the carter's
                // head.
                if (v.occupation != Occupation.CARTER) drawSprite(sprites.log, v.x, top + 0.1f, 0.7f)
            }
            Cargo.MUSHROOMS -> drawSprite(sprites.mushrooms, v.x, top + 0.1f, 0.6f)
            Cargo.GRAIN -> drawSprite(sprites.grain, v.x, top + 0.1f, 0.6f)
            else -> {}
        }
    }

    /** Колотые дрова сбоку склада и колоды: число поленьев растёт с запасом (до 12). */
    private fun drawWoodStacks() {
        // Every storage and chopping block shows the same stack, sized from the shared firewood
        // count.
        val places = world.buildings.filter { it.type == BuildingType.STORAGE || it.type == BuildingType.CHOPPING_BLOCK }
        if (places.isEmpty()) return
        val fw = world.resources.firewood
        if (fw <= 0) return
        // One piece per ten firewood, rounded up, at most 12: 1–10 give one piece, 25 give three,
        // 111 or more give twelve.
        val pieces = minOf(12, (fw + 9) / 10)
        for (b in places) {
            // Stacks are skipped only when the building's own tile is outside the window.
            if (b.tileX !in vx0..vx1 || b.tileY !in vy0..vy1) continue
            val bx = b.tileX + 1.02f // справа от здания
            val by = b.tileY + 0.02f
            for (k in 0 until pieces) {
                // Four pieces per row, up to three rows.
                val row = k / 4
                val col = k % 4
                // Odd rows move half a piece (0.055) to the right, so the pieces sit in brick-like
                // staggered rows.
                val px = bx + col * 0.11f + (row % 2) * 0.055f
                val py = by + row * 0.10f
                shapes.color = splitBark // торец дровины
                shapes.triangle(px, py, px + 0.12f, py, px + 0.06f, py + 0.11f)
                shapes.color = splitWood // свежий слом
                shapes.triangle(px + 0.025f, py + 0.012f, px + 0.095f, py + 0.012f, px + 0.06f, py + 0.080f)
            }
        }
    }

    /** Созревшие овощи на грядках: по четыре в клетке. Картошка — ботва и клубень, капуста — кочан,
     * лук — перо и луковица, перец — листва и стручок. */
    private fun drawRipeVegetables() {
        // Draws only ripe crops other than wheat; growing ones were drawn as sprouts in drawTrees.
        val map = world.map
        for ((i, days) in world.crops) {
            val crop = world.cropAt(i)
            // Wheat is excluded; ripe wheat is drawn as grain sprites in drawTrees.
            if (crop == Crop.WHEAT || days < crop.growDays) continue
            val x = map.xOf(i).toFloat()
            val y = map.yOf(i).toFloat()
            if (x.toInt() !in vx0..vx1 || y.toInt() !in vy0..vy1) continue
            // Each of the four VEG_SPOTS gets a copy of the vegetable, offset inside the tile.
            for ((dx, dy) in VEG_SPOTS) when (crop) {
                Crop.POTATO -> {
                    shapes.color = leafGreen
                    shapes.ellipse(x + dx - 0.14f, y + dy + 0.02f, 0.28f, 0.14f)
                    shapes.color = potatoColor
                    shapes.ellipse(x + dx - 0.10f, y + dy - 0.08f, 0.20f, 0.12f)
                }
                Crop.CABBAGE -> {
                    shapes.color = cabbageDark
                    shapes.circle(x + dx, y + dy, 0.15f, 12)
                    shapes.color = cabbageLight
                    shapes.circle(x + dx, y + dy + 0.02f, 0.09f, 10)
                }
                Crop.ONION -> {
                    shapes.color = leafGreen
                    shapes.rect(x + dx - 0.02f, y + dy, 0.04f, 0.18f)
                    shapes.color = onionColor
                    shapes.circle(x + dx, y + dy - 0.02f, 0.08f, 10)
                }
                Crop.PEPPER -> {
                    shapes.color = leafGreen
                    shapes.circle(x + dx, y + dy + 0.06f, 0.12f, 10)
                    shapes.color = pepperColor
                    shapes.ellipse(x + dx - 0.05f, y + dy - 0.10f, 0.10f, 0.18f)
                }
                // Needed for an exhaustive when; wheat was already filtered out above.
                Crop.WHEAT -> {}
            }
        }
    }

    /** Значки и полоски над жителями — процедурные фигуры, ноль текстурных переключений. */
    private fun drawVillagerOverlay(v: Villager) {
        // Shared baseline for cargo icons and the work bar, 0.55 above the villager's position.
        val top = v.y + 0.55f
        // Рыба — у несущего улов.
        if (v.cargo == Cargo.FISH) {
            shapes.color = fish
            shapes.ellipse(v.x - 0.18f, top, 0.32f, 0.12f)
            shapes.triangle(v.x + 0.12f, top + 0.06f, v.x + 0.24f, top - 0.02f, v.x + 0.24f, top + 0.14f)
        }
        when (v.cargo) { // прочий груз — простыми фигурами над головой
            Cargo.CLAY -> { shapes.color = clayCargo; shapes.rect(v.x - 0.16f, top + 0.02f, 0.32f, 0.2f) }


            Cargo.EGGS -> { shapes.color = white; shapes.ellipse(v.x - 0.16f, top, 0.12f, 0.16f); shapes.ellipse(v.x + 0.02f, top + 0.02f, 0.12f, 0.16f) }
            Cargo.MILK -> { shapes.color = milkCan; shapes.rect(v.x - 0.1f, top, 0.2f, 0.26f); shapes.color = white; shapes.rect(v.x - 0.06f, top + 0.26f, 0.12f, 0.05f) }
            Cargo.WOOL -> { shapes.color = white; shapes.circle(v.x - 0.07f, top + 0.10f, 0.10f, 10); shapes.circle(v.x + 0.07f, top + 0.12f, 0.10f, 10) }

            Cargo.HAY -> { shapes.color = hayColor; shapes.triangle(v.x - 0.22f, top, v.x + 0.22f, top, v.x, top + 0.30f) }
            Cargo.POTATO -> { shapes.color = potatoColor; shapes.ellipse(v.x - 0.18f, top, 0.20f, 0.13f); shapes.ellipse(v.x - 0.02f, top + 0.05f, 0.20f, 0.13f) }
            Cargo.CABBAGE -> { shapes.color = cabbageDark; shapes.circle(v.x, top + 0.10f, 0.14f, 12); shapes.color = cabbageLight; shapes.circle(v.x, top + 0.12f, 0.08f, 10) }
            Cargo.ONION -> { shapes.color = onionColor; shapes.circle(v.x - 0.08f, top + 0.08f, 0.08f, 10); shapes.circle(v.x + 0.08f, top + 0.08f, 0.08f, 10) }
            Cargo.PEPPER -> { shapes.color = pepperColor; shapes.ellipse(v.x - 0.14f, top, 0.10f, 0.20f); shapes.ellipse(v.x + 0.02f, top + 0.02f, 0.10f, 0.20f) }
            Cargo.HERBS -> { shapes.color = herbGreen; shapes.ellipse(v.x - 0.18f, top, 0.18f, 0.12f); shapes.ellipse(v.x - 0.02f, top + 0.06f, 0.20f, 0.12f); shapes.ellipse(v.x - 0.10f, top + 0.12f, 0.14f, 0.14f) }

            else -> {}
        }
        // The sweater icon appears only while a tailor has work progress.
        if (v.occupation == Occupation.TAILOR && v.workProgress != null) { // свитер над плечами при вязке
            shapes.color = sweaterBlue; shapes.rect(v.x + 0.18f, v.y - 0.1f, 0.18f, 0.2f)
        }
        if (v.isHungry) { // красная точка — голод
            shapes.color = Color.RED
            shapes.circle(v.x + 0.32f, v.y + 0.42f, 0.08f, 8)
        }
        if (v.isCold) { // синяя точка — холод
            shapes.color = coldMark
            shapes.circle(v.x - 0.32f, v.y + 0.42f, 0.08f, 8)
        }
        if (v.isSick) { // зелёная точка — болезнь
            shapes.color = sickMark
            shapes.circle(v.x, v.y + 0.50f, 0.08f, 8)
        }
        // The bar appears only while workProgress is non-null; it sits on the same baseline as
        // cargo icons.
        v.workProgress?.let { p -> // полоска прогресса работы
            shapes.color = barBack
            shapes.rect(v.x - 0.4f, top + 0.05f, 0.8f, 0.12f)
            shapes.color = barFill
            // Clamping keeps the fill inside its background even if progress is outside 0..1.
            shapes.rect(v.x - 0.38f, top + 0.07f, 0.76f * p.coerceIn(0f, 1f), 0.08f)
        }

    }

    /** Каменная мостовая: ряды камней со смещёнными швами поверх тёмного основания. */
    private fun drawStoneRoads() {
        // Loops are clamped to the map, so y is never negative and y % 2 below is 0 or 1.
        val map = world.map
        for (y in vy0.coerceAtLeast(0)..vy1.coerceAtMost(map.height - 1)) {
            for (x in vx0.coerceAtLeast(0)..vx1.coerceAtMost(map.width - 1)) {
                if (map.get(x, y) != TileType.STONE) continue
                // The dark base shows through the gaps between the stones as seams.
                shapes.color = stoneDark // швы
                shapes.rect(x.toFloat(), y.toFloat(), 1f, 1f)
                shapes.color = shade(stoneLight, x, y)
                // Odd tile rows move 0.25 so the seams of neighbouring tiles do not line up.
                val off = if (y % 2 == 0) 0f else 0.25f // нечётные ряды тайлов — со сдвигом
                // Two stone rows per tile; the upper row moves another 0.25, and three columns 0.5
                // apart cover the tile after clipping.
                for (row in 0 until 2) for (col in -1 until 2) {
                    val start = x + col * 0.5f + off + (if (row == 1) 0.25f else 0f)
                    // Stones are clipped to the tile. Example on an even row: column -1 of the
                    // lower row ends at x-0.04, so its width is 0 and it is skipped; column 0
                    // spans x..x+0.46 and column 1 spans x+0.5..x+0.96.
                    val sx = start.coerceIn(x.toFloat(), x + 1f)
                    val ex = (start + 0.46f).coerceIn(x.toFloat(), x + 1f)
                    // Slivers 0.02 wide or narrower are not drawn.
                    if (ex - sx > 0.02f) shapes.rect(sx, y + row * 0.5f + 0.03f, ex - sx, 0.44f)
                }
            }
        }
    }

    /** Причал порта в сторону реки; пока торговец здесь — у причала лодка с парусом. */
    private fun drawPier(b: Building, x: Float, y: Float) {
        // Draws the pier and trader boat on the port side that faces the river; no river next to
        // the port, no pier.
        val map = world.map
        val w = map.riverNeighbor(b.tileX, b.tileY) ?: return
        val dx = map.xOf(w) - b.tileX
        val dy = map.yOf(w) - b.tileY
        // Starts at the middle of the tile edge that faces the river tile.
        val px = x + 0.5f + dx * 0.5f
        val py = y + 0.5f + dy * 0.5f
        shapes.color = plank
        // The deck reaches 1.2 tiles toward the river; minOf picks the lower or left corner when
        // the direction is negative.
        if (dx != 0) shapes.rect(minOf(px, px + dx * 1.2f), py - 0.18f, 1.2f, 0.36f)
        else shapes.rect(px - 0.18f, minOf(py, py + dy * 1.2f), 0.36f, 1.2f)
        shapes.color = plankDark // поперечные брёвна через каждые 0,35
        // Three cross beams at 0.35, 0.70 and 1.05 along the deck.
        for (k in 1..3) {
            val t = k * 0.35f
            if (dx != 0) shapes.rect(px + dx * t - 0.02f, py - 0.18f, 0.04f, 0.36f)
            else shapes.rect(px - 0.18f, py + dy * t - 0.02f, 0.36f, 0.04f)
        }
        // The boat is drawn only while the trader is present.
        if (world.trader.isHere) { // лодка торговца
            val bob = sin(time * 2f) * 0.03f
            // For a sideways pier the boat lies 1.0 out and 0.55 below it; for a vertical pier it
            // lies 0.55 to the side.
            val bx = if (dx != 0) px + dx * 1.0f else px + 0.55f
            val by = (if (dx != 0) py - 0.55f else py + dy * 1.0f) + bob
            shapes.color = plankDark // корпус
            shapes.triangle(bx - 0.6f, by + 0.20f, bx + 0.6f, by + 0.20f, bx + 0.45f, by - 0.05f)
            shapes.triangle(bx - 0.6f, by + 0.20f, bx - 0.45f, by - 0.05f, bx + 0.45f, by - 0.05f)
            shapes.rect(bx - 0.02f, by + 0.20f, 0.04f, 0.75f) // мачта
            shapes.color = sailWhite
            shapes.triangle(bx + 0.03f, by + 0.95f, bx + 0.03f, by + 0.30f, bx + 0.45f, by + 0.30f)
        }
    }

    /** Процедурные детали зданий поверх спрайтов: фонтан, причал, навес, колокол, флаг с часами,
     * крест, загон, колодец, сеновал, памятник. */
    private fun drawYards() {
        // Adds shape details per building type over the sprites; pens, wells, haylofts and
        // monuments are drawn here alone.
        for (b in world.buildings) {
            val x = b.tileX.toFloat()
            val y = b.tileY.toFloat()
            // Skips buildings well outside the window; the margin leaves room for details that
            // reach about two tiles up or right.
            if (x + 2f < vx0 || x - 1f > vx1 || y + 2f < vy0 || y - 1f > vy1) continue
            when (b.type) {
                BuildingType.SQUARE -> {
                    shapes.color = stoneDark // фонтан: каменная чаша с водой
                    shapes.circle(x + 0.5f, y + 0.5f, 0.38f, 24)
                    shapes.color = water
                    shapes.circle(x + 0.5f, y + 0.5f, 0.30f, 24)
                    shapes.color = stoneLight
                    shapes.rect(x + 0.44f, y + 0.5f, 0.12f, 0.4f)
                    // Phase repeats twice per time unit.
                    val t = (time * 2f) % 1f // падающая струя фонтанчика
                    shapes.color = wave
                    for (k in 0..2) {
                        // Three drops spaced one third of a cycle apart, so one is always on the
                        // way.
                        val p = ((k / 3f) + t) % 1f
                        // Height follows 0.15p - 0.30p², peaking at p = 0.25 (0.019 above the
                        // spout) and falling 0.15 below it at p = 1. The side drops move out by up
                        // to 0.12.
                        shapes.circle(x + 0.5f + (k - 1) * 0.12f * p, y + 0.95f + 0.15f * p - 0.30f * p * p, 0.04f, 8)
                    }
                }
                BuildingType.PORT -> drawPier(b, x, y)
                BuildingType.MARKETPLACE -> { // полосатый навес
                    for (k in 0..3) {
                        shapes.color = if (k % 2 == 0) awningRed else white
                        shapes.rect(x + k * 0.25f, y + 0.95f, 0.25f, 0.18f)
                    }
                    shapes.color = plankDark
                    shapes.rect(x + 0.03f, y + 0.20f, 0.05f, 0.80f) // опоры
                    shapes.rect(x + 0.92f, y + 0.20f, 0.05f, 0.80f)
                }
                BuildingType.SCHOOL -> { // колокол на перекладине; качается, пока школа открыта
                    val bx = x + 0.5f
                    val by = y + 1.62f
                    shapes.color = plankDark
                    shapes.rect(bx - 0.20f, by, 0.05f, 0.34f)
                    shapes.rect(bx + 0.15f, by, 0.05f, 0.34f)
                    shapes.rect(bx - 0.24f, by + 0.32f, 0.48f, 0.07f)
                    // The bell swings only while world.schoolOpen; otherwise it hangs still.
                    val swing = if (world.schoolOpen) sin(time * 3f) * 0.04f else 0f
                    shapes.color = bellGold
                    shapes.triangle(bx - 0.13f + swing, by + 0.05f, bx + 0.13f + swing, by + 0.05f, bx + swing, by + 0.30f)
                    shapes.circle(bx + swing, by + 0.25f, 0.07f, 10)
                }
                BuildingType.TOWNHALL -> { // флагшток с красным флагом
                    shapes.color = plankDark
                    shapes.rect(x + 0.82f, y + 1.30f, 0.04f, 0.60f)
                    // A local Float that hides the wave colour field inside this branch; it only
                    // moves the flag tip.
                    val wave = sin(time * 4f) * 0.03f
                    shapes.color = flagRed
                    shapes.triangle(x + 0.86f, y + 1.88f, x + 0.86f, y + 1.68f, x + 1.12f, y + 1.78f + wave)
                    shapes.color = white // часы
                    shapes.circle(x + 0.5f, y + 1.32f, 0.12f, 14)
                    shapes.color = dark
                    shapes.rectLine(x + 0.5f, y + 1.32f, x + 0.5f, y + 1.41f, 0.025f)
                    shapes.rectLine(x + 0.5f, y + 1.32f, x + 0.57f, y + 1.32f, 0.025f)
                }
                BuildingType.INFIRMARY -> { // красный крест на белом
                    shapes.color = white
                    shapes.rect(x + 0.62f, y + 0.50f, 0.30f, 0.30f)
                    shapes.color = flagRed
                    shapes.rect(x + 0.73f, y + 0.53f, 0.08f, 0.24f)
                    shapes.rect(x + 0.65f, y + 0.61f, 0.24f, 0.08f)
                }
                BuildingType.WELL -> { // колодец: каменный сруб, навес и верёвка
                    shapes.color = stoneDark
                    shapes.circle(x + 0.5f, y + 0.40f, 0.36f, 20)
                    shapes.color = stoneLight
                    shapes.circle(x + 0.5f, y + 0.40f, 0.30f, 20)
                    shapes.color = water
                    shapes.circle(x + 0.5f, y + 0.40f, 0.20f, 16)
                    shapes.color = plankDark // стойки навеса
                    shapes.rect(x + 0.14f, y + 0.40f, 0.07f, 0.70f); shapes.rect(x + 0.79f, y + 0.40f, 0.07f, 0.70f)
                    shapes.color = plank // треугольник/крыша
                    shapes.triangle(x + 0.05f, y + 1.05f, x + 0.95f, y + 1.05f, x + 0.5f, y + 1.35f)
                    shapes.color = rail // верёвка
                    shapes.rectLine(x + 0.5f, y + 1.05f, x + 0.5f, y + 0.60f, 0.03f)
                }
                BuildingType.HAYLOFT -> { // сарай с сеном в закроме (видно запас) и крутой крышей
                    // Fill is the share of stored hay in hayCapacity, clamped to 0..1.
                    val fill = (world.resources.hay.toFloat() / world.hayCapacity).coerceIn(0f, 1f)
                    shapes.color = plankDark // опоры
                    shapes.rect(x + 0.06f, y, 0.07f, 1.15f)
                    shapes.rect(x + 0.87f, y, 0.07f, 1.15f)
                    if (fill > 0.02f) { // стог сена растёт вместе с запасом
                        // Stack height grows from 0.25 to 0.90; at half capacity ph is 0.575. Fill
                        // of 0.02 or less shows an empty loft.
                        val ph = 0.25f + fill * 0.65f
                        shapes.color = hayColor
                        shapes.rect(x + 0.14f, y + 0.02f, 0.72f, ph * 0.60f)
                        shapes.ellipse(x + 0.14f, y + 0.02f + ph * 0.30f, 0.72f, ph * 0.60f)
                        shapes.color = hayDark
                        shapes.rect(x + 0.20f, y + 0.12f, 0.60f, 0.03f)
                    }
                    shapes.color = plank // крыша
                    shapes.triangle(x - 0.05f, y + 1.10f, x + 1.05f, y + 1.10f, x + 0.50f, y + 1.55f)
                    shapes.color = plankDark
                    shapes.rect(x - 0.05f, y + 1.08f, 1.10f, 0.05f)
                }
                BuildingType.MONUMENT -> drawMonument(b, x, y)
                BuildingType.PEN -> drawPen(b, x, y)
                else -> {}
            }
        }
    }

    /** Памятник растёт с уровнем: цоколь, ступень (L2), шпиль (L3), украшения (L4), шар на вершине
     * (L5, золотой с L6); пока идут работы — леса вокруг. */
    private fun drawMonument(b: Building, x: Float, y: Float) {
        // Each level threshold adds a part; level 1 shows just the plinth and a plain column.
        val l = b.level
        val cx = x + 0.5f
        shapes.color = stoneDark // цоколь
        shapes.rect(cx - 0.34f, y + 0.08f, 0.68f, 0.14f)
        if (l >= 2) { shapes.color = stoneLight; shapes.rect(cx - 0.26f, y + 0.22f, 0.52f, 0.12f) }
        if (l >= 4) for (k in 0..3) { // украшения у подножья
            shapes.color = if (k % 2 == 0) flagRed else bellGold
            shapes.circle(x + 0.12f + k * 0.25f, y + 0.08f, 0.06f, 8)
        }
        // Example: level 3 gives h = 0.86, and the spire tip reaches 0.96 above its base.
        val h = 0.35f + l * 0.17f // высота растёт с уровнем
        // The column starts on the step if there is one (level 2 and up), otherwise on the plinth.
        val base = if (l >= 2) y + 0.34f else y + 0.22f
        shapes.color = stoneLight
        if (l >= 3) { // шпиль
            shapes.triangle(cx - 0.12f, base, cx + 0.12f, base, cx, base + h + 0.10f)
            shapes.rect(cx - 0.12f, base, 0.24f, h * 0.60f)
        } else shapes.rect(cx - 0.10f, base, 0.20f, h)
        shapes.color = stoneDark
        shapes.rect(cx - 0.12f, base + 0.04f, 0.24f, 0.03f)
        if (l >= 5) { // шар на вершине
            shapes.color = if (l >= 6) bellGold else stoneDark
            shapes.circle(cx, base + h + 0.14f, 0.09f, 12)
        }
        // Scaffolding shows while workDays is above zero and grows with the monument's height.
        if (b.workDays > 0) { // леса, пока идут работы
            shapes.color = plankDark
            shapes.rect(cx - 0.36f, y + 0.08f, 0.04f, h + 0.50f)
            shapes.rect(cx + 0.32f, y + 0.08f, 0.04f, h + 0.50f)
            shapes.rect(cx - 0.36f, y + 0.50f, 0.72f, 0.04f)
            shapes.rect(cx - 0.36f, y + 0.50f + h * 0.6f, 0.72f, 0.04f)
        }
    }

    /**
     * Fence and bedding always stay at the pen tile; only the animals move to the leader or the
     * pasture.
     */
    private fun drawPen(b: Building, x0: Float, y0: Float) {
        val map = world.map
        // Загон: подстилка, животные, забор.
        shapes.color = if (season == Season.WINTER) snowForest else penGround
        shapes.rect(x0 + 0.04f, y0 + 0.04f, 0.92f, 0.92f)
        // Животные — за ведущим жителем, на пастбище или в загоне.
        val leader = b.leader
        // Anchor of the animal group: behind a leading villager, on the pasture tile when pasture
        // holds an index (≥ 0), otherwise in the pen.
        val pos: Pair<Float, Float> =
            if (b.leading && leader != null) Pair(
                leader.x - 0.5f - if (leader.facingLeft) -0.55f else 0.55f,
                leader.y - 0.6f,
            )
            else if (b.pasture >= 0) Pair(map.xOf(b.pasture).toFloat(), map.yOf(b.pasture).toFloat())
            else Pair(x0, y0)
        // Facing left, the group's corner is at leader.x+0.05; facing right, at leader.x-1.05, so
        // the animals trail behind.
        val x = pos.first
        val y = pos.second
        b.animal?.let { a ->
            val shown = when (a) {
                // The count shown is capped per kind, whatever b.animals holds.
                Animal.CHICKEN -> minOf(b.animals, 6)
                Animal.SHEEP -> minOf(b.animals, 4)
                Animal.COW -> minOf(b.animals, 2)
            }
            for (k in 0 until shown) {
                // Seeded by pen tile and animal index, so each animal keeps the same spot from
                // frame to frame.
                val h = hash(b.tileX * 5 + k, b.tileY * 3 + k * 7)
                val bob = sin(time * 0.8f + k * 1.7f) * 0.04f // покачивание
                // h % 52 places animals from x+0.24 to x+0.75, plus a sway of up to 0.04.
                val ax = x + 0.24f + (h % 52) / 100f + bob
                // h / 60 % 45 places them from y+0.30 to y+0.74.
                val ay = y + 0.30f + (h / 60 % 45) / 100f
                // Heading flips whenever the sway changes sign, and is mirrored for odd hash
                // values.
                val left = (h % 2 == 0) != (bob > 0f) // смотрит в сторону движения
                val dir = if (left) -1f else 1f
                when (a) {
                    Animal.CHICKEN -> {
                        shapes.color = dark
                        shapes.circle(ax, ay, 0.115f, 12)
                        shapes.color = white
                        shapes.circle(ax, ay, 0.10f, 12)
                        shapes.circle(ax + dir * 0.09f, ay + 0.09f, 0.06f, 10) // голова
                        shapes.color = comb
                        shapes.circle(ax + dir * 0.10f, ay + 0.15f, 0.03f, 6) // гребешок
                        shapes.color = flameInner // клюв
                        shapes.triangle(ax + dir * 0.14f, ay + 0.10f, ax + dir * 0.14f, ay + 0.06f, ax + dir * 0.20f, ay + 0.08f)
                    }
                    Animal.SHEEP -> {
                        shapes.color = dark // ноги
                        shapes.rect(ax - 0.10f, ay - 0.17f, 0.04f, 0.10f)
                        shapes.rect(ax + 0.07f, ay - 0.17f, 0.04f, 0.10f)
                        shapes.color = white // руно клубком
                        shapes.circle(ax - 0.09f, ay, 0.11f, 12)
                        shapes.circle(ax + 0.08f, ay + 0.01f, 0.11f, 12)
                        shapes.circle(ax, ay + 0.07f, 0.11f, 12)
                        shapes.color = dark // голова
                        shapes.circle(ax + dir * 0.19f, ay + 0.06f, 0.065f, 10)
                    }
                    Animal.COW -> {
                        // Cows are clamped to x+0.30..x+0.66, so their 0.48-wide body stays within
                        // the fence.
                        val cx = ax.coerceIn(x + 0.30f, x + 0.66f) // корова не вылезает за забор
                        shapes.color = dark // ноги
                        shapes.rect(cx - 0.22f, ay - 0.20f, 0.05f, 0.12f)
                        shapes.rect(cx + 0.17f, ay - 0.20f, 0.05f, 0.12f)
                        shapes.color = white // корпус с пятнами
                        shapes.rect(cx - 0.24f, ay - 0.09f, 0.48f, 0.22f)
                        shapes.color = dark
                        shapes.circle(cx - 0.08f, ay + 0.04f, 0.06f, 10)
                        shapes.circle(cx + 0.10f, ay - 0.02f, 0.045f, 8)
                        shapes.color = white // голова
                        shapes.rect(cx + dir * 0.25f - 0.06f, ay + 0.03f, 0.12f, 0.12f)
                        shapes.color = comb // морда
                        shapes.rect(cx + dir * 0.25f - 0.04f, ay + 0.02f, 0.08f, 0.04f)
                    }
                }
            }
        }
        // забор
        shapes.color = fence
        // Five posts 0.23 apart, each split into a low piece and a high piece.
        for (k in 0..4) {
            val px = x0 + k * 0.23f
            shapes.rect(px, y0, 0.04f, 0.30f)
            shapes.rect(px, y0 + 0.85f, 0.04f, 0.25f)
        }
        shapes.rect(x0, y0 + 0.08f, 0.96f, 0.04f)
        shapes.rect(x0, y0 + 0.20f, 0.96f, 0.04f)
        shapes.rect(x0, y0 + 0.93f, 0.96f, 0.04f)
        shapes.rect(x0, y0, 0.04f, 1.05f)
        shapes.rect(x0 + 0.92f, y0, 0.04f, 1.05f)
    }

    /** Пожар: пляшущее пламя и тёмный дым над горящим зданием. */
    private fun drawFires() {
        // Draws flames and smoke for each building that is a key of world.fires.
        for (b in world.fires.keys) {
            val x = b.tileX.toFloat(); val y = b.tileY.toFloat()
            // Flames are 0.225 apart from x+0.05; even flames are 0.25 taller.
            for (k in 0..4) {                // пять языков пламени
                // Each flame flickers in its own phase, by up to 0.12.
                val flick = sin(time * 9f + k * 2.1f) * 0.12f
                shapes.color = flameOuter
                shapes.triangle(x + 0.05f + k * 0.225f - 0.20f, y + 0.30f, x + 0.05f + k * 0.225f + 0.20f, y + 0.30f,
                    x + 0.05f + k * 0.225f + flick, y + 1.70f + (if (k % 2 == 0) 0.25f else 0f) + flick)
                shapes.color = flameInner
                shapes.triangle(x + 0.05f + k * 0.225f - 0.10f, y + 0.30f, x + 0.05f + k * 0.225f + 0.10f, y + 0.30f,
                    x + 0.05f + k * 0.225f + flick * 0.5f, y + 1.70f + (if (k % 2 == 0) 0.25f else 0f) + flick - 0.55f)
            }
            for (i in 0 until 4) {          // дым над крышей
                // Four puffs spaced a quarter cycle apart rise 1.2 and grow as phase goes from 0
                // to 1, then start again.
                val phase = (time * 0.8f + i / 4f) % 1f
                shapes.color = blackSmoke
                shapes.circle(x + 0.5f + phase * 0.4f, y + 2.10f + phase * 1.2f, 0.18f + phase * 0.25f, 12)
            }
        }
    }

    /** Погода поверх мира: тонировка, дождь, снежинки в мороз. */
    private fun drawWeather() {
        // NONE draws nothing; each other kind covers the visible window.
        val kind = world.climate.current
        if (kind == WeatherKind.NONE) return
        // Width and height of the window in tiles, including the margin columns and rows.
        val w = (vx1 - vx0 + 1).toFloat()
        val h = (vy1 - vy0 + 1).toFloat()
        when (kind) {
            WeatherKind.RAIN -> {     // косые струи дождя
                shapes.color = rainTint
                shapes.rect(vx0.toFloat(), vy0.toFloat(), w, h)
                shapes.color = rain
                // One drop per three tiles; for a 20×12 window that is 80 drops. The drop index is
                // the hash seed, so each drop keeps its column.
                repeat((w * h / 3f).toInt()) { k ->
                    val hx = hash(k, 17)
                    // Each drop starts at its own height and falls 6 tiles per time unit, wrapping
                    // every h.
                    val fall = (time * 6f + (hash(k, 53) % 1000) / 1000f * h) % h
                    val rx = vx0 + (hx % 997) / 997f * w
                    // Drops fall from the top of the window and are slanted 0.1 left over their
                    // 0.45 length.
                    val ry = vy1 + 1 - fall
                    shapes.rectLine(rx, ry, rx - 0.1f, ry - 0.45f, 0.03f)
                }
            }
            WeatherKind.DROUGHT -> {  // засуха: тёплая тонировка
                shapes.color = droughtTint
                shapes.rect(vx0.toFloat(), vy0.toFloat(), w, h)
            }
            WeatherKind.FROST -> {    // падающие снежинки
                shapes.color = flake
                // One flake per four tiles, falling at 1.2 tiles per time unit.
                repeat((w * h / 4f).toInt()) { k ->
                    val hx = hash(k, 31)
                    val fall = (time * 1.2f + (hash(k, 71) % 1000) / 1000f * h) % h
                    // A sine of time plus index sways each flake by up to 0.2 sideways.
                    val fx = vx0 + (hx % 991) / 991f * w + sin(time + k) * 0.2f
                    shapes.circle(fx, vy1 + 1 - fall, 0.05f, 6)
                }
            }
            else -> {}
        }
    }

    /** Рамка выбранного поля 3×3. */
    private fun drawFieldFrame(x: Int, y: Int) {
        // Frame thickness.
        val t = 0.07f
        // The frame side is FIELD_SIZE tiles, starting at the field's lower-left tile.
        val n = Balance.FIELD_SIZE.toFloat()
        shapes.color = ring
        shapes.rect(x.toFloat(), y.toFloat(), n, t)
        shapes.rect(x.toFloat(), y + n - t, n, t)
        shapes.rect(x.toFloat(), y.toFloat(), t, n)
        shapes.rect(x + n - t, y.toFloat(), t, n)
    }

    /** Дым из труб жилых домов в отопительный сезон — кроме холодных домов. */
    private fun drawSmoke() {
        // No chimney smoke in seasons that do not need heating.
        if (!season.needsHeating) return
        for (house in world.occupiedHouses) {
            // Cold houses get no smoke, so the player can see which homes lack heat.
            if (house in world.coldHouses) continue
            for (i in 0 until 3) {
                // Three puffs a third of a cycle apart rise 0.7 and widen from 0.07 to 0.17.
                val phase = (time * 0.6f + i / 3f) % 1f
                shapes.color = smoke
                shapes.circle(house.tileX + 0.75f + phase * 0.25f, house.tileY + 1.7f + phase * 0.7f,
                    0.07f + phase * 0.1f, 10)
            }
        }
    }

    /** Туман за пределами открытой части карты: полосы слева, справа, снизу и сверху от неё. */
    private fun drawFog() {
        // Unlocked land is the strip from unlockedFromX to the map's width and from 0 to its
        // height; everything else in the window is fogged.
        val map = world.map
        val open0 = map.unlockedFromX
        val w = map.width
        val h = map.height
        shapes.color = fog
        val top = vy1 + 1
        val right = vx1 + 1
        // Draws only non-empty rectangles, so a side with no fog in view adds nothing.
        fun rect(x0: Int, y0: Int, x1: Int, y1: Int) {
            if (x1 > x0 && y1 > y0) shapes.rect(x0.toFloat(), y0.toFloat(), (x1 - x0).toFloat(), (y1 - y0).toFloat())
        }
        // West strip: the full window height, up to the unlocked edge or the window's right edge,
        // whichever is smaller.
        rect(vx0, vy0, minOf(open0, right), top) // запад
        // East strip: from the map's right edge (or the window's left edge if that is further
        // right) to the window's right edge.
        rect(maxOf(w, vx0), vy0, right, top) // восток
        // South strip: the part of the window below row 0, inside the unlocked columns.
        rect(maxOf(open0, vx0), vy0, minOf(w, right), minOf(0, top)) // юг
        // North strip: from the map's top (or the window's bottom edge if higher) to the window's
        // top edge.
        rect(maxOf(open0, vx0), maxOf(h, vy0), minOf(w, right), top) // север
    }

    /**
     * Off-map coordinates read as FOREST, so the area around the map draws as forest.
     */
    private fun tileAt(x: Int, y: Int): TileType =
        if (world.map.inBounds(x, y)) world.map.get(x, y) else TileType.FOREST

    /** Спрайт с центром в (cx, cy). */
    private fun drawSprite(region: TextureRegion, cx: Float, cy: Float, size: Float) {
        // Turns a centre point into the lower-left corner that batch.draw expects.
        batch.draw(region, cx - size / 2f, cy - size / 2f, size, size)
    }

    /** «случайность» по клетке — стабильная, без состояния. */
    private fun hash(x: Int, y: Int): Int {
        // Mixes both coordinates by multiplication and xor; the same pair always gives the same
        // value.
        var h = x * 73856093 xor (y * 19349663)
        // The unsigned shift and 16-bit mask keep the result in 0..65535, never negative, so the %
        // checks in callers give ranges starting at 0.
        h = (h ushr 4) and 0xFFFF
        return h
    }

    /** Лёгкая вариация цвета от хеша, без точечного шума. */
    private fun shade(base: Color, x: Int, y: Int): Color {
        // The factor is 0.95 to 1.04 from the hash; alpha is kept as it is.
        val f = (hash(x, y) % 10) * 0.01f + 0.95f
        tmp.set(base.r * f, base.g * f, base.b * f, base.a)
        // Returns the shared tmp object; the next shade call overwrites it, so callers use it
        // right away.
        return tmp
    }

    /**
     * Frees both renderers and the sprites; the renderer must not draw after this.
     */
    override fun dispose() {
        shapes.dispose()
        batch.dispose()
        sprites.dispose()
    }

    /**
     * Size constants for the adult and child villager sprites.
     */
    private companion object {
        // Размеры спрайта жителя: взрослого и ребёнка.
        const val SPRITE_SIZE = 0.9f
        const val CHILD_SIZE = 0.6f
    }
}
