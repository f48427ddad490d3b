/*
 * Attaches one tagged ResultFragment to a FragmentActivity and reuses it on later constructions,
 * so every helper for that activity shares the same callback map.
 */
package com.galdemex.kkid

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Gives a FragmentActivity one headless fragment that routes activity results to callbacks by request code. */
class FragmentResultHelper(activity: FragmentActivity) {
    val fragment: ResultFragment

    init {
        val manager = activity.supportFragmentManager
        // commitNow adds the fragment synchronously, so it is already attached when the
        // constructor returns.
        fragment = manager.findFragmentByTag(TAG) as ResultFragment? ?: ResultFragment().also {
            manager.beginTransaction().add(it, TAG).commitNow()
        }
    }

    class ResultFragment : Fragment() {
        val callbacks = HashMap<Int, FileChooserCallback>()
        var requestCode = 1

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // remove makes each callback fire at most once; a request code with no callback is
            // dropped.
            callbacks.remove(requestCode)?.onResult(resultCode, data)
        }
    }

    companion object {
        const val TAG = "kale_fragment_result"
    }
}
