/*
 * Holds one shared set of RxJava PublishSubjects that carry upload progress, download progress,
 * finished downloads and failed file messages. Producers call the emit methods and consumers
 * subscribe to the matching observables. Each emit reaches only the subscribers present at that
 * moment, so a subscriber added later never receives earlier events.
 */
package com.jalrolix.core.listener

import com.jalrolix.core.model.DownloadRequest
import com.jalrolix.core.model.FileProgress
import com.jalrolix.database.entity.Message

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Bus event nội bộ cho upload / download file.
 */
object UploadFileListenerManager {

    private val uploadProcessPublish: PublishSubject<FileProgress> by lazy { PublishSubject.create() }
    private val downloadProgressPublish: PublishSubject<FileProgress> by lazy { PublishSubject.create() }
    private val downloadCompletedPublish: PublishSubject<DownloadRequest> by lazy { PublishSubject.create() }
    private val failureEventPublish: PublishSubject<Message> by lazy { PublishSubject.create() }

    /**
     * Typed as Observable so that callers subscribe here and push events only through the emit
     * methods.
     */
    val failureEventObservable: Observable<Message> by lazy { failureEventPublish }

    val uploadObservable: Observable<FileProgress> by lazy {
        uploadProcessPublish
    }

    val downloadCompletedObservable: Observable<DownloadRequest> by lazy {
        downloadCompletedPublish
    }

    fun emitUploadProgress(fileProgress: FileProgress) {
        uploadProcessPublish.onNext(fileProgress)
    }

    fun emitDownloadProgress(fileProgress: FileProgress) {
        downloadProgressPublish.onNext(fileProgress)
    }

    fun emitDownloadCompleted(downloadRequest: DownloadRequest) {
        downloadCompletedPublish.onNext(downloadRequest)
    }

    fun emitMessageFileIOFail(message: Message) {
        failureEventPublish.onNext(message)
    }
}
