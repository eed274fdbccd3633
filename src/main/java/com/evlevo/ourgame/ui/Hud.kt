package com.evlevo.ourgame.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/**
 * The in-game interface over the map: the top bar with the village's state, the tabs at the
 * bottom with their panels, the speed buttons, the world's messages and the selection panel.
 */
class Hud(private val world: World, private val callbacks: Callbacks) : Disposable {

    class Callbacks(
        val onMainMenu: () -> Unit,
        val onSystemMenu: () -> Unit,
        val soundOn: () -> Boolean,
        val onToggleSound: () -> Unit,
        val adviceOn: () -> Boolean,
        val onToggleAdvice: () -> Unit,
        val onZoom: (Float) -> Unit,
        val onShowMap: () -> Unit,
        val onHelp: () -> Unit,
        val onChronicle: () -> Unit,
    )

    enum class Tab(val label: String) { BUILD("Gradnja"), PEOPLE("Ljudi"), SHOP("Prodavnica"), GAME("Igra") }

    /** World updates per frame: 0 is the pause, then 1 to 3. */
    var speed = 1

    /** {top, bottom, left, right} fractions of the screen that the HUD hides. */
    val covered = FloatArray(4)

    var placingRoad: TileType? = null
    var placing: SiteType? = null

    private var villager: Villager? = null
    var selected: Villager?
        get() = villager
        set(v) {
            clearSelection()
            villager = v
        }
    private var building: Building? = null
    private var site: ConstructionSite? = null
    var selectedField: World.Field? = null
        private set
    var selectedTile: Pair<Int, Int>? = null
        private set

    private var tab: Tab? = null
    private var stockOpen = false

    private val ui = Ui()
    private var portrait = false
    private var holes = IntArray(4)

    private class Message(val text: String, var left: Float)
    private val messages = ArrayList<Message>()

    init {
        world.onMessage = { text ->
            messages += Message(text, MESSAGE_SECONDS)
            while (messages.size > MAX_MESSAGES) messages.removeAt(0)
        }
    }

    fun selectBuilding(b: Building) {
        clearSelection()
        building = b
        selectedTile = b.tileX to b.tileY
    }

    fun selectSite(s: ConstructionSite) {
        clearSelection()
        site = s
        selectedTile = s.tileX to s.tileY
    }

    fun selectField(f: World.Field) {
        clearSelection()
        selectedField = f
    }

    fun clearSelection() {
        villager = null
        building = null
        site = null
        selectedField = null
        selectedTile = null
    }

    /** Closes every open panel and the selection. */
    fun closeAll() {
        tab = null
        stockOpen = false
        placing = null
        placingRoad = null
        clearSelection()
    }

    fun resize(width: Int, height: Int, scale: Float, portrait: Boolean, holes: IntArray) {
        ui.resize(width, height, scale)
        this.portrait = portrait
        this.holes = holes
    }

    fun handleTap(x: Float, y: Float): Boolean = Ui.tap(widgets(), x, y)

    fun render(delta: Float) {
        for (m in messages) m.left -= delta
        messages.removeAll { it.left <= 0f }
        ui.draw(widgets())
    }

