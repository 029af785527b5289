/*
 * Immutable user entry: name and avatarUrl may be null, jidNumber is required, plus an unread
 * count.
 */
package com.jalrolix.mochasdknew.model

data class RecentUser(
    val name: String?,
    val jidNumber: String,
    val avatarUrl: String?,
    val unreadMessage: Int
)
