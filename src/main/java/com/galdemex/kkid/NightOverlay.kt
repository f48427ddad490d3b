/*
 * Builds the night screen, a dark blue clickable layer with one centred message. It also holds a
 * main-looper Handler, so a message sent from any thread updates the text on the UI thread.
 */
package com.galdemex.kkid

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/** The opaque night screen; message 0 writes the wake time into it. */
class NightOverlay(activity: Activity) {
    val activityRef = WeakReference(activity)
    val contentView = FrameLayout(activity)
    private val message = TextView(activity)

    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Only what 0 is handled. The wake time is read when the message arrives; with no
            // settings or no wake time, the template prints null.
            if (msg.what == 0) {
                val wake = KaleAppManager.getInstance().parentSetting?.wakeTime?.format()
                message.text = "现在是睡觉时间，$wake 以后再来玩吧"
            }
        }
    }

    init {
        contentView.setBackgroundColor(Color.rgb(0x0D, 0x1B, 0x3E))
        contentView.isClickable = true
        message.setTextColor(Color.WHITE)
        contentView.addView(message, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
