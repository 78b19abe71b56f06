/*
 * Enumerates four trigger kinds: via, location, distance and debug.
 */
package cn.galnevia.app.navi

enum class SwitchTrigger { VIA, LOCATION, DISTANCE, DEBUG }
