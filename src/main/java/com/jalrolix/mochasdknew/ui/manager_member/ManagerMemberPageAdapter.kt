/*
 * Pages a list of member lists, one page per tab, where each page is either a vertical
 * RecyclerView of members or a placeholder shown when its list is empty. getItemViewType picks
 * type 0 or 1 from the page's list, and onCreateViewHolder builds the matching holder.
 * onBindViewHolder sends an empty page straight to the placeholder with its page position. A full
 * page first has its make-admin button toggled, then goes through the base binding. Each full page
 * owns a MemberAdapter that copies isAdmin and the tab flag from this adapter on every bind. Taps
 * on its rows and on the make-admin button all reach the shared clickListener.
 */
package com.jalrolix.mochasdknew.ui.manager_member

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapterMultipleType
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

class ManagerMemberPageAdapter : BaseAdapterMultipleType<BaseViewHolder<*>>() {
    /**
     * Copied into each page's MemberAdapter on bind and by changeAdmin; assigning it alone does
     * not redraw any row.
     */
    var isAdmin = false
    /**
     * Must be set before a full page is first bound, because the lazy MemberAdapter reads it; the
     * make-admin button checks isInitialized instead.
     */
    lateinit var clickListener: ClickListener
    /**
     * Read by recheckShowMakeAdmin, which honours it on page 0 only.
     */
    var showMakeAdmin = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        // Type 0 inflates the member page layout; any other type gets a placeholder whose root
        // ConstraintLayout is built in code.
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ms_layout_manager_member_group, parent, false)
            PageViewHolder(view)
        } else {
            PageEmptyHolder(ConstraintLayout(parent.context))
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        if (holder is PageEmptyHolder) {
            // The position, not the list, is handed over as data: the placeholder shows the admin
            // text for page 1 and the join-request text for any other page.
            holder.bindAny(position)
        } else {
            // Runs before the base bind so the button's visibility matches this position even on a
            // recycled holder.
            recheckShowMakeAdmin(holder, position)
            super.onBindViewHolder(holder, position)
        }
    }

    // An empty page list is shown with the placeholder holder
    override fun getItemViewType(position: Int): Int {
        // A null item counts as a full page (type 0); only a non-null empty list selects the
        // placeholder.
        val items = getItemPosition(position) as ArrayList<*>?
        return if (items != null && items.isEmpty()) 1 else 0
    }

    fun recheckShowMakeAdmin(holder: BaseViewHolder<*>, position: Int) {
        if (holder is PageViewHolder) {
            // Example: with showMakeAdmin true, page 0 shows the button and page 1 hides it; with
            // it false, every page hides it.
            if (position == 0 && showMakeAdmin) {
                holder.viewMakeAdmin?.visibility = View.VISIBLE
            } else {
                holder.viewMakeAdmin?.visibility = View.GONE
            }
        }
    }

    inner class PageViewHolder(private val view: View) : BaseViewHolder<ArrayList<PhoneNumber>>(view) {
        var recyclerView: RecyclerView? = null
        var viewMakeAdmin: AppCompatTextView? = null

        /**
         * Created on first use, so clickListener must already be set; the flags set here are
         * overwritten in bindAny anyway.
         */
        private val memberAdapter: MemberAdapter by lazy {
            MemberAdapter(clickListener).apply {
                isAdmin = this@ManagerMemberPageAdapter.isAdmin
                // Page 1 is treated as the admin tab, which decides the isTabAdmin handed to row
                // holders.
                isTabAdmin = adapterPosition == 1
            }
        }

        init {
            recyclerView = view.findViewById(R.id.recycler_view)
            recyclerView?.apply {
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
                layoutManager = CustomLinearLayoutManager(context,RecyclerView.VERTICAL,false)
                // Row spacing comes from the side-margin dimension, converted to pixels.
                addItemDecoration(ItemDecorationSpace(AndroidUtils.convertDpToPx(R.dimen.ms_margin_item_side, context)))
            }
            viewMakeAdmin = view.findViewById(R.id.btn_make_admin)
            viewMakeAdmin?.setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    // Ignores a tap that arrives before clickListener is assigned, which would
                    // otherwise throw for an uninitialized lateinit.
                    if(this@ManagerMemberPageAdapter::clickListener.isInitialized){
                        clickListener.clickMakeAsAdmin()
                    }
                }
            })
        }

        override fun bindAny(data: Any?) {
            super.bindAny(data)
            // Null data leaves the page as it was; otherwise the flags are refreshed before
            // submitList so rows bound from the new list see current values, and the adapter is
            // attached to this page's RecyclerView.
            data?.let { list ->
                memberAdapter.apply {
                    isAdmin = this@ManagerMemberPageAdapter.isAdmin
                    isTabAdmin = adapterPosition == 1
                    submitList(list as List<PhoneNumber>)
                }
                recyclerView?.adapter = memberAdapter
            }
        }

        fun removeItem(position: Int) {
            // Edits the inner adapter's list in place and notifies only that row, so position must
            // index rows within this page, not pages.
            memberAdapter.items?.removeAt(position)
            memberAdapter.notifyItemRemoved(position)
        }

        fun addItem(phoneNumber: PhoneNumber) {
            memberAdapter.items?.add(phoneNumber)
            // After the append the new row is the last one, e.g. 3 rows become 4 and index 3 is
            // reported.
            memberAdapter.notifyItemInserted(memberAdapter.itemCount-1)
        }

        fun changeAdmin() {
            // Pulls the outer isAdmin and rebinds every row; MemberAdapter pushes the flag onto
            // each member row as it binds.
            memberAdapter.isAdmin = isAdmin
            memberAdapter.notifyDataSetChanged()
        }
    }

    inner class PageEmptyHolder(constraintRoot: ConstraintLayout) : BaseViewHolder<Any>(constraintRoot) {
        private lateinit var tvTitle: AppCompatTextView
        private lateinit var tvDes: AppCompatTextView

        init {
            constraintRoot.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Each text view gets its style through a ContextThemeWrapper and a generated id, so
            // the two can reference each other in constraints.
            tvTitle = AppCompatTextView(ContextThemeWrapper(constraintRoot.context, R.style.MSTextView_TitleNoData), null, 0).apply {
                id = ViewCompat.generateViewId()
            }
            tvDes = AppCompatTextView(ContextThemeWrapper(constraintRoot.context, R.style.MSTextView_Content), null, 0).apply {
                id = ViewCompat.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftToLeft = ConstraintSet.PARENT_ID
                    // tvTitle's id already exists here, so this constraint resolves even though
                    // tvTitle is added to the parent afterwards.
                    topToBottom = tvTitle.id
                    rightToRight = ConstraintSet.PARENT_ID
                    bottomToBottom = ConstraintSet.PARENT_ID
                    constrainedWidth = true
                    topMargin = DimensionValue.buttonPadding
                }
            }
            constraintRoot.addView(tvDes)
            constraintRoot.addView(tvTitle.apply {
                layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftToLeft = ConstraintSet.PARENT_ID
                    topToTop = ConstraintSet.PARENT_ID
                    rightToRight = ConstraintSet.PARENT_ID
                    constrainedWidth = true
                    bottomToTop = tvDes.id
                    // Title and description form a packed vertical chain, centred in the page as
                    // one block with buttonPadding between them.
                    verticalChainStyle = ConstraintSet.CHAIN_PACKED
                }
            })
        }

        override fun bindAny(data: Any?) {
            super.bindAny(data)
            // Only the integer 1 (the admin page) shows the admin-empty title with no description;
            // anything else shows both join-request texts.
            if(data is Int && 1 == data){
                tvTitle.setText(R.string.ms_empty_admin)
                tvDes.visibility = View.GONE
            } else {
                tvTitle.setText(R.string.ms_request_join_group_empty)
                tvDes.visibility = View.VISIBLE
                tvDes.setText(R.string.ms_not_have_request_join_group)
            }
        }
    }

    /**
     * Callbacks shared by pages and rows: clickMenu must be implemented, while the pending action
     * and make-admin default to doing nothing.
     */
    interface ClickListener {
        fun clickMenu(number: PhoneNumber, position: Int, isTabAdmin: Boolean)
        fun clickPendingMemberAction(number: PhoneNumber, position: Int, isAccept: Boolean) {}
        fun clickMakeAsAdmin() {}
    }
}
