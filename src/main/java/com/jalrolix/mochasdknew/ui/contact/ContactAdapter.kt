/*
 * Multi-type RecyclerView adapter for contact screens. getItemViewType classifies each entry of
 * items by its runtime type, onCreateViewHolder builds the matching holder, and onBindViewHolder
 * hands the entry to it. A PhoneNumber becomes a contact row or a letter header, MenuData a menu
 * row, an Int a code-built action row, and BoxOfficialAccountProvisional a box holder. Row clicks
 * are forwarded to clickListener as the item plus its adapter position.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapterMultipleType
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.BoxOfficialAccountProvisional
import com.jalrolix.mochasdknew.ui.contact_main.ContactMainAdapter
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple

/**
 * action is copied into every ContactViewHolder when it is created.
 */
class ContactAdapter(val action: Int, var clickListener: ContactMainAdapter.ClickListener? = null) :
    BaseAdapterMultipleType<BaseViewHolder<*>>() {

    /**
     * Read only when a box holder is created, so it must be set before that row is first laid out.
     */
    var boxOfficialAccountListener: BoxOfficialAccountAdapterListener? = null
    var isSelectMode: Boolean = false


    /**
     * The view-type codes that getItemViewType returns and onCreateViewHolder branches on.
     */
    companion object {
        const val MENU_TYPE = 0
        const val PHONE_TYPE = 1
        const val ALPHABET_TYPE = 2
        const val CREATE_BROADCAST_TYPE = 3
        const val BOX_OFFICIAL_ACCOUNT_TYPE = 4
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return if (viewType == PHONE_TYPE) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.ms_item_contact, parent, false)
            ContactViewHolder(view, isSelectMode, clickListener).apply { this.action = this@ContactAdapter.action }
        } else if (viewType == MENU_TYPE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ms_item_menu_screen_contact, parent, false)
            val viewHolder = MenuViewHolder(view)
            view.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the holder is detached or pending
                // removal. Indexing items with it would throw, so such clicks are dropped.
                if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) clickListener?.click(
                    items!![viewHolder.adapterPosition],
                    viewHolder.adapterPosition
                )
            }
            viewHolder
        } else if (viewType == ALPHABET_TYPE) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.ms_item_alphabet_contact, parent, false)
            object : BaseViewHolder<PhoneNumber>(view) {
                // Casting itemView as AppCompatTextView requires the header layout's root view to
                // be that text view. bindAny then casts the item to PhoneNumber.
                val tv = itemView as AppCompatTextView
                override fun bindAny(any: Any?) {
                    super.bindAny(any)
                    val phoneNumber = any as PhoneNumber
                    tv.text = phoneNumber.name
                }
            }
        } else if (viewType == CREATE_BROADCAST_TYPE) {
            // This row is built in code rather than inflated: a horizontal, clickable LinearLayout
            // with a ripple and 15dp padding on every side.
            val linearLayout = LinearLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                isClickable = true
                addRipple()
                orientation = LinearLayout.HORIZONTAL
                val padding = Utils.dpToPx(15f, context)
                setPadding(padding, padding, padding, padding)
            }



            val icon = AppCompatImageView(linearLayout.context).apply {
                // The id lets the holder's bindAny find the icon again when it swaps the image.
                id = R.id.ic
                layoutParams = LinearLayout.LayoutParams(
                    Utils.dpToPx(40f, context),
                    Utils.dpToPx(40f, context)
                )
            }
            linearLayout.addView(icon)
            icon.setImageResource(R.drawable.ms_ic_send_broadcast)

            // The ContextThemeWrapper applies the MSTextView_Content style. A width of 0 with
            // weight 1 lets the text take all the space left beside the 40dp icon.
            val textMessage = AppCompatTextView(
                ContextThemeWrapper(
                    linearLayout.context,
                    R.style.MSTextView_Content
                ),
                null, 0
            ).apply {
                id = R.id.tvMessage
                val lp = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.gravity = Gravity.CENTER_VERTICAL
                lp.leftMargin = Utils.dpToPx(15f, context)
                lp.weight = 1f
                layoutParams = lp
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ms_ic_left_arrow, 0)
                compoundDrawablePadding = Utils.dpToPx(5f, context)
                setText(R.string.ms_send_multiple_user_individually)
            }
            linearLayout.addView(textMessage)

           // Both branches set the icon and the text, so a recycled holder never keeps the look of
           // the item it showed before.
           val viewHolder = object : BaseViewHolder<Any>(linearLayout) {
                override fun bindAny(any: Any?) {
                    super.bindAny(any)
                    // Any item other than 0 turns the row into the call-stranger entry
                    if (any != 0) {
                        itemView.findViewById<AppCompatImageView>(R.id.ic).setImageResource(R.drawable.ms_ic_create_call)
                        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).setText(R.string.ms_call_stranger)
                    } else {
                        itemView.findViewById<AppCompatImageView>(R.id.ic).setImageResource(R.drawable.ms_ic_send_broadcast)
                        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).setText(R.string.ms_send_multiple_user_individually)
                    }

                }
            }
            linearLayout.setOnClickListener {
                // Sends the holder's data, which is the Int it was bound with, so the listener can
                // tell the broadcast row apart from the call row.
                clickListener?.click(viewHolder.data!!, viewHolder.adapterPosition)
            }
            viewHolder
        } else if (viewType == BOX_OFFICIAL_ACCOUNT_TYPE) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.ms_item_box_official_account, parent, false)
            BoxOfficialAccountHolder(view, boxOfficialAccountListener)
        } else {
            // Any unrecognised view type gets an empty placeholder View wrapped in MenuViewHolder.
            MenuViewHolder(View(parent.context))
        }


    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        if (holder is ContactViewHolder) {
            // selectMode is refreshed on every bind, because holders created before isSelectMode
            // changed still carry the old value from their constructor.
            holder.selectMode = isSelectMode
        }
        if (holder is BoxOfficialAccountHolder)
            // Box holders get the typed bindObject; every other holder receives the raw item
            // through bindAny.
            holder.bindObject(items!![position] as BoxOfficialAccountProvisional?)
        else
            (holder as BaseViewHolder<Any?>).bindAny(items!![position])

    }

    override fun getItemViewType(position: Int): Int {
        // items?.get gives null when items itself is null, and a null item falls through to
        // PHONE_TYPE.
        val item = items?.get(position)

        return if (item is PhoneNumber) {
            // A PhoneNumber with type 0 becomes a contact row (1); any other type, for example 2,
            // becomes a header (2). Any Int, 0 or not, maps to CREATE_BROADCAST_TYPE (3).
            if (item.type == 0) PHONE_TYPE else ALPHABET_TYPE
        } else if (item is MenuData) {
            MENU_TYPE
        } else if (item is Int) {
            CREATE_BROADCAST_TYPE
        } else if(item is BoxOfficialAccountProvisional){
            BOX_OFFICIAL_ACCOUNT_TYPE
        } else {
            PHONE_TYPE
        }

    }
}
