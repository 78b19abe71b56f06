package cn.galnevia.app.ui.onboarding

import kotlin.text.substringAfterLast

/**
 * 首启评估页中展示的两份文档（隐私政策、用户协议）。
 *
 * 文档页面随安装包放在 assets 下，通过 `file:///android_asset/...` 加载；
 * 线上版本使用与 [asset] 末段相同的文件名。
 */
enum class PolicyDoc(val title: String, val asset: String) {
    PRIVACY("隐私政策", "policy/privacy.html"),
    AGREEMENT("用户协议", "policy/terms.html");

    val assetUrl: String get() = "file:///android_asset/$asset"
    /**
     * 线上地址：站点根路径 + [asset] 文件名（末段）。
     */
    val webUrl: String get() = "https://app-policies.example/${asset.substringAfterLast('/')}"
}
