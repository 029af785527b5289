/*
 * Pairs a jid number with integer change codes; the companion names codes 0 to 4 for avatar, name,
 * online, last seen and state.
 */
package com.jalrolix.core.model

data class PhoneNumberChangeAction(
    var jidNumber: String,
    val listAction: List<Int>
) {

    companion object {
        const val CHANGE_AVATAR = 0
        const val CHANGE_NAME = 1
        const val CHANGE_ONLINE = 2
        const val CHANGE_LAST_SEEN = 3
        const val CHANGE_STATE = 4
    }
}
