/*
 * Declares the radio app's REST endpoints as a Retrofit interface and builds the client that
 * serves them. The companion object wires a lazy chain: the first read of apiService builds
 * retrofit, which pulls in the shared gson and okHttp instances and takes its base URL from the
 * extrafm.server property, or BASE_URL when that is unset. Each method only returns a Call, and
 * nothing is sent until the caller executes or enqueues it. Calls that need a login take the whole
 * Authorization header value from the caller. The companion also holds fixed socket addresses,
 * error codes and other shared constants.
 */
package com.evrelor.extrafm.services.network.contract

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evrelor.extrafm.services.model.ArticleDto
import com.evrelor.extrafm.services.network.model.ChatMessageDto
import com.evrelor.extrafm.services.network.model.PaymentFormUrlDTO
import com.evrelor.extrafm.services.network.model.PlayListDto
import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.services.network.model.ShowDto
import com.evrelor.extrafm.services.network.model.SongDto
import com.evrelor.extrafm.services.network.model.UserAuthDto
import com.evrelor.extrafm.services.network.model.UserDto

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime from these annotations; JsonObject bodies and
 * typed results pass through the Gson converter.
 */
interface ApiService {



     //// POST METHODS BEGIN ////
     //@formatter:off

    @POST("/rest/api/authenticate")
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")

    fun postLogin(
        @Field("email") email: String,
        @Field("password") password: String
    ) : Call<UserAuthDto>


    /**
     * The authorization string is sent exactly as given, so any scheme prefix must already be in
     * it.
     */
    @POST("/rest/api/shop/purchase")
    fun postPurchase(
        @Body body: JsonObject,
        @Header("Authorization") authorization: String
    ): Call<UserDto>

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path instead
     * of the host root; for a bare host such as BASE_URL both give the same address.
     */
    @POST("rest/api/password/email")
    fun postForgotPassword(
        @Query("email") email: String
    ): Call<ResponseBody>


    /**
     * All four values travel as query parameters, not in a body; the token parameter's name comes
     * from EXTRA_TOKEN_PARAMETER_NAME, which must stay const to be usable in the annotation.
     */
    @POST("/rest/api/password/reset")
    fun postResetPassword(
        @Query(EXTRA_TOKEN_PARAMETER_NAME) token: String,
        @Query("email") email: String,
        @Query("password") password: String,
        @Query("password_confirmation") passwordConfirm: String
    ): Call<ResponseBody>

    /**
     * The Accept header asks the server for JSON so the reply can be parsed into
     * PaymentFormUrlDTO.
     */
    @Headers("Accept: application/json")
    @POST("/rest/api/initializeSongPurchase")
    fun initiateSongPurchase(
        @Body bid: JsonObject,
        @Header("Authorization") authorization: String
    ): Call<PaymentFormUrlDTO>



    @POST("/rest/api/user/update")
    fun postUserUpdate( @Body body: JsonObject,
                        @Header("Authorization") authorization: String): Call<UserDto>

    /**
     * songId replaces {songId} in the path (URL-encoded), and the reply is read as a raw
     * JsonArray.
     */
    @Headers("Accept: application/json")
    @POST("/rest/api/songs/{songId}/purchase")
    fun reserveSong(@Header("Authorization") authorization: String, @Path("songId") songId: String): Call<JsonArray>

    /**
     * The body is converted by Gson, so it is sent as JSON.
     */
    @POST("/rest/api/register")
    @Headers("Content-Type: application/json")
    fun postRegister(
        @Body body: JsonObject
    ): Call<UserDto>


    @Headers("Content-Type: application/json")
    @POST("/rest/api/email/resend")
    fun requestResendEmailVerification(
        @Body body: JsonObject
    ): Call<JsonObject>





    //@formatter:on
    //// POST METHODS END ////



    //// GET METHODS BEGIN ////
    //@formatter:off

    @GET("/rest/api/playlists/current")
    fun getCurrentPlaylist(): Call<List<PlayListDto>>

    @GET("/rest/api/posts")
    fun getNewsFeed(): Call<List<ArticleDto>>

    @GET("/rest/api/messages")
    fun getChatFeed(): Call<ArrayList<ChatMessageDto>>

    @GET("/rest/api/songs/history/all")
    fun getSongPlayHistory(): Call<List<SongDto>>

    @GET("/rest/api/shop/items")
    fun getAllShopItems(): Call<ArrayList<ShopGroupDto>>

    /**
     * The reply is returned unparsed; the caller must read and close the ResponseBody to release
     * the connection.
     */
    @GET("/rest/api/resources/privacy-policy")
    fun getTerms(): Call<ResponseBody>

    @GET("/rest/api/shows")
    fun getShows(): Call<List<ShowDto>>


    //@formatter:on
    //// GET METHODS END ////



    companion object Factory {

        const val BASE_URL = "https://radio.example"
        const val CHAT_SERVER_IP = "ws://203.0.113.10"
        const val CHAT_SERVER_PORT =  1334

        const val SERVER_STATUS_SOCKET_IP = "wss://radio.example"
        const val SERVER_STATUS_PORT = 1336


        /**
         * The one setting that points the app at another server: the system property
         * extrafm.server (such as http://127.0.0.1:8080), read once when the app starts. The REST
         * API, the chat socket (/chat), the status socket (/status) and the stream (/stream) are
         * then all taken from it; without it the addresses the code names stand.
         */
        val server: String? = System.getProperty("extrafm.server")

        // Name of the query parameter that carries the reset token in postResetPassword.
        const val EXTRA_TOKEN_PARAMETER_NAME = "token"
        const val ERROR_CODE_EMAIL_TAKEN = 3
        const val ERROR_CODE_NICKNAME_TAKEN = 5
        const val DEFAULT_AVATAR_ID = 1
        const val DEFAULT_AVATAR_SHOP_ITEM_ID = 1
        // Built at compile time from BASE_URL, so it does not follow the extrafm.server setting.
        const val DEFAULT_AVATAR_PLACEHOLDER = BASE_URL + "/storage/avatars/img_avatar_placeholder.png"
        const val DEFAULT_SONG_COVER_STRING = "songs/placeholder.png"
        // 1000 is the WebSocket close code for a normal closure.
        const val SOCKET_CLOSE_NORMAL = 1000
        const val SOCKET_CLOSE_REASON = "normal closure"


        // Each lazy value is built once, on first access, under synchronization, so every caller
        // shares the same instance.
        val gson: Gson by lazy { setupGson() }
        val okHttp: OkHttpClient by lazy { setupOkHttp() }
        private val retrofit: Retrofit by lazy { setupRetrofit() }
        val apiService: ApiService by lazy { setupApiService() }


        // Connect, read and write each get 30 seconds; a request that stalls longer fails with a
        // timeout delivered to the Call as an IOException.
        private fun setupOkHttp(): OkHttpClient {
            return OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build()
        }


        // Lenient parsing accepts loosely formed JSON such as unquoted names, and pretty printing
        // also applies to request bodies the converter writes, so they go out indented.
        private fun setupGson(): Gson {
            return GsonBuilder()
                                .setLenient()
                                .setPrettyPrinting()
                                .create()
        }

        // Reading gson and okHttp here is what forces those lazy values; a base URL with a path
        // must end in "/" or baseUrl throws.
        private fun setupRetrofit(): Retrofit {
            return Retrofit.Builder()
                                .baseUrl(server ?: BASE_URL)
                                .addConverterFactory(GsonConverterFactory.create(gson))
                                .client(okHttp)
                                .build()
        }

        private fun setupApiService(): ApiService {
            return retrofit.create(ApiService::class.java)
        }
    }
}
