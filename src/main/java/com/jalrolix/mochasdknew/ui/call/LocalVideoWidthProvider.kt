/*
 * A no-argument function returning the local video width in pixels, read from its dimension
 * resource through the activity on each call.
 */
package com.jalrolix.mochasdknew.ui.call

import androidx.appcompat.app.AppCompatActivity
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils

internal class LocalVideoWidthProvider(
    private val activity: AppCompatActivity
): () -> Int {
    override fun invoke(): Int {
        return AndroidUtils.convertDpToPx(R.dimen.ms_width_local_video,activity)
    }
}
