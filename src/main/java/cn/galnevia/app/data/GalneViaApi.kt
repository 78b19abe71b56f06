/*
 * Declares the app's HTTP surface as a Retrofit interface, one method per endpoint, all resolved
 * against the client's base URL except where an @Url argument supplies the address. Methods that
 * return a plain DTO are suspend calls: a non-2xx status surfaces to the caller as an exception,
 * and the body is decoded into the DTO. Methods that return retrofit2.Response leave the status to
 * the caller, who reads the code and, for ResponseBody, consumes and closes the raw bytes.
 * Per-call hints such as read timeouts in seconds, quiet 401 handling, anonymous sending and
 * Idempotency-Key travel as request headers, so changing a timeout here means changing a header
 * string. The two methods that return retrofit2.Call do nothing until the caller executes or
 * enqueues them.
 */
package cn.galnevia.app.data

import cn.galnevia.app.ui.offroad.ImportCheckBody
import cn.galnevia.app.ui.offroad.OffroadComputeBody
import cn.galnevia.app.ui.offroad.OffroadEntriesResult
import cn.galnevia.app.ui.offroad.OffroadPublishBody
import cn.galnevia.app.ui.offroad.OffroadPublishResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * GalneVia API 接口。
 */
interface GalneViaApi {

    // 配置
    @GET("v1/config") suspend fun appConfig(): AppConfigDto

    // 认证：微信登录 + 手机验证码登录
    @POST("v1/auth/wechat") suspend fun wechatLogin(@Body body: WechatLoginBody): AuthResult
    /**
     * Only asks the server to send a code and returns a bare OkResult; no session comes back until
     * smsVerify succeeds.
     */
    @POST("v1/auth/sms/send") suspend fun smsSend(@Body body: SmsSendBody): OkResult
    /**
     * Returns the same AuthResult type as wechatLogin, so both login paths can finish with the
     * same session handling.
     */
    @POST("v1/auth/sms/verify") suspend fun smsVerify(@Body body: SmsVerifyBody): AuthResult
    /** 登出当前会话。 */
    @POST("v1/auth/logout") suspend fun logout(@Header("Authorization") bearer: String): OkResult
    /** 登出全部设备。 */
    @POST("v1/auth/logout-all") suspend fun logoutAll(): LogoutAllResult
    /** 注销账号。 */
    @DELETE("v1/auth/account") suspend fun deleteAccount(@Header("Authorization") bearer: String): OkResult

    // 本人资料
    @GET("v1/me") suspend fun me(): ProfileResult

    // 手机号：发码 / 绑定 / 合并（绑定与合并 401 抑噪）
    @POST("v1/me/phone/code") suspend fun phoneCode(@Body body: PhoneCodeBody): OkResult
    /**
     * The static header value "1" is attached to every bind request; the merge call below carries
     * the same header.
     */
    @Headers("X-WT-Quiet-401: 1")
    @POST("v1/me/phone/bind") suspend fun phoneBind(@Body body: PhoneBindBody): ProfileResult
    /**
     * Shares the ProfileResult response type with phoneBind, so a caller can refresh the profile
     * the same way after either call.
     */
    @Headers("X-WT-Quiet-401: 1")
    @POST("v1/me/phone/merge") suspend fun phoneMerge(@Body body: PhoneMergeBody): ProfileResult

    // 规划
    @POST("v1/ai/plan")
    @Headers("X-WT-Read-Timeout: 90")
    suspend fun planRoute(@Body body: AIPlanRequest, @Query("refresh") refresh: Int? = null): AIPlanResponse

    // 异步规划作业：提交 / 查询 / 取消；提交带 Idempotency-Key。
    @POST("v1/ai/plan/jobs")
    @Headers("X-WT-Read-Timeout: 15")
    suspend fun submitPlanJob(@Body body: AIPlanRequest, @Query("refresh") refresh: Int?, @Header("Idempotency-Key") key: String): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Polls the job by the id taken from the submit response; the raw Response lets the caller
     * tell a finished job from a pending one by status code and body.
     */
    @GET("v1/ai/plan/jobs/{id}")
    @Headers("X-WT-Read-Timeout: 10")
    suspend fun pollPlanJob(@Path("id") id: String): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Uses the same path as pollPlanJob but with DELETE, and has the same 10-second read-timeout
     * header.
     */
    @DELETE("v1/ai/plan/jobs/{id}")
    @Headers("X-WT-Read-Timeout: 10")
    suspend fun cancelPlanJob(@Path("id") id: String): retrofit2.Response<okhttp3.ResponseBody>

