/*
 * Sends the report with the stored nickname, then shows a success toast; if the request throws, no
 * toast appears.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody

/** 举报别的骑行者,成功后提示已收到。 */
internal suspend fun RallyViewModel.reportUser(userId: String, reason: String) {
    Api.service.reportUser(userId, ReportBody(reason, nickname = ProfileStore.nickname))
    showToast("已收到举报,感谢反馈", kind = ToastKind.SUCCESS)
}
