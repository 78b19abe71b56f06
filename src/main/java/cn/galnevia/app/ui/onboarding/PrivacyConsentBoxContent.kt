/*
 * Shows a privacy consent dialog that the user cannot dismiss, with its title, subtitle and icon
 * chosen by whether the policy was updated. It lays out either a landscape card or a portrait
 * card. The class holds the flags, policy state and callbacks passed in at construction. invoke
 * must run as BoxWithConstraints content so the available size is known. One body lambda wraps
 * PrivacyConsentBody, so both layouts show the same scrolling policy content.
 */
package cn.galnevia.app.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.theme.AppColors

/**
 * policyState and showDeclineState belong to the caller and are passed down unchanged, so any
 * writes made through them below reach the caller's state.
 */
internal class PrivacyConsentBoxContent(
    private val isUpdate: Boolean,
    private val previouslyAgreedRev: Int?,
    private val policyState: MutableState<PolicyDoc?>,
    private val onAgree: () -> Unit,
    private val showDeclineState: MutableState<Boolean>
) {
    // 作为 BoxWithConstraints 的内容：先取得实际可用宽高，再弹出对话框
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
    // The box constraints are read here, outside the Dialog window. For example, a maxWidth of
    // 800.dp gives a landscape card width of 720.dp.
    val screenWidth = scope.maxWidth
    val screenHeight = scope.maxHeight
    // This orientation flag is read once per composition and picks the branch below.
    val landscape = isLandscape()

    val title = if (isUpdate) "隐私政策已更新" else "欢迎使用野径"
    // The subtitle text is fixed for each case and does not depend on previouslyAgreedRev or on
    // the loaded policy.
    val subtitle = if (isUpdate) "版本 v2.7 · 继续使用前请了解本次更新" else "摩旅导航 · 路线复刻社区"
    val headerIcon = if (isUpdate) Icons.Filled.PrivacyTip else Icons.Filled.VerifiedUser

    // 阻止返回键/点击外部关闭——必须主动同意
    val dismiss: () -> Unit = remember { {} }
    // usePlatformDefaultWidth is false so that each card below can set its own width.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
            // The scroll state is remembered above the orientation branch, so it is shared by
            // whichever layout is shown.
            val scrollState = rememberScrollState()

            // 横竖屏共用的内容体
            val body: @Composable ColumnScope.() -> Unit = {
                PrivacyConsentBody(
                    scroll = scrollState,
                    previouslyAgreedRev = previouslyAgreedRev,
                    isUpdate = isUpdate,
                    policy = policyState,
                )(this)
            }

            if (landscape) {
                // 横屏：卡片宽度取可用宽度的 90%
                Surface(
                    modifier = Modifier.width(screenWidth * 0.90f),
                    shape = RoundedCornerShape(20.dp),
                    color = AppColors.bg,
                ) {
                    // Landscape has no fixed card height and instead gets the box's maxHeight as
                    // its bound.
                    PrivacyConsentLandscapeContent(
                        maxHeight = screenHeight,
                        subtitle = subtitle,
                        body = body,
                        headerIcon = headerIcon,
                        title = title,
                        onAgree = onAgree,
                        showDeclineState = showDeclineState,
                    )
                }
            } else {
                // 竖屏：卡片高度取屏幕高度的 84%，居中显示
                val cardHeight = (LocalConfiguration.current.screenHeightDp * 0.84f).dp
                // The portrait height comes from screenHeightDp, not the box constraints: 800 dp ×
                // 0.84 gives 672.dp.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(0.90f),
                        shape = RoundedCornerShape(20.dp),
                        color = AppColors.bg,
                    ) {
                        // Only the portrait content also receives isUpdate.
                        PrivacyConsentPortraitContent(
                            cardHeight = cardHeight,
                            isUpdate = isUpdate,
                            headerIcon = headerIcon,
                            title = title,
                            subtitle = subtitle,
                            body = body,
                            onAgree = onAgree,
                            showDeclineState = showDeclineState,
                        )
                    }
                }
            }
    }
}
}
