package cn.galnevia.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so usable only in this file; equality compares label, icon and note.
 */
private data class Tab(val label: String, val icon: ImageVector, val note: String)
