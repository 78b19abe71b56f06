package cn.galnevia.app.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.navi.FirstRideClaimModel
import cn.galnevia.app.ui.navi.FirstRideClaimPhase
import cn.galnevia.app.ui.theme.AppColors

/** 这一程的照片:标题 + 照片条;[cameraMute] 时不给拍照入口,只列已拍的。 */
@Composable
fun PinnedPhotosSection(tripId: String, camera: TripCamera?, cameraMute: Boolean = false) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("这一程的照片", Modifier.padding(start = 4.dp), color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TripPhotoStrip(tripId, if (cameraMute) null else camera, onOpen = {})
    }
}

/** 首骑一行:认领成功后显示「首骑」与 [label](留名时带名字);[rideGrid] 时与骑行数据同宽排版。 */
@Composable
fun FirstRideRow(claim: FirstRideClaimModel, label: (String?) -> String, rideGrid: Boolean = false) {
    val won = claim.phase as? FirstRideClaimPhase.Won ?: return
    val name = won.firstRide.name.takeIf { !won.firstRide.anonymous && it.isNotBlank() }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = if (rideGrid) 0.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Flag, null, Modifier.size(18.dp), tint = AppColors.brand)
        Text("首骑", color = AppColors.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(label(name), Modifier.weight(1f), color = AppColors.ink, fontSize = 13.sp, maxLines = 1)
    }
}