    // 路线详情
    @GET("v1/routes/{id}") suspend fun routeDetail(@Path("id") id: String): RouteDetail
    // 按编号查路线 id
    @GET("v1/routes/by-no") suspend fun routeIdByNo(@Query("no") no: String): RouteIdResult
    // 发布路线
    @POST("v1/routes/publish") suspend fun publishRoute(@Body body: PublishRouteBody): PublishRouteResult
    // 路线评分
    @POST("v1/routes/{id}/rate") suspend fun rateRoute(@Path("id") id: String, @Body body: RateBody): RateResult

    // 路线打卡
    @POST("v1/routes/{id}/checkin") suspend fun checkinRoute(@Path("id") id: String, @Body body: CheckinBody): CheckinResult
    /**
     * Undoes a check-in with DELETE on the path that checkinRoute POSTs to, and returns the same
     * CheckinResult shape.
     */
    @DELETE("v1/routes/{id}/checkin") suspend fun cancelCheckin(@Path("id") id: String): CheckinResult
    /**
     * Without an explicit limit the query is sent as limit=20.
     */
    @GET("v1/routes/{id}/checkins") suspend fun checkins(@Path("id") id: String, @Query("limit") limit: Int = 20): CheckinsResponse

    // 地区
    @GET("v1/regions") suspend fun regions(@Query("parentId") parentId: String? = null): List<Region>

    /**
     * Sends two multipart parts, kind and file, that the caller must build; the reply stays an
     * untyped JsonElement, so any field lookup happens at the call site.
     */
    @Headers("X-WT-Read-Timeout: 90")
    @Multipart @POST("v1/uploads/image")
    suspend fun uploadImage(@Part kind: MultipartBody.Part, @Part file: MultipartBody.Part): JsonElement

    // 路单坐标补录
    @PATCH("v1/rides/{id}") suspend fun fillRideCoords(@Path("id") id: String, @Body body: FillRideCoordsBody): FillRideCoordsResult

    // 车队：开启并取口令
    @POST("v1/rides/{id}/rally/open") suspend fun rallyOpen(@Path("id") id: String): RallyCodeResult
    // 重置口令
    @POST("v1/rides/{id}/rally/code/reset") suspend fun rallyResetCode(@Path("id") id: String): RallyCodeResult
    // 口令 → 车队（POST body 传口令，不进 query）
    @POST("v1/rally/resolve")
    suspend fun rallyResolve(@Body body: RallyResolveBody): RallyResolved
    // 车队同意书文案
    @GET("v1/rally/consent-text") suspend fun rallyConsentText(): RallyConsentText
    // 加入车队
    @POST("v1/rides/{id}/rally/join") suspend fun rallyJoin(@Path("id") id: String, @Body body: RallyJoinBody): RallyJoinResult
    // 离开车队
    @POST("v1/rides/{id}/rally/leave") suspend fun rallyLeave(@Path("id") id: String): RallyAck
    @GET("v1/rides/{id}/rally")
    // 车队快照：短超时，401 抑噪。
    @Headers("X-WT-Read-Timeout: 12", "X-WT-Quiet-401: 1")
    suspend fun rallySnapshot(@Path("id") id: String): RallySnapshot
    /**
     * Carries no body and no custom headers, so it uses the client's default read timeout and
     * ordinary 401 handling.
     */
    @POST("v1/rides/{id}/rally/follow")
    suspend fun rallyFollow(@Path("id") id: String): RallyFollowResult
    // 位置 ping：短超时，401 抑噪。
    @POST("v1/rides/{id}/rally/ping") @Headers("X-WT-Read-Timeout: 12", "X-WT-Quiet-401: 1")
    suspend fun rallyPing(@Path("id") id: String, @Body body: RallyPingBody): RallySnapshot
    // 发车
    @POST("v1/rides/{id}/rally/depart") suspend fun rallyDepart(@Path("id") id: String): RallyDepartResult
    // 到达
    @POST("v1/rides/{id}/rally/arrive") suspend fun rallyArrive(@Path("id") id: String): RallyAck
    // 求助：401 抑噪。
    @POST("v1/rides/{id}/rally/help") @Headers("X-WT-Quiet-401: 1") suspend fun rallyHelp(@Path("id") id: String): RallyAck
    // 移交队长 / 接受 / 拒绝
    @POST("v1/rides/{id}/rally/transfer") suspend fun rallyTransfer(@Path("id") id: String, @Body body: RallyTransferBody): RallyTransferResult
    /**
     * Takes only the ride id with no body; the pending transfer that is accepted is identified on
     * the server side.
     */
    @POST("v1/rides/{id}/rally/transfer/accept") suspend fun rallyTransferAccept(@Path("id") id: String): RallyTransferAcceptResult
    /**
     * Declines the pending transfer and returns the generic RallyAck rather than a
     * transfer-specific result.
     */
    @POST("v1/rides/{id}/rally/transfer/decline") suspend fun rallyTransferDecline(@Path("id") id: String): RallyAck
    // 移出队伍
    @POST("v1/rides/{id}/rally/kick") suspend fun rallyKick(@Path("id") id: String, @Body body: RallyKickBody): RallyAck
    // 共享状态
    @POST("v1/rides/{id}/rally/share") suspend fun rallyShare(@Path("id") id: String, @Body body: RallyShareBody): RallyAck
    // 共享状态（显式带 Bearer）；401 抑噪。
    @Headers("X-WT-Quiet-401: 1")
    @POST("v1/rides/{id}/rally/share") suspend fun rallyShareWithAuth(@Header("Authorization") bearer: String, @Path("id") id: String, @Body body: RallyShareBody): RallyAck
    // 关停共享；401 抑噪。
    @Headers("X-WT-Quiet-401: 1")
    @POST("v1/rides/{id}/rally/share") suspend fun rallyShareOff(@Path("id") id: String, @Body body: RallyShareBody): RallyAck
    // 车队语音令牌（地址由调用方给出）：15s 超时，401 抑噪。
    @POST @Headers("X-WT-Read-Timeout: 15", "X-WT-Quiet-401: 1") suspend fun rallyVoiceToken(@Url url: String, @Body body: RequestBody): retrofit2.Response<okhttp3.ResponseBody>
    /** 关闭车队。 */
    @POST("v1/rides/{id}/rally/close") suspend fun rallyClose(@Path("id") id: String): RallyAck
    /** 终点结束确认。 */
    @POST("v1/rides/{id}/rally/final-end")
    suspend fun rallyFinalEnd(@Path("id") id: String, @Body body: RallyFinalEndBody): RallyFinalEndResult
    /** 邀请感兴趣者。 */
    @POST("v1/rides/{id}/rally/invite-interested") suspend fun rallyInviteInterested(@Path("id") id: String): RallyInviteSent

