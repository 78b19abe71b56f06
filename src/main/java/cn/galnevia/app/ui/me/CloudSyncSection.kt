package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.CloudSync
import cn.galnevia.app.ui.theme.AppColors

/** 云端同步页的一段:小标题、开关行与说明。 */
@Composable
internal fun Section(label: String, explanation: String, content: @Composable () -> Unit) {
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(label, color = AppColors.sub, fontSize = 12.sp)
        content()
        Text(explanation, color = AppColors.sub, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/** 顶部浮层里的一句同步提示。 */
@Composable
internal fun CloudSyncNoticeText(msg: String) {
    Text(msg, color = AppColors.card, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
}

/** 同意后开启骑行记录与路线同步;失败时给出页内提示。 */
internal suspend fun consentRideSync(setError: (String) -> Unit, clearError: () -> Unit) {
    clearError()
    when (CloudSync.enable()) {
        CloudSync.EnableResult.Ok -> Unit
        CloudSync.EnableResult.NeedsUpdate -> setError(CloudSyncCopy.NEEDS_UPDATE)
        CloudSync.EnableResult.Unavailable -> setError(CloudSyncCopy.UNAVAILABLE)
        CloudSync.EnableResult.Failed -> setError(CloudSyncCopy.ENABLE_FAILED)
    }
}
