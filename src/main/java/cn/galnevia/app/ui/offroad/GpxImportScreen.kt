/*
 * Lets a user pick or receive a GPX file, parses it in a coroutine, and then runs the parsed
 * import through a small stack of pages. GpxImportScreen keeps the import phase and the parsed
 * import in Compose state. onFileChosen sets the phase to Loading, calls GpxImporter.load, and
 * then moves the phase to Ready or Failed. Once the phase is Ready and a result exists, the screen
 * hands over to OffroadFlow. OffroadImportDetailScreen feeds the same flow from a stored import
 * found by id. OffroadFlow pushes the Entries or Publish page from Main and pops them on back.
 */
package cn.galnevia.app.ui.offroad

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import android.content.Context
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtStackTransition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Screen entry point: keeps the import phase and chosen import, starts the document
// picker, and shows the header with the empty, progress or failure state, or hands
// over to the import flow.
@Composable
fun GpxImportScreen(
  uri: Uri?,
  onClose: () -> Unit,
  onNeedLogin: () -> Unit,
  api: OffroadApi = OffroadHttp,
  onImported: ((OffroadEntry) -> Unit)? = null,
  initialPhase: GpxImportPhase = GpxImportPhase.Idle,
  initialImport: OffroadImport? = null,
  loggedIn: Boolean = true,
) {
  val context = LocalContext.current
  // This scope belongs to the composition, so a load still running is cancelled when the screen
  // leaves.
  val scope = rememberCoroutineScope()

  // 导入阶段和解析结果握在状态里,发布流程直接接上
  val phase = remember { mutableStateOf(initialPhase) }
  // Both onFileChosen and OffroadFlow's onImportedChange write here, so edits made in the flow
  // replace the parsed import.
  val oi = remember { mutableStateOf(initialImport) }

  // The picker result and an incoming uri both go through this one path, so they set the same
  // phase and result.
  fun onChosen(u: Uri) { onFileChosen(scope, context, phase, oi, u) }

  // 与导入阶段和解析结果一同保存;页面重建后三者一起回到初始值,传入的文件会重新解析
  val started = remember { mutableStateOf(initialPhase != GpxImportPhase.Idle || initialImport != null) }

  // SAF 文档选择器,不按 mime type 过滤
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
    if (picked != null) onChosen(picked)
  }

  // 打开文档选择器;启动失败时不崩
  fun openPicker() { runCatching { launcher.launch(arrayOf("*/*")) } }

  // 外部直接带入文件时,进来就解析,不经过选择器
  LaunchedEffect(Unit) {
    // started is kept alongside phase and oi, so after recreation all three reset together and the
    // incoming uri is parsed again.
    if (!started.value && uri != null) { started.value = true; onChosen(uri) }
  }

  // 解析完成后交给 OffroadFlow 走发布流程
  val parsed = oi.value
  // Both checks are needed. For example, with initialPhase Ready and initialImport null, this
  // falls through to the column, where Ready shows an empty body under the header.
  if (phase.value == GpxImportPhase.Ready && parsed != null) {
    OffroadFlow(
      initialImport = parsed, onImportedChange = { oi.value = it },
      flowTitle = "导入 GPX",
      onClose = onClose, onCancel = onClose, onNeedLogin = onNeedLogin,
      api = api, onImported = onImported, loggedIn = loggedIn,
    )
    // Returning here means the header column below is never composed alongside the flow.
    return
  }

  Column(Modifier.fillMaxSize().background(AppColors.bg)) {
    ScreenHeader("导入 GPX", onClose)
    // weight(1f) gives the state content all the height left under the header.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
      when (val ph = phase.value) {
        GpxImportPhase.Idle -> EmptyState(
          WtEmptyArt.TRACK,
          "选择一个 GPX 文件",
          "两步路、六只脚等 App 导出的 .gpx 都可以\n"
            + "文件列表里没有取消键,侧滑或按返回键就能回来",
          actionLabel = "选择文件",
          onAction = ::openPicker,
        )
        GpxImportPhase.Loading -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
          CircularProgressIndicator(color = AppColors.brand)
          Spacer(Modifier.size(12.dp))
          Text("正在读取轨迹…", color = AppColors.sub, style = WtType.body)
        }
        is GpxImportPhase.Failed -> EmptyState(
          WtEmptyArt.TRACK, ph.error.title, ph.error.detail,
          actionLabel = "换一个文件", onAction = ::openPicker,
        )
        GpxImportPhase.Ready -> Unit  // 有解析结果时已在上面交给发布流程,这里不显示内容
      }
    }
  }
}

