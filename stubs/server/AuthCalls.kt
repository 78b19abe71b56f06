/*
 * Stand-in for the GalneVia backend's sign-in and account calls (v1/auth/…, v1/me, v1/me/phone/…,
 * v1/me/session/claim, v1/me/sessions, v1/me/profile, v1/me/avatar*). Sign-in is a plain stand-in:
 * sms/send keeps a random code and logs it, sms/verify checks it; WeChat login refuses any code
 * that WeChat did not give (none can reach this machine).
 */
package stubs.server

private const val SMS_TTL_MS = 5 * 60_000L

/** Sends (logs) a fresh 6-digit code for [phone]. */
private fun sendCode(phone: String, purpose: String) {
    if (phone.length != 11 || !phone.startsWith("1") || phone.any { !it.isDigit() })
        throw ApiError(400, "phone_invalid", "手机号格式不正确")
    val code = Db.digits(6)
    Db.smsCodes[phone] = code to System.currentTimeMillis() + SMS_TTL_MS
    StubServer.log("SMS code for $phone ($purpose): $code")
}

/** Checks and uses up the code sent to [phone]. */
private fun takeCode(phone: String, code: String) {
    val (kept, until) = Db.smsCodes[phone] ?: throw ApiError(400, "sms_code_invalid", "验证码错误或已过期")
    if (kept != code || System.currentTimeMillis() > until) throw ApiError(400, "sms_code_invalid", "验证码错误或已过期")
    Db.smsCodes.remove(phone)
}

fun authUser(u: User) = j(
    "id" to u.id, "nickname" to u.nickname, "hasPhone" to (u.phone != null), "phoneMasked" to u.phoneMasked(),
)

fun avatarJson(a: Avatar?) = a?.let { j("assetId" to it.assetId, "status" to it.status, "url" to it.url, "source" to it.source) }

fun profileResult(u: User) = j("user" to authUser(u), "banned" to u.banned, "avatar" to avatarJson(u.avatar))

/** Opens a session for [u] on the calling device; the device limit and single-online seat apply. */
private fun openSession(u: User, r: Req): Session {
    val label = r.s("model") ?: r.s("deviceModel") ?: r.header("X-WT-Model") ?: ""
    val s = Session(Db.token(), u.id, r.s("platform") ?: "android", label, r.s("appVersion") ?: "")
    val live = Db.sessions.values.filter { it.userId == u.id && it.revoked == null }.sortedBy { it.lastSeen }
    live.dropLast((u.maxDevices - 1).coerceAtLeast(0)).forEach { it.revoked = "device_limit" }
    if (u.singleOnline) live.forEach { it.active = false }
    Db.sessions[s.token] = s
    return s
}

private fun newUser(nickname: String?): User {
    val id = "u" + Db.nextId()
    return User(id, nickname?.takeIf { it.isNotBlank() } ?: "骑士${id.takeLast(4)}").also { Db.users[id] = it }
}

/** The sign-in answer; an invite code of nobody (or one's own) is rejected. */
private fun authResult(u: User, s: Session, invite: String?, isNew: Boolean): Any {
    val inviter = invite?.takeIf { it.isNotBlank() }?.let { c -> Db.users.values.firstOrNull { it.inviteCode.equals(c, true) && it !== u } }
    val rejected = !invite.isNullOrBlank() && (inviter == null || !isNew)
    if (inviter != null && !rejected) u.referral = j("inviterId" to inviter.id, "at" to now())
    return j("token" to s.token, "user" to authUser(u), "avatarUrl" to u.avatar?.url, "inviteCodeRejected" to rejected)
}

/** Ends [u] on the server: sessions revoked, their content left without author. */
fun deleteUser(u: User, reason: String) {
    Db.sessions.values.filter { it.userId == u.id }.forEach { it.revoked = reason }
    Db.users.remove(u.id)
    Sync.dropUser(u.id)
}

