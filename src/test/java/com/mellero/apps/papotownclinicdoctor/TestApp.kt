/*
 * Helpers that start the app as Android would, drive Robolectric's main looper and read what
 * visible views show. A test first calls newProcess, which clears the two singletons by reflection
 * and runs the androidx startup provider again. startGame then resolves and builds the launcher
 * activity from its MAIN/LAUNCHER intent, agrees to a popup if one is visible, and opens whatever
 * activity the launcher started. Clicks and screen texts all go through find, which walks only
 * visible views, so hidden or gone views and everything inside them are ignored.
 */
package com.mellero.apps.papotownclinicdoctor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.galdemex.kkid.KaleAppManager
import com.mellero.android.privacy.PrivacyManager
import com.unity3d.player.UnityPlayerActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the app as Android does and reads what its screens show. */
object TestApp {
    val context: android.app.Application
        get() = RuntimeEnvironment.getApplication()

    /** Forgets the singletons of an earlier test, as a new process would. */
    fun newProcess() {
        // Sets each singleton's static field to null through reflection. The field names must
        // match those classes, or getDeclaredField throws NoSuchFieldException.
        for ((type, name) in listOf(KaleAppManager::class.java to "INSTANCE", PrivacyManager::class.java to "instance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Runs after the fields are cleared, so the startup initializers run again as at app
        // start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /** The activity that the launcher's MAIN/LAUNCHER intent opens. */
    fun launch(): Activity {
        // setPackage limits resolution to this app's own launcher activity.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        return open(intent)
    }

    /** Resolves an intent as Android does and starts the activity it names. */
    fun open(intent: Intent): Activity {
        // resolveActivity gives null when nothing matches, and the !! then fails the test.
        val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // The class comes from the manifest entry that matched, so the test opens whatever
        // activity the manifest declares for the intent.
        val type = Class.forName(info.name).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, postCreate, resume and visible; idle()
        // then runs tasks that were posted for now.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Follows the intent that the activity started. */
    fun follow(from: Activity): Activity = open(shadowOf(from).nextStartedActivity!!)

    /** The launcher, its privacy popup agreed when shown, then the game. */
    fun startGame(): UnityPlayerActivity {
        val launcher = launch()
        // When no visible text reads exactly 同意, nothing is clicked and the launcher goes on by
        // itself.
        find(launcher, TextView::class.java).firstOrNull { it.text == "同意" }?.performClick()
        // The cast fails with ClassCastException if the launcher started some other activity.
        return follow(launcher) as UnityPlayerActivity
    }

    fun idle(seconds: Long = 0) {
        // Runs the main looper tasks that fall due within that many seconds of Robolectric's fake
        // clock. With 0, only tasks due now run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Waits (up to five seconds) for work on other threads, running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean): Boolean {
        // The timeout uses the real wall clock, because the awaited work runs on real threads.
        // Each pass sleeps 20 ms, then runs the main looper tasks that are due. The last check is
        // returned, so a timeout gives false.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        return condition()
    }

    fun <T : View> find(activity: Activity, type: Class<T>): List<T> = find(activity.window.decorView, type)

    fun <T : View> find(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        // A view that is not VISIBLE is skipped together with all of its children.
        if (root.visibility == View.VISIBLE) {
            // The root counts too, and the order is a depth-first walk of the view tree: parent
            // first, then children in index order.
            if (type.isInstance(root)) found.add(type.cast(root))
            if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(find(root.getChildAt(i), type))
        }
        return found
    }

    /** Clicks the button of that text in the dialog shown last. */
    fun clickInDialog(text: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java)
        .first { it.text.toString() == text }.performClick()

    /**
     * Compares the whole text, so 同意 does not match 不同意. If no visible view matches, first throws
     * NoSuchElementException.
     */
    fun click(activity: Activity, text: String) = find(activity, TextView::class.java).first { it.text.toString() == text }.performClick()

    /** What a person sees: the visible texts, words of image buttons and web pages, top to bottom. */
    fun screen(root: View): String = find(root, View::class.java).mapNotNull {
        // The checks run in order. A TextView with empty text falls through to its content
        // description, and a view with neither text nor description is dropped, so the game screen
        // plus a page reads as Game followed by the page's texts.
        when {
            it is WebView -> "[web ${shadowOf(it).lastLoadedUrl}]"
            it is android.widget.ProgressBar -> "[spinner]"
            it is TextView && it.text.isNotEmpty() -> it.text.toString()
            it.contentDescription != null -> "[${it.contentDescription}]"
            else -> null
        }
    }.joinToString(" | ")
}
