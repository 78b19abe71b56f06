/*
 * Models a gift-code fetch as one of three states: loading, loaded with the codes, or failed with
 * an ApiFailure.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.GiftCodes
import cn.galnevia.app.ui.common.ApiFailure

/** 拿礼包码拉取的状态:拉取中 / 拿到码 / 拿不到。 */
sealed interface GiftPhase {
    data object Loading : GiftPhase
    data class Loaded(val codes: GiftCodes) : GiftPhase
    data class Failed(val failure: ApiFailure) : GiftPhase
}
