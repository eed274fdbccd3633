package com.evlevo.ourgame.world

import java.util.PriorityQueue

/**
 * Dijkstra pretraga nad [GameMap.isWalkable]. Dijagonale su dozvoljene, ali ne mogu da
 * "seku" ugao prepreke.
 */
class PathFinder(private val map: GameMap) {
    private val size = map.width * map.height

    // Cuvamo ih da ne alociramo svaki put.
    private val cost = FloatArray(size)
    /**
     * The shared arrays allow only one search at a time per instance.
     */
    private val prev = IntArray(size)

    /**
     * Vraca putanju kao listu indeksa celija od onog posle starta do cilja, ili null.
     * [isGoal] moze da prihvati vise celija kao cilj.
     */
    fun findNearest(startX: Int, startY: Int, isGoal: (Int, Int) -> Boolean): List<Int>? {
        cost.fill(Float.MAX_VALUE)
        prev.fill(-1)
        val start = map.index(startX, startY)
        cost[start] = 0f
        val open = PriorityQueue(compareBy<Node> { it.cost })
        open.add(Node(start, 0f))
        while (open.isNotEmpty()) {
            val node = open.poll()
            // A stale queue entry is superseded by a cheaper cost already recorded.
            if (node.cost > cost[node.index]) continue
            val x = map.xOf(node.index)
            val y = map.yOf(node.index)
            // The first goal polled is the cheapest one reachable. If the start is already a goal,
            // the path is empty, and the start is never checked for walkability.
            if (isGoal(x, y)) return buildPath(node.index)
            for ((dx, dy) in DIRECTIONS) {
                val nx = x + dx
                val ny = y + dy
                if (!map.isWalkable(nx, ny)) continue
                val diagonal = dx != 0 && dy != 0
                // A diagonal move needs both orthogonal cells beside it to be walkable.
                if (diagonal && (!map.isWalkable(x + dx, y) || !map.isWalkable(x, y + dy))) continue
                // Cena koraka zavisi od podloge ciljne celije.
                val step = (if (diagonal) 1.4142f else 1f) / map.get(nx, ny).walkFactor
                val n = map.index(nx, ny)
                // A higher walkFactor makes a step cheaper. A diagonal step onto walkFactor 2
                // costs about 0.71.
                val c = node.cost + step
                if (c < cost[n]) {
                    cost[n] = c
                    prev[n] = node.index
                    open.add(Node(n, c))
                }
            }
        }
        // Returns null when no reachable cell satisfies isGoal.
        return null
    }

    private fun buildPath(goal: Int): List<Int> {
        val path = ArrayList<Int>()
        var i = goal
        // The start's prev stays -1, so the start itself is never added to the path.
        while (prev[i] != -1) {
            path.add(i)
            i = prev[i]
        }
        path.reverse()
        return path
    }

    private class Node(val index: Int, val cost: Float)

    companion object {
        private val DIRECTIONS = listOf(
            1 to 0, -1 to 0, 0 to 1, 0 to -1,
            1 to 1, 1 to -1, -1 to 1, -1 to -1,
        )
    }
}
