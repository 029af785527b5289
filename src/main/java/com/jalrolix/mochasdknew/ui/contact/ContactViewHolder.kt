/*
 * View holder for a contact row: it shows number, name and avatar, a checkbox, and optional voice
 * and video call buttons, and routes taps on the row and buttons to a
 * ContactMainAdapter.ClickListener. bindAny shows the call buttons only for Reeng contacts other
 * than the user's own number and only for certain action values, while bindCallHistory always
 * shows them and hides the checkbox. selectMode and action are read during binding, so changes
 * apply on the next bind, or at once for checkbox visibility via changeSelectMode.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.ui.contact_main.ContactMainAdapter
import com.jalrolix.mochasdknew.widget.RoundedImageView

class ContactViewHolder(
        v: View,
        var selectMode: Boolean,
        var clickListener: ContactMainAdapter.ClickListener? = null)
    : BaseViewHolder<PhoneNumber>(v), View.OnClickListener {
    private val tvNumber: AppCompatTextView = v.findViewById(R.id.tvNumber)
    private val tvName: AppCompatTextView = v.findViewById(R.id.tvName)
    private val checkbox: AppCompatCheckBox = v.findViewById(R.id.checkbox)
    private val imgAvatar: RoundedImageView = v.findViewById(R.id.imgAvatar)
    /**
     * Nullable because a layout may lack the call icons; every use goes through a safe call.
     */
    private val btnVoiceCall: AppCompatImageView? = v.findViewById(R.id.icVoiceCall)
    private val btnVideoCall: AppCompatImageView? = v.findViewById(R.id.icVideoCall)
    /**
     * Read only by bindAny: any value of 0 or less, 6 and 8 allow the call buttons; any other
     * value hides them.
     */
    var action = -1
    /**
     * Only changes checkbox visibility; the checked state waits for the next bind or changeSelect
     * call.
     */
    fun changeSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        if (selectMode) {
            checkbox.visibility = View.VISIBLE
        } else {
            checkbox.visibility = View.GONE
        }
    }

    override fun bindAny(o: Any?) {
        super.bindAny(o)
        data?.also {
            tvNumber.text = data?.jidNumber
            tvName.text = data?.showName
            // Joined contacts keep a visible, ticked checkbox even outside select mode.
            if (!selectMode && !it.isJoined) {
                checkbox.visibility = View.GONE
            } else {
                checkbox.visibility = View.VISIBLE
                changeSelect()
            }
            AvatarLoaderManager.getInstance().showAvatarUser(itemView.findViewById(R.id.imgAvatar), it)
            // Example: with action -1, a Reeng contact whose jidNumber differs from myNumber shows
            // both buttons; action 5, or the user's own number, hides them.
            if ((action <= 0 || action == 8 || action == 6) &&
                    it.isReeng && ReengAccountHandler.getInstance(context).myNumber != it.jidNumber) {
                btnVoiceCall?.visibility = View.VISIBLE
                btnVideoCall?.visibility = View.VISIBLE
                btnVoiceCall?.setImageResource(R.drawable.ms_ic_voice_call_enable)
                btnVideoCall?.setImageResource(R.drawable.ms_ic_video_call_enable)
            } else {
                btnVoiceCall?.visibility = View.GONE
                btnVideoCall?.visibility = View.GONE
            }
        }
    }

    /**
     * Unlike bindAny, ignores selectMode, action and isReeng.
     */
    fun bindCallHistory(o: Any?) {
        super.bindAny(o)
        data?.also {
            tvNumber.text = it.jidNumber
            tvName.text = it.showName
            checkbox.visibility = View.GONE
            AvatarLoaderManager.getInstance().showAvatarUser(itemView.findViewById(R.id.imgAvatar), it)
            btnVoiceCall?.visibility = View.VISIBLE
            btnVideoCall?.visibility = View.VISIBLE
            btnVoiceCall?.setImageResource(R.drawable.ms_ic_voice_call_enable)
            btnVideoCall?.setImageResource(R.drawable.ms_ic_video_call_enable)
        }
    }

    fun changeSelect() {
        checkbox.isChecked = (data?.isChecked == true || data?.isJoined == true)
    }

    /**
     * The row tap passes data and adapterPosition; the call buttons pass 0 for voice and 1 for
     * video to clickCall.
     */
    override fun onClick(v: View?) {
        if (v === itemView) {
            clickListener?.click(data!!, adapterPosition)
        } else if (v === btnVoiceCall) {
            clickListener?.clickCall(data as PhoneNumber, 0)
        } else if (v === btnVideoCall) {
            clickListener?.clickCall(data as PhoneNumber, 1)
        }
    }

    /**
     * Runs after the property initializers above, so the views are already found; missing call
     * buttons are skipped.
     */
    init {
        btnVoiceCall?.setOnClickListener(this)
        btnVideoCall?.setOnClickListener(this)
        itemView.setOnClickListener(this)
    }
}
