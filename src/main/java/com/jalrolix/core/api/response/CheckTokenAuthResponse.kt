package com.jalrolix.core.api.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of sdk/checkTokenAuth(JWT): the user behind the host app's token, the OTP that logs the
 * chat connection in, and the server domains (from OtpResponse).
 */
class CheckTokenAuthResponse : OtpResponse() {
    @SerializedName("phoneNumber")
    var phoneNumber: String = ""

    @SerializedName("otp")
    var otp: String? = null

    @SerializedName("uuid")
    var uuid: String? = null

    @SerializedName("fullName")
    var fullName: String? = null

    @SerializedName("avatar")
    var avatar: String? = null

    @SerializedName("birthday")
    var birthday: String? = null

    @SerializedName("gender_2")
    var gender_2: Int = 0
}
