/*
 * Draws the privacy consent screen over a full-screen splash image, along with a dialog that
 * confirms a decline and a dialog for reading a policy. PrivacyConsentScreen keeps two state
 * values: the document being read, which shows PolicyDialog while it is non-null, and a flag that
 * shows the decline confirmation, so onDecline fires only from that confirmation. PolicyDialog
 * builds one restricted WebView per dialog with createPolicyWebView, which loads the document's
 * asset URL and sends each link through PolicyLinks.route to stay in the window, go to a browser,
 * go to a mail app or be ignored. History updates feed the dialog's title and back-button state.
 * If the WebView cannot be built, or its renderer dies, the dialog switches to PolicyUnavailable,
 * which offers the web URL in a browser through the shared openOutside launcher.
 */
package cn.galnevia.app.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.galnevia.app.R
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt

/** 当前隐私政策生效版本号。 */
const val PRIVACY_VERSION_LABEL = "v2.7"

/**
 * 隐私政策同意页。两种语境复用:
 *  · 首次使用(previouslyAgreedRev == null):展示隐私政策要点。
 *  · 政策更新(previouslyAgreedRev != null):展示自该版本以来的更新要点。
 *  拒绝时先弹确认框,确认后才回调 onDecline。
 */
@Composable
fun PrivacyConsentScreen(previouslyAgreedRev: Int? = null, onAgree: () -> Unit, onDecline: () -> Unit) {
    // A non-null value opens PolicyDialog on that document. Resetting it to null on dismiss
    // removes the dialog from composition, which also disposes its WebView.
    val docState = remember { mutableStateOf<PolicyDoc?>(null) }
    // Decline always passes through this flag first. Dismissing the dialog or pressing "返回" only
    // clears the flag.
    val declineAsk = remember { mutableStateOf(false) }
    // Any non-null revision, including 0, selects the update wording in the card and in the
    // decline dialog.
    val isUpdate = previouslyAgreedRev != null
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.splash_full),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Insets are applied here and not on the image, so the background still fills the screen
        // under the system bars while the card stays clear of them.
        BoxWithConstraints(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // The consent card (agree / decline) is sized from the space left after the insets.
            PrivacyConsentBoxContent(isUpdate, previouslyAgreedRev, docState, onAgree, declineAsk)(this)
        }
    }
    // Both dialogs are placed after the Box, so they cover the whole screen. The dismiss lambda
    // clears docState.
    docState.value?.let { doc -> PolicyDialog(doc) { docState.value = null } }
    if (declineAsk.value) {
        AlertDialog(
            onDismissRequest = { declineAsk.value = false },
            confirmButton = { TextButton(onClick = onDecline) { Text("确认退出") } },
            dismissButton = { TextButton(onClick = { declineAsk.value = false }) { Text("返回", color = AppColors.brand) } },
            title = { Text(if (isUpdate) "需要同意更新后的政策" else "需要同意才能使用") },
            text = { Text(
                if (isUpdate) "隐私政策已更新。野径的导航、定位、账号等核心功能需在你同意更新后的政策后方可继续提供;不同意不会删除你已有的数据,下次打开仍可在这里同意。"
                else "野径的导航、定位、账号等核心功能需在你同意隐私政策后方可提供。"
            ) }
        )
    }
}