    /**
     * Uploads one track as two multipart parts, metadata and points, with a 60-second read timeout
     * to allow for large point payloads.
     */
    @Headers("X-WT-Read-Timeout: 60")
    @Multipart @PUT("v1/me/sync/tracks/{id}")
    suspend fun syncPutTrack(@Path("id") id: String, @Part meta: MultipartBody.Part, @Part points: MultipartBody.Part): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Retrofit leaves the since parameter off the URL when it is null.
     */
    @GET("v1/me/sync/tracks") suspend fun syncTracks(@Query("since") since: String?): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Returns the raw Response, so a failed delete shows up as a status code, not an exception.
     */
    @DELETE("v1/me/sync/tracks/{id}") suspend fun syncDeleteTrack(@Path("id") id: String): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Takes a prebuilt RequestBody, so the caller chooses the serialization and content type of
     * the route payload.
     */
    @PUT("v1/me/sync/routes/{id}") suspend fun syncPutRoute(@Path("id") id: String, @Body body: RequestBody): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Same null-since behaviour as syncTracks: a null value sends no since parameter.
     */
    @GET("v1/me/sync/routes") suspend fun syncRoutes(@Query("since") since: String?): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Mirrors syncDeleteTrack for routes, with the outcome read from the status code.
     */
    @DELETE("v1/me/sync/routes/{id}") suspend fun syncDeleteRoute(@Path("id") id: String): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Fetches a track's points separately from the track list, with the longer 60-second read
     * timeout.
     */
    @GET("v1/me/sync/tracks/{id}/points")
    @Headers("X-WT-Read-Timeout: 60") suspend fun syncTrackPoints(@Path("id") id: String): retrofit2.Response<okhttp3.ResponseBody>

    /**
     * Reads the whole garage document in one call; there is no since parameter here, unlike tracks
     * and routes.
     */
    @GET("v1/me/sync/garage") suspend fun syncGarage(): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Replaces the garage with the caller-built body via PUT.
     */
    @PUT("v1/me/sync/garage") suspend fun syncPutGarage(@Body body: RequestBody): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Ledger reads use a 60-second read timeout, longer than the default.
     */
    @GET("v1/me/sync/ledger")
    @Headers("X-WT-Read-Timeout: 60") suspend fun syncLedger(): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Ledger writes use the same 60-second read timeout as ledger reads.
     */
    @PUT("v1/me/sync/ledger")
    @Headers("X-WT-Read-Timeout: 60") suspend fun syncPutLedger(@Body body: RequestBody): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Photos are keyed by vehicleId rather than by a photo id, so each vehicle has one photo slot
     * at this path.
     */
    @PUT("v1/me/sync/garage/photos/{vehicleId}")
    @Headers("X-WT-Read-Timeout: 60") suspend fun syncPutPhoto(@Path("vehicleId") id: String, @Body body: RequestBody): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Returns the raw photo bytes in ResponseBody, which the caller must consume and close.
     */
    @GET("v1/me/sync/garage/photos/{vehicleId}")
    @Headers("X-WT-Read-Timeout: 60") suspend fun syncGetPhoto(@Path("vehicleId") id: String): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Removes the photo stored for that vehicleId; the status code is the only result.
     */
    @DELETE("v1/me/sync/garage/photos/{vehicleId}") suspend fun syncDeletePhoto(@Path("vehicleId") id: String): retrofit2.Response<okhttp3.ResponseBody>
    // 同步状态
    @GET("v1/me/sync") suspend fun syncStatus(): retrofit2.Response<okhttp3.ResponseBody>
    // 同步开关写入
    @PUT("v1/me/sync") suspend fun syncSetEnabled(@Body body: RequestBody): retrofit2.Response<okhttp3.ResponseBody>

