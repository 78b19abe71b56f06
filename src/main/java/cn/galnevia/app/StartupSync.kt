/*
 * Runs the startup refreshes strictly one after another, each awaited before the next begins.
 */
package cn.galnevia.app

import cn.galnevia.app.data.AppUpdater
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.VehicleCatalog
import cn.galnevia.app.ui.rally.RallyResumePrompt

/** 同步链：配置 → 通知更新器 → 账号门禁 → 车型目录 → 关灯发件箱 → 续车提示。 */

internal suspend fun MainActivity.startupSync() {
    RemoteConfig.refresh()
    // Runs even when the refresh above fails, because its Boolean result is discarded here.
    AppUpdater.onConfigReady(this)
    refreshAccountGateIfStale()
    // 车型目录
    VehicleCatalog.refresh()
    // 清空关灯发件箱中未送达的记录
    RallyShareOffOutbox.flush()
    // 续车提示：按需检查
    RallyResumePrompt.checkIfNeeded()
}
