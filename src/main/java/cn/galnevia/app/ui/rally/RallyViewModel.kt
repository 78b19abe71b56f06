package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyLocalStore

/**
 * Getters recompute on every read; a null snapshot gives an empty sharing list and no meet point.
 */
class RallyViewModel {

    /**
     * Key used to look up the locally stored ride title.
     */
    private val rideId: String

    /** 正在分享位置的其他队友昵称。 */
    val sharingNames: List<String>
        get() = snapshot?.members.orEmpty()
            .filter { it.sharing && it.userId != meUserId }
            .map { it.nickname.ifEmpty { "野径骑手" } }

    /** 本地持久资料里的场次显示标题（不一定有）。 */
    val knownTitle: String? get() = RallyLocalStore.titleOf(rideId)

    /** 集合点文案（非空白才有值）。 */
    val meetPointLabel: String?
        get() = snapshot?.meetPoint?.takeIf { it.isNotBlank() }

    /** 登录已过期的分享中断：UI 提示重新登录。 */
    val interruptedNeedsLogin: Boolean
        get() = (presence as? RallySharingPresence.Interrupted)?.reason == "登录已失效"
}
