package cn.galnevia.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tab of the root bar and rail; equality compares label, icon and note.
 */
internal data class Tab(val label: String, val icon: ImageVector, val note: String)