/** 读取并解析选中的 GPX：成功进入 Ready 并交出结果，失败进入 Failed。 */
private fun onFileChosen(
  scope: CoroutineScope,
  context: Context,
  phase: MutableState<GpxImportPhase>,
  oi: MutableState<OffroadImport?>,
  uri: Uri,
) {
  // Loading is set synchronously, before the coroutine starts, so the spinner shows on the next
  // frame.
  phase.value = GpxImportPhase.Loading
  scope.launch {
    // On Ok the result is stored before the phase flips to Ready, so the Ready check above sees a
    // non-null import.
    when (val r = GpxImporter.load(context, uri)) {
      is ImportResult.Ok -> { oi.value = r.value; phase.value = GpxImportPhase.Ready }
      is ImportResult.Fail -> phase.value = GpxImportPhase.Failed(r.error)
    }
  }
}

/**
 * Opens a stored import by id. If the store returns null for that id, it shows a "deleted" notice.
 * Otherwise it runs the same flow as a fresh GPX import, but without the loggedIn flag.
 */
@Composable
fun OffroadImportDetailScreen(
    importId: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    api: OffroadApi = OffroadHttp,
    onOpen: ((OffroadEntry) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // 每次进入都读最新副本
    val state = remember(importId) { mutableStateOf(OffroadImportStore.of(ctx).load(importId)) }
    // The return inside run exits the composable after drawing the empty state, so OffroadFlow is
    // skipped.
    val oi = state.value ?: run {
        Column(Modifier.fillMaxSize().background(AppColors.bg)) {
            ScreenHeader("导入的路线", onBack)
            Box(Modifier.weight(1f)) {
                EmptyState(WtEmptyArt.TRACK, "这条导入的路线已删除")
            }
        }
        return
    }
    OffroadFlow(
        initialImport = oi,
        onImportedChange = { state.value = it },
        flowTitle = "导入的路线",
        onClose = onBack,
        onCancel = onBack,
        onNeedLogin = onNeedLogin,
        api = api,
        onImported = onOpen,
    )
}

/** 页面栈；返回键逐级出栈。 */
@Composable
private fun OffroadFlow(
    initialImport: OffroadImport,
    onImportedChange: (OffroadImport) -> Unit,
    flowTitle: String,
    onClose: () -> Unit,
    onCancel: () -> Unit,
    onNeedLogin: () -> Unit,
    api: OffroadApi,
    onImported: ((OffroadEntry) -> Unit)?,
    loggedIn: Boolean = true,
) {
    // This is not remembered, so each recomposition hands the caller's latest import to every
    // page.
    val oi = initialImport
    val stack = remember { mutableStateOf(listOf<FlowPage>(FlowPage.Main)) }
    val push = { p: FlowPage -> stack.value = stack.value + p }
    // pop never drops the last entry, so Main always stays at the bottom of the stack.
    val pop = remember { { if (stack.value.size > 1) stack.value = stack.value.dropLast(1) } }

    // Back is intercepted only above Main. On Main it falls through to whatever outer handler
    // exists.
    WtBackHandler(enabled = stack.value.size > 1, onBack = pop)
    WtStackTransition(stack.value.last(), stack.value.size) { page ->
        when (page) {
            // Main is the import page; its bottom bar opens the publish page or the entries list.
            FlowPage.Main -> OffroadImportPage(
                oi, onImportedChange, flowTitle, onCancel, onDeleted = onClose,
                onAfterSave = { push(FlowPage.Entries) }, onOpenRoute = { push(FlowPage.Publish) },
                onNeedLogin = onNeedLogin, api = api, asksLogin = loggedIn,
            )
            // Lists the local entries tied to this import's id.
            FlowPage.Entries -> OffroadEntriesScreen(
                OffroadEntriesSource.Local(oi.id), onBack = pop, onNeedLogin = onNeedLogin, api = api, onNavigate = onImported,
            )
            // A publish result keeps the old surface when r.surface is null. For example, a result
            // with surface null and routeId R yields a copy with the same surface and
            // publishedRouteId R.
            FlowPage.Publish -> OffroadPublishPage(
                oi, { r -> onImportedChange(oi.copy(surface = r.surface ?: oi.surface, publishedRouteId = r.routeId)) },
                onBack = pop, onNeedLogin = onNeedLogin, api = api,
            )
        }
    }
}

