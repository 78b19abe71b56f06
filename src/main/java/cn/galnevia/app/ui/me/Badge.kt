/*
 * Describes one badge: icon, text, earned flag, and optional progress counts defaulting to zero.
 */
package cn.galnevia.app.ui.me

import androidx.compose.ui.graphics.vector.ImageVector

data class Badge(
    val icon: ImageVector, val title: String, val detail: String, val earned: Boolean,
    val art: Int = 0, val progress: Float = 0f, val cur: Int = 0, val need: Int = 0
)
