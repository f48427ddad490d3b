/*
 * Builds a WebView that loads pages from a test or production base address, picked by
 * KaleAppManager.isTest, and gives page scripts a bridge to native code. Through the bridge,
 * scripts can read and write parent settings, pass login tokens, get encrypted payloads, log
 * analytics events and ask to quit. The init block runs once per controller and, in order, takes
 * the host from baseUrl, turns on JavaScript and storage, and installs a WebViewClient that keeps
 * only same-host http(s) pages inside the WebView. It then attaches the chrome client and the
 * bridge. Most bridge methods dereference KaleAppManager state with !!, so that state must exist
 * before the page calls them.
 */
package com.galdemex.kkid

import android.app.Activity
import android.app.FragmentTransaction
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import com.galdemex.analytics.KaleAnalyticsManager

import java.lang.ref.WeakReference

import java.util.regex.Pattern

import org.json.JSONObject

class KaleWebController(activity: Activity) {
    /**
     * Held weakly so the controller does not keep the activity alive; the URL handlers dereference
     * it with !!, so the activity must still exist when a link is followed.
     */
    var activityRef: WeakReference<Activity> = WeakReference(activity)
    /**
     * Read once at construction; init parses host from this value, so assigning baseUrl later does
     * not change which host counts as internal.
     */
    var baseUrl: String = if (KaleAppManager.isTest) {
        "http://devuc.galdemex.com/"
    }else{
        "https://uc.galdemex.com/"
    }
    /**
     * Stays null if the pattern in init does not match, in which case no http(s) URL's host equals
     * it and every such link is sent outside the WebView.
     */
    private var host: String? = null
    val webView: BackAwareWebView = BackAwareWebView(activity)

    val chromeClient = FileChooserChromeClient(activity)
    var ready = false

    inner class JsBridge(private val quitCallback: QuitCallback) {
        @JavascriptInterface
        fun parentVerified() {
            KaleAppManager.getInstance().onParentVerified()
        }

        @JavascriptInterface
        fun saveUseTime(useTime: Int) {
            // Throws if parentSetting has not been created yet; the other setting accessors below
            // share this precondition.
            KaleAppManager.getInstance().parentSetting!!.useTime = useTime
        }

        @JavascriptInterface
        fun saveRestTime(restTime: Int) {
            KaleAppManager.getInstance().parentSetting!!.restTime = restTime
        }

        @JavascriptInterface
        fun saveWakeTime(timeString: String) {
            KaleAppManager.getInstance().parentSetting!!.setWakeTime(timeString)
        }

        @JavascriptInterface
        fun saveSleepTime(timeString: String) {
            KaleAppManager.getInstance().parentSetting!!.setSleepTime(timeString)
        }

        @JavascriptInterface
        fun getUseTime(): String {
            Log.d("KaleWeb", "get use time ${KaleAppManager.getInstance().parentSetting!!.useTime}")
            // Returned as a string, so the page receives text rather than a number.
            return KaleAppManager.getInstance().parentSetting!!.useTime.toString()
        }

        @JavascriptInterface
        fun getRestTime(): String {
            return KaleAppManager.getInstance().parentSetting!!.restTime.toString()
        }

        @JavascriptInterface
        fun getSleepTime(): String? {
            // Null when no sleep time is set, which the page receives as null.
            return KaleAppManager.getInstance().parentSetting!!.sleepTime?.format()
        }

        @JavascriptInterface
        fun getWakeTime(): String? {
            return KaleAppManager.getInstance().parentSetting!!.wakeTime?.format()
        }

        @JavascriptInterface
        fun sendToken(id: String, token: String, type: String) {
            KaleAppManager.getInstance().saveData(id, token, type)
        }

        @JavascriptInterface
        fun getUserInfo(): String? {
            return KaleAppManager.getInstance().userInfo
        }

        @JavascriptInterface
        fun getGameID(): String? {
            return KaleAppManager.getInstance().gameID
        }

        @JavascriptInterface
        fun getChannelID(): String {
            return KaleAppManager.getInstance().channelID!!
        }

        @JavascriptInterface
        fun getDeviceID(): String? {
            return KaleAppManager.getInstance().deviceID
        }

        @JavascriptInterface
        fun encrypt(json: String): String {
            val manager: LoginManager = KaleAppManager.getInstance().kaleID!!
            val data = JSONObject(json)
            data.put("id", manager.deviceId)
            data.put("token", manager.token)
            val result = JSONObject()
            result.put("gid", manager.appId)
            result.put("data", manager.encryptIfEnabled(data))
            return result.toString();
        }

        @JavascriptInterface
        fun logEvent(eventName: String) {
            KaleAnalyticsManager.getInstance().logEvent(eventName)
        }

        @JavascriptInterface
        fun logEventWithProperty(eventName: String, property: String, value: Int) {
            KaleAnalyticsManager.getInstance().logEvent(eventName, property, value)
        }

        @JavascriptInterface
        fun logEventWithProperty(eventName: String, property: String, value: Double) {
            KaleAnalyticsManager.getInstance().logEvent(eventName, property, value)
        }

        @JavascriptInterface
        fun logEventWithProperty(eventName: String, property: String, value: Boolean?) {
            KaleAnalyticsManager.getInstance().logEvent(eventName, property, value!!)
        }

        @JavascriptInterface
        fun logEventWithProperty(eventName: String, property: String, value: Float) {
            KaleAnalyticsManager.getInstance().logEvent(eventName, property, value)
        }

        @JavascriptInterface
        fun logEventWithProperty(eventName: String, property: String, value: String) {
            KaleAnalyticsManager.getInstance().logEvent(eventName, property, value)
        }

        @JavascriptInterface
        fun trace(data: String) {
            Log.d("JSRemote", data)
        }
        @JavascriptInterface
        fun quit(){
            quitCallback.onQuit()
        }
        @JavascriptInterface
        fun quitApp(){
            quitCallback.onQuitApp()
        }
    }

