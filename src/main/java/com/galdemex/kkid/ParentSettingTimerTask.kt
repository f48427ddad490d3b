/*
 * TimerTask that drives the parent limits on the Timer's thread. It shows or hides the night
 * screen whenever the night window is entered or left. Outside the night it counts play seconds,
 * starts a rest when useTime runs out and ends the rest after restTime.
 */
package com.galdemex.kkid

import java.util.Calendar
import java.util.TimerTask

/** Runs once a second: the night window first, then the rest or the play time. */
class ParentSettingTimerTask(private val settings: ParentSettings) : TimerTask() {
    /**
     * Limits showNight and hideNight to one call per entry into and exit from the night window.
     */
    private var nightShown = false

    override fun run() {
        val manager = KaleAppManager.getInstance()
        if (isNight()) {
            if (!nightShown) {
                nightShown = true
                manager.showNight()
            }
            // Counting stops during the night, so neither play time nor rest time advances.
            return
        }
        if (nightShown) {
            nightShown = false
            manager.hideNight()
        }

        settings.usedSeconds++
        // A stamp without the rest state is a rest that ran out while the game was closed.
        if (settings.state == 3 || settings.restStamp != null) {
            // The count goes up before this check. With restTime 5, the first rest tick shows 299
            // and the rest ends on tick 300.
            val restLeft = settings.restTime * 60 - settings.usedSeconds
            if (restLeft > 0) {
                manager.updateBreak(restLeft)
            } else {
                if (settings.state == 3) {
                    manager.hideBreak()
                }
                settings.endRest()
            }
        } else if (settings.usedSeconds >= settings.useTime * 60) {
            settings.setRestMode(true)
        }
    }

    /** Between sleepTime and wakeTime; the window may pass midnight. */
    private fun isNight(): Boolean {
        val sleep = settings.sleepTime?.minutes ?: return false
        val wake = settings.wakeTime?.minutes ?: return false
        val calendar = Calendar.getInstance()
        // Sleep 21:00 and wake 07:00 wrap past midnight: 23:30 and 06:59 are night, 07:00 is not.
        // Equal sleep and wake times give no night at all.
        val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return if (sleep <= wake) now in sleep until wake else now >= sleep || now < wake
    }
}
