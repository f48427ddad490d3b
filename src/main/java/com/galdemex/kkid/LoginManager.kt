/*
 * Keeps the login session for the app: appId, token, key and deviceId. They are stored in a file
 * in filesDir, AES-encrypted with a key built from a hash of the device's build properties. init
 * restores the session, then posts it to the account check endpoint, and LoginCheckCallback
 * settles the status. login writes or clears the session. Every status change goes to both the
 * Observable observers and the single IUserStatusListener. init must run first, because login and
 * setUserStatus read the lateinit context and listener.
 */
package com.galdemex.kkid

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Observable
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LoginManager : Observable() {
    var token: String? = null
    var key: String? = null
    var appId: String? = null
    var deviceId: String? = null
    /**
     * While true, encryptIfEnabled encrypts payloads with key, so key must be non-null whenever
     * this is set.
     */
    var encrypted = false
    private var previousStatus = UserStatus.UNKNOWN
    /**
     * Starts as UNKNOWN and stays so until a check result or a login arrives.
     */
    private var status = UserStatus.UNKNOWN

    private lateinit var stateListener: IUserStatusListener
    private lateinit var context:Context

    // First 32 hex chars of the SHA-1 of the device's build properties
    fun deviceFingerprint(): String {
        var ret = ""
        val fingerprintSource = Build.MANUFACTURER + ":" + Build.PRODUCT + ":" + Build.DISPLAY + ":" + Build.HARDWARE
        try {
            val sha1 = MessageDigest.getInstance("SHA-1")
            val digest = sha1.digest(fingerprintSource.toByteArray())
            for (b in digest) {
                // Each digest byte becomes two uppercase hex chars, so the 20-byte SHA-1 gives 40
                // chars before the cut below.
                ret += String.format("%02X", b)
            }
        } catch (e: Exception) {
        }

        return ret.substring(0 , 32)
    }

    /**
     * Restores the stored session and, only if appId, token and key are all non-empty, starts an
     * asynchronous check. Otherwise no status is set.
     */
    fun init(context: Context, stateListener: IUserStatusListener) {
        this.context = context
        this.stateListener = stateListener
        val file = File(context.filesDir, ".kaleid");
        if (file.exists() && file.canRead()) {
            val fis = FileInputStream(file);
            var session = fis.readBytes().toString(Charsets.UTF_8);
            fis.close();
            // Content of 10 chars or fewer is treated as no session.
            if (session.length > 10) {
                try {
                    val password = deviceFingerprint()
                    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                    val secretKey = SecretKeySpec(password.toByteArray(), "AES")
                    // The 32-char fingerprint serves as a 32-byte AES key, and its first 16 chars
                    // double as the IV, the same scheme aesEncrypt uses when login writes the
                    // file.
                    val iv = password.substring(0  , 16).toByteArray()
                    val ivParameterSpec = IvParameterSpec(iv)
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
                    // The file holds Base64 text written with NO_WRAP, which DEFAULT decoding also
                    // accepts.
                    session = cipher.doFinal(Base64.decode(session, Base64.DEFAULT)).toString(Charsets.UTF_8)
                    val json = JSONObject(session)
                    if (json.has("appID")) {
                        appId = json.getString("appID");
                    }
                    if (json.has("token")) {
                        token = json.getString("token");
                    }
                    if (json.has("key")) {
                        key = json.getString("key")
                    }
                    if (json.has("id")) {
                        deviceId = json.getString("id")
                    }
                } catch (e: Exception) {

                }
            }
        }

        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(key)) {
            // Set before building the body so that encryptIfEnabled encrypts the check payload
            // with the restored key.
            encrypted = true
            val client = OkHttpClient().newBuilder().readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
            var apiUrl = if (KaleAppManager.isTest) "http://dev-uc.gamestudio.example/account" else "https://uc.gamestudio.example/account"
            var request = Request.Builder().addHeader("content-type", "application/json").url("$apiUrl/check")
            var json = JSONObject()
            json.put("token", token)
            json.put("id", deviceId)
            var wrapper = JSONObject()
            wrapper.put("gid", appId)
            // The body is {gid, data}, where data holds {token, id} as a string that is encrypted
            // because encrypted is true.
            wrapper.put("data", encryptIfEnabled(json))
            var call = client.newCall(request.post(wrapper.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())).build())
            // OkHttp runs the callback on its own thread, so setUserStatus and the listener may
            // run off the main thread.
            call.enqueue(LoginCheckCallback(this))
        }
    }

    /**
     * An empty token logs out: the session file is deleted and encryption turns off, but the
     * status is left unchanged. A non-empty token saves the session and sets LOGINED.
     */
    fun login(token: String, deviceID: String, key: String, gid: String) {
        this.token = token
        this.key = key
        this.appId = gid
        this.deviceId = deviceID
        if (TextUtils.isEmpty(token)) {
            val file = File(context.filesDir, ".kaleid");
            if (file.exists()) {
                file.delete()
            }
            encrypted = false

        } else {
            encrypted = true
            val file = File(context.filesDir, ".kaleid");
            if (!file.exists()) {
                file.createNewFile()
            }

            var json = JSONObject()
            json.put("appID", appId)
            json.put("token", this.token)
            json.put("key", this.key)
            json.put("id", deviceId)

            // The file is encrypted with the device fingerprint rather than the server key, so
            // init can read it back with nothing else stored.
            val session = aesEncrypt(json.toString(), deviceFingerprint())

            // Opened with append false, so each login replaces the previous session.
            val fos = FileOutputStream(file, false);
            fos.write(session.toByteArray(Charsets.UTF_8));
            fos.close();
            setUserStatus(UserStatus.LOGINED)
        }
    }

    /**
     * The key must have at least 16 chars for the IV and be 16, 24 or 32 bytes long for AES. The
     * result is a single line of Base64.
     */
    private fun aesEncrypt(json: String, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val secretKey = SecretKeySpec(key.toByteArray(), "AES")
        val iv = key.substring(0, 16).toByteArray()
        val ivParameterSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)
        return Base64.encodeToString(cipher.doFinal(json.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun encryptIfEnabled(jsonObject: JSONObject): String {
        // With encrypted true the server key is used; it is non-null only after a restore or a
        // login.
        return if (encrypted)  aesEncrypt(jsonObject.toString(), key!!) else jsonObject.toString()
    }

    fun setUserStatus(newStatus: UserStatus) {
        // Repeating the current status is ignored, so listeners hear only real changes.
        if (status != newStatus) {
            previousStatus = status
            status = newStatus
            // Observable sends nothing unless the changed flag is set first.
            setChanged()
            // Observers receive [previous, current], while the listener below receives the reverse
            // order: (current, previous).
            notifyObservers(arrayListOf<UserStatus>(previousStatus, status))
            stateListener.onUserStatusChanged(status, previousStatus)
        }
    }
}
