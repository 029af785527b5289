/*
 * Fills in the header for a group-creation notice: the group name, the notice text, up to three
 * member avatars and a "+N" counter. One Conversation is fixed per holder, while each bind takes
 * the Message from the adapter item. The layout depends on who is viewing. If the local number
 * equals the group owner, the avatars come straight from the members list. Otherwise the owner,
 * admins and members are combined, and only those found in the in-memory contact cache get an
 * avatar. Empty slots fall back to a placeholder picture.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.util.Utils

class CreateGroupNotificationViewHolder(
    private val conversation: Conversation,
    view: View
) :
    BaseViewHolder<DataMessageAdapter<Any>>(view) {
    private val tvNameGroup: AppCompatTextView = view.findViewById(R.id.tvNameGroup)
    private val tvCreateGroup: AppCompatTextView = view.findViewById(R.id.tvCreateGroup)
    private val tvCount: AppCompatTextView = view.findViewById(R.id.tvCount)
    private val avatarOne: AppCompatImageView = view.findViewById(R.id.avatarOne)
    private val avatarTwo: AppCompatImageView = view.findViewById(R.id.avatarTwo)
    private val avatarThree: AppCompatImageView = view.findViewById(R.id.avatarThree)
    private val viewAvatarBellow: View = view.findViewById(R.id.viewAvatarBellow)
    override fun bindObject(data: DataMessageAdapter<Any>) {
        tvNameGroup.text = conversation.groupName
        // A null adapter item or payload leaves every view untouched. Any non-null payload is cast
        // to Message, so another type throws ClassCastException.
        data?.data?.let {
            it as Message
            tvCreateGroup.text = Utils.getContentMessageNotify(context, it)
            // Owner view: avatars are taken from the members list only, and the owner is not
            // counted.
            if (ReengAccountHandler.getInstance(context).myNumber == conversation.owner) {
                val listMember = conversation.members
                // getOrNull(0) and getOrNull(1) let a list with fewer than two members pass null
                // to showAvatar instead of throwing.
                listMember?.let { listMember ->
                    ImageShowManager.showAvatar(
                        avatarOne,
                        listMember.getOrNull(0)?.let { phone -> ContactHandler.getInstance(context).findPhoneNumberInMem(phone) }
                    )
                    ImageShowManager.showAvatar(
                        avatarTwo,
                        listMember.getOrNull(1)?.let { phone -> ContactHandler.getInstance(context).findPhoneNumberInMem(phone) }
                    )
                    // Worked sizes: five members show two avatars and "+3". Three members show the
                    // third avatar and hide the counter. Two or fewer hide viewAvatarBellow
                    // altogether.
                    when {
                        listMember.size > 3 -> {
                            avatarThree.visibility = View.GONE
                            tvCount.text = "+${listMember.size - 2}"
                        }
                        listMember.size > 2 -> {
                            ImageShowManager.showAvatar(
                                avatarThree,
                                ContactHandler.getInstance(context).findPhoneNumberInMem(listMember[2])
                            )
                            tvCount.visibility = View.GONE
                        }
                        else -> viewAvatarBellow.visibility = View.GONE
                    }
                }
            } else {
                var count = 0
                // The total counts the owner as one, plus all admins and members. For example, 2
                // admins and 4 members give 7, which later shows "+5".
                var countAvatar = (conversation.admins?.size ?: 0) + 1 + (conversation.members?.size ?: 0)
                val listAvatar = arrayOf(avatarOne, avatarTwo, avatarThree)
                // The owner always takes slot 0 when present, even if no cached contact is found
                // for that number.
                conversation.owner?.let {
                    ImageShowManager.showAvatar(
                        listAvatar[count],
                        ContactHandler.getInstance(context).findPhoneNumberInMem(it)
                    )
                    count++
                }
                // Once the total exceeds 3 and two slots are filled, each remaining phone is
                // skipped. This keeps slot 2 free and count within the three-slot array. Admins
                // missing from the contact cache do not use up a slot.
                conversation.admins?.forEach { phone ->
                    if (countAvatar > 3 && count == 2) {
                        return@forEach
                    }
                    val contact = ContactHandler.getInstance(context).findPhoneNumberInMem(phone)
                    contact?.let {
                        ImageShowManager.showAvatar(listAvatar[count], it)
                        count++
                    }
                }
                // Members are filled after admins with the same limit, so admins take priority for
                // the visible slots.
                conversation.members?.forEach { phone ->
                    if (countAvatar > 3 && count == 2) {
                        return@forEach
                    }
                    val contact = ContactHandler.getInstance(context).findPhoneNumberInMem(phone)
                    contact?.let {
                        ImageShowManager.showAvatar(listAvatar[count], it)
                        count++
                    }
                }
                // Only two avatar slots are used when the remaining count is shown
                var maxAvatar = 2
                // Above three people, only two avatars plus a counter are shown. Exactly three
                // shows all three slots, and fewer hides viewAvatarBellow.
                if (countAvatar > 3) {
                    tvCount.text = "+${countAvatar - 2}"
                    avatarThree.visibility = View.GONE
                } else {
                    when (countAvatar) {
                        3 -> {
                            avatarThree.visibility = View.VISIBLE
                            tvCount.visibility = View.GONE
                        }
                        else -> viewAvatarBellow.visibility = View.GONE
                    }
                    // When the total is at most 3, every person has a slot, so the placeholder
                    // loop runs up to that total.
                    maxAvatar = countAvatar
                }
                // Fills slots left empty because a contact was not cached. For example, with a
                // total of 3 and only the owner resolved, slots 1 and 2 get the placeholder.
                for(i in count until maxAvatar) {
                    listAvatar[i].setImageResource(R.drawable.ms_ic_place_holder_user)
                }
            }
        }
    }
}
