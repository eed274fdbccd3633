/*
 * Loads two sprite-sheet textures and cuts them into 16-pixel square regions when the object is
 * constructed, exposing each as a named property for the renderer. Every region points into one of
 * the two shared textures, so after dispose releases them none of the regions can be drawn.
 * Creating Texture objects needs libGDX's graphics context, so construction must happen after the
 * application has started.
 */
package com.evlevo.ourgame.render

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Disposable

/**
 * Sprites drawn from the "Tiny Town"/"Tiny Dungeon" sheets (16×16 px tiles),
 * cut into regions when this object is created.
 */
class Sprites : Disposable {

    /**
     * Must stay above the region properties: Kotlin runs property initializers in declaration
     * order, and the region calls read these textures.
     */
    private val town = load("sprites/kenney-tiny-town.png")
    private val dungeon = load("sprites/kenney-tiny-dungeon.png")

    // Terrain
    val grass: TextureRegion = region(town, 0)
    val grassTufts: TextureRegion = region(town, 1)
    val grassFlowers: TextureRegion = region(town, 2)
    val dirt: TextureRegion = region(town, 25)
    val gravel: TextureRegion = region(town, 43)
    // Woods — round and pine trees, each with an autumn variant
    val treeRound: TextureRegion = region(town, 16)
    val treeRoundAutumn: TextureRegion = region(town, 15)
    val treePine: TextureRegion = region(town, 4)
    val treePineAutumn: TextureRegion = region(town, 3)
    // Small trees and a sapling
    val treeSmall: TextureRegion = region(town, 28)
    val treeSmallAutumn: TextureRegion = region(town, 27)
    val sapling: TextureRegion = region(town, 17)
    // Buildings
    val houseWall: TextureRegion = region(town, 85)
    val houseRoof: TextureRegion = region(town, 67)
    val stoneWall: TextureRegion = region(town, 89)
    val stoneRoof: TextureRegion = region(town, 63)
    val kiln: TextureRegion = region(town, 51)
    val kilnTop: TextureRegion = region(town, 92)
    val storageWall: TextureRegion = region(town, 74)
    val storageRoof: TextureRegion = region(town, 66)
    val stableWall: TextureRegion = region(town, 86)
    val stableRoof: TextureRegion = region(town, 65)
    val cobble: TextureRegion = region(town, 126)
    val millWall: TextureRegion = region(town, 90)
    val millRoof: TextureRegion = region(town, 62)
    val grain: TextureRegion = region(town, 93)
    // Things
    val chopBlock: TextureRegion = region(town, 107)
    val log: TextureRegion = region(town, 106)
    val mushrooms: TextureRegion = region(town, 29)
    val marketCart: TextureRegion = region(town, 57)
    val sign: TextureRegion = region(town, 83)
    val barrel: TextureRegion = region(town, 130)

    // Villagers from the Tiny Dungeon sheet
    val woodcutter: TextureRegion = region(dungeon, 86)
    val fisherman: TextureRegion = region(dungeon, 112)
    val womanA: TextureRegion = region(dungeon, 99)
    val womanB: TextureRegion = region(dungeon, 88)

    private fun load(path: String): Texture =
        Texture(Gdx.files.internal(path)).apply {
            // Nearest filtering keeps the pixel-art edges hard when tiles are scaled up instead of
            // blurring them.
            setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
        }

    private fun region(sheet: Texture, index: Int): TextureRegion {
        // Indices run row by row from the sheet's top-left corner: index 25 with 12 columns is
        // column 1, row 2, giving x 16 and y 32.
        val x = (index % COLUMNS) * TILE_PX
        val y = (index / COLUMNS) * TILE_PX
        return TextureRegion(sheet, x, y, TILE_PX, TILE_PX)
    }

    /**
     * Releases the GPU textures; regions hold no memory of their own.
     */
    override fun dispose() {
        town.dispose()
        dungeon.dispose()
    }

    private companion object {
        /**
         * Has to match the real sheet width, since a wrong value would shift every region computed
         * from an index.
         */
        const val COLUMNS = 12   // sheet width in tiles
        const val TILE_PX = 16
    }
}
