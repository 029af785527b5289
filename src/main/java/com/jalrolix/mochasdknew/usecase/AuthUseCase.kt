package com.jalrolix.mochasdknew.usecase

import androidx.lifecycle.LiveData
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.ReengAccount
import com.jalrolix.mochasdknew.model.LoginModel
import org.jivesoftware.smack.XMPPException

/**
 * Login and account requests of the SDK.
 */
interface AuthUseCase {
    /** Asks the server to send an OTP to [number]. */
    fun genOTP(regionCode: String, number: String): LiveData<Resource<Boolean>>

    /** Logs in to the chat server with the OTP; null on success. */
    suspend fun loginByCode(model: LoginModel): XMPPException?

    /** Checks the host app's token for [number] and logs in with the OTP the server returns. */
    suspend fun checkAuthToken(number: String, token: String, country: String): Resource<Any>

    /** Registers the push id with the server. */
    fun registerRegId(regId: String): Resource<in Any>

    /** Sends the account's profile to the server. */
    fun setUserInfo(reengAccount: ReengAccount)
}
