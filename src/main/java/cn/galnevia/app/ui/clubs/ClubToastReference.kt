/*
 * Wraps toast on a given notice state as a message callback.
 */
package cn.galnevia.app.ui.clubs

private fun toastReference(notice: ClubNoticeState) = { msg: String -> toast(notice, msg) }
