/*
 * Builds a sticker and emoji panel in code: a horizontal ViewPager2 of collection pages, with an
 * index strip laid over its top that holds collection icons, a store button and a new-collection
 * badge. bindData gives the same item list to both the page adapter and the index adapter, so a
 * page position and an index position name the same collection. currentSelection holds that shared
 * position. Paging, index taps and the page adapter's callback all update currentSelection and
 * repaint the highlighted icon, either through changeIndicator or by setting backgrounds directly.
 * The delegate callbacks for downloads, deletions and recent stickers edit both adapters' lists in
 * place and send matching notify calls. They do nothing before bindData has created the page
 * adapter.
 */
package com.jalrolix.mochasdknew.ui.chat.bottom_sticker

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.EmojiModel
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.adapter.StickerViewPageAdapter
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.PreviewStickerCollectionViewHolder
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.StickerCollectionPageViewHolder
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.util.getToPx
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

import timber.log.Timber

/**
 * Implements EmotionExtendViewDelegate so a controller can show, hide, fill and update the panel,
 * and handles taps on its own store button.
 */
class EmotionExtendView : FrameLayout, EmotionExtendViewDelegate, View.OnClickListener {

    /**
     * Receives sticker, store and download events. Set it before bindData, which passes it to the
     * page adapter. It is also read by a store button tap and when addStickerToRecent creates a
     * recent collection; as a lateinit property it throws if read before it is set.
     */
    lateinit var extendViewStickerListener: StickerViewListener

    /**
     * Height of the index strip: 38dp converted to pixels once, on first use. The strip is laid
     * out at this height, and the page adapter is given the same value.
     */
    private val heightViewIndex by lazy {
        Utils.dpToPx(38f, context)
    }

    /**
     * Row that holds the index RecyclerView, then the store button, then the new-collection badge,
     * added in that order by initView and bindData.
     */
    internal lateinit var rootViewIndex: LinearLayout

    private lateinit var rvIndex: RecyclerView

    private var rvContent: RecyclerView? = null

    internal var tvNewSticker: AppCompatTextView? = null

    /**
     * Position of the selected collection, shared by the pager and the index strip because both
     * adapters hold the same list. Index view holders compare their adapterPosition with it to
     * decide whether to draw the highlight.
     */
    internal var currentSelection = 0

    private lateinit var viewPager2: ViewPager2

    /**
     * Adapter for the index icons. It is created once, on the first bindData, and after that only
     * its list is replaced.
     */
    private var indexCollectionAdapter: BaseAdapter<Any, BaseViewHolder<Any>>? = null

    private var pageAdapter: StickerViewPageAdapter? = null

    private var icMore: AppCompatImageView? = null

    /**
     * Only this constructor builds the child views through initView; the two attribute-set
     * constructors only log.
     */
    constructor(context: Context) : super(context) {
        Timber.d("constructor(context: Context)")

        initView()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        Timber.d(" constructor(context: Context, attrs: AttributeSet)")
    }

