/*
 * Wraps Compose state holders in named extension properties and starts the detail screen's
 * background jobs. Each launch helper first changes its UI flags in the caller's thread. It then
 * starts a coroutine in the given scope that calls loadDetail, loadRoute or submitCode.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.RouteDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reads the latest value of the detail UI state.
private val MutableState<DetailUi>.detailUi: DetailUi
    get() = value
/**
 * Every Boolean accessor here reads and writes the same value field, so the flag that changes
 * depends only on the state object passed in, not on the property name.
 */
private var MutableState<Boolean>.isSending: Boolean
    get() = value
    set(next) { value = next }
private var MutableState<Boolean>.isDownloading: Boolean
    get() = value
    set(next) { value = next }
private var MutableState<Boolean>.showCodeInput: Boolean
    get() = value
    set(next) { value = next }
private val MutableState<String>.codeInput: String
    get() = value
private var MutableState<Boolean>.showFileBrowser: Boolean
    get() = value
    set(next) { value = next }
private var MutableState<Boolean>.isLoadingRoute: Boolean
    get() = value
    set(next) { value = next }
private val MutableIntState.refreshKey: Int
    get() = intValue
private var MutableState<Boolean>.searching: Boolean
    get() = value
    set(next) { value = next }
private val MutableIntState.selectedIndex: Int
    get() = intValue
private var MutableState<Boolean>.isLoadingDetail: Boolean
    get() = value
    set(next) { value = next }
private val MutableState<RunRequest?>.runRequest: RunRequest?
    get() = value
private var MutableState<Boolean>.keepScreenOn: Boolean
    get() = value
    set(next) { value = next }

// Marks the detail as loading and loads it in the background.
private fun launchDetailLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    detail: RouteDetail,
    ctx: Context,
    hasBle: MutableState<Boolean>,
    runRequest: MutableState<RunRequest?>,
    refreshKey: MutableIntState,
) {
    // The flag is set before the launch, and the same busy holder is then passed into loadDetail.
    busy.isLoadingDetail = true; scope.launch { loadDetail(detail, ctx, hasBle, runRequest, refreshKey, busy) }
}

// Closes the file browser and loads the chosen route in the background.
private fun launchRouteLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    fileBrowser: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    name: String,
    ctx: Context,
    hasBle: MutableState<Boolean>,
) {
    fileBrowser.showFileBrowser = false
    // Both flags change before the coroutine starts, so the browser is already closed and loading
    // is shown even if loadRoute has not yet run.
    busy.isLoadingRoute = true
    scope.launch { loadRoute(name, busy, ctx, hasBle) }
}

// Closes the code input and submits the entered code in the background.
private fun launchCodeSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    codeDialog: MutableState<Boolean>,
    ctx: Context,
    raw: String,
    code: String,
    detail: String,
) {
    // The dialog closes at once, and raw and code go to submitCode unchanged, with no checks here.
    codeDialog.showCodeInput = false
    scope.launch { submitCode(ctx, raw, code, detail) }
}
