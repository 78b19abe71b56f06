package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.TrackStore

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** 重命名：在 NonCancellable 中执行，调用方被取消时 rename 仍会跑完。 */
internal suspend fun renameTrack(id: String, name: String) = withContext(NonCancellable) { TrackStore.rename(id, name) }
