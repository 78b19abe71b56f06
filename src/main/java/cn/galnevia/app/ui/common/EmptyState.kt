package cn.galnevia.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 空状态内容：插画、标题、说明、主操作按钮与次操作文字按钮，居中竖排，
 * 大小随内容（由调用方决定放在哪里）。
 */
@Composable
fun EmptyStateContent(
    art: WtEmptyArt? = null,
    title: String = "",
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    artRes: Int = art?.res ?: 0,
) {
    Column(
        modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (artRes != 0) Image(painterResource(artRes), null, Modifier.size(120.dp))
        if (title.isNotEmpty()) Text(title, color = AppColors.ink, style = WtType.section, textAlign = TextAlign.Center)
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, Modifier.widthIn(max = 320.dp), color = AppColors.sub, style = WtType.sub, textAlign = TextAlign.Center)
        }
        if (actionLabel != null && onAction != null) {
            WildPrimaryButton(actionLabel, onAction, Modifier.padding(top = 8.dp).widthIn(max = 260.dp))
        }
        if (secondaryLabel != null && onSecondary != null) {
            TextButton(onClick = onSecondary) { EmptyStateSeco标题(secondaryLabel) }
        }
    }
}

/**
 * 占满父布局、居中的空状态。说明也可由 [message]/[body] 给出，主操作也可由 [onClick] 给出；
 * 第二组文字 + 点击是次操作。
 */
@Composable
fun EmptyState(
    art: WtEmptyArt? = null,
    title: String = "",
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    message: String? = null,
    body: String? = null,
    onClick: (() -> Unit)? = null,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyStateContent(
            art, title, subtitle ?: message ?: body, actionLabel, onAction ?: onClick,
            secondaryLabel = secondaryLabel, onSecondary = onSecondary,
        )
    }
}

/** 只有一句话的空状态。 */
@Composable
fun EmptyState(title: String) = EmptyState(null, title)

/**
 * 按插画名（drawable 资源名）取图的空状态：[hint] 为说明，[ctaText]/[onCta] 为操作。
 */
@Composable
fun WtEmptyState(illustration: String, title: String, hint: String? = null, ctaText: String? = null, onCta: (() -> Unit)? = null) {
    val context = LocalContext.current
    val res = context.resources.getIdentifier(illustration, "drawable", context.packageName)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyStateContent(null, title, hint, ctaText, onCta, artRes = res)
    }
}
