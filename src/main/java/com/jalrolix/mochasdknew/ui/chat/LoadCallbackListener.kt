/*
 * Sends media-loading callbacks to the chat bottom controller's UI. Each callback is ignored until
 * the image list exists, then posts its work to that view. Loading shows the progress indicator,
 * and showing the album hides it and passes the manager's album list to the controller.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.view.View

import com.jalrolix.mochasdknew.common.MediaFileManager

class LoadCallbackListener(val controller: BottomChatViewController) : MediaFileManager.LoadCallback{
    override fun showLoading() {
        if(isImageListInitialized()){
            controller.rvImage.post {
                controller.progressLoadingImage.visibility = View.VISIBLE
            }
        }
    }

    override fun showAlbum(preserveSelection: Boolean) {
        if(isImageListInitialized()){
            controller.rvImage.post {
                controller.progressLoadingImage.visibility = View.GONE
                // When selection is not preserved, the controller's current selection goes back to
                // the manager before the album list is read.
                if (!preserveSelection && !controller.listFileMediaSelected.isNullOrEmpty()) {
                    MediaFileManager.getInstance().replaceOldFileSelect(controller.listFileMediaSelected!!)
                }
                controller.setListAlbum(MediaFileManager.getInstance().listAlbum)
            }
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
