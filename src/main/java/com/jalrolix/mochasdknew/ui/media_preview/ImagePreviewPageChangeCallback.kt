/*
 * Keeps the image preview activity in step with the ViewPager2 page the user lands on. Each
 * selection updates the indicator and then either tears down the old page's video or, if a play
 * request is pending, schedules playback. It then records the new index, shows or hides the video
 * controls by message type, and refreshes the index text.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import androidx.viewpager2.widget.ViewPager2
import com.jalrolix.database.entity.Message
import timber.log.Timber

class ImagePreviewPageChangeCallback(private val activity: ImagePreviewActivity) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        Timber.d("onPageSelected = $position")
        activity.updateIndicator(position)
        if (!activity.isStartPlayVideo) {
            // currentIndex still names the page being left at this point, so it is that page's
            // player that gets reset.
            activity.resetPlayerWhenChangePage(activity.currentIndex)
            activity.pausedUpdatePositionVideo()
            activity.currentPositionVideoPlay = -1
        } else {
            // Start playback shortly after the page has settled
            activity.viewPager.postDelayed({
                // The lambda reads currentIndex only when it runs, after it has already moved to
                // the new page; the finishing check skips the work once the activity is closing.
                if (!activity.isFinishing) {
                    activity.showViewControllerVideo(true)
                    activity.tvDurationVideo?.text =
                        activity.listMediaMessage[activity.currentIndex].timeDuration
                    activity.tvPositionVideo?.text = "00:00"
                    activity.timeBarVideo?.setDuration(activity.listMediaMessage[activity.currentIndex].duration)
                    activity.playVideo(
                        activity.currentIndex,
                        activity.listMediaMessage[activity.currentIndex]
                    )
                }
            }, 250)
            // The request is one-shot, so later swipes take the reset path.
            activity.isStartPlayVideo = false
        }
        activity.currentIndex = position
        // Message type 4 is a video
        if (activity.listMediaMessage[activity.currentIndex].messageType == Message.SHARE_VIDEO) {
            activity.showViewControllerVideo(true)
            activity.tvDurationVideo?.text =
                activity.listMediaMessage[activity.currentIndex].timeDuration
            activity.tvPositionVideo?.text = "00:00"
            activity.timeBarVideo?.setDuration(activity.listMediaMessage[activity.currentIndex].duration)
            activity.timeBarVideo?.setPosition(0)
        } else {
            activity.showViewControllerVideo(false)
        }
        activity.setTextIndex()
    }
}
