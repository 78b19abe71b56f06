package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyShareOffOutbox

/** 补发本 rideId 在箱里的撤回共享;返回是否已清空。 */
internal suspend fun RallyViewModel.flushRideShareOff(): Boolean =
    RallyShareOffOutbox.flush(rideId)
