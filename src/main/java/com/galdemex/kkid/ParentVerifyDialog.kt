/*
 * Shows an overlay that asks an addition question with four answer buttons. The right tap
 * dismisses it and calls KaleAppManager's onMiniParentVerified; a wrong tap draws a new question.
 * show attaches the layout to KaleAppManager's activity, or brings it to the front if it is
 * already attached, then resets the attempt count and makes the first question. dismiss detaches
 * the layout from its parent.
 */
package com.galdemex.kkid

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.galdemex.analytics.KaleAnalyticsManager
import java.lang.ref.WeakReference

class ParentVerifyDialog {
    var rootView: View
    private var closeButton: ImageButton
    private var questionText: TextView
    private var answerText: TextView
    /**
     * generateQuestion dereferences this with !!, so the activity must still be alive whenever a
     * question is made.
     */
    private var activityRef: WeakReference<Activity>
    private var closable: Boolean = false
    private var answer = ""
    /**
     * Counts option taps since the last show, the correct tap included.
     */
    private var attempts = 0

    constructor(activity: Activity) {
        val inflater = activity.layoutInflater
        rootView = inflater.inflate(R.layout.parent_verify, null)
        rootView.setBackgroundColor(Color.BLACK)
        // An alpha of 128 out of 255 makes the black backdrop about half transparent.
        rootView.background.setAlpha(128)
        closeButton = rootView.findViewById(R.id.close_verify)
        closeButton.setOnClickListener {
            onCloseClicked(it)
        }
        questionText = rootView.findViewById(R.id.q_txt)
        answerText = rootView.findViewById(R.id.ans_txt)
        activityRef = WeakReference<Activity>(activity)
        // The buttons are found by the resource names op1 to op4, so the layout must define
        // exactly those ids.
        for( i in 1..4) {
            val id = activity.resources.getIdentifier("op$i", "id", activity.packageName)
            val btn: Button = rootView.findViewById(id)
            btn.setOnClickListener(::onOptionClicked)
        }
    }

    fun onCloseClicked(view: View?) {
        dismiss()
    }

    fun onOptionClicked(view: View?) {
        // The tap is judged only by the button's text, which must match the answer string exactly.
        val chosen = (view as Button).text.toString()
        attempts++
        if (chosen == answer) {
            if (!closable) {
                // Logged only when the dialog is not closable. For example, a right answer on the
                // third tap logs "first_verify3".
                KaleAnalyticsManager.getInstance().logEvent("first_verify" + attempts)
            }
            dismiss()
            KaleAppManager.getInstance().onMiniParentVerified()
        } else {
            generateQuestion()
        }
    }

    /**
     * Must only be called while rootView is attached, because its parent is cast to ViewGroup.
     */
    fun dismiss() {
        (rootView.parent as ViewGroup).removeView(rootView)
    }

    fun show(closable: Boolean) {
        this.closable = closable
        this.attempts = 0
        closeButton.visibility = if (closable) View.VISIBLE else View.GONE
        // Reusing an attached view avoids adding it twice, since a view can have only one parent.
        if (rootView.parent != null) {
            rootView.parent.bringChildToFront(rootView)
        } else {
            KaleAppManager.getInstance().activity!!.addContentView(rootView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        }
        generateQuestion()

    }

    private fun generateQuestion() {
        // With i0 in 11..70 and i1 in 1..10, the answer always lies in 12..80.
        val i0 = (11..70).random()
        val i1 = (1..10).random()
        questionText.text = "" + i0 + " + " + i1 + " = "
        answerText.text = ""
        answer = "" + (i0 + i1)
        // The correct answer plus three distinct random distractors
        val options: ArrayList<Int> = ArrayList()
        options.add(i0+i1)

        while (options.size < 4) {
            // Distractors come from 0..99 and skip any value already in the list, the answer
            // included. With 100 candidates, the loop always finds three.
            val i = (0..99).random()
            if (options.contains(i)) {
                continue
            }
            options.add(i);
        }

        // Hand the options out to the four buttons in random order
        for ( i in 1..4) {
            // Each pick removes the chosen element, so every option lands on exactly one button.
            // For example, picking index 2 from [35, 7, 90, 12] puts 90 on op1 and leaves three
            // options.
            val index = (0 until options.size).random()
            val resources = activityRef.get()!!.resources
            val id: Int = resources.getIdentifier("op$i", "id", activityRef.get()!!.packageName)
            val b: Button = rootView.findViewById(id)
            b.text = options[index].toString()
            options.removeAt(index)
        }


    }
}
