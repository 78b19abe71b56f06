/*
 * Wraps the WeChat OpenSDK in a process-wide singleton. register creates the IWXAPI, and later
 * calls read it from the shared api field: while it is null, most calls skip or return false, and
 * login reports an error instead. Image and link shares build the WXMediaMessage on
 * Dispatchers.Default, flattening transparent bitmaps onto white and encoding a JPEG thumbnail,
 * then send the request on Dispatchers.Main. Login gets a state from WeChatLogin before sending
 * SendAuth and aborts it if the send fails. prepareForCallback registers again when api is null
 * and a state is pending.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import cn.galnevia.app.diag.DiagLogin

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 微信 OpenSDK 封装:登录(SendAuth)、支付与图片/链接分享。
 * 图片有透明通道时先铺白底再发。
 */
object WeChatShare {
    /** 微信开放平台移动应用 appId。 */
    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    // register 成功后持有,为空时各入口直接跳过
    private var api: IWXAPI? = null

    /** 初始化登录状态存储并注册微信;appId 为空时跳过注册,
     *  此时 [isInstalled] 恒为 false。 */
    fun register(context: Context) {
        // WeChatLogin.init runs before the appId check, so login storage is set up even when
        // registration is skipped.
        WeChatLogin.init(context)
        if (APP_ID.isEmpty()) {
            return
        }
        // The application context is passed so the singleton keeps no reference to an Activity.
        api = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).apply {
            registerApp(APP_ID)
        }
    }

    /**
     * Comparing with true turns a null api into false rather than null.
     */
    fun isInstalled(): Boolean = api?.isWXAppInstalled == true

    fun sendPay(req: PayReq): Boolean = api?.sendReq(req) == true

    /** 分享图片(toTimeline 为 true → 朋友圈;否则 → 会话)。 */
    suspend fun shareImage(bitmap: Bitmap, toTimeline: Boolean) {
        // Captured in a local so both dispatcher blocks use the same instance even if api is
        // reassigned in between.
        val a = api ?: return
        val media = withContext(Dispatchers.Default) {
            val bmp = flattened(bitmap)
            WXMediaMessage(WXImageObject(bmp)).apply { thumbData = thumb(bmp) }
        }
        withContext(Dispatchers.Main) {
            a.sendReq(SendMessageToWX.Req().apply {
                // The millisecond timestamp makes successive transaction tags differ, and the
                // prefix separates image requests from link requests.
                transaction = "img" + System.currentTimeMillis()
                message = media
                scene = if (toTimeline) SendMessageToWX.Req.WXSceneTimeline
                else SendMessageToWX.Req.WXSceneSession
            })
        }
    }

    /**
     * 分享网页链接卡片(WXWebpageObject,对方以卡片打开 url)。
     * 标题截取前 60 字,描述截取前 100 字。
     * @param thumbBitmap 可空 → 不做卡片缩略图
     */
    suspend fun shareLink(url: String, title: String, desc: String, thumbBitmap: Bitmap?, toTimeline: Boolean) {
        val a = api ?: return
        val media = withContext(Dispatchers.Default) {
            val m = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url })
            m.title = title.take(60)
            m.description = desc.take(100)
            if (thumbBitmap != null) m.thumbData = thumb(flattened(thumbBitmap))
            m
        }
        withContext(Dispatchers.Main) {
            a.sendReq(SendMessageToWX.Req().apply {
                transaction = "link" + System.currentTimeMillis()
                message = media
                scene = if (toTimeline) SendMessageToWX.Req.WXSceneTimeline
                else SendMessageToWX.Req.WXSceneSession
            })
        }
    }

    /** 有透明通道的图在微信里透明区可能显示成黑;铺纯白底再发。 */
    private fun flattened(src: Bitmap): Bitmap {
        // An opaque bitmap is returned as is, so the result may be the caller's own bitmap and not
        // a copy.
        if (!src.hasAlpha()) return src
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        // Drawn after the white fill so transparent pixels blend onto white; drawing at the origin
        // keeps the original size.
        c.drawBitmap(src, 0f, 0f, null)
        return out
    }

    /** 缩略图:最长边缩到 300px 以内(不放大)+ Q80 JPEG。 */
    private fun thumb(src: Bitmap): ByteArray {
        // A 1200×600 bitmap gives r = 300/1200 = 0.25 and scales to 300×150. A 200×100 bitmap caps
        // r at 1 and keeps its size.
        val r = minOf(1f, 300f / maxOf(src.width, src.height))
        // coerceAtLeast(1) keeps a very thin side from reaching zero. For example, 3000×5 gives r
        // = 0.1, so the height 0.5 truncates to 0 and is raised to 1.
        val scaled = Bitmap.createScaledBitmap(
            src,
            (src.width * r).toInt().coerceAtLeast(1),
            (src.height * r).toInt().coerceAtLeast(1),
            true,
        )
        return ByteArrayOutputStream().use {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, it)
            it.toByteArray()
        }
    }

    /** 把微信回调的 Intent 交给 SDK 分发到 handler。 */
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        // With a null api the intent is dropped and handler is never called.
        api?.handleIntent(intent, handler)
    }

    /** 有待处理的登录状态时,确保 api 已注册并准备好登录存储。 */
    fun prepareForCallback(context: Context) {
        // Without a pending login state, no registration or store setup happens.
        if (!WeChatLogin.hasPendingState(context)) return
        if (api == null) register(context)
        WeChatLogin.ensureCoreStores(context)
    }

    /** 拉起微信授权。未配置、未安装或拉起失败时回调 onError。 */
    fun login(context: Context, inviteCode: String?, onError: (String) -> Unit) {
        val a = api
        if (a == null) { DiagLogin.wechatLaunchFailed(); onError("微信登录未配置"); return }
        if (!isInstalled()) {
            DiagLogin.wechatNotInstalled()
            onError("未安装微信,请用其它方式登录")
            return
        }
        // The state is created before sendReq so it can be aborted below when the send fails.
        val state = WeChatLogin.begin(context, inviteCode)
        val sent = a.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        })
        if (!sent) { // 未拉起 → 回收登录状态
            WeChatLogin.abort()
            DiagLogin.wechatLaunchFailed()
            onError("拉起微信失败,请稍后重试或用其它方式登录")
        }
    }

    /** 把授权回包交给 WeChatLogin 处理。 */
    fun dispatchAuthResp(context: Context, resp: SendAuth.Resp) {
        WeChatLogin.onAuthResp(context, resp)
    }
}
