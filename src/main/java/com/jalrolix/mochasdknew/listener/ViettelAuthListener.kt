package com.jalrolix.mochasdknew.listener

/**
 * The host app's callback for MochaSDK.checkAuthenticate.
 */
interface ViettelAuthListener {
    /** The login request is running. */
    fun onProcessing()

    /** Logged in; [user] is the account's JSON info for the host app. */
    fun onLoginSuccess(user: String?)

    fun onLoginFailure(errorCode: Int, errorMessage: String)
}
