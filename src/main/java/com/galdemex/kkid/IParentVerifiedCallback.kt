/*
 * Callback with one no-argument method, onParentVerified, and no result.
 */
package com.galdemex.kkid

interface IParentVerifiedCallback {
    fun onParentVerified()
}
