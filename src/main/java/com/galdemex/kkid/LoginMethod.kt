/*
 * The two sign-in choices passed to LoginMethodListener.onLoginMethodSelected.
 */
package com.galdemex.kkid

enum class LoginMethod {
    DEFAULT, HUAWEI
}
