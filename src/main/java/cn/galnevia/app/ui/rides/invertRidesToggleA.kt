package cn.galnevia.app.ui.rides

// Negates a flag for use as a suspend flow operator.
internal suspend fun invertRidesToggleA(v: Boolean) = !v
