/*
 * Declares a composable function whose body is empty, so calling it emits no UI.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.runtime.Composable

@Composable
fun FinalEndCardHarness() {
}
