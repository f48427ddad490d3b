/*
 * Runnable wrapper, so PrivacyPopup.show can be posted to the UI thread.
 */
package com.galdemex.kkid

/** Attaches the privacy popup on the UI thread. */
class PrivacyPopupShower(private val popup: PrivacyPopup) : Runnable {
    override fun run() {
        popup.show()
    }
}
