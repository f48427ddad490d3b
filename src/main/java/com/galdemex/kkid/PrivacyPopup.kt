/*
 * Builds the first-run notice in the constructor: a white clickable column with an intro line,
 * three blue links that open KaleAppManager's policy pages, and an agree button. The button
 * detaches the popup and reports completion to the listener.
 */
package com.galdemex.kkid

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/** First-run privacy notice: links to the three pages and an agree button. */
class PrivacyPopup(activity: Activity, private val listener: PrivacyPopupListener) {
    interface PrivacyPopupListener {
        fun onPrivacyPopupComplete()
    }

    val activityRef = WeakReference(activity)
    val rootView = LinearLayout(activity)

    init {
        rootView.orientation = LinearLayout.VERTICAL
        rootView.gravity = Gravity.CENTER
        rootView.setBackgroundColor(Color.WHITE)
        rootView.isClickable = true
        addText("欢迎！在使用前，请阅读并同意以下条款：", null)
        addText("《隐私政策》") { KaleAppManager.getInstance().showPrivacy() }
        addText("《用户协议》") { KaleAppManager.getInstance().showProtocol() }
        addText("《儿童隐私保护声明》") { KaleAppManager.getInstance().showTeenagersPrivacy() }
        val agree = Button(activity)
        agree.text = "同意"
        // The popup is detached before the listener runs, so anything the listener shows appears
        // with the notice already gone.
        agree.setOnClickListener {
            (rootView.parent as ViewGroup).removeView(rootView)
            listener.onPrivacyPopupComplete()
        }
        rootView.addView(agree)
    }

    private fun addText(text: String, onClick: (() -> Unit)?) {
        val view = TextView(rootView.context)
        view.text = text
        // A line with no action stays black and cannot be clicked; a line with an action turns
        // blue and runs it on tap.
        view.setTextColor(if (onClick == null) Color.BLACK else Color.BLUE)
        // Padding is in raw pixels.
        view.setPadding(16, 16, 16, 16)
        onClick?.let { view.setOnClickListener { _ -> it() } }
        rootView.addView(view)
    }

    fun show() {
        // Must run on the UI thread, once per popup, while the activity is still referenced; a
        // second call finds rootView already attached.
        activityRef.get()!!.addContentView(
            rootView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }
}