/** 首次使用:隐私政策要点卡片。 */
@Composable
internal fun WelcomeCard() {
    // Modifier order matters here: padding before background spaces the card from the content
    // above it, and padding after background insets the lines within the card.
    Column(Modifier.fillMaxWidth().padding(top = 22.dp).background(AppColors.card, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("隐私政策要点", color = AppColors.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        consentLine("为提供导航与定位,我们会在你授权后使用位置信息;地图与导航由百度地图 SDK 提供。")
        consentLine("登录时通过短信验证码或微信建立账号。")
        consentLine("轨迹默认只存在本机;你开启「云端同步」(加密保存,仅本人可见)或主动发布到社区(隐去起终点、审核后展示)时才上传;可随时在「我的 › 个人信息」内注销账号、删除个人数据。")
    }
}

/** 政策更新:列出本次更新要点,列表为空时显示通用提示;末行按钮引向完整内容。 */
@Composable
internal fun UpdateCard(list: List<String>, onOpenPolicy: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 22.dp).background(AppColors.card, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("本次更新要点", color = AppColors.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // ifEmpty puts in one generic line, so an empty list still shows one bullet, while a list
        // of three shows three.
        for (s in list.ifEmpty { listOf("隐私政策的内容有更新,请查看完整《隐私政策》了解具体变化。") }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The 7.dp top padding moves the 5.dp dot down from the row's top edge toward the
                // first line of text. Alignment.Top keeps the dot on the first line when the text
                // wraps.
                Box(Modifier.padding(top = 7.dp).size(5.dp).background(AppColors.brand, CircleShape))
                Text(s, color = AppColors.ink, fontSize = 13.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("以上为摘要,完整内容见", color = AppColors.sub, fontSize = 12.sp)
            // Small horizontal content padding keeps the link button close to the text before it.
            TextButton(onClick = onOpenPolicy, contentPadding = PaddingValues(horizontal = 2.dp),
                content = ComposableSingletons.smallPrivacyPolicyLinkLabel)
        }
    }
}

@Composable
private fun consentLine(s: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A check icon serves as the bullet for each first-use point, tinted with the brand
        // colour.
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(15.dp), tint = AppColors.brand)
        Text(s, color = AppColors.ink, fontSize = 13.sp)
    }
}

/** 政策文档弹窗:本地 WebView 阅读。内链就地跳转、mailto 交邮件应用、外链交系统浏览器;
 *  返回键在 WebView 内后退;WebView 不可用时显示兜底页。 */
@Composable
fun PolicyDialog(doc: PolicyDoc, onDismiss: () -> Unit) {
    val cfg = LocalConfiguration.current
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        val ctx = LocalContext.current
        // Remembered without a key, this value starts from doc and afterwards changes only through
        // onNav when an in-window link opens another known document.
        val curDoc = remember { mutableStateOf(doc) }   // 内链切文档时标题联动
        val canBack = remember { mutableStateOf(false) }
        val wvBroken = remember { mutableStateOf(false) }   // 运行期被杀 → 切兜底
        // Built once per dialog. onNav records canGoBack and, when PolicyLinks.docOf recognises
        // the URL, switches the title. onBroken flags renderer loss. The result is null if
        // construction threw.
        val wv = remember { createPolicyWebView(ctx, doc, { v, url -> canBack.value = v.canGoBack(); PolicyLinks.docOf(url)?.let { curDoc.value = it } }, { wvBroken.value = true }) }
        // On disposal the view is first removed from any parent and then destroyed. When wv is
        // null there is nothing to release.
        DisposableEffect(wv) { onDispose { wv?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() } } }
        // Back is taken by the WebView only while it has history. Otherwise the press is left to
        // the dialog's own handling.
        BackHandler(enabled = wv != null && !wvBroken.value && canBack.value) { wv?.goBack() }
        // The dialog is sized from the screen configuration, so a 400×800 dp screen gives a
        // 368×680 dp surface.
        Surface(
            modifier = Modifier.width(cfg.screenWidthDp.dp * 0.92f).height(cfg.screenHeightDp.dp * 0.85f),
            shape = RoundedCornerShape(20.dp),
            color = AppColors.bg
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth()
                    .background(AppColors.card)
                    .padding(horizontal = 14.dp, vertical = 11.dp)) {
                    // indication = null removes the ripple, so this text acts as a plain close
                    // control that calls onDismiss.
                    Text("‹ 关闭", color = AppColors.brand, fontSize = 14.sp,
                        modifier = Modifier.clickable(indication = null,
                            interactionSource = remember { MutableInteractionSource() }) {
                            onDismiss()
                        })
                    // weight(1f) gives the title all the width left after the close label.
                    Text(curDoc.value.title, color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                }
                // wvBroken is read on each recomposition, so renderer loss swaps the view for the
                // fallback. The factory returns the same remembered instance and does not create a
                // new one.
                if (wv != null && !wvBroken.value) {
                    AndroidView(
                        factory = { wv },
                        modifier = Modifier.weight(1f).fillMaxWidth()
                    )
                } else {
                    PolicyUnavailable(curDoc.value)   // WebView 建失败 / 运行期被杀 → 兜底
                }
            }
        }
    }
}

