/*
 * Shows a conversation's shared media full-screen as three swipeable tabs: pictures, links and
 * files. onCreate reads a thread id and conversation key from the arguments, and initView packs
 * them into one bundle for each child fragment. insetsView moves the toolbar icon and title below
 * the top inset and pads the root by the bottom inset, doing nothing once isSetInset is true.
 */
package com.jalrolix.mochasdknew.ui.warehouse

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.adapter.PagerAdapter
import com.jalrolix.mochasdknew.ui.warehouse.file.FileWarehouseFragment
import com.jalrolix.mochasdknew.ui.warehouse.link.LinkWarehouseFragment
import com.jalrolix.mochasdknew.ui.warehouse.photos.PhotosFragment

class WarehouseMediaFragment : BaseFragmentFullScreen() {


    /**
     * Stays -1 when no arguments are given, which makes initView skip the tabs. If a bundle lacks
     * this key, getInt gives 0, which still builds them.
     */
    var threadId: Int? = -1
    var conversationKey = ""

    companion object {
        fun newInstance(bundle: Bundle? = null): WarehouseMediaFragment {
            val fragment = WarehouseMediaFragment()
            // Without a bundle the fragment has no arguments, so onCreate keeps the defaults.
            if(bundle!= null){
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_warehouse_media
    }

    override fun insetsView(rootView: View, top: Int, bottom: Int) {
        if(isSetInset){
            return
        }

        // Both toolbar views get a top margin of the top inset plus 16dp, so they sit below the
        // status bar.
        val icBackToolbarTmp = icBackToolbar
        icBackToolbarTmp?.layoutParams?.let {
            (it as ConstraintLayout.LayoutParams).topMargin =
                top + com.jalrolix.mochasdknew.util.Utils.dpToPx(16f, requireContext())
            icBackToolbar?.layoutParams = it
        }

        val tvTitleToolbarTmp = view!!.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)
        tvTitleToolbarTmp?.layoutParams?.let {
            (it as ConstraintLayout.LayoutParams).topMargin =
                top + com.jalrolix.mochasdknew.util.Utils.dpToPx(16f, requireContext())
            tvTitleToolbarTmp.layoutParams = it
        }
        // Only the bottom inset becomes padding; the top inset is handled through the margins
        // above.
        rootView.setPadding(0,0,0,bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            threadId = it.getInt("ms_key_type")
            conversationKey = it.getString("ms_key_data", "")
        }
    }
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.view_pager)
        // A null id counts as 0 and passes, while a negative id such as -1 leaves the pager with
        // no adapter.
        if( (threadId ?: 0) >= 0){
            val args = Bundle()
            // The three child fragments below all receive this same bundle.
            args.putInt("ms_key_type", threadId!!)
            args.putString("ms_key_data", conversationKey)
            activity?.let {
                val adapter = PagerAdapter(childFragmentManager)
                adapter.addFragment(
                    PhotosFragment.newInstance(args),
                    getString(R.string.ms_title_picture)
                )
                adapter.addFragment(
                    LinkWarehouseFragment.newInstance(args),
                    getString(R.string.ms_title_link)
                )
                adapter.addFragment(
                    FileWarehouseFragment.newInstance(args),
                    getString(R.string.ms_title_file)
                )
                viewPager.adapter = adapter
                // A limit of 2 across three pages keeps every page loaded. For example, from page
                // 0, pages 1 and 2 stay alive.
                viewPager.offscreenPageLimit = 2
                viewPager.currentItem = 0
                // Builds one tab per adapter page and keeps tab selection and paging in sync.
                tabLayout.setupWithViewPager(viewPager)
            }
        }

    }
}
