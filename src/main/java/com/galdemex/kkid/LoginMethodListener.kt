/*
 * Listener that receives the chosen LoginMethod through a single callback.
 */
package com.galdemex.kkid

interface LoginMethodListener {
    fun onLoginMethodSelected(method: LoginMethod)
}