fun Router.authCalls() {
    post("v1/auth/sms/send", Auth.NONE) { r -> sendCode(r.need("phone"), "login"); OK }

    post("v1/auth/sms/verify", Auth.NONE) { r ->
        val phone = r.need("phone")
        takeCode(phone, r.need("code"))
        val found = Db.users.values.firstOrNull { it.phone == phone }
        val u = found ?: newUser(r.s("nickname")).also { it.phone = phone }
        authResult(u, openSession(u, r), r.s("inviteCode"), found == null)
    }

    post("v1/auth/wechat", Auth.NONE) { r ->
        val code = r.need("code")
        // Only WeChat can vouch for a code; no WeChat server answers here, so every code is refused.
        throw ApiError(401, "wechat_code_invalid", "微信授权无效,请改用手机号登录", mapOf("codeSeen" to code.isNotEmpty()))
    }

    post("v1/auth/logout") { r -> Db.sessions.remove(r.session!!.token); OK }

    post("v1/auth/logout-all") { r ->
        val mine = r.session!!
        val others = Db.sessions.values.filter { it.userId == mine.userId && it !== mine && it.revoked == null }
        others.forEach { it.revoked = "logout_all" }
        j("ok" to true, "revoked" to others.size)
    }

    delete("v1/auth/account") { r -> deleteUser(r.user, "account_deleted"); OK }

    get("v1/me") { r -> profileResult(r.user) }

    post("v1/me/phone/code") { r ->
        if (r.user.phone != null) throw ApiError(409, "phone_already_bound", "账号已绑定手机号")
        sendCode(r.need("phone"), "bind"); OK
    }

    post("v1/me/phone/bind") { r ->
        val u = r.user
        if (u.phone != null) throw ApiError(409, "phone_already_bound", "账号已绑定手机号")
        val phone = r.need("phone")
        takeCode(phone, r.need("code"))
        val owner = Db.users.values.firstOrNull { it.phone == phone }
        if (owner != null) {
            // The merge token stands for "move this phone from owner to u", once.
            val token = Db.token()
            merges[token] = Triple(u.id, owner.id, phone)
            throw ApiError(409, "phone_taken", "该手机号已关联其他账号", mapOf("mergeToken" to token))
        }
        u.phone = phone
        profileResult(u)
    }

    post("v1/me/phone/merge") { r ->
        val u = r.user
        val (uid, ownerId, phone) = merges.remove(r.need("mergeToken"))?.takeIf { it.first == u.id }
            ?: throw ApiError(400, "merge_token_invalid", "合并已失效,请重新绑定")
        if (u.id != uid) throw ApiError(400, "merge_token_invalid", "合并已失效,请重新绑定")
        Db.users[ownerId]?.let { deleteUser(it, "account_deleted") }
        u.phone = phone
        profileResult(u)
    }

    post("v1/me/session/claim") { r ->
        val mine = r.session!!
        val u = r.user
        val others = Db.sessions.values.filter { it.userId == u.id && it !== mine && it.revoked == null && it.active }
        val other = others.maxByOrNull { it.lastSeen }
        val force = r.b("force") == true
        when {
            other == null || !u.singleOnline -> { mine.active = true; j("result" to "claimed", "silent" to true) }
            !force -> j(
                "result" to "conflict",
                "other" to j("platform" to other.platform, "label" to other.label,
                    "idleSec" to ((System.currentTimeMillis() - other.lastSeen) / 1000).toInt()),
            )
            inLiveRally(other) -> j("result" to "denied_rally")
            else -> { others.forEach { it.active = false }; mine.active = true; j("result" to "claimed") }
        }
    }

    get("v1/me/sessions") { r ->
        val mine = r.session!!
        val u = r.user
        val list = Db.sessions.values.filter { it.userId == u.id && it.revoked == null }
        j(
            "sessions" to list.map {
                j("id" to it.id, "current" to (it === mine), "active" to it.active, "platform" to it.platform,
                    "label" to it.label, "appVersion" to it.appVersion, "createdAt" to it.createdAt,
                    "lastSeenAt" to java.time.Instant.ofEpochMilli(it.lastSeen).toString())
            },
            "others" to list.count { it !== mine }, "max" to u.maxDevices, "singleOnline" to u.singleOnline,
        )
    }

    patch("v1/me/profile") { r ->
        val name = r.need("nickname").trim()
        if (name.length > 20) throw ApiError(400, "bad_text", "昵称太长了")
        r.user.nickname = name
        profileResult(r.user)
    }

    put("v1/me/avatar") { r ->
        val img = Uploads.images[r.need("assetId")]?.takeIf { it.userId == r.user.id }
            ?: throw ApiError(404, "avatar_unusable", "这张头像不可用,请重新上传")
        r.user.avatar = Avatar(img.id, img.url, "upload")
        avatarJson(r.user.avatar)
    }

    post("v1/me/avatar/use-wechat") { _ ->
        // No account here carries a WeChat avatar (WeChat sign-in is refused).
        throw ApiError(409, "wechat_avatar_missing", "没有可用的微信头像")
    }

    delete("v1/me/avatar") { r -> r.user.avatar = null; OK }
}

/** mergeToken -> (asking user, phone owner, phone) */
private val merges = hashMapOf<String, Triple<String, String, String>>()

/** Whether [s]'s user rides in a rally on the road that this session pinged last. */
private fun inLiveRally(s: Session): Boolean = Db.rides.values.any { ride ->
    val m = ride.rally?.members?.get(s.userId)
    ride.rally?.departedAt != null && ride.rally?.closedAt == null && m != null && m.lastSession == s.token
}
