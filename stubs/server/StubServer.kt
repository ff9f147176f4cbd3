/*
 * Stand-in for the analytics log server and the device server, which can't be had here: a small
 * HTTP server on this machine that keeps what it is sent in memory. POST /log takes a JSON array
 * of logs and keeps them; POST /device refuses a blank vid_session, registers the device key the
 * first time a vid asks with it, keeps the phone code/number it is given, and answers them with
 * the vid's devices.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(port: Int = 0) : AutoCloseable {
    val logs = CopyOnWriteArrayList<JSONObject>()
    /** Each vid's account: its phone code/number and its devices. */
    val accounts = HashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/log") { exchange ->
            val received = JSONArray(exchange.requestBody.bufferedReader().readText())
            for (i in 0 until received.length()) {
                logs.add(received.getJSONObject(i))
                println("[StubServer] log ${received.getJSONObject(i)}")
            }
            answer(exchange, 200, "{}")
        }
        server.createContext("/device") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            if (request.optString("vid_session").isBlank()) {
                answer(exchange, 401, JSONObject().put("message", "vid_session refused").toString())
            } else {
                answer(exchange, 200, device(request).toString())
            }
        }
        server.start()
    }

    @Synchronized
    private fun device(request: JSONObject): JSONObject {
        val account = accounts.getOrPut(request.getString("vid")) { JSONObject().put("devices", JSONArray()) }
        for (field in listOf("phone_code", "phone_number")) {
            request.optString(field).takeIf { it.isNotBlank() }?.let { account.put(field, it) }
        }
        val devices = account.getJSONArray("devices")
        val known = (0 until devices.length()).map { devices.getJSONObject(it) }
            .firstOrNull { it.getString("device_key") == request.getString("device_key") }
        (known ?: JSONObject().put("device_key", request.getString("device_key")).also { devices.put(it) })
            .put("model", request.optString("model"))
            .put("last_date", System.currentTimeMillis())
        return account
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
