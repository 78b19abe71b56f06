package cn.galnevia.app

import cn.galnevia.app.data.ProfileStore

/** 账号门禁：强制刷新。 */
internal suspend fun refreshAccountGateAgreed() = ProfileStore.refreshAccountGate(true)
