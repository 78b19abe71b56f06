package cn.galnevia.app.ui.rally

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 顶部 banner 单条数据。
 */
data class RallyBanner(
    val id: String,
    val icon: ImageVector,
    val tint: Color,
    val text: String,
    val actionTitle: String? = null,
    val onAction: (() -> Unit)? = null,
    /** 强调状态。 */
    val elevated: Boolean = false,
    /** 可以手动关掉。 */
    val dismissible: Boolean = false,
    /** 主操作。 */
    val primaryAction: Boolean = false,
) {
    /**
     * 仅 help / toast 两类 banner 视为紧急。
     */
    val isUrgent: Boolean get() = id == "help" || id == "toast"
}
