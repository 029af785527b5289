/*
 * A bottom-sheet dialog that shows the reactions on one Message. In onCreate it gets a
 * ReactionDetailViewModel from the hosting MainChatActivity's factory and observes its list of
 * PageReactionData; onCreateView inflates the views and asks the model to load data for the
 * message. Each list the model emits goes to both a ViewPager2 of pages and a horizontal indicator
 * strip, so indicator positions match page positions. Selecting a page or tapping an indicator
 * keeps the two in step and moves the highlight. The message must be assigned before the view is
 * created.
 */
package com.jalrolix.mochasdknew.ui.reaction_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrolix.core.AppExecutors
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReactionDetailBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
        /**
         * The arguments bundle is left empty, so the caller must set message on the returned
         * instance itself.
         */
        fun newInstance() = ReactionDetailBottomSheet().apply {
            arguments = Bundle().apply {

            }
        }

        /**
         * Integer division truncates, so 999 gives "999", 1000 gives "1k", 1500 gives "1k+" and
         * 2000 gives "2k".
         */
        fun getShowCountReaction(count: Int): String {
            return if (count < 1000) count.toString() else "${count / 1000}k${if (count % 1000 == 0) "" else "+"}"
        }
    }

    /**
     * onCreateView passes this to the model, and the all-reactions indicator reads its
     * countReaction.
     */
    lateinit var message: Message

    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val emojiLoaderManger by lazy {
        EmojiLoaderManger.getInstance(requireContext())
    }

    /**
     * Runs on the main thread and is cancelled in dismiss.
     */
    private val dialogScope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main)
    }

    private var reactionDetailViewModel: ReactionDetailViewModel? = null

    private lateinit var viewPager2: ViewPager2
    private lateinit var tvReaction: AppCompatTextView
    private lateinit var rvIndex: RecyclerView

    private var pageAdapter: ReactionPageAdapter? = null
    private var indicatorAdapter: IndicatorAdapter? = null

    /**
     * The page selected before the current one, kept so its indicator can be rebound and lose its
     * highlight.
     */
    private var oldPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSBottomSheetTransparentDialogTheme)
        // The message lives only in memory, so a sheet restored without it closes itself.
        if (!::message.isInitialized) dismissAllowingStateLoss()
        reactionDetailViewModel = ViewModelProvider(
                this, (requireActivity() as MainChatActivity).viewModelFactory
        )[ReactionDetailViewModel::class.java]

        // The observer is tied to the fragment's lifecycle, so values arrive only once it has
        // started, which is after onCreateView has set viewPager2 and rvIndex. The adapters are
        // made on the first value and reused after that.
        reactionDetailViewModel?.reactionDataLiveData?.observe(this, {
            if (pageAdapter == null) {
                pageAdapter = ReactionPageAdapter()
                viewPager2.adapter = pageAdapter
            }
            pageAdapter?.submitList(it)

            if (indicatorAdapter == null) {
                indicatorAdapter = IndicatorAdapter()
                rvIndex.adapter = indicatorAdapter
            }
            indicatorAdapter?.submitList(it)

            // The people count is the first page's row count, or 0 for an empty list.
            tvReaction.text = getString(R.string.ms_people_reaction, it.firstOrNull()?.list?.size ?: 0)
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ms_dialog_reaction_message_detail, container, false)
        viewPager2 = view.findViewById(R.id.viewPager2)
        tvReaction = view.findViewById(R.id.tvReaction)
        rvIndex = view.findViewById(R.id.rvIndicator)

        viewPager2.orientation =  ViewPager2.ORIENTATION_HORIZONTAL

        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Rebinding both items makes bindObject compare each position with currentItem again.
            // For example, moving from page 0 to page 2 highlights item 2 and clears item 0.
            override fun onPageSelected(position: Int) {
                rvIndex.smoothScrollToPosition(position)
                indicatorAdapter?.notifyItemChanged(position)
                indicatorAdapter?.notifyItemChanged(oldPosition)
                oldPosition = position
            }
        })

        rvIndex.layoutManager =
                CustomLinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvIndex.setHasFixedSize(true)

        view.findViewById<View>(R.id.icClose)?.setOnClickListener(this)

        // This runs each time the view is created, and the results come back through the observer
        // set up in onCreate.
        reactionDetailViewModel?.loadData(message)

        return view
    }

    /**
     * The scope is cancelled only when the sheet closes through this method, as the close button
     * does.
     */
    override fun dismiss() {
        super.dismiss()
        dialogScope.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadData() {
        dialogScope.launch(AppExecutors.getInstance().dispatcher) {
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.icClose -> {
                dismiss()
            }
        }
    }

    inner class IndicatorAdapter :
            BaseAdapter<PageReactionData, IndicatorAdapter.IndicatorViewHolder>() {
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): IndicatorViewHolder {
            val viewHolder =
                    IndicatorViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.ms_item_indicator_reaction, parent, false)
                    )
            // Changing currentItem fires onPageSelected, which moves the indicator highlight.
            viewHolder.itemView.setOnClickListener {
                viewPager2.currentItem = viewHolder.adapterPosition
            }
            return viewHolder
        }

        inner class IndicatorViewHolder(itemView: View) :
                BaseViewHolder<PageReactionData>(itemView) {

            private val tvCount = itemView.findViewById<AppCompatTextView>(R.id.tvCount)
            private val icReaction = itemView.findViewById<AppCompatImageView>(R.id.icReaction)

            override fun bindObject(`object`: PageReactionData) {
                super.bindObject(`object`)
                val item = this.data
                if (item != null) {
                    // The highlight marks the indicator whose position equals the page now shown.
                    if (adapterPosition == viewPager2.currentItem) {
                        itemView.setBackgroundResource(R.drawable.ms_bg_selected_list_reaction)
                    } else {
                        itemView.setBackgroundResource(R.color.ms_colorWhite)
                    }
                    // react == -1 is the "all reactions" page
                    if (item.react == -1) {
                        icReaction.visibility = View.GONE
                        // The all-reactions page shows the message's own reaction total rather
                        // than a page count.
                        tvCount.text =
                            context?.getString(R.string.ms_count_all_reaction, message.countReaction)
                    } else {
                        icReaction.visibility = View.VISIBLE
                        // Other pages show their compact total, for example 1500 as "1k+", with
                        // the emoji for that react value.
                        tvCount.text = getShowCountReaction(item.totalReact)
                        emojiLoaderManger.showReaction(icReaction, item.react)
                    }
                }
            }

        }
    }
}
