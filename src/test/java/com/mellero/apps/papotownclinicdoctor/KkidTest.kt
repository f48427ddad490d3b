/*
 * Exercises the kids' account library through its manager singleton and the web panel's JavaScript
 * bridge, against a local server that knows one account. A page is opened with showUrl; the single
 * BackAwareWebView is then found and its "android" interface is used as the bridge a page would
 * call. Status changes are recorded by a shared listener. restart() clears that record and
 * registers the listener again in each new process before the game starts. Session files under
 * filesDir show whether a login was kept.
 */
package com.mellero.apps.papotownclinicdoctor

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import com.galdemex.kkid.BackAwareWebView
import com.galdemex.kkid.IUserStatusListener
import com.galdemex.kkid.KaleAppManager
import com.galdemex.kkid.KaleWebController
import com.galdemex.kkid.R
import com.galdemex.kkid.UserStatus
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.LocalServer

/** Kids' account and user centre, run from the game activity. */
@RunWith(RobolectricTestRunner::class)
class KkidTest {
    /**
     * The same key is registered with the server's account and passed with every sendToken.
     */
    private val key = "0123456789abcdef"
    /**
     * The server knows only kid-1 with token-1. Its first field comes back later as the game id,
     * while kid-2 is unknown to it.
     */
    private val server = LocalServer(listOf(LocalServer.Account("1001", "kid-1", "token-1", key)))
    /**
     * Copy-on-write so that waitFor can read the list while status notices are still being added.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : IUserStatusListener {
        override fun onUserStatusChanged(newStatus: UserStatus, oldStatus: UserStatus) {
            heard.add("$newStatus from $oldStatus")
        }
    }

    @Before
    fun setUp() {
        TestApp.newProcess()
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * single() fails when no panel is open and when more than one is open.
     */
    private fun web(activity: Activity) = TestApp.find(activity, BackAwareWebView::class.java).single()

    private fun bridge(activity: Activity) = shadowOf(web(activity)).getJavascriptInterface("android") as KaleWebController.JsBridge

    private fun openUserCentre(activity: Activity): KaleWebController.JsBridge {
        // Paths are relative to the portal root: "/uc" loads the portal URL with /uc appended.
        KaleAppManager.getInstance().showUrl("/uc")
        TestApp.idle()
        return bridge(activity)
    }

    /** A new process whose listener is added before the launcher starts the session check. */
    private fun restart(): Activity {
        TestApp.newProcess()
        heard.clear()
        // The listener must be in place before startGame, because the launcher's session check
        // reports during start.
        KaleAppManager.getInstance().addUserStatusListener(listener)
        return TestApp.startGame()
    }

    @Test
    fun sessionIsSavedRestoredAndCheckedWithTheServer() {
        val game = TestApp.startGame()
        val removed = object : IUserStatusListener {
            override fun onUserStatusChanged(newStatus: UserStatus, oldStatus: UserStatus) = fail()
        }
        // A listener that is added and then removed must never be told; if it were, fail() would
        // throw.
        KaleAppManager.getInstance().addUserStatusListener(removed)
        KaleAppManager.getInstance().removeUserStatusListener(removed)
        KaleAppManager.getInstance().addUserStatusListener(listener)
        val observed = ArrayList<Any?>()
        // The observer receives each change as a list of the old status and then the new one.
        KaleAppManager.getInstance().kaleID!!.addObserver { _, change -> observed.add(change) }
        openUserCentre(game).sendToken("kid-1", "token-1", key)
        assertEquals(listOf("LOGINED from UNKNOWN"), heard)
        assertEquals(listOf(listOf(UserStatus.UNKNOWN, UserStatus.LOGINED)), observed)
        assertTrue(File(game.filesDir, ".kaleid").exists())

        restart()
        // The restored kid-1 session is checked with the server, which knows it. The status
        // becomes logged in again and the saved id is encrypted.
        assertTrue(TestApp.waitFor { heard.isNotEmpty() })
        assertEquals(listOf("LOGINED from UNKNOWN"), heard)
        assertTrue(KaleAppManager.getInstance().kaleID!!.encrypted)

        // An account the server does not know is logged out at the next start.
        openUserCentre(TestApp.startGame()).sendToken("kid-2", "token-2", key)
        // kid-2 was saved locally, but the server rejects it, so the next start reports a logout
        // and the id is not encrypted.
        restart()
        assertTrue(TestApp.waitFor { heard.isNotEmpty() })
        assertEquals(listOf("NOT_LOGINED from UNKNOWN"), heard)
        assertFalse(KaleAppManager.getInstance().kaleID!!.encrypted)

        // A session file that cannot be read starts logged out.
        File(TestApp.context.filesDir, ".kaleid").writeText("not a saved session")
        restart()
        // An unreadable session file must not stop the start. The id is simply left unencrypted.
        assertFalse(KaleAppManager.getInstance().kaleID!!.encrypted)
    }

