/*
 * The three user states reported through IUserStatusListener.
 */
package com.galdemex.kkid

enum class UserStatus {
    UNKNOWN, LOGINED, NOT_LOGINED
}
