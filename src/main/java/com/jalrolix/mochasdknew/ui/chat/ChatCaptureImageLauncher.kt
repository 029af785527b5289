/*
 * Points a camera intent at the given file through a FileProvider content URI and starts it for a
 * result with request code 2000; a null file does nothing and any failure is only logged.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.jalrolix.mochasdknew.common.MochaSDKManager
import java.io.File
import timber.log.Timber

internal fun launchCaptureImage(mFile: File?, chatFragment: ChatFragment, intent: Intent) {
    if (mFile != null) {
        try {
            // This is set before the URI lookup, so the fragment keeps the file even if the lookup
            // then throws.
            chatFragment.currentFile = mFile
            val photoUri = FileProvider.getUriForFile(chatFragment.context!!, MochaSDKManager.getInstance().fileAuthor, mFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            chatFragment.startActivityForResult(intent, 2000)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