    /**
     * Chrome client that confirms alerts silently and routes file choosing through a fragment that
     * receives the activity result.
     */
    open inner class FileChooserChromeClient(private val activity: Activity) :
        WebChromeClient() {
        var filePathCallback: ValueCallback<Array<Uri>>? = null
        lateinit var transaction: FragmentTransaction

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult):Boolean {
            // Confirming and returning true means no alert dialog is ever shown, and the page
            // script continues as if the user pressed OK.
            result.confirm()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
        }

        override fun onConsoleMessage(cmsg: ConsoleMessage): Boolean {
            return super.onConsoleMessage(cmsg)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // Kept so FileChooserCallback can hand the chosen URIs back to the WebView; it is
            // overwritten on each new chooser request.
            this.filePathCallback = filePathCallback
            val chooserIntent = Intent(Intent.ACTION_GET_CONTENT)
            chooserIntent.addCategory(Intent.CATEGORY_OPENABLE)
            // Restricts the picker to image content.
            chooserIntent.type = "image/*"
            if (activity is FragmentActivity) {
                val frHelper = FragmentResultHelper(activity)
                val callback = FileChooserCallback(this)
                // Register the callback under the next request code, then start the chooser with it
                val fragment = frHelper.fragment
                fragment.callbacks.put(fragment.requestCode, callback)
                fragment.startActivityForResult(chooserIntent, fragment.requestCode)
                // Incremented after starting, so the next chooser gets a fresh code and does not
                // replace this callback in the map.
                fragment.requestCode++
            } else {
                // Platform-fragment path for activities that are not FragmentActivity; the
                // transaction is kept in the lateinit field.
                transaction = activity.fragmentManager.beginTransaction()
                val frgFileChoose = FileChooserFragment(FileChooserCallback(this))
                transaction.add(frgFileChoose, "chooseFile")
                transaction.addToBackStack("")
                transaction.commit()
            }
            // Returning true tells the WebView this client will deliver the result through
            // filePathCallback.
            return true
        }

    }

    init {
        var matcher = Pattern.compile("https?://([^/]+)/").matcher(baseUrl)
        if (matcher.find()) {
            host = matcher.group(1)
        }

        var settings = webView.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
        settings.setAllowFileAccess(true)
        settings.setAppCacheEnabled(true)
        webView.setWebViewClient(object : WebViewClient() {
            fun handleUrl(url:String):Boolean{
                val uri = Uri.parse(url)
                val scheme = uri.scheme
                // Only http and https stay candidates for in-WebView loading; every other scheme
                // is handed to an external app.
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    // Other scheme, let the system to handle it
                    if (scheme.lowercase() == "mailto") {
                        val intent = Intent(Intent.ACTION_SENDTO).setData(uri)
                        // Starting only when resolveActivity finds a handler avoids
                        // ActivityNotFoundException for schemes no app handles.
                        if (intent.resolveActivity(activityRef.get()!!.getPackageManager()) != null) {
                            activityRef.get()!!.startActivity(intent)
                        }
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
                        if (intent.resolveActivity(activityRef.get()!!.getPackageManager()) != null) {
                            activityRef.get()!!.startActivity(intent)
                        }
                    }
                    return true
                } else if (uri.host != host) {
                    // Links to other hosts are opened outside the WebView
                    val intent = Intent(Intent.ACTION_VIEW).setData(uri)
                    activityRef.get()!!.startActivity(intent)
                    return true
                }
                // False lets the WebView load same-host http(s) pages itself.
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Newer overload, taking a WebResourceRequest; both overloads share handleUrl so
                // behavior matches across API levels.
                if(handleUrl(request.url.toString())) return true
                return false
            }

            @SuppressWarnings("deprecated")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if(handleUrl(url)) return true
                return super.shouldOverrideUrlLoading(view, url)
            }
        })
        webView.setWebChromeClient(chromeClient)
        // KaleAppManager acts as the QuitCallback receiving quit requests from the page.
        val jsBridge = JsBridge(KaleAppManager.getInstance())
        // Scripts reach the bridge as the global "android"; methods without the annotation are not
        // exposed.
        webView.addJavascriptInterface(jsBridge, "android") // don't remove any '@JavascriptInterface' !!!
    }
}