    // 评论 / 收藏
    @POST("v1/routes/{id}/comments") suspend fun postComment(@Path("id") id: String, @Body body: CommentBody): Comment
    /**
     * Route comments are fetched in one call, with no limit or paging parameters.
     */
    @GET("v1/routes/{id}/comments") suspend fun comments(@Path("id") id: String): CommentsResponse
    /**
     * A single POST with no body, named as a toggle; the FavoriteResult it returns is what the
     * caller has to read the new state from.
     */
    @POST("v1/routes/{id}/favorite") suspend fun toggleFavorite(@Path("id") id: String): FavoriteResult
    /** 我收藏的路线。 */
    @GET("v1/me/favorites") suspend fun myFavorites(): FavoritesResponse

    // 路单
    @GET("v1/me/footprint") suspend fun footprint(): Footprint
    /** 上报里程。 */
    @POST("v1/me/distance") suspend fun reportDistance(@Body body: DistanceBody): DistanceResult
    /**
     * Returns the same DistanceResult type as reportDistance, so the stats read and the report
     * reply share one model.
     */
    @GET("v1/me/stats") suspend fun myStats(): DistanceResult
    /**
     * Without an explicit limit the request asks for limit=50.
     */
    @GET("v1/rides") suspend fun rides(@Query("limit") limit: Int = 50): RideList
    /**
     * Creating a ride returns a RideInvite, the same type that ride(id) returns.
     */
    @POST("v1/rides") suspend fun createRide(@Body body: CreateRideBody): RideInvite
    /**
     * Fetches one ride by id with the same RideInvite model that createRide returns.
     */
    @GET("v1/rides/{id}") suspend fun ride(@Path("id") id: String): RideInvite
    /** 删除路单。 */
    @DELETE("v1/rides/{id}") suspend fun deleteRide(@Path("id") id: String): JsonObject
    /**
     * Sends the interest flag in InterestBody and returns an InterestResult.
     */
    @POST("v1/rides/{id}/interest") suspend fun rideInterest(@Path("id") id: String, @Body body: InterestBody): InterestResult
    /**
     * Uses the same CommentBody and Comment types as route comments, only under the rides path.
     */
    @POST("v1/rides/{id}/comments") suspend fun postRideComment(@Path("id") id: String, @Body body: CommentBody): Comment
    /**
     * Lists ride comments with the same CommentsResponse shape that route comments use.
     */
    @GET("v1/rides/{id}/comments") suspend fun rideComments(@Path("id") id: String): CommentsResponse

    // 匿名→注册迁移
    @POST("v1/me/session/claim") fun sessionClaimCall(@Body body: ClaimBody): retrofit2.Call<ClaimResult>

    // 首骑命名
    @PATCH("v1/routes/{id}/first-ride") suspend fun setFirstRideAnonymous(@Path("id") id: String, @Body body: FirstRideNameBody): FirstRideNameResponse
    /**
     * Lists the first rides credited to the signed-in user in one MyFirstRidesResponse.
     */
    @GET("v1/me/first-rides") suspend fun myFirstRides(): MyFirstRidesResponse
    // 路单关联/更换路线
    @PATCH("v1/rides/{id}")
    suspend fun setRideRoute(@Path("id") id: String, @Body body: SetRideRouteBody)
    /**
     * POST on the path that setFirstRideAnonymous PATCHes; claiming and renaming are told apart
     * only by the HTTP method and the body type.
     */
    @POST("v1/routes/{id}/first-ride") suspend fun claimFirstRide(@Path("id") id: String, @Body body: FirstRideClaimBody): FirstRideClaimResponse

    // 兑换码
    @GET("v1/me/gift-codes") suspend fun giftCodes(): GiftCodes
    /**
     * Redeems a code sent in the body; the outcome is read from RedeemResult.
     */
    @POST("v1/redeem") suspend fun redeem(@Body body: RedeemBody): RedeemResult

    // 邀请安装归因
    @POST("v1/referral/install")
    @Headers("X-WT-Read-Timeout: 10")
    suspend fun referralInstall(@Body body: ReferralInstallBody): ReferralInstallResult

