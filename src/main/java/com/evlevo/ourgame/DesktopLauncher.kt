/*
 * Sets up a resizable 1280×720 desktop window with vsync, titled with the home region's label and
 * held to 60 frames per second in the foreground, then runs the game in it.
 */
package com.evlevo.ourgame

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.evlevo.ourgame.world.Region

/** Starts the game in a desktop window; `--game` skips the menu and goes straight into the village. */
fun main(args: Array<String>) {
    val config = Lwjgl3ApplicationConfiguration().apply {
        setTitle(Region.SUMADIJA.label)
        setWindowedMode(1280, 720)
        setResizable(true)
        useVsync(true)
        setForegroundFPS(60)
    }
    // Sign-in is a service this build does not have, so account stays null on desktop.
    Lwjgl3Application(OurGame(startInGame = "--game" in args), config)
}
