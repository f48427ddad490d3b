/*
 * Sign-in callback that hands the account's id, token and key to KaleAppManager.saveData and then
 * takes its overlay off the screen.
 */
package com.galdemex.kkid

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galdemex.loginbyhw.HwIdHelper
import java.lang.ref.WeakReference

/** The dimmed overlay shown while Huawei sign-in runs; it saves the signed-in account as the session. */
class HuaweiLoginOverlay : HwIdHelper.SignInCallback {
    var activityRef: WeakReference<Activity>? = null
    var overlay: FrameLayout? = null
    var hwHelper: HwIdHelper? = null

    override fun onSignIn(id: String, token: String, key: String) {
        // overlay must be set and still attached when this runs, or the removal on the next line
        // throws.
        KaleAppManager.getInstance().saveData(id, token, key)
        (overlay!!.parent as ViewGroup).removeView(overlay)
    }
}
