/*
 * Shows a list of menu items in a bottom sheet as a vertical RecyclerView built in code, with no
 * layout file. A caller creates it with newInstance, hands it the items through setListMenu and
 * optionally a callback through setItemClick, and then shows it. The items and the callback are
 * held only in fields, not in the argument bundle. A tap on a row passes that row's item to the
 * callback and then closes the sheet.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.ItemDividerDecorator
import com.jalrolix.mochasdknew.common.MenuItemAdapter
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class BottomSheetMenuDialog : BottomSheetDialogFragment() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Must be assigned before the sheet is shown; submitList reads it in onCreateView. A sheet
     * restored without it closes itself in onCreate.
     */
    private lateinit var listMenu: List<MenuItem>

    fun setListMenu(listMenu: List<MenuItem>) {
        this.listMenu = listMenu
    }

    private lateinit var menuAdapter: MenuItemAdapter
    /**
     * May stay null, in which case a tap on a row only dismisses the sheet.
     */
    private var itemClick: ((item: MenuItem)-> Unit)? = null

    fun setItemClick(itemClick: ((item: MenuItem)-> Unit)?) {
        this.itemClick = itemClick
    }


    companion object {
        /**
         * The bundle is empty and nothing reads it; the items must still come from setListMenu.
         */
        fun newInstance(): BottomSheetMenuDialog {
            val args = Bundle()
            val fragment = BottomSheetMenuDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSBottomSheetTransparent)
        // The list lives only in memory, so a sheet restored without it closes itself.
        if (!::listMenu.isInitialized) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        recyclerView = RecyclerView(requireContext()).apply {
            layoutManager = CustomLinearLayoutManager(context, RecyclerView.VERTICAL, false)
            setBackgroundResource(R.drawable.ms_bg_round_top_white)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            clipToPadding = true
        }

        // The callback runs before dismiss, so the receiver sees the item while the fragment is
        // still attached.
        menuAdapter = MenuItemAdapter {
           itemClick?.invoke(it)
            this.dismiss()
        }


        // The divider decoration is added before the adapter is set, so the first layout pass
        // already draws dividers.
        recyclerView.addItemDecoration(ItemDividerDecorator(requireContext()))
        menuAdapter.submitList(listMenu)
        recyclerView.adapter = menuAdapter

        return recyclerView
    }

    /**
     * Adds nothing beyond the superclass; the RecyclerView is rebuilt on each onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
