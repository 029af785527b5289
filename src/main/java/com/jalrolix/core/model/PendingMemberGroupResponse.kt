package com.jalrolix.core.model

/**
 * The decrypted data of invite-group/getPendingMembers: people waiting for approval to join.
 */
class PendingMemberGroupResponse {
    var pendingMembers: List<PendingMember>? = null

    class PendingMember {
        var msisdn: String? = null
        var name: String? = null
    }
}
