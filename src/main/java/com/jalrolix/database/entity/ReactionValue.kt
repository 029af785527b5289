/*
 * Pairs an immutable integer key with a mutable integer value.
 */
package com.jalrolix.database.entity

data class ReactionValue(val key: Int, var value: Int)
