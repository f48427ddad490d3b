/*
 * Builds the launcher and game by hand in one process, with no TestApp.newProcess. The lifecycle
 * owner therefore sees one continuous app. The launcher is destroyed, so only the game's stop and
 * start decide isAppBackground.
 */
package com.mellero.apps.papotownclinicdoctor

import androidx.startup.InitializationProvider
import com.galdemex.kkid.LauncherActivity
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app going to the background and back, in a JVM of its own (ProcessLifecycleOwner keeps its first Application). */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @Test
    fun appBackgroundFollowsTheWholeApp() {
        // The startup provider has to run first so that the process lifecycle observer exists
        // before any activity starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        TestApp.click(launcher.get(), "同意")
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup()
        launcher.pause().stop().destroy()
        TestApp.clickInDialog("同意")
        TestApp.idle(1)
        val ads = game.get().adsManager
        assertFalse(ads.isAppBackground)

        game.pause().stop()
        // ProcessLifecycleOwner reports a stop only after a short delay, so the clock is advanced
        // before the check.
        TestApp.idle(1)
        assertTrue(ads.isAppBackground)
        game.start()
        TestApp.idle()
        assertFalse(ads.isAppBackground)
    }
}
