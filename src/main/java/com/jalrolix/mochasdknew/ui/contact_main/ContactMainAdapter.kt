/*
 * Adapts a mixed list of titles, contacts, section headers, call-history entries and a load-more
 * footer to a RecyclerView. getItemViewType picks a view type from each item's runtime class and,
 * for PhoneNumber, its type field; onCreateViewHolder builds the matching holder; onBindViewHolder
 * handles call history itself and passes other rows to the base class. Rows come from the
 * inherited items list, which must be non-null whenever rows are shown. Set clickListener before
 * rows are created, because holders get the listener value they see at creation.
 */
package com.jalrolix.mochasdknew.ui.contact_main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.CallHistory
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapterMultipleType
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.base.LoadMore
import com.jalrolix.mochasdknew.common.LoadMoreViewHolder
import com.jalrolix.mochasdknew.model.TitleModel
import com.jalrolix.mochasdknew.ui.contact.ContactViewHolder
import com.jalrolix.mochasdknew.util.Utils

/**
 * contactHandler is used only while binding call-history rows, to find the contact for a call's
 * number.
 */
class ContactMainAdapter(var contactHandler: ContactHandler) : BaseAdapterMultipleType<BaseViewHolder<*>>() {
    companion object {
        private const val CONTACT_TYPE = 1
        private const val TITLE_TYPE = 2
        private const val LOAD_MORE_TYPE = 3
        private const val CALL_HISTORY_TYPE = 4
        private const val SECTION_TYPE = 5
    }
    /**
     * Read again on every row click, but holders keep the value they were given when created.
     */
    var clickListener: ClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            CALL_HISTORY_TYPE, CONTACT_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.ms_item_contact,
                    parent,
                    false
                )
                val viewHolder = ContactViewHolder(view, false, clickListener)
               // The position is read at click time rather than captured, so a recycled holder
               // reports the item it shows now.
               view.setOnClickListener {
                   val pos = viewHolder.adapterPosition
                   // NO_POSITION means the row was removed or is waiting for layout, so there is
                   // no item to report.
                   if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                   // Only the item is passed, so click gets the default position of -1.
                   clickListener?.click(items?.get(pos))
               }
                viewHolder
            }
            TITLE_TYPE -> {
                // The title row is built in code: a full-width horizontal LinearLayout with 15, 8,
                // 8 and 10 dp padding on the left, top, right and bottom.
                val headLayout = LinearLayout(parent.context)
                headLayout.layoutParams =
                    RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                headLayout.setPadding(
                    Utils.dpToPx(15f, headLayout.context),
                    Utils.dpToPx(8f, headLayout.context),
                    Utils.dpToPx(8f, headLayout.context),
                    Utils.dpToPx(10f, headLayout.context)
                )
                headLayout.orientation = LinearLayout.HORIZONTAL
                return TitleContactViewHolder(headLayout, clickListener)
            }
            SECTION_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.ms_item_alphabet_contact,
                    parent,
                    false
                )
                // Section rows assume the inflated root is an AppCompatTextView. They show only
                // the name.
                object : BaseViewHolder<PhoneNumber>(view) {
                    val tv = itemView as AppCompatTextView
                    override fun bindAny(data: Any?): Unit {
                        super.bindAny(data)
                        // Any item other than a PhoneNumber fails this cast.
                        data as PhoneNumber
                        tv.text = data.name
                    }
                }
            }
            LOAD_MORE_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.ms_item_load_more,
                    parent,
                    false
                )
                LoadMoreViewHolder<Any>(view)
            }
            else -> {
                // View type 0, for unrecognized items, gets an empty placeholder view.
                val v = View(parent.context)
                 BaseViewHolder<Any>(v)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // The footer has no data to bind.
        if (holder is LoadMoreViewHolder<*>) return
        if (getItemViewType(position) == CALL_HISTORY_TYPE) {
            val callHistory = items!![position] as CallHistory
            // The history entry is swapped for the in-memory contact that matches its number. That
            // contact is what gets bound, not the entry.
            val info = contactHandler.findPhoneNumberInMem(callHistory.friendNumber)//info need bind
            if (holder is ContactViewHolder) {
                holder.bindCallHistory(info)
            } else {
                holder.bindAny(info)
            }
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val data = this.items!![position]
        return when (data) {
            is TitleModel -> {
                TITLE_TYPE
            }
            is PhoneNumber -> {
                // A type of 0 gives a normal contact row. Any other value makes the entry a
                // section header.
                if (data.type == 0) {
                    CONTACT_TYPE
                } else {
                    SECTION_TYPE
                }
            }
            is LoadMore -> {
                LOAD_MORE_TYPE
            }
            is CallHistory -> {
                CALL_HISTORY_TYPE
            }
            else -> {
                0
            }
        }
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it uses.
     */
    interface ClickListener {
        fun click(data: Any?, position: Int = -1) {}
        fun onLoadMore()  {}
        fun clickAction(position: Int)  {}
        fun clickSeeAll(position: Int)  {}
        fun clickCall(phoneNumber: PhoneNumber, position: Int)  {}
    }

}