    internal fun widgets(): List<Widget> {
        val s = ui.scale
        val out = ArrayList<Widget>()
        val left = holes[0].toFloat()
        val right = ui.width - holes[2]
        val w = right - left
        val rowH = 38f * s
        val gap = 4f * s

        // Top bar: the calendar, the weather and the village's stock; a tap lists every stock.
        val topY = holes[1].toFloat()
        val topH = if (portrait) rowH * 1.8f else rowH
        out += Widget(left, topY, w, topH, topText(), Ui.PANEL, { stockOpen = !stockOpen }, align = Align.left)
        var y = topY + topH

        // Bottom bar: the tabs, then the speed buttons at the right.
        val bottomH = if (portrait) rowH * 2 + gap else rowH
        val bottomY = ui.height - holes[3] - bottomH
        out += Widget(left, bottomY, w, bottomH, "", Ui.PANEL)
        val speedW = 44f * s
        val speedX = right - 4 * (speedW + gap)
        val tabRowW = if (portrait) w else speedX - left
        val tabW = tabRowW / Tab.entries.size - gap
        Tab.entries.forEachIndexed { i, t ->
            out += Widget(left + i * (tabW + gap), bottomY, tabW, rowH, t.label,
                if (tab == t) Ui.CHOSEN else Ui.BUTTON, { tab = if (tab == t) null else t; stockOpen = false })
        }
        val speedY = if (portrait) bottomY + rowH + gap else bottomY
        for (n in 0..3) {
            out += Widget(speedX + n * (speedW + gap), speedY, speedW, rowH, if (n == 0) "II" else "$n",
                if (speed == n) Ui.CHOSEN else Ui.BUTTON, { speed = n })
        }

        // What is being placed, with the way out of it.
        val placeText = placing?.let { "Tapni slobodno polje za: ${it.label}" }
            ?: placingRoad?.let { "Tapni polja za put (${roadName(it)})" }
        if (placeText != null) {
            out += Widget(left, y, w * 0.7f, rowH, placeText, Ui.TIP, align = Align.left)
            out += Widget(left + w * 0.7f, y, w * 0.3f, rowH, if (placing != null) "Otkaži" else "Gotovo", Ui.BUTTON,
                { placing = null; placingRoad = null })
            y += rowH
        }
        if (world.isExtinct()) {
            out += Widget(left, y, w, rowH, "Selo je prazno. Doseli novu porodicu", Ui.DANGER, { world.resettle() })
            y += rowH
        }

        // Messages above the bottom bar, newest last.
        val msgW = minOf(w, 640f * s)
        messages.forEachIndexed { i, m ->
            out += Widget(left + (w - msgW) / 2f, bottomY - (messages.size - i) * (rowH * 0.8f + gap), msgW, rowH * 0.8f,
                m.text, MESSAGE_BACK, textColor = Color.WHITE)
        }

        val panelY = y + gap
        val panelH = bottomY - gap - panelY
        val panelW = if (portrait) w else minOf(460f * s, w * 0.5f)
        val leftPanel = tab != null || stockOpen
        if (stockOpen) {
            stockPanel(Rows(left, panelY, panelW, rowH * 0.8f, gap, out), panelH)
        } else when (tab) {
            Tab.GAME -> gamePanel(Rows(left, panelY, panelW, rowH, gap, out), panelH)
            Tab.BUILD, Tab.PEOPLE, Tab.SHOP -> out += Widget(left, panelY, panelW, rowH, tab!!.label, Ui.PANEL)
            null -> {}
        }
        val selW = if (portrait) w else minOf(360f * s, w * 0.4f)
        val sel = selectionText()
        if (sel != null) {
            out += Widget(right - selW, panelY, selW, rowH * 2, sel, Ui.PANEL, align = Align.left)
        }

        covered[0] = (y - 0f) / ui.height
        covered[1] = (ui.height - bottomY) / ui.height
        covered[2] = if (leftPanel && !portrait) panelW / ui.width else 0f
        covered[3] = if (sel != null && !portrait) selW / ui.width else 0f
        return out
    }

    private fun topText(): String {
        val cal = world.calendar
        val weather = world.climate.label?.let { " · $it" } ?: ""
        return "God. ${cal.year} · ${cal.season.label} ${cal.dayOfSeason}/6$weather · ${world.level.label} · " +
            "${world.resources.dinars} din · Ljudi ${world.villagers.size} · " +
            "Hrana ${world.totalFood}/${world.foodCapacity} · Ogrev ${world.resources.firewood}/${world.firewoodCapacity}"
    }

    private fun stockPanel(r: Rows, h: Float) {
        r.out += Widget(r.x, r.y, r.w, h, "", Ui.PANEL)
        r.row("Obroci: ${world.resources.meals}   Trupci na zalihi: ${world.resources.logs}")
        for (stock in Stock.entries) {
            r.row("${stock.label.replaceFirstChar { it.uppercase() }}: ${world.amountOf(stock)} / ${world.capacityOf(stock)}")
        }
    }

    private fun gamePanel(r: Rows, h: Float) {
        r.out += Widget(r.x, r.y, r.w, h, "", Ui.PANEL)
        r.row("Nova igra", callbacks.onMainMenu)
        r.row("Meni", callbacks.onSystemMenu)
        r.buttons(
            "Zvuk: ${if (callbacks.soundOn()) "da" else "ne"}" to callbacks.onToggleSound,
            "Saveti: ${if (callbacks.adviceOn()) "da" else "ne"}" to callbacks.onToggleAdvice,
        )
        r.buttons("Uvećaj" to { callbacks.onZoom(ZOOM_IN) }, "Umanji" to { callbacks.onZoom(1f / ZOOM_IN) })
        r.row("Karta kraja", callbacks.onShowMap)
        r.row("Pomoć", callbacks.onHelp)
        r.row("Hronika sela", callbacks.onChronicle)
    }

    private fun selectionText(): String? {
        selected?.let { return "${it.name}, ${it.ageYears} god. · ${it.occupationName}" }
        building?.let { b -> return (SiteType.of(b.type)?.label ?: b.type.name) + if (b.level > 1) " (nivo ${b.level})" else "" }
        site?.let { return "Gradilište: ${it.type.label} (${it.delivered}/${it.required} trupaca)" }
        selectedField?.let { return "Njiva: ${it.plan.label}" }
        return null
    }

    private fun roadName(t: TileType) = ROAD_NAMES[t] ?: t.name.lowercase()

    override fun dispose() = ui.dispose()

    private companion object {
        const val MESSAGE_SECONDS = 5f
        const val MAX_MESSAGES = 4
        const val ZOOM_IN = 0.8f
        val MESSAGE_BACK = Color(0f, 0f, 0f, 0.7f)
        val ROAD_NAMES = mapOf(TileType.PATH to "staza", TileType.ROAD to "put", TileType.COBBLE to "kaldrma", TileType.STONE to "kameni put")
    }
}
