package cn.galnevia.app

import androidx.lifecycle.withStarted

/** 挂起直到 Activity 进入 STARTED；已达到则立即返回，已销毁则抛错。 */
internal suspend fun MainActivity.awaitStarted() {
    // Empty block: only the suspension until STARTED matters, nothing runs inside.
    lifecycle.withStarted { }
}
