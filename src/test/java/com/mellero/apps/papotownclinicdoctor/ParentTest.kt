/*
 * Tests the parent features from the game activity: the arithmetic check that guards parent
 * screens, the settings form, the bridge's save and get calls, the play-time break and the night
 * overlay. Times are built relative to now with clock(), so sleep and wake windows work at any
 * hour the test runs. restartWith saves limits through the bridge and then restarts, so they are
 * read back from storage. tearDown cancels the settings timer so its ticks cannot run into the
 * next test.
 */
package com.mellero.apps.papotownclinicdoctor

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galdemex.kkid.BackAwareWebView
import com.galdemex.kkid.IParentVerifiedCallback
import com.galdemex.kkid.KaleAppManager
import com.galdemex.kkid.KaleWebController
import com.galdemex.kkid.R
import java.util.Calendar
import java.util.TimerTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Parent check, parent settings, play-time limit and night, run from the game activity. */
@RunWith(RobolectricTestRunner::class)
class ParentTest {
    /**
     * Counts callbacks so tests can show exactly one call per right answer.
     */
    private var verified = 0
    private val callback = object : IParentVerifiedCallback {
        override fun onParentVerified() {
            verified++
        }
    }

    @Before
    fun setUp() = TestApp.newProcess()

    @After
    fun tearDown() {
        // Either may be null when no settings were made, and then nothing is cancelled.
        KaleAppManager.getInstance().parentSetting?.timer?.cancel()
    }

    private fun page(game: Activity): KaleWebController.JsBridge {
        KaleAppManager.getInstance().showUrl("/parent")
        TestApp.idle()
        val web = TestApp.find(game, BackAwareWebView::class.java).single()
        return shadowOf(web).getJavascriptInterface("android") as KaleWebController.JsBridge
    }

    private fun option(game: Activity, right: Boolean): Button {
        val question = game.findViewById<TextView>(R.id.q_txt).text.split(" ")
        // The first and third space-separated parts are added: a question reading 3 + 4 yields the
        // answer 7.
        val answer = (question[0].toInt() + question[2].toInt()).toString()
        // Only buttons with an id count as options. right picks the one whose text equals the sum,
        // and wrong picks any other.
        return TestApp.find(game, Button::class.java).first { it.id != View.NO_ID && (it.text == answer) == right }
    }

    /** "HH:mm" of now moved by some minutes. */
    private fun clock(minutes: Int): String {
        // Calendar rolls over midnight, so clock(-1) run at 00:00 gives 23:59.
        val time = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
        return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
    }

    /** Stores limits through the page, then starts the game again as a new process. */
    private fun restartWith(sleep: String, wake: String, use: Int, rest: Int): Activity {
        val bridge = page(TestApp.startGame())
        bridge.saveSleepTime(sleep)
        bridge.saveWakeTime(wake)
        bridge.saveUseTime(use)
        bridge.saveRestTime(rest)
        // The new process comes only after all four saves, so the started game reads the stored
        // values.
        TestApp.newProcess()
        return TestApp.startGame()
    }

    private fun shown(game: Activity, text: String) = TestApp.screen(game.window.decorView).contains(text)

