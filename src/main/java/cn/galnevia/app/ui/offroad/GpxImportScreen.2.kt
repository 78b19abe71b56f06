/*
 * Lets the user pick a GPX file from a document provider, parses it off the main thread and, once
 * the user confirms, saves the result locally and hands its id to onDraft. Three remembered states
 * drive the UI: phase (idle, loading or failed), parsed (the last successful result) and saving. A
 * pick starts loadImportedGpx in the screen's coroutine scope, which writes phase and parsed back,
 * while the composable only reads them to decide what to show. The confirm card appears only while
 * parsed holds a value.
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.WtStackTransition
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GpxImportScreen(
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onDraft: (String) -> Unit,
    api: OffroadApi,
) {
    val ctx = LocalContext.current
    // Idle is both the starting state and the state after a successful parse; success is signalled
    // by parsed, not by phase.
    val phase = remember { mutableStateOf<GpxImportPhase>(GpxImportPhase.Idle) }
    val parsed = remember { mutableStateOf<OffroadImport?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Remembered so the launcher callback calls one stable lambda; each pick launches a new
    // coroutine in the screen's scope, which is cancelled when the screen leaves composition.
    val load: (Uri) -> Unit = remember { { u -> scope.launch { loadImportedGpx(ctx, u, phase, parsed) } } }
    // OpenDocument hands back null when the user cancels the picker, in which case nothing
    // changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) load(uri)
    }

    Column(
        Modifier.fillMaxSize().background(AppColors.bg_0d7),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("导入GPX路线", onBack = onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.adaptedDp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Read once per recomposition so the button's enabled flag and the status line below
            // agree on the same phase.
            val ph = phase.value
            GlassCard {
                Column(Modifier.padding(vertical = 4.adaptedDp)) {
                    SectionLabel("选择 GPX 文件")
                    Text(
                        "从外部地图应用导出的 .gpx 轨迹文件（可含 wpt 路点互导的航点）。",
                        color = AppColors.sub_0dd, fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.padding(bottom = 10.adaptedDp),
                    )
                    Text(
                        "选择 .gpx 文件",
                        color = Color(0xFF0A0A0A), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
                        modifier = Modifier.fillMaxWidth().clip(PillShape).background(AppColors.accent_f3)
                            .clickable(enabled = ph !is GpxImportPhase.Loading) { pick.launch(arrayOf("*/*")) }
                            .padding(14.adaptedDp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                    // Idle shows nothing extra here; a successful result is shown by the separate
                    // card below.
                    when (ph) {
                        GpxImportPhase.Loading -> Text("解析中…", color = AppColors.sub_0dd, fontSize = 12.sp, modifier = Modifier.padding(top = 10.adaptedDp))
                        is GpxImportPhase.Failed -> Text(ph.error.message, color = AppColors.accent_e15, fontSize = 12.sp, modifier = Modifier.padding(top = 10.adaptedDp))
                        else -> {}
                    }
                }
            }
            Text(
                "导入后路线临时存于本地（不上传）；在编辑页可添加标注，之后也能在「导入」或草稿箱里再次进入继续编辑。",
                color = AppColors.dim_0ff, fontSize = 11.sp, modifier = Modifier.padding(top = 8.adaptedDp),
            )
            // Cleared at the start of every load, so picking a new file hides the previous result
            // until the new parse succeeds.
            parsed.value?.let { oi ->
                GlassCard {
                    Column(Modifier.padding(vertical = 4.adaptedDp)) {
                        Text(
                            oi.title.ifBlank { "导入的路线" },
                            color = AppColors.fg_0c8, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                        )
                        Text("解析完成 · ${oi.pts} 个轨迹点", color = AppColors.sub_0dd, fontSize = 11.sp, modifier = Modifier.padding(top = 2.adaptedDp, bottom = 10.adaptedDp))
                        Text(
                            if (saving.value) "保存中…" else "确定 · 进入编辑",
                            color = Color(0xFF0A0A0A), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
                            modifier = Modifier.fillMaxWidth().clip(PillShape).background(AppColors.accent_f3)
                                .clickable(enabled = !saving.value) {
                                    saving.value = true
                                    // The store returns the id under which the import was kept,
                                    // and that id is what onDraft receives to open the editor.
                                    val id = OffroadImportStore.of(ctx).upsert(oi)
                                    saving.value = false
                                    onDraft(id)
                                }
                                .padding(vertical = 12.adaptedDp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/** 读取 GPX → IO 解析；出错时给出提示。 */
private suspend fun loadImportedGpx(
    ctx: Context,
    uri: Uri,
    phase: MutableState<GpxImportPhase>,
    parsed: MutableState<OffroadImport?>,
) {
    // Loading is set first so the pick button is disabled before any IO starts, then the old
    // result is dropped so a failed retry does not leave stale data on screen.
    phase.value = GpxImportPhase.Loading
    parsed.value = null
    // The read and the parsing below both run on IO. A null stream
    // is turned into an exception so it shares the error path.
    val text = try {
        withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } }
            ?: throw Exception("无法读取文件，请换一个 .gpx（可由地图应用导出）")
    } catch (e: Exception) {
        // A file that cannot be read is reported like one that is not GPX.
        phase.value = GpxImportPhase.Failed(GpxImportError.NOT_GPX)
        // Returning here skips the parse step; phase stays Failed and parsed stays null.
        return
    }
    try {
        val built = withContext(Dispatchers.IO) {
            // The id is "local-" followed by the current epoch milliseconds, so each parse gets a
            // fresh local id.
            GpxParser.toOffroadImport(text, "local-" + System.currentTimeMillis())
        }
        parsed.value = built
        // Going back to Idle re-enables the pick button and removes the loading text, while parsed
        // now shows the confirm card.
        phase.value = GpxImportPhase.Idle
    } catch (e: GpxParseException) {
        // Parser errors and any other exception both end as NOT_GPX.
        phase.value = GpxImportPhase.Failed(GpxImportError.NOT_GPX)
    } catch (e: Exception) {
        phase.value = GpxImportPhase.Failed(GpxImportError.NOT_GPX)
    }
}
