/*
 * Holds a left and a right label, each with its action, all nullable and mutable.
 */
package com.jalrolix.database.entity

data class DeeplinkInformation(var leftLabel: String?, var leftAction: String?,
                               var rightLabel: String?, var rightAction: String?)