    // 会员
    @GET("v1/me/membership") suspend fun membership(): Membership
    // 支付
    @GET("v1/pay/products") suspend fun payProducts(@Query("channel") channel: String): PayProductsResp
    /**
     * Creates an order from CreatePayOrderBody; the response carries what payOrder needs as its
     * {no} path value.
     */
    @POST("v1/pay/orders") suspend fun createPayOrder(@Body body: CreatePayOrderBody): PayOrderResp
    /**
     * Looks up an order's status by order number rather than by a numeric id.
     */
    @GET("v1/pay/orders/{no}") suspend fun payOrder(@Path("no") no: String): PayOrderStatus
    // 删除通知
    @DELETE("v1/notifications/{id}") suspend fun deleteNotification(@Path("id") id: String): retrofit2.Response<Unit>

    /**
     * Carries a 3-second read-timeout header, the shortest in the file, and returns Response so
     * the caller reads the status code itself.
     */
    @POST("v1/nav/car-road")
    @Headers("X-WT-Read-Timeout: 3", "X-WT-Quiet-401: 1") // 401 抑噪：不弹 SignIn
    suspend fun carRoad(@Body body: CarRoadReqBody): retrofit2.Response<CarRoadResp>

    // 摩托通行判断：快速查询 3s / 确认 8s，均 401 抑噪
    @POST("v1/nav/moto-gate")
    @Headers("X-WT-Read-Timeout: 3", "X-WT-Quiet-401: 1")
    suspend fun motoGate(@Body body: MotoGateReqBody): retrofit2.Response<MotoGate>
    /**
     * Hits the same moto-gate endpoint with the same body as motoGate; the only difference is the
     * 8-second read timeout instead of 3.
     */
    @POST("v1/nav/moto-gate")
    @Headers("X-WT-Read-Timeout: 8", "X-WT-Quiet-401: 1")
    suspend fun motoGateConfirm(@Body body: MotoGateReqBody): retrofit2.Response<MotoGate>

    // 分段规划（Quiet 版 401 抑噪）
    @POST("v1/nav/segment-plan")
    @Headers("X-WT-Read-Timeout: 45")
    suspend fun navSegmentPlan(@Body body: NavSegReqBody): retrofit2.Response<NavSegmentPlan>
    /**
     * Identical to navSegmentPlan except for the added X-WT-Quiet-401 header; callers pick one by
     * which 401 behaviour they want.
     */
    @POST("v1/nav/segment-plan")
    @Headers("X-WT-Read-Timeout: 45", "X-WT-Quiet-401: 1")
    suspend fun navSegmentPlanQuiet(@Body body: NavSegReqBody): retrofit2.Response<NavSegmentPlan>

    // 沿线派生信息
    @POST("v1/nav/along")
    suspend fun navAlong(@Body body: AlongRequest.Body): retrofit2.Response<AlongResp>

    // 巡航跟随：定时上报，短超时 6s；401 抑噪。
    @POST("v1/cruise/tick")
    @Headers("X-WT-Read-Timeout: 6", "X-WT-Quiet-401: 1")
    suspend fun cruiseTick(@Body body: CruiseTickBody): CruiseTickResp

    // 巡航同意书：同意 / 状态 / 撤回
    @POST("v1/cruise/consent")
    suspend fun cruiseConsent(@Body body: CruiseConsentBody): retrofit2.Response<Unit>

    /**
     * Reads consent state as a typed DTO, so a non-2xx reply throws instead of returning a status.
     */
    @GET("v1/cruise/status")
    suspend fun cruiseStatus(): CruiseStatusDto

    /**
     * Revokes consent with DELETE on the path that cruiseConsent POSTs to; the Response<Unit>
     * result carries only the status.
     */
    @DELETE("v1/cruise/consent")
    suspend fun cruiseRevoke(): retrofit2.Response<Unit>

    // 附近路线聚合
    @GET("v1/routes/nearby/clusters")
    suspend fun nearbyClusters(
        @Query("minLat") minLat: Double, @Query("minLon") minLon: Double,
        @Query("maxLat") maxLat: Double, @Query("maxLon") maxLon: Double,
    ): NearbyClustersResponse

    // 附近路线列表
    @GET("v1/routes/nearby")
    suspend fun nearbyRoutes(
        @Query("lat") lat: Double, @Query("lon") lon: Double,
        @Query("limit") limit: Int = 8,
    ): NearbyResponse

    // 搜索
    @GET("v1/routes/search")
    suspend fun searchRoutes(
        @Query("regionId") regionId: String? = null,
        @Query("travelMode") travelMode: String? = null,
        @Query("vehicleType") vehicleType: String? = null,
        @Query("distanceMinM") distanceMinM: Int? = null,
        @Query("distanceMaxM") distanceMaxM: Int? = null,
        @Query("durationMaxS") durationMaxS: Int? = null,
        @Query("difficulty") difficulty: String? = null,
        @Query("sort") sort: String = "hot",
        // 自己的位置
        @Query("lat") lat: Double? = null,
        @Query("lon") lon: Double? = null,
        @Query("curvy") curvy: String? = null,     // 弯感筛选
        @Query("surface") surface: String? = null, // 路面筛选
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): SearchResponse

