/*
 * Keeps five caller-owned state holders and passes them unchanged to SimCardContent inside a
 * zero-padding WtCard. SimCardContent therefore reads, and can write, the caller's state directly,
 * and readers elsewhere see the same values.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.galnevia.app.ui.common.WtCard

internal class SimCardItem(
    private val sim: MutableState<Boolean>,
    private val simRecord: MutableState<Boolean>,
    private val landscape: MutableState<Boolean>,
    private val fakeTeam: MutableState<Boolean>,
    private val delay: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WtCard(padding = 0) { SimCardContent(sim, simRecord, landscape, fakeTeam, delay) }
    }
}
