/*
 * Builds the parent settings view in the constructor: two spinners over fixed clock times and two
 * seek bars over fixed minute choices. save maps each control's position to an option, writes it
 * through ParentSettings, whose setters persist every value, and then detaches the panel. Each
 * spinner position indexes the same array its adapter shows.
 */
package com.galdemex.kkid

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

/** The parent settings panel: bedtime, wake time, play time and rest time. */
class MiniParentPanel(activity: Activity) {
    val sleepOptions = arrayOf("20:00", "20:30", "21:00", "21:30", "22:00")
    val wakeOptions = arrayOf("07:00", "07:30", "08:00", "08:30", "09:00")
    val useTimeOptions = intArrayOf(15, 30, 45, 60)
    val restTimeOptions = intArrayOf(5, 10, 15, 20)
    val root = LinearLayout(activity)
    val sleepSpinner = Spinner(activity)
    val wakeSpinner = Spinner(activity)
    val useTimeBar = SeekBar(activity)
    val restTimeBar = SeekBar(activity)
    var shown = false

    init {
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setBackgroundColor(Color.WHITE)
        root.isClickable = true
        sleepSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, sleepOptions)
        wakeSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, wakeOptions)
        // The range 0 to 99 splits into four steps of about 33. With the rounding in save, 0 to 16
        // gives the first option, 17 to 49 the second, 50 to 82 the third and 83 to 99 the fourth,
        // so the index never passes 3. A bar left at 0 saves 15 or 5 minutes.
        useTimeBar.max = 99
        restTimeBar.max = 99
        addRow("睡觉时间", sleepSpinner)
        addRow("起床时间", wakeSpinner)
        // The label lists the choices, for example 15 / 30 / 45 / 60, because the bar itself shows
        // no values.
        addRow("每次游戏（分钟）" + useTimeOptions.joinToString(" / "), useTimeBar)
        addRow("休息时长（分钟）" + restTimeOptions.joinToString(" / "), restTimeBar)
        val save = Button(activity)
        save.text = "保存"
        save.setOnClickListener { save() }
        root.addView(save)
    }

    private fun addRow(label: String, view: android.view.View) {
        val text = TextView(root.context)
        text.text = label
        text.setTextColor(Color.BLACK)
        root.addView(text)
        root.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A value that is not among the options gives -1 from indexOf, which is raised to 0, the first
     * option.
     */
    fun findIndex(options: Array<String>, value: String): Int = options.indexOf(value).coerceAtLeast(0)

    private fun save() {
        // KaleAppManager must already hold a ParentSettings; each of the four assignments below
        // writes to preferences on its own.
        val settings = KaleAppManager.getInstance().parentSetting!!
        settings.setSleepTime(sleepOptions[sleepSpinner.selectedItemPosition])
        settings.setWakeTime(wakeOptions[wakeSpinner.selectedItemPosition])
        // The bars step 33 per option: the nearest step gives the option.
        settings.useTime = useTimeOptions[(useTimeBar.progress + 16) / 33]
        settings.restTime = restTimeOptions[(restTimeBar.progress + 16) / 33]
        (root.parent as ViewGroup).removeView(root)
        shown = false
    }
}