    /**
     * The Nothing return type lets it serve as the body of a Unit override.
     */
    private fun fail(): Nothing = throw AssertionError("a removed listener was told")

    @Test
    fun loginChoiceWithHuaweiLoginOn() {
        val game = TestApp.startGame()
        val manager = KaleAppManager.getInstance()
        // needLogin is false with no session, and further down it is true once a token has been
        // sent.
        assertFalse(manager.needLogin())
        TestApp.idle()
        val phone = game.findViewById<View>(R.id.login_by_phone_btn)
        phone.performClick()
        // With the agreement box unticked, the phone button only shows a toast and opens no web
        // panel.
        assertEquals("您必须同意隐私政策、用户协议和儿童隐私保护声明", ShadowToast.getTextOfLatestToast())
        assertTrue(TestApp.find(game, BackAwareWebView::class.java).isEmpty())

        game.findViewById<CheckBox>(R.id.login_options_ck).isChecked = true
        phone.performClick()
        TestApp.idle()
        // Once the box is ticked, the choice screen is replaced by the portal's login page.
        assertNull(game.findViewById<View>(R.id.login_by_phone_btn))
        assertEquals("http://devuc.galdemex.com/papo/login", shadowOf(web(game)).lastLoadedUrl)

        // Logged in: needLogin answers true and the user centre opens at the portal root.
        bridge(game).sendToken("kid-1", "token-1", key)
        // quit closes the panel so that showUC opens a new one at the portal root.
        bridge(game).quit()
        TestApp.idle()
        assertTrue(manager.needLogin())
        manager.showUC()
        TestApp.idle()
        assertEquals("http://devuc.galdemex.com/papo", shadowOf(web(game)).lastLoadedUrl)
    }

    @Test
    fun loginChoiceWithoutHuaweiLoginGoesToTheWeb() {
        // Without the portal key too: the default portal stays.
        shadowOf(TestApp.context.packageManager).getInternalMutablePackageInfo(TestApp.context.packageName)
            .applicationInfo!!.metaData.apply { putBoolean("kale_use_hw", false); remove("kale_portal") }
        val game = TestApp.startGame()
        assertFalse(KaleAppManager.getInstance().needLogin())
        TestApp.idle()
        // With that sign-in off, no choice screen appears and the web login opens directly.
        assertNull(game.findViewById<View>(R.id.login_by_phone_btn))
        assertEquals("http://devuc.galdemex.com/papo/login", shadowOf(web(game)).lastLoadedUrl)
        bridge(game).quit()
        KaleAppManager.getInstance().showUC()
        TestApp.idle()
        assertEquals("http://devuc.galdemex.com/papo", shadowOf(web(game)).lastLoadedUrl)
    }

    @Test
    fun huaweiSignInSavesTheSession() {
        val game = TestApp.startGame()
        KaleAppManager.getInstance().addUserStatusListener(listener)
        KaleAppManager.getInstance().showUC()
        TestApp.idle()
        game.findViewById<CheckBox>(R.id.login_options_ck).isChecked = true
        // The progress bar shows while sign-in runs. After idle it is gone, the listener has heard
        // the login, and the session file exists, just as after a web login.
        game.findViewById<View>(R.id.login_via_huawei_btn).performClick()
        assertEquals(1, TestApp.find(game, ProgressBar::class.java).size)

        TestApp.idle()
        assertTrue(TestApp.find(game, ProgressBar::class.java).isEmpty())
        assertEquals(listOf("LOGINED from UNKNOWN"), heard)
        assertTrue(File(game.filesDir, ".kaleid").exists())
    }

    @Test
    fun userCentreBridgeAnswersThePage() {
        val game = TestApp.startGame()
        val page = openUserCentre(game)
        assertEquals("http://devuc.galdemex.com/papo/uc", shadowOf(web(game)).lastLoadedUrl)
        // The first part of the user info goes from 0 to 1 with login, while the second stays 1.
        // The token stays empty until then.
        assertEquals("0-1", page.getUserInfo())
        assertEquals("", KaleAppManager.getInstance().token)

        page.sendToken("kid-1", "token-1", key)
        assertEquals("1-1", page.getUserInfo())
        assertEquals("1001", page.getGameID())
        assertEquals("2001", page.getChannelID())
        assertTrue(JSONObject(page.getDeviceID()!!).has("umid"))
        // encrypt wraps the payload in JSON that carries the game id, as the manager's token does.
        assertEquals("1001", JSONObject(page.encrypt("{\"score\":3}")).getString("gid"))
        assertEquals("1001", JSONObject(KaleAppManager.getInstance().token).getString("gid"))
        page.logEventWithProperty("level", "stars", 3)
        page.trace("hello")
        // logEventWithProperty logs name, property and value as "level stars=3" under
        // KaleAnalytics, while trace logs under JSRemote.
        assertTrue(ShadowLog.getLogsForTag("KaleAnalytics").any { it.msg == "level stars=3" })
        assertTrue(ShadowLog.getLogsForTag("JSRemote").any { it.msg == "hello" })

        // An empty token logs out.
        page.sendToken("", "", "")
        assertEquals("0-1", page.getUserInfo())
        // Logging out also deletes the saved session file.
        assertFalse(File(game.filesDir, ".kaleid").exists())

        page.quit()
        TestApp.idle()
        assertTrue(TestApp.find(game, BackAwareWebView::class.java).isEmpty())
        // quit only closes the panel, while quitApp finishes the game activity.
        page.quitApp()
        TestApp.idle()
        assertTrue(game.isFinishing)
    }

