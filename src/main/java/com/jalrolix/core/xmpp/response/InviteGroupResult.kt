/*
 * Represents a group invite result as two lazily created lists of member strings.
 */
package com.jalrolix.core.xmpp.response

class InviteGroupResult : IQGroupResult() {
    val listMemberAdded: List<String> by lazy { ArrayList() }
    val listMemberFailure: List<String> by lazy { ArrayList() }
}
