/*
 * Exposes the point-pick panel as MapSearchContent and supplies helpers that read and write the
 * query and spoken-text states. For voice input, the current query and two setter lambdas, which
 * writeSpoken may call, are handed to writeSpoken.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.VoiceTarget

private fun readQuery(state: MutableState<String>): String = state.value
private fun readSpoken(state: MutableState<String>): String = state.value
/**
 * Null becomes an empty string, so these states never hold null.
 */
private fun storeQuery(state: MutableState<String>, v: String?) { state.value = v.orEmpty() }
private fun storeSpoken(state: MutableState<String>, v: String?) { state.value = v.orEmpty() }
// Handles recognized speech for the point-pick panel; the voice target is not used.
private fun onVoiceResult(searcher: PoiSearcher, queryState: MutableState<String>, spokenState: MutableState<String>, t: String, target: VoiceTarget) =
    writeSpoken(t, readQuery(queryState), searcher, { storeSpoken(spokenState, it) }, { storeQuery(queryState, it) })
/**
 * hint maps to placeholder, onClose to onBack, searchHint to resultLabel and fixture to
 * searchFixture; the rest keep their names.
 */
@Composable
fun MapSearchContent(
    target: VoiceTarget? = null,
    onClose: (() -> Unit)? = {},
    hint: String = "搜地点(如:黄山风景区)",
    initialQuery: String = "",
    searchHint: ((String) -> String)? = null,
    fixture: PoiFixture? = null,
    onPick: (Double, Double, String) -> Unit,
) = PointPickPanel(
    onPick = onPick,
    initialQuery = initialQuery,
    placeholder = hint,
    target = target,
    onBack = onClose,
    resultLabel = searchHint,
    searchFixture = fixture,
)
