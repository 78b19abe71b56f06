/*
 * Builds the scrollable body of a privacy-consent screen inside a caller's Column. It shows an
 * update card listing points since a previously agreed revision, or a welcome card, then a consent
 * line and two document buttons. Each button, and the update card's action, writes a PolicyDoc
 * into the shared policy state, which callers can observe to open that document.
 */
package cn.galnevia.app.ui.onboarding

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 隐私同意页的可滚动正文：更新要点卡片或欢迎卡片，加上同意说明和两份协议的入口。
 */
internal class PrivacyConsentBody(
    private val scroll: ScrollState,
    private val previouslyAgreedRev: Int?,
    private val isUpdate: Boolean,
    private val policy: MutableState<PolicyDoc?>
) {
    /**
     * Takes the ColumnScope explicitly because weight is only available inside a column scope.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) { with(scope) {
        // weight(1f, fill = false) caps the body at the space its siblings leave but lets it
        // shrink to its content, and longer content scrolls via scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Card choice depends only on whether a prior revision exists, independently of
            // isUpdate, which picks the consent wording below.
            if (previouslyAgreedRev != null) {
                val points = PrivacyUpdates.pointsSince(previouslyAgreedRev)
                UpdateCard(
                    points,
                    // 点击后打开隐私政策正文。
                    remember { { policy.value = PolicyDoc.PRIVACY } }
                )
            } else {
                WelcomeCard()
            }
            Text(
                text = if (isUpdate) "点击「同意并继续」即表示你已阅读并同意更新后的以下协议" else "点击「同意并继续」即表示你已阅读并同意以下协议",
                modifier = Modifier.padding(top = 14.dp),
                color = AppColors.sub_0d7,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // remember keeps one lambda across recompositions; since it writes policy only
                // when clicked, the cached lambda never goes stale.
                TextButton(onClick = remember { { policy.value = PolicyDoc.PRIVACY } }) { Text("《隐私政策》") }
                TextButton(onClick = remember { { policy.value = PolicyDoc.AGREEMENT } }) { Text("《用户协议》") }
            }
        }
    }}
}
