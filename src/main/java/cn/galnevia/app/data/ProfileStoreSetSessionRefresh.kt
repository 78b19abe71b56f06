/*
 * Suspending shortcut that calls ProfileStore.refreshAccountGate, always passing false.
 */
package cn.galnevia.app.data

suspend fun ProfileStore.setSessionRefresh() = ProfileStore.refreshAccountGate(false)
