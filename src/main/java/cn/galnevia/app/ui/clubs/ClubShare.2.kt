/*
 * Shows the club invite share choices and sends the invite through WeChat or the system share
 * sheet. ClubShareDialog builds the link and a plain-text fallback once, then hands them to either
 * WeChat (with a thumbnail) or sendText. The thumbnail comes from loadBadge, or from letterBadge
 * when no image can be loaded. When WeChat is not installed, no dialog is drawn and the fallback
 * text goes straight to the system share sheet.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.galnevia.app.data.ClubBadgeInitial
import cn.galnevia.app.data.ClubCard
import cn.galnevia.app.ui.share.WeChatShare
import cn.galnevia.app.ui.theme.AppColors
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * 俱乐部邀请分享：渠道面板（微信好友 · 朋友圈 · 更多方式）。
 *   微信好友 / 朋友圈 —— 带徽章缩略图的链接卡片
 *   更多方式         —— Intent.ACTION_SEND 交给系统面板，填同一段邀请文案
 */
@Composable
fun ClubShareDialog(card: ClubCard, inviteCode: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed on every recomposition, so the WeChat rows and the fallback text always share the
    // same link data.
    val link = ClubShare.link(card.id, card.name, card.cityName, card.memberCount, inviteCode)
    val fallbackText = ClubShare.fallbackText(card.name, link.url)

    // 微信没装：不弹面板，直接走系统分享面板（同一份邀请文案）后关闭
    if (!WeChatShare.isInstalled()) {
        // Keyed on Unit, so the system share sheet is started once when this enters composition,
        // not again on each recomposition.
        LaunchedEffect(Unit) {
            sendText(ctx, fallbackText)
            onDismiss()
        }
        return
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = AppColors.card) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("分享到", fontSize = 14.sp, color = AppColors.sub)

                ShareRow("微信好友") {
                    scope.launch {
                        // The badge is loaded inside the coroutine because loadBadge suspends for
                        // IO. A missing or failed image falls back to the drawn letter circle, so
                        // WeChat always gets a bitmap.
                        val badge = loadBadge(ctx, card) ?: letterBadge(card)
                        WeChatShare.shareLink(link.url, link.title, link.desc, badge, false)
                        // Dismissed only once WeChat has the request: closing cancels this scope.
                        onDismiss()
                    }
                }
                ShareRow("朋友圈") {
                    scope.launch {
                        val badge = loadBadge(ctx, card) ?: letterBadge(card)
                        WeChatShare.shareLink(link.url, link.title, link.desc, badge, true)
                        onDismiss()
                    }
                }
                ShareRow("更多方式") {
                    // Runs synchronously with no coroutine, because sendText only starts an
                    // activity.
                    sendText(ctx, fallbackText)
                    onDismiss()
                }
            }
        }
    }
}

@Composable
private fun ShareRow(text: String, onClick: () -> Unit) {
    // The background is drawn before the clip, and clickable comes after it, so the ripple stays
    // inside the rounded corners. Padding comes last, so the whole 54dp row is the touch target.
    Row(
        Modifier.fillMaxWidth().height(54.dp).background(AppColors.bg, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(text, fontSize = 16.sp, color = AppColors.ink)
    }
}

/** "更多方式"兜底：系统纯文本分享面板。 */
private fun sendText(ctx: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Any failure to start the chooser, such as no app handling text, is swallowed and nothing is
    // shown. The NEW_TASK flag lets this start from a context that is not an Activity.
    runCatching {
        ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** 加载徽章图（分享卡片缩略图用）；没图返回 null（调用方退为字母圆）。 */
private suspend fun loadBadge(ctx: Context, card: ClubCard): Bitmap? {
    // If clubImageModel yields null for the badge URL, no request is made.
    val url = clubImageModel(card.badgeUrl) ?: return null
    return withContext(Dispatchers.IO) {
        val loader = Coil.imageLoader(ctx)
        // Hardware bitmaps are turned off so the result is a normal bitmap whose pixels can be
        // read for the share thumbnail.
        val req = ImageRequest.Builder(ctx).data(url).allowHardware(false).build()
        // Results that are not a success, or drawables that are not a BitmapDrawable, give null.
        val res = loader.execute(req)
        (res as? SuccessResult)?.drawable?.let { (it as? BitmapDrawable)?.bitmap }
    }
}

/** 无徽章时的缩略图：圆底 + 俱乐部名首字，底色按 card.id 的字符和从调色板中取。 */
private fun letterBadge(card: ClubCard): Bitmap {
    val palette = listOf(AppColors.brand, AppColors.brandDark, AppColors.brandLight, AppColors.roadNational)
    // The colour comes from the sum of the id's character codes, taken modulo the palette size.
    // For example, id "ab" gives 97 + 98 = 195, and 195 % 4 = 3, which picks roadNational. The
    // same id always gets the same colour.
    val bg = palette[abs(card.id.fold(0) { a, c -> a + c.code }) % palette.size]
    val bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = bg.toArgb()
    val r = 60f
    c.drawCircle(r, r, r, paint)
    paint.color = AppColors.card.toArgb()
    // The text is 46.8px, about 39% of the 120px bitmap.
    paint.textSize = 120 * 0.39f
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true
    // With no glyph for the name, the plain coloured circle is returned.
    val glyph = ClubBadgeInitial.glyph(card.name) ?: return bmp
    // Centres the text vertically, since ascent is negative. For ascent -40 and descent 10, the
    // baseline is 60 - (-30)/2 = 75.
    c.drawText(glyph, r, r - (paint.descent() + paint.ascent()) / 2f, paint)
    return bmp
}
