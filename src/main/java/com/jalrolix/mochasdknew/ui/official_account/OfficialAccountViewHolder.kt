/*
 * Binds one official account row by putting its alias into the title and loading its avatar
 * through ImageShowManager into the rounded image.
 */
package com.jalrolix.mochasdknew.ui.official_account

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.core.model.OfficialAccount
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

class OfficialAccountViewHolder(v: View) : BaseViewHolder<OfficialAccount?>(v) {

    private val ivAvatar: RoundedImageView = v.findViewById(R.id.ivAvatar)
    private val tvTitle: AppCompatTextView = v.findViewById(R.id.tvTitle)

    override fun bindObject(data: OfficialAccount?) {
        super.bindObject(data)
        val info = data
        // When data is null, neither view is updated, and both keep whatever they held before.
        if (info != null) {
            tvTitle.text = info.alias
            ImageShowManager.loadAvatarOfficial(
                ivAvatar,
                info.avatar
            )
        }
    }

}
