/*
 * Success sets blockUserLiveData to false, removes the block key through conversationHandler and
 * shows a success toast; an error shows a generic error toast.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.Resource
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.ToastUtils

// Applies the result of an unblock request to the UI state.
internal fun ChatViewModel.onUnblockUserResult(result: Resource<Boolean>, keyBlock: String) {
    when (result.state) {
        Resource.State.SUCCESS -> {
            // Setting value directly requires this to run on the main thread.
            blockUserLiveData.value = false
            conversationHandler.removeBlockUser(keyBlock)
            ToastUtils.showToastSuccess(app, R.string.ms_unblock_user_successfully)
        }
        Resource.State.ERROR -> {
            ToastUtils.showToastError(app, R.string.ms_error_occur)
        }
        else -> {}
    }
}
