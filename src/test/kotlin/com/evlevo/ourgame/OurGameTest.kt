/*
 * Drives the real game through create, resize, render, pause and dispose on the headless backend,
 * with a GL stub so rendering code runs without a GPU. The one test starts straight in a game and
 * lets it save. It then starts a new game object from the menu, resumes the village and saves
 * again, and checks that this save matches the first. The headless application is started once for
 * all tests and exits after them.
 */
package com.evlevo.ourgame

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import com.badlogic.gdx.graphics.GL20
import com.evlevo.ourgame.save.SaveGame
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.IntBuffer

/** Runs the whole game on the headless backend; the saves go under target/test-home (see the pom). */
class OurGameTest {
    /**
     * The save file under external storage, shared by both runs.
     */
    private fun saved() = Gdx.files.external(".sumadija/sumadija-save.json")

    private fun OurGame.frames(n: Int) = repeat(n) { render() }

    @Test
    fun savedVillageIsReadBackOnTheNextStart() {
        // Deleted first, so the existence check below shows this run wrote the file.
        saved().delete()
        val first = OurGame(startInGame = true)
        first.create()
        first.resize(1280, 720)
        first.frames(5)
        first.pause()
        first.dispose()
        assertTrue(saved().exists(), "the village was saved")
        val before = SaveGame.fromJson(saved().readString("UTF-8"))

        // The default start is the main menu, which must find the save written above.
        val second = OurGame()
        second.create()
        // The village is in memory now; only the game it runs can write the file again.
        saved().delete()
        second.resize(1280, 720)
        // Escape on the main menu returns to the saved village.
        Gdx.input.inputProcessor.keyDown(Input.Keys.ESCAPE)
        second.frames(5)
        second.pause()
        second.dispose()
        val after = SaveGame.fromJson(saved().readString("UTF-8"))
        // Seed, villager names and chronicle are enough to tell the same village from a new one.
        assertEquals(before.map.seed, after.map.seed)
        assertEquals(before.villagers.map { it.name }, after.villagers.map { it.name })
        assertEquals(before.chronicle, after.chronicle)
    }

    companion object {
        private lateinit var app: HeadlessApplication

        @JvmStatic @BeforeAll
        fun start() {
            // An empty listener is enough, since only the backend's Gdx services are needed and
            // the game is driven by hand.
            app = HeadlessApplication(object : ApplicationAdapter() {}, HeadlessApplicationConfiguration())
            // A GL that does nothing and reports every shader and program as built.
            Gdx.gl = Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { _, m, args ->
                if (m.name == "glGetShaderiv" || m.name == "glGetProgramiv") (args[2] as IntBuffer).put(0, 1)
                // The stub writes 1 as the status of shader and program queries so compile and
                // link checks pass; int calls answer 1, and the rest give false, 0, an empty
                // string or null.
                when (m.returnType) {
                    Int::class.javaPrimitiveType -> 1
                    Boolean::class.javaPrimitiveType -> false
                    Float::class.javaPrimitiveType -> 0f
                    String::class.java -> ""
                    else -> null
                }
            } as GL20
            // Both Gdx entries point at the stub, since code may use either of them.
            Gdx.gl20 = Gdx.gl
        }

        @JvmStatic @AfterAll
        fun stop() = app.exit()
    }
}