    // AI 轨迹分析
    @POST("v1/ai/analyze-track")
    @Headers("X-WT-Read-Timeout: 60")
    suspend fun analyzeTrack(@Body body: AnalyzeTrackBody): AnalyzeTrackResult

    // 语音识别：13s 超时
    @POST("v1/asr")
    @Headers("X-WT-Read-Timeout: 13", "X-WT-Skip-Claim: 1")
    suspend fun asr(@Body pcm: RequestBody): retrofit2.Response<AsrResult>

    // 语音合成 / 预置片段 / 热门列表；401 抑噪
    @POST("v1/tts")
    @Headers("X-WT-Read-Timeout: 12", "X-WT-Quiet-401: 1")
    suspend fun tts(@Body body: TtsReq): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Both voice and key go into the path, so any characters they contain are path-encoded by
     * Retrofit.
     */
    @GET("v1/tts/clip/{voice}/{key}")
    @Headers("X-WT-Read-Timeout: 15", "X-WT-Quiet-401: 1")
    suspend fun ttsClip(@Path("voice") voice: String, @Path("key") key: String): retrofit2.Response<okhttp3.ResponseBody>
    /**
     * Lists hot clips for one voice, which is passed as a query parameter.
     */
    @GET("v1/tts/hot")
    @Headers("X-WT-Read-Timeout: 15", "X-WT-Quiet-401: 1")
    suspend fun ttsHot(@Query("voice") voice: String): retrofit2.Response<TtsHotResp>

    // 实时天气（匿名）
    @GET("v1/weather/now")
    @Headers("X-WT-Anonymous: 1", "X-WT-Read-Timeout: 8")
    suspend fun weatherNow(@Query("lat") lat: Double, @Query("lon") lon: Double): retrofit2.Response<WeatherNow>

    // 车型目录 ETag 条件拉
    @GET("v1/vehicles/catalog")
    suspend fun vehicleCatalog(@Header("If-None-Match") etagQuoted: String?): retrofit2.Response<okhttp3.ResponseBody>

    // 车型 logo SVG
    @GET("static/vehicle-logos/{key}.svg")
    suspend fun vehicleLogo(@Path("key") key: String): retrofit2.Response<okhttp3.ResponseBody>

    // 骑士标签定义 ETag 条件拉（匿名）
    @GET("v1/rider-tags/defs")
    @Headers("X-WT-Anonymous: 1", "X-WT-Read-Timeout: 10")
    suspend fun riderTagDefs(@Header("If-None-Match") etagQuoted: String?): retrofit2.Response<okhttp3.ResponseBody>

    // 骑士卡：GET 取用户名片；PUT 保存自己的
    @GET("v1/users/{id}/card")
    suspend fun userCard(@Path("id") userId: String): RiderPublicCard
    /**
     * Returns the bare ResponseBody rather than a Response wrapper, so a non-2xx reply throws and
     * a successful body must still be closed by the caller.
     */
    @PUT("v1/me/rider-card")
    suspend fun putRiderCard(@Body body: RiderCardPut): okhttp3.ResponseBody

    /** 更新资料（改名）。 */
    @PATCH("v1/me/profile")
    suspend fun updateProfile(@Body body: RenameBody): ProfileResult

    /** 使用微信头像。 */
    @POST("v1/me/avatar/use-wechat")
    suspend fun useWeChatAvatar(): JsonElement

    /** 绑定头像。 */
    @PUT("v1/me/avatar")
    suspend fun bindAvatar(@Body body: AvatarBindBody): JsonElement

    /** 移除头像。 */
    @DELETE("v1/me/avatar")
    suspend fun removeAvatar(): JsonElement

