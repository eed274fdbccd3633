/*
 * Rebuilds the in-game interface each frame as a flat list of widgets. widgets() reads the World
 * and the HUD's own tab, selection and placement state, then lays out the top bar, the advice
 * line, a paged left panel, a paged selection panel, the bottom tabs, the log toggle, the speed
 * buttons and the fading messages. It also records in covered how much of the screen they hide.
 * render and handleTap both call widgets(), so a tap is tested against the same layout that was
 * drawn. Each button is a closure that changes World or HUD state for the next rebuild. The
 * constructor takes over world.onMessage to collect messages.
 */
package com.evlevo.ourgame.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import com.evlevo.ourgame.config.Balance
import com.evlevo.ourgame.economy.FairDeal
import com.evlevo.ourgame.economy.Stock
import com.evlevo.ourgame.entities.Animal
import com.evlevo.ourgame.entities.Building
import com.evlevo.ourgame.entities.BuildingType
import com.evlevo.ourgame.entities.ConstructionSite
import com.evlevo.ourgame.entities.SiteType
import com.evlevo.ourgame.entities.Villager
import com.evlevo.ourgame.jobs.Occupation
import com.evlevo.ourgame.world.Advice
import com.evlevo.ourgame.world.AdviceAction
import com.evlevo.ourgame.world.AdviceLevel
import com.evlevo.ourgame.world.FieldPlan
import com.evlevo.ourgame.world.TileType
import com.evlevo.ourgame.world.World

/**
 * The in-game interface over the map: the top bar with the village's state, the tabs at the
 * bottom with their panels, the speed buttons, the world's messages and the selection panel.
 */
class Hud(private val world: World, private val callbacks: Callbacks) : Disposable {

    /**
     * The owner supplies these actions and settings; getters such as soundOn are read on every
     * rebuild, so button labels follow the current setting.
     */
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

    /**
     * The order of the entries sets the order of the tab buttons, and each tab gets an equal share
     * of the tab row.
     */
    enum class Tab(val label: String) { BUILD("Gradnja"), PEOPLE("Ljudi"), SHOP("Prodavnica"), GAME("Igra") }

    /** World updates per frame: 0 is the pause, then 1 to 3. */
    var speed = 1

    /** {top, bottom, left, right} fractions of the screen that the HUD hides. */
    val covered = FloatArray(4)

    /**
     * The two placement modes; every path in this class that sets one clears the other, and the
     * tip bar with its button shows while either is non-null.
     */
    var placingRoad: TileType? = null
    var placing: SiteType? = null

    /**
     * The selected villager, building, site and field exclude each other, because every select
     * call and the selected setter run clearSelection first.
     */
    private var villager: Villager? = null
    var selected: Villager?
        get() = villager
        set(v) {
            // Clearing first also resets the demolish confirmation and the selection page, so a
            // new selection never inherits them.
            clearSelection()
            villager = v
        }
    private var building: Building? = null
    private var site: ConstructionSite? = null
    var selectedField: World.Field? = null
        private set
    /**
     * The tile of a selected building or site; selecting a villager or a field leaves it null.
     */
    var selectedTile: Pair<Int, Int>? = null
        private set

    /**
     * Changing the tab or the stock flag resets leftPage, so a newly opened panel starts on its
     * first page.
     */
    private var tab: Tab? = null
        set(v) { field = v; leftPage = 0 }
    private var stockOpen = false
        set(v) { field = v; leftPage = 0 }
    // The pages shown of a long left panel and of a long selection panel.
    private var leftPage = 0
    /**
     * clearSelection resets this, so every new selection starts on its first page.
     */
    private var selectionPage = 0
    /**
     * Demolishing takes two taps: the first sets this and turns the row into a danger-coloured
     * confirmation, and any new selection resets it.
     */
    private var confirmDemolish = false

    /**
     * Holds the screen width, height and scale that widgets() lays out against, and draws the
     * widget list.
     */
    private val ui = Ui()
    /**
     * In portrait, panels take the full width and an open left panel hides the selection panel.
     */
    private var portrait = false
    /**
     * Read as left, top, right and bottom at indexes 0 to 3; it starts as four zeros so the layout
     * can index it before the first resize.
     */
    private var safeInsets = IntArray(4)

    /**
     * left counts down the seconds the message still stays on screen.
     */
    private class Message(val text: String, var left: Float)
    private val messages = ArrayList<Message>()

