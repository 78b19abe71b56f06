/*
 * Suspending extension that forwards, without arguments, to ProfileStore.runUseCloudAvatar.
 */
package cn.galnevia.app.data

suspend fun ProfileStore.useCloudAvatar() = ProfileStore.runUseCloudAvatar()
