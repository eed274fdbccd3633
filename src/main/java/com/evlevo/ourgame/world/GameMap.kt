package com.evlevo.ourgame.world

import com.evlevo.ourgame.config.Balance
import kotlin.math.abs
import kotlin.random.Random

/**
 * Proceduralna mapa. Generise se deterministicki od [seed]-a, tako da isti seed uvek daje
 * istu mapu.
 */
class GameMap @JvmOverloads constructor(
    val width: Int = Balance.MAP_WIDTH,
    val height: Int = Balance.MAP_HEIGHT,
    val seed: Long = randomSeed(),
    lockedColumns: Int = Balance.MAP_LOCKED_COLUMNS,
    val region: Region = Region.SUMADIJA,
) {
    var villageX: Int = 0
        private set
    var villageY: Int = 0
        private set

    /** Kolone levo od [unlockedFromX] su zakljucane. */
    var unlockedFromX: Int = lockedColumns.coerceIn(0, width / 2)
        private set

    private val tiles = Array(width * height) { TileType.MEADOW }

    /** Y-ordinata reke za svaku kolonu X. */
    val riverY: IntArray = IntArray(width)

    val hasClay: Boolean
        get() = tiles.any { it == TileType.CLAY }

    var speedFactor: Float = 1f

    /**
     * Order matters. The river must exist before the village and market read riverY, forest must
     * exist before it is cleared, and clay comes last so it sees cleared tiles and villageX. One
     * Random used in this fixed order keeps each seed giving the same map.
     */
    init {
        val rnd = Random(seed)
        generateForest(rnd)
        generateRiver(rnd)
        placeVillage()
        placeMarket()
        placeClay(rnd)
    }

    fun unlockAll() {
        unlockedFromX = 0
    }

    /** Zapisuje polja kao niz cifara (redni broj tipa) za cuvanje. */
    fun tilesToString(): String = buildString(tiles.size) {
        // One character per tile, '0' plus the ordinal, so the string length is always width *
        // height.
        for (t in tiles) append(('0' + t.ordinal))
    }

    /** Vraca mapu na sacuvano stanje. */
    internal fun restore(
        tileString: String,
        river: IntArray,
        vx: Int,
        vy: Int,
        unlockedFrom: Int,
    ) {
        unlockedFromX = unlockedFrom
        require(tileString.length == tiles.size && river.size == width) {
            "Sačuvana mapa ne odgovara veličini"
        }
        val all = TileType.entries.toTypedArray()
        // This is the inverse of tilesToString, and river is copied into the existing riverY
        // array.
        for (i in tiles.indices) tiles[i] = all[tileString[i] - '0']
        river.copyInto(riverY)
        villageX = vx
        villageY = vy
    }

    /**
     * Dopunjava glinu ako je na mapi nema: ako seme daje isto selo, glina originalne mape se vraca
     * na slobodna polja, a ako je i dalje manje od [MIN_CLAY] polja, postavljaju se nove gomile.
     */
    internal fun ensureClay(blocked: (Int, Int) -> Boolean = { _, _ -> false }) {
        if (hasClay) return
        // For a positive seed, the map is rebuilt from its seed to find where the clay originally
        // was.
        if (seed > 0L) {
            val original = GameMap(width, height, seed, region.lockedColumns, region)
            // A matching village position confirms the rebuilt map has the same layout. Only then
            // is its clay copied, and only onto unblocked meadow or forest.
            if (original.villageX == villageX && original.villageY == villageY) {
                for (i in tiles.indices) {
                    val free = tiles[i] == TileType.MEADOW || tiles[i] == TileType.FOREST
                    if (original.tiles[i] == TileType.CLAY && free && !blocked(xOf(i), yOf(i))) {
                        tiles[i] = TileType.CLAY
                    }
                }
            }
        }
        if (tiles.count { it == TileType.CLAY } < MIN_CLAY) {
            // The seed is derived from the current river, village and map seed, so the same map
            // always refills the same way.
            placeClay(Random(riverY.sum() * 31L + villageX + seed), blocked)
        }
    }

    /** Pretvara svu glinu u livadu. */
    internal fun hideClay() {
        for (i in tiles.indices) if (tiles[i] == TileType.CLAY) tiles[i] = TileType.MEADOW
    }

    fun inBounds(x: Int, y: Int): Boolean = x in 0 until width && y in 0 until height

    /**
     * There is no bounds check, so call inBounds first. An x outside 0 until width lands in a
     * neighbouring row.
     */
    operator fun get(x: Int, y: Int): TileType = tiles[y * width + x]

    /** Da li se na celiju moze stati (prohodna i vec otkljucana). */
    fun isWalkable(x: Int, y: Int): Boolean =
        inBounds(x, y) && x >= unlockedFromX && this[x, y].walkable

    /** Celija je u granicama i otkljucana, bez obzira na prohodnost. */
    fun isOpen(x: Int, y: Int): Boolean = inBounds(x, y) && x >= unlockedFromX

    /** Obala je prohodna celija koja se granici sa rekom. */
    fun isRiverBank(x: Int, y: Int): Boolean = isWalkable(x, y) && riverNeighbor(x, y) != null

    /**
     * Returns the tile index of the first river neighbour in ORTHOGONAL order, or null.
     */
    fun riverNeighbor(x: Int, y: Int): Int? =
        ORTHOGONAL.firstNotNullOfOrNull { (dx, dy) ->
            val nx = x + dx
            val ny = y + dy
            if (inBounds(nx, ny) && this[nx, ny] == TileType.RIVER) ny * width + nx else null
        }

    /** Interpolirani centar reke za datu X koordinatu sveta. */
    fun riverCenterY(worldX: Float): Float {
        // Tile x covers world x..x+1, so subtracting 0.5 puts tile centres on whole numbers.
        // Adding 1 gives the middle of the river band, which is at least two tiles thick. Example:
        // worldX 4.0 gives ideal 3.5, which averages columns 3 and 4 equally.
        val ideal = (worldX - 0.5f).coerceIn(0f, (width - 1).toFloat())
        val left = ideal.toInt()
        val right = minOf(left + 1, width - 1)
        val t = ideal - left
        return (riverY[left] + 1f) * (1f - t) + (riverY[right] + 1f) * t
    }

    /** Reka i most se racunaju kao voda. */
    fun isWater(x: Int, y: Int): Boolean =
        inBounds(x, y) && (this[x, y] == TileType.RIVER || this[x, y] == TileType.BRIDGE)

    /** Vertikalni raspon reke u koloni x oko y, ili null ako (x, y) nije reka. */
    fun riverSpanAt(x: Int, y: Int): IntRange? {
        if (!inBounds(x, y) || this[x, y] != TileType.RIVER) return null
        var first = y
        while (first - 1 >= 0 && this[x, first - 1] == TileType.RIVER) first--
        var last = y
        while (last + 1 < height && this[x, last + 1] == TileType.RIVER) last++
        return first..last
    }

    /**
     * Indexing is row-major. With width 84, index 170 is x 2, y 2.
     */
    fun index(x: Int, y: Int): Int = y * width + x

    fun xOf(index: Int): Int = index % width

    fun yOf(index: Int): Int = index / width

    // --- Generisanje ---

    private fun generateForest(rnd: Random) {
        // Pocinjemo sa slucajnom sumom i glacamo je (celijski automat), sto daje grupe sume.
        var forest = BooleanArray(width * height) { rnd.nextFloat() < region.forestDensity }
        // There are four smoothing passes. A cell becomes forest when at least 5 of its 9-cell
        // block, itself included, are forest. Off-map cells count as forest, so edges tend to fill
        // with forest.
        repeat(4) {
            val next = BooleanArray(forest.size)
            for (y in 0 until height) for (x in 0 until width) {
                var n = 0
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx
                    val ny = y + dy
                    if (!inBounds(nx, ny) || forest[ny * width + nx]) n++
                }
                next[y * width + x] = n >= 5
            }
            forest = next
        }
        for (i in tiles.indices) tiles[i] = if (forest[i]) TileType.FOREST else TileType.MEADOW
    }

    private fun generateRiver(rnd: Random) {
        // Reka tece gotovo horizontalno kroz sredinu, s malim valovima.
        var y = height / 2 + rnd.nextInt(-3, 4)
        var prevY = y
        for (x in 0 until width) {
            if (x > 0) {
                val r = rnd.nextFloat()
                y += when {
                    r < 0.15f -> -1
                    r > 0.85f -> 1
                    else -> 0
                }
                // The clamp keeps the band's lower row, riverY + 1, at most height - 5.
                y = y.coerceIn(4, height - 6)
            }
            riverY[x] = y
            val from = minOf(prevY, y)
            val to = maxOf(prevY, y)
            // Fills from the previous row to the current one plus one row below, so steps stay
            // connected and the band is at least two tiles thick.
            for (ry in from..to + 1) set(x, ry, TileType.RIVER)
            prevY = y
        }
    }

    private fun placeVillage() {
        val vx = unlockedFromX + 8
        villageX = vx
        // The village sits six rows above the river, but never above row 5.
        villageY = (riverY[vx] - 6).coerceAtLeast(5)
        clearForest(vx, villageY, radius = Balance.VILLAGE_CLEARING_RADIUS)
    }

    /** Pijaca 2x2 na desnom kraju mape, uz reku. */
    private fun placeMarket() {
        val mx = width - 2
        val my = riverY[width - 1] - 2
        clearForest(mx, my, radius = 3)
        for (dy in 0 until 2) for (dx in 0 until 2) {
            val tx = mx + dx
            val ty = my + dy
            // The river can reach the row above the last column's riverY after a step, so those
            // cells stay river.
            if (inBounds(tx, ty) && this[tx, ty] != TileType.RIVER) {
                set(tx, ty, TileType.MARKET)
            }
        }
    }

    operator fun set(x: Int, y: Int, type: TileType) {
        tiles[y * width + x] = type
    }

    /** Nekoliko gomila gline uz reku. */
    private fun placeClay(
        rnd: Random,
        blocked: (Int, Int) -> Boolean = { _, _ -> false },
    ) {
        var placed = 0
        var tries = 0
        // Capping at 200 tries ends the loop even when no spot is clayable, leaving fewer than
        // CLAY_PATCHES patches.
        while (placed < CLAY_PATCHES && tries < 200) {
            tries++
            val cx = rnd.nextInt(minOf(villageX + 5, width - 5), width - 4)
            // A side of -1 is the row above the river, and 2 is the row below the two-row band.
            // The first patch always goes above.
            val side = if (placed == 0 || rnd.nextBoolean()) -1 else 2
            val cy = riverY[cx] + side
            if (!isClayable(cx, cy) || blocked(cx, cy)) continue
            // Mala mrlja, kao glinena obala.
            val size = rnd.nextInt(4, 8)
            var placedTiles = 0
            var x = cx
            var y = cy
            // A random walk of size * 4 steps places at most size tiles. Moves that would leave
            // the 7x3 box around the centre are skipped.
            repeat(size * 4) {
                if (placedTiles < size && isClayable(x, y) && !blocked(x, y) &&
                    this[x, y] != TileType.CLAY
                ) {
                    set(x, y, TileType.CLAY)
                    placedTiles++
                }
                val (ox, oy) = ORTHOGONAL[rnd.nextInt(4)]
                // Ne skreci predaleko od zamisljenog placa, da mrlja ostane mrlja.
                if (abs(x + ox - cx) <= 3 && abs(y + oy - cy) <= 1) {
                    x += ox
                    y += oy
                }
            }
            // A patch counts even if it placed fewer than size tiles.
            placed++
        }
    }

    private fun isClayable(x: Int, y: Int): Boolean =
        inBounds(x, y) && (
            this[x, y] == TileType.MEADOW || this[x, y] == TileType.FOREST ||
                this[x, y] == TileType.CLAY
            )

    private fun clearForest(cx: Int, cy: Int, radius: Int) {
        for (y in cy - radius..cy + radius) for (x in cx - radius..cx + radius) {
            if (!inBounds(x, y)) continue
            val dx = x - cx
            val dy = y - cy
            // Only forest inside the circle is cleared, and other tiles are kept.
            if (dx * dx + dy * dy <= radius * radius && this[x, y] == TileType.FOREST) {
                set(x, y, TileType.MEADOW)
            }
        }
    }

    companion object {
        val ORTHOGONAL = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
        private const val CLAY_PATCHES = 3
        private const val MIN_CLAY = 8
        const val MAX_SEED = 99_999L

        /** Seme je ljudima citljiv broj (1..99999). */
        fun randomSeed(): Long = gameRandom.nextLong(1L, MAX_SEED + 1)

        /** Mapa sa dimenzijama i podesavanjima regiona. */
        fun create(region: Region, seed: Long): GameMap =
            GameMap(region.mapWidth, region.mapHeight, seed, region.lockedColumns, region)
    }
}
