// Stand-in for the account server and the ads config server, which are not to be had here: a small
// HTTP server on this machine's loopback. start() points the JVM's HTTP proxy at it, so the named
// hosts that the app calls over http (the account check, the ads config) reach it.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class LocalServer(private val accounts: List<Account>) {
    /** An account the server knows: its game id, id, token and 16-character key. */
    class Account(val gid: String, val id: String, val token: String, val key: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/account/check") { exchange ->
            respond(exchange, 200, check(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        }
        server.createContext("/ads/") { exchange ->
            val names = (exchange.requestURI.rawQuery ?: "").split("&").map { it.substringBefore("=") }
            if ("id" in names && "platform" in names) {
                respond(exchange, 200, File("stubs/ads-config.json").readText())
            } else {
                respond(exchange, 400, "id and platform are required")
            }
        }
    }

    fun start(): LocalServer {
        server.start()
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().hostAddress)
        System.setProperty("http.proxyPort", server.address.port.toString())
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /** {"code":0} when data, decrypted with the key of an account of that gid, holds its token and id. */
    private fun check(body: String): String {
        val request = JSONObject(body)
        val known = accounts.any { account ->
            account.gid == request.optString("gid") && try {
                val data = JSONObject(decrypt(request.getString("data"), account.key))
                data.optString("token") == account.token && data.optString("id") == account.id
            } catch (e: Exception) {
                false
            }
        }
        return if (known) "{\"code\":0}" else "{\"code\":1}"
    }

    // The app pads with PKCS#7, which for AES's 16-byte blocks is the JDK's PKCS5Padding.
    private fun decrypt(data: String, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val iv = IvParameterSpec(key.substring(0, 16).toByteArray())
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), iv)
        return cipher.doFinal(java.util.Base64.getDecoder().decode(data)).toString(Charsets.UTF_8)
    }

    private fun respond(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
