/*
 * Builds a message callback that sends each message to toast.
 */
package cn.galnevia.app.ui.clubs

private fun toastReferenceOther(notice: ClubNoticeState) = { msg: String -> toast(notice, msg) }
