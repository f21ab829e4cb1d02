/*
 * Declares the backend HTTP API as a Retrofit interface, where each suspend method is one endpoint
 * and Retrofit builds the implementation at runtime from the annotations. Callers get an instance
 * from create() or createHeartbeat(). These differ only in OkHttp timeouts and in which headers
 * the logger hides. Token and chat credential values are sent exactly as passed, with nothing
 * added, so callers must supply them on every call. Results come back wrapped in Response, so an
 * HTTP error status arrives as a value whose code the caller checks; Gson decodes JSON bodies,
 * while config downloads return the raw ResponseBody.
 */
package com.calrivio.vpn

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Takes no Authorization header, so it can be called before the app holds any token.
     */
    @Headers("Accept: application/json")
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @Headers("Accept: application/json")
    @POST("api/device/vpn-status")
    suspend fun reportVpnStatus(
        @Header("Authorization") token: String,
        @Body request: VpnStatusRequest
    ): Response<GenericResponse>

    @Headers("Accept: application/json")
    @POST("api/device/heartbeat")
    suspend fun sendHeartbeat(
        @Header("Authorization") token: String,
        @Body request: DeviceHeartbeatRequest
    ): Response<GenericResponse>

    @Headers("Accept: application/json")
    @POST("api/device/connect")
    suspend fun connectDevice(
        @Header("Authorization") token: String,
        @Body request: DeviceConnectRequest
    ): Response<GenericResponse>

    /**
     * Gson writes the map as one JSON object with a numeric field per key, for example mapOf("up"
     * to 5L) becomes {"up":5}.
     */
    @PUT("api/traffic")
    @Headers("Accept: application/json")
    suspend fun updateTraffic(
        @Header("Authorization") token: String,
        @Body request: Map<String, Long>
    ): Response<LoginResponse>

    /**
     * This and getServersList hit the same path but expect different JSON shapes: this one an
     * object, the other a bare array. Only one can match a given body, and the mismatched one
     * fails during Gson conversion rather than returning an error Response.
     */
    @GET("api/servers")
    @Headers("Accept: application/json")
    suspend fun getServers(@Header("Authorization") token: String): Response<ServerListResponse>

    /**
     * Decodes the body as a top-level JSON array of servers.
     */
    @GET("api/servers")
    @Headers("Accept: application/json")
    suspend fun getServersList(@Header("Authorization") token: String): Response<List<Server>>

    @GET("api/user/servers")
    @Headers("Accept: application/json")
    suspend fun getUserServers(@Header("Authorization") token: String): Response<ServerListResponse>

    /**
     * Sends no Accept header and returns the raw ResponseBody, so the config text is never parsed.
     * A null protocol drops the query parameter, so serverId 7 with protocol "x" requests
     * api/user/servers/7/config?protocol=x, and with null just api/user/servers/7/config.
     */
    @GET("api/user/servers/{id}/config")
    suspend fun getServerConfig(
        @Header("Authorization") token: String,
        @Path("id") serverId: Int,
        @Query("protocol") protocol: String? = null
    ): Response<ResponseBody>

    @Headers("Accept: application/json")
    @POST("api/device/location")
    suspend fun sendLocation(
        @Header("Authorization") token: String,
        @Body request: DeviceLocationRequest
    ): Response<GenericResponse>

    @GET("api/notifications")
    @Headers("Accept: application/json")
    suspend fun getNotifications(@Header("Authorization") token: String): Response<HefaNotification>

    @GET("api/profile")
    @Headers("Accept: application/json")
    suspend fun getProfile(@Header("Authorization") token: String): Response<LoginResponse>

    @GET("api/service/info")
    @Headers("Accept: application/json")
    suspend fun getServiceInfo(@Header("Authorization") token: String): Response<ServiceInfoResponse>

    @GET("api/me")
    @Headers("Accept: application/json")
    suspend fun getUserProfile(@Header("Authorization") token: String): Response<LoginResponse>

    @GET("api/invite-reward")
    @Headers("Accept: application/json")
    suspend fun getInviteReward(@Header("Authorization") token: String): Response<InviteRewardResponse>

    @GET("api/users/search")
    @Headers("Accept: application/json")
    suspend fun searchUser(
        @Header("Authorization") token: String,
        @Query("username") username: String
    ): Response<SearchUserResponse>

    @Headers("Accept: application/json")
    @POST("api/referral/submit")
    suspend fun submitReferral(
        @Header("Authorization") token: String,
        @Body request: ReferralSubmitRequest
    ): Response<GenericResponse>

    /**
     * Sends no Authorization header, so tariffs load without a login.
     */
    @GET("api/tariffs")
    @Headers("Accept: application/json")
    suspend fun getTariffs(): Response<TariffResponse>

    @Headers("Accept: application/json")
    @POST("api/gift/dismiss")
    suspend fun dismissGift(
        @Header("Authorization") token: String,
        @Body request: DismissGiftRequest
    ): Response<DismissGiftResponse>

    /**
     * Sends no Authorization header; only the request body identifies the caller.
     */
    @Headers("Accept: application/json")
    @POST("api/vpn/verify-access-password")
    suspend fun verifyAccessPassword(
        @Body request: VerifyAccessPasswordRequest
    ): Response<VerifyAccessPasswordResponse>

    @Headers("Accept: application/json")
    @PUT("api/user/password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body request: ChangePasswordRequest
    ): Response<LoginResponse>

    @GET
    suspend fun downloadConfigByPath(
        @Header("Authorization") token: String,
        @retrofit2.http.Url url: String,
        @Query("user_id") userId: Int? = null
    ): retrofit2.Response<ResponseBody>

    @POST("api/library-versions/report")
    @Headers("Accept: application/json")
    suspend fun reportLibraryVersions(
        @Header("Authorization") token: String,
        @Body request: ReportLibraryVersionsRequest
    ): Response<GenericResponse>

    // ==================== Admin Messages ====================
    @GET("api/user/admin-messages")
    @Headers("Accept: application/json")
    suspend fun getAdminMessages(@Header("Authorization") token: String): Response<AdminMessagesResponse>

    /**
     * The id is put into the path, so id 12 posts to api/user/admin-messages/12/read.
     */
    @POST("api/user/admin-messages/{id}/read")
    @Headers("Accept: application/json")
    suspend fun markAdminMessageRead(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<GenericResponse>

    // ==================== Tickets ====================
    @GET("api/tickets/list")
    @Headers("Accept: application/json")
    suspend fun getTickets(
        @Header("Authorization") token: String?,
        @Query("device_id") deviceId: String
    ): Response<TicketListResponse>

    @POST("api/tickets/create")
    @Headers("Accept: application/json")
    suspend fun createTicket(
        @Header("Authorization") token: String?,
        @Body request: CreateTicketRequest
    ): Response<GenericResponse>

    /**
     * The token is nullable as in createTicket; ticketId fills the {id} path segment.
     */
    @POST("api/tickets/{id}/reply")
    @Headers("Accept: application/json")
    suspend fun replyTicket(
        @Header("Authorization") token: String?,
        @Path("id") ticketId: Int,
        @Body request: ReplyTicketRequest
    ): Response<GenericResponse>

    /**
     * Unlike the other ticket calls, the token here is non-null, and device_id goes in the query
     * string.
     */
    @DELETE("api/tickets/{id}")
    @Headers("Accept: application/json")
    suspend fun deleteTicket(
        @Header("Authorization") token: String,
        @Path("id") ticketId: Int,
        @Query("device_id") deviceId: String
    ): Response<LoginResponse>

    // ==================== Gift Transfer ====================
    @POST("api/gift-transfer/request")
    @Headers("Accept: application/json")
    suspend fun transferGift(
        @Header("Authorization") token: String,
        @Body request: TransferGiftRequest
    ): Response<TransferGiftResponse>

    // ==================== Public Chat API ====================
    @retrofit2.http.POST("api/guest/register")
    @Headers("Accept: application/json")
    suspend fun registerGuest(@Body request: GuestRegistrationRequest): Response<GuestRegistrationResponse>

    /**
     * Authenticated only by the chat credential header, with no Authorization token.
     */
    @retrofit2.http.POST("api/chat/guest/register")
    @Headers("Accept: application/json")
    suspend fun registerGuestChatDevice(
        @Header("X-Chat-Credential") chatCredential: String,
        @Body request: ChatGuestDeviceRegisterRequest
    ): Response<ChatDeviceRegisterResponse>

    /**
     * Carries both the user token and the chat credential, so both must be present.
     */
    @retrofit2.http.POST("api/chat/user/device/register")
    @Headers("Accept: application/json")
    suspend fun registerUserChatDevice(
        @Header("Authorization") token: String,
        @Header("X-Chat-Credential") chatCredential: String,
        @Body request: ChatUserDeviceRegisterRequest
    ): Response<ChatDeviceRegisterResponse>

    // تأیید کانال برای میهمان
    @FormUrlEncoded
    @retrofit2.http.POST("api/chat/guest/broadcasting/auth")
    @Headers("Accept: application/json")
    suspend fun guestBroadcastingAuth(
        @Header("X-Chat-Credential") chatCredential: String,
        @retrofit2.http.Field("socket_id") socketId: String,
        @retrofit2.http.Field("channel_name") channelName: String
    ): Response<BroadcastingAuthResponse>

    // تأیید کانال برای کاربر ثبت‌نام‌کرده
    @FormUrlEncoded
    @retrofit2.http.POST("api/chat/user/broadcasting/auth")
    @Headers("Accept: application/json")
    suspend fun userBroadcastingAuth(
        @Header("Authorization") token: String,
        @Header("X-Chat-Credential") chatCredential: String,
        @retrofit2.http.Field("socket_id") socketId: String,
        @retrofit2.http.Field("channel_name") channelName: String
    ): Response<BroadcastingAuthResponse>

    /**
     * The credential is non-null here, while the read variant below accepts null and then omits
     * the header.
     */
    @retrofit2.http.POST("api/chat/guest/messages/{messageId}/delivered")
    @Headers("Accept: application/json")
    suspend fun markGuestMessageDelivered(
        @Header("X-Chat-Credential") chatCredential: String,
        @Path("messageId") messageId: Int
    ): Response<GenericResponse>

    /**
     * A null chatCredential drops the X-Chat-Credential header from the request.
     */
    @retrofit2.http.POST("api/chat/guest/messages/{messageId}/read")
    @Headers("Accept: application/json")
    suspend fun markGuestMessageRead(
        @Header("X-Chat-Credential") chatCredential: String?,
        @Path("messageId") messageId: Int
    ): Response<GenericResponse>

    /**
     * A null token drops the Authorization header, while the chat credential is always sent.
     */
    @retrofit2.http.POST("api/chat/user/messages/{messageId}/delivered")
    @Headers("Accept: application/json")
    suspend fun markUserMessageDelivered(
        @Header("Authorization") token: String?,
        @Header("X-Chat-Credential") chatCredential: String,
        @Path("messageId") messageId: Int
    ): Response<GenericResponse>

    /**
     * Either header may be null, and each null one is left off the request.
     */
    @retrofit2.http.POST("api/chat/user/messages/{messageId}/read")
    @Headers("Accept: application/json")
    suspend fun markUserMessageRead(
        @Header("Authorization") token: String?,
        @Header("X-Chat-Credential") chatCredential: String?,
        @Path("messageId") messageId: Int
    ): Response<GenericResponse>

    // ==================== App update ====================
    @GET("api/app/version")
    @Headers("Accept: application/json")
    suspend fun getLatestVersion(): Response<VersionInfo>

    /**
     * Both factories share one base URL and one log tag; they differ only in timeout settings and
     * header redaction.
     */
    companion object {
        // Must end in "/". Retrofit rejects a base URL without it, and every relative path above
        // is appended after it. The system property calrivio.api.url points it elsewhere.
        private val BASE_URL get() = System.getProperty("calrivio.api.url", "https://api.example/")

        // Builds a fresh OkHttpClient and Retrofit on every call. BASE_URL is read again each
        // time, so a changed system property only affects instances created afterwards.
        fun create(): ApiService {
            // Forwards each line from the OkHttp logger to Logcat at debug level.
            val logging = HttpLoggingInterceptor { message ->
                Log.d("HEFA_API", message)
            }
            // HEADERS logs request and response lines with their headers but never the bodies.
            logging.level = HttpLoggingInterceptor.Level.HEADERS
            // A redacted header still shows its name in the log, but its value is hidden.
            logging.redactHeader("Authorization")
            // ماسک‌کردن هدر X-Chat-Credential در لاگ HTTP
            logging.redactHeader("X-Chat-Credential")

            // Sets connect and read limits of 15 seconds. No call timeout is set, so OkHttp's
            // default applies and a full call has no overall cap.
            val okHttp = OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            // Gson converts JSON request and response bodies; methods returning ResponseBody skip
            // that conversion.
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }

        /**
         * Dedicated heartbeat API with 10s connect, read and call timeouts.
         */
        fun createHeartbeat(): ApiService {
            // Same logging setup as create().
            val logging = HttpLoggingInterceptor { message ->
                Log.d("HEFA_API", message)
            }
            // As in create(), bodies are not logged.
            logging.level = HttpLoggingInterceptor.Level.HEADERS
            // Only Authorization is hidden here; X-Chat-Credential is not redacted in this client.
            logging.redactHeader("Authorization")

            // The callTimeout caps the whole call end to end, covering connecting, writing and
            // reading. A heartbeat therefore fails after 10 seconds in total, even when connect
            // and read each stay under their own limits.
            val okHttp = OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()

            // Builds a separate Retrofit over the shorter-timeout client; the base URL and
            // converter match create().
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
