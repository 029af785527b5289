package com.jalrolix.core.model

/**
 * The decrypted data of config/getOfficialAccount.
 */
class OfficialAccountResponse {
    var listOfficial: List<OfficialAccount>? = null
}
