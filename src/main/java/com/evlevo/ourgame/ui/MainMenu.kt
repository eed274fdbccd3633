/*
 * Draws the menu shown outside play: a centred column of widgets rebuilt each frame from the
 * current page and the callbacks' values. It covers a splash, the main list of actions and
 * settings, the new-game choices, the campaign's region map, help and the village chronicle. A tap
 * on the splash only moves to the main page; any other tap is tested against the rebuilt widgets.
 * Navigation goes through show, which resets the chosen region and the chronicle page, and back,
 * which returns to the game or to the main page depending on where the menu was opened from.
 */
package com.evlevo.ourgame.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import com.evlevo.ourgame.config.Version
import com.evlevo.ourgame.world.Difficulty
import com.evlevo.ourgame.world.GameMap
import com.evlevo.ourgame.world.GameMode
import com.evlevo.ourgame.world.Region
import com.evlevo.ourgame.world.World

/** The main menu: splash, new game, settings, the region map, help and the chronicle. */
class MainMenu(private val callbacks: Callbacks) : Disposable {

    /**
     * Nullable callbacks leave out their rows: without quit or account, no Izlaz or Nalog row is
     * drawn.
     */
    class Callbacks(
        val savedSummary: () -> String?,
        val onClose: () -> Unit,
        val onNewGame: (GameMode, Long, Difficulty) -> Unit,
        val soundOn: () -> Boolean,
        val onToggleSound: () -> Unit,
        val adviceOn: () -> Boolean,
        val onToggleAdvice: () -> Unit,
        val volume: () -> Int,
        val onCycleVolume: () -> Unit,
        val startSpeed: () -> Int,
        val onCycleSpeed: () -> Unit,
        val bigFont: () -> Boolean,
        val onToggleFont: () -> Unit,
        val world: () -> World?,
        val quit: (() -> Unit)?,
        val campaign: () -> CampaignView?,
        val account: (() -> Unit)?,
    )

    enum class Page { SPLASH, MAIN, NEW_GAME, MAP, HELP, CHRONICLE }

    var page = Page.SPLASH
        private set
    /**
     * True when the page was opened from the game; back then calls onClose instead of going to the
     * main page.
     */
    private var fromGame = false
    val isSplash get() = page == Page.SPLASH

    private val ui = Ui()
    private var portrait = false

    // New game choices.
    private var mode = GameMode.entries.first { it.available }
    private var difficulty = Difficulty.NORMAL
    /**
     * A new seed is drawn whenever the new-game page opens, and whenever the reseed button is
     * tapped.
     */
    private var seed = GameMap.randomSeed()

    /**
     * The region tapped on the map page; it stays null until one is chosen.
     */
    private var region: Region? = null
    /**
     * show doesn't reset helpPage, so help reopens on the last page read, while chroniclePage goes
     * back to 0.
     */
    private var helpPage = 0
    private var chroniclePage = 0

    fun show(page: Page, fromGame: Boolean) {
        this.page = page
        this.fromGame = fromGame
        region = null
        chroniclePage = 0
        if (page == Page.NEW_GAME) seed = GameMap.randomSeed()
    }

    /** One page back; false when there is nothing to step back to. */
    fun back(): Boolean {
        // Splash and main have no page behind them, so back returns false there.
        if (page == Page.SPLASH || page == Page.MAIN) return false
        if (fromGame) callbacks.onClose() else show(Page.MAIN, false)
        return true
    }

    fun resize(width: Int, height: Int, scale: Float, portrait: Boolean) {
        ui.resize(width, height, scale)
        this.portrait = portrait
    }

    fun handleTap(x: Int, y: Int) {
        // On the splash, any tap only moves to the main page.
        if (isSplash) { show(Page.MAIN, false); return }
        Ui.tap(widgets(), x.toFloat(), y.toFloat())
    }

    fun render(delta: Float) = ui.draw(widgets())

    internal fun widgets(): List<Widget> {
        val s = ui.scale
        val out = ArrayList<Widget>()
        // The page is a centred column over a dark backdrop.
        out += Widget(0f, 0f, ui.width, ui.height, "", if (isSplash) SPLASH_BACK else Ui.PANEL)
        // The map and help pages are wider, 760 instead of 520 px scaled, but always leave at
        // least 10 px scaled at each screen edge.
        val w = minOf(ui.width - 20f * s, (if (page == Page.MAP || page == Page.HELP) 760f else 520f) * s)
        val rows = Rows((ui.width - w) / 2f, 16f * s, w, 40f * s, 6f * s, out)
        when (page) {
            Page.SPLASH -> splash(rows)
            Page.MAIN -> main(rows)
            Page.NEW_GAME -> newGame(rows)
            Page.MAP -> map(rows)
            Page.HELP -> help(rows)
            Page.CHRONICLE -> chronicle(rows)
        }
        return out
    }

