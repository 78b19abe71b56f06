/*
 * Holds the phase and stage states, so showing the engine wait can be passed around as a plain ()
 * -> Unit callback.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.runtime.MutableState

import cn.galnevia.app.navi.NaviController

/** 把 [showEngineWait] 包成 () -> Unit。 */
internal class EngineWaitAction(
    private val phase: MutableState<Phase>,
    private val stage: MutableState<NaviController.Stage>,
) : () -> Unit {
    override fun invoke() { showEngineWait(phase, stage) }
}
