/*
 * Handles taps from the contact list and its call buttons for a ContactFragment, reading and
 * writing that fragment's action, selected-contacts adapter and views directly. In selection
 * actions 1, 2, 3 and 5, a tapped PhoneNumber toggles its isChecked flag and is added to or
 * removed from contactSelectedAdapter. The counter, selected strip and send button are then shown
 * or hidden from the new count. In any other action, tapping a PhoneNumber opens a conversation.
 * MenuData rows push a new ContactFragment with action 2, and Int rows either switch to action 5
 * or open the dial-pad screen. clickCall starts video calls directly and routes voice calls
 * through CallOptionDialog when call-out is enabled.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.contact_main.ContactMainAdapter
import com.jalrolix.mochasdknew.ui.dialog.CallOptionDialog
import com.jalrolix.mochasdknew.ui.input_call.InputNumberCallFragment
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.openConversation

class ContactAdapterClickListener(private val fragment: ContactFragment) : ContactMainAdapter.ClickListener {
    override fun click(o: Any?, position: Int) {
        if (o is PhoneNumber) {
            if (1 == fragment.action || 2 == fragment.action
                || 3 == fragment.action || 5 == fragment.action
            ) {
                // In action 3, numbers already marked as joined can be neither selected nor
                // deselected, so the tap is ignored.
                if (fragment.action == 3 && o.isJoined) {
                    return
                }

                if (!o.isChecked) {
                    // The limit is checked before the flag flips, so a rejected tap leaves the row
                    // unchecked; with maxItem 10 and 10 already selected, an 11th tap only shows
                    // the toast.
                    if (fragment.contactSelectedAdapter.itemCount == fragment.maxItem) {
                        ToastUtils.showToast(fragment.context!!, fragment.getString(R.string.ms_select_max_contact))
                        return
                    }
                    o.isChecked = !o.isChecked
                    // update item adaptet bang position
                    val holder = fragment.findContactViewHolder(position)
                    // The holder is null when the row has no bound view, and then only the model
                    // flag changes here.
                    if (holder != null) {
                        holder.changeSelect()
                    }
                    fragment.contactSelectedAdapter.addItem(o)
                } else {
                    o.isChecked = !o.isChecked
                    // update item adaptet bang position
                    val holder = fragment.findContactViewHolder(position)
                    if (holder != null) {
                        holder.changeSelect()
                    }
                    fragment.contactSelectedAdapter.items?.let { ls ->
                        // fist : cap nhat lai ben list select
                        for (i in ls.indices) {
                            // Matches by identity (===), so only this exact instance is removed,
                            // and the break stops after the first match.
                            if (ls[i] === o) {
                                // remove
                                fragment.contactSelectedAdapter.items!!.removeAt(i)
                                // notify
                                fragment.contactSelectedAdapter.notifyItemRemoved(i)
                                break
                            }

                        }
                    }
                }
                // Because && binds before ||, this is true whenever at least one contact is
                // selected; for example, 3 selected with maxItem 10 shows "3/10".
                if (5 != fragment.action && 2 == fragment.action
                        && fragment.contactSelectedAdapter.itemCount > 1 || fragment.contactSelectedAdapter.itemCount > 0
                ) {
                    fragment.tvCountSelected.visibility = View.VISIBLE
                    fragment.tvCountSelected.text = fragment.contactSelectedAdapter.itemCount
                            .toString() + "/" + fragment.maxItem
                } else {
                    fragment.tvCountSelected.visibility = View.GONE
                }
                // The selected strip and send button are visible exactly when the selection is
                // non-empty.
                if (fragment.contactSelectedAdapter.itemCount == 0) {
                    // gone view
                    fragment.tvSelected.visibility = View.GONE
                    fragment.viewSelected.visibility = View.GONE
                    fragment.tvSend.visibility = View.GONE
                } else {
                    // visivle view
                    fragment.tvSelected.visibility = View.VISIBLE
                    fragment.viewSelected.visibility = View.VISIBLE
                    fragment.tvSend.visibility = View.VISIBLE
                }
            } else {
                fragment.activity.openConversation(o)
            }
        } else if (o is MenuData) {
            fragment.activity?.apply {
                (this as MainChatActivity).addFragmentWithSlide(ContactFragment.newInstance(2), true)
            }
        } else if (o is Int) {
            // Removes the header rows up to this one (the create-group row sits above it) and
            // switches to action 5.
            if (o == 0) {
                // Removes position + 1 rows from the front, so a tap at position 1 drops rows 0
                // and 1, and the notify range covers the same count.
                repeat(position + 1) { fragment.contactAdapter.items?.removeAt(0) }
                fragment.contactAdapter.notifyItemRangeRemoved(0, position + 1)
                // change action
                fragment.changeAction(5)
            } else if (o == 1) { // click call
                // The keyboard is hidden before the dial-pad screen is pushed, so it does not stay
                // open over that screen.
                if (fragment.isShowKeyboard) {
                    Utils.hideKeyboard(fragment.activity, fragment.edtSearch)
                    fragment.isShowKeyboard = false
                }

                fragment.activity?.apply {
                    (this as MainChatActivity).addFragmentWithSlide(InputNumberCallFragment.newInstance(), true)
                }
            }
        }

    }

    override fun clickCall(
        item: PhoneNumber,
        type: Int
    ) {
        // Returns silently when the fragment is detached or its host is not MainChatActivity.
        val activity = fragment.activity ?: return
        if (activity !is MainChatActivity) return
        // A type of 1 means video and any other value means voice; a null jidNumber becomes an
        // empty string.
        val isVideoCall = type == 1
        val phoneNumber = item.jidNumber ?: ""
        if (isVideoCall) activity.startCall(
            phoneNumber,
            isVideoCall,
            false
        ) else {
            // Only voice calls reach this choice, and the third startCall argument is true solely
            // on the call-out path.
            if (MochaSDKManager.getInstance().checkEnableCallOut()) {
                val dialog =
                    CallOptionDialog.newInstance(phoneNumber, true)
                dialog.listener =
                    object : CallOptionDialog.CallOptionListener {
                        override fun onClickCallData(phoneNumber: String) {
                            activity.startCall(
                                phoneNumber,
                                false,
                                false
                            )
                        }

                        override fun onClickCallOut(phoneNumber: String) {
                            activity.startCall(
                                phoneNumber,
                                false,
                                true
                            )
                        }
                    }
                dialog.show(fragment.childFragmentManager, "CallOptionDialog")
            } else {
                activity.startCall(
                    phoneNumber,
                    false,
                    false
                )
            }
        }

    }
}
