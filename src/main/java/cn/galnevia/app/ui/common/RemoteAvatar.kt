package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.ui.theme.AppColors
import coil.compose.AsyncImage

/**
 * 网络头像（圆形，边长 [size] dp，也可由 [sizeDp] 给出）：无地址或加载失败时显示昵称首字。
 */
@Composable
fun RemoteAvatar(avatarUrl: String?, name: String, size: Int = 32, sizeDp: Int? = null) {
    val side = (sizeDp ?: size).dp
    val url = Api.absoluteUrl(avatarUrl)
    var failed by remember(url) { mutableStateOf(false) }
    Box(
        Modifier.size(side).clip(CircleShape).background(AppColors.brand.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        if (url == null || failed) {
            Text(
                avatarInitial(name),
                color = AppColors.brand,
                fontSize = ((sizeDp ?: size) * 0.45f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.size(side),
                contentScale = ContentScale.Crop,
                onError = { failed = true },
            )
        }
    }
}

/** 头像占位字：昵称的第一个字（按码点，含 emoji），空昵称为「骑」。 */
fun avatarInitial(name: String?): String {
    val n = name?.trim().orEmpty()
    if (n.isEmpty()) return "骑"
    return String(Character.toChars(n.codePointAt(0))).uppercase()
}
