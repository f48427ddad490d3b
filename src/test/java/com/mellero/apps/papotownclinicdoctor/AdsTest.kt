/*
 * Drives the ads layer through the game activity against a local server. Each test starts a fresh
 * process and the server, opens the game, accepts the consent dialog and waits until the game's
 * log reports that the splash is complete. Results are read from three places: "Game" log lines
 * that begin with "On", views in the activity's content tree, and the config file under the app's
 * files directory. The server runs for every test and is stopped in tearDown. Tests that need no
 * network stop it early themselves.
 */
package com.mellero.apps.papotownclinicdoctor

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.mellero.unity.ads.AdsManager
import com.unity3d.player.UnityPlayerActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.LocalServer

/** Ads: start, caching, shows, banner, permissions and orientation, run from the game activity once privacy is answered. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * No accounts are given, since no test here logs in.
     */
    private val server = LocalServer(emptyList())

    @Before
    fun setUp() {
        // A fresh process per test keeps counters and the cached config from one test out of the
        // next. The first test relies on this when it counts exactly two plays.
        TestApp.newProcess()
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    /** What the game's ads client heard. */
    private fun heard() = ShadowLog.getLogsForTag("Game").map { it.msg }.filter { it.startsWith("On") }

    /** The game with privacy agreed, its ads initialised and the splash complete. */
    private fun game(): UnityPlayerActivity {
        val game = TestApp.startGame()
        TestApp.clickInDialog("同意")
        // Delayed work after consent is given time to run before the wait begins.
        TestApp.idle(1)
        // waitFor returning false fails here, so every caller of game() starts from a completed
        // splash.
        assertTrue(TestApp.waitFor { heard().contains("OnSplashComplete") })
        return game
    }

    /**
     * The banner is recognised only by its solid orange background. singleOrNull gives null both
     * when none is attached and when more than one matches.
     */
    private fun banner(game: UnityPlayerActivity) = TestApp.find(game, View::class.java)
        .singleOrNull { (it.background as? ColorDrawable)?.color == Color.rgb(0xFF, 0xA0, 0x00) }

    @Test
    fun firstInitFetchesAndCachesTheConfigAndTheNextUsesIt() {
        val game = TestApp.startGame()
        val added = ArrayList<View>()
        // The listener is attached before the consent click so it can record the loading view.
        // That view is removed again before the asserts run.
        game.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                added.add(child)
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        TestApp.clickInDialog("同意")
        TestApp.idle(1)
        assertTrue(TestApp.waitFor { heard().contains("OnSplashComplete") })
        TestApp.idle()
        // single() asserts that exactly one child was added during init. It holds one progress bar
        // and is already detached once the loop has idled.
        val loading = added.single()
        assertEquals(1, TestApp.find(loading, ProgressBar::class.java).size)
        assertNull(loading.parent)
        // The fetched config is written to adsConfig.txt and parsed into two sponsors, alpha then
        // beta.
        assertTrue(File(game.filesDir, "adsConfig.txt").readText().contains("alpha"))
        assertEquals(listOf("alpha", "beta"), game.adsManager.adController.sponsors.map { it.name })

        // With the server down, the second AdsManager can only become ready from the cached file.
        server.stop()
        val next = AdsManager()
        next.init(game, game, true, false, "android", true, 1, "http://config.example/ads/?")
        TestApp.idle()
        // playedCount is read through the class, not an instance, so both inits add to it: the
        // game's own init plus next makes 2.
        assertEquals(2, AdsManager.playedCount)
        assertTrue(next.configLoaded && next.adController.ready)
        assertEquals(2, heard().count { it == "OnSplashComplete" })
    }

    @Test
    fun withoutServerOrCacheEveryCallDoesNothing() {
        // Stopping the server is not enough to block every request. The JVM proxy is also pointed
        // at port 1 on localhost so any HTTP request fails.
        server.stop()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", "1")
        try {
            val game = game()
            // The failed fetch arrives as an OnError callback, yet game() still saw the splash
            // complete.
            assertTrue(heard().any { it.startsWith("OnError") })
            val ads = game.adsManager
            assertFalse(ads.isRewardVideoReady || ads.isInterstitialReady)
            ads.showRewardVideo()
            ads.showInterstitial()
            ads.showBanner(0, 0.2f)
            // Every show, banner and cache call must return quietly with no config: no banner view
            // appears and no config file is written.
            ads.cacheAds()
            TestApp.idle(2)
            assertNull(banner(game))
            assertFalse(File(game.filesDir, "adsConfig.txt").exists())
        } finally {
            // The proxy properties are JVM-wide, so they are cleared even when an assert fails, to
            // keep them out of later tests.
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun cachedAdsShowBySponsorShare() {
        val ads = game().adsManager
        ads.cacheAds()
        TestApp.idle(2)
        // One ad per kind is loaded: alpha supplies the reward and beta the interstitial.
        assertTrue(heard().contains("OnAdLoaded alpha:reward") && heard().contains("OnAdLoaded beta:interstitial"))
        assertTrue(ads.isRewardVideoReady && ads.isInterstitialReady)

        repeat(3) { ads.showRewardVideo() }
        // Three reward shows split by sponsor share into 2 for alpha and 1 for beta.
        assertEquals(listOf(2, 1), ads.adController.sponsors.map { it.rewardCount })
        repeat(2) { ads.showInterstitial() }
        // Two interstitial shows split 1 and 1.
        assertEquals(listOf(1, 1), ads.adController.sponsors.map { it.interstitialCount })
        TestApp.idle()
        // Once load and splash lines are dropped, what remains must be exactly three reward
        // triples and then two interstitial pairs, in call order.
        val events = heard().filter { !it.startsWith("OnAdLoaded") && it != "OnSplashComplete" }
        assertEquals(List(3) { listOf("OnRewardedShow", "OnRewarded", "OnRewardedClosed") }.flatten() +
            List(2) { listOf("OnInterstitialShow", "OnInterstitialClosed") }.flatten(), events)
    }

    @Test
    fun bannerShowsMovesHidesAndGoes() {
        val game = game()
        val ads = game.adsManager
        // Position 0 puts the banner at the top. Its height is the screen width times the
        // fraction, truncated: a width of 400 px with 0.15 gives 60.
        ads.showBanner(0, 0.15f)
        TestApp.idle()
        val bar = banner(game)!!
        assertEquals(Gravity.TOP, (bar.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals((game.resources.displayMetrics.widthPixels * 0.15f).toInt(), bar.layoutParams.height)
        // Position 1 moves the same view to the bottom without making a new one.
        ads.setBannerPosition(1)
        TestApp.idle()
        assertEquals(Gravity.BOTTOM, (bar.layoutParams as FrameLayout.LayoutParams).gravity)
        // hideBanner(true) detaches the bar so banner() finds nothing, and hideBanner(false)
        // attaches it again.
        ads.hideBanner(true)
        TestApp.idle()
        assertNull(banner(game))
        ads.hideBanner(false)
        TestApp.idle()
        assertTrue(banner(game) != null)
        ads.removeBanner()
        TestApp.idle()
        // The view found first is checked through its parent, since banner() cannot tell a removed
        // bar from a hidden one.
        assertNull(bar.parent)
    }

    @Test
    fun permissionsAreAskedThroughAFragment() {
        val game = game()
        // The request goes out as startActivityForResult with the platform's permission-name
        // extra, hosted by one added fragment.
        AdsManager.requestPermissions(arrayOf(Manifest.permission.CAMERA), object : AdsManager.PermissionCallback {})
        TestApp.idle()
        val request = shadowOf(game).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.CAMERA), names.toList())
        assertEquals(1, game.fragmentManager.fragments.size)
        // A result of 0 is PERMISSION_GRANTED. After the answer the fragment must be gone.
        shadowOf(game).receiveResult(request, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(0)))
        TestApp.idle()
        assertTrue(game.fragmentManager.fragments.isEmpty())
    }

    @Test
    fun screenOrientationIsSetAndCalledBackAfterASecond() {
        val game = game()
        var called = 0
        // The orientation is applied at once, but the callback waits: after a plain idle() it has
        // not run, and after idle(1) it has run once.
        AdsManager.requestScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { called++ }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
        TestApp.idle()
        assertEquals(0, called)
        TestApp.idle(1)
        assertEquals(1, called)
    }
}
