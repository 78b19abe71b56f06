package cn.galnevia.app

import cn.galnevia.app.data.ReferralStore

/** 渠道安装上报（按需）。 */
private suspend fun reportReferralInstallIfNeeded() = ReferralStore.reportInstallIfNeeded()
