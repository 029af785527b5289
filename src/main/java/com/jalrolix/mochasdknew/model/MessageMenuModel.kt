/*
 * Immutable menu entry with integer id, icon and idString; colorMain defaults to -1 when omitted.
 */
package com.jalrolix.mochasdknew.model

data class MessageMenuModel(
    val id: Int,
    val icon: Int,
    val idString: Int,
    val colorMain: Int = -1
)
