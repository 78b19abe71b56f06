/*
 * Suspending extension returning whatever ProfileStore.runUseWeChatAvatar returns, adding no
 * logic.
 */
package cn.galnevia.app.data

suspend fun ProfileStore.useWeChatAvatar() = ProfileStore.runUseWeChatAvatar()
