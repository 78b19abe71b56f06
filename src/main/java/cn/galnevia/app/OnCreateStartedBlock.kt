package cn.galnevia.app

/**
 * Invoking this lambda does nothing and returns Unit.
 */
private val OnCreateStartedBlock: () -> Unit = {}
