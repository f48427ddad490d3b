// Stand-in for Huawei account sign-in (a sign-in service, not rebuilt): every signIn answers, on
// the UI thread, with an account made for that sign-in.
package com.galdemex.loginbyhw

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID

class HwIdHelper(private val activity: Activity) {
    interface SignInCallback {
        fun onSignIn(id: String, token: String, key: String)
    }

    fun signIn(callback: SignInCallback) {
        val id = "hw-" + UUID.randomUUID().toString().substring(0, 8)
        val token = UUID.randomUUID().toString()
        val key = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        Handler(Looper.getMainLooper()).post { callback.onSignIn(id, token, key) }
    }
}
