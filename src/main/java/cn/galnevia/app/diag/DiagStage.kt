/*
 * Lists the diagnostic stages, each with a wire name and the stage-specific reasons it allows.
 * accepts admits a reason if it is in DiagReason.common or in the stage's own set. LAUNCH has an
 * empty set, so it admits only common reasons.
 */
package cn.galnevia.app.diag

enum class DiagStage(val wire: String, val ownReasons: Set<DiagReason>) {
    LAUNCH("launch", emptySet()),
    /**
     * DiagSDKAuth.reason can also return SERVER, NETWORK and UNKNOWN. These are absent from this
     * set, so SDK_AUTH accepts them only if they are in DiagReason.common.
     */
    SDK_AUTH("sdk_auth", setOf(DiagReason.KEY_REJECTED, DiagReason.QUOTA, DiagReason.SDK_INIT)),
    LOCATION("location", setOf(DiagReason.DENIED, DiagReason.RESTRICTED, DiagReason.SERVICE_OFF, DiagReason.NO_FIX, DiagReason.APPROXIMATE)),
    POI_SEARCH("poi_search", setOf(DiagReason.KEY_REJECTED, DiagReason.QUOTA)),
    ROUTE_PLAN("route_plan", setOf(DiagReason.NO_ROUTE, DiagReason.QUOTA, DiagReason.SDK_ERROR)),
    NAVI_START("navi_start", setOf(DiagReason.NO_PAGE, DiagReason.SDK_ROUTE, DiagReason.SDK_ERROR, DiagReason.NO_LOCATION)),
    NAVI_KILLED("navi_killed", setOf(DiagReason.OS_KILLED, DiagReason.ABNORMAL_EXIT, DiagReason.MEMORY)),
    NAVI_RESUME("navi_resume", setOf(DiagReason.EXPIRED, DiagReason.SDK_ROUTE, DiagReason.SDK_ERROR, DiagReason.NO_LOCATION)),
    /**
     * Reasons repeat across stages: QUOTA is listed for SDK_AUTH, POI_SEARCH, ROUTE_PLAN,
     * NAVI_VOICE, PLAN_JOB and SYNC.
     */
    NAVI_VOICE("navi_voice", setOf(DiagReason.BREAKER, DiagReason.OFF, DiagReason.QUOTA, DiagReason.REJECTED,
        DiagReason.BAD_TEXT, DiagReason.MEMBER, DiagReason.NO_CALLBACK, DiagReason.SESSION_LOST,
        DiagReason.NO_START, DiagReason.CUT, DiagReason.STALE)),
    PLAN_JOB("plan_job", setOf(DiagReason.QUOTA, DiagReason.NO_RESULT, DiagReason.EXPIRED, DiagReason.INTERRUPTED)),
    LOGIN("login", setOf(DiagReason.CODE_WRONG, DiagReason.CODE_EXPIRED, DiagReason.SMS_SEND, DiagReason.WECHAT_NOT_INSTALLED,
        DiagReason.WECHAT_DENIED, DiagReason.WECHAT_FAILED, DiagReason.APPLE_FAILED)),
    BIND_PHONE("bind_phone", setOf(DiagReason.CODE_WRONG, DiagReason.CODE_EXPIRED, DiagReason.SMS_SEND, DiagReason.PHONE_TAKEN)),
    IAP("iap", setOf(DiagReason.PRODUCTS_FETCH, DiagReason.PURCHASE_FAILED, DiagReason.PENDING, DiagReason.VERIFY_FAILED, DiagReason.RESTORE_FAILED)),
    PAY("pay", setOf(DiagReason.ORDER_CREATE, DiagReason.SDK_FAILED, DiagReason.NOT_INSTALLED, DiagReason.VERIFY_FAILED)),
    SYNC("sync", setOf(DiagReason.CONFLICT, DiagReason.TOO_LARGE, DiagReason.QUOTA)),
    UPLOAD("upload", setOf(DiagReason.TOO_LARGE, DiagReason.REJECTED, DiagReason.FORMAT)),
    PUSH("push", setOf(DiagReason.DENIED, DiagReason.REGISTER_FAILED, DiagReason.TOKEN_UPLOAD)),
    SECRET_STORE("secret_store", setOf(DiagReason.UNREADABLE, DiagReason.PLAIN_FALLBACK));

    /**
     * For example, ROUTE_PLAN accepts NO_ROUTE from its own set, while CODE_WRONG, listed only for
     * LOGIN and BIND_PHONE, passes there only if DiagReason.common contains it.
     */
    fun accepts(r: DiagReason): Boolean = r in DiagReason.common || r in ownReasons
}
