package cn.galnevia.app.data

/** 会员未到期时再买的确认框:标题与正文。 */
data class RepurchaseConfirm(val title: String, val body: String)
