package cn.galnevia.app

import cn.galnevia.app.data.ProfileStore

/** 账号门禁：非强制刷新。 */
internal suspend fun refreshAccountGateIfStale() =
    ProfileStore.refreshAccountGate(false)
