package com.jalrolix.core.model

/**
 * An official account; serviceId is its conversation key.
 */
class OfficialAccount {
    var serviceId: String = ""
    var alias: String? = null
    var avatar: String? = null
}
