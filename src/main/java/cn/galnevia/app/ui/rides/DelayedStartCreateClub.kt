/*
 * Waits 1200 ms in the caller's coroutine, then passes all five arguments unchanged to
 * startCreateClub.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.runtime.MutableState

import cn.galnevia.app.ui.clubs.ClubHomeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 延迟 1.2s 后再走 startCreateClub

suspend fun delayedStartCreateClub(

    onNeedLogin: () -> Unit,

    clubs: ClubHomeState,

    onCreateClub: () -> Unit,

    scope: CoroutineScope,

    clubMemberAsk: MutableState<Boolean>,

) {

    // delay is cancellable, so if the caller's coroutine is cancelled during the wait,
    // startCreateClub never runs.
    delay(1200)

    startCreateClub(onNeedLogin = onNeedLogin, clubs = clubs, onCreateClub = onCreateClub, scope = scope, clubMemberAsk = clubMemberAsk)

}
