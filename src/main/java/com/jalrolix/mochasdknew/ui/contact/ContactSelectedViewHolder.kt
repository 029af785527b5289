/*
 * View holder for one chosen phone number: it shows the name and avatar, and shows the delete icon
 * only for entries that are not disabled. Its views are looked up lazily, on first use.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager

class ContactSelectedViewHolder(view: View) : BaseViewHolder<PhoneNumber>(view) {
    private val tvName: AppCompatTextView by lazy {
        view.findViewById<AppCompatTextView>(R.id.tvName)
    }
    private val imgAvatar: AppCompatImageView by lazy {
        view.findViewById<AppCompatImageView>(R.id.imgAvatar)
    }

    /**
     * Same icDelete view that ContactSelectedAdapter gives its click listener; this class only
     * toggles its visibility.
     */
    private val imgDelete: AppCompatImageView by lazy {
        view.findViewById<AppCompatImageView>(R.id.icDelete)
    }

    override fun bindObject(phoneNumber: PhoneNumber) {
        super.bindObject(phoneNumber)

        data?.also {
            tvName.text = phoneNumber?.showName
            ImageShowManager.showAvatar(imgAvatar, phoneNumber)
            // A GONE icon takes no taps, so disabled entries offer no delete.
            if (it.isDisable) {
                imgDelete.visibility = View.GONE
            } else {
                imgDelete.visibility = View.VISIBLE
            }
        }
    }
}
