/*
 * Shows an optional note, a search area capped in height and, only when coordinates are optional,
 * a free-text name field. A search pick goes straight to onPick with latitude, longitude and name.
 * A typed name only goes into the caller's plain state, so the caller must read it from there.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.map.MapSearchContent
import cn.galnevia.app.ui.map.PoiFixture
import cn.galnevia.app.ui.theme.AppColors

// 地图选点 body：搜索选点；不强制坐标时也可只填名字

@Composable

fun RidePointPickerContent(

    note: String?,

    coordinateRequired: Boolean,

    plain: MutableState<String>,

    placeholder: String,

    initialText: String,

    emptyHint: (String) -> String,

    searchFixture: PoiFixture?,

    onPick: (Double, Double, String) -> Unit,

) {

    Column {

        // Shown only when note is non-null; an empty string still draws an empty Text with its
        // bottom padding.
        note?.let { Text(it, color = AppColors.sub, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)) }

        // Caps the search area at 380 dp tall; smaller content keeps its own height.
        Box(Modifier.heightIn(max = 380.dp)) {

            // The lambda passes latitude, longitude and name to onPick in the same order.
            MapSearchContent(
                hint = placeholder,
                initialQuery = initialText,
                searchHint = emptyHint,
                fixture = searchFixture,
                onPick = { lat, lng, name -> onPick(lat, lng, name) },
            )

        }

        if (!coordinateRequired) {

            HorizontalDivider(color = AppColors.line)

            Spacer(Modifier.size(8.dp))

            Text("搜不到?也可以只写个名字", color = AppColors.sub, fontSize = 12.sp)

            // Each keystroke is written straight into plain; a typed name never calls onPick, so
            // it carries no coordinates.
            OutlinedTextField(

                value = plain.value,

                onValueChange = { plain.value = it },

                placeholder = { Text("地点名称") },

                singleLine = true,

                modifier = Modifier.fillMaxWidth(),

            )

        }

    }

}