    @Test
    fun parentCheckCallsBackOnceOnTheRightAnswer() {
        val game = TestApp.startGame()
        KaleAppManager.getInstance().needParentVerify(callback)
        TestApp.idle()
        // An ordinary check shows its close button, whereas the first setting hides it.
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.close_verify).visibility)
        // A wrong answer keeps the question. The right one calls back once and removes the check.
        option(game, right = false).performClick()
        assertEquals(0, verified)
        assertNotNull(game.findViewById(R.id.q_txt))
        option(game, right = true).performClick()
        assertEquals(1, verified)
        assertNull(game.findViewById(R.id.q_txt))

        // The page's parentVerified answers a pending check.
        KaleAppManager.getInstance().needParentVerify(callback)
        TestApp.idle()
        // parentVerified from the page answers the pending check just like a right answer.
        page(game).parentVerified()
        assertEquals(2, verified)
    }

    @Test
    fun firstSettingOnceThenParentSettingsKeepTheirValues() {
        val game = TestApp.startGame()
        val manager = KaleAppManager.getInstance()
        manager.showFirstSetting()
        assertEquals(View.GONE, game.findViewById<View>(R.id.close_verify).visibility)
        option(game, right = true).performClick()
        val spinners = TestApp.find(game, android.widget.Spinner::class.java)
        // Defaults are sleep 21:00, wake 08:00 and both seek bars at 33.
        assertEquals(listOf("21:00", "08:00"), spinners.map { it.selectedItem })
        val seekBars = TestApp.find(game, android.widget.SeekBar::class.java)
        assertEquals(listOf(33, 33), seekBars.map { it.progress })
        // Index 4 on the sleep spinner is 22:00, as read back further down.
        spinners[0].setSelection(4)
        seekBars[0].progress = 99
        TestApp.click(game, "保存")
        assertTrue(TestApp.find(game, android.widget.Spinner::class.java).isEmpty())

        manager.showFirstSetting()
        // Once a setting has been saved, showFirstSetting shows no check.
        assertNull(game.findViewById(R.id.q_txt))

        manager.showParentSetting()
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.close_verify).visibility)
        option(game, right = true).performClick()
        assertEquals("22:00", TestApp.find(game, android.widget.Spinner::class.java)[0].selectedItem)
        assertEquals(99, TestApp.find(game, android.widget.SeekBar::class.java)[0].progress)
        TestApp.click(game, "保存")

        val bridge = page(game)
        bridge.saveWakeTime("07:30")
        bridge.saveRestTime(15)
        // The use-time seek bar set to 99 is read back as a use time of 60.
        assertEquals("60", bridge.getUseTime())
        val prefs = game.getSharedPreferences(game.packageName, Context.MODE_PRIVATE)
        assertEquals("22:00", prefs.getString("parent-setting-sleep-time", null))

        // A restart restores them all.
        TestApp.newProcess()
        val again = page(TestApp.startGame())
        assertEquals(listOf("22:00", "07:30", "60", "15"),
            listOf(again.getSleepTime(), again.getWakeTime(), again.getUseTime(), again.getRestTime()))
    }

    @Test
    fun breakShowsAfterPlayTimeAndEndsAfterTheRest() {
        // One minute of play and one of rest, with a night window two hours away so it stays out
        // of the way.
        val game = restartWith(clock(120), clock(180), 1, 1)
        val settings = KaleAppManager.getInstance().parentSetting!!
        // At 58 used seconds the one-minute limit is reached within a few ticks.
        settings.usedSeconds = 58
        assertTrue(TestApp.waitFor { shown(game, "休息一下") })
        // The countdown shows 00:5x while the rest runs.
        assertTrue(TestApp.waitFor { Regex("""00:5\d""").containsMatchIn(TestApp.screen(game.window.decorView)) })
        val prefs = game.getSharedPreferences(game.packageName, Context.MODE_PRIVATE)
        // The rest start is stored so that a restart can resume it.
        assertTrue(prefs.contains("parent-setting-rest-stamp"))

        // Setting 59 here ends the one-minute rest. Afterwards the stamp is gone and usedSeconds
        // starts again below 5.
        settings.usedSeconds = 59
        assertTrue(TestApp.waitFor { !shown(game, "休息一下") })
        assertTrue(!prefs.contains("parent-setting-rest-stamp"))
        assertTrue(settings.usedSeconds < 5)
    }

    @Test
    fun restCutShortByARestartGoesOn() {
        val game = restartWith(clock(120), clock(180), 30, 1)
        // A stamp 30 s old against a one-minute rest leaves about 30 s, so the countdown reads
        // 00:2x or 00:30.
        game.getSharedPreferences(game.packageName, Context.MODE_PRIVATE).edit()
            .putLong("parent-setting-rest-stamp", System.currentTimeMillis() - 30_000).commit()
        TestApp.newProcess()
        val again = TestApp.startGame()
        assertTrue(shown(again, "休息一下"))
        assertTrue(TestApp.waitFor { Regex("""00:(2\d|30)""").containsMatchIn(TestApp.screen(again.window.decorView)) })

        // A new game activity gets new settings, and the earlier settings' timer stops.
        val earlier = KaleAppManager.getInstance().parentSetting!!
        // changeActivity gives the new activity new settings and cancels the old timer, and
        // scheduling on a cancelled Timer throws IllegalStateException.
        KaleAppManager.getInstance().changeActivity(again)
        assertThrows(IllegalStateException::class.java) {
            earlier.timer!!.schedule(object : TimerTask() { override fun run() {} }, 0)
        }
    }

    @Test
    fun nightOverlayShowsOnceInsideTheWindow() {
        val wake = clock(2)
        // Sleep began a minute ago and wake is two minutes away, so now lies inside the window.
        val game = restartWith(clock(-1), wake, 30, 10)
        assertTrue(TestApp.waitFor { shown(game, "现在是睡觉时间") })
        TestApp.idle(1)
        // The night text names the wake time.
        assertTrue(shown(game, "$wake 以后"))
        // Waiting past a second lets at least one timer tick run, and the overlay must still
        // appear once. Calling showNight must not add a second one either.
        Thread.sleep(1500)
        TestApp.idle()
        assertEquals(1, TestApp.find(game, TextView::class.java).count { it.text.startsWith("现在是睡觉时间") })
        KaleAppManager.getInstance().showNight()
        TestApp.idle()
        assertEquals(1, TestApp.find(game, TextView::class.java).count { it.text.startsWith("现在是睡觉时间") })

        // After the wake time it goes.
        page(game).saveWakeTime(clock(-1))
        assertTrue(TestApp.waitFor { !shown(game, "现在是睡觉时间") })
    }

    @Test
    fun nightWindowMayPassMidnight() {
        // From a minute ago round the clock to two minutes ago: inside.
        val game = restartWith(clock(-1), clock(-2), 30, 10)
        assertTrue(TestApp.waitFor { shown(game, "现在是睡觉时间") })
        // From in two minutes round the clock to a minute ago: outside.
        val bridge = page(game)
        // The window now starts in two minutes and ends a minute ago, so it runs round midnight
        // without covering now.
        bridge.saveSleepTime(clock(2))
        bridge.saveWakeTime(clock(-1))
        assertTrue(TestApp.waitFor { !shown(game, "现在是睡觉时间") })
    }
}
