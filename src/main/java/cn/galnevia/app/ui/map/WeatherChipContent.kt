package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.WeatherNow
import cn.galnevia.app.ui.theme.AppColors

/** 天气胶囊里面：天气桶图标 + 取整温度。 */
@Composable
internal fun WeatherChipContent(wx: WeatherNow, temp: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(WeatherGlyph.of(wx.bucket, wx.isDay)), null, Modifier.size(16.dp), tint = AppColors.ink)
        Spacer(Modifier.width(4.dp))
        Text("$temp°", color = AppColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
