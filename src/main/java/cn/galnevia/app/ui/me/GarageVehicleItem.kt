package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.Vehicle

/** 车库卡片中的单个车辆条目：透明底的 VehicleRow，删除时回调 onDelete。 */
@Composable
internal fun ColumnScope.GarageVehicleItem(
    vehicle: Vehicle,
    onDelete: (Vehicle) -> Unit,
) = Box(
    Modifier
        .padding(horizontal = 4.dp, vertical = 4.dp),
    contentAlignment = Alignment.TopStart
) { VehicleRow(vehicle, Color.Transparent, true, { onDelete(vehicle) }) }
