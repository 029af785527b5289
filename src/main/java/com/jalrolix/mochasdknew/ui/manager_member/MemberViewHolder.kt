/*
 * Binds one accepted group member into a row with avatar, name and number. Menu taps go to the
 * shared ClickListener together with the row's position and whether the row sits on the admin tab.
 * The row for the signed-in user's own number has no menu and carries the ms_you suffix.
 */
package com.jalrolix.mochasdknew.ui.manager_member

import android.annotation.SuppressLint
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

class MemberViewHolder(view: View, val isTabAdmin: Boolean, private val clickListener: ManagerMemberPageAdapter.ClickListener) :
        BaseViewHolder<PhoneNumber>(view) {
    private val imgAvatar: RoundedImageView
    private val tvName: AppCompatTextView
    private val tvDetail: AppCompatTextView
    private val icMenu: AppCompatImageView
    var isAdmin = false

    init {
        imgAvatar = view.findViewById(R.id.imgAvatar)
        tvName = view.findViewById(R.id.tvName)
        tvDetail = view.findViewById(R.id.tvDetail)
        icMenu = view.findViewById(R.id.icMenu)
        // A tap before the first bind does nothing because data is still null; adapterPosition is
        // read at tap time, so it reflects moves since binding.
        icMenu.setOnClickListener {
            data?.let { user ->
                clickListener.clickMenu(user, adapterPosition, isTabAdmin)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun bindObject(item: PhoneNumber) {
        super.bindObject(item)
        data?.let {
            val myNumber = MochaSDKManager.instance.myNumber
            // Hides the menu on the user's own row; GONE also removes the space it would take.
            if (it.jidNumber == myNumber) {
                icMenu.visibility = View.GONE
            } else {
                icMenu.visibility = View.VISIBLE
            }
            // The detail line shows the raw jidNumber.
            tvDetail.text = it.jidNumber
            if (it.jidNumber == myNumber) {
                // The suffix is the ms_you string in parentheses after showName, added only when
                // jidNumber equals the signed-in number.
                tvName.text = it.showName + " (" + icMenu.context.getString(R.string.ms_you) + ")"
            } else {
                tvName.text = it.showName
            }
            ImageShowManager.showAvatar(imgAvatar, it)
        }
    }
}
