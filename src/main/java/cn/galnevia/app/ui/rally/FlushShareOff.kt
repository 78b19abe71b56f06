package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyShareOffOutbox

/** 按默认参数补发箱里的撤回共享;返回是否已清空。 */
internal suspend fun flushShareOff(): Boolean = RallyShareOffOutbox.flush()
