/*
 * Decides whether to prompt the user about background-run limits and opens the best settings
 * screen it can reach for that. shouldAutoPrompt reads a seen flag from shared preferences and
 * otherwise defers to notSetUp. notSetUp combines the brand-matched candidate list from
 * vendorComponents with the battery-optimization check. markSeen sets the flag, so later auto
 * prompts return false. openSettings works through three tiers in order: vendor components, the
 * system battery-optimization request, then the app details page. Each tier launches through
 * tryStart, and the result reports whether any launch went through.
 */
package cn.galnevia.app.ui.common

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 引导用户为本应用放开后台运行限制：跳转到各 OEM 的后台/自启动管理页，
 * 或申请忽略电池优化，最后回落到应用详情页。
 */
object BackgroundRunGuide {

    private const val PREFS = "galnevia"
    /**
     * The same key is read by shouldAutoPrompt and written by markSeen, so both must keep using
     * the same prefs file name.
     */
    private const val KEY_SEEN = "wt_bg_run_guide_seen"

    /**
     * 是否已在电池优化白名单中；取不到 PowerManager 或调用出错时视为否。
     */
    fun ignoringBatteryOptimizations(ctx: Context): Boolean = runCatching {
        val pm = ctx.getSystemService(PowerManager::class.java)
        // Comparing with true turns a null PowerManager into false rather than null.
        pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    }.getOrDefault(false)

    /** 是否尚未完成后台运行设置：存在 OEM 专属入口（其状态无法检测）或未忽略电池优化。 */
    fun notSetUp(ctx: Context): Boolean {
        val hasVendorEntry = vendorComponents(Build.BRAND ?: "", Build.MANUFACTURER ?: "").isNotEmpty()
        val ignoring = ignoringBatteryOptimizations(ctx)
        // Build values do not change at runtime, so on any device with a vendor entry this returns
        // true on every call, even after the whitelist is granted.
        return hasVendorEntry || !ignoring
    }

    /** 未看过引导且尚未设置时自动弹出一次。 */
    fun shouldAutoPrompt(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the flag is set, auto prompting stops for good, whatever the current setup state.
        if (prefs.getBoolean(KEY_SEEN, false)) return false
        return notSetUp(ctx)
    }

