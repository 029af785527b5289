/*
 * Declares upload operations for videos, chat message files, backups and group avatars, with
 * either no return value or results returned directly, through a Retrofit Call, a suspend function
 * or an Rx Observable of progress.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.response.UploadAvatarGroupResponse
import com.jalrolix.core.api.response.UploadFileResponse
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.FileProgress
import com.jalrolix.database.entity.Message
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call

interface FileUploadHandler {
    fun uploadVideo(videoMedia: FileMedia)

    /**
     * Suspends until the upload finishes. The response is nullable, and isForward defaults to
     * false.
     */
    suspend fun uploadFileMessage(msg: Message, isForward: Boolean = false): UploadFileResponse?

    fun uploadBackupFile(
        path: String,
        backupId: Int,
        progressListener: (percent: Int) -> Unit
    ): Call<ResponseBody>

    /**
     * The id must match the one used when the upload was started.
     */
    fun cancelUpload(id: String)

    fun uploadAvatarGroup(
        nameAvatarGroup: String,
        pathFile: String,
        progressListener: (percent: Int) -> Unit
    ): UploadAvatarGroupResponse?

    fun uploadFileMessageObservable(): Observable<FileProgress>
}
