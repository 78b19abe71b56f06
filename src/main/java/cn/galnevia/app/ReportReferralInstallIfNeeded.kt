package cn.galnevia.app

import cn.galnevia.app.data.ReferralStore

/** 渠道安装上报（按需）。 */
internal suspend fun reportReferralInstallIfNeeded() = ReferralStore.reportInstallIfNeeded()