    fun markSeen(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).apply()
    }

    /**
     * 按品牌/生产商返回 OEM 后台运行设置 Activity 候选清单（包名 to 类名，已去重）。
     *
     * 调用侧用 Intent.resolveActivity 校验组件是否存在，全部失败时回落到应用详情页。
     */
    fun vendorComponents(brand: String, manufacturer: String): List<Pair<String, String>> {
        // Both fields are joined and matched as substrings, so a hit in either one counts. For
        // example, brand "Redmi" with manufacturer "Xiaomi" gives "redmi xiaomi", which enters the
        // first branch once.
        val b = (brand + " " + manufacturer).lowercase()
        val out = mutableListOf<Pair<String, String>>()

        // 小米 / 红米 / POCO：powerkeeper 隐藏应用配置页、securitycenter 自启动管理
        if (b.contains("xiaomi") || b.contains("redmi") || b.contains("poco")) {
            out += "com.miui.powerkeeper" to "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
            out += "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
        }
        // 华为 / 荣耀：启动管理与受保护应用
        if (b.contains("huawei") || b.contains("honor")) {
            out += "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            out += "com.huawei.systemmanager" to
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
        }
        // OnePlus matches here and again in the ColorOS branch below. The chain-launch page is
        // therefore listed first, ahead of the three ColorOS pages, and openSettings stops at the
        // first one that starts.
        if (b.contains("oneplus")) {
            out += "com.oneplus.security" to
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
        }
        // OPPO / Realme / OnePlus：ColorOS 自启动管理
        if (b.contains("oppo") || b.contains("realme") || b.contains("oneplus")) {
            out += "com.coloros.safecenter" to
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            out += "com.coloros.safecenter" to
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            out += "com.oppo.safe" to
                "com.oppo.safe.permission.startup.StartupAppListActivity"
        }
        // vivo / iQOO：白名单与后台自启动管理
        if (b.contains("vivo") || b.contains("iqoo")) {
            out += "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            out += "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            out += "com.iqoo.secure" to
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
        }
        // 三星：电池相关页面
        if (b.contains("samsung")) {
            out += "com.samsung.android.lool" to
                "com.samsung.android.sm.ui.battery.BatteryActivity"
            out += "com.samsung.android.lool" to
                "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity"
            out += "com.samsung.android.lool" to
                "com.samsung.android.sm.battery.ui.BatteryActivity"
        }

        // distinct keeps the first occurrence of each pair in its original position, so list order
        // remains the priority order used by openSettings.
        return out.distinct()
    }

    /**
     * 尝试跳到厂商专属后台管理页；全部失败时，在有权限且未加白名单时申请忽略电池优化，
     * 再不行则打开本应用的应用详情页。
     *
     * - powerkeeper 路径带上 `package_name` / `package_label` extra，用于定位到本应用。
     * - 仅当已获 `REQUEST_IGNORE_BATTERY_OPTIMIZATIONS` 权限时才发起电池优化请求。
     */
    fun openSettings(act: Activity): Boolean {
        val pm = act.packageManager
        // If loading the label throws, a fixed label is used, which only matters for the
        // powerkeeper extra below.
        val label = runCatching { act.applicationInfo.loadLabel(pm).toString() }.getOrDefault("野径")
        var finalResult = false
        // ① OEM 列表依序尝试
        for ((pkg, cls) in vendorComponents(Build.BRAND ?: "", Build.MANUFACTURER ?: "")) {
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            // Only the powerkeeper page receives these extras, so it can focus on this app.
            if (pkg == "com.miui.powerkeeper") {
                intent.putExtra("package_name", act.packageName)
                intent.putExtra("package_label", label)
            }
            if (tryStart(pm, act, intent)) { finalResult = true; break }
            // OnePlus 组件启动失败时再试通用 action
            if (pkg == "com.oneplus.security") {
                // The generic action is tried only after the OnePlus component fails, before the
                // loop moves on to the ColorOS candidates.
                if (tryStart(pm, act, Intent("com.android.settings.action.BACKGROUND_OPTIMIZE"))) {
                    finalResult = true; break
                }
            }
        }
        // ② 系统忽略电池优化弹窗（仅在已获权限且尚未加入白名单时）
        if (!finalResult) {
            // If the app is already whitelisted, or the permission is missing, this tier is
            // skipped and the app details page is opened instead.
            if (act.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                == PackageManager.PERMISSION_GRANTED && !ignoringBatteryOptimizations(act)
            ) {
                if (tryStart(pm, act, Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${act.packageName}")))) finalResult = true
            }
        }
        // ③ 回落到应用详情页；解析不到时仍直接尝试启动一次
        if (!finalResult) {
            val app = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", act.packageName, null))
            // The second call runs only when the first fails. It skips resolveActivity, so a null
            // lookup still gets one real startActivity attempt, and any exception from it becomes
            // false.
            if (tryStart(pm, act, app) || tryStart(pm, act, app, checkResolvable = false))
                finalResult = true
        }
        return finalResult
    }

    /** 包了 resolveActivity + startActivity，启动时抛出的任何异常都会被吞掉并返回 false。 */
    private fun tryStart(
        pm: PackageManager,
        act: Activity,
        intent: Intent,
        checkResolvable: Boolean = true,
    ): Boolean {
        // With checkResolvable false, the lookup is skipped and the result depends only on whether
        // startActivity throws.
        if (checkResolvable && intent.resolveActivity(pm) == null) return false
        // True means the screen was launched, not that the user changed any setting.
        return runCatching { act.startActivity(intent); true }.getOrDefault(false)
    }
}
