/*
 * Shows a web page full screen. openUrl may be called from any thread; it reads KaleAppManager's
 * activity at once and then builds and attaches the page on that activity's UI thread.
 */
package com.galdemex.kkid

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

/** A full-screen internal web page with a close button, shown on the manager's current activity. */
class TeenagerPopup(activity: Activity) {
    interface TeenagerPopupListener {
        fun onInternalWebClosed()
    }

    fun openUrl(url: String, listener: TeenagerPopupListener) {
        // The activity must be set when openUrl is called, because it is read before the work is
        // posted.
        val activity = KaleAppManager.getInstance().activity!!
        activity.runOnUiThread {
            val root = FrameLayout(activity)
            root.setBackgroundColor(Color.WHITE)
            root.isClickable = true
            val web = WebView(activity)
            root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val close = Button(activity)
            close.text = "关闭"
            close.setOnClickListener {
                (root.parent as ViewGroup).removeView(root)
                listener.onInternalWebClosed()
            }
            root.addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END))
            // Each call attaches a new layer above any earlier ones. The close button, placed at
            // the top end, detaches only its own layer and then notifies the listener.
            activity.addContentView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            web.loadUrl(url)
        }
    }
}