/** WebView 不可用时的兜底:提示网址,并提供在浏览器打开。 */
@Composable
internal fun PolicyUnavailable(doc: PolicyDoc) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("暂时无法显示,可在浏览器打开 " + doc.webUrl.removePrefix("https://"),
            color = AppColors.ink, fontSize = 14.sp, textAlign = TextAlign.Center)
        // CATEGORY_BROWSABLE limits matches to activities that accept browsable links. If none is
        // found, openOutside shows the toast.
        TextButton(onClick = {
            openOutside(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(doc.webUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE), "没有可以打开网页的应用")
        }, modifier = Modifier.padding(top = 8.dp)) { Text("在浏览器打开") }
    }
}

/** 只读本地政策页的 WebView:禁 JS、禁文件 / 内容访问、禁网络加载;建不出来时返回 null。 */
private fun createPolicyWebView(
    ctx: Context, doc: PolicyDoc,
    onNav: (WebView, String) -> Unit, onBroken: () -> Unit
): WebView? = try {
    // The whole construction sits inside try, so any Throwable, including Errors from creating the
    // WebView, produces null instead of crashing.
    WebView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        settings.apply {
            javaScriptEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true   // 只读本地包,不发任何网络请求
            safeBrowsingEnabled = false
            setGeolocationEnabled(false)
            // Text follows the system font scale, so a fontScale of 1.15 gives a textZoom of 115.
            textZoom = (ctx.resources.configuration.fontScale * 100).roundToInt()   // 跟随系统字号
        }
        // The theme background is set so that the page area matches the Surface before the page
        // paints.
        setBackgroundColor(AppColors.bg.toArgb())
        // onRenderProcessGone returns true to report the loss as handled. The view is not used
        // again, because onBroken switches the dialog to the fallback.
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                // Returning false lets the WebView load the link itself, and true cancels the
                // load. For mail, the toast shows the address with "mailto:" and any query
                // removed, so "mailto:X?subject=Y" shows "X".
                return when (val r = PolicyLinks.route(url)) {
                    PolicyLinks.Route.InWindow -> false   // 内链就地跳
                    is PolicyLinks.Route.Browser -> {
                        openOutside(v.context, Intent(Intent.ACTION_VIEW,
                            Uri.parse(r.url)).addCategory(Intent.CATEGORY_BROWSABLE),
                            "没有可以打开网页的应用")
                        true
                    }
                    is PolicyLinks.Route.Mail ->
                        { openOutside(v.context, Intent(Intent.ACTION_SENDTO,
                            Uri.parse(r.url)), "没有可以发邮件的应用,邮箱:" + r.url.removePrefix("mailto:").substringBefore('?')) ; true }
                    // Ignored links return true, so nothing loads and nothing opens outside.
                    PolicyLinks.Route.Ignore -> true
                }
            }
            // 页内跳转时同步标题与返回状态
            override fun doUpdateVisitedHistory(v: WebView, url: String, isReload: Boolean) { onNav(v, url) }
            // 渲染进程被杀 → 切兜底
            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean { onBroken(); return true }
        }
        // Loading starts at creation, before the view is attached by AndroidView.
        loadUrl(doc.assetUrl)
    }
} catch (t: Throwable) {
    // The throwable is logged, and null makes PolicyDialog show PolicyUnavailable and skip back
    // handling and destroy.
    Log.w("WTPolicy", "阅读窗 WebView 建不出来,改显示兜底句", t)
    null
}

/**
 * Shared by the browser and mail paths. Any Exception from startActivity, such as no matching
 * activity, becomes a short toast with whenNone.
 */
private fun openOutside(ctx: Context, intent: Intent, whenNone: String) {
    try { ctx.startActivity(intent) } catch (_: Exception) { Toast.makeText(ctx, whenNone, Toast.LENGTH_SHORT).show() }
}
