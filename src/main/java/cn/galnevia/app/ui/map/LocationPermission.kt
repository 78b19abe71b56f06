/*
 * Keeps location-permission bookkeeping in private SharedPreferences: whether the system prompt
 * was ever shown, and whether the last result was a permanent denial. Callers read locPermAsked,
 * then call markLocPermAsked, and call recordLocPermResult after the prompt returns.
 * locPermBlocked combines the stored flag with a live permission check, so a grant made in system
 * settings reads as not blocked without any write.
 */
package cn.galnevia.app.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.galnevia.app.ui.common.findActivity
import cn.galnevia.app.ui.theme.AppColors

/** 申请定位时一并请求的权限：精确 + 大致。 */
val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * All three values share one preferences file, so changing a key name makes the earlier stored
 * answers invisible.
 */
private const val PREFS = "galnevia"
private const val KEY_ASKED = "wt_loc_perm_asked"
private const val KEY_BLOCKED = "wt_loc_perm_blocked"

/** 精确或大致定位任一已授予。 */
fun hasLocationPermission(ctx: Context): Boolean = LOCATION_PERMISSIONS.any {
    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
}

/** 是否请求过定位权限（弹过系统框）。 */
fun locPermAsked(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)

fun markLocPermAsked(ctx: Context) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ASKED, true).apply()
}

/**
 * 记下系统弹框的结果；返回是否已被永久拒绝（未授予且系统不再给说明），
 * 调用方据此决定是否引导去设置。
 */
fun recordLocPermResult(ctx: Context, granted: Boolean): Boolean {
    // Without an Activity, rationale counts as false; only the fine-location permission is
    // consulted.
    val rationale = ctx.findActivity()?.let {
        ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.ACCESS_FINE_LOCATION)
    } ?: false
    // LocPermPolicy turns the grant and rationale into the blocked flag, which is stored and
    // returned.
    val blocked = LocPermPolicy.blockedAfterResult(granted, rationale)
    // apply() writes in the background; the returned value does not wait for the write.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_BLOCKED, blocked).apply()
    return blocked
}

/** 定位权限已被永久拒绝：只能去系统设置打开。 */
fun locPermBlocked(ctx: Context): Boolean =
    !hasLocationPermission(ctx) &&
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BLOCKED, false)

/** 定位用途说明弹窗：正文为 [LocationUsageCopy.BODY]，确认键文字由 [confirmText] 给出。 */
@Composable
fun LocationRationaleDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "去开启",
) {
    // Both dismissing the dialog and tapping 暂不 call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("使用你的位置") },
        text = { Text(LocationUsageCopy.BODY, color = AppColors.sub) },
        confirmButton = { TextButton(onClick = onConfirm, content = ConfirmLabelText(confirmText)) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("暂不", color = AppColors.sub) } },
        containerColor = AppColors.card,
    )
}