    // 车友会徽章预设
    @GET("v1/clubs/badge-presets")
    suspend fun clubBadgePresets(): JsonElement
    // 车友会
    @GET("v1/clubs") suspend fun clubs(@Query("cityRegionId") cityRegionId: String?, @Query("lat") lat: Double?, @Query("lon") lon: Double?, @Query("scope") scope: String?, @Query("keyword") keyword: String?, @Query("limit") limit: Int): JsonElement
    /**
     * The caller supplies the Idempotency-Key, so a retried create reuses the same key.
     */
    @POST("v1/clubs") suspend fun clubCreate(@Header("Idempotency-Key") key: String, @Body body: ClubCreateBody): JsonElement
    /**
     * Club replies from here down are untyped JsonElement, so field names are checked only where
     * they are read.
     */
    @GET("v1/clubs/{id}") suspend fun clubDetail(@Path("id") id: String): JsonElement
    /**
     * Lists the signed-in user's clubs with no paging parameters.
     */
    @GET("v1/clubs/mine") suspend fun clubsMine(): JsonElement
    /**
     * Joins with POST on the path that clubLeave DELETEs.
     */
    @POST("v1/clubs/{id}/join") suspend fun clubJoin(@Path("id") id: String): JsonElement
    /**
     * Leaves the club with DELETE on the same join path.
     */
    @DELETE("v1/clubs/{id}/join") suspend fun clubLeave(@Path("id") id: String): JsonElement
    /**
     * Submits an application with a body, unlike clubJoin, which has none.
     */
    @POST("v1/clubs/{id}/applications") suspend fun clubApply(@Path("id") id: String, @Body body: ClubApplyBody): JsonElement
    /**
     * Withdraws only the caller's own application through the fixed mine segment.
     */
    @DELETE("v1/clubs/{id}/applications/mine") suspend fun clubWithdraw(@Path("id") id: String): JsonElement
    /**
     * Pages applications with explicit limit and offset; neither has a default here.
     */
    @GET("v1/clubs/{id}/applications") suspend fun clubApplications(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): JsonElement
    /**
     * The application id aid is a Long, while the club id stays a String.
     */
    @POST("v1/clubs/{id}/applications/{aid}/approve") suspend fun clubApprove(@Path("id") id: String, @Path("aid") aid: Long): JsonElement
    /**
     * Rejects with the same id and aid pair as clubApprove, under a different final path segment.
     */
    @POST("v1/clubs/{id}/applications/{aid}/reject") suspend fun clubReject(@Path("id") id: String, @Path("aid") aid: Long): JsonElement
    /**
     * Pages members with limit and offset; the caller must pass both.
     */
    @GET("v1/clubs/{id}/members") suspend fun clubMembers(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): JsonElement
    /**
     * Removes one member by uid from the club's member list.
     */
    @DELETE("v1/clubs/{id}/members/{uid}") suspend fun clubRemoveMember(@Path("id") id: String, @Path("uid") uid: String): JsonElement
    /**
     * Partially updates club fields through ClubPatchBody.
     */
    @PATCH("v1/clubs/{id}") suspend fun clubUpdate(@Path("id") id: String, @Body body: ClubPatchBody): JsonElement
    /**
     * DELETE on the club resource itself, unlike clubLeave, which targets the join path.
     */
    @DELETE("v1/clubs/{id}") suspend fun clubDissolve(@Path("id") id: String): JsonElement
    /**
     * Sends the transfer target in ClubTransferBody.
     */
    @POST("v1/clubs/{id}/transfer") suspend fun clubTransfer(@Path("id") id: String, @Body body: ClubTransferBody): JsonElement
    /**
     * Has no body and no idempotency key, unlike clubReport.
     */
    @POST("v1/clubs/{id}/contact-report") suspend fun clubContactReport(@Path("id") id: String): JsonElement
    /**
     * Unlike the other report calls, this one carries an Idempotency-Key and puts it between the
     * path id and the body.
     */
    @POST("v1/clubs/{id}/report") suspend fun clubReport(@Path("id") id: String, @Header("Idempotency-Key") key: String, @Body body: ReportBody): ReportResult
    /**
     * Comments take only a limit here, with no offset.
     */
    @GET("v1/clubs/{id}/comments") suspend fun clubComments(@Path("id") id: String, @Query("limit") limit: Int): JsonElement
    /**
     * Posting is keyed for idempotency and returns a typed Comment, not JsonElement.
     */
    @POST("v1/clubs/{id}/comments") suspend fun clubPostComment(@Path("id") id: String, @Header("Idempotency-Key") key: String, @Body body: ClubCommentBody): Comment
    /**
     * The comment id cid is a Long, matching likeComment and reportComment.
     */
    @DELETE("v1/clubs/{id}/comments/{cid}") suspend fun clubDeleteComment(@Path("id") id: String, @Path("cid") cid: Long): JsonElement

    // 提交意见反馈
    @POST("v1/feedback")
    suspend fun submitFeedback(@Body body: FeedbackBody): OkResult

    // 提交申诉
    @POST("v1/me/appeal")
    suspend fun submitAppeal(@Body body: AppealBody): AppealResult

    // 客户端崩溃上报（匿名）
    @Headers("X-WT-Anonymous: 1", "X-WT-Read-Timeout: 15")
    @POST("v1/diag/crash")
    fun crashReport(@Body body: okhttp3.RequestBody): retrofit2.Call<okhttp3.ResponseBody>

    // 功能事件上报(诊断):无会话时带 X-WT-Anonymous
    @POST("v1/diag/events")
    suspend fun diagEvents(
        @retrofit2.http.HeaderMap headers: Map<String, String>,
        @Body body: okhttp3.RequestBody,
    ): retrofit2.Response<okhttp3.ResponseBody>

