package cn.galnevia.app

/**
 * The return type is inferred from applyOrientation's result.
 */
private suspend fun MainActivity.runOrientationUpdate() = applyOrientation()
