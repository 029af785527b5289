/*
 * Binds a contact-list section header by writing the bound PhoneNumber's name into the row's
 * single text view.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder

class AlphabetViewHolder(view: View) : BaseViewHolder<PhoneNumber>(view) {
    /**
     * Looked up once when the holder is constructed, so binds do not repeat findViewById.
     */
    private val textView: AppCompatTextView = view.findViewById(R.id.textView)

    override fun bindObject(number: PhoneNumber) {
        number?.let { textView.text = it.name }
    }
}