    // 调试：写入探测
    @POST("v1/debug/probe-write")
    suspend fun debugProbeWrite(): OkResult

    /** 打开破冰邀约。 */
    @Headers("X-WT-Read-Timeout: 8", "X-WT-Quiet-401: 1")
    @POST("v1/me/icebreaker/open")
    suspend fun icebreakerOpen(): IcebreakerOffer

    // 会话列表
    @GET("v1/me/sessions") suspend fun mySessions(): SessionsResult
    // 通知中心：拉列表 / 全部已读
    @GET("v1/notifications") suspend fun notifications(): NotificationsResponse
    // 通知偏好：读 / 写
    @GET("v1/me/notification-prefs") suspend fun notificationPrefs(): NotificationPrefs
    /**
     * Sends the full NotificationPrefs object through PATCH and gets the updated preferences back
     * in the same type.
     */
    @PATCH("v1/me/notification-prefs") suspend fun setNotificationPrefs(@Body body: NotificationPrefs): NotificationPrefs
    /**
     * Marks notifications read with no body, so no specific ids are sent.
     */
    @POST("v1/notifications/read") suspend fun markNotificationsRead(): OkResult
    /**
     * Reads the user's current rally sharing state as MyRallySharing.
     */
    @GET("v1/me/rally/sharing") suspend fun myRallySharing(): MyRallySharing

    /**
     * Blocking sends the target in BlockBody.
     */
    @POST("v1/users/block") suspend fun blockUser(@Body body: BlockBody): OkResult
    /**
     * Unblocking passes targetUserId as a query parameter because this DELETE carries no body.
     */
    @DELETE("v1/users/block") suspend fun unblockUser(@Query("targetUserId") targetUserId: String): OkResult
    /**
     * Lists blocked users in one BlocksResult.
     */
    @GET("v1/users/blocks") suspend fun blocks(): BlocksResult
    /**
     * The comment id is a Long, and the like state is sent in LikeBody.
     */
    @POST("v1/comments/{id}/like") suspend fun likeComment(@Path("id") commentId: Long, @Body body: LikeBody): LikeResult

    // 举报
    @POST("v1/routes/{id}/report") suspend fun reportRoute(@Path("id") id: String, @Body body: ReportBody): ReportResult
    /**
     * Ride reports use a String id and the shared ReportBody and ReportResult.
     */
    @POST("v1/rides/{id}/report") suspend fun reportRide(@Path("id") id: String, @Body body: ReportBody): ReportResult
    /**
     * User reports follow the same body and result shape.
     */
    @POST("v1/users/{id}/report") suspend fun reportUser(@Path("id") id: String, @Body body: ReportBody): ReportResult
    /**
     * This is the only report call with a Long id, matching the Long comment ids elsewhere in the
     * interface.
     */
    @POST("v1/comments/{id}/report") suspend fun reportComment(@Path("id") id: Long, @Body body: ReportBody): ReportResult
    /**
     * Check-in reports use a String id.
     */
    @POST("v1/checkins/{id}/report") suspend fun reportCheckin(@Path("id") id: String, @Body body: ReportBody): ReportResult

    /**
     * POSTs a ReplicateBody to copy the route named by id and returns a ReplicateResult.
     */
    @POST("v1/routes/{id}/replicate")
    suspend fun replicateRoute(@Path("id") id: String, @Body body: ReplicateBody): ReplicateResult
    /** 设置路线路面。 */
    @PATCH("v1/routes/{id}") suspend fun setRouteSurface(@Path("id") id: String, @Body body: SetSurfaceBody): SetSurfaceResult

    // 越野路线入口
    @GET("v1/offroad/routes/{id}/entries")
    suspend fun offroadRouteEntries(@Path("id") id: String): OffroadEntriesResult
    /**
     * Computes entries from a posted body with a 45-second read timeout and returns the same
     * OffroadEntriesResult type as offroadRouteEntries.
     */
    @POST("v1/offroad/entries/compute")
    @Headers("X-WT-Read-Timeout: 45")
    suspend fun offroadComputeEntries(@Body body: OffroadComputeBody): OffroadEntriesResult
    // 越野路线发布
    @POST("v1/offroad/publish")
    @Headers("X-WT-Read-Timeout: 75")
    suspend fun offroadPublish(@Header("Idempotency-Key") key: String, @Body body: OffroadPublishBody): OffroadPublishResult
    // 导入检查
    @POST("v1/routes/import/check")
    @Headers("X-WT-Read-Timeout: 100")
    suspend fun offroadCheckImport(@Body body: ImportCheckBody): JsonObject

    // 由规划结果生成路线：读超时经 X-WT-Read-Timeout 头传入，默认 90 秒。
    @POST("v1/routes/from-plan")
    suspend fun routeFromPlan(@Header("X-WT-Read-Timeout") timeout: String = "90", @Body body: RouteFromPlanBody): RouteFromPlanResult
}
