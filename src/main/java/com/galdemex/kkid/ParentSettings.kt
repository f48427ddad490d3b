/*
 * Holds the parent's limits and the play and rest counters. Each limit setter commits its
 * formatted value plus a parent-setting-key marker to the package-named preferences. The rest
 * stamp is written and removed the same way. usedSeconds and state live only in memory.
 */
package com.galdemex.kkid

import android.content.Context
import java.util.Date
import java.util.Timer

/**
 * The parent's limits and the play-time counters. A value set by the page or the settings panel is
 * kept under the key that KaleAppManager.changeActivity restores it from.
 */
class ParentSettings {
    class TimeValue(val hour: Int, val minute: Int) {
        /**
         * Pads to two digits, so hour 7 and minute 5 give 07:05.
         */
        fun format(): String = String.format("%02d:%02d", hour, minute)

        /** Minutes since midnight. */
        val minutes: Int
            get() = hour * 60 + minute

        companion object {
            fun parse(text: String): TimeValue {
                // " 21 : 30 " parses to 21 and 30 after trimming. There is no range check; a
                // missing colon throws IndexOutOfBoundsException and non-digits throw
                // NumberFormatException.
                val parts = text.split(":")
                return TimeValue(parts[0].trim().toInt(), parts[1].trim().toInt())
            }
        }
    }

    var sleepTime: TimeValue? = null
        set(value) {
            field = value
            keep("parent-setting-sleep-time", value?.format())
        }
    var wakeTime: TimeValue? = null
        set(value) {
            field = value
            keep("parent-setting-wake-time", value?.format())
        }

    /** Minutes of play before a rest. */
    var useTime = 0
        set(value) {
            field = value
            keep("parent-setting-use-time", value.toString())
        }

    /** Minutes of rest. */
    var restTime = 0
        set(value) {
            field = value
            keep("parent-setting-rest-time", value.toString())
        }

    var started = false

    /** Seconds counted in the current play period or rest. */
    var usedSeconds = 0
    var restStamp: Date? = null

    /** 3 while resting, 0 while playing. */
    var state = 0
    var timer: Timer? = null

    fun setSleepTime(text: String) {
        sleepTime = TimeValue.parse(text)
    }

    fun setWakeTime(text: String) {
        wakeTime = TimeValue.parse(text)
    }

    /** Enters the rest state and shows the break. A new rest counts from 0 and stamps its start. */
    fun setRestMode(newRest: Boolean) {
        // With newRest false, only the state changes and the break shows. usedSeconds and the
        // stamp are kept, so the timer resumes counting the rest from the kept value.
        state = 3
        if (newRest) {
            usedSeconds = 0
            restStamp = Date()
            // The start is stored as milliseconds since the epoch.
            preferences().edit().putLong("parent-setting-rest-stamp", restStamp!!.time).commit()
        }
        KaleAppManager.getInstance().showBreak()
    }

    /** Ends the rest: the stamp is dropped and a new play period starts from 0. */
    fun endRest() {
        state = 0
        usedSeconds = 0
        restStamp = null
        preferences().edit().remove("parent-setting-rest-stamp").commit()
    }

    /**
     * KaleAppManager's activity must be set; the preferences file is named after the app's
     * package.
     */
    private fun preferences() = KaleAppManager.getInstance().activity!!.let {
        it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE)
    }

    private fun keep(key: String, value: String?) {
        // commit writes synchronously before it returns.
        preferences().edit().putString(key, value).putString("parent-setting-key", "1").commit()
    }
}
