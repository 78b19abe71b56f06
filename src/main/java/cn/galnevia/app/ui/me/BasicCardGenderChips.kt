/*
 * Renders one chip per Gender entry in declaration order, marking the entry equal to gender as
 * selected and reporting taps through onGender.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.Gender

@Composable
private fun FlowRowScope.BasicCardGenderChips(
    gender: Gender,
    onGender: (Gender) -> Unit,
) {
    Gender.entries.forEach { g ->
        GenderChip(g, gender == g, enabled = true, onClick = { onGender(g) })
    }
}
