package cn.galnevia.app.data

/**
 * Returned by ClubJoin.react. Unmatched or null statuses map to Inline.
 */
enum class ClubJoinReaction {
    NeedLogin, // 401
    Gone, // 404（非 club_application_not_found）
    Refresh, // 409 已加入/开放/已申请/冷却/关闭，或申请 404
    RefreshQuiet, // 409 club_join_needs_approval
    Inline, // 其余错误
}
