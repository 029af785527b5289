package com.jalrolix.mochasdknew.ui.call

import android.animation.Animator
import androidx.appcompat.app.AppCompatActivity
import com.jalrolix.stringee.VideoViewTextureView

/**
 * Sizes of the local preview card, full and in picture-in-picture, from the dimension resources.
 */
internal fun widthVideoInit(activity: AppCompatActivity): Int = LocalVideoWidthProvider(activity)()

internal fun heightVideoInit(activity: AppCompatActivity): Int = LocalVideoHeightProvider(activity)()

internal fun widthVideoPiPInit(activity: AppCompatActivity): Int = LocalVideoWidthPiPProvider(activity)()

internal fun heightVideoPiPInit(activity: AppCompatActivity): Int = LocalVideoHeightPiPProvider(activity)()

/**
 * Shows the reconnecting (1) or poor connection (0) banner.
 */
internal suspend fun CallActivityView.onQualityChange(actionChange: Int) {
    QualityChangeAction(actionChange, this).perform()
}

/**
 * Restores the remote video to full size when the exit-PiP animation ends.
 */
internal fun exitedPiPModeListener(view: VideoViewTextureView, callActivityView: CallActivityView): Animator.AnimatorListener =
    ExitPiPAnimatorListener(view, callActivityView)
