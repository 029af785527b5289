/*
 * Hosts the sticker store as two ViewPager tabs. Both tabs are StickerStoreFragment instances,
 * told apart by an "ms_key_type" argument: 0 for the all tab and 1 for the my-sticker tab.
 * initView builds the pager adapter on the child fragment manager, links the TabLayout to it, and
 * refreshes a store tab's list whenever its page is selected. insetsView moves the toolbar down by
 * the top inset and pads the root by the bottom inset.
 */
package com.jalrolix.mochasdknew.ui.sticker

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.adapter.PagerAdapter
import com.jalrolix.mochasdknew.util.Utils

class HomeStickerFragment : BaseFragmentFullScreen() {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_home_sticker
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Returns early once isSetInset is true. Otherwise the back icon and the title each get a top
     * margin of dpToPx(16) plus topInset. For example, a topInset of 24 gives dpToPx(16) + 24.
     */
    override fun insetsView(view: View, topInset: Int, bottomInset: Int) {
        if (isSetInset) return

        icBackToolbar?.apply {
            layoutParams?.let {
                // The cast throws a ClassCastException if these views are not direct children of a
                // ConstraintLayout.
                val lp = it as ConstraintLayout.LayoutParams
                lp.topMargin = Utils.dpToPx(16F, requireContext()) + topInset
                // The changed params are assigned back through setLayoutParams, which requests a
                // new layout so the new margin takes effect.
                setLayoutParams(lp)
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.apply {
            layoutParams?.let {
                val lp = it as ConstraintLayout.LayoutParams
                lp.topMargin = topInset + Utils.dpToPx(16F, requireContext())
                setLayoutParams(lp)
            }
        }

        // Only the bottom padding is set, so the top inset is handled through the toolbar margins
        // rather than the root padding.
        view.setPadding(0, 0, 0, bottomInset)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
            }

            // The adapter is asked for the fragment at the current item. When that fragment is a
            // StickerStoreFragment, its list is reloaded each time its tab becomes visible.
            override fun onPageSelected(position: Int) {
                val fragment = viewPager.adapter!!
                        .instantiateItem(viewPager, viewPager.currentItem) as Fragment?
                if (fragment is StickerStoreFragment) {
                    fragment.refreshList()
                }
            }
        })
        activity?.apply {
            // childFragmentManager here belongs to this fragment, not to the activity, so the tab
            // fragments are children of this screen.
            val adapter = PagerAdapter(childFragmentManager)
            val storeArg = Bundle()
            // Adding order sets tab order: position 0 is the all tab with type 0, and position 1
            // is the my-sticker tab with type 1.
            storeArg.putInt("ms_key_type", 0)
            adapter.addFragment(StickerStoreFragment.newInstance(storeArg), getString(R.string.ms_all))
            val mySticker = Bundle()
            mySticker.putInt("ms_key_type", 1)
            adapter.addFragment(StickerStoreFragment.newInstance(mySticker), getString(R.string.ms_tab_my_sticker))
            viewPager.setAdapter(adapter)
            // setupWithViewPager builds one tab per adapter page and uses the page titles passed
            // to addFragment.
            tabLayout.setupWithViewPager(viewPager)
        }
    }

    companion object {
        /**
         * Arguments are attached only when a bundle is given; with the default null, arguments
         * stay null.
         */
        fun newInstance(argument: Bundle? = null): HomeStickerFragment {
            val homeStickerFragment = HomeStickerFragment()
            argument?.run { homeStickerFragment.arguments = argument }
            return homeStickerFragment
        }
    }

}
