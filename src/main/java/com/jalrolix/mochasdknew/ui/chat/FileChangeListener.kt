/*
 * Reloads media files with the refresh flag set when the media manager reports a change, and
 * reports progress through the controller's load callback.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.common.MediaFileManager

class FileChangeListener(val controller: BottomChatViewController) : MediaFileManager.ListenerChange {
    override fun onFileChange() {
        if(isImageListInitialized()){
            // Changes that arrive before the image list is set are dropped, and the controller
            // must hold a context here.
            MediaFileManager.getInstance().loadMediaFile(controller.context!!, true, controller.loadCallback)
        }
    }

    // rvImage is lateinit; reading it before it is set throws
    private fun isImageListInitialized(): Boolean = try {
        controller.rvImage
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }
}
