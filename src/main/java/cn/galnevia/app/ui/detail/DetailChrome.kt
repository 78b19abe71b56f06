package cn.galnevia.app.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Shared open counter for the detail sheet chrome. */
object DetailChrome { var open by mutableIntStateOf(0) }
