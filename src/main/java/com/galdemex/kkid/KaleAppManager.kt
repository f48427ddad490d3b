/*
 * Keeps one shared instance that runs the app's login, privacy consent and parental-control
 * overlays on top of the host Activity. init must run first: it binds the Activity weakly, reads
 * manifest meta-data and, once the stored privacy flag is set, calls startGame, which creates the
 * LoginManager that the login and token members dereference. changeActivity then rebinds to each
 * new Activity, reloads the parent settings from SharedPreferences and starts their one-second
 * timer. Overlays (web panel, break, night, settings panel) are built lazily, attached with
 * addContentView on the UI thread and reused, and showBreak and showNight lift the web view and
 * settings panel back above them. User status changes from LoginManager fan out to the registered
 * listeners.
 */
package com.galdemex.kkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galdemex.analytics.KaleAnalyticsManager
import com.galdemex.loginbyhw.HwIdHelper
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Timer
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

class KaleAppManager : QuitCallback, PrivacyPopup.PrivacyPopupListener, TeenagerPopup.TeenagerPopupListener,
    IUserStatusListener, LoginMethodListener {

    /**
     * JvmField and JvmStatic expose these members to Java as plain static fields and a static
     * getInstance method.
     */
    companion object {
        /**
         * Default portal name, appended after the web panel's base URL in showUrl; init may
         * replace it from manifest meta-data.
         */
        @JvmField
        var portal: String? = "papo"

        @JvmField
        var appPlatform: String? = null

        @JvmField
        var isTest: Boolean = false

        private var INSTANCE: KaleAppManager? = null

        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        @JvmStatic
        fun getInstance(): KaleAppManager {
            return INSTANCE ?: KaleAppManager().apply {
                INSTANCE = this
            }
        }
    }

    /**
     * Weak so that the manager, which outlives Activities, does not keep a finished Activity
     * alive; every get() here is followed by !!, so a collected Activity throws.
     */
    private lateinit var activityRef: WeakReference<Activity>
    private var webPanel: KaleWebController? = null
    private lateinit var webHelper: TeenagerPopup
    private var kaleId: LoginManager? = null
    private var gameId: String? = null
    private var channelId: String? = null
    var parentSetting: ParentSettings? = null
        private set
    private var nightView: NightOverlay? = null
    private var breakView: BreakOverlay? = null
    private var deviceId: String? = null
    private lateinit var parentVerifyDialog: ParentVerifyDialog
    private var firstSettingView: MiniParentPanel? = null
    /**
     * Set only by init from the kale_use_hw meta-data flag and read with !! by needLogin and
     * showUC.
     */
    private var useHwLogin: Boolean? = null
    private var loginHelper: LoginOptionsDialog? = null
    /**
     * Set by showFirstSetting so that the next successful parent verification records that the
     * first-time settings panel has been shown.
     */
    private var firstSettingPending: Boolean = false
    /**
     * Callback for one pending verification; when it is null, verification opens the settings
     * panel instead.
     */
    private var parentVerifiedCallback: IParentVerifiedCallback? = null
    private var hwLoginPanel: HuaweiLoginOverlay? = null
    private val userStatusListeners = ArrayList<IUserStatusListener>()

    val activity: Activity?
        get() = activityRef.get()

    val channelID: String?
        get() = this.channelId

    val gameID: String?
        get() = this.gameId

    val kaleID: LoginManager?
        get() = this.kaleId

    /**
     * Builds the id once and caches it; later calls return the cached string unchanged.
     */
    val deviceID: String?
        get() {
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId
            }

            // The id is a JSON object with oaid, umid and umzid, and an absent oaid or umid is
            // written as an empty string.
            val obj = JSONObject()
            try {
                var oaid = KaleAnalyticsManager.getInstance().getOAID()
                if (oaid == null) {
                    oaid = ""
                }
                obj.put("oaid", oaid)

                val umid = KaleAnalyticsManager.getInstance().getUMID()
                if (umid != null) {
                    obj.put("umid", umid)
                } else {
                    obj.put("umid", "")
                }

                obj.put("umzid", KaleAnalyticsManager.getInstance().getUMZID())
                // Set only after every put succeeds; if one throws JSONException the field keeps
                // its old value and the next call tries again.
                deviceId = obj.toString()
            } catch (ignored: JSONException) {
            }

            return deviceId
        }

    fun getAppPlatform(): String? = appPlatform

    /**
     * init must run first. activityRef is lateinit and clear() on it throws before that. Each call
     * replaces parentSetting with a fresh ParentSettings and stops the timer of the one it replaces.
     */
    @JvmName("changeActivity")
    fun changeActivity(activity: Activity) {
        activityRef.clear()
        activityRef = WeakReference(activity)

        parentSetting?.timer?.cancel()
        // Load parent settings from preferences
        val settings = ParentSettings()
        parentSetting = settings
        val prefs = getInstance().activity!!.getSharedPreferences(
            getInstance().activity!!.packageName, Context.MODE_PRIVATE
        )

        // Only when a settings key has been stored are the saved values read; otherwise the new
        // ParentSettings keeps its own defaults.
        val settingKey = prefs.getString("parent-setting-key", "")
        if (!TextUtils.isEmpty(settingKey)) {
            var timeStr = prefs.getString("parent-setting-sleep-time", "21:00")
            settings.sleepTime = ParentSettings.TimeValue.parse(timeStr!!)

            timeStr = prefs.getString("parent-setting-wake-time", "08:00")
            settings.wakeTime = ParentSettings.TimeValue.parse(timeStr!!)

            var numStr = prefs.getString("parent-setting-use-time", "30")
            // A stored value that is not a decimal integer throws NumberFormatException out of
            // changeActivity.
            settings.useTime = Integer.parseInt(numStr!!)

            numStr = prefs.getString("parent-setting-rest-time", "10")
            settings.restTime = Integer.parseInt(numStr!!)

            if (!settings.started) {
                settings.started = true

                if (prefs.contains("parent-setting-rest-stamp")) {
                    val restStamp = prefs.getLong("parent-setting-rest-stamp", System.currentTimeMillis())
                    // Time since the stored rest stamp is added to usedSeconds; for example, with
                    // usedSeconds at 0, restTime 10 and a stamp 240 seconds old, 240 < 600 and the
                    // settings enter state 3.
                    val elapsedSeconds = ((System.currentTimeMillis() - restStamp) / 1000).toInt()

                    settings.usedSeconds = settings.usedSeconds + elapsedSeconds
                    settings.restStamp = Date(restStamp)

                    // Still inside the configured rest period
                    if (settings.usedSeconds < settings.restTime * 60) {
                        settings.state = 3
                        settings.setRestMode(false)
                    }
                }

                if (settings.timer == null) {
                    settings.timer = Timer()
                }
                // Runs the settings task immediately and then every 1000 ms on the Timer's
                // background thread.
                settings.timer!!.schedule(ParentSettingTimerTask(settings), 0, 1000)
            }
        }

        // The dialog and panel are view objects, so they are created on the UI thread for the new
        // Activity; parentVerifyDialog is lateinit and is assigned only once this runnable has
        // run.
        activity.runOnUiThread {
            parentVerifyDialog = ParentVerifyDialog(activity)
            firstSettingView = MiniParentPanel(activity)
        }
    }

    val token: String
        @Throws(
            InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
            JSONException::class
        )
        get() {
            // Requires startGame to have created the LoginManager.
            val manager = kaleId!!
            // Returns an empty string unless the login manager reports encrypted.
            if (!manager.encrypted) {
                return ""
            }

            val obj = JSONObject()
            obj.put("id", manager.deviceId)
            obj.put("token", manager.token)

            // Result shape is {"gid": appId, "data": X}, where X is what encryptIfEnabled returns
            // for {"id": deviceId, "token": token}.
            val wrapper = JSONObject()
            wrapper.put("gid", manager.appId)
            wrapper.put("data", manager.encryptIfEnabled(obj))

            return wrapper.toString()
        }

    /**
     * "1-1" when the login manager reports encrypted and "0-1" otherwise; kaleId must already
     * exist.
     */
    val userInfo: String
        get() = if (kaleId!!.encrypted) "1-1" else "0-1"

    @JvmName("init")
    fun init(activity: Activity) {
        // Must be assigned before changeActivity or any other member that reads activityRef.
        this.activityRef = WeakReference(activity)

        try {
            val appInfo = activity.packageManager.getApplicationInfo(
                activity.packageName, PackageManager.GET_META_DATA
            )
            // An absent portal key keeps the default portal. A missing or null metaData throws and
            // leaves the remaining fields unset.
            portal = appInfo.metaData.getString("kale_portal", portal)
            appPlatform = appInfo.metaData.getString("kale_channel")
            isTest = appInfo.metaData.getBoolean("kale_test")
            useHwLogin = appInfo.metaData.getBoolean("kale_use_hw")
            // Bundle.getInt yields 0 for a missing key, so the ids become "0" rather than empty;
            // the emptiness check below is reached with null ids only when the try block threw
            // before these lines.
            gameId = appInfo.metaData.getInt("kale_gid").toString()
            channelId = appInfo.metaData.getInt("kale_appid").toString()
        } catch (exception: Exception) {
            Log.e("AppSdk", "未配置游戏ID")
        }

        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId)) {
            Log.e("AppSdk", "未配置游戏ID")
        } else if (isTest) {
            Log.d("AppSdk", "gid $gameId")
            Log.d("AppSdk", "cid $channelId")
        }

        webHelper = TeenagerPopup(activity)

        val prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        // 0 means consent has not been recorded, so the privacy popup is shown and startGame runs
        // from onPrivacyPopupComplete instead of here.
        val privacyAgreed = prefs.getInt("kaid_privacy", 0)

        if (privacyAgreed == 0) {
            val privacyPopup = PrivacyPopup(activityRef.get()!!, this)
            privacyPopup.activityRef.get()!!.runOnUiThread(PrivacyPopupShower(privacyPopup))
        } else {
            startGame()
        }
    }

    @JvmName("needLogin")
    fun needLogin(): Boolean {
        // No login UI is needed when the login manager already reports encrypted.
        if (kaleId!!.encrypted) {
            return true
        }

        // With Huawei login enabled, the options dialog is created once, reused and reports back
        // through onLoginMethodSelected; otherwise the web login page opens.
        if (useHwLogin!!) {
            if (loginHelper == null) {
                loginHelper = LoginOptionsDialog(activity!!)
            }
            loginHelper!!.show(this)
            return false
        }

        showUrl("/login")
        return false
    }

    override fun onLoginMethodSelected(method: LoginMethod) {
        loginHelper!!.dismiss()

        // Huawei sign-in shows a blocking overlay and signs in through HwIdHelper with the panel
        // as its callback; any other method falls back to the web login page.
        if (method == LoginMethod.HUAWEI) {
            if (hwLoginPanel == null) {
                hwLoginPanel = HuaweiLoginOverlay()
            }
            val panel = hwLoginPanel!!
            val currentActivity = activity!!

            // Dimmed overlay with a spinner while the Huawei sign-in runs
            Log.d("3rd", "show 3rd")
            panel.activityRef = WeakReference(currentActivity)
            // The overlay view is built only once and reused, but it is added to the current
            // Activity on every Huawei selection.
            if (panel.overlay == null) {
                val overlay = FrameLayout(currentActivity)
                panel.overlay = overlay
                // Black at alpha 128 is about half transparent.
                overlay.setBackgroundColor(Color.BLACK)
                overlay.background.alpha = 128
                val bar = ProgressBar(currentActivity)
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER
                overlay.addView(bar, params)
                // Clickable so that touches stop at the overlay and do not reach the views beneath
                // it while sign-in runs.
                overlay.isClickable = true
            }
            currentActivity.addContentView(
                panel.overlay,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )

            if (method == LoginMethod.HUAWEI) {
                if (panel.hwHelper == null) {
                    panel.hwHelper = HwIdHelper(currentActivity)
                }
                panel.hwHelper!!.signIn(panel)
            }
        } else {
            showUrl("/login")
        }
    }

    @JvmName("onMiniParentVerified")
    fun onMiniParentVerified() {
        // With no pending callback, verification leads to the settings panel; with one, the
        // callback runs once and is cleared.
        if (parentVerifiedCallback == null) {
            // Written only on the first-setting path, so showFirstSetting stops offering the panel
            // after one completed verification.
            if (firstSettingPending) {
                firstSettingPending = false
                activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
                    .edit()
                    .putInt("kale_psetting_showed", 1)
                    .commit()
            }

            KaleAnalyticsManager.getInstance().logEvent("kale_complete_verify")

            // Fill the settings panel with the current values, falling back to defaults
            val panel = firstSettingView!!
            val sleepText = getInstance().parentSetting!!.sleepTime?.format()
            val sleepValue = if (TextUtils.isEmpty(sleepText)) "21:00" else sleepText!!
            panel.sleepSpinner.setSelection(panel.findIndex(panel.sleepOptions, sleepValue))

            val wakeText = getInstance().parentSetting!!.wakeTime?.format()
            val wakeValue = if (TextUtils.isEmpty(wakeText)) "08:00" else wakeText!!
            panel.wakeSpinner.setSelection(panel.findIndex(panel.wakeOptions, wakeValue))

            var useTime = getInstance().parentSetting!!.useTime
            if (useTime == 0) {
                useTime = 30
            }
            // Index 0 is kept when no option equals the value; for example, a useTime matching the
            // option at index 2 sets the bar to 66.
            var useIndex = 0
            for (index in panel.useTimeOptions.indices) {
                if (panel.useTimeOptions[index] == useTime) {
                    useIndex = index
                    break
                }
            }
            panel.useTimeBar.progress = useIndex * 33

            var restTime = getInstance().parentSetting!!.restTime
            if (restTime == 0) {
                restTime = 10
            }
            var restIndex = 0
            for (index in panel.restTimeOptions.indices) {
                if (panel.restTimeOptions[index] == restTime) {
                    restIndex = index
                    break
                }
            }
            panel.restTimeBar.progress = restIndex * 33

            panel.shown = true
            // An attached panel is only raised to the top; adding its root again would attach a
            // view that already has a parent.
            if (panel.root.parent != null) {
                panel.root.parent.bringChildToFront(panel.root)
                return
            }
            getInstance().activity!!.addContentView(
                panel.root,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        } else {
            parentVerifiedCallback!!.onParentVerified()
            parentVerifiedCallback = null
        }
    }

    override fun onPrivacyPopupComplete() {
        val prefs = activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
        // Records consent with commit so the flag is written before the game Activity starts, and
        // the popup is skipped by later init calls.
        prefs.edit().putInt("kaid_privacy", 1).commit()
        startGame()
    }

    @JvmName("showUC")
    fun showUC() {
        // Only when the login manager does not report encrypted and Huawei login is enabled does
        // the options dialog appear; otherwise the portal root opens with an empty path.
        if (!kaleId!!.encrypted && useHwLogin!!) {
            if (loginHelper == null) {
                loginHelper = LoginOptionsDialog(activity!!)
            }
            loginHelper!!.show(this)
            return
        }
        showUrl("")
    }

    @JvmName("startGame")
    fun startGame() {
        // Creates a new LoginManager on each call and passes this manager as its status listener,
        // which feeds onUserStatusChanged.
        kaleId = LoginManager()
        kaleId!!.init(activityRef.get()!!.application, this)

        val intent = Intent()
        // Starts the Activity that handles the action "<package>.game" and finishes the current
        // one, so the caller's Activity is closed.
        intent.action = activityRef.get()!!.packageName + ".game"
        activityRef.get()!!.startActivity(intent)
        activityRef.get()!!.finish()
    }

    @JvmName("addUserStatusListener")
    fun addUserStatusListener(listener: IUserStatusListener) {
        // Ignores a listener already registered, so each listener gets one callback per status
        // change.
        if (!userStatusListeners.contains(listener)) {
            userStatusListeners.add(listener)
        }
    }

    @JvmName("hideBreak")
    fun hideBreak() {
        // Returns at once if the break overlay was never created; otherwise its view is detached
        // on the UI thread.
        if (breakView == null) return

        activity!!.runOnUiThread {
            val overlay = breakView!!
            (overlay.contentView.parent as ViewGroup).removeView(overlay.contentView)
        }
    }

    @JvmName("hideNight")
    fun hideNight() {
        if (nightView == null) return

        activity!!.runOnUiThread {
            val overlay = nightView!!
            (overlay.contentView.parent as ViewGroup).removeView(overlay.contentView)
        }
    }

    @JvmName("needParentVerify")
    fun needParentVerify(callback: IParentVerifiedCallback) {
        // Stored before the dialog opens so that onMiniParentVerified or onParentVerified can run
        // it once verification succeeds.
        this.parentVerifiedCallback = callback
        activityRef.get()!!.runOnUiThread {
            parentVerifyDialog.show(true)
        }
    }

    override fun onInternalWebClosed() {
    }

    @JvmName("onParentVerified")
    fun onParentVerified() {
        // Runs the stored callback and clears it; called with no pending callback this throws on
        // the !!.
        parentVerifiedCallback!!.onParentVerified()
        parentVerifiedCallback = null
    }

    override fun onQuit() {
        activityRef.get()!!.runOnUiThread {
            // Detaches the web view and marks the panel not ready, so showBreak and showNight stop
            // raising it.
            val panel = webPanel!!
            if (panel.webView.parent != null) {
                (panel.webView.parent as ViewGroup).removeView(panel.webView)
            }
            panel.ready = false
        }
    }

    override fun onQuitApp() {
        activityRef.get()!!.runOnUiThread {
            activityRef.get()!!.finish()
        }
    }

    @JvmName("onSetAntiAdditionState")
    fun onSetAntiAdditionState(state: Int) {
    }

    @JvmName("onSetBreakTimes")
    fun onSetBreakTimes(times: Int) {
    }

    @JvmName("onSetParentAgreed")
    fun onSetParentAgreed(agreed: Boolean) {
    }

    @JvmName("onSetPlayTimes")
    fun onSetPlayTimes(times: Int) {
    }

    @JvmName("onSetSleepTime")
    fun onSetSleepTime(hour: Int, minute: Int) {
    }

    @JvmName("onSetTeenager")
    fun onSetTeenager(enabled: Boolean) {
    }

    @JvmName("onSetWakeupTime")
    fun onSetWakeupTime(hour: Int, minute: Int) {
    }

    @JvmName("onTPComplete")
    fun onTPComplete() {
        val prefs = activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
        prefs.edit().putInt("tp_key", 1).commit()
        startGame()
    }

    /**
     * Forwards each status change from LoginManager to every registered listener in registration
     * order.
     */
    override fun onUserStatusChanged(newStatus: UserStatus, oldStatus: UserStatus) {
        for (listener in userStatusListeners) {
            listener.onUserStatusChanged(newStatus, oldStatus)
        }
    }

    @JvmName("removeUserStatusListener")
    fun removeUserStatusListener(listener: IUserStatusListener) {
        userStatusListeners.remove(listener)
    }

    @JvmName("saveData")
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class, JSONException::class
    )
    fun saveData(kaleId: String, token: String, deviceNo: String) {
        // Forwards to LoginManager.login with the configured game id; both the login manager and
        // gameId must be set, which init and startGame handle.
        this.kaleId!!.login(token, kaleId, deviceNo, gameId!!)
    }

    @JvmName("showBreak")
    fun showBreak() {
        activity!!.runOnUiThread {
            // The break overlay is created once and attached only when not already in the
            // hierarchy; the web view and settings panel are then raised so that they stay usable
            // above it.
            if (breakView == null) {
                breakView = BreakOverlay(activity!!)
            }

            val overlay = breakView!!
            if (overlay.contentView.parent == null) {
                overlay.activityRef.get()!!.addContentView(
                    overlay.contentView,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
            }

            if (webPanel != null && webPanel!!.ready) {
                webPanel!!.webView.bringToFront()
            }

            if (firstSettingView != null && firstSettingView!!.shown) {
                val panel = firstSettingView!!
                panel.root.parent.bringChildToFront(panel.root)
            }
        }
    }

    @JvmName("showFirstSetting")
    fun showFirstSetting() {
        activityRef.get()!!.runOnUiThread {
            val prefs = activityRef.get()!!.getSharedPreferences(
                activityRef.get()!!.packageName, Context.MODE_PRIVATE
            )
            // The panel is offered only until onMiniParentVerified records the flag; show(false)
            // opens the verify dialog in the mode used for first setup.
            val shown = prefs.getInt("kale_psetting_showed", 0)

            if (shown == 0) {
                firstSettingPending = true
                parentVerifyDialog.show(false)
            }
        }
    }

    @JvmName("showInternalWeb")
    fun showInternalWeb(url: String) {
        webHelper.openUrl(url, this)
    }

    @JvmName("showNight")
    fun showNight() {
        activity!!.runOnUiThread {
            // Created once and attached only when detached; message 0 is then posted to the
            // overlay's handler with a 10 ms delay, and an open web view is raised above the
            // overlay.
            if (nightView == null) {
                nightView = NightOverlay(activity!!)
            }

            val overlay = nightView!!
            if (overlay.contentView.parent == null) {
                overlay.activityRef.get()!!.addContentView(
                    overlay.contentView,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
            }
            overlay.handler.sendEmptyMessageDelayed(0, 10L)

            if (webPanel != null && webPanel!!.ready) {
                webPanel!!.webView.bringToFront()
            }
        }
    }

    @JvmName("showParentSetting")
    fun showParentSetting() {
        activityRef.get()!!.runOnUiThread {
            // Opens verification with no pending callback, so success leads to the settings panel
            // in onMiniParentVerified.
            parentVerifyDialog.show(true)
        }
    }

    @JvmName("showPrivacy")
    fun showPrivacy() {
        // Privacy, protocol and teenager-privacy pages open through the TeenagerPopup created in
        // init, with this manager as listener.
        webHelper.openUrl("https://www.app-vendor.example/app-privacy_cn.html", this)
    }

    @JvmName("showProtocol")
    fun showProtocol() {
        webHelper.openUrl("https://www.app-vendor.example/app-protocol.html", this)
    }

    @JvmName("showTeenagersPrivacy")
    fun showTeenagersPrivacy() {
        webHelper.openUrl("https://www.app-vendor.example/children-privacy.html", this)
    }

    @JvmName("showUrl")
    fun showUrl(path: String) {
        activityRef.get()!!.runOnUiThread {
            // The web panel is created once, but its view is added to the Activity on every call
            // before loading the page.
            if (webPanel == null) {
                webPanel = KaleWebController(activityRef.get()!!)
            }
            val panel = webPanel!!
            panel.activityRef.get()!!.addContentView(
                panel.webView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // URL is baseUrl + portal + path; with the default portal and path "/login" this loads
            // baseUrl followed by "papo/login".
            panel.webView.loadUrl(panel.baseUrl + portal + path)
            // Marks the web view as on screen so overlays shown later raise it above themselves.
            panel.ready = true
        }
    }

    @JvmName("updateBreak")
    fun updateBreak(seconds: Int) {
        activity!!.runOnUiThread {
            // Requires showBreak to have created the overlay; for example, 3725 seconds gives
            // remainder 125 and text "02:05".
            val overlay = breakView!!
            // Shown as mm:ss of the remaining time within the hour
            val remainder = seconds % 3600
            overlay.timeText.text = String.format("%02d:%02d", remainder / 60, remainder % 60)
        }
    }
}
