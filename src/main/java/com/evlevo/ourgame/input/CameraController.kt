package com.evlevo.ourgame.input

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.Vector3
import com.evlevo.ourgame.world.GameMap
import kotlin.math.pow

/**
 * Camera controls for the world:
 * - one-finger drag to pan,
 * - pinch to zoom,
 * - mouse wheel (desktop) to zoom toward the cursor,
 * - tap forwarded to [onTap].
 * The view is clamped to the unlocked part of the map.
 */
class CameraController(
    private val camera: OrthographicCamera,
    private val map: GameMap,
    private val onTap: (Float, Float) -> Boolean = { _, _ -> false },
) : GestureDetector.GestureAdapter() {

    /** Extra world units of slack above the top edge of the map. */
    var extraTopRows = 0f

    /** {top, bottom, left, right} fraction of the viewport hidden behind UI panels. */
    var covered: () -> FloatArray = { FloatArray(4) }

    // Returning the callback's result lets the caller report whether the tap was consumed.
    override fun tap(x: Float, y: Float, count: Int, button: Int) = onTap(x, y)

    private var pinchStartZoom = camera.zoom

    private val tmp = Vector3()

    override fun touchDown(x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Each new touch takes a fresh zoom baseline, so the pinch ratio applies to the zoom at
        // the gesture's start instead of compounding on every zoom event.
        pinchStartZoom = camera.zoom
        return false
    }

    override fun pan(x: Float, y: Float, deltaX: Float, deltaY: Float): Boolean {
        // Convert screen pixels to world units at the current zoom.
        val unitsPerPixel = camera.viewportWidth * camera.zoom / Gdx.graphics.width
        // Screen y grows downward and world y grows upward, hence the opposite signs; the map
        // follows the finger.
        camera.translate(-deltaX * unitsPerPixel, deltaY * unitsPerPixel)
        clamp()
        return true
    }

    override fun zoom(initialDistance: Float, distance: Float): Boolean {
        // Spreading fingers => zoom in (smaller number), pinching fingers => zoom out.
        camera.zoom = (pinchStartZoom * initialDistance / distance).coerceIn(MIN_ZOOM, MAX_ZOOM)
        clamp()
        return true
    }

    override fun pinchStop() {
        pinchStartZoom = camera.zoom
    }

    /** Mouse wheel (desktop): zoom in/out keeping the world point under the cursor fixed. */
    val mouseWheel: InputAdapter = object : InputAdapter() {
        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // amountY 1 zooms out by 1.15x and -1 zooms in by 1/1.15; factors multiply over
            // repeated scrolls.
            zoomAt(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 1.15f.pow(amountY))
            return true
        }
    }

    fun zoomAt(screenX: Float, screenY: Float, factor: Float) {
        camera.unproject(tmp.set(screenX, screenY, 0f))
        val worldX = tmp.x
        val worldY = tmp.y
        camera.zoom = (camera.zoom * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Needed so the second unproject uses the new zoom; without it both points match and no
        // shift happens.
        camera.update()
        camera.unproject(tmp.set(screenX, screenY, 0f))
        // Shift so the point that was under the cursor stays under the cursor.
        camera.translate(worldX - tmp.x, worldY - tmp.y)
        clamp()
    }

    /** Keep the view within the unlocked map, allowing for panels that cover the viewport. */
    fun clamp() {
        val c = covered()
        val viewW = camera.viewportWidth * camera.zoom
        val viewH = camera.viewportHeight * camera.zoom

        camera.position.x = clampAxis(
            camera.position.x, viewW / 2f,
            map.unlockedFromX.toFloat(), map.width.toFloat(),
            leftSlack = c[2] * viewW, rightSlack = c[3] * viewW,
        )
        // Vertical bottom slack uses the bottom cover (c[1]) and top slack uses the top cover
        // (c[0]) plus extraTopRows.
        camera.position.y = clampAxis(
            camera.position.y, viewH / 2f,
            0f, map.height.toFloat(),
            leftSlack = c[1] * viewH, rightSlack = c[0] * viewH + extraTopRows,
        )
        // Positions were set directly, so the matrices must be rebuilt here.
        camera.update()
    }

    private fun clampAxis(
        pos: Float,
        halfView: Float,
        start: Float,
        end: Float,
        leftSlack: Float,
        rightSlack: Float,
    ): Float {
        // Example: start 0, end 20, halfView 5, no slack gives min 3.5 and max 16.5.
        val min = start + halfView - EDGE_MARGIN - leftSlack
        val max = end - halfView + EDGE_MARGIN + rightSlack
        // If the map is narrower than the view (far zoom out), center it.
        return if (min > max) (start + end) / 2f else pos.coerceIn(min, max)
    }

    companion object {
        const val EDGE_MARGIN = 1.5f
        const val MAX_ZOOM = 2.5f
        const val MIN_ZOOM = 0.4f
    }
}
