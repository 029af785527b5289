/*
 * Reaction notice with a float index, a time, a sender and an optional untyped payload.
 */
package com.jalrolix.core.model

data class ReactionInfoNotification(
    val index: Float,
    val time: Long,
    val sender: String,
    var data: Any? = null
)