    /** "On" or "off" in the gender and number of the setting's name. */
    private fun onOff(on: Boolean, ending: String = "") = (if (on) "uključen" else "isključen") + ending

    private fun splash(r: Rows) {
        // The splash starts a third of the way down the screen rather than at the top margin.
        r.y = ui.height / 3f
        r.row(Region.SUMADIJA.label.uppercase(), h = r.rowH * 2, align = Align.center, textColor = Color.GOLD)
        r.row(Version.label, align = Align.center)
        r.row("Tapni za početak", align = Align.center, textColor = Color.LIGHT_GRAY)
    }

    private fun main(r: Rows) {
        r.row(Region.SUMADIJA.label.uppercase(), align = Align.center, textColor = Color.GOLD)
        // The continue row shows only when there is a saved-game summary.
        callbacks.savedSummary()?.let { r.row("Nastavi: $it", callbacks.onClose, color = Ui.CHOSEN) }
        r.row("Nova igra", { show(Page.NEW_GAME, false) })
        // The map row needs a campaign and the chronicle row needs a world; otherwise those rows
        // are hidden.
        if (callbacks.campaign() != null) r.row("Karta kraja", { show(Page.MAP, false) })
        r.row("Pomoć", { show(Page.HELP, false) })
        if (callbacks.world() != null) r.row("Hronika sela", { show(Page.CHRONICLE, false) })
        r.buttons(
            "Zvuk: ${onOff(callbacks.soundOn())}" to callbacks.onToggleSound,
            "Jačina: ${callbacks.volume()}%" to callbacks.onCycleVolume,
        )
        r.buttons(
            "Saveti: ${onOff(callbacks.adviceOn(), "i")}" to callbacks.onToggleAdvice,
            "Brzina na početku: ${callbacks.startSpeed()}" to callbacks.onCycleSpeed,
        )
        r.row("Velika slova: ${onOff(callbacks.bigFont(), "a")}", callbacks.onToggleFont)
        callbacks.account?.let { r.row("Nalog", it) }
        callbacks.quit?.let { r.row("Izlaz", it) }
    }

    private fun newGame(r: Rows) {
        r.row("Nova igra", align = Align.center, textColor = Color.GOLD)
        for (m in GameMode.entries) {
            val text = "${m.title}: ${m.description}" + if (m.available) "" else " (uskoro)"
            // Modes that aren't available are shown but disabled; the chosen mode and difficulty
            // use the chosen colour.
            r.row(text, { mode = m }, enabled = m.available, color = if (m == mode) Ui.CHOSEN else Ui.BUTTON, h = r.rowH * 1.4f)
        }
        for (d in Difficulty.entries) {
            r.row("${d.label}: ${d.description}", { difficulty = d }, color = if (d == difficulty) Ui.CHOSEN else Ui.BUTTON, h = r.rowH * 1.4f)
        }
        // The seed label is a button with no action; the second button draws a new seed.
        r.buttons("Seme: $seed" to null, "Drugo seme" to { seed = GameMap.randomSeed() })
        // Start hands the current mode, seed and difficulty to the owner.
        r.buttons("Nazad" to { back() }, "Počni" to { callbacks.onNewGame(mode, seed, difficulty) })
    }

