/*
 * Robolectric tests that start the app from its launcher intent into the game activity and check
 * the privacy consent dialog, the agreement and protocol pages, and the about screen. Every test
 * begins from TestApp.newProcess(), so singletons kept by an earlier test are cleared. What the
 * game heard is read back from the lines UnityPlayerActivity logs under its Game tag. The
 * listener's answer arrives late: a plain idle() does not deliver it, and the tests move the fake
 * clock on by a second first.
 */
package com.mellero.apps.papotownclinicdoctor

import android.app.Activity
import android.app.Dialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.mellero.android.privacy.PrivacyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Consent dialog, pages and about, run from the game activity. */
@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    /**
     * Runs before each test, so consent state that an earlier test left in PrivacyManager or
     * KaleAppManager does not carry over.
     */
    @Before
    fun setUp() = TestApp.newProcess()

    /** What the game's privacy listener heard. */
    private fun heard() = ShadowLog.getLogsForTag("Game").map { it.msg }.filter { it.startsWith("privacy closed") }

    /**
     * Robolectric's most recently shown dialog. It is read again at each step because every new
     * start of the game shows a new one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Gives the URL last loaded by each visible WebView in the game window. An empty list means no
     * page is showing, since TestApp.find skips views that are not VISIBLE.
     */
    private fun page(game: Activity) = TestApp.find(game, WebView::class.java).map { shadowOf(it).lastLoadedUrl }

    @Test
    fun consentIsAskedUntilAgreed() {
        TestApp.startGame()
        assertTrue(dialog().isShowing)
        TestApp.clickInDialog("不同意")
        assertFalse(dialog().isShowing)
        // The clock moves on a second before the listener is read. The agree steps below show that
        // idle() alone does not deliver the answer.
        TestApp.idle(1)
        assertEquals(listOf("privacy closed false"), heard())

        // Declined: asked again, on the new game activity; the back key keeps the earlier answer and
        // stores nothing.
        val again = TestApp.startGame()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        // The repeated question belongs to the newest game activity, not to the one from the first
        // start.
        assertSame(again, dialog().ownerActivity)
        dialog().onBackPressed()
        TestApp.idle(1)
        assertEquals(listOf("privacy closed false", "privacy closed false"), heard())

        // A fresh process asks again, making three dialogs in all, because declining stored
        // nothing.
        TestApp.newProcess()
        TestApp.startGame()
        assertEquals(3, ShadowDialog.getShownDialogs().size)
        TestApp.clickInDialog("同意")
        // Just after agreeing, the count is still two. The true answer comes only after a further
        // second.
        TestApp.idle()
        assertEquals(2, heard().size)
        TestApp.idle(1)
        assertEquals("privacy closed true", heard().last())

        // Once the user has agreed, a fresh process shows no dialog (the count stays at three),
        // yet the listener still hears true a second later.
        TestApp.newProcess()
        TestApp.startGame()
        TestApp.idle(1)
        assertEquals(3, ShadowDialog.getShownDialogs().size)
        assertEquals("privacy closed true", heard().last())
    }

    @Test
    fun pageFromTheDialogComesBackToIt() {
        val game = TestApp.startGame()
        // Finds the notice by its bracketed title. Its first ClickableSpan opens privacy.html, as
        // the URL check below shows.
        val notice = TestApp.find(dialog().window!!.decorView, TextView::class.java).first { it.text.contains("《用户协议》") }
        val links = (notice.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        links[0].onClick(notice)
        TestApp.idle()
        assertFalse(dialog().isShowing)
        // The page is drawn in the game activity's own window, after the stub's Game text, while
        // the dialog is hidden.
        assertTrue(TestApp.screen(game.window.decorView).startsWith("Game | privacy"))
        assertEquals(listOf("file:///android_asset/privacy.html"), page(game))
        TestApp.click(game, "关闭")
        assertTrue(dialog().isShowing)
        // Closing the page shows the dialog again and leaves no visible WebView.
        assertTrue(page(game).isEmpty())

        // Opened by the game, the page closes to nothing.
        TestApp.clickInDialog("同意")
        // After agreeing, the game opens protocol.html directly. This is the second file name that
        // the stub activity passes to init.
        PrivacyManager.getInstance().showProtocol()
        TestApp.idle()
        assertEquals(listOf("file:///android_asset/protocol.html"), page(game))
        TestApp.click(game, "关闭")
        assertFalse(dialog().isShowing)
    }

    @Test
    fun aboutShowsLabelAndVersionAndTellsTheListener() {
        val game = TestApp.startGame()
        TestApp.clickInDialog("同意")
        // Waits for the first answer, so the one count checked below comes only from closing the
        // about screen.
        TestApp.idle(1)
        PrivacyManager.getInstance().showAbout()
        TestApp.idle()
        assertTrue(TestApp.screen(game.window.decorView).contains("Kids Clinic\n1.0"))
        TestApp.click(game, "关闭")
        TestApp.idle(1)
        // Two answers: one from agreeing, one from closing the about screen.
        assertEquals(2, heard().size)
        assertFalse(TestApp.screen(game.window.decorView).contains("1.0"))
    }
}
