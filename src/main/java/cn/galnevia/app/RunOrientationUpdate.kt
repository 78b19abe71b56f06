/*
 * Suspending wrapper that forwards directly to the activity's applyOrientation.
 */
package cn.galnevia.app

internal suspend fun MainActivity.runOrientationUpdate() = applyOrientation()
