/*
 * Builds the rest-screen view once, in the constructor: a dark green clickable column with a fixed
 * eye-rest message and a large timeText. timeText is left empty so the remaining time can be
 * written into it.
 */
package com.galdemex.kkid

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/** The opaque rest screen with the rest time left. */
class BreakOverlay(activity: Activity) {
    /**
     * Held weakly, so the overlay does not keep the activity alive.
     */
    val activityRef = WeakReference(activity)
    val contentView = LinearLayout(activity)
    val timeText = TextView(activity)

    init {
        contentView.orientation = LinearLayout.VERTICAL
        contentView.gravity = Gravity.CENTER
        contentView.setBackgroundColor(Color.rgb(0x1B, 0x5E, 0x20))
        // Clickable, so touches stop at this view and do not reach the game.
        contentView.isClickable = true
        val message = TextView(activity)
        message.text = "休息一下，保护眼睛"
        message.setTextColor(Color.WHITE)
        timeText.setTextColor(Color.WHITE)
        timeText.textSize = 32f
        contentView.addView(message)
        contentView.addView(timeText)
    }
}
