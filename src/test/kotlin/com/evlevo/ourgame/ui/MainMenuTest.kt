/*
 * Drives MainMenu through its pages by taps and back(). The callbacks record the mode, seed and
 * difficulty handed to onNewGame and how often onClose runs. The menu is sized once for every
 * test.
 */
package com.evlevo.ourgame.ui

import com.evlevo.ourgame.world.Difficulty
import com.evlevo.ourgame.world.GameMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainMenuTest {
    /**
     * The last arguments given to onNewGame; null until a game starts.
     */
    private var started: Triple<GameMode, Long, Difficulty>? = null
    private var closed = 0
    private val menu = MainMenu(MainMenu.Callbacks(
        savedSummary = { null }, onClose = { closed++ }, onNewGame = { m, s, d -> started = Triple(m, s, d) },
        soundOn = { true }, onToggleSound = {}, adviceOn = { true }, onToggleAdvice = {},
        volume = { 100 }, onCycleVolume = {}, startSpeed = { 1 }, onCycleSpeed = {},
        bigFont = { false }, onToggleFont = {}, world = { null }, quit = null, campaign = { null }, account = null,
    )).also { it.resize(1280, 720, 1f, false) }

    private fun tap(text: String) {
        val w = menu.widgets().last { it.text.startsWith(text) }
        // handleTap takes whole pixels; one pixel in from the corner still lies inside the widget.
        menu.handleTap((w.x + 1).toInt(), (w.y + 1).toInt())
    }

    @Test
    fun newGameStartsFromTheMenus() {
        assertTrue(menu.isSplash)
        // Any tap leaves the splash for the main page.
        menu.handleTap(10, 10)
        assertEquals(MainMenu.Page.MAIN, menu.page)
        assertFalse(menu.back(), "nothing behind the main page")
        tap("Nova igra")
        assertEquals(MainMenu.Page.NEW_GAME, menu.page)
        tap("Izazov")
        tap("Teško")
        tap("Počni")
        val (mode, seed, difficulty) = started!!
        // Tapping the mode that is not available changes nothing, so the default mode starts.
        assertEquals(GameMode.SUMADIJA, mode, "a mode that is not available can't be chosen")
        assertEquals(Difficulty.HARD, difficulty)
        assertTrue(seed > 0)
    }

    @Test
    fun backReturnsToTheMainPageOrToTheGame() {
        // When the page was opened from the menu, back returns to MAIN; when it was opened from
        // the game, back closes the menu through onClose.
        menu.show(MainMenu.Page.HELP, fromGame = false)
        assertTrue(menu.back())
        assertEquals(MainMenu.Page.MAIN, menu.page)
        menu.show(MainMenu.Page.CHRONICLE, fromGame = true)
        assertTrue(menu.back())
        assertEquals(1, closed)
    }
}
