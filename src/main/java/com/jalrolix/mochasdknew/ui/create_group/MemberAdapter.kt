/*
 * Shows a list of PhoneNumber contacts as rows inflated from ms_item_contact, each with an avatar,
 * display name, JID number and checkbox. onCreateViewHolder inflates a row, and MemberViewHolder
 * looks up its views once and fills them on every bindObject call. Every bound row shows its
 * checkbox visible and ticked, so the list displays these members as already selected.
 */
package com.jalrolix.mochasdknew.ui.create_group

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

class MemberAdapter : BaseAdapter<PhoneNumber, MemberAdapter.MemberViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        return MemberViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.ms_item_contact, parent, false)
        )
    }

    inner class MemberViewHolder(view: View) : BaseViewHolder<PhoneNumber>(view) {
        private val imgAvatar = view.findViewById<RoundedImageView>(R.id.imgAvatar)
        private val tvName = view.findViewById<AppCompatTextView>(R.id.tvName)
        private val tvNumber = view.findViewById<AppCompatTextView>(R.id.tvNumber)
        private val checkBox = view.findViewById<AppCompatCheckBox>(R.id.checkbox)

        /**
         * This runs once per holder rather than per bind, and since nothing else hides the
         * checkbox, recycled rows keep it visible.
         */
        init {
            checkBox.visibility = View.VISIBLE
        }

        override fun bindObject(obj: PhoneNumber) {
            super.bindObject(obj)
            // This reads the holder's data property, not obj. If data is not a PhoneNumber, the
            // block is skipped and a recycled row keeps the previous member's text and avatar.
            val member = data as? PhoneNumber

            member?.let {
                // No change listener is attached here, so a user's untick changes only the view
                // and is not read back by this class.
                checkBox.isChecked = true
                tvNumber.text = member.jidNumber
                tvName.text = member.showName
                ImageShowManager.showAvatar(imgAvatar, member)
            }
        }
    }
}
