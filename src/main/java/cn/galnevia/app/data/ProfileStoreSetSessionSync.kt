/*
 * Runs RiderStats.sync and returns its result; the ProfileStore receiver goes unused.
 */
package cn.galnevia.app.data

suspend fun ProfileStore.setSessionSync() = RiderStats.sync()
