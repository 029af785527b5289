/*
 * Shows group members as a row of round avatars, each overlapping the one before it. Each holder
 * turns its Member into a PhoneNumber carrying the msisdn, last avatar stamp and name, and passes
 * that to AvatarLoaderManager to draw the image.
 */
package com.jalrolix.mochasdknew.ui.qrcode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalrolix.core.model.Member
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

class MemberAvatarAdapter : BaseAdapter<Member, BaseViewHolder<Member>>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<Member> {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.ms_item_member_avatar, parent, false)
        return MemberAvatarViewHolder(view)
    }

    class MemberAvatarViewHolder(v: View) : BaseViewHolder<Member>(v) {
        private val ivAvatar: RoundedImageView = v.findViewById(R.id.ivAvatar)
        override fun bindObject(member: Member) {
            super.bindObject(member)
            // New params are built from the current ones, keeping width and height, and the margin
            // is set on every bind because recycled holders may have had a different position.
            val marginLayoutParams =
                ViewGroup.MarginLayoutParams(itemView.layoutParams)
            // Avatars after the first one overlap the previous one
            if (adapterPosition == 0) {
                marginLayoutParams.setMargins(0, 0, 0, 0)
            } else {
                val margin = 16
                // setMargins takes pixels, so each avatar after the first starts 16 px to the left
                // of where the previous one ends.
                marginLayoutParams.setMargins(-margin, 0, 0, 0)
            }
            itemView.layoutParams = marginLayoutParams
            val data = this.data
            if (data != null) {
                // orEmpty makes sure PhoneNumber never receives a null msisdn.
                val number = PhoneNumber(data.msisdn.orEmpty())
                number.lastChangeAvatar = data.lastAvatar
                number.nickName = data.name
                AvatarLoaderManager.getInstance()
                    .showAvatarUser(ivAvatar, number)
            }
        }
    }
}
