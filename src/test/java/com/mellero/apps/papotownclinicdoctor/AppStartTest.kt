package com.mellero.apps.papotownclinicdoctor

import android.content.Context
import com.galdemex.kkid.KaleAppManager
import com.galdemex.kkid.LauncherActivity
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start (README): the launcher as Android opens it, then the game it starts; each screen is printed. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() = TestApp.newProcess()

    @Test
    fun firstRunShowsPrivacyPopupThenGame() {
        val launcher = TestApp.launch()
        println("launcher: " + TestApp.screen(launcher.window.decorView))
        assertTrue(launcher is LauncherActivity)
        assertTrue(TestApp.screen(launcher.window.decorView).contains("《儿童隐私保护声明》"))
        assertTrue(shadowOf(launcher).nextStartedActivity == null)

        TestApp.click(launcher, "同意")
        val prefs = launcher.getSharedPreferences(launcher.packageName, Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("kaid_privacy", 0))
        assertTrue(launcher.isFinishing)
        val game = TestApp.follow(launcher)
        assertTrue(game is UnityPlayerActivity)
        println("game: " + TestApp.screen(game.window.decorView))
        println("game dialog: " + TestApp.screen(ShadowDialog.getLatestDialog().window!!.decorView))

        // A later run goes straight to the game.
        TestApp.newProcess()
        val second = TestApp.launch()
        assertFalse(TestApp.screen(second.window.decorView).contains("同意"))
        assertTrue(TestApp.follow(second) is UnityPlayerActivity)
    }

    @Test
    fun teenagerProtectionCompleteStartsGame() {
        val launcher = TestApp.launch()
        KaleAppManager.getInstance().onTPComplete()
        assertEquals(1, launcher.getSharedPreferences(launcher.packageName, Context.MODE_PRIVATE).getInt("tp_key", 0))
        assertTrue(TestApp.follow(launcher) is UnityPlayerActivity)
    }
}
