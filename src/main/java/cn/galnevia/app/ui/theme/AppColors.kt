package cn.galnevia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * GalneVia 配色。
 *
 * 用法：在 Compose 里用 [AppColors.Brand] 取色。
 */
object AppColors {

    /** 主品牌色（Primary） */
    val Brand = Color(0xFF1F6F4F)

    /** 主品牌深色 */
    val BrandDark = Color(0xFF16563D)

    /** 主品牌浅色 */
    val BrandLight = Color(0xFF73B793)

    /** 文字主色 */
    val Ink = Color(0xFF1C2622)

    /** 次文字 */
    val Sub = Color(0xFF6B7770)

    /** 边框 */
    val Line = Color(0xFFE4E8E5)

    /** 背景 */
    val Bg = Color(0xFFF3F5F3)

    /**
     * Opaque white. OnScrim aliases it, and Theme maps onPrimary, onError and surface to it.
     */
    val Card = Color(0xFFFFFFFF)

    /** 警示 */
    val Warn = Color(0xFFE08A2B)

    /** 道路等级色 */
    val RoadNational = Color(0xFF2F8F5B)   // 国道
    val RoadExpress = Color(0xFF2563C9)    // 高速
    /**
     * Also Theme's error colour. CompassNorth repeats this value as a separate literal, so edit
     * both together.
     */
    val Danger = Color(0xFFD64545)         // 危险提醒：红

    /** 标签色：金 / 银 / 铜 */
    val TagGold = Color(0xFFD4A849)
    val TagSilver = Color(0xFFBFC9C4)
    val TagBronze = Color(0xFFD3A27C)

    /** 警示深色档 */
    val WarnDeep = Color(0xFF9A5A0F)

    /** 危险深色档 */
    val DangerDeep = Color(0xFFB32828)

    /** 道路等级：省道 */
    val RoadProvincial = Color(0xFF1FA6A0)

    /** 微信 brand 绿 */
    val WeChat = Color(0xFF07C160)

    /**
     * 终点标记色，与 [SupplyAccent] 同值；
     * 描边取 [Ink] 的 30% 不透明度。
     */
    val PointEnd = Color(0xFFE8A33D)
    /**
     * Separate literal equal to PointEnd, not a reference; edit both to keep them matched.
     */
    val SupplyAccent = Color(0xFFE8A33D)
    /**
     * Derived vals read their source during object initialisation, so each must stay declared
     * below the val it copies.
     */
    val PointEndEdge = Ink.copy(alpha = 0.3f)

    /**
     * 缩略图占位渐变起点 / 终点。
     */
    val ThumbGradientStart = Color(0xFFDFEEDE)
    val ThumbGradientEnd = Color(0xFFCFE1EA)

    /**
     * 罗盘北向颜色，与 [Danger] 同值。
     */
    val CompassNorth = Color(0xFFD64545)

    /**
     * 语音面板暗场底色：[Ink] 的 75% 不透明度。
     */
    val VoiceScrim = Ink.copy(alpha = 0.75f)

    /**
     * 语音面板模糊层叠加色：[Ink] 的 40% 不透明度。
     */
    val VoiceBlurTint = Ink.copy(alpha = 0.4f)

    /**
     * 语音面板的不透明暗场底色，与 [Ink] 同色。
     */
    val VoiceScrimSolid = Ink

    /**
     * 暗场叠加层上的**主**前景色，与 [Card] 同色。
     */
    val OnScrim = AppColors.Card

    /**
     * 暗场叠加层上的**次**前景色：[OnScrim] 的 70% 不透明度。
     */
    val OnScrimSub = AppColors.OnScrim.copy(alpha = 0.7f)

    /**
     * 难度色：easy=Brand / medium=VoiceScrimSolid / hard、expert=WarnDeep。
     */
    val DiffEasy = AppColors.Brand
    /**
     * VoiceScrimSolid is Ink, so medium difficulty renders in the main text colour.
     */
    val DiffMedium = AppColors.VoiceScrimSolid
    val DiffHard = AppColors.WarnDeep

    /** 信号红 */
    val SigRed = Color(0xFFFF453A)

    /** 信号琥珀色 */
    val SigAmber = Color(0xFFFFB01F)

    /** 信号绿 */
    val SigGreen = Color(0xFF30D158)

    /** 信号系列的深色 */
    val SigHead = Color(0xFF121715)

    /** 标志红 */
    val SignRed = Color(0xFFE1251B)

    /**
     * 警示黄色。
     */
    val WarnYellow = Color(0xFFF7C500)

    // Lower-case names that screens read; each is the colour above under its capitalised name.
    @get:JvmName("ink") val ink get() = Ink
    @get:JvmName("sub") val sub get() = Sub
    @get:JvmName("brand") val brand get() = Brand
    @get:JvmName("card") val card get() = Card
    @get:JvmName("bg") val bg get() = Bg
    @get:JvmName("line") val line get() = Line
    @get:JvmName("warn") val warn get() = Warn
    @get:JvmName("danger") val danger get() = Danger
    @get:JvmName("warnDeep") val warnDeep get() = WarnDeep
    @get:JvmName("dangerDeep") val dangerDeep get() = DangerDeep
    @get:JvmName("brandDark") val brandDark get() = BrandDark
    @get:JvmName("brandLight") val brandLight get() = BrandLight
    @get:JvmName("onScrim") val onScrim get() = OnScrim
    @get:JvmName("onScrimSub") val onScrimSub get() = OnScrimSub
    @get:JvmName("pointEnd") val pointEnd get() = PointEnd
    @get:JvmName("pointEndEdge") val pointEndEdge get() = PointEndEdge
    @get:JvmName("supplyAccent") val supplyAccent get() = SupplyAccent
    @get:JvmName("thumbGradientStart") val thumbGradientStart get() = ThumbGradientStart
    @get:JvmName("thumbGradientEnd") val thumbGradientEnd get() = ThumbGradientEnd
    @get:JvmName("roadNational") val roadNational get() = RoadNational
    @get:JvmName("roadExpress") val roadExpress get() = RoadExpress
    @get:JvmName("roadProvincial") val roadProvincial get() = RoadProvincial
    @get:JvmName("teal") val teal get() = RoadProvincial
    @get:JvmName("green") val green get() = Brand
    @get:JvmName("lift") val lift get() = Card
    @get:JvmName("compassNorth") val compassNorth get() = CompassNorth
    @get:JvmName("diffMedium") val diffMedium get() = DiffMedium
    // Names read by the rides and rally screens: a link-like key label, a soft destructive item and
    // muted footnote text.
    @get:JvmName("road") val road get() = Brand
    @get:JvmName("coral") val coral get() = Danger
    @get:JvmName("textMuted") val textMuted get() = Sub

    /** [Sub] at 70 % opacity ("0d7" reads 0.7). */
    val sub_0d7 get() = Sub.copy(alpha = 0.7f)
    /** [Card] at 70 % opacity, for chips floating over the map. */
    val card_0d7 get() = Card.copy(alpha = 0.7f)
    /** Secondary text and hairlines under the names the map panels read. */
    @get:JvmName("muted") val muted get() = Sub
    @get:JvmName("dim") val dim get() = Line

    /** [Line] at 70 % opacity. */
    val line_0d7 get() = Line.copy(alpha = 0.7f)

    /** Selected-chip fill: [Brand] at 10 %. */
    val brandSoft get() = Brand.copy(alpha = 0.1f)
}
