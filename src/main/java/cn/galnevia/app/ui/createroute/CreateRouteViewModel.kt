/*
 * Shared helpers: a monotonic millisecond clock and a name shortener that keeps six code points.
 */
package cn.galnevia.app.ui.createroute

fun nowMs(): Long = System.nanoTime() / 1_000_000

fun shortName(s: String): String =
    if (s.codePointCount(0, s.length) > 6) s.substring(0, s.offsetByCodePoints(0, 6)) + "…" else s