    @Test
    fun linksLeaveTheWebViewUnlessOnItsOwnHost() {
        val game = TestApp.startGame()
        openUserCentre(game)
        val client = shadowOf(web(game)).webViewClient
        val mail = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:help@example.com"))
        val dial = Intent(Intent.ACTION_VIEW).setData(Uri.parse("tel:123"))
        for ((intent, app) in listOf(mail to "mail", dial to "dialer")) {
            // Handlers are registered so the package manager resolves the mailto and tel intents.
            shadowOf(game.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "$app.app"; name = "$app.app.Main" }
            })
        }

        // Links with a scheme some app handles, and http links to other hosts, return true and
        // start an outside activity. A same-host http link returns false and stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web(game), "mailto:help@example.com"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(game).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web(game), "tel:123"))
        assertEquals(Uri.parse("tel:123"), shadowOf(game).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(web(game), "https://other.example/page"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).nextStartedActivity.action)
        // A scheme that no app handles stays on the page.
        assertTrue(client.shouldOverrideUrlLoading(web(game), "weixin://dl/chat"))
        assertFalse(client.shouldOverrideUrlLoading(web(game), "http://devuc.galdemex.com/papo/help"))
        // The unhandled scheme and the own-host link started nothing, so the queue is empty after
        // three activities.
        assertNull(shadowOf(game).nextStartedActivity)
    }

    /**
     * Asks for one image with no capture. The asserts below expect the chooser intent to carry
     * GET_CONTENT and this image type.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** Opens the page's file input on the activity and answers the chooser; gives what the page got. */
    private fun chooseFile(activity: Activity, resultCode: Int, picked: Uri?): Array<Uri>? {
        KaleAppManager.getInstance().showUrl("/profile")
        TestApp.idle()
        // got starts as an empty array, not null, so a cancelled pick that hands back null can be
        // told apart from no answer at all.
        var got: Array<Uri>? = arrayOf()
        val client = shadowOf(web(activity)).webChromeClient as KaleWebController.FileChooserChromeClient
        client.onShowFileChooser(web(activity), ValueCallback { got = it }, params)
        TestApp.idle()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("image/*", chooser.type)
        // A cancelled result carries no data intent, and the page then receives null.
        shadowOf(activity).receiveResult(chooser, resultCode, picked?.let { Intent().setData(it) })
        TestApp.idle()
        // The stored callback is cleared after each answer, so the next chooser starts without
        // one.
        assertNull(client.filePathCallback)
        // Closing the panel lets the next call find exactly one web view.
        bridge(activity).quit()
        TestApp.idle()
        return got
    }

    @Test
    fun fileChooserHandsThePickedImageToThePage() {
        val picked = Uri.parse("content://media/external/images/1")
        val game = TestApp.startGame()
        assertEquals(listOf(picked), chooseFile(game, Activity.RESULT_OK, picked)?.toList())
        assertNull(chooseFile(game, Activity.RESULT_CANCELED, null))

        // The web panel stays on the activity that first opened it: a new process for the FragmentActivity.
        TestApp.newProcess()
        TestApp.launch()
        val fragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // After changeActivity, the panel and the chooser result must both work on the
        // FragmentActivity as well.
        KaleAppManager.getInstance().changeActivity(fragmentActivity)
        TestApp.idle()
        assertEquals(listOf(picked), chooseFile(fragmentActivity, Activity.RESULT_OK, picked)?.toList())
        assertNull(chooseFile(fragmentActivity, Activity.RESULT_CANCELED, null))
    }

    @Test
    fun internalPageOpensOnTheGameAndCloses() {
        val game = TestApp.startGame()
        KaleAppManager.getInstance().showTeenagersPrivacy()
        TestApp.idle()
        val page = TestApp.find(game, android.webkit.WebView::class.java).single()
        // The privacy page opens in a plain WebView rather than the bridge panel, and the close
        // button removes it again.
        assertEquals("https://www.app-vendor.example/children-privacy.html", shadowOf(page).lastLoadedUrl)
        TestApp.click(game, "关闭")
        assertTrue(TestApp.find(game, android.webkit.WebView::class.java).isEmpty())
    }
}
