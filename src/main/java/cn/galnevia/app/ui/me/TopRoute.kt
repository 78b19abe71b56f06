/*
 * Defines the two routes that can be stacked over the Me tab, each with a fixed string key, and a
 * Saver that stores a route stack as those keys and rebuilds it from them.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 覆盖在 Me tab 之上的顶层路由栈。
 * - [Login]: 登录页。
 * - [AccountStatus]: 账号状态页。
 */
internal sealed interface TopRoute {
    data object Login : TopRoute
    data object AccountStatus : TopRoute

    /** 跨配置变更/进程被杀存活的持久键。 */
    val saveKey: String
        get() = when (this) {
            Login -> "login"
            AccountStatus -> "status"
        }

    companion object {
        fun fromSaveKey(k: String): TopRoute? = when (k) {
            "login" -> Login
            "status" -> AccountStatus
            else -> null
        }

        /**
         * Saving maps each route to its key in stack order, so [Login, AccountStatus] becomes
         * ["login", "status"]. Restoring maps keys back and drops any key fromSaveKey does not
         * recognise.
         */
        val stackSaver: Saver<SnapshotStateList<TopRoute>, Any> = listSaver(
            save = { stack -> stack.map { it.saveKey } },
            restore = { keys ->
                mutableStateListOf<TopRoute>().apply { addAll(keys.mapNotNull { fromSaveKey(it as String) }) }
            },
        )
    }
}
