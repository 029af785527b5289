/*
 * Supplies a shared-element callback whose mapping step only calls the base AndroidX behaviour.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.view.View
import androidx.core.app.SharedElementCallback

internal class ChatFragmentPrepareTransactionsCallback : SharedElementCallback() {

    override fun onMapSharedElements(names: List<String>, sharedElements: MutableMap<String, View>) {
        super.onMapSharedElements(names, sharedElements)
    }
}
