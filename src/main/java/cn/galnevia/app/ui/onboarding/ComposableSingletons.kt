package cn.galnevia.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

// Button contents used by the privacy consent screen's TextButtons.
// Named like the root package's ComposableSingletons: the compiler generates a class under the
// decompiled name for PrivacyConsentScreen.kt itself.
object ComposableSingletons {
    /**
     * maxLines = 1 keeps the bracketed title on one line; smallPrivacyPolicyLinkLabel shows the same title at 12.sp
     * instead of 13.sp.
     */
    internal val privacyPolicyLinkLabel: @Composable RowScope.() -> Unit = {
        Text("《隐私政策》", color = AppColors.brand, fontSize = 13.sp, maxLines = 1)
    }

    internal val userAgreementLinkLabel: @Composable RowScope.() -> Unit = {
        Text("《用户协议》", color = AppColors.brand, fontSize = 13.sp, maxLines = 1)
    }

    /**
     * disagreeLabelCopy renders identical text, so a wording change must be made in both.
     */
    internal val disagreeLabel: @Composable RowScope.() -> Unit = {
        Text("不同意", color = AppColors.sub, fontSize = 14.sp)
    }

    internal val disagreeLabelCopy: @Composable RowScope.() -> Unit = {
        Text("不同意", color = AppColors.sub, fontSize = 14.sp)
    }

    /**
     * Only the exit label uses AppColors.danger; stayLabel keeps the default text color.
     */
    internal val exitAppLabel: @Composable RowScope.() -> Unit = {
        Text("退出应用", color = AppColors.danger)
    }

    internal val stayLabel: @Composable RowScope.() -> Unit = {
        Text("再看看")
    }

    internal val smallPrivacyPolicyLinkLabel: @Composable RowScope.() -> Unit = {
        Text("《隐私政策》", color = AppColors.brand, fontSize = 12.sp, maxLines = 1)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("关闭", color = AppColors.brand, fontSize = 15.sp)
    }

    internal val openInBrowserLabel: @Composable RowScope.() -> Unit = {
        Text("在浏览器打开", color = AppColors.brand, fontSize = 15.sp)
    }
}
