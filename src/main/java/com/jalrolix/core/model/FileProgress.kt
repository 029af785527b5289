/*
 * Progress report for one transfer. index, conversationKey and isResendAction sit outside the
 * primary constructor, so equals, hashCode and copy ignore them.
 */
package com.jalrolix.core.model

data class FileProgress(val packageId: String, val progress: Int) {
    @JvmOverloads
    constructor(
        packageId: String,
        progress: Int,
        index: Int,
        conversationKey: String,
        isResendAction: Boolean = false
    ) : this(packageId, progress) {
        this.index = index
        this.conversationKey = conversationKey
        this.isResendAction = isResendAction
    }

    var index: Int = -1
    var conversationKey: String? = null
    var isResendAction = false
}
