package cn.galnevia.app

/**
 * Invoking this lambda does nothing and returns Unit.
 */
private val OnNewIntentStartedBlock: () -> Unit = {}
