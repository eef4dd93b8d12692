/*
 * Computes where a fixed-size square bubble, a panel beside it and a window should go so each
 * stays inside one screen's usable area. Each function picks the screen that contains a reference
 * point, falls back to the first screen, then clamps coordinates into it. The screens list must
 * not be empty, because first() throws otherwise.
 */
package com.talsavel.desktop

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

object BubbleGeometry {

    fun clamp(p: Point, size: Int, screens: List<Rectangle>): Point {
        val centre = Point(p.x + size / 2, p.y + size / 2)
        val screen = screens.firstOrNull { it.contains(centre) } ?: screens.first()
        // maxOf keeps the upper bound at or above the lower bound when the bubble is larger than
        // the screen, so coerceIn never gets an empty range; on a 1920-wide screen at x 0 with
        // size 64, x stays within 0..1856.
        return Point(
            p.x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - size)),
            p.y.coerceIn(screen.y, maxOf(screen.y, screen.y + screen.height - size)),
        )
    }

    fun snapToEdge(p: Point, size: Int, screens: List<Rectangle>): Point {
        val c = clamp(p, size, screens)
        val centre = Point(c.x + size / 2, c.y + size / 2)
        val screen = screens.firstOrNull { it.contains(centre) } ?: screens.first()
        // The side is chosen by the clamped centre against the screen midpoint; a centre at 900 on
        // a 1920-wide screen snaps to the left edge, x 0.
        val left = centre.x < screen.x + screen.width / 2
        val x = if (left) screen.x else maxOf(screen.x, screen.x + screen.width - size)
        return Point(x, c.y)
    }

    fun panelOrigin(anchor: Rectangle, panel: Dimension, screens: List<Rectangle>): Point {
        // The screen is found from the anchor's top-left corner, not its centre.
        val screen = screens.firstOrNull { it.contains(anchor.location) } ?: screens.first()
        // Prefer left of the anchor and below its top; flip when that leaves the screen.
        val x = if (anchor.x - panel.width >= screen.x) anchor.x - panel.width else anchor.x + anchor.width
        val y = if (anchor.y + panel.height <= screen.y + screen.height) anchor.y
                else anchor.y - panel.height
        return Point(
            x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - panel.width)),
            y.coerceIn(screen.y, maxOf(screen.y, screen.y + screen.height - panel.height)),
        )
    }

    fun fitWindow(r: Rectangle, screens: List<Rectangle>): Rectangle {
        val centre = Point(r.x + r.width / 2, r.y + r.height / 2)
        val s = screens.firstOrNull { it.contains(centre) } ?: screens.first()
        val w = minOf(r.width, s.width)
        val h = minOf(r.height, s.height)
        // The width and height are first shrunk to the screen's size, so the upper bounds here
        // never fall below the lower bounds and maxOf is not needed.
        return Rectangle(
            r.x.coerceIn(s.x, s.x + s.width - w),
            r.y.coerceIn(s.y, s.y + s.height - h),
            w, h,
        )
    }

    fun screens(): List<Rectangle> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { d ->
            val c = d.defaultConfiguration
            val b = c.bounds
            // Insets subtract taskbars and similar reserved areas from each screen's bounds.
            val i = Toolkit.getDefaultToolkit().getScreenInsets(c)
            Rectangle(b.x + i.left, b.y + i.top, b.width - i.left - i.right, b.height - i.top - i.bottom)
        }
}
