/*
 * Three overlay choices, as plain enum constants carrying no data.
 */
package cn.galnevia.app.ui.tracks

enum class RideOverlay { MOMENT_SHARE, SAVED_CARD_SHARE, PUBLISH }
