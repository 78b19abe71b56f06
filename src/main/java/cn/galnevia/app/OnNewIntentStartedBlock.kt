/*
 * Holds an empty callback; calling it has no effect.
 */
package cn.galnevia.app

internal val OnNewIntentStartedBlock: () -> Unit = {}
