/*
 * Sealed, so a when over these four states can be exhaustive; only Interrupted carries data, its
 * reason.
 */
package cn.galnevia.app.ui.rally

/**
 * 集结位置共享的状态。
 */
sealed interface RallySharingPresence {
  data object NotSharing : RallySharingPresence
  data object Sharing : RallySharingPresence

  data class Interrupted(val reason: String) : RallySharingPresence

  data object StopPending : RallySharingPresence
}
