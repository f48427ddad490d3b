/*
 * A WebView that handles the Back key itself by walking back through its page history.
 */
package com.galdemex.kkid

import android.content.Context
import android.view.KeyEvent
import android.webkit.WebView

class BackAwareWebView(context: Context) : WebView(context) {
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack()
            }
            // True is returned even when there is no history, so Back never reaches the host from
            // this view.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
