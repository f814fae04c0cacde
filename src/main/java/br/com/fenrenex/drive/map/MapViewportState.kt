package br.com.fenrenex.drive.map

/**
 * Remembers what the map was last centred for. The view recentres on the first update, on every
 * switch between demo and live, and when a position appears after none.
 */
class MapViewportState {
    private var demo: Boolean? = null
    private var hadPosition = false

    fun shouldCenter(demo: Boolean, hasPosition: Boolean): Boolean {
        val center = this.demo != demo || (hasPosition && !hadPosition)
        this.demo = demo
        hadPosition = hasPosition
        return center
    }
}
