/*
 * Shows one blocked contact: its name, or its msisdn when the name is null or empty. The deliver
 * view is hidden only for the row at position 0.
 */
package com.jalrolix.mochasdknew.ui.blocked_chat

import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder

class BlockedChatViewHolder(v: View) : BaseViewHolder<BlockContactModel>(v) {
    private val deliver : View = v.findViewById(R.id.deliver)
    private val tvTitle : AppCompatTextView = v.findViewById(R.id.tvTitle)
    val layoutContent : View = v.findViewById(R.id.layoutContent)
    val btnAction : View = v.findViewById(R.id.btnAction)

    override fun bindObject(model: BlockContactModel) {
        super.bindObject(model)
        // Visibility is set only when bindObject runs, from the position at that moment.
        deliver.visibility = if (adapterPosition == 0) View.GONE else View.VISIBLE
        data?.run {
            // If data is null nothing is set, so the title keeps whatever an earlier bind left
            // there.
            tvTitle.text = if(TextUtils.isEmpty(name)) msisdn else name
        }
    }
}
