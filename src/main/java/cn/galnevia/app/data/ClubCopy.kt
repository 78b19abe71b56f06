/*
 * Supplies the club feature's user-facing Chinese text: fixed labels as compile-time constants,
 * plus small functions that splice a count, name or city into a template. Nothing here holds
 * state, and no call order matters. The city-based messages pass the city through
 * ClubGroups.shortCity before inserting it. Several constants carry identical text under different
 * names, so each screen can reference its own label.
 */
package cn.galnevia.app.data

/** 俱乐部功能的用户可见文案(纯函数)。 */
object ClubCopy {
    // tabs
    const val TAB_RIDES = "约伴"
    const val TAB_CLUBS = "俱乐部"

    // guide
    const val GUIDE_SUB = "加入后一起约跑"
    const val EMPTY_CREATE = "创建俱乐部"
    const val ALL = "全部"
    /**
     * The count is inserted as is, with no range check, so 3 gives "3 位成员" and -1 gives "-1 位成员".
     */
    fun members(n: Int) = "$n 位成员"
    /**
     * Whatever ClubGroups.shortCity returns is placed directly before the suffix, with no
     * separator.
     */
    fun emptyCity(city: String) = "${ClubGroups.shortCity(city)}还没有俱乐部"
    const val EMPTY_SUB = "建一个,让同城摩友找到你们"
    const val MEMBER_ONLY = "创建俱乐部为会员权益"
    const val MEMBER_OPEN = "开通会员"
    const val REQUIREMENT_PREFIX = "加入要求:"
    /**
     * Combines the shortened city with the club count, for example n = 4 inserts "4" between the
     * city and "个本地俱乐部".
     */
    fun guideTitle(city: String, n: Int) = "${ClubGroups.shortCity(city)}有 $n 个本地俱乐部"
    const val LOAD_FAILED = "没能加载俱乐部"
    const val REFRESH_FAILED = "刷新失败,稍后再试"
    const val RETRY = "重试"
    const val NO_CITY_TITLE = "选个城市,看看本地俱乐部"

    // detail
    const val LOCKED_SUB = "加入俱乐部后可见"
    const val CONTACT_TITLE = "加入微信群"
    const val WECHAT_SUB = "群主微信,加好友后拉你进群"
    const val WECHAT_LABEL = "微信号"
    const val WECHAT_HINT = "填写群主微信号"
    const val SHOW_WECHAT = "显示微信号"
    const val COPY = "复制"
    const val COPIED = "微信号已复制"
    const val SHOW_QR = "显示群二维码"
    const val CONTACT_EMPTY = "会长还没有设置微信群加入方式"
    const val CONTACT_EMPTY_OWNER = "成员暂时看不到微信群加入方式"
    const val CONTACT_SETUP = "去设置"
    const val CONTACT_REPORT = "加群信息失效?告诉会长"
    const val CONTACT_REPORTED = "已告诉会长"
    const val CONTACT_REPORT_CONFIRM = "告诉会长"
    const val CONTACT_REPORT_CONFIRM_TITLE = "告诉会长加群信息失效了?"
    const val QR_TITLE = "群二维码"
    const val QR_SAVE = "保存到相册"
    const val QR_SAVED = "已保存到相册"
    const val QR_SAVE_FAILED = "没能保存,请稍后再试"
    const val QR_EXPIRED_OWNER = "已过期,请更新"
    const val QR_EXPIRED_MEMBER = "已过期,等会长更新"
    const val QR_PENDING = "新二维码审核中"
    const val CHIP_HIDDEN = "已下架"
    const val CHIP_PENDING = "审核中"
    const val CHIP_JOINED = "已加入"
    const val CHIP_OWNER = "会长"
    const val CONTACT_UNFILLED = "已开启但未填写,成员暂时看不到"
    const val CONTACT_UNFILLED_QR = "已开启但未上传,成员暂时看不到"

    // join
    const val JOIN = "加入俱乐部"
    const val JOINED = "已加入"
    const val APPLY = "申请加入"
    const val APPLIED = "已申请,等待会长同意"
    const val APPLY_NOTE = "会长会看到你的骑手名片"
    const val JOIN_CODE = "输集结码"
    const val LOCKED_ALL = "微信群加入方式、成员和留言"
    const val LOCKED_NO_CONTACT = "成员和留言"

