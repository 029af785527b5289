package com.jalrolix.core.model

/**
 * The server domains from a login reply (subscription_package), saved by
 * UrlConfigHelper.saveDomainFromGenOtp. ssl 2 means plain sockets.
 */
class UrlParam(
    val ssl: Int,
    val domainMessage: String?,
    val domainFile: String?,
    val domainFileV1: String?,
    val domainImage: String?,
    val domainImageV1: String?
)
