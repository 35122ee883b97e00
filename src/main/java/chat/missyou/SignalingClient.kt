/*
 * Keeps one WebSocket open to a signaling server, turns incoming JSON events into
 * SignalingListener callbacks, and wraps outgoing commands in a common envelope. After connect()
 * the server drives a handshake: a "c" event gets a reply carrying an MD5 check value, a "bu"
 * event triggers bindUser(), and "buc" delivers the user id. That id is saved in shared
 * preferences and becomes the from_uid of later commands. Matching, coin and queue events pass
 * straight to the listener, while "videoChat" events carry call control, SDP and ICE data between
 * two peers. The socket field, the connected flag and myUid are shared by the public send methods
 * and the socket callbacks.
 */
package chat.missyou

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.webrtc.SessionDescription

class SignalingClient(
    private val context: Context,
    private val listener: SignalingListener
) {
    /**
     * Because this is a getter, it reads "server_url" again on every connect(), so a changed
     * preference takes effect on the next connection. It may also refer to prefs even though prefs
     * is declared below it, since it is only evaluated on access.
     */
    private val serverUrl get() = prefs.getString("server_url", null) ?: "wss://signal.example/wss"
    private val prefs: SharedPreferences = context.getSharedPreferences("MissYou", Context.MODE_PRIVATE)
    /**
     * HEADERS level logs the headers of each request and response, including the WebSocket upgrade
     * request, but not the message bodies.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS })
        .build()
    
    /**
     * Non-null from connect() until disconnect(), or until a close or failure of this same socket.
     */
    private var webSocket: WebSocket? = null
    /**
     * Starts from the id saved by an earlier "buc", or an empty string if there is none, so
     * commands sent before binding carry that value as from_uid.
     */
    private var myUid: String = prefs.getString("my_uid", "") ?: ""
    /**
     * Set by the "c" event and only used to build the check value sent back.
     */
    private var clientId: String = ""
    /**
     * True only between onOpen and a close, failure or disconnect(). A socket that is still
     * opening leaves it false.
     */
    private var isConnected = false

    /**
     * Socket events reach these callbacks on OkHttp's callback thread. Send failures reach onError
     * on whichever thread called the send method.
     */
    interface SignalingListener {
        fun onConnected()
        fun onDisconnected()
        fun onBindSuccess(uid: String, turnUser: String, coin: Int, su: Int)
        fun onMatchSuccess(toUid: String, isCaller: Boolean, turnUser: String)
        fun onMatchCancelSuccess()
        fun onMatchStart()
        fun onJishiReceived()
        fun onOnlineCount(count: Int)
        fun onQueuePosition(pos: Int)
        fun onCoinUpdated(coin: Int)
        fun onSpeedUpResult(coin: Int, success: Boolean)
        fun onRemoteCall(fromUid: String)
        fun onRemoteReceived(fromUid: String)
        fun onRemoteOffer(fromUid: String, sdp: SessionDescription)
        fun onRemoteAnswer(fromUid: String, sdp: SessionDescription)
        fun onRemoteCandidate(fromUid: String, candidate: String, sdpMid: String, sdpMLineIndex: Int)
        fun onRemoteHangup(fromUid: String)
        fun onRemoteDeviceRefuse(fromUid: String)
        fun onError(msg: String)
    }

    fun isConnected(): Boolean = isConnected

    fun connect() {
        // The null check also covers a socket that is still opening, so a second call before
        // onOpen cannot start a second connection. Both close paths clear the field while it still
        // holds their socket, which lets connect() run again afterwards.
        if (isConnected || webSocket != null) return
        
        val request = Request.Builder()
            .url(serverUrl)
            .addHeader("Origin", "https://signal.example")
            .addHeader("User-Agent", "MissYou-Android")
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            // The flag is set before onConnected, so listener code that checks isConnected() from
            // inside that callback already sees true.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            // The listener is notified even for a socket this client no longer holds. After
            // disconnect(), the late callback still produces onError and onDisconnected.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A socket that disconnect() already let go must not clear the state of a newer one.
                if (this@SignalingClient.webSocket === webSocket) {
                    isConnected = false
                    this@SignalingClient.webSocket = null
                }
                listener.onError("Connection failed: ${t.message}")
                listener.onDisconnected()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@SignalingClient.webSocket === webSocket) {
                    isConnected = false
                    this@SignalingClient.webSocket = null
                }
                listener.onError("Connection closed: $reason ($code)")
                listener.onDisconnected()
            }
        })
    }

    /**
     * Dispatches on the "event" field. A parse error or a missing required field throws, so the
     * whole message is dropped with only a stack trace. Events and videoChat types not listed here
     * are ignored.
     */
    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)
            val event = json.getString("event")

            when (event) {
                "c" -> {
                    // The reply is command "c" with data {"s": hex}, where hex is the MD5 of the
                    // fixed prefix joined with the id the server just sent.
                    val data = json.getJSONObject("data")
                    clientId = data.getString("c")
                    
                    // 发送校验
                    val s = md5("signal.example" + clientId)
                    val payload = JSONObject().put("s", s)
                    sendCommand("c", data = payload)
                }
                "bu" -> {
                    // 发送绑定用户
                    bindUser()
                }
                "buc" -> {
                    val data = json.getJSONObject("data")
                    // from_uid and s are taken from data first, falling back to the top level when
                    // absent or empty. A missing "c" throws before anything runs, so neither the
                    // count, the uid nor the bind callback is delivered.
                    val from_uid = data.optString("from_uid", "").ifEmpty { json.optString("from_uid", "") }
                    val s = data.optString("s", "").ifEmpty { json.optString("s", "") }
                    val coin = data.optInt("coin", 0)
                    val su = data.optInt("su", 0)
                    val c = data.getInt("c")
                    
                    listener.onOnlineCount(c)
                    myUid = from_uid
                    // The in-memory id is set first, so commands sent right away use it even
                    // though apply() writes to disk in the background.
                    prefs.edit().putString("my_uid", myUid).apply()
                    // The s value is passed to the listener as its turnUser argument.
                    listener.onBindSuccess(myUid, s, coin, su)
                }
                "jishi" -> {
                    listener.onJishiReceived()
                }
                "oc" -> {
                    // "oc", "q" and "update_coin" read their values at the top level, unlike "buc"
                    // and "speed_up", which read theirs under data.
                    val c = json.getInt("c")
                    listener.onOnlineCount(c)
                }
                "q" -> {
                    val f = json.getInt("f")
                    listener.onQueuePosition(f)
                }
                "update_coin" -> {
                    val coin = json.getInt("coin")
                    listener.onCoinUpdated(coin)
                }
                "speed_up" -> {
                    val data = json.getJSONObject("data")
                    val coin = data.optInt("coin", 0)
                    val result = data.optInt("result", 0)
                    // Only a result of exactly 1 counts as success. A missing result defaults to 0
                    // and is reported as a failure.
                    listener.onSpeedUpResult(coin, result == 1)
                }
                "pp" -> {
                    listener.onMatchStart()
                }
                "pipeiOK" -> {
                    val data = json.getJSONObject("data")
                    val to_uid = data.getString("to_uid")
                    // Only the string "1" makes this side the caller; any other value yields
                    // false.
                    val isCaller = data.getString("call") == "1"
                    val turnUser = data.getString("s")
                    listener.onMatchSuccess(to_uid, isCaller, turnUser)
                }
                "cpp", "cppnotok" -> {
                    // Both cancel replies are reported through the same callback.
                    listener.onMatchCancelSuccess()
                }
                "videoChat" -> {
                    val from_uid = json.getString("from_uid")
                    val data = json.getJSONObject("data")
                    val type = data.getString("type")
                    
                    when (type) {
                        "call" -> {
                            listener.onRemoteCall(from_uid)
                        }
                        "received" -> {
                            listener.onRemoteReceived(from_uid)
                        }
                        "offer" -> {
                            val inner = data.getJSONObject("data")
                            // The outer videoChat type picks the callback, and the inner type only
                            // sets the SDP type. Lowercasing lets "OFFER" match, and unknown
                            // values fall back to OFFER here and to ANSWER in the answer branch.
                            val sdpTypeStr = inner.getString("type").lowercase()
                            val sdpType = when(sdpTypeStr) {
                                "answer" -> SessionDescription.Type.ANSWER
                                "pranswer" -> SessionDescription.Type.PRANSWER
                                else -> SessionDescription.Type.OFFER
                            }
                            val sdp = SessionDescription(sdpType, inner.getString("sdp"))
                            listener.onRemoteOffer(from_uid, sdp)
                        }
                        "answer" -> {
                            val inner = data.getJSONObject("data")
                            val sdpTypeStr = inner.getString("type").lowercase()
                            val sdpType = when(sdpTypeStr) {
                                "offer" -> SessionDescription.Type.OFFER
                                "pranswer" -> SessionDescription.Type.PRANSWER
                                else -> SessionDescription.Type.ANSWER
                            }
                            val sdp = SessionDescription(sdpType, inner.getString("sdp"))
                            listener.onRemoteAnswer(from_uid, sdp)
                        }
                        "candidate" -> {
                            val inner = data.getJSONObject("data")
                            // All three fields are required, and sdpMLineIndex must be readable as
                            // an int, or the message is dropped.
                            listener.onRemoteCandidate(
                                from_uid,
                                inner.getString("candidate"),
                                inner.getString("sdpMid"),
                                inner.getInt("sdpMLineIndex")
                            )
                        }
                        "closecall" -> {
                            listener.onRemoteHangup(from_uid)
                        }
                        "devicerefuse" -> {
                            listener.onRemoteDeviceRefuse(from_uid)
                        }
                        "not_in_group", "offline" -> {
                            // Both types end the call the same way a "closecall" does, with an
                            // error message first.
                            listener.onError("The other side is offline")
                            listener.onRemoteHangup(from_uid)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * from_uid defaults to myUid as it stands at the time of the call. The result is false when
     * there is no socket or send throws, and also when OkHttp refuses the message because the
     * socket is closing, closed or its outgoing buffer is full.
     */
    private fun sendCommand(cmd: String, fromUid: String = myUid, toUid: String = "", data: JSONObject = JSONObject()): Boolean {
        val json = JSONObject().apply {
            put("cmd", cmd)
            put("from_uid", fromUid)
            put("to_uid", toUid)
            put("data", data)
        }
        return try {
            webSocket?.send(json.toString()) ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun sendVideoChat(toUid: String, type: String, extraData: JSONObject = JSONObject()): Boolean {
        val data = JSONObject().apply {
            put("type", type)
            // An empty extraData is left out. For example, sendCall("u2") sends
            // {"cmd":"videoChat","from_uid":myUid,"to_uid":"u2","data":{"type":"call"}}.
            if (extraData.length() > 0) {
                put("data", extraData)
            }
        }
        return sendCommand("videoChat", myUid, toUid, data)
    }

    fun sendCall(toUid: String) { if (!sendVideoChat(toUid, "call")) listener.onError("Failed to send call signal") }
    fun sendReceived(toUid: String) { if (!sendVideoChat(toUid, "received")) listener.onError("Failed to send received signal") }
    fun sendOffer(toUid: String, sdp: SessionDescription) {
        // The SDP is nested as data.data with its own type and sdp fields, the same shape
        // handleMessage reads back from the peer.
        val data = JSONObject().apply { put("type", "offer"); put("sdp", sdp.description) }
        if (!sendVideoChat(toUid, "offer", data)) listener.onError("Failed to send offer signal")
    }

    fun sendAnswer(toUid: String, sdp: SessionDescription) {
        val data = JSONObject().apply { put("type", "answer"); put("sdp", sdp.description) }
        if (!sendVideoChat(toUid, "answer", data)) listener.onError("Failed to send answer signal")
    }

    fun sendCandidate(toUid: String, candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        val data = JSONObject().apply {
            put("candidate", candidate)
            put("sdpMid", sdpMid)
            put("sdpMLineIndex", sdpMLineIndex)
        }
        if (!sendVideoChat(toUid, "candidate", data)) listener.onError("Failed to send candidate signal")
    }

    fun sendHangup(toUid: String) { if (!sendVideoChat(toUid, "closecall")) listener.onError("Failed to send hangup signal") }

    fun sendJishi(toUid: String) {
        // jishi goes out as its own command rather than as a videoChat type, although it still
        // names a target uid.
        if (!sendCommand("jishi", myUid, toUid, JSONObject())) listener.onError("Failed to send jishi signal")
    }

    fun bindUser() {
        // Called by handleMessage on a "bu" event, with an empty to_uid. A failed send reaches the
        // listener as an error and nothing is retried.
        if (!sendCommand("bu", data = JSONObject())) listener.onError("Failed to bind user")
    }

    fun startMatch(sex: String) {
        // The sex argument goes out as "sx"; cancelMatch sends the same field with command "cpp".
        if (!sendCommand("pp", myUid, data = JSONObject().put("sx", sex))) listener.onError("Failed to start match")
    }

    fun cancelMatch(sex: String) {
        if (!sendCommand("cpp", myUid, data = JSONObject().put("sx", sex))) listener.onError("Failed to cancel match")
    }

    fun speedUp() {
        if (!sendCommand("speed_up", data = JSONObject())) listener.onError("Failed to send speed up signal")
    }

    fun hangup(toUid: String) {
        sendHangup(toUid)
    }

    /**
     * State is cleared at once rather than in onClosed. The later onClosed for this socket finds
     * the field no longer matches and leaves any newer socket alone. Code 1000 marks a normal
     * closure.
     */
    fun disconnect() {
        webSocket?.close(1000, "Goodbye")
        webSocket = null
        isConnected = false
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each digest byte becomes two lowercase hex digits, giving 32 characters. The input is
        // encoded as UTF-8, the default of toByteArray().
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