    // leave
    const val LEAVE_CONFIRM = "退出"
    const val LEAVE_TITLE = "退出这个俱乐部?"

    // comments
    fun comments(n: Int) = if (n > 0) "留言 $n" else "留言"
    const val COMMENT_EMPTY = "还没有留言"
    const val COMMENT_HINT = "写留言…"

    /**
     * Only reports the limit it is given; the length check itself happens elsewhere.
     */
    fun commentTooLong(max: Int) = "留言最多 $max 字"
    const val COMMENT_DELETE = "删除"
    const val COMMENT_DELETED = "已删除"
    const val COMMENT_SEND = "发送"
    const val COMMENT_REPORT = "举报该留言"
    const val COMMENT_DELETE_TITLE = "删除这条留言?"

    // apply
    fun applyTitle(name: String) = "申请加入「$name」"
    const val APPLY_HINT = "附一句话(选填)"
    const val APPLY_SUBMIT = "提交申请"

    // manage
    const val MANAGE_MEMBERS = "成员管理"
    fun applications(n: Int) = "$n 条申请"
    const val APPROVE = "同意"
    const val REJECT = "拒绝"
    const val REJECT_TITLE = "拒绝这条申请?"
    const val WITHDRAW = "撤回"
    const val MEMBER_REMOVE = "移出俱乐部"
    const val MEMBER_TRANSFER = "转让会长"
    const val REVIEW_NEW = "审核中,通过后别人才能看到"
    const val REVIEW_CHANGE = "修改审核中,通过后生效"
    const val REVIEW_REJECTED = "未通过审核"
    const val REVIEW_HIDDEN = "已被下架,别人看不到"
    /**
     * Days are printed verbatim, so the caller decides how they are computed and rounded.
     */
    fun cooldown(days: Int) = "申请未通过,$days 天后可以再申请"
    const val QR_VIEW = "查看"
    const val QR_UPLOAD = "上传"
    const val QR_UPDATE = "更新"
    const val QR_NOT_SET = "还没有上传"
    const val QR_NOT_WECHAT_SKIPPED = "这张不是微信群二维码,没有上传"

    // profile
    const val APPLICATIONS_TITLE = "加入申请"
    /**
     * Same number formatting as members, but with the shorter "人" unit.
     */
    fun peopleCount(n: Int) = "$n 人"

    // report
    const val REPORT_TITLE = "举报俱乐部"
    const val REPORTED = "已收到举报,感谢反馈"
    const val ACTION_FAILED = "操作失败,请稍后再试"
    const val NOT_FOUND = "这个俱乐部不存在或已解散"
    const val NETWORK_FAILED = "网络不给力,请检查网络后重试"

    // edit
    const val REMOVED = "已移出"
    /**
     * Like the other title functions, the name goes inside corner brackets without trimming.
     */
    fun removeTitle(name: String) = "把「$name」移出俱乐部?"
    const val REMOVE_CONFIRM = "移出"
    fun transferTitle(name: String) = "把会长转让给「$name」?"
    const val TRANSFER_BODY = "转让后你会成为普通成员,只有新会长能再转回给你。"
    const val TRANSFER_CONFIRM = "转让"
    const val DISSOLVE = "解散俱乐部"
    fun dissolveTitle(name: String) = "解散「$name」?"
    const val DISSOLVE_BODY = "解散后不能恢复,成员都会收到通知。"
    const val DISSOLVE_CONFIRM = "解散"

    // settings
    const val SETTINGS_TITLE = "俱乐部设置"
    const val DISCARD_TITLE = "放弃这次编辑?"
    const val DISCARD_KEEP = "继续编辑"
    const val DISCARD_CONFIRM = "放弃"

