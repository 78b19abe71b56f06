/*
 * Steps a part plan can return: finish, play, refetch, wait, or hand one part or all parts from an
 * index onward elsewhere.
 */
package cn.galnevia.app.navi.voice

import cn.galnevia.app.diag.DiagReason

internal sealed interface PartStep {
    object Finish : PartStep
    data class PlayOnline(val i: Int) : PartStep
    data class Refetch(val i: Int) : PartStep
    data class Wait(val i: Int) : PartStep
    data class SystemPart(val i: Int, val diag: DiagReason) : PartStep
    data class SystemRest(val from: Int, val diag: DiagReason) : PartStep
}
