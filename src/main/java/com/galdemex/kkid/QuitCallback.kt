/*
 * Callback with two no-argument methods, onQuit and onQuitApp.
 */
package com.galdemex.kkid

interface QuitCallback {
    fun onQuit()

    fun onQuitApp()
}
