/*
 * Fragment with no view that opens the system picker for openable images as soon as it is created.
 * The matching result goes to its FileChooserCallback, and then the fragment manager's back stack
 * is popped.
 */
package com.galdemex.kkid

import android.app.Fragment
import android.content.Intent
import android.os.Bundle

/** Headless fragment that opens the image chooser on a plain Activity and removes itself with the result. */
class FileChooserFragment(private val callback: FileChooserCallback) : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val chooserIntent = Intent(Intent.ACTION_GET_CONTENT)
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE)
        chooserIntent.type = "image/*"
        // REQUEST_CODE lets onActivityResult ignore results meant for other requests.
        startActivityForResult(chooserIntent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            callback.onResult(resultCode, data)
            // The callback runs first, so the page has its answer before the fragment manager
            // changes.
            fragmentManager.popBackStack()
        }
    }

    companion object {
        const val REQUEST_CODE = 1
    }
}
