/*
 * Runs each sample model string, then this device's Build.MODEL, through
 * HttpServiceFactory.normalizeDeviceModel and shows whether OkHttp accepts the result as the
 * X-WT-Model header value. The samples are checked by building a request that is never sent. The
 * live value is also shown with HttpServiceFactory's trace and verdict strings. A null from
 * normalization means the header is left out.
 */
package cn.galnevia.app.ui.me

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors
import okhttp3.Request

// 出站设备头自证：样本型号与本机 Build.MODEL 归一后，能否被 OkHttp 作为 X-WT-Model 头接受。

private val SAMPLES = listOf(
  "Xiaomi 23127PN0CC",        // 正常 ASCII
  "HONOR 荣耀 X50",           // 混中文
  "红米手机",                  // 纯中文
  "A".repeat(48),             // 超长型号
)

@Composable
fun DeviceHeadersHarness() {
  Column(modifier = Modifier.fillMaxSize().background(AppColors.bg)) {
    ScreenHeader("出站设备头自证", {})
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      WtCard(padding = 16) {
        Column {
          Text("样本矩阵：归一结果 vs OkHttp 接受性", color = AppColors.sub, fontSize = 11.sp)
          // Each sample becomes one monospace line showing the raw input, its length, the
          // normalized value and OkHttp's verdict.
          SAMPLES.forEach { s ->
            val norm = HttpServiceFactory.normalizeDeviceModel(s)
            val okv = okhttpVerdict(norm)
            // Non-breaking spaces are shown as ␣ so they stay visible. len counts raw characters,
            // so "红米手机" gives len=4.
            Text("in=[${s.replace('\u00a0','␣')}] len=${s.length} -> norm=[$norm] | $okv", color = AppColors.ink, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 4.dp))
          }
        }
      }
      WtCard(padding = 16) {
        // Computed once and shared by all four rows below.
        val live = HttpServiceFactory.normalizeDeviceModel(Build.MODEL)
        Column {
          Text("本机真实 Build.MODEL 归一结果（注入 X-WT-Model 所用）", color = AppColors.sub, fontSize = 11.sp)
          // A null result prints len=0 and (drop).
          Row2("normalizeDeviceModel(raw)", "len=${live?.length ?: 0} -> [${live ?: "(drop)"}]")
          Row2("inject into X-WT-Model", if (live != null) "将正常注入（已净化）" else "skip（清洗后空则不注入）")
          // The trace spans several lines, so newlines become " | " to fit one row.
          Row2("realTrace (ROLE/TRCE/RSLT)", HttpServiceFactory.buildTrace(live, HttpServiceFactory.WtRole.MAIN).replace("\n", " | "))
          Row2("realVerdict", HttpServiceFactory.headersVerdict(live))
        }
      }
    }
  }
}

// 只构建请求、不发送：看 OkHttp 是否接受该值作为头
private fun okhttpVerdict(model: String?): String {
  return if (model == null) "(不发这条头)"
  else try {
    // Request.Builder.header checks the value and throws on characters it refuses, so a successful
    // build() counts as accepted. Nothing is sent.
    Request.Builder().url("https://api.service.example/").header("X-WT-Model", model).build()
    "OkHttp 接受"
  } catch (e: Throwable) {
    "OkHttp 抛 ${e.javaClass.simpleName}"
  }
}

@Composable
private fun Row2(label: String, value: String) {
  Column(modifier = Modifier.padding(top = 6.dp)) {
    Text(label, color = AppColors.sub, fontSize = 11.sp)
    Text(value, color = AppColors.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
  }
}
