/*
 * Binds one pending join request into a row with avatar and name, plus reject and approve buttons.
 * Each button reports the request and the row position to clickListener.clickPendingMemberAction,
 * with isAccept false for reject and true for approve. The user's own pending entry has the ms_you
 * suffix after its name.
 */
package com.jalrolix.mochasdknew.ui.manager_member

import android.annotation.SuppressLint
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

class PendingViewHolder(view: View, private val clickListener: ManagerMemberPageAdapter.ClickListener) :
        BaseViewHolder<PhoneNumber>(view) {
    private val imgAvatar: RoundedImageView
    private val tvName: AppCompatTextView
    /**
     * The buttons are nullable, so a layout without them still binds and simply offers no actions.
     */
    private val btnReject: AppCompatTextView?
    private val btnApprove: AppCompatTextView?
    var isAdmin = false

    init {
        imgAvatar = view.findViewById(R.id.imgAvatar)
        tvName = view.findViewById(R.id.tvName)
        btnReject = view.findViewById(R.id.btnReject)
        btnApprove = view.findViewById(R.id.btnApprove)
        btnReject?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // No callback fires before the first bind, since data is still null; the position
                // is read at tap time.
                data?.let {
                    clickListener.clickPendingMemberAction(it, adapterPosition, false)
                }
            }
        })
        btnApprove?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                data?.let {
                    // Approve differs from reject only in passing isAccept true.
                    clickListener.clickPendingMemberAction(it, adapterPosition, true)
                }
            }

        })
    }

    @SuppressLint("SetTextI18n")
    override fun bindObject(item: PhoneNumber) {
        super.bindObject(item)
        data?.let {
            // Pending rows have no menu and show no number, so for the user's own entry only the
            // name text changes.
            if (it.jidNumber == MochaSDKManager.instance.myNumber) {
                tvName.text = it.showName + " (" + itemView.context.getString(R.string.ms_you) + ")"
            } else {
                tvName.text = it.showName
            }
            // Avatar loading is handed to ImageShowManager with the whole PhoneNumber.
            ImageShowManager.showAvatar(imgAvatar, it)
        }
    }
}
