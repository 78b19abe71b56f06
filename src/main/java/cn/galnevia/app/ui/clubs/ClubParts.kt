package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ClubBadgePreset
import cn.galnevia.app.data.ClubCard
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.ClubGroup
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.theme.AppColors

/** 俱乐部图片的加载地址:相对路径按接口地址补全;没有图为 null。 */
fun clubImageModel(url: String?): String? = Api.absoluteUrl(url)

/** 俱乐部页的白底圆角卡。 */
@Composable
fun ClubCardSurface(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = AppColors.card,
        content = content,
    )
}

/** 顶栏:返回 + 标题。 */
@Composable
fun ClubTopBar(onBack: () -> Unit, title: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().height(52.dp).padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = AppColors.ink) }
        title()
    }
}

/** 无边框输入框,空值时显示占位文字。 */
@Composable
fun ClubTextInput(value: String, placeholder: String, onChange: (String) -> Unit) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = TextStyle(color = AppColors.ink, fontSize = 14.sp),
        cursorBrush = SolidColor(AppColors.brand),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = AppColors.sub, fontSize = 14.sp)
                inner()
            }
        },
    )
}

/** 分段选择器里的一段;选中的一段白底。 */
@Composable
fun RowScope.ScopeItem(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxHeight().clip(RoundedCornerShape(8.dp))
            .background(if (selected) AppColors.card else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) AppColors.ink else AppColors.sub, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** 小标签(如「会长」)。 */
@Composable
fun ClubChip(text: String) {
    Text(
        text, color = AppColors.brand, fontSize = 11.sp,
        modifier = Modifier.background(AppColors.brand.copy(alpha = 0.1f), RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** 成员行:头像 + 昵称、等级、会长与车型,下面可接调用方的内容。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ClubMemberRow(member: ClubMember, extra: @Composable ColumnScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        RemoteAvatar(member.avatarUrl, member.nickname, size = 40)
        Column(Modifier.weight(1f)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ClubMemberRowContent(member) }
            extra()
        }
    }
}

/**
 * 俱乐部徽章:有图显示图,没有就是按 [seed] 取色的字母圆(取名字首字)。
 */
@Composable
fun ClubBadge(url: String?, name: String, seed: String, size: Dp) {
    val model = clubImageModel(url)
    if (model != null) {
        ClubRemoteImage(model, name, Modifier.size(size).clip(CircleShape))
    } else {
        val palette = listOf(AppColors.brand, AppColors.brandDark, AppColors.warnDeep, AppColors.roadExpress, AppColors.roadNational)
        val bg = palette[Math.floorMod(seed.hashCode(), palette.size)]
        Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
            Text(name.take(1), color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 徽章预设一排 + 「相册」;选中的预设描品牌色边。 */
@Composable
fun ClubBadgeChooser(
    presets: List<ClubBadgePreset>,
    selectedPreset: Int?,
    onSelectPreset: (Int) -> Unit,
    onPickFromAlbum: () -> Unit,
) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        presets.forEach { p ->
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .then(if (p.preset == selectedPreset) Modifier.border(2.dp, AppColors.brand, CircleShape) else Modifier)
                    .clickable { onSelectPreset(p.preset) },
            ) { ClubRemoteImage(clubImageModel(p.url), "徽章 ${p.preset}", Modifier.size(44.dp)) }
        }
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(AppColors.line).clickable(onClick = onPickFromAlbum),
            contentAlignment = Alignment.Center,
        ) { Text("相册", color = AppColors.sub, fontSize = 12.sp) }
    }
}

/** 设置表单的一行:左标签,右内容;可点的行整行响应。 */
@Composable
fun ClubFieldRow(label: String, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = AppColors.sub, fontSize = 14.sp, modifier = Modifier.size(width = 76.dp, height = 20.dp))
        Box(Modifier.weight(1f)) { content() }
    }
}

/** 俱乐部列表的一张卡:徽章、名称、城市与人数。 */
@Composable
fun ClubCardRow(card: ClubCard, onClick: () -> Unit) {
    ClubCardSurface {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ClubBadge(card.badgeUrl, card.name, seed = card.id, size = 44.dp)
            Column(Modifier.weight(1f)) {
                Text(card.name, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val meta = listOf(card.cityName, ClubCopy.members(card.memberCount)).filter { it.isNotEmpty() }.joinToString(" · ")
                Text(meta, color = AppColors.sub, fontSize = 12.sp, maxLines = 1)
            }
            if (card.joined) ClubChip("已加入")
        }
    }
}

/** 列表分组标题。 */
@Composable
fun ClubGroupHeader(group: ClubGroup) {
    Text(group.title, color = AppColors.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
}