    /**
     * Each message lives MESSAGE_SECONDS; once there are more than MAX_MESSAGES the oldest are
     * dropped, so with a limit of 4 a fifth message removes the first.
     */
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
        confirmDemolish = false
        selectionPage = 0
        villager = null
        building = null
        site = null
        selectedField = null
        selectedTile = null
    }

    /** Closes every open panel and the selection. */
    fun closeAll() {
        // Assigning tab and stockOpen also resets leftPage through their setters.
        tab = null
        stockOpen = false
        placing = null
        placingRoad = null
        clearSelection()
    }

    fun resize(width: Int, height: Int, scale: Float, portrait: Boolean, safeInsets: IntArray) {
        ui.resize(width, height, scale)
        this.portrait = portrait
        this.safeInsets = safeInsets
    }

    /**
     * Rebuilds the widgets so the tap is tested against the current layout, and passes on the
     * result of Ui.tap.
     */
    fun handleTap(x: Float, y: Float): Boolean = Ui.tap(widgets(), x, y)

    /**
     * Ages the messages by the frame time before drawing, so a message added with 5 seconds left
     * goes after about 5 seconds of frames.
     */
    fun render(delta: Float) {
        for (m in messages) m.left -= delta
        messages.removeAll { it.left <= 0f }
        ui.draw(widgets())
    }

    /**
     * Lays the HUD out from the top down. y tracks the first free line below the top bar, the
     * placement tip and the advice line, and the panels start there and end above the bottom bar.
     */
    internal fun widgets(): List<Widget> {
        // What burned down, was finished, died or left is no longer selected.
        if (building?.let { it !in world.buildings } == true || site?.let { it !in world.sites } == true ||
            villager?.let { it !in world.villagers } == true) clearSelection()
        // Every size is a design pixel value multiplied by the UI scale.
        val s = ui.scale
        val out = ArrayList<Widget>()
        // Content runs between the left and right safe insets.
        val left = safeInsets[0].toFloat()
        val right = ui.width - safeInsets[2]
        val w = right - left
        val rowH = 38f * s
        val gap = 4f * s

        // Top bar: the calendar, the weather and the village's stock; a tap lists every stock.
        val topY = safeInsets[1].toFloat()
        // In portrait the top bar is 1.8 rows tall, which is 68.4 px instead of 38 px at scale 1.
        val topH = if (portrait) rowH * 1.8f else rowH
        // Tapping the bar toggles the stock list, which then replaces any open tab's panel.
        out += Widget(left, topY, w, topH, topText(), Ui.PANEL, { stockOpen = !stockOpen }, align = Align.left)
        var y = topY + topH

        // Bottom bar: the tabs, then the speed buttons at the right.
        val bottomH = if (portrait) rowH * 2 + gap else rowH
        // In portrait the bar holds two rows, with the tabs above and the log and speed buttons
        // below. At scale 1 on a screen 720 high with no insets it starts at 720 − 80 = 640.
        val bottomY = ui.height - safeInsets[3] - bottomH

        // What is being placed, with the way out of it.
        val placeText = placing?.let { "Tapni slobodno polje za: ${it.label}" }
            ?: placingRoad?.let { "Tapni polja za put (${roadName(it)})" }
        // Either button leaves both placement modes.
        if (placeText != null) {
            out += Widget(left, y, w * 0.7f, rowH, placeText, Ui.TIP, align = Align.left)
            out += Widget(left + w * 0.7f, y, w * 0.3f, rowH, if (placing != null) "Otkaži" else "Gotovo", Ui.BUTTON,
                { placing = null; placingRoad = null })
            y += rowH
        }
        // An empty village shows a resettle button instead of advice; advice shows only when the
        // setting is on and advice() returns something.
        if (world.isExtinct()) {
            out += Widget(left, y, w, rowH, "Selo je prazno. Doseli novu porodicu", Ui.DANGER, { world.resettle() })
            y += rowH
        } else if (callbacks.adviceOn()) {
            advice()?.let { a ->
                val color = when (a.level) { AdviceLevel.DANGER -> Ui.DANGER; AdviceLevel.WARNING -> Ui.WARNING; AdviceLevel.TIP -> Ui.TIP }
                out += Widget(left, y, w, rowH, a.text, color, { act(a.action) }, align = Align.left)
                y += rowH
            }
        }

        // Panels start one gap below the last top row. In landscape the left panel is at most 460
        // px scaled or half the width, so it is 460 on a screen 1280 wide at scale 1.
        val panelY = y + gap
        val panelW = if (portrait) w else minOf(460f * s, w * 0.5f)
        val leftPanel = tab != null || stockOpen
        // A panel that would pass the bottom bar is paged.
        fun leftRows(h: Float, fill: Rows.() -> Unit) =
            Rows(left, panelY, panelW, h, gap, out).panel(bottomY - gap, leftPage, { leftPage = it }, fill)
        // The stock list takes precedence over an open tab, and each panel has its own row height.
        if (stockOpen) {
            leftRows(rowH * 0.8f) { stockPanel(this) }
        } else when (tab) {
            Tab.GAME -> leftRows(rowH) { gamePanel(this) }
            Tab.BUILD -> leftRows(rowH * 1.2f) { buildPanel(this) }
            Tab.PEOPLE -> leftRows(rowH * 0.9f) { peoplePanel(this) }
            Tab.SHOP -> leftRows(rowH * 0.9f) { shopPanel(this) }
            null -> {}
        }
        // The selection panel sits at the right edge, at most 380 px scaled or 40% of the width.
        val selW = if (portrait) w else minOf(380f * s, w * 0.4f)
        val hasSelection = villager != null || building != null || site != null || selectedField != null
        // In portrait both panels would be full width at the same y, so an open left panel hides
        // the selection.
        if (hasSelection && !(portrait && leftPanel)) {
            // The pager writes selectionPage back the same way the left panel writes leftPage.
            Rows(right - selW, panelY, selW, rowH * 0.9f, gap, out).panel(bottomY - gap, selectionPage, { selectionPage = it }) {
                selectionPanel(this)
            }
        }

        // The bar goes on after the panels, so a tall panel never hides it.
        out += Widget(left, bottomY, w, bottomH, "", Ui.PANEL)
        val speedW = 44f * s
        // The four speed buttons end at the right edge. At scale 1 with no insets the first starts
        // at 1280 − 4 × 48 = 1088.
        val speedX = right - 4 * (speedW + gap)
        // In landscape the tabs share the row up to the log button and its gap; in portrait they
        // get the whole first row.
        val tabRowW = if (portrait) w else speedX - 150f * s - gap - left
        // Each tab leaves one gap after it, so at scale 1 the width is (1088 − 150 − 4) / 4 − 4 =
        // 229.5.
        val tabW = tabRowW / Tab.entries.size - gap
        // Tapping the open tab closes it, and any tab tap also closes the stock list.
        Tab.entries.forEachIndexed { i, t ->
            out += Widget(left + i * (tabW + gap), bottomY, tabW, rowH, t.label,
                if (tab == t) Ui.CHOSEN else Ui.BUTTON, { tab = if (tab == t) null else t; stockOpen = false })
        }
        // In portrait the log and speed buttons move to the second row of the bar.
        val speedY = if (portrait) bottomY + rowH + gap else bottomY
        // Where surplus logs go: down the river for sale, or to the chopping block for firewood.
        val logsW = 150f * s
        out += Widget(speedX - logsW - gap, speedY, logsW, rowH, if (world.logsToRiver) "Trupci: u reku" else "Trupci: za ogrev",
            Ui.BUTTON, { world.logsToRiver = !world.logsToRiver })
        // Speed 0 is the pause button and gets its own label; 1 to 3 show their number.
        for (n in 0..3) {
            out += Widget(speedX + n * (speedW + gap), speedY, speedW, rowH, if (n == 0) "II" else "$n",
                if (speed == n) Ui.CHOSEN else Ui.BUTTON, { speed = n })
        }

        // Messages above the bottom bar, newest last, between the open panels.
        val msgLeft = left + if (leftPanel && !portrait) panelW + gap else 0f
        // Messages fit between the open side panels, centred in that gap and at most 640 px scaled
        // wide; in portrait the gap is the full width.
        val msgRight = right - if (hasSelection && !portrait) selW + gap else 0f
        val msgW = minOf(msgRight - msgLeft, 640f * s)
        // The newest message sits just above the bottom bar. With three messages, message 0 is
        // three steps of 0.8·rowH plus a gap above the bar.
        messages.forEachIndexed { i, m ->
            out += Widget(msgLeft + (msgRight - msgLeft - msgW) / 2f, bottomY - (messages.size - i) * (rowH * 0.8f + gap), msgW, rowH * 0.8f,
                m.text, MESSAGE_BACK, textColor = Color.WHITE)
        }

        // The top share counts the bar, the tip and the advice rows but not the panels, so a 38 px
        // bar on a screen 720 high gives about 0.053. The side shares stay 0 in portrait.
        covered[0] = y / ui.height
        covered[1] = (ui.height - bottomY) / ui.height
        covered[2] = if (leftPanel && !portrait) panelW / ui.width else 0f
        covered[3] = if (hasSelection && !portrait) selW / ui.width else 0f
        return out
    }

    /**
     * Builds one line with the calendar, the weather, the level, the money, the population, and
     * food and firewood against their capacity. When the climate has no label, the weather and its
     * separator are left out.
     */
    private fun topText(): String {
        val cal = world.calendar
        val weather = world.climate.label?.let { " · $it" } ?: ""
        return "God. ${cal.year} · ${cal.season.label} ${cal.dayOfSeason}/${Balance.SEASON_DAYS}$weather · ${world.level.label} · " +
            "${world.resources.dinars} din · Ljudi ${world.villagers.size} · " +
            "Hrana ${world.totalFood}/${world.foodCapacity} · Ogrev ${world.resources.firewood}/${world.firewoodCapacity}"
    }

    /**
     * Lists meals and loose logs first, then every Stock with its amount and capacity and its
     * label capitalised.
     */
    private fun stockPanel(r: Rows) {
        r.row("Obroci: ${world.resources.meals}   Trupci na zalihi: ${world.resources.logs}")
        for (stock in Stock.entries) {
            r.row("${stock.label.replaceFirstChar { it.uppercase() }}: ${world.amountOf(stock)} / ${world.capacityOf(stock)}")
        }
    }

    private fun gamePanel(r: Rows) {
        r.row("Nova igra", callbacks.onMainMenu)
        r.row("Meni", callbacks.onSystemMenu)
        r.buttons(
            "Zvuk: ${if (callbacks.soundOn()) "da" else "ne"}" to callbacks.onToggleSound,
            "Saveti: ${if (callbacks.adviceOn()) "da" else "ne"}" to callbacks.onToggleAdvice,
        )
        // The two zoom factors are inverses, 0.8 and 1.25.
        r.buttons("Uvećaj" to { callbacks.onZoom(ZOOM_IN) }, "Umanji" to { callbacks.onZoom(1f / ZOOM_IN) })
        r.row("Karta kraja", callbacks.onShowMap)
        r.row("Pomoć", callbacks.onHelp)
        r.row("Hronika sela", callbacks.onChronicle)
    }

    /** Ljudi: how many do each occupation, with − and + to move people off and onto it. */
    private fun peoplePanel(r: Rows) {
        val children = world.villagers.count { it.isChild }
        r.row("Ljudi: ${world.villagers.size} (dece: $children) · slobodnih: ${world.countOf(Occupation.IDLE)}", textColor = Color.GOLD)
        // Each working occupation gets a row: a wide label, then minus and plus, weighted 3:1:1.
        for (o in Occupation.WORK) {
            val open = world.isUnlocked(o)
            // A locked occupation shows the level it needs. The trailing predicate, indexed by
            // button, always passes the label and passes minus and plus only when the occupation
            // is unlocked. Minus posts a message when unassign returns null.
            r.buttons(
                ("${o.plural}: ${world.countOf(o)}" + if (open) "" else " (${world.levelFor(o).label})") to null,
                "−" to { if (world.unassign(o) == null) world.onMessage("${o.plural}: niko ne radi taj posao.") },
                "+" to { world.assign(o) },
                weights = PEOPLE_WEIGHTS,
            ) { i -> i == 0 || open }
        }
    }

    /** Prodavnica: the shop, the fair or the market place, and the river's log buyer. */
    private fun shopPanel(r: Rows) {
        val shop = world.shop
        val money = world.resources.dinars
        // Money is read once per rebuild and compared with each price; the buy results are thrown
        // away to fit the () -> Unit action.
        r.buttons("10 hrane · ${Balance.SHOP_FOOD_PRICE} din" to { shop.buyFood(); Unit },
            "10 ogreva · ${Balance.SHOP_FIREWOOD_PRICE} din" to { shop.buyFirewood(); Unit }) { i ->
            money >= if (i == 0) Balance.SHOP_FOOD_PRICE else Balance.SHOP_FIREWOOD_PRICE
        }
        // Each tool is its deal, whether the village owns it, and its purchase. The horse is never
        // marked as owned, so only money limits it.
        val tools = listOf(
            Triple(FairDeal.AXE, world.hasBetterAxe) { shop.buyAxe() },
            Triple(FairDeal.NET, world.hasNet) { shop.buyNet() },
            Triple(FairDeal.BASKET, world.hasBasket) { shop.buyBasket() },
            Triple(FairDeal.STOVE, world.hasStove) { shop.buyStove() },
            Triple(FairDeal.HORSE, false) { shop.buyHorse() },
        )
        // Tools go two to a row; a button passes only when the tool isn't owned and the money
        // covers its full price.
        tools.chunked(2).forEach { pair ->
            r.buttons(*pair.map { (deal, owned, buy) ->
                (deal.label + if (owned) " (imate)" else " · ${deal.fullPrice} din") to { buy(); Unit }
            }.toTypedArray()) { i -> !pair[i].second && money >= pair[i].first.fullPrice }
        }
        val fair = world.fair
        // While the fair is open it lists its goods with prices and any discounted deal; otherwise
        // a notice shows instead.
        if (fair.isOpen) {
            r.row("${fair.name}: još ${fair.daysLeft} d. (prodaje se po 10)", textColor = Color.GOLD)
            for (stock in fair.goods) {
                r.row("Prodaj ${stock.label} (${world.amountOf(stock)}) · ${fair.priceFor(stock)} din", { fair.sell(stock) },
                    enabled = fair.canSell(stock))
            }
            fair.deal?.let { d -> r.row("Vašarska ponuda: ${d.label} · ${d.price} din (inače ${d.fullPrice})", { fair.buyDeal() }) }
        } else {
            r.row("Vašar je zatvoren: otvara se 5. dana proleća i leta.", textColor = Color.LIGHT_GRAY)
        }
        // The market is checked separately from the fair and lists the same goods at market
        // prices.
        if (fair.marketOpen) {
            r.row("Pijaca (prodaje se po 10):", textColor = Color.GOLD)
            for (stock in fair.goods) {
                r.row("Prodaj ${stock.label} (${world.amountOf(stock)}) · ${fair.marketPriceFor(stock)} din", { fair.sellAtMarket(stock) },
                    enabled = fair.canSellAtMarket(stock))
            }
        }
        // This row only displays information and has no action.
        r.row("Otkup trupaca na reci: ${world.market.price} din · prodato ${world.market.logsSold}")
    }

    /** The most pressing advice from what the village tells, or null when all is well. */
    internal fun advice(): Advice? {
        val w = world
        // When logs go down the river, the firewood advice switches them to splitting; otherwise
        // it points to the people tab.
        val toFirewood = if (w.logsToRiver) AdviceAction.LOGS_TO_SPLIT else AdviceAction.PEOPLE
        val people = w.villagers.size
        val winterNeed = w.heatingPerDay * Balance.SEASON_DAYS
        val idle = w.villagers.count { it.occupation == Occupation.IDLE && !it.isChild }
        // The checks run from most to least urgent and the first match wins, so a firewood
        // emergency hides a food shortage.
        return when {
            w.firewoodEmergency -> Advice("Ogreva ima za manje od tri dana! Trupce cepaj za ogrev, postavi drvoseče.", AdviceLevel.DANGER, toFirewood)
            // Food counts as nearly gone below two per villager: with 5 people, 9 food triggers it
            // and 10 does not.
            w.totalFood < people * 2 -> Advice("Hrane je skoro nestalo: kupi hranu, postavi ribare i berače.", AdviceLevel.DANGER,
                if (w.resources.dinars >= Balance.SHOP_FOOD_PRICE) AdviceAction.SHOP else AdviceAction.PEOPLE)
            // Fires only within the last season before winter, never on day 0, when firewood is
            // below a season's heating. With heatingPerDay 6 and SEASON_DAYS 20, that means below
            // 120.
            w.daysUntilWinter in 1..Balance.SEASON_DAYS && w.resources.firewood < winterNeed ->
                Advice("Zima je za ${w.daysUntilWinter} d.: treba oko $winterNeed ogreva, imate ${w.resources.firewood}.", AdviceLevel.WARNING, toFirewood)
            // The hay warning starts up to two seasons before winter.
            w.needsHay && w.daysUntilWinter <= 2 * Balance.SEASON_DAYS -> Advice("Stoci treba seno za zimu: postavi kosača.", AdviceLevel.WARNING, AdviceAction.PEOPLE)
            w.crowdedHouses.isNotEmpty() -> Advice("Kuće su pretrpane: sagradi novu kuću.", AdviceLevel.WARNING, AdviceAction.BUILD)
            idle > 0 -> Advice("Bez posla: $idle. Daj im posao u kartici Ljudi.", AdviceLevel.TIP, AdviceAction.PEOPLE)
            w.levelBlocker != null -> Advice("Za varošicu treba: ${w.levelBlocker}. Tapni kuću > Unapredi.", AdviceLevel.TIP, AdviceAction.BUILD)
            w.campaignHint != null -> Advice(w.campaignHint!!, AdviceLevel.TIP, AdviceAction.NONE)
            else -> null
        }
    }

    /**
     * Runs the action of a tapped advice: it opens a tab or sends logs to splitting. It always
     * closes the stock list, so an opened tab can show.
     */
    private fun act(action: AdviceAction) {
        when (action) {
            AdviceAction.PEOPLE -> tab = Tab.PEOPLE
            AdviceAction.SHOP -> tab = Tab.SHOP
            AdviceAction.BUILD -> tab = Tab.BUILD
            AdviceAction.LOGS_TO_SPLIT -> world.logsToRiver = false
            AdviceAction.NONE -> {}
        }
        stockOpen = false
    }

    /** Gradnja: every site type with its cost, then the roads; a choice starts placing on the map. */
    private fun buildPanel(r: Rows) {
        // Two buttons to a row, each half the width less half a gap.
        val half = (r.w - r.gap) / 2f
        // Each site type becomes a label, a flag and an action. The cost lists only non-zero
        // parts, so a type costing logs and dinars reads like "5 tr. 20 din".
        val items = SiteType.entries.map { type ->
            val cost = listOfNotNull(
                if (type.logs > 0) "${type.logs} tr." else null,
                if (type.dinars > 0) "${type.dinars} din" else null,
                if (type.bricks > 0) "${type.bricks} cigli" else null,
            ).joinToString(" ")
            val level = world.levelFor(type)
            // The first reason the type can't be built now, checked in this order: level, one per
            // village already present, a site blocker, then money.
            val why = when {
                !world.reached(level) -> level.label
                world.isOnePerVillage(type) && world.hasBuildingOrSite(type) -> "već postoji"
                world.siteBlocker(type) != null -> world.siteBlockerShort(type)
                !world.canAfford(type) -> "nema para"
                else -> null
            }
            // Disabled buttons run this too, so the player gets a message explaining why instead
            // of nothing happening.
            val choose: () -> Unit = {
                when {
                    !world.reached(level) -> world.onMessage("${type.label}: tek od nivoa ${level.label}.")
                    world.siteBlocker(type) != null -> world.onMessage(world.siteBlocker(type)!!)
                    // placeSite refuses a taken or unaffordable type before it looks at the tile, and says why.
                    why != null -> world.placeSite(type, -1, -1)
                    else -> { placing = type; placingRoad = null; tab = null }
                }
            }
            // The flag only picks the colour; the action runs either way.
            Triple("${type.label} · $cost" + (why?.let { " ($it)" } ?: ""), why == null, choose)
        } + ROAD_NAMES.keys.map { road ->
            val (dinars, bricks) = world.roadCost(road)
            // Only the level gates a road; its label shows the dinars and any bricks.
            val level = world.levelFor(road)
            val open = world.reached(level)
            Triple("${roadName(road).replaceFirstChar { it.uppercase() }} · $dinars din" + (if (bricks > 0) " $bricks cigla" else "") +
                (if (open) "" else " (${level.label})"), open) {
                // Choosing a road switches placement to roads and closes the tab, as choosing a
                // building does.
                if (open) { placingRoad = road; placing = null; tab = null }
                else world.onMessage("Taj put tek od nivoa ${level.label}.")
            }
        }
        // Lays the items out by hand, two to a row, calling r.fit() before each row and moving r.y
        // down by a row and a gap after it.
        items.chunked(2).forEach { pair ->
            r.fit()
            pair.forEachIndexed { i, (text, open, action) ->
                r.out += Widget(r.x + i * (half + r.gap), r.y, half, r.rowH, text, if (open) Ui.BUTTON else LOCKED, action)
            }
            r.y += r.rowH + r.gap
        }
    }

    /** The panel of what the player tapped on the map. */
    private fun selectionPanel(r: Rows) {
        // At most one selection is set, so the first non-null value picks the panel and return
        // ends there.
        villager?.let { return villagerPanel(r, it) }
        building?.let { return buildingPanel(r, it) }
        site?.let { s ->
            r.row("Gradilište: ${s.type.label}", textColor = Color.GOLD)
            r.row("Trupci: ${s.delivered}/${s.required}" + if (s.incoming > 0) " (nose još ${s.incoming})" else "")
            if (s.type.dinars > 0 || s.type.bricks > 0) r.row("Plaćeno: ${s.type.dinars} din, ${s.type.bricks} cigli")
            // Clears the selection at once rather than waiting for the next rebuild to notice that
            // the site is gone.
            r.row("Otkaži gradnju", { world.cancelSite(s); clearSelection() })
            return
        }
        // A field panel shows only when nothing else is selected.
        selectedField?.let { f -> fieldPanel(r, f) }
    }

    private fun villagerPanel(r: Rows, v: Villager) {
        r.row("${v.name}, ${v.ageYears} god. · ${v.occupationName}", textColor = Color.GOLD)
        val state = listOfNotNull(
            if (v.isSick) "bolestan ${v.sickDays} d." else "zdrav",
            if (v.isHungry) "gladan ${v.hungerDays} d." else "sit",
            if (v.isCold) "smrzava se ${v.coldDays} d." else null,
        )
        // Efficiency shows as a whole percent, truncated, so 0.875 reads as 87%.
        r.row(state.joinToString(" · ") + " · radi ${(v.efficiency * 100).toInt()}%")
        // An educated villager shows that, and a child with school days shows the day count. Brick
        // skill appears only after at least one bake.
        val skills = listOfNotNull(
            if (v.educated) "školovan" else if (v.isChild && v.schoolDays > 0) "škola ${v.schoolDays} d." else null,
            if (v.brickBakes > 0) "ciglar: ${v.byGender(v.brickSkill.male, v.brickSkill.female)}" else null,
        )
        if (skills.isNotEmpty()) r.row(skills.joinToString(" · "))
        // Offers every other occupation that World allows for this villager, two to a row, with
        // the name matching the villager's gender.
        val choices = Occupation.entries.filter { it != v.occupation && world.canDo(v, it) }
        val half = (r.w - r.gap) / 2f
        choices.chunked(2).forEach { pair ->
            r.fit()
            pair.forEachIndexed { i, o ->
                r.out += Widget(r.x + i * (half + r.gap), r.y, half, r.rowH, v.byGender(o.male, o.female), Ui.BUTTON,
                    { world.setOccupation(v, o) })
            }
            r.y += r.rowH + r.gap
        }
    }

    private fun buildingPanel(r: Rows, b: Building) {
        // For a type with no site type, the label falls back to the chopping block's own name,
        // then to the enum name.
        val label = SiteType.of(b.type)?.label ?: if (b.type == BuildingType.CHOPPING_BLOCK) "Panj za cepanje" else b.type.name
        r.row(label + if (b.level > 1) " (nivo ${b.level})" else "", textColor = Color.GOLD)
        // Houses show their residents against capacity and their heating, plus a warning while
        // they are in world.fires.
        if (b.type.isHouse) {
            r.row("Ukućani: ${world.peopleIn(b)}/${world.capacityOf(b)} · grejanje ${world.heatingOf(b)} ogreva/dan")
            if (b in world.fires) r.row("Gori!", textColor = Color.ORANGE)
        }
        when (b.type) {
            BuildingType.PEN -> penRows(r, b)
            BuildingType.PORT -> portRows(r)
            else -> {}
        }
        // The upgrade row appears only when an upgrade exists; any blocker shows above it, and
        // canUpgrade decides whether it is enabled.
        world.upgradeFor(b)?.let { u ->
            val price = "${u.dinars} din" + if (u.bricks > 0) ", ${u.bricks} cigli" else ""
            world.upgradeBlocker(b)?.let { r.row(it, textColor = Color.ORANGE) }
            r.row("Unapredi: ${u.label} · $price", { world.upgrade(b) }, enabled = world.canUpgrade(b))
        }
        // Demolition is either blocked with a reason or takes two taps. The first shows the
        // refund; the second demolishes, and clears the selection only when demolish returns true.
        val blocker = world.demolishBlocker(b)
        if (blocker != null) r.row(blocker, textColor = Color.LIGHT_GRAY)
        else {
            val (logs, dinars, bricks) = world.demolishRefund(b)
            if (!confirmDemolish) r.row("Sruši (nazad $logs tr., $dinars din, $bricks cigli)", { confirmDemolish = true })
            else r.row("Sigurno? Sruši", { if (world.demolish(b)) clearSelection() }, color = Ui.DANGER)
        }
    }

    private fun penRows(r: Rows, pen: Building) {
        val a = pen.animal
        // The pen counts as empty with no animal or a count of zero; otherwise it shows the count
        // against the animal's capacity and the feed in the trough.
        r.row(if (a == null || pen.animals == 0) "Tor je prazan." else "${a.label}: ${pen.animals}/${a.capacity} · hrana u valovu ${pen.feed}")
        for (animal in Animal.entries) {
            // Every animal is offered, and a button is enabled only when there are enough dinars.
            r.row("Kupi: ${animal.label} (${animal.price} din, mesta ${animal.capacity})", { world.buyAnimal(pen, animal) },
                enabled = world.resources.dinars >= animal.price)
        }
        if (pen.animals > 0) r.row("Isprazni tor (prodaj stoku)", { world.emptyPen(pen) })
        // Compares the hay and grain needed for winter with what is stored.
        r.row("Za zimu treba: ${world.feedForWinter(Stock.HAY)} sena (ima ${world.resources.hay}), " +
            "${world.feedForWinter(Stock.GRAIN)} žita (ima ${world.resources.grain})")
    }

    /**
     * Lists each stock that is at the port or in the village. Plus needs goods at home and a port
     * that isn't full; minus needs goods at the port. Both move PORT_STEP units.
     */
    private fun portRows(r: Rows) {
        r.row("Na pristaništu: ${world.portLoad}/${world.portCapacity}")
        for (stock in Stock.entries) {
            val here = world.portGoods[stock.ordinal]
            if (here == 0 && world.amountOf(stock) == 0) continue
            r.buttons(
                "${stock.label}: $here" to null,
                "+${Balance.PORT_STEP}" to { world.loadPort(stock, Balance.PORT_STEP); Unit },
                "−${Balance.PORT_STEP}" to { world.unloadPort(stock, Balance.PORT_STEP); Unit },
            ) { i -> when (i) { 1 -> world.amountOf(stock) > 0 && world.portLoad < world.portCapacity; 2 -> here > 0; else -> true } }
        }
        val trader = world.trader
        // While the trader is away, only the countdown to the arrival shows.
        if (!trader.isHere) {
            r.row("Trgovac stiže za ${trader.getDaysUntilNext()} d.")
            return
        }
        r.row("Trgovac je tu još ${trader.daysLeft} d.", textColor = Color.GOLD)
        for (o in trader.offers.toList()) {
            val why = trader.blocker(o)
            // Each offer adds its blocker in brackets and gets a taller row for the longer text.
            r.row(o.text + (why?.let { " ($it)" } ?: ""), { trader.trade(o) }, enabled = trader.canTrade(o), h = r.rowH * 1.3f)
        }
    }

    private fun fieldPanel(r: Rows, f: World.Field) {
        r.row("Njiva: ${f.plan.label}", textColor = Color.GOLD)
        // The plan buttons go three to a row, and the current plan is marked as chosen.
        val third = (r.w - 2 * r.gap) / 3f
        FieldPlan.entries.chunked(3).forEach { row ->
            r.fit()
            row.forEachIndexed { i, p ->
                r.out += Widget(r.x + i * (third + r.gap), r.y, third, r.rowH, p.label, if (p == f.plan) Ui.CHOSEN else Ui.BUTTON, { f.plan = p })
            }
            r.y += r.rowH + r.gap
        }
        // What grows where, row by row as the field lies on the map (north at the top).
        for (dy in 2 downTo 0) {
            // dy runs from 2 down to 0, so the row with the highest y prints first. Each line
            // covers x to x+2, with "-" where nothing is planned.
            r.row((0..2).joinToString(" · ") { dx -> world.plannedCrop(f.x + dx, f.y + dy)?.label ?: "-" }, align = Align.center)
        }
        r.row("Ukloni njivu", { world.removeField(f); clearSelection() })
    }

    /**
     * A road type missing from ROAD_NAMES falls back to its enum name in lower case.
     */
    private fun roadName(t: TileType) = ROAD_NAMES[t] ?: t.name.lowercase()

    override fun dispose() = ui.dispose()

    private companion object {
        // Messages last this many seconds, and at most MAX_MESSAGES are kept.
        const val MESSAGE_SECONDS = 5f
        const val MAX_MESSAGES = 4
        // The factor for one zoom-in step; zooming out passes its inverse.
        const val ZOOM_IN = 0.8f
        val MESSAGE_BACK = Color(0f, 0f, 0f, 0.7f)
        // Width shares of the label, minus and plus buttons in the people panel.
        val PEOPLE_WEIGHTS = listOf(3f, 1f, 1f)
        // A dimmer colour for build buttons whose type can't be placed now.
        val LOCKED = Color(0.30f, 0.30f, 0.28f, 0.95f)
        // mapOf keeps insertion order, so the build panel lists the roads in this order.
        val ROAD_NAMES = mapOf(TileType.PATH to "staza", TileType.ROAD to "šljunak", TileType.COBBLE to "kaldrma", TileType.STONE to "kameni put")
    }
}
