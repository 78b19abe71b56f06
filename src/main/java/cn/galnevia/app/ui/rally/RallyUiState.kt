/*
 * Screen states for the rally view, sealed so a when over them can be exhaustive; only Ready
 * carries a loaded RallySnapshot.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.common.ApiFailure

sealed interface RallyUiState {
  data object Loading : RallyUiState
  data class NotOpened(val canOpen: Boolean) : RallyUiState
  /**
   * Built without an argument, the reason is NotMemberReason.UNKNOWN.
   */
  data class NotMember(val reason: NotMemberReason = NotMemberReason.UNKNOWN) : RallyUiState
  data object Ended : RallyUiState
  data object NeedLogin : RallyUiState
  data class Failed(val failure: ApiFailure) : RallyUiState
  data class Disabled(val notice: String) : RallyUiState
  data class Ready(val snapshot: RallySnapshot) : RallyUiState
}
