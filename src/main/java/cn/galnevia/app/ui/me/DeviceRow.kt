package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.SessionInfo
import cn.galnevia.app.ui.theme.AppColors

/**
 * 登录设备列表的一行:设备名、平台与版本、最近使用时间;本机标「本机」,
 * [singleOnline] 时正在使用的那台标「使用中」。
 */
@Composable
internal fun DeviceRow(info: SessionInfo, singleOnline: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            Icon(
                if (info.platform.equals("ios", ignoreCase = true)) Icons.Filled.PhoneIphone else Icons.Filled.PhoneAndroid,
                null, Modifier.size(20.dp), tint = AppColors.sub,
            )
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(info.label.ifBlank { info.platform.ifBlank { "未知设备" } }, color = AppColors.ink, fontSize = 15.sp)
            val detail = listOfNotNull(
                info.platform.ifBlank { null },
                info.appVersion.ifBlank { null }?.let { "v$it" },
                (info.lastSeenAt ?: info.createdAt).ifBlank { null }?.let { "最近 ${Fmt.dateTime(it)}" },
            ).joinToString(" · ")
            if (detail.isNotEmpty()) Text(detail, color = AppColors.sub, fontSize = 11.sp)
        }
        when {
            info.current -> Text("本机", color = AppColors.brand, fontSize = 12.sp)
            singleOnline && info.active -> Text("使用中", color = AppColors.warnDeep, fontSize = 12.sp)
        }
    }
}
