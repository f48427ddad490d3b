/*
 * Listener told of each status change, with the new status first and then the old one.
 */
package com.galdemex.kkid

interface IUserStatusListener {
    fun onUserStatusChanged(newStatus: UserStatus, oldStatus: UserStatus)
}