    constructor(
        context: Context, attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(
        context, attributeSet,
        defStyleAttr
    ) {
        Timber.d(
            " constructor(\n" +
                "        context: Context,\n" +
                "        attrs: AttributeSet,\n" +
                "        defStyleAttr: Int\n" +
                "    )"
        )
    }

    /**
     * Adds the pager first and the index strip second. In this FrameLayout the strip sits at the
     * top-start with its fixed height, so it is drawn over the top of the full-size pager.
     */
    private fun initView() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.ms_colorWhite))

        viewPager2 = ViewPager2(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Each page change moves the highlight. The old position is saved before
            // currentSelection changes so that changeIndicator can clear it.
            registerOnPageChangeCallback(
                object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        val oldPosition = currentSelection
                        currentSelection = position
                        changeIndicator(oldPosition)
                    }

                }
            )

            (get(0) as RecyclerView).itemAnimator = DefaultItemAnimator().apply {
                // Turning off change animations makes notifyItemChanged rebind a page in place
                // without a cross-fade. The cast relies on the pager's first child being its
                // internal RecyclerView.
                addDuration = 100L
                changeDuration = 0L
                removeDuration = 150L
                moveDuration = 100L
                supportsChangeAnimations = false
            }
            this@EmotionExtendView.addView(this)
        }

        rootViewIndex = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                heightViewIndex
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.ms_backgroundItem))
            setPadding(
                0,
                Utils.dpToPx(3f, context),
                0,
                Utils.dpToPx(3f, context)
            )
        }

        rvIndex = RecyclerView(context).apply {
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 100L
                changeDuration = 0L
                removeDuration = 150L
                moveDuration = 100L
                supportsChangeAnimations = false
            }
            // Zero width with weight 1 lets the icon list take whatever width the store button and
            // badge leave in the row.
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT).also {
                it.weight = 1f
            }
            layoutManager = CustomLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            setHasFixedSize(false)
            rootViewIndex.addView(this)
        }

        addView(rootViewIndex)
    }

    /**
     * Clears the highlight at oldPosition and sets it at currentSelection. A visible holder is
     * repainted directly. An off-screen one gets notifyItemChanged, so its next bind draws the
     * highlight from currentSelection. This needs pageAdapter to be set, since it reads its
     * itemCount.
     */
    private fun changeIndicator(oldPosition: Int) {
        rvIndex.findViewHolderForAdapterPosition(oldPosition)?.itemView?.setBackgroundResource(0)
            ?: indexCollectionAdapter?.notifyItemChanged(oldPosition)

        // With 10 pages, selection 1 scrolls the strip to 0, selection 5 to 5, and selection 8 or
        // 9 to 9. Selections near either end therefore scroll the strip fully to that end.
        val scrollTargetPosition =
            if (currentSelection > 2) {
                if (currentSelection >= pageAdapter!!.itemCount - 2) {
                    pageAdapter!!.itemCount - 1
                } else {
                    currentSelection
                }
            } else {
                0
            }

        rvIndex.findViewHolderForAdapterPosition(currentSelection)?.itemView?.setBackgroundResource(
            R.drawable.ms_bg_enable_index_sticker_collection
        )
            ?: indexCollectionAdapter?.notifyItemChanged(
                currentSelection
            )

        rvIndex.smoothScrollToPosition(scrollTargetPosition)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Changes the height only when it differs. Assigning layoutParams back to itself makes the
     * view request a new layout at the new height.
     */
    override fun show(height: Int) {
        if (height != layoutParams.height) {
            layoutParams.height = height
            layoutParams = layoutParams
        }
        visibility = View.VISIBLE
    }

    /**
     * On the first call this creates the index adapter, the store button and the page adapter.
     * Later calls only resubmit the list and recount new collections. A null items counts as zero
     * new collections.
     */
    override fun bindData(items: List<Any>?) {
        if (indexCollectionAdapter == null) {
            indexCollectionAdapter = object : BaseAdapter<Any, BaseViewHolder<Any>>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): BaseViewHolder<Any> {
                    val imageSize = AndroidUtils.convertDpToPx(
                        R.dimen.ms_size_index_ic_sticker_collection,
                        context
                    )
                    val imageView = AppCompatImageView(context)
                    // The 4dp gap serves as both the horizontal margin and the inner padding of
                    // each icon.
                    val padding = 4.getToPx()
                    imageView.layoutParams =
                        RecyclerView.LayoutParams(imageSize, imageSize).also {
                            it.leftMargin = padding
                            it.rightMargin = padding
                        }
                    imageView.setPadding(padding, padding, padding, padding)

                    imageView.addRipple()

                    val viewHolder: BaseViewHolder<Any> = object : BaseViewHolder<Any>(imageView) {
                        override fun bindAny(any: Any?) {
                            super.bindAny(any)
                            (itemView as AppCompatImageView).let {
                                // The highlight is drawn from currentSelection on every bind,
                                // which is how the notifyItemChanged fallback in changeIndicator
                                // takes effect.
                                if (adapterPosition == currentSelection) {
                                    itemView.setBackgroundResource(R.drawable.ms_bg_enable_index_sticker_collection)
                                } else {
                                    itemView.background = null
                                }
                            }

                            // A StickerCollection shows the default icon, the recent icon or its
                            // online icon, checked in that order. A MutableList item shows the
                            // emoji icon. Any other type loads no image.
                            when (any) {
                                is StickerCollection -> {
                                    when {
                                        any.defaultCollection == 1 -> {
                                            Glide.with(imageView)
                                                .load(R.drawable.ms_ic_default_sticker_collection)
                                                .override(imageSize - 5.getToPx())
                                                .into(imageView)
                                        }
                                        // id -2 marks the recent stickers collection
                                        any.id == -2L -> {
                                            Glide.with(imageView)
                                                .load(R.drawable.ms_ic_histoty_sticker_collection)
                                                .override(imageSize - 5.getToPx())
                                                .into(imageView)
                                        }

                                        else -> {
                                            // A null icon URL is passed on as an empty string.
                                            ImageShowManager.loadImageOnline(
                                                itemView as ImageView,
                                                any.getFullUrlIcon(context) ?: "",
                                                imageSize,
                                                imageSize
                                            )
                                        }
                                    }

                                }
                                is MutableList<*> -> {
                                    Glide.with(imageView)
                                        .load(R.drawable.ms_ic_emoji_collection)
                                        .override(imageSize)
                                        .into(imageView)
                                }
                            }
                        }

                    }

                    // Reads adapterPosition at tap time rather than at creation, so the tap
                    // follows the holder's current position after moves and inserts.
                    imageView.setOnClickListener {
                        gotoPosition(viewHolder.adapterPosition)
                    }

                    return viewHolder
                }

                override fun onBindViewHolder(holder: BaseViewHolder<Any>, position: Int) {
                    super.onBindViewHolder(holder, position)
                    holder.bindAny(this.items!![position])
                }
            }
            rvIndex.adapter = indexCollectionAdapter
        }

        // Both adapters receive the same items, so their positions line up with each other and
        // with currentSelection.
        indexCollectionAdapter?.submitList(items)

        // The store button is created once and added after the icon list, so it sits at the right
        // end of the strip. Its taps reach onClick.
        if (icMore == null) {
            icMore = AppCompatImageView(context).apply {
                id = ViewCompat.generateViewId()
                val size = AndroidUtils.convertDpToPx(
                    R.dimen.ms_size_index_ic_sticker_collection,
                    context
                )

                layoutParams = LinearLayout.LayoutParams(size, size).also {
                    it.gravity = Gravity.CENTER_VERTICAL
                    it.rightMargin = DimensionValue.buttonPadding
                }

                val padding = Utils.dpToPx(7f, context)
                setPadding(
                    padding,
                    padding,
                    padding,
                    padding
                )

                setImageResource(R.drawable.ms_ic_menu_add)
                setColorFilter(ContextCompat.getColor(context, R.color.ms_colorIconNormal),
                    PorterDuff.Mode.SRC_IN)

                addRipple()

                setOnClickListener(this@EmotionExtendView)

                rootViewIndex.addView(this)
            }
        }

        // Counted on every bindData call and used only by the lambda, which runs right after it is
        // built.
        val numCollectionNew = getNumNewSticker(items)
        // Badge with the number of new collections next to the store button
        val updateNewStickerCount = {
            if (numCollectionNew > 0) {
                // The badge is built and added to the strip only while tvNewSticker is null. Its
                // text caps at 9+: 3 new collections show +3, and 12 show 9+.
                tvNewSticker ?: AppCompatTextView(
                    ContextThemeWrapper(context, R.style.MSTextView)
                ).apply {
                    id = ViewCompat.generateViewId()

                    layoutParams = LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    ).also {
                        it.rightMargin = DimensionValue.buttonPadding
                        // The negative 10dp left margin pulls the badge back toward the store
                        // button just before it in the row.
                        it.leftMargin = -Utils.dpToPx(10f, DimensionValue.context!!)

                    }
                    setPadding(
                        Utils.dpToPx(2f, context),
                        Utils.dpToPx(2f, context),
                        Utils.dpToPx(2f, context),
                        Utils.dpToPx(2f, context)
                    )
                    setTextColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                    setBackgroundResource(R.drawable.ms_bg_tv_new_sticker)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)

                    gravity = Gravity.CENTER

                    rootViewIndex.addView(this)
                    text = if (numCollectionNew >= 10) {
                        "9+"
                    } else {
                        "+$numCollectionNew"
                    }
                    // Stored so that later calls find the existing badge instead of adding
                    // another.
                    tvNewSticker = this
                }
            } else {
                // With no new collections, an existing badge is hidden, not removed from the row.
                tvNewSticker?.visibility = View.GONE
            }
        }
        updateNewStickerCount()

        if (pageAdapter == null) {
            // The page adapter also gets the strip height and the listener. Its callback with type
            // 1 recomputes the selection from listCollectionPageViewHolder.currentIndex.
            pageAdapter = StickerViewPageAdapter(
                heightViewIndex,
                extendViewStickerListener
            ) { _, position, type ->
                if (type == 1) {
                    val oldIndex = currentSelection
                    // Example: currentIndex 2 with 5 pages gives position 6. With no holder,
                    // currentIndex falls back to 0, giving the page count minus 1, which is the
                    // last page.
                    currentSelection =
                        (pageAdapter?.listCollectionPageViewHolder?.currentIndex
                            ?: 0) + (pageAdapter?.itemCount ?: 1) - 1
                    // Only visible index holders are repainted here. Off-screen ones pick up the
                    // change from currentSelection when they are next bound.
                    rvIndex.findViewHolderForAdapterPosition(oldIndex)?.itemView?.background = null
                    rvIndex.smoothScrollToPosition(currentSelection)
                    rvIndex.findViewHolderForAdapterPosition(currentSelection)?.itemView?.setBackgroundResource(
                        R.drawable.ms_bg_enable_index_sticker_collection
                    )
                }
            }
            viewPager2.adapter = pageAdapter
        }
        pageAdapter?.submitList(items)
    }

    /**
     * Counts the StickerCollection entries flagged isNewCollection. A null list gives 0.
     */
    private fun getNumNewSticker(items: List<Any>?): Int {
        var num = 0
        if (items != null) {
            for (item in items) {
                if (item is StickerCollection && item.isNewCollection) {
                    num++
                }
            }
        }
        return num
    }

    /**
     * Index taps come here. Moving the pager may fire the page callback, which already runs
     * changeIndicator. Setting currentSelection and calling changeIndicator again with the saved
     * old position repeats the same repaint, so the highlight is correct whether or not the
     * callback fired.
     */
    private fun gotoPosition(position: Int) {
        val oldIndex = currentSelection
        viewPager2.currentItem = position
        currentSelection = position
        changeIndicator(oldIndex)
    }

    /**
     * Scans the page list for the collection with the same id. An unattached match is notified and
     * the scan goes on. The first attached match ends the scan, and only if it is a
     * PreviewStickerCollectionViewHolder is its download text rebound in place.
     */
    override fun progressDownloadStickerCollection(stickerCollection: StickerCollection) {
        if (pageAdapter == null || pageAdapter!!.items == null) {
            return
        }
        var i = 0
        val size = pageAdapter!!.items!!.size
        while (i < size) {
            val obj = pageAdapter!!.items!![i]
            if (obj is StickerCollection && obj.id == stickerCollection.id) {
                // viewPager2[0] is the pager's internal RecyclerView, which is how this code
                // reaches the page holder directly.
                val viewHolder = (viewPager2[0] as RecyclerView).findViewHolderForAdapterPosition(
                    i
                )
                if (viewHolder == null) {
                    pageAdapter?.notifyItemChanged(i)
                } else {
                    if (viewHolder is PreviewStickerCollectionViewHolder) {
                        viewHolder.bindTextDownload()
                    }
                    return
                }
            }
            i++
        }
    }

    /**
     * Finds the deleted collection by id in the page list. A non-sticky one (sticky 0) is removed
     * from both lists. A sticky one stays, and is moved back to the first later position that
     * holds a not-downloaded collection with a smaller id. Both cases return at once. If neither
     * fires, the last page is refreshed, and so is a leading recent collection when
     * isHasStickyStart is true.
     */
    override fun stickerCollectionDeleted(
        stickerCollection: StickerCollection,
        isHasStickyStart: Boolean
    ) {
        if (pageAdapter == null || pageAdapter!!.itemCount < 1) {
            return
        }
        var i = 0
        val size = pageAdapter!!.items!!.size
        while (i < size) {
            val obj = pageAdapter!!.items!![i]
            if (obj is StickerCollection) {
                if (obj.id == stickerCollection.id) {
                    if (stickerCollection.sticky == 0) {
                        pageAdapter?.run {
                            items?.removeAt(i)
                        }
                        pageAdapter?.notifyItemRemoved(i)
                        // When the removed page was the selected one, currentSelection now points
                        // at the collection that slid into its place, and that collection gets the
                        // highlight.
                        if (currentSelection == i) {
                            rvIndex.smoothScrollToPosition(currentSelection)
                            rvIndex.findViewHolderForAdapterPosition(currentSelection)?.itemView?.setBackgroundResource(
                                R.drawable.ms_bg_enable_index_sticker_collection
                            )
                                ?: indexCollectionAdapter?.notifyItemChanged(
                                    currentSelection
                                )
                        }
                        indexCollectionAdapter?.notifyItemRemoved(
                            i
                        )
                        indexCollectionAdapter?.run {
                            items?.removeAt(i)
                        }
                        return
                    } else {
                        // The sticky collection's own page is refreshed even when no later slot is
                        // found for it.
                        pageAdapter?.notifyItemChanged(i)
                        var j = i + 1
                        // Scans from i+1 for the first undownloaded collection with a smaller id.
                        // It assumes every page after i is a StickerCollection, since the cast
                        // throws otherwise.
                        while (true) {
                            if (j >= pageAdapter!!.itemCount) {
                                break
                            } else if ((pageAdapter!!.items!![j] as StickerCollection).downloaded < 1 && (pageAdapter!!.items!![j] as StickerCollection).id < stickerCollection.id) {
                                // Example: deleted sticky id 7 at i=2, pages 3 and 4 downloaded,
                                // page 5 undownloaded with id 4. Then j is 5, notifyItemMoved(2,
                                // 5) is sent, and the collection is taken out at 2 and reinserted
                                // at 5 in both lists.
                                pageAdapter?.notifyItemMoved(i, j)
                                pageAdapter?.items?.removeAt(i)
                                pageAdapter?.items?.add(j, stickerCollection)
                                indexCollectionAdapter?.notifyItemMoved(
                                    i,
                                    j
                                )
                                indexCollectionAdapter?.items?.removeAt(i)
                                indexCollectionAdapter?.items?.add(j, stickerCollection)
                                return
                            } else {
                                j++
                            }
                        }
                    }
                }
            }
            i++
        }
        // Reached only when no removal or move returned early.
        pageAdapter?.notifyItemChanged(pageAdapter!!.itemCount - 1)
        if (isHasStickyStart) {
            // With isHasStickyStart, an empty recent collection at position 0 is dropped from the
            // page list, and a non-empty one is just refreshed.
            val firstItem: Any? = pageAdapter?.items?.get(0)
            if (firstItem != null && firstItem is StickerCollection) {
                val collection = firstItem
                if (collection.id == -2L) {
                    if (collection.stickers == null || collection.stickers!!.isEmpty()) {
                        pageAdapter?.run {
                            items?.removeAt(0)
                        }
                        pageAdapter?.notifyItemRemoved(0)
                    } else {
                        pageAdapter?.notifyItemChanged(0)
                    }
                }
            }
        }
    }

    /**
     * Keeps the recent collection (id -2) at page 0, ordered newest first with no repeated ids.
     * Nothing changes when the sticker is already first.
     */
    override fun addStickerToRecent(sticker: Sticker) {
        if (pageAdapter == null || pageAdapter!!.items == null) {
            return
        }
        val firstItem: Any? = pageAdapter?.items?.get(0)
        if (firstItem != null) {
            if (firstItem is StickerCollection && firstItem.id == -2L) {
                if (firstItem.stickers == null) {
                    firstItem.stickers = ArrayList()
                    firstItem.stickers?.add(sticker)
                    pageAdapter?.notifyItemChanged(0)
                } else if (firstItem.stickers!!.isEmpty()) {
                    firstItem.stickers?.add(sticker)
                    pageAdapter?.notifyItemChanged(0)
                } else if (firstItem.stickers!![0].id != sticker.id) {
                    // Example: recent [A, B, C] plus C removes C at 2 and inserts it at 0, giving
                    // [C, A, B], reported as a move from 2 to 0. Adding D finds no match, so [D,
                    // A, B, C] is reported as an insert at 0.
                    var indexRemoved = -1
                    var i = 0
                    val size = firstItem.stickers!!.size
                    while (true) {
                        if (i >= size) {
                            break
                        } else if (firstItem.stickers!![i].id == sticker.id) {
                            firstItem.stickers?.removeAt(i)
                            indexRemoved = i
                            break
                        } else {
                            i++
                        }
                    }
                    firstItem.stickers?.add(
                        0,
                        sticker
                    )
                    // If page 0 is on screen, its holder updates its own sticker grid with the
                    // move or insert; the cast requires that holder to be a
                    // StickerCollectionPageViewHolder. Otherwise the whole page is rebound later.
                    val viewHolder = (viewPager2[0] as RecyclerView).findViewHolderForAdapterPosition(
                        0
                    )
                    if (viewHolder != null) {
                        val stickerCollectionPageViewHolder =
                            viewHolder as StickerCollectionPageViewHolder
                        // indexRemoved cannot be 0 here, because the first sticker's id differs
                        // from this one. So a value above zero means an existing entry was moved.
                        if (indexRemoved > 0) {
                            stickerCollectionPageViewHolder.notifyItemMove(indexRemoved, 0)
                        } else {
                            stickerCollectionPageViewHolder.notifyItemInsert(0)
                        }
                    } else {
                        pageAdapter?.notifyItemChanged(0)
                    }
                }
            } else {
                // With no recent collection at page 0, one holding just this sticker is created,
                // handed to the listener, and inserted at 0 in both adapters.
                val recentCollection = StickerCollection()
                recentCollection.id = -2L
                recentCollection.stickers = ArrayList()
                recentCollection.stickers?.add(sticker)
                extendViewStickerListener.setRecentCollection(recentCollection)
                pageAdapter?.items?.add(0, recentCollection)
                pageAdapter?.notifyItemInserted(0)
                indexCollectionAdapter?.items?.add(0, recentCollection)
                indexCollectionAdapter?.notifyItemInserted(0)
            }
        }
    }

    /**
     * Acts only on collections whose downloaded value is above 0. A default collection only has
     * its page refreshed. A sticky one already in the list moves forward to the first non-default
     * collection from position 1. Any other is inserted there as a new page, and the pager jumps
     * to it.
     */
    override fun stateDownloadStickerChange(stickerCollection: StickerCollection) {
        if (pageAdapter == null || pageAdapter!!.items == null || stickerCollection.downloaded <= 0) {
            return
        }
        if (stickerCollection.defaultCollection == 1) {
            var i = 0
            val size = pageAdapter!!.items!!.size
            while (true) {
                if (i >= size) {
                    break
                } else if (pageAdapter!!.items!![i] is StickerCollection && (pageAdapter!!.items!![i] as StickerCollection).id == stickerCollection.id) {
                    pageAdapter?.notifyItemChanged(i)
                    break
                } else {
                    i++
                }
            }
        } else {
            var i = 0
            val size = pageAdapter!!.items!!.size
            while (true) {
                if (i >= size) {
                    break
                } else if (stickerCollection.sticky > 0) {
                    if (pageAdapter!!.items!![i] is StickerCollection && (pageAdapter!!.items!![i] as StickerCollection).id == stickerCollection.id) {
                        // Recorded before the move so that the pager can follow the collection to
                        // its new slot.
                        val isCurrentPage = currentSelection == i
                        pageAdapter?.notifyItemChanged(i)
                        // Example: pages [P0, D, C1, C2, S], with D a default collection and S
                        // sticky at 4. j stops at 2, giving [P0, D, S, C1, C2]. If S was being
                        // shown, the pager jumps to 2 without animation.
                        var j = 1
                        while (true) {
                            if (j > i) {
                                break
                            } else if (pageAdapter!!.items!![j] is StickerCollection && (pageAdapter!!.items!![j] as StickerCollection).defaultCollection == 0) {
                                pageAdapter?.notifyItemMoved(i, j)
                                pageAdapter?.items?.removeAt(i)
                                pageAdapter?.items?.add(j, stickerCollection)
                                indexCollectionAdapter?.notifyItemMoved(
                                    i,
                                    j
                                )
                                indexCollectionAdapter?.items?.removeAt(i)
                                indexCollectionAdapter?.items?.add(j, stickerCollection)
                                if (isCurrentPage) {
                                    viewPager2.setCurrentItem(
                                        j,
                                        false
                                    )
                                }
                                return
                            } else {
                                j++
                            }
                        }
                    }
                    i++
                } else {
                    // Non-sticky path: the scan ignores i and inserts the downloaded collection
                    // before the first non-default collection from position 1. Example: with a
                    // default collection at 1 and an ordinary one at 2, j is 2, and a selection of
                    // 3 becomes 4.
                    var j = 1
                    val pageCount = pageAdapter!!.itemCount
                    while (true) {
                        if (j >= pageCount) {
                            break
                        } else if (pageAdapter!!.items!![j] is StickerCollection && (pageAdapter!!.items!![j] as StickerCollection).defaultCollection == 0) {
                            // The insert shifts every page at or after j right by one.
                            // Incrementing keeps currentSelection on the same page before the
                            // pager jumps to the new one.
                            if (currentSelection >= j) {
                                currentSelection++
                            }
                            pageAdapter?.items?.add(j, stickerCollection)
                            pageAdapter?.notifyItemInserted(j)
                            indexCollectionAdapter?.items?.add(j, stickerCollection)
                            indexCollectionAdapter?.notifyItemInserted(j)
                            viewPager2.setCurrentItem(j, false)
                            return
                        } else {
                            j++
                        }
                    }
                    i++
                }
            }
            // Reached only when no move or insert returned early; refreshes the last page.
            pageAdapter?.notifyItemChanged(pageAdapter!!.itemCount - 1)
        }
    }

    /**
     * Only hides the panel. Adapters and selection are kept, so a later show displays the same
     * pages.
     */
    override fun hideView() {
        visibility = View.GONE
    }

    /**
     * Only icMore is registered with this listener here, and the id check limits the store call to
     * it.
     */
    override fun onClick(v: View?) {
        if (v?.id == icMore?.id) {
            extendViewStickerListener.openStoreSticker()
        }
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * handles. This view calls openStoreSticker and setRecentCollection itself and passes the
     * listener to the page adapter.
     */
    interface StickerViewListener {
        fun openPreviewCollection(stickerCollection: StickerCollection, position: Int, vh: BaseViewHolder<*>) {
        }

        fun clickSticker(
            sticker: Sticker,
            clickType: Int,
            vh: BaseViewHolder<*>
        ) {
        }

        fun emojiClick(emojiModel: EmojiModel?) {}

        fun downloadStickerCollection(
            stickerCollection: StickerCollection,
            resultDownloadType: Int,
            vh: BaseViewHolder<*>
        ) {
        }

        fun setRecentCollection(stickerCollection: StickerCollection) {}

        fun openStoreSticker() {}

        fun deleteEmojiClick() {

        }
    }
}
