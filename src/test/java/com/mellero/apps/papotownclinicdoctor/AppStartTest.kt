/*
 * Follows a first launch from start to finish. The launcher shows the privacy notice and starts
 * nothing until it is accepted. It then stores the answer, finishes and hands over to the game,
 * whose consent dialog and ads loading are printed as they appear. A second process then skips the
 * notice. A separate test checks the teenager-protection route out of the launcher.
 */
package com.mellero.apps.papotownclinicdoctor

import android.content.Context
import android.widget.ProgressBar
import com.galdemex.kkid.KaleAppManager
import com.galdemex.kkid.LauncherActivity
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.LocalServer

/** The start (README): the launcher as Android opens it, then the game it starts; each screen is printed. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = LocalServer(emptyList())

    @Before
    fun setUp() {
        TestApp.newProcess()
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun firstRunShowsPrivacyPopupThenGame() {
        val launcher = TestApp.launch()
        println("launcher: " + TestApp.screen(launcher.window.decorView))
        assertTrue(launcher is LauncherActivity)
        assertTrue(TestApp.screen(launcher.window.decorView).contains("《儿童隐私保护声明》"))
        // Nothing has been started before the notice is accepted.
        assertTrue(shadowOf(launcher).nextStartedActivity == null)

        TestApp.click(launcher, "同意")
        val prefs = launcher.getSharedPreferences(launcher.packageName, Context.MODE_PRIVATE)
        // Acceptance is stored as 1 under kaid_privacy in the preferences named after the package.
        // The second launch depends on this value to skip the notice.
        assertEquals(1, prefs.getInt("kaid_privacy", 0))
        assertTrue(launcher.isFinishing)
        val game = TestApp.follow(launcher)
        assertTrue(game is UnityPlayerActivity)
        println("game: " + TestApp.screen(game.window.decorView))
        val consent = ShadowDialog.getLatestDialog().window!!.decorView
        println("game, consent dialog: " + TestApp.screen(consent))
        TestApp.clickInDialog("同意")
        TestApp.idle(1)
        println("game, ads loading: " + TestApp.screen(game.window.decorView))
        // The ads loading overlay counts as gone once no progress bar is left in the game.
        assertTrue(TestApp.waitFor { TestApp.find(game, ProgressBar::class.java).isEmpty() })
        println("game: " + TestApp.screen(game.window.decorView))

        // A later run goes straight to the game.
        TestApp.newProcess()
        // The stored acceptance must outlive newProcess, which is why this launcher shows no agree
        // button and goes straight on to the game.
        val second = TestApp.launch()
        assertFalse(TestApp.screen(second.window.decorView).contains("同意"))
        assertTrue(TestApp.follow(second) is UnityPlayerActivity)
    }

    @Test
    fun teenagerProtectionCompleteStartsGame() {
        val launcher = TestApp.launch()
        // Completing teenager protection stores tp_key as 1 and lets the launcher start the game
        // without the privacy click.
        KaleAppManager.getInstance().onTPComplete()
        assertEquals(1, launcher.getSharedPreferences(launcher.packageName, Context.MODE_PRIVATE).getInt("tp_key", 0))
        assertTrue(TestApp.follow(launcher) is UnityPlayerActivity)
    }
}
