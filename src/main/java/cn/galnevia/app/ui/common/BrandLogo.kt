/*
 * Draws a round brand badge in Compose that shows a vector outline from the brand's SVG when one
 * loads, and otherwise a short text glyph. BrandLogo works out the colours from the brand's hex
 * colour and the chosen style, then asks logoPath for the outline. logoPath checks a process-wide
 * cache, which invalidateLogoCache also clears, then reads the remote file or the bundled asset,
 * and parseLogoSvg turns the first d attribute into a Path. glyphFraction sizes the outline within
 * the badge, and monoSize sizes the text fallback.
 */
package cn.galnevia.app.ui.common

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.CatalogBrand
import cn.galnevia.app.data.VehicleCatalog
import cn.galnevia.app.ui.theme.AppColors

/** 车标 SVG 的 viewBox 边长 */
private const val VIEWBOX = 24f

/** 车标轮廓缓存：key → Path（null 表示该品牌无 SVG，改显示单字） */
private val logoCache = HashMap<String, Path?>()

/**
 * 品牌圆徽：有车标时绘制车标轮廓，否则以单字降级。
 * Soft 风格为品牌色 10% 底色加 22% 描边、品牌色字形；Solid 风格为品牌色实心底、白色字形。
 */
@Composable
fun BrandLogo(
    brand: CatalogBrand?,
    size: Dp,
    modifier: Modifier = Modifier,
    fallback: String = "",
    style: BrandLogoStyle = BrandLogoStyle.Soft,
) {
    val ctx = LocalContext.current
    // Reading logoGeneration here makes it a key of the remember below, so a new generation
    // re-runs logoPath for the same brand key.
    val logoGeneration = VehicleCatalog.logoGeneration
    val path = brand?.takeIf { it.logo }?.let { b ->
        // 以 logoGeneration 入 remember：目录刷新车标后就地重算
        remember(b.key, logoGeneration) { logoPath(ctx, b.key) }
    }
    val solid = style == BrandLogoStyle.Solid
    // tone is null only when brand is null, because parseColor never returns null: an invalid hex
    // gets the accent colour, not the grey line colour.
    val tone = brand?.let { parseColor(it.color) }
    val background = when {
        tone == null -> AppColors.line.copy(alpha = 0.50f)
        solid -> tone
        else -> tone.copy(alpha = 0.10f)
    }
    val foreground = when {
        tone == null -> AppColors.sub
        solid -> Color.White
        else -> tone
    }
    // 有单字时用单字（空白则用品牌名），否则回落到 fallback 的首字。
    val glyph = brand?.mono?.let { m ->
        if (m.isBlank()) brand.name else m
    } ?: fallback.trim().take(1)

    // Both branches clear semantics, so screen readers skip the badge; the thin border is only
    // added for Soft with a known tone.
    val container = modifier
        .size(size)
        .clip(CircleShape)
        .background(background)
        .let { base ->
            if (solid || tone == null) base.clearAndSetSemantics { }
            else base.border(0.8.dp, tone.copy(alpha = 0.22f), CircleShape).clearAndSetSemantics { }
        }

    Box(
        modifier = container,
        contentAlignment = Alignment.Center,
    ) {
        val trimmedPath = path
        if (trimmedPath != null) {
            // 按字形比例缩放 viewBox，并在徽底内居中绘制。
            Canvas(Modifier.fillMaxSize()) {
                // With a 100px badge and fraction 0.58, target is 58, s is about 2.417 and offset
                // is 21, so the 0..24 viewBox lands on 21..79.
                val target = this.size.minDimension * glyphFraction(trimmedPath)
                val s = target / VIEWBOX
                val offset = (this.size.minDimension - target) / 2f
                withTransform({
                    translate(left = offset, top = offset)
                    scale(s, s, pivot = Offset.Zero)
                }) {
                    drawPath(trimmedPath, color = foreground)
                }
            }
        } else if (glyph.isNotEmpty()) {
            Text(
                text = glyph,
                color = foreground,
                fontSize = monoSize(glyph, size),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** 车标字形占徽底的比例：极宽字形放大。 */
private fun glyphFraction(path: Path): Float {
    // The bounds are in viewBox units; a 20 by 10 outline has aspect 2, which is above 1.6, so it
    // gets 0.72.
    val b = path.getBounds()
    val w = b.width
    val h = b.height
    if (h <= 0f) return 0.58f
    val aspect = w / h
    return when {
        aspect > 1.6f -> 0.72f   // 极宽（西文词/宽字形）
        else          -> 0.58f
    }
}

/** 单字号：按字数与是否含 CJK 字符决定字号比例。 */
private fun monoSize(mono: String, size: Dp): TextUnit {
    // Any char above 0x2E80 counts as wide; "大众" then gives 0.34, which is 14.96sp on a 44dp
    // badge, because the dp value is used directly as sp.
    val hasWide = mono.any { it.code > 0x2E80 } // CJK 起始
    val n = mono.length
    val factor = when {
        hasWide && n <= 1 -> 0.46f      // 中文单字
        hasWide && n == 2 -> 0.34f      // 中文双字
        hasWide           -> 0.235f     // 中文多字
        n <= 1            -> 0.50f      // 西文单字
        n == 2            -> 0.36f      // 两字
        n == 3            -> 0.28f      // 三字
        else              -> 0.22f      // 四字及以上
    }
    return (size.value * factor).sp
}

/** 解析 6/8 位十六进制主题色；非法值沿用强调色。 */
private fun parseColor(hex: String): Color {
    // "#1a2b3c" has six digits and gets opaque alpha; eight digits are taken as ARGB.
    val normalized = hex.trim().removePrefix("#")
    val value = normalized.toLongOrNull(16) ?: return AppColors.brand
    return when (normalized.length) {
        6 -> Color(0xFF000000 or value)
        8 -> Color(value)
        else -> AppColors.brand
    }
}

private val D_ATTR = Regex("\\sd=\"([^\"]+)\"")

/** 读取并解析品牌车标：远程镜像优先，assets 随 APK 兜底。 */
private fun logoPath(ctx: Context, key: String): Path? {
    // Only the lookup holds the lock; the read and the parse run outside it. A null result is
    // cached too, so a missing logo is not looked up again.
    synchronized(logoCache) {
        if (logoCache.containsKey(key)) return logoCache[key]
    }
    // Any read failure, including a missing asset, turns into a null svg.
    val svg = runCatching {
        val remote = VehicleCatalog.logoFile(key)?.takeIf { it.exists() }
        if (remote != null) remote.readText()
        else ctx.assets.open("vehicle-logos/$key.svg").bufferedReader().use { it.readText() }
    }.getOrNull()
    val parsed = svg?.let { parseLogoSvg(it) }
    synchronized(logoCache) { logoCache[key] = parsed }
    return parsed
}

/** 从 SVG 文本取第一条 path 的 d 属性，解析为 Compose Path。解析失败返回 null。 */
private fun parseLogoSvg(svg: String): Path? = runCatching {
    // The regex needs whitespace before d and double quotes; this return null exits parseLogoSvg
    // directly.
    val d = D_ATTR.find(svg)?.groupValues?.get(1) ?: return null
    PathParser().parsePathString(d).toPath()
}.getOrNull()

/** 判断 SVG 文本是否含 <svg 且能解析出车标轮廓。 */
fun isRenderableLogoSvg(svg: String): Boolean =
    svg.contains("<svg") && parseLogoSvg(svg) != null

/** 清空解析后的轮廓缓存，下一次读取时重新解析。 */
fun invalidateLogoCache() {
    // Compositions keep their remembered paths until their remember keys change.
    synchronized(logoCache) { logoCache.clear() }
}
