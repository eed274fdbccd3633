/*
 * Lays out and draws flat widgets, each a rectangle with text, for the menu and the HUD, and
 * routes taps to them. Rows places widgets into a shared list in top-down screen pixels, and pages
 * a panel whose rows would run past its bottom edge. Ui draws that list with one pass of filled
 * shapes and then one pass of text, and finds the tapped widget in the same list. List order is
 * the stacking order: later widgets draw over earlier ones and win taps. Ui.resize must run before
 * draw, because draw builds its y-down camera from the stored size.
 */
package com.evlevo.ourgame.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable

/**
 * One rectangle of the menu or the HUD, in screen pixels with y running down from the top, as
 * input gives them. A widget with an [action] is a button; [color] null draws the text alone.
 */
class Widget(
    val x: Float, val y: Float, val w: Float, val h: Float,
    val text: String,
    val color: Color? = Ui.BUTTON,
    val action: (() -> Unit)? = null,
    val enabled: Boolean = true,
    val textColor: Color = Color.WHITE,
    val align: Int = Align.center,
) {
    /**
     * Half-open on both axes, so a point on the right or bottom edge belongs to the neighbouring
     * widget and never to both.
     */
    fun contains(px: Float, py: Float) = px >= x && px < x + w && py >= y && py < y + h
}

/**
 * Stacks full-width rows from [y] downwards. In a [panel] with a bottom, the rows that would pass
 * it go on further pages, and only the page shown is laid into [out].
 */
class Rows(val x: Float, var y: Float, val w: Float, val rowH: Float, val gap: Float, private val laid: MutableList<Widget>) {
    /**
     * The first row's y; every page starts again here.
     */
    private val top = y
    /**
     * The bottom that rows may not pass; it is unlimited until panel sets it.
     */
    private var end = Float.MAX_VALUE
    /**
     * page is the page being filled and shown is the page whose rows go to laid.
     */
    private var page = 0
    private var shown = 0
    /**
     * Takes the rows of pages not shown; it is cleared after each lay, so these rows are never
     * drawn.
     */
    private val skipped = ArrayList<Widget>()
    /**
     * The y just past the last row of the shown page, used to size the backdrop and to place the
     * page buttons.
     */
    private var shownEnd = 0f

    /** Where a row goes: the page shown, or nowhere. */
    val out: MutableList<Widget> get() = if (page == shown) laid else skipped

    /** Goes on to the next page when a row of height [h] would pass the bottom. */
    fun fit(h: Float = rowH) {
        // A row that starts at the top never turns the page, so a row taller than the whole room
        // still gets a page of its own. Example: top 100, end 300, rowH 40, gap 10: rows go at
        // 100, 150, 200 and 250, and the next row at 300 would end at 340, so page 1 starts at
        // 100.
        if (y <= top || y + h <= end) return
        // Records where the shown page stopped before its rows are left behind.
        if (page == shown) shownEnd = y
        page++
        y = top
    }

    /**
     * Adds one full-width row, paging first; a row with an action defaults to a centred button,
     * and a row without one to plain left-aligned text.
     */
    fun row(
        text: String, action: (() -> Unit)? = null, enabled: Boolean = true,
        color: Color? = if (action != null) Ui.BUTTON else null, h: Float = rowH,
        textColor: Color = Color.WHITE, align: Int = if (action != null) Align.center else Align.left,
    ) {
        fit(h)
        out += Widget(x, y, w, h, text, color, action, enabled, textColor, align)
        y += h + gap
    }

