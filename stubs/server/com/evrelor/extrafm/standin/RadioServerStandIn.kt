// Stand-in for the radio's server, which can't be had here: its REST API, the chat and status
// WebSockets, the payment form, the stream and the pictures under /storage, on a free loopback port.
// It does the real work in memory, starting from the seed data in stubs/server/seed.json, and serves
// the pictures from stubs/server/storage. The app is pointed at it by the system property
// extrafm.server (see ApiService.server).
package com.evrelor.extrafm.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class RadioServerStandIn(seedFile: File = File("stubs/server/seed.json")) : Dispatcher() {

    class User(val id: Int, var firstName: String, var lastName: String, var nickname: String, var email: String,
               var password: String, var verified: Boolean, var avatarId: Int, var credits: Int, var totalCredits: Int,
               val ownedItems: MutableList<Int>)

    class SongPurchase(val id: Int, val userId: Int, val songId: Int, var paid: Boolean = false)

    private val gson = Gson()
    private val mockServer = MockWebServer()
    private val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val storage = File(seedFile.absoluteFile.parentFile, "storage")
    lateinit var url: String
        private set

    val users = CopyOnWriteArrayList<User>()
    private val tokens = HashMap<String, Int>()
    private val verificationTokens = HashMap<String, Int>()
    private val resetTokens = HashMap<String, String>()
    /** The e-mails the server has sent, as (address, link), oldest first. */
    val outbox = CopyOnWriteArrayList<Pair<String, String>>()
    val songPurchases = CopyOnWriteArrayList<SongPurchase>()
    /** The chat, oldest message first. */
    val messages = CopyOnWriteArrayList<JsonObject>()
    /** Paths a test has made fail with a server error. */
    val failingPaths = CopyOnWriteArraySet<String>()
    /** Paths a test holds unanswered until it takes them out again. */
    val heldPaths = CopyOnWriteArraySet<String>()
    /** Every request the server has answered, as "METHOD path". */
    val requests = CopyOnWriteArrayList<String>()
    /** The open chat and status sockets. */
    val chatSockets = CopyOnWriteArrayList<WebSocket>()
    val statusSockets = CopyOnWriteArrayList<WebSocket>()
    private var currentSongIndex = 0
    private var songChangedAt = System.currentTimeMillis()
    var playlistActive = true
        set(value) {
            field = value
            sendStatus()
        }

    fun start(): String {
        mockServer.dispatcher = this
        mockServer.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${mockServer.port}"
        reset()
        return url
    }

    /** Goes back to the seed data: users, sessions, mail, purchases and chat as first loaded. */
    @Synchronized
    fun reset() {
        listOf(users, outbox, songPurchases, messages, failingPaths, heldPaths).forEach { it.clear() }
        listOf(tokens, verificationTokens, resetTokens).forEach { it.clear() }
        playlistActive = true
        seed.getAsJsonArray("users").forEach { u ->
            val o = u.asJsonObject
            users.add(User(o["id"].asInt, o["first_name"].asString, o["last_name"].asString, o["nickname"].asString,
                o["email"].asString, o["password"].asString, o["verified"].asBoolean, o["avatar_id"].asInt,
                o["credits"].asInt, o["total_credits"].asInt, o["owned_items"].asJsonArray.map { it.asInt }.toMutableList()))
        }
        seed.getAsJsonArray("messages").forEach { messages.add(chatMessage(it.asJsonObject.deepCopy())) }
    }

    /** The billing stand-in answers unpaid; only a test's own call marks a purchase paid. */
    fun markPaid(purchaseId: Int) {
        songPurchases.first { it.id == purchaseId }.paid = true
    }

    /** Moves the radio on to the next song at once; it also moves on by itself every minute. */
    fun nextSong() {
        currentSongIndex++
        songChangedAt = System.currentTimeMillis()
    }

    private fun seedArray(name: String): JsonArray =
        JsonParser.parseString(seed.getAsJsonArray(name).toString().replace("{server}", url)).asJsonArray

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath()
        requests.add("${request.method} $path")
        while (path in heldPaths) Thread.sleep(20)
        val user = request.getHeader("Authorization")?.substringAfter(' ')?.let { tokens[it] }?.let { id -> users.first { it.id == id } }
        return synchronized(this) {
            when {
                path in failingPaths -> MockResponse().setResponseCode(500)
                path == "/chat" -> MockResponse().withWebSocketUpgrade(chatListener)
                path == "/status" -> MockResponse().withWebSocketUpgrade(statusListener)
                path == "/stream" -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(tone()))
                    .throttleBody(8000, 1, TimeUnit.SECONDS)
                // A body that does not say it is JSON is read as a form, which has none of the fields.
                path == "/rest/api/register" -> register(if (request.getHeader("Content-Type").orEmpty().startsWith("application/json")) json(request) else JsonObject())
                path == "/rest/api/authenticate" -> authenticate(form(request.body.readUtf8()))
                path == "/rest/api/email/resend" -> resend(json(request)["email"]?.asString ?: "")
                path.startsWith("/verify/") -> verify(path.substringAfterLast('/'))
                path == "/rest/api/password/email" -> forgotPassword(request.requestUrl!!.queryParameter("email") ?: "")
                path == "/rest/api/password/reset" -> resetPassword(request.requestUrl!!)
                path == "/rest/api/posts" -> ok(seedArray("posts"))
                path == "/rest/api/shows" -> ok(seedArray("shows"))
                path == "/rest/api/shop/items" -> ok(seedArray("shop"))
                path == "/rest/api/messages" -> ok(JsonArray().apply { messages.forEach { add(it) } })
                path == "/rest/api/resources/privacy-policy" -> MockResponse().setBody(seed["privacy_policy"].asString)
                path == "/rest/api/playlists/current" -> ok(playlist(user))
                path == "/rest/api/songs/history/all" -> ok(history())
                path.startsWith("/payment/") -> payment(path.substringAfterLast('/').toInt())
                path.startsWith("/songPurchase") -> MockResponse().setBody("done")
                path.startsWith("/storage/") -> picture(File(storage, path.removePrefix("/storage/")))
                !path.startsWith("/rest/api/") -> MockResponse().setResponseCode(404)
                user == null -> error(401, 1, "Unauthenticated.")
                path == "/rest/api/user/update" -> updateUser(user, json(request))
                path == "/rest/api/shop/purchase" -> purchaseShopItem(user, json(request)["shop_item_id"].asInt)
                path.matches(Regex("/rest/api/songs/\\d+/purchase")) -> reserveSong(user, path.split('/')[4].toInt())
                path == "/rest/api/initializeSongPurchase" -> initializeSongPurchase(user, json(request)["song_id"].asInt)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun json(request: RecordedRequest): JsonObject = JsonParser.parseString(request.body.readUtf8()).asJsonObject

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun ok(body: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: Int, message: String) =
        ok(JsonObject().apply { addProperty("type", 1); addProperty("code", code); addProperty("message", message) }).setResponseCode(status)

    private fun register(body: JsonObject): MockResponse {
        val email = body["email"]?.asString ?: return error(422, 1, "The email field is required.")
        val nickname = body["nickname"].asString
        if (users.any { it.email.equals(email, true) }) return error(422, 3, "The email has already been taken.")
        if (users.any { it.nickname.equals(nickname, true) }) return error(422, 5, "The nickname has already been taken.")
        val user = User((users.maxOfOrNull { it.id } ?: 0) + 1, body["first_name"].asString, body["last_name"].asString,
            nickname, email, body["password"].asString, false, 1, 0, 0, mutableListOf(1))
        users.add(user)
        sendVerification(user)
        return ok(userJson(user)).setResponseCode(201)
    }

    private fun sendVerification(user: User) {
        val token = UUID.randomUUID().toString()
        verificationTokens[token] = user.id
        outbox.add(user.email to "$url/verify/$token")
    }

    private fun verify(token: String): MockResponse {
        val id = verificationTokens.remove(token) ?: return MockResponse().setResponseCode(404)
        users.first { it.id == id }.verified = true
        return MockResponse().setBody("verified")
    }

    private fun authenticate(form: Map<String, String>): MockResponse {
        val user = users.firstOrNull { it.email.equals(form["email"], true) && it.password == form["password"] }
            ?: return error(401, 1, "Wrong e-mail or password.")
        if (!user.verified) return error(403, 2, "The account is not verified.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok(JsonObject().apply {
            add("user", userJson(user)); addProperty("access_token", token)
            addProperty("token_type", "Bearer"); addProperty("expires_in", 3600)
        })
    }

    private fun resend(email: String): MockResponse {
        val user = users.firstOrNull { it.email.equals(email, true) } ?: return error(404, 1, "Unknown user.")
        if (user.verified) return error(400, 1, "Already verified.")
        sendVerification(user)
        return ok(JsonObject().apply { addProperty("message", "sent") })
    }

    private fun forgotPassword(email: String): MockResponse {
        val user = users.firstOrNull { it.email.equals(email, true) } ?: return error(404, 1, "Unknown user.")
        val token = UUID.randomUUID().toString()
        resetTokens[token] = user.email
        outbox.add(user.email to "extrafm://password-reset?token=$token")
        return MockResponse().setBody("sent")
    }

    private fun resetPassword(url: okhttp3.HttpUrl): MockResponse {
        val email = resetTokens[url.queryParameter("token") ?: ""]
        val password = url.queryParameter("password") ?: ""
        if (email == null || !email.equals(url.queryParameter("email"), true) || password != url.queryParameter("password_confirmation"))
            return error(422, 1, "The token, e-mail or passwords do not match.")
        resetTokens.remove(url.queryParameter("token"))
        users.first { it.email == email }.password = password
        return MockResponse().setBody("reset")
    }

    private fun updateUser(user: User, body: JsonObject): MockResponse {
        body["credits"]?.let { user.totalCredits += maxOf(0, it.asInt - user.credits); user.credits = it.asInt }
        body["email"]?.let { user.email = it.asString }
        body["password"]?.let { user.password = it.asString }
        body["avatar_id"]?.let { user.avatarId = it.asInt }
        return ok(userJson(user))
    }

    private fun purchaseShopItem(user: User, groupId: Int): MockResponse {
        val group = seedArray("shop").map { it.asJsonObject }.firstOrNull { it["id"].asInt == groupId }
            ?: return error(404, 1, "Unknown item.")
        if (groupId in user.ownedItems) return error(422, 1, "Already owned.")
        if (user.credits < group["price"].asInt) return error(422, 1, "Not enough credits.")
        user.credits -= group["price"].asInt
        user.ownedItems.add(groupId)
        return ok(userJson(user))
    }

    private fun picture(file: File): MockResponse = if (!file.isFile) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", "image/${file.extension}").setBody(Buffer().write(file.readBytes()))

    private fun song(id: Int) = seed.getAsJsonArray("songs").map { it.asJsonObject }.first { it["id"].asInt == id }

    private fun boughtSongs(user: User) = songPurchases.filter { it.userId == user.id && it.paid }.map { it.songId }

    private fun reserveSong(user: User, songId: Int): MockResponse {
        val artist = song(songId)["artist"].asString
        if (songId in boughtSongs(user)) return error(422, 1, "This song is already purchased.")
        if (boughtSongs(user).count { song(it)["artist"].asString == artist } >= 2)
            return error(422, 1, "Two songs from this author have already been purchased.")
        return ok(JsonArray())
    }

    private fun initializeSongPurchase(user: User, songId: Int): MockResponse {
        val purchase = SongPurchase(songPurchases.size + 1, user.id, songId)
        songPurchases.add(purchase)
        return ok(JsonObject().apply { addProperty("form_url", "$url/payment/${purchase.id}") })
    }

    private fun payment(purchaseId: Int): MockResponse {
        val purchase = songPurchases.first { it.id == purchaseId }
        if (purchase.paid) sendStatus()
        val outcome = if (purchase.paid) "songPurchaseSuccess" else "songPurchaseCancelled"
        return MockResponse().setResponseCode(302).setHeader("Location", "$url/$outcome/$purchaseId")
    }

    private fun playlist(user: User?) = JsonArray().apply {
        seed.getAsJsonArray("songs").forEach { s ->
            add(s.deepCopy().asJsonObject.apply {
                addProperty("is_purchased", user != null && this["id"].asInt in boughtSongs(user))
                // The top list loads its covers by full address; the history keeps the bare path.
                addProperty("cover_url", "$url/storage/" + this["cover_url"].asString)
                addProperty("created_at", "2026-12-01 10:00:00"); addProperty("updated_at", "2026-12-01 10:00:00")
            })
        }
    }

    private fun history(): JsonArray {
        val songs = seed.getAsJsonArray("songs").map { it.asJsonObject }
        val now = System.currentTimeMillis()
        if (now - songChangedAt >= 60_000) nextSong()
        return JsonArray().apply {
            for (i in 0 until songs.size) {
                val s = songs[Math.floorMod(currentSongIndex - i, songs.size)]
                add(JsonObject().apply {
                    addProperty("id", s["id"].asInt); addProperty("author", s["artist"].asString)
                    addProperty("title", s["title"].asString); addProperty("cover_url", s["cover_url"].asString)
                    addProperty("created_at", (songChangedAt / 1000 - i * 180).toInt())
                })
            }
        }
    }

    private fun userJson(user: User): JsonObject {
        val avatar = seedArray("shop").map { it.asJsonObject }.filter { it["shop_item_type_id"].asInt == 2 }
            .flatMap { g -> g.getAsJsonArray("payload").map { it.asJsonObject.apply { addProperty("shop_item_id", g["id"].asInt) } } }
            .first { it["id"].asInt == user.avatarId }
        val level = seed.getAsJsonArray("levels").map { it.asJsonObject }
            .first { user.totalCredits <= it["end_amount"].asInt }
        return JsonObject().apply {
            addProperty("id", user.id); addProperty("first_name", user.firstName); addProperty("last_name", user.lastName)
            addProperty("nickname", user.nickname); addProperty("email", user.email)
            add("avatar", JsonObject().apply {
                addProperty("id", avatar["id"].asInt); addProperty("name", avatar["name"].asString)
                addProperty("shop_item_id", avatar["shop_item_id"].asInt); addProperty("full_url", avatar["full_url"].asString)
            })
            addProperty("credits", user.credits); addProperty("total_credits", user.totalCredits)
            add("owned_items", gson.toJsonTree(user.ownedItems)); add("level", level)
        }
    }

    private fun chatMessage(message: JsonObject): JsonObject = message.apply {
        add("user", userJson(users.first { it.id == message["user_id"].asInt }))
    }

    private val chatListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            chatSockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val incoming = JsonParser.parseString(text).asJsonObject
            val userId = tokens[incoming["token"].asString] ?: return
            val now = (System.currentTimeMillis() / 1000).toInt()
            val message = synchronized(this@RadioServerStandIn) {
                chatMessage(JsonObject().apply {
                    addProperty("id", messages.size + 1); addProperty("user_id", userId)
                    addProperty("type_id", incoming["type_id"].asInt); addProperty("content", incoming["content"].asString)
                    addProperty("created_at", now); addProperty("updated_at", now)
                }).also { messages.add(it) }
            }
            chatSockets.forEach { it.send(message.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            chatSockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            chatSockets.remove(webSocket)
        }
    }

    private val statusListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            statusSockets.add(webSocket)
            webSocket.send(status())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            statusSockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            statusSockets.remove(webSocket)
        }
    }

    private fun status(): String = JsonObject().apply {
        addProperty("playlistActive", playlistActive)
        add("purchasedSongIds", gson.toJsonTree(songPurchases.filter { it.paid }.map { it.songId }.distinct()))
        add("allSongIds", gson.toJsonTree(seed.getAsJsonArray("songs").map { it.asJsonObject["id"].asInt }))
    }.toString()

    private fun sendStatus() {
        val status = status()
        statusSockets.forEach { it.send(status) }
    }

    /** Ten minutes of a 440 Hz tone as 8-bit mono WAV, sent in real time: the live stream. */
    private fun tone(): ByteArray {
        val rate = 8000
        val samples = ByteArray(rate * 600) { i -> (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)).toInt().toByte() }
        val header = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples.size).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate).writeShortLe(1).writeShortLe(8)
            .writeUtf8("data").writeIntLe(samples.size)
        return header.readByteArray() + samples
    }

    companion object {
        /** Starts the stand-in alone, on a free loopback port, and keeps it running. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = RadioServerStandIn()
            val url = server.start()
            println("Radio server stand-in at $url (run the app with -Dextrafm.server=$url)")
            Thread.currentThread().join()
        }
    }
}
