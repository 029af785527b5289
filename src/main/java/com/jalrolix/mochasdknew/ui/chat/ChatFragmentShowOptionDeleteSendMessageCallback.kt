/*
 * Handles the result of deleting a sent message for the row at the position given when the
 * callback was built. On success it refreshes that row, while loading is ignored and any other
 * state shows a generic error toast.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.ToastUtils

internal class ChatFragmentShowOptionDeleteSendMessageCallback(
    private val fragment: ChatFragment,
    private val longClickPosition: Int
) : (Resource<Message?>) -> Unit {

    override fun invoke(res: Resource<Message?>) {
        with(fragment.viewChatContainer) {
            // Posting to the layout runs the handling on the UI thread; if coordinatorLayout is
            // null, the result is dropped.
            coordinatorLayout?.post {
                when (res.state) {
                    Resource.State.SUCCESS -> {
                        // Only the row at the stored position is refreshed, not the whole list.
                        fragment.chatAdapterViewController.notifyMessageChangeType(
                            longClickPosition
                        )
                    }

                    // Loading gives no visible feedback.
                    Resource.State.LOADING -> {

                    }

                    else -> {
                        ToastUtils.showToast(
                            fragment.requireContext(),
                            fragment.getString(R.string.ms_error_occur)
                        )
                    }
                }
            }

        }
    }
}