    /**
     * Runs [fill], then lays a backdrop under the rows it added. Rows that would pass [bottom] are
     * paged: page [at] is shown, with buttons under it that hand [turn] the page to go to.
     */
    fun panel(bottom: Float = Float.MAX_VALUE, at: Int = 0, turn: (Int) -> Unit = {}, fill: Rows.() -> Unit) {
        // The index where this panel's rows start; the backdrop is inserted here so it draws under
        // them.
        val first = laid.size
        /** Lays the rows anew down to [limit] with page [show] in [out], and gives the number of pages. */
        fun lay(limit: Float, show: Int): Int {
            // Drops the rows of an earlier lay so fill can run again without duplicates; fill must
            // therefore add rows only through this Rows.
            laid.subList(first, laid.size).clear()
            end = limit; page = 0; shown = show; y = top
            fill()
            // When the shown page is the last one, fit never recorded its end, so it is recorded
            // here.
            if (page == shown) shownEnd = y
            skipped.clear()
            return page + 1
        }
        // The first lay reserves no room for page buttons; the rows are laid again with that room
        // only when they need more than one page.
        if (lay(bottom, 0) > 1) {
            // Again with room for the page buttons under the rows.
            val limit = bottom - rowH - gap
            val pages = lay(limit, at)
            // The page asked for may be out of range; with at = 5 and 3 pages, page 2 is shown.
            val show = at.coerceIn(0, pages - 1)
            // Lays the rows once more so that the clamped page is the one in laid.
            if (show != at) lay(limit, show)
            // Carries on under the shown page, on that page, with no bottom, so the buttons and
            // any later rows are never paged away.
            y = shownEnd; page = show; end = Float.MAX_VALUE
            // The middle label has no action; the outer buttons are disabled on the first and last
            // pages.
            buttons("Prethodna" to { turn(show - 1) }, "${show + 1}/$pages" to null, "Sledeća" to { turn(show + 1) }) { i ->
                when (i) { 0 -> show > 0; 2 -> show < pages - 1; else -> true }
            }
        }
        // The backdrop starts one gap above the first row and ends at y, which already holds a
        // trailing gap. Example: top 100 and three 40-pixel rows with gap 10 leave y at 250, so
        // the backdrop has y 90 and height 160.
        laid.add(first, Widget(x, top - gap, w, y - top + gap, "", Ui.PANEL))
    }

    /** Several buttons side by side in one row, as wide as their [weights]. */
    fun buttons(vararg items: Pair<String, (() -> Unit)?>, weights: List<Float>? = null, enabled: (Int) -> Boolean = { true }) {
        fit()
        // Without weights every button weighs 1. Example: w 300, gap 10 and three buttons give
        // room 280, so each button is about 93.3 wide.
        val total = weights?.sum() ?: items.size.toFloat()
        val room = w - gap * (items.size - 1)
        var bx = x
        items.forEachIndexed { i, (text, action) ->
            val bw = room * (weights?.get(i) ?: 1f) / total
            out += Widget(bx, y, bw, rowH, text, Ui.BUTTON, action, enabled(i))
            bx += bw + gap
        }
        // All the buttons share one row, so y moves down by a single row height however many there
        // are.
        y += rowH + gap
    }
}

/**
 * Draws widgets with a ShapeRenderer and a FreeType font that has the Serbian Latin letters. The
 * GL objects are made on the first draw, so layout and taps work without a window.
 */
class Ui : Disposable {
    /**
     * Set only by resize, and zero until then.
     */
    var width = 0f; private set
    var height = 0f; private set
    var scale = 1f; private set

    private val camera = OrthographicCamera()
    /**
     * Stays null until the first draw, so no GL context is needed before drawing.
     */
    private var batch: SpriteBatch? = null
    private var shapes: ShapeRenderer? = null
    private var font: BitmapFont? = null
    /**
     * The scale the current font was built for; any change rebuilds the font.
     */
    private var fontScale = 0f
    private val layout = GlyphLayout()
    /**
     * Reused for dimmed colours, so no Color is allocated for each widget.
     */
    private val dim = Color()

    fun resize(width: Int, height: Int, scale: Float) {
        this.width = width.toFloat()
        this.height = height.toFloat()
        this.scale = scale
    }

