/*
 * Handles the reply to LoginManager's session check. A JSON body whose code is 0 marks the user
 * logged in. Any other code, an unparsable body or a missing body sets the user not logged in and
 * turns the manager's encryption off, so later payloads go out as plain JSON.
 */
package com.galdemex.kkid

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class LoginCheckCallback : Callback {
    private val manager: LoginManager

    constructor(manager: LoginManager) {
        this.manager = manager
    }

    /**
     * A network failure is only logged, so the status and the encryption flag stay as they were
     * and no listener is notified.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("StudioSdk", "error " + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        var parsed = false;
        response.body?.let {
            val content = it.charStream().readText()
            try {
                val json = JSONObject(content)
                val status = if (json.has("code") && json.getInt("code") == 0) UserStatus.LOGINED else UserStatus.NOT_LOGINED
                if (status == UserStatus.NOT_LOGINED) {
                    manager.encrypted = false
                }

                manager.setUserStatus(status)
                parsed = true
            } catch (e: java.lang.Exception) {
            }
        }

        if (!parsed) {
            manager.encrypted = false
            manager.setUserStatus(UserStatus.NOT_LOGINED)
        }
        response.close()
    }
}
