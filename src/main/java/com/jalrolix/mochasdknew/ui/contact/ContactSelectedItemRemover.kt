/*
 * Removes one entry from the selected-contacts strip by index, unchecking it in the main contact
 * list and updating the counter and strip visibility.
 */
package com.jalrolix.mochasdknew.ui.contact

import android.view.View

class ContactSelectedItemRemover(private val adapter: ContactSelectedAdapter, val fragment: ContactFragment) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        // cap nhat lai ben contact truoc khi xoa
        adapter.items!![index].isChecked = false
        // notify item change
        fragment.contactAdapter.notifyDataSetChanged()
        // The flag is cleared before removeAt because afterwards the index refers to a different
        // item; the whole contact list is refreshed since that contact's row position is not known
        // here.
        adapter.items!!.removeAt(index)
        adapter.notifyItemRemoved(index)
        if (adapter.itemCount > 0) {
            // visible
            fragment.tvCountSelected.visibility = View.VISIBLE
            fragment.viewSelected.visibility = View.VISIBLE
            // The counter shows the count over a fixed 10, for example "4/10".
            fragment.tvCountSelected.text = adapter.itemCount.toString() + "/10"
        } else {
            // gone view
            fragment.tvCountSelected.visibility = View.GONE
            fragment.viewSelected.visibility = View.GONE
            fragment.tvSelected.visibility = View.GONE
        }
    }
}
