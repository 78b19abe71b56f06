/*
 * Shows a near-full-screen dialog that renders the guide page from GuideLinks in a WebView, and
 * shows a fixed sentence instead when the view cannot be built, the main page fails to load, or
 * the render process dies. createGuideWebView builds and configures the view once, starts the load
 * and reports navigation, page finish, main-frame failure and render-process death through
 * callbacks. Those callbacks change the dialog's Compose state. That state decides whether the
 * WebView or the fallback text shows, whether a spinner covers the page, and whether system back
 * steps back inside the WebView or closes the dialog. Each link the page opens is routed by
 * GuideLinks: it stays in the WebView, goes to a browser or mail app, or is dropped.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.galnevia.app.ui.theme.AppColors

import kotlin.math.roundToInt

/**
 * 使用指南弹窗:用 WebView 渲染 GuideLinks 给出的指南页,
 * WebView 建不出来、加载失败或渲染进程崩溃时改显示兜底句。
 */
@Composable
fun GuideDialog(onDismiss: () -> Unit) {
    // Screen size in dp sets the Surface size below, because the platform default dialog width is
    // turned off.
    val screen = LocalConfiguration.current
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val ctx = LocalContext.current
        // WebView 自身的可回退状态由 onNavigated 通知。
        var canGoBack by remember { mutableStateOf(false) }
        // Stays true until the first finished page or a failure, and the spinner only uses it
        // while the WebView is shown.
        var loading by remember { mutableStateOf(true) }
        var webFailed by remember { mutableStateOf(false) }
        // 渲染进程意外死亡也走兜底。
        var webBroken by remember { mutableStateOf(false) }
        // 建不出来返回 null,改显示兜底句。
        val webView = remember {
            // Built once each time the dialog enters composition, so a null result keeps the
            // fallback text on screen until the dialog is opened again.
            createGuideWebView(
                ctx,
                onNavigated = { canGoBack = it.canGoBack() },
                // 失败后加载态已由 onFailed 收尾
                onFinished = { if (!webFailed) loading = false },
                onFailed = {
                    webFailed = true
                    loading = false
                },
                onBroken = {
                    webBroken = true
                },
            )
        }
        // 弹窗离开组合时销毁 WebView,释放其渲染进程与原生资源。
        DisposableEffect(webView) {
            onDispose { webView?.destroy() }
        }
        // 系统返回:WebView 能回退就回退,否则交给弹窗关闭。
        val showing = webView != null && !webFailed && !webBroken && canGoBack
        BackHandler(showing) { webView?.goBack() }
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = AppColors.bg,
            modifier = Modifier
                .width((screen.screenWidthDp * 0.94f).dp)
                .height((screen.screenHeightDp * 0.90f).dp),
        ) {
            // Any failure or render-process death turns this false for the rest of this
            // composition, and the text replaces the WebView.
            val available = webView != null && !webFailed && !webBroken
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    if (available) {
                        // factory hands over the remembered instance, so the page survives
                        // recomposition, and the non-null assertion holds because available
                        // requires a WebView.
                        AndroidView(
                            factory = { webView!! },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                view.importantForAccessibility = guideWebViewA11yMode(webFailed)
                            },
                        )
                    } else {
                        Text(
                            text = "使用指南暂时打不开,请稍后再试",
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The spinner covers the page only while it loads and the WebView is shown.
                    if (available && loading) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                }
                // The close button sits under the content box, which takes all the remaining
                // height through its weight.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("关闭")
                }
            }
        }
    }
}

/**
 * 建使用指南 WebView。老版 WebView 或部分 ROM 首建即抛时返回 null,由调用方改显示兜底句;
 * 加载失败与渲染进程崩溃经回调通知调用方。
 */
private fun createGuideWebView(
    ctx: android.content.Context,
    onNavigated: (WebView) -> Unit,
    onFinished: () -> Unit,
    onFailed: () -> Unit,
    onBroken: () -> Unit,
): WebView? = try {
    // Any Throwable from construction or setup is caught below, so the caller gets null and the
    // app does not crash.
    WebView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // 最小表面积:使用指南是静态页。
        settings.apply {
            javaScriptEnabled = false // 纯静态页,不执行 JS
            allowFileAccess = false // 不读 file://
            allowContentAccess = false // 不读 content://
            setGeolocationEnabled(false)
        }
        // 跟随系统字体大小
        settings.textZoom = (ctx.resources.configuration.fontScale * 100).roundToInt()
        setBackgroundColor(AppColors.bg.toArgb()) // 压首帧白闪
        webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself, and true means this client
            // handled or dropped it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // 非页内链接一律拦下,不让 WebView 自行加载
                return when (val route = GuideLinks.route(url)) {
                    GuideLinks.Route.InWindow -> false // 页内导航交给 WebView
                    is GuideLinks.Route.Browser -> {
                        // The BROWSABLE category limits the target to apps that accept links
                        // opened from a browser.
                        view.context.openOutside(
                            Intent(Intent.ACTION_VIEW, Uri.parse(route.url))
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                            "没有可以打开网页的应用",
                        )
                        true
                    }
                    is GuideLinks.Route.Mail -> {
                        // ACTION_SENDTO passes the route's URL to apps that take a send-to
                        // address, such as mail apps.
                        view.context.openOutside(
                            Intent(Intent.ACTION_SENDTO, Uri.parse(route.url)),
                            "没有可以发邮件的应用",
                        )
                        true
                    }
                    // Ignored links are dropped, with no navigation and no message.
                    GuideLinks.Route.Ignore -> true
                }
            }

            // Runs for every finished page, including in-window navigation, so loading is cleared
            // after the first page.
            override fun onPageFinished(view: WebView, url: String?) = onFinished()

            // Fires on each history change, so canGoBack is refreshed after every in-window
            // navigation and every back step.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                onNavigated(view)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame errors count, so a failed image or stylesheet leaves the page
                // showing.
                if (request.isForMainFrame) onFailed()
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // A status of 400 or above on the main document, such as 404, counts as failure,
                // while errors on subresources are ignored.
                if (request.isForMainFrame && errorResponse.statusCode >= 400) onFailed()
            }

            // 渲染进程意外死亡:返 true 接住,不让应用跟着崩;调用方切兜底句。
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                onBroken()
                return true
            }
        }
        // Loading starts during construction, so the page begins to load as soon as the dialog
        // first composes.
        loadUrl(GuideLinks.url())
    }
} catch (ex: Throwable) {
    // 部分 WebView 内核首建即抛:返 null 走兜底句,不闪退
    Log.w("WTGuide", "使用指南 WebView 建不出来,改显示兜底句", ex)
    null
}

/** 把 intent 丢给外部应用(外链/邮件);没有能接的应用时弹提示。 */
private fun Context.openOutside(intent: Intent, whenNone: String) {
    // startActivity throws when no app can handle the intent, and any Exception here becomes a
    // short toast with the given message.
    try {
        startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(this, whenNone, Toast.LENGTH_SHORT).show()
    }
}

/** 加载失败时对无障碍服务隐藏 WebView 及其内容,否则按默认处理。 */
fun guideWebViewA11yMode(failed: Boolean): Int =
    if (failed) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