    // form
    const val SAVING = "保存中…"
    const val SAVE = "保存"
    const val SAVED_QUEUED = "已提交,审核通过后生效"
    const val SAVE_NOTE = "名称、简介、队徽、二维码审核后生效"
    const val NOTHING_TO_SAVE = "没有需要保存的修改"
    const val SAVED_OTHERS_PREFIX = "其他修改已保存;"
    const val FORM_CREATE_TITLE = "创建俱乐部"
    const val FORM_NAME = "名称"
    const val FORM_NAME_HINT = "2–20 字"
    const val FORM_CITY = "所在城市"
    const val FORM_CITY_NEEDED = "请选择所在城市"
    const val FORM_INTRO = "简介"
    const val FORM_INTRO_HINT = "跑什么路线、什么时候出发"
    const val FORM_NOTE = "审核通过后别人才能看到"
    const val FORM_SUBMIT = "提交审核"
    const val FORM_SUBMITTING = "提交中…"
    const val CHOOSE_CITY = "选择城市"
    const val UPLOADING = "上传中…"
    const val UPLOAD_WAIT = "图片还在上传"
    const val UPLOAD_FAILED_WAIT = "有图片没传成功,重试或换一张"

    // fields
    const val INTRO = "简介"
    const val ROUTE_PHOTOS = "照片"
    const val SCOPE_TITLE = "谁能看到"
    const val JOIN_BRAND = "车型"
    const val JOIN_REGION = "地区"
    const val JOIN_MODE_TITLE = "加入方式"
    const val JOIN_REQ_TITLE = "加入要求(选填)"
    const val ROUTE_PHOTOS_SUB = "选填,最多 3 张,第一张作封面"
    const val ROUTE_PHOTO_ADD = "添加"
    const val ROUTE_PHOTO_RETRY = "重试"

    // badges
    const val BADGE_CHOOSE = "选择队徽"
    const val REMOVE_IMAGE = "不用这张"
    const val FORM_BADGE_ADD = "上传队徽"
    const val BRAND_CHOOSE = "选择品牌"
    const val BRAND_SEARCH_HINT = "搜品牌名称"
    const val BRAND_PICKED = "指定品牌"
    /**
     * The maximum appears only in the title text and does not limit how many brands can be picked.
     */
    fun brandPickTitle(max: Int) = "指定品牌(最多 $max 个)"
    fun creator(name: String) = "$name 创建"
    fun owner(name: String) = "现任会长 $name"
    /**
     * A null, empty or whitespace-only name yields the generic notice. Otherwise the trimmed name
     * is used, so " 山野 " gives "「山野」已解散". The !! cannot throw here because the null case is
     * handled by the first branch.
     */
    fun dissolvedNotice(name: String?) =
        if (name?.trim().isNullOrEmpty()) "俱乐部已解散" else "「${name!!.trim()}」已解散"

    const val OWNER_BADGE = "会长"
    /**
     * Returned by about whenever the remote description is blank.
     */
    const val ABOUT_FALLBACK =
        "俱乐部是同城摩友的组织。加入后可获取会长提供的微信群加入方式,日常交流请在微信群内进行。"

    /**
     * isBlank treats empty and whitespace-only text alike, so "  " gets the fallback. Non-blank
     * text is returned unchanged, including any leading or trailing spaces.
     */
    fun about(remote: String) = if (remote.isBlank()) ABOUT_FALLBACK else remote
    /**
     * Differs from members in wording and order: 12 gives "成员 12" here versus "12 位成员" there.
     */
    fun memberCount(n: Int) = "成员 $n"
    const val SAVED = "已保存"
    const val DONE = "完成"

    // menu
    const val MENU_SETTINGS = "俱乐部设置"
    const val MENU_LEAVE = "退出俱乐部"
    const val MENU_REPORT = "举报"

    // shared
    const val CANCEL = "取消"
    const val SEARCH_HINT = "搜俱乐部名称"
    const val SEARCH_EMPTY = "没有找到相关俱乐部"
    const val JOIN_MODE_APPROVAL = "需会长同意"
    const val JOIN_MODE_OPEN = "直接加入"
    const val SCOPE_ALL = "所有人"
    const val SCOPE_MEMBERS = "仅成员"
    const val REQ_ANY = "不限"
    const val REGION_CITY = "本市"
    const val REGION_PROVINCE = "本省"

    // groups
    const val GROUP_CITY = "本市"
    const val GROUP_OWNED = "我创建的"
    const val GROUP_MINE = "我加入的"
    const val CREATE = "创建"
    /**
     * Same text as MANAGE_MEMBERS; the two can diverge independently.
     */
    const val MEMBERS_TITLE = "成员管理"
    const val MEMBERS_LIST_TITLE = "成员"
    const val START_RIDE = "发起"
}