    private fun map(r: Rows) {
        // Without a campaign the page falls back to the main page.
        val c = callbacks.campaign() ?: return show(Page.MAIN, false)
        r.row(c.goal(), align = Align.center, textColor = Color.GOLD)
        // The regions stand where they lie on the map (mapY runs up from the south).
        val top = r.y
        val mapH = (if (portrait) 260f else 220f) * ui.scale
        r.out += Widget(r.x, top, r.w, mapH, "", MAP_BACK)
        val bw = 150f * ui.scale
        for (reg in Region.entries) {
            val founded = c.isFounded(reg)
            val mark = if (reg == c.active) " (ovde)" else ""
            // mapX and mapY are fractions of the map box. mapX 0.5 centres the button, and
            // coerceIn keeps buttons near the edges inside the box.
            val bx = (r.x + reg.mapX * r.w - bw / 2f).coerceIn(r.x, r.x + r.w - bw)
            val by = (top + (1f - reg.mapY) * mapH - r.rowH / 2f).coerceIn(top, top + mapH - r.rowH)
            r.out += Widget(bx, by, bw, r.rowH, reg.label + mark,
                if (reg == region) Ui.CHOSEN else if (founded) Ui.BUTTON else Ui.PANEL, { region = reg })
        }
        r.y = top + mapH + r.gap
        // Summaries of all founded regions come first, then the details of the chosen region.
        for (f in Region.entries.filter { c.isFounded(it) }) r.row("${f.village} (${f.label}): ${c.summary(f)}")
        val reg = region
        if (reg == null) {
            r.row("Tapni kraj na karti.", textColor = Color.LIGHT_GRAY)
        } else if (c.isFounded(reg)) {
            r.row("${reg.label} (${reg.village}): ${c.summary(reg)}", h = r.rowH * 1.4f)
            if (reg != c.active) r.row("Idi tamo", { c.goTo(reg) })
            else r.row("Vrati se u selo", { c.goTo(reg) })
            c.farm(reg)?.let { r.row(it, h = r.rowH * 1.4f) }
            if (reg != c.active) {
                // Tapping the goods label cycles the choice, and Send passes only when canSend
                // allows it.
                val choice = c.sendChoice()
                r.buttons(
                    "Roba: ${choice ?: "nema"}" to { c.nextSendChoice() },
                    "Pošalji" to { c.send(reg) },
                ) { i -> i == 0 || c.canSend(reg) }
                c.request(reg)?.let {
                    r.row(it, h = r.rowH * 1.4f)
                    r.row("Pošalji pomoć", { c.sendHelp(reg) }, enabled = c.canSendHelp(reg))
                }
            }
        } else {
            // An unfounded region shows its direction, pros and cons, then either why founding is
            // blocked or who would go, with the found button.
            r.row("${reg.label} (${reg.direction}): ${reg.pros} ${reg.cons}", h = r.rowH * 1.4f)
            val blocker = c.foundBlocker()
            if (blocker != null) r.row(blocker, textColor = Color.ORANGE, h = r.rowH * 1.4f)
            else {
                r.row("Idu: ${c.settlers()}", h = r.rowH * 1.4f)
                r.row("Osnuj selo ${reg.village}", { c.found(reg) })
            }
        }
        r.row("Nazad", { back() })
    }

    private fun help(r: Rows) {
        // Titles form a left column 30% wide, and the chosen page's text fills the rest down to
        // the bottom margin.
        val pages = HelpPages.pages
        val listW = r.w * 0.3f
        var y = r.y
        pages.forEachIndexed { i, p ->
            r.out += Widget(r.x, y, listW, r.rowH * 0.9f, p.title, if (i == helpPage) Ui.CHOSEN else Ui.BUTTON, { helpPage = i })
            y += r.rowH * 0.9f + r.gap
        }
        r.out += Widget(r.x, y, listW, r.rowH, "Nazad", Ui.BUTTON, { back() })
        // The index is clamped in case the page list is shorter than the stored page.
        val page = pages[helpPage.coerceIn(0, pages.size - 1)]
        val text = page.title.uppercase() + "\n\n" + page.paragraphs.joinToString("\n\n")
        r.out += Widget(r.x + listW + r.gap, r.y, r.w - listW - r.gap, ui.height - r.y - 16f * ui.scale, text, null, align = Align.topLeft)
    }

    private fun chronicle(r: Rows) {
        // Newest entries come first; with no world the list is empty.
        val entries = callbacks.world()?.chronicle?.asReversed() ?: emptyList()
        // The page size is the number of rows that fit, minus three, and at least 3. With 640 px
        // left and 46 px rows that gives 13 − 3 = 10.
        val perPage = ((ui.height - r.y) / (r.rowH + r.gap)).toInt().minus(3).coerceAtLeast(3)
        // Rounds up, so 25 entries at 10 per page make 3 pages; there is always at least one page,
        // even with no entries.
        val pages = maxOf(1, (entries.size + perPage - 1) / perPage)
        // Clamping keeps the page valid after the entry list or the screen size changes.
        chroniclePage = chroniclePage.coerceIn(0, pages - 1)
        r.row("Hronika sela (${chroniclePage + 1}/$pages)", align = Align.center, textColor = Color.GOLD)
        for (e in entries.drop(chroniclePage * perPage).take(perPage)) r.row(e)
        if (entries.isEmpty()) r.row("Još ništa nije zapisano.", textColor = Color.LIGHT_GRAY)
        // Newer and Older pass only when there is a page in that direction.
        r.buttons(
            "Novije" to { chroniclePage-- }, "Starije" to { chroniclePage++ }, "Nazad" to { back() },
        ) { i -> when (i) { 0 -> chroniclePage > 0; 1 -> chroniclePage < pages - 1; else -> true } }
    }

    override fun dispose() = ui.dispose()

    private companion object {
        val SPLASH_BACK = Color(0.08f, 0.12f, 0.08f, 1f)
        val MAP_BACK = Color(0.20f, 0.28f, 0.16f, 0.95f)
    }
}
