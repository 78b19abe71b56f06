/*
 * Turns a club's review status into a user-facing message, or null when nothing needs saying.
 */
package cn.galnevia.app.data

// 把审核状态转成对人说的话

object ClubReviewText {

    // 缺 settings 或没有需要提示的状态时返回 null
    fun text(d: ClubDetail): String? {
        // Without settings or review, no message is shown, even for a hidden card.
        val review = d.settings?.review ?: return null
        return when {
            // A hidden card outranks any review state.
            d.card.status == "hidden" -> "已被下架,别人看不到"
            // Kind "change" means an edit under review; any other kind counts as a first
            // submission.
            review.state == "pending" -> if (review.kind == "change") "修改审核中,通过后生效" else "审核中,通过后别人才能看到"
            review.state == "rejected" -> {
                // A null or blank reason falls back to the bare rejection message.
                val reason = review.rejectReason.orEmpty().trim()
                if (reason.isEmpty()) "未通过审核" else "未通过审核:$reason"
            }
            else -> null
        }
    }
}
