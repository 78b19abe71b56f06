/*
 * Renders two full-screen blocking screens that share one centered column layout and differ in
 * text and button action. UpdateRequiredScreen chooses its message, button label and click path
 * from DistChannel.isXiaomi. On that channel it tries the market deep link and then the web URL
 * through launchUrl. On other channels it first tries AppUpdater.openForced on the hosting
 * activity, then falls back to a view intent for storeUrl. TamperBlockScreen always opens the
 * fixed download page, and every launch is wrapped in runCatching so a missing handler leaves the
 * screen unchanged.
 */
package cn.galnevia.app.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AppUpdater
import cn.galnevia.app.data.DistChannel
import cn.galnevia.app.ui.theme.AppColors

/**
 * 强制更新拦截屏（渠道感知）。
 * - 小米渠道：提示去小米应用商店更新，商店 deep-link 打不开时用网页兜底。
 * - 其他渠道：先尝试应用内强制更新，不行再打开 storeUrl（为空时用官网下载页）。
 */
@Composable
fun UpdateRequiredScreen(storeUrl: String) {
    val ctx = LocalContext.current
    // The flag is read once per composition, so the message, the label and the click branch always
    // agree with each other.
    val xiaomi = DistChannel.isXiaomi
    Column(Modifier.fillMaxSize().background(AppColors.bg).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.SystemUpdate, null, tint = AppColors.brand, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(18.dp))
        Text("需要更新野径", color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(if (xiaomi) {
            "当前版本 0.4.90(137)已停止服务。请到小米应用商店更新到最新版本,即可继续使用路线、导航与约伴。"
        } else {
            "当前版本 0.4.90(137)已停止服务。更新到最新版本后即可继续使用路线、导航与约伴。"
        },
            color = AppColors.sub, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        Spacer(Modifier.height(26.dp))
        WildPrimaryButton(if (xiaomi) "去小米应用商店" else "去更新", onClick = {
            if (xiaomi) {
                openXiaomiStore(ctx)
            } else {
                // openForced needs an Activity; if ctx doesn't resolve to one, or openForced
                // returns false, the click falls through to the view intent below.
                val activity = ctx.findActivity()
                if (activity != null && AppUpdater.openForced(activity)) return@WildPrimaryButton
                // ifBlank sends an empty or whitespace-only storeUrl to the download page.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(storeUrl.ifBlank { "https://app-site.example/dl/" })).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        })
    }
    // Composed outside the Column, and only when DistChannel.selfUpdate is true.
    if (DistChannel.selfUpdate) AppUpdateSheet()
}

/**
 * 非官方安装包拦截屏：引导去官网重新下载官方版本。
 */
@Composable
fun TamperBlockScreen() {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(AppColors.bg).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.SystemUpdate, null, tint = AppColors.brand, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(18.dp))
        Text("请安装官方版本", color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("这个安装包不是野径官方版本。请卸载后从官网重新下载安装。",
            color = AppColors.sub, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        Spacer(Modifier.height(26.dp))
        WildPrimaryButton("去官网下载", onClick = {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app-site.example/dl/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        })
    }
}

/**
 * Returns true only when startActivity did not throw, so having no app to handle the URI counts as
 * false.
 */
private fun launchUrl(ctx: Context, url: String): Boolean =
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

private fun openXiaomiStore(ctx: Context) {
    // The web URL is tried only when the market launch fails; a successful first launch ends the
    // call.
    if (!launchUrl(ctx, DistChannel.xiaomiMarketUri())) launchUrl(ctx, DistChannel.xiaomiWebUrl())
}
