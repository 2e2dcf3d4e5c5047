// Stand-in for the app's backend server and the OSS object store (neither can be had here): a
// small HTTP server on 127.0.0.1, port chosen at start, doing the server's part for real. Plan
// lists come from stubs/plans.json; orders are unpaid until a test's own call marks one paid.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StubBackend {

    class Order(val tid: String, val pid: String, val channel: String) {
        @Volatile
        var paid = false

        @Volatile
        var checked = false
    }

    private val gson = Gson()
    private var server: HttpServer? = null

    lateinit var plans: JsonObject
    val orders = ConcurrentHashMap<String, Order>()
    val payErrors = CopyOnWriteArrayList<Int>()
    val objects = ConcurrentHashMap<String, ByteArray>()
    val apkBytes = ByteArray(200_000) { (it * 31 % 251).toByte() }

    @Volatile
    var stsAvailable = true

    @Volatile
    var lastTid: String? = null

    /** Starts the server once per JVM and returns its address, like http://127.0.0.1:PORT. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/camera-api/") { ex -> api(ex) }
            it.createContext("/files/") { ex ->
                val found = ex.requestURI.path == "/files/update.apk"
                respond(ex, if (found) 200 else 404, if (found) apkBytes else ByteArray(0))
            }
            it.createContext("/") { ex -> putObject(ex) }
            it.start()
            server = it
            reset()
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Back to the data file's plans, with no orders, errors or objects. */
    fun reset() {
        plans = gson.fromJson(File("stubs/plans.json").readText(), JsonObject::class.java)
        orders.clear()
        payErrors.clear()
        objects.clear()
        stsAvailable = true
        lastTid = null
    }

    fun markPaid(tid: String) {
        orders.getValue(tid).paid = true
    }

    private fun api(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val data: Any? = when (ex.requestURI.path.removePrefix("/camera-api/")) {
            "vip/guestList" -> plans["guest"]
            "vip/userList" -> if (ex.requestHeaders.getFirst("token").isNullOrEmpty()) return reply(ex, 401, null) else plans["user"]
            "order/create" -> createOrder(query["channel"].orEmpty(), query["pid"].orEmpty()) ?: return reply(ex, 404, null)
            "order/check" -> mapOf("paid" to (orders[query["tid"]]?.also { it.checked = true }?.paid == true))
            "order/payError" -> payErrors.add(query["status"]?.toIntOrNull() ?: -1).let { null }
            "common/reqOssTstToken/camera" -> if (!stsAvailable) return reply(ex, 500, null) else stsToken()
            else -> return reply(ex, 404, null)
        }
        reply(ex, 200, data)
    }

    private fun createOrder(channel: String, pid: String): Map<String, Any?>? {
        val plan = listOf("guest", "user").flatMap { plans.getAsJsonObject(it).getAsJsonArray("list") }
            .map { it.asJsonObject }.firstOrNull { it["pid"].asString == pid } ?: return null
        val tid = "T" + System.nanoTime()
        orders[tid] = Order(tid, pid, channel)
        lastTid = tid
        val params: Map<String, Any?>? = when {
            channel == "WEIXIN" && plan["isWeixin"].asBoolean -> {
                val fields = sortedMapOf(
                    "appid" to "stub-wx-app", "noncestr" to md5(tid).take(16), "package" to "Sign=WXPay",
                    "partnerid" to "1900000109", "prepayid" to "wx$tid", "timestamp" to (System.currentTimeMillis() / 1000).toString()
                )
                fields + ("sign" to md5(fields.entries.joinToString("&")).uppercase())
            }
            channel == "ALIPAY" && plan["isAlipay"].asBoolean -> {
                val orderInfo = "out_trade_no=$tid&subject=${plan["title"].asString}&total_amount=${plan["price"].asString}"
                val isSign = plan["isShowCycTips"].asBoolean
                mapOf("isSign" to isSign, "params" to if (isSign) "alipays://platformapi/startapp?appId=60000157&sign_params=" + URLEncoder.encode(orderInfo, "UTF-8") else orderInfo)
            }
            else -> null
        }
        return mapOf("tid" to tid, "params" to params)
    }

    private fun stsToken(): Map<String, Any> {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        return mapOf(
            "credentials" to mapOf(
                "accessKeyId" to "STS.stub" + md5(System.nanoTime().toString()).take(8),
                "accessKeySecret" to md5("secret" + System.nanoTime()),
                "securityToken" to md5("token" + System.nanoTime()),
                "expiration" to format.format(Date(System.currentTimeMillis() + 3600_000))
            )
        )
    }

    //对象存储：PUT /<bucket>/<key> 保存对象，键为 "<bucket>/<key>"
    private fun putObject(ex: HttpExchange) {
        // Only PUT is handled here, and any GET or other method gets 404, unlike OSS, which also
        // returns a stored object on GET.
        if (ex.requestMethod != "PUT") return respond(ex, 404, ByteArray(0))
        val bytes = ex.requestBody.readBytes()
        objects[ex.requestURI.path.removePrefix("/")] = bytes
        ex.responseHeaders.add("ETag", "\"" + md5(bytes).uppercase() + "\"")
        ex.responseHeaders.add("x-oss-request-id", md5(ex.requestURI.path).take(24))
        respond(ex, 200, ByteArray(0))
    }

    private fun reply(ex: HttpExchange, code: Int, data: Any?) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val body = JsonObject().apply {
            addProperty("code", code)
            add("data", gson.toJsonTree(data))
        }
        respond(ex, code, body.toString().toByteArray())
    }

    private fun respond(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun md5(text: String) = md5(text.toByteArray())

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
