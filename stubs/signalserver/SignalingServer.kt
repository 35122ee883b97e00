// Stand-in for the signaling server that MissYou talks to: a small WebSocket server on loopback
// (on Java-WebSocket) that speaks SignalingClient's protocol for real: the md5 check, uids,
// coins, the online count, the match queue, speed-ups, and relaying calls between users.
package signalserver

import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class SignalingServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private class Client(val clientId: String) {
        var verified = false
        var uid = ""
    }

    private val online = HashMap<String, WebSocket>()
    private val coins = HashMap<String, Int>()
    private val queue = mutableListOf<WebSocket>()
    val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    override fun onStart() = started.countDown()

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val client = Client(UUID.randomUUID().toString().replace("-", ""))
        conn.setAttachment(client)
        conn.send(event("c", JSONObject().put("c", client.clientId)))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(this) {
        val client = conn.getAttachment<Client>()
        if (online[client.uid] == conn) {
            online.remove(client.uid)
            sendOnlineCount()
        }
        if (queue.remove(conn)) queueChanged()
    }

    override fun onMessage(conn: WebSocket, message: String) = synchronized(this) {
        val client = conn.getAttachment<Client>()
        val json = try { JSONObject(message) } catch (e: Exception) { return }
        val cmd = json.optString("cmd")
        val data = json.optJSONObject("data") ?: JSONObject()
        if (!client.verified) {
            if (cmd == "c" && data.optString("s") == md5("signal.example" + client.clientId)) {
                client.verified = true
                conn.send(event("bu"))
            } else {
                conn.closeConnection(4001, "verification failed")
            }
            return
        }
        if (cmd == "bu") return bind(conn, client, json.optString("from_uid"))
        if (client.uid.isEmpty()) return
        when (cmd) {
            "pp" -> {
                if (conn !in queue) queue.add(conn)
                conn.send(event("pp"))
                queueChanged()
            }
            "cpp" -> if (queue.remove(conn)) {
                conn.send(event("cpp"))
                queueChanged()
            } else {
                conn.send(event("cppnotok"))
            }
            "speed_up" -> {
                val ok = conn in queue && coins.getValue(client.uid) >= SPEED_UP_COST
                if (ok) {
                    coins[client.uid] = coins.getValue(client.uid) - SPEED_UP_COST
                    queue.remove(conn)
                    queue.add(0, conn)
                }
                val coin = coins.getValue(client.uid)
                conn.send(event("speed_up", JSONObject().put("coin", coin).put("result", if (ok) 1 else 0)))
                if (ok) {
                    conn.send(event("update_coin").put("coin", coin))
                    queueChanged()
                }
            }
            "videoChat", "jishi" -> {
                val toUid = json.optString("to_uid")
                val peer = online[toUid]
                if (peer != null) {
                    peer.send(event(cmd, data).put("from_uid", client.uid))
                } else {
                    conn.send(event("videoChat", JSONObject().put("type", "offline")).put("from_uid", toUid))
                }
            }
        }
    }

    /** Keeps the uid a client sends, or gives it a new one; its coins stay with the uid. */
    private fun bind(conn: WebSocket, client: Client, fromUid: String) {
        val uid = fromUid.ifEmpty { generateSequence { (100000..999999).random().toString() }.first { it !in coins } }
        client.uid = uid
        val countChanged = online.put(uid, conn) == null
        val coin = coins.getOrPut(uid) { START_COINS }
        val bound = JSONObject().put("from_uid", uid).put("s", "turn-" + randomHex()).put("coin", coin)
            .put("su", SPEED_UP_COST).put("c", online.size)
        conn.send(event("buc", bound))
        if (countChanged) sendOnlineCount()
    }

    private fun sendOnlineCount() {
        val message = event("oc").put("c", online.size)
        online.values.forEach { it.send(message) }
    }

    /** Matches the first two queued users, then tells each user still queued its position. */
    private fun queueChanged() {
        while (queue.size >= 2) {
            val caller = queue.removeAt(0)
            val callee = queue.removeAt(0)
            val turnUser = "turn-" + randomHex()
            for ((conn, peer, call) in listOf(Triple(caller, callee, "1"), Triple(callee, caller, "0"))) {
                val data = JSONObject().put("to_uid", peer.getAttachment<Client>().uid).put("call", call).put("s", turnUser)
                conn.send(event("pipeiOK", data))
            }
        }
        queue.forEachIndexed { i, conn -> conn.send(event("q").put("f", i + 1)) }
    }

    private fun event(name: String, data: JSONObject? = null) = JSONObject().put("event", name).putOpt("data", data)

    private fun WebSocket.send(message: JSONObject) = send(message.toString())

    private fun randomHex() = UUID.randomUUID().toString().take(8)

    private fun md5(input: String) =
        MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val START_COINS = 30
        const val SPEED_UP_COST = 10
    }
}

fun main(args: Array<String>) {
    val server = SignalingServer(args[0].toInt())
    server.start()
    server.started.await()
    println("Signaling server stand-in listening on ws://127.0.0.1:${args[0]}/wss")
}
