/*
 * Gson model for a response extending BaseResponse with an ssl integer and an optional list of
 * subscription packages, each holding domain strings, their v1 variants, country and content.
 */
package com.jalrolix.core.api.response

import com.google.gson.annotations.SerializedName

open class OtpResponse: BaseResponse() {
    @SerializedName("ssl")
    var ssl: Int = 0
    /**
     * Left null when the key is absent, so check it before iterating.
     */
    @SerializedName("subscription_package")
    var subscriptionPackage: MutableList<SubPackage>? = null

    /**
     * Defaults give missing keys empty strings or 0, but an explicit JSON null still sets null.
     */
    data class SubPackage(
        @SerializedName("domain_file")
        var domainFile: String? = "",
        @SerializedName("kservice")
        var kservice: String? = "",
        @SerializedName("country")
        var country: String? = "",
        @SerializedName("domain_on_media")
        var domainOnMedia: String? = "",
        @SerializedName("ssl")
        var ssl: Int? = 0,
        @SerializedName("domain_on_media_v1")
        var domainOnMediaV1: String? = "",
        @SerializedName("domain_file_v1")
        var domainFileV1: String? = "",
        @SerializedName("domain_img")
        var domainImg: String? = "",
        @SerializedName("domain_img_v1")
        var domainImgV1: String? = "",
        @SerializedName("domain_msg")
        var domainMsg: String? = "",
        @SerializedName("content")
        var content: String? = ""
    )
}
