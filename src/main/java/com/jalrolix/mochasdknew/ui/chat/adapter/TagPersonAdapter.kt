/*
 * Lists people who can be tagged in the chat input and narrows the list as the query changes.
 * getFilter matches the full listPhoneNumber against the query on a worker thread. publishResults
 * then swaps the result into listPhoneNumberFilter on the UI thread, redraws every row and reports
 * the new list through onFilterPerson. Binding stores each PhoneNumber in its name view's tag,
 * which the row click reads back and passes to onClickTagPerson.
 */
package com.jalrolix.mochasdknew.ui.chat.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.MyChatEditText
import com.jalrolix.mochasdknew.widget.RoundedImageView
import java.util.ArrayList
import java.util.Locale

class TagPersonAdapter(
    val context: Context,
    private val edtInputMessage: MyChatEditText,
    val listPhoneNumber: List<PhoneNumber>?,
    private val onTagPersonListener: OnTagPersonListener
) : RecyclerView.Adapter<TagPersonAdapter.TagPersonViewHolder>(),Filterable {
    /**
     * Holds the rows currently shown. It starts as the same list as listPhoneNumber and is
     * replaced by each filter result.
     */
    private var listPhoneNumberFilter : List<PhoneNumber>? = null

    init {
        this.listPhoneNumberFilter = listPhoneNumber
    }

    class TagPersonViewHolder(
        view: View,
        edtInputMessage: MyChatEditText,
        onTagPersonListener: OnTagPersonListener
    ) : RecyclerView.ViewHolder(view) {
        var ivAvatar: RoundedImageView = view.findViewById(R.id.iv_avatar)
        var ivTagAll: RoundedImageView = view.findViewById(R.id.iv_tag_all)
        var tvPersonAvatar: AppCompatTextView = view.findViewById(R.id.tv_person_avatar)
        var tvName: AppCompatTextView = view.findViewById(R.id.tv_name)

        init {
            // The item comes from the tag set in onBindViewHolder, so a click reports the person
            // last bound to this row.
            view.setOnClickListener {
                val text = edtInputMessage.text
                val indexAlt = text?.lastIndexOf('@')
                val phoneNumber = tvName.tag as PhoneNumber
                onTagPersonListener.onClickTagPerson(phoneNumber)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagPersonViewHolder {
        return TagPersonViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.ms_item_tag_person,
                parent,
                false
            ), edtInputMessage, onTagPersonListener
        )
    }

    override fun onBindViewHolder(holder: TagPersonViewHolder, position: Int) {
         val phoneNumber = listPhoneNumberFilter?.get(position)
        if (phoneNumber != null) {
            holder.tvName.text = phoneNumber.showName
            // Writes showName into the item's own name field. The filter matches on name, so it
            // sees the shown name for any item that has been bound.
            holder.tvName.tag = phoneNumber.apply { this.name = phoneNumber.showName }
            // A jidNumber equal to the ms_tag_all string marks the everyone entry, which is shown
            // with its own icon instead of an avatar.
            val isTagAll = phoneNumber.jidNumber?.let { it == context.resources.getString(R.string.ms_tag_all) }
            if(isTagAll!!){
                holder.ivAvatar.visibility = View.GONE
                holder.tvPersonAvatar.visibility = View.GONE
                holder.ivTagAll.visibility = View.VISIBLE
            }else{
                holder.ivAvatar.visibility = View.VISIBLE
                holder.ivTagAll.visibility = View.GONE
                holder.tvPersonAvatar.visibility = View.VISIBLE
                ImageShowManager.showAvatar(holder.ivAvatar, phoneNumber)
            }

        }

    }

    override fun getItemCount(): Int = listPhoneNumberFilter?.size!!

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                // The first character of the query is dropped, so "@an" gives the keyword "an". A
                // bare "@" gives an empty keyword, which returns the whole list.
                val keyWord = charString.substring(1,charSequence!!.length)
                val filteredList: List<PhoneNumber>?
                if (TextUtils.isEmpty(keyWord)) {
                    filteredList = listPhoneNumber
                } else {
                    val filterList = ArrayList<PhoneNumber>()
                     // Names are compared in lower case under Locale.ROOT, so "AN" finds "Anna",
                     // but jidNumber must contain the keyword exactly as typed.
                     listPhoneNumber?.forEach {
                        // search for user and number
                        if (it.name!!.lowercase(Locale.ROOT).contains(keyWord.lowercase(Locale.ROOT))
                          ||  it.jidNumber!!.contains(keyWord)) {
                            filterList.add(it)
                        }
                    }
                    filteredList = filterList
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults

            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(
                charSequence: CharSequence?,
                filterResults: FilterResults?) {
                // A filter that threw leaves values null; the shown list is then kept.
                (filterResults?.values as List<PhoneNumber>?)?.let { listPhoneNumberFilter = it }
                // Every row is redrawn because the filtered list can differ from the previous one
                // at any position.
                notifyDataSetChanged()
                // Reads the field, now set from filterResults on the UI thread.
                onTagPersonListener.onFilterPerson(listPhoneNumberFilter)
            }

        }
    }

    /**
     * Receives one call per tapped row and one per published filter result, carrying the list now
     * shown.
     */
    interface OnTagPersonListener {
        fun onClickTagPerson(phoneNumber: PhoneNumber)
        fun onFilterPerson(listPhoneNumber: List<PhoneNumber>?)
    }
}
