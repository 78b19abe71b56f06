/*
 * Draws one stateless card from its two string arguments, taking colours from AppColors and the
 * heading style from WtType, so theme changes reach it without edits here.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

// The brief card on the import screen: a bold "introduction" heading with an
// icon, the main text, and an optional note shown only when it is not empty.
@Composable
fun ImportBriefCard(text: String, note: String?) {
    // Background is applied before padding, so the tinted rounded area includes the 12dp inset;
    // swapping the order would tint only the content.
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppColors.brand.copy(0.06f), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description makes the icon decorative, so screen readers read only
            // the heading text.
            Icon(Icons.Filled.AutoAwesome, null, Modifier.size(14.dp), tint = AppColors.brand)
            Spacer(Modifier.size(4.dp))
            Text("简介", style = WtType.caption, color = AppColors.brand, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.size(6.dp))
        Text(text, fontSize = 15.sp, color = AppColors.ink, lineHeight = 22.sp)
        // Both null and "" skip the note and its spacer, and the check smart-casts note to a
        // non-null String for the Text below.
        if (!note.isNullOrEmpty()) {
            Spacer(Modifier.size(6.dp))
            Text(note, fontSize = 11.sp, color = AppColors.sub, lineHeight = 16.sp)
        }
    }
}
