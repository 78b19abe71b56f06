/*
 * Holds one mutable LayoutCoordinates reference, null until something assigns it.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.ui.layout.LayoutCoordinates

private class RootCoords { var c: LayoutCoordinates? = null }
