/*
 * Three permission outcomes used by track screens: granted, coarse only, denied.
 */
package cn.galnevia.app.ui.tracks

enum class TrackPerm { GRANTED, COARSE_ONLY, DENIED }
