package cn.galnevia.app.data

/**
 * The network half of a rename, run through [PhoneGate.guarded]; returns the nickname the
 * server stored.
 */
internal suspend fun renameRequest(name: String): String =
    Api.service.updateProfile(RenameBody(name)).user.nickname
