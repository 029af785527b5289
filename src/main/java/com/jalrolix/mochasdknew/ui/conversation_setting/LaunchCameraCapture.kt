/*
 * Points the camera intent at a FileProvider uri for the given file, stores that file's path on
 * the fragment, then starts the intent with request code 1.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.content.Intent

import androidx.core.content.FileProvider

import com.jalrolix.mochasdknew.common.MochaSDKManager

import java.io.File

import timber.log.Timber

internal fun launchCameraCapture(fragment: ConversationSettingFragment, file: File?, intent: Intent) {
    // A null file starts nothing.
    if (file != null) {
        try {
            fragment.currentFilePath = file.getAbsolutePath()
            val context = fragment.getContext()
            // "output" is the camera intent's extra for the target image uri
            intent.putExtra("output", FileProvider.getUriForFile(context!!, MochaSDKManager.getInstance().fileAuthor, file))
            fragment.startActivityForResult(intent, 1)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

}
