/*
 * Process-wide mutable switches for screenshot mode; as top-level vars any code in the module can
 * set or read them, and nothing here resets them.
 */
package cn.galnevia.app.ui.clubs

/**
 * 截屏模式开关，缺省为 false / 0。
 */
internal var clubTabInitialForShot = false
internal var clubAutoSendForShot = false
internal var clubAutoApplyForShot = false
internal var clubAutoReportForShot = 0
internal var clubCommentAutoSendForShot = false
internal var clubRidesEmptyForShot = false
internal var clubAutoCreateTapForShot = false
internal var clubCommentDraftForShot = false
internal var clubAutoAboutForShot = false
internal var clubAutoFocusCommentForShot = false
internal var clubAutoDeleteOwnForShot = false

/**
 * Always returns false, independent of clubTabInitialForShot.
 */
internal fun clubTabInitial(): Boolean = false
