/*
 * Shows a menu entry's title and icon; bindAny and bindObject run the same step after their super
 * call, so either path fills the row alike.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder

class MenuViewHolder(view: View) : BaseViewHolder<MenuData>(view) {
    private val textView: AppCompatTextView = view.findViewById(R.id.tvTitle)
    private val imgIcon: AppCompatImageView = view.findViewById(R.id.imgIcon)

    override fun bindAny(obj: Any?) {
        super.bindAny(obj)
        data?.also {
            // setText with an Int looks up a string resource, so idTitle must be a valid string id
            // or it throws.
            textView.setText(it.idTitle)
            imgIcon.setImageResource(it.idIcon)
        }
    }

    override fun bindObject(`object`: MenuData) {
        super.bindObject(`object`)
        data?.also {
            textView.setText(it.idTitle)
            imgIcon.setImageResource(it.idIcon)
        }
    }
}
