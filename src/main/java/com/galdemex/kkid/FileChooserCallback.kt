/*
 * Turns a chooser result into the page's answer: RESULT_OK with data gives a one-element Uri
 * array, and anything else gives null.
 */
package com.galdemex.kkid

import android.app.Activity
import android.content.Intent

/** Hands the picked image (null on cancel) to the page's file input and clears its callback. */
class FileChooserCallback(private val chromeClient: KaleWebController.FileChooserChromeClient) {
    fun onResult(resultCode: Int, data: Intent?) {
        val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
        chromeClient.filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        // Cleared after use, so a second result finds no callback and does nothing.
        chromeClient.filePathCallback = null
    }
}