    fun draw(widgets: List<Widget>) {
        // A y-down projection lets widget coordinates pass straight through; the font is generated
        // flipped to match.
        camera.setToOrtho(true, width, height)
        val shapes = shapes ?: ShapeRenderer().also { shapes = it }
        val batch = batch ?: SpriteBatch().also { batch = it }
        if (font == null || fontScale != scale) {
            font?.dispose()
            // Example: scale 1.2 gives 17 × 1.2 = 20.4, so 20 pixels; any scale below about 0.47
            // gives the minimum of 8.
            font = makeFont((FONT_SIZE * scale).toInt().coerceAtLeast(8))
            fontScale = scale
        }
        val font = font!!
        // Blending lets the translucent panel and button colours show what lies beneath them.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.projectionMatrix = camera.combined
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        // All the backgrounds are drawn before any text, so a later backdrop never covers the text
        // of an earlier widget.
        for (w in widgets) {
            val c = w.color ?: continue
            // A disabled widget's colour is cut to 55% in red, green and blue, and its alpha is
            // kept.
            shapes.color = if (w.enabled) c else dim.set(c).mul(0.55f, 0.55f, 0.55f, 1f)
            shapes.rect(w.x, w.y, w.w, w.h)
        }
        shapes.end()
        batch.projectionMatrix = camera.combined
        batch.begin()
        val pad = PAD * scale
        for (w in widgets) {
            if (w.text.isEmpty()) continue
            // Text wraps to the widget width minus padding on both sides; disabled text turns
            // light grey whatever its own colour.
            layout.setText(font, w.text, if (w.enabled) w.textColor else Color.LIGHT_GRAY, w.w - 2 * pad, w.align, true)
            // Top-aligned text starts one pad below the top; all other text is centred vertically
            // on the height of its layout.
            val top = if (w.align and Align.top != 0) w.y + pad else w.y + (w.h - layout.height) / 2f
            font.draw(batch, layout, w.x + pad, top)
        }
        batch.end()
    }

    private fun makeFont(size: Int): BitmapFont {
        val generator = FreeTypeFontGenerator(Gdx.files.internal("fonts/DejaVuSans.ttf"))
        try {
            return generator.generateFont(FreeTypeFontGenerator.FreeTypeFontParameter().also {
                it.size = size
                it.flip = true
                // Only these glyphs are generated, so a character outside DEFAULT_CHARS and
                // EXTRA_CHARS has no glyph in the font.
                it.characters = FreeTypeFontGenerator.DEFAULT_CHARS + EXTRA_CHARS
            })
        } finally {
            // The generator is released whether or not generation succeeds; the returned font
            // belongs to Ui.
            generator.dispose()
        }
    }

    /**
     * Disposes only what draw created; before any draw it does nothing.
     */
    override fun dispose() {
        batch?.dispose()
        shapes?.dispose()
        font?.dispose()
    }

    companion object {
        /** Letters of Serbian Latin and signs the texts use beyond Latin-1. */
        const val EXTRA_CHARS = "ŠšČčŽžĆćĐđ−"
        const val FONT_SIZE = 17f
        const val PAD = 6f

        /**
         * These colours are RGBA; an alpha below 1 lets the scene show through under the blend set
         * in draw.
         */
        val BUTTON = Color(0.24f, 0.36f, 0.22f, 0.95f)
        val CHOSEN = Color(0.55f, 0.42f, 0.16f, 0.95f)
        val PANEL = Color(0.10f, 0.12f, 0.10f, 0.88f)
        val DANGER = Color(0.62f, 0.14f, 0.12f, 0.95f)
        val WARNING = Color(0.62f, 0.46f, 0.10f, 0.95f)
        val TIP = Color(0.16f, 0.34f, 0.52f, 0.95f)

        /** Runs the action of the topmost widget under the point; true when a widget was hit. */
        fun tap(widgets: List<Widget>, x: Float, y: Float): Boolean {
            // The last matching widget in the list is drawn topmost, so it wins where widgets
            // overlap, as a button does over its panel backdrop.
            val hit = widgets.lastOrNull { it.contains(x, y) } ?: return false
            // A disabled widget, or one without an action, still counts as hit, so the tap is used
            // up here.
            if (hit.enabled) hit.action?.invoke()
            return true
        }
    }
}
