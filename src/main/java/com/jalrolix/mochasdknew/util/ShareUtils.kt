/*
 * Builds share intents and launches them through the system chooser from a given activity. There
 * are separate methods for a text link, a single file, a list of image URIs and a single image
 * file. The file variants turn the path into a content URI through FileProvider, using the
 * authority from MochaSDKManager, and grant read access to the receiver. A missing activity or
 * missing input makes the methods return without sharing. The file variants log exceptions through
 * Timber instead of throwing them.
 */
package com.jalrolix.mochasdknew.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import java.io.File
import timber.log.Timber

/**
 * The suppression covers FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, which all four methods add.
 */
@Suppress("DEPRECATION")
object ShareUtils {

    fun shareWithIntent(activity: Activity?, shareUrl: String?, shareText: String?) {
        if (activity == null || TextUtils.isEmpty(shareUrl)) {
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND)
        if (URLUtil.isNetworkUrl(shareUrl)) {
            shareIntent.type = "text/plain"
        } else {
            shareIntent.type = "text/html"
        }
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
        // shareText serves only as the chooser title, and the URL alone is the shared text.
        activity.startActivity(Intent.createChooser(shareIntent, shareText))
    }

    fun shareFileIntent(activity: Activity?, filePath: String?, title: String?) {
        if (filePath == null || !activity.isAlive()) return
        try {
            val file = File(filePath)
            // A missing path or a directory shares nothing and logs nothing.
            if (file.isFile) {
                // getUriForFile throws if the file lies outside the paths configured for this
                // authority. The catch below logs that.
                val contentUri = FileProvider.getUriForFile(
                    activity!!,
                    MochaSDKManager.getInstance().fileAuthor,
                    file
                )
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                // Without this grant the receiving app could not open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                // The file's type is not inspected, so any handler may be offered.
                shareIntent.type = "*/*"
                // The subject and the body get the same formatted message naming the application.
                val contentSharing = activity.getString(
                    R.string.ms_msg_share_file_with_intent,
                    MochaSDKManager.getInstance().applicationName
                )
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, contentSharing)
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentSharing)
                activity.startActivity(Intent.createChooser(shareIntent, title))
            }

        } catch (e: Exception) {
            // Failures from FileProvider or startActivity end here, so the caller never sees an
            // exception.
            Timber.e(e, "shareFileIntent: ${e.message}")
        }
    }

    /**
     * The URIs are sent as given, with no FileProvider conversion, so the caller must supply URIs
     * the receiver can read.
     */
    fun shareImageWithIntent(activity: Activity?, listImage: ArrayList<Uri>?, title: String?) {
        if (activity == null || listImage == null || listImage.isEmpty()) {
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(Intent.EXTRA_STREAM, listImage)
        shareIntent.type = "image/*"
        activity.startActivity(Intent.createChooser(shareIntent, title))
    }

    fun shareImageFileWithIntent(activity: Activity?, imagePath: String?, title: String?) {
        if (activity == null || TextUtils.isEmpty(imagePath)) return
        val file = File(imagePath)
        // Unlike shareFileIntent, the try block here starts only after the file check, and a
        // non-file path does nothing.
        if (file.isFile) {
            try {
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    MochaSDKManager.getInstance().fileAuthor,
                    file
                )
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                shareIntent.type = "image/*"
                activity.startActivity(Intent.createChooser(shareIntent, title))
            } catch (e: Exception) {
                // Errors from FileProvider or startActivity are logged here instead of reaching
                // the caller.
                Timber.e(e, "shareImageFileWithIntent: ${e.message}")
            }
        }
    }
}
