/*
 * Drives the bottom of a chat screen: the bottom margin of the message input, the soft keyboard, a
 * draggable media-picker bottom sheet, an emoji and sticker panel, an extended-function panel and
 * a record view. Most opening paths close the other panels and the picker's HIDDEN callback hides
 * it, so normally only one occupies the space. bind must run first because almost every method
 * reads the binding, fragment or context it stores. Each show path moves the input's bottom margin
 * to getValueToSetHeight() through setMarginLayoutInput, which scrolls the message list by the
 * same change so visible messages keep their place. The picker is inflated on first use and fed by
 * MediaFileManager callbacks, and selected files are kept in order in listFileMediaSelected up to
 * NUMBER_IMAGE_MAXIMUM. The flags isShowingKeyboard, isShowingSelectImage and isShowingEmoji, plus
 * oldMarginValue, are the shared state each method reads before acting.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.BaseInputConnection
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeTransform
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.transition.Visibility

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MediaFileManager
import com.jalrolix.mochasdknew.model.Album
import com.jalrolix.mochasdknew.model.EmojiModel
import com.jalrolix.mochasdknew.ui.chat.adapter.AlbumAdapter
import com.jalrolix.mochasdknew.ui.chat.adapter.ImageSelectAdapter
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.ui.chat.viewholder.ImageSelectViewHolder
import com.jalrolix.mochasdknew.util.BottomSheetControlManagerDraggable
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.openStickerPreviewScreen
import com.jalrolix.mochasdknew.util.openStickerStoreScreen
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.CustomGridLayoutManager
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.MyChatEditText

import io.reactivex.disposables.Disposable

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import timber.log.Timber

/**
 * Serves as the click listener for the picker's Cancel, Done, album and bottom send views, and as
 * the sticker listener that the emoji panel calls back into.
 */
class BottomChatViewController : View.OnClickListener, EmotionExtendView.StickerViewListener {

    /**
     * Taken from the fragment in bind; the many context!! uses mean bind must have run before any
     * panel opens.
     */
    internal var context: Context? = null
    private var chatFragment: ChatFragment? = null
    private lateinit var tvChangeAlbum: AppCompatTextView
    private lateinit var tvAlbum: AppCompatTextView
    /**
     * Null until showSelectImage first inflates the sheet, which is why most calls on it go
     * through ?.
     */
    private var bottomSheetBehavior: BottomSheetControlManagerDraggable<FrameLayout>? = null
    private var tvCancelSendImage: AppCompatTextView? = null
    private var tvDoneSendImage: AppCompatTextView? = null
    private lateinit var icArrow: AppCompatImageView
    private var icCloseSelectImage: AppCompatImageView? = null
    internal lateinit var progressLoadingImage: ProgressBar
    internal lateinit var rvImage: RecyclerView
    private var constraintLayoutBottomSheet: ConstraintLayout? = null
    /**
     * Index into listAlbum of the album shown in the grid; selectAlbum changes it and setListAlbum
     * resets it to 0 when given an empty or null list.
     */
    private var currentIndexAlbum = 0
    private var tvEmptyMediaFile: AppCompatTextView? = null
    private var recyclerViewAlbum: RecyclerView? = null
    /**
     * Stays null until an album list arrives; showSelectImage uses null to show the loading
     * spinner instead of the grid.
     */
    internal var listAlbum: ArrayList<Album>? = null
    /**
     * Last bottom margin applied to layoutInputMessage, in pixels; setMarginLayoutInput starts
     * each change from it and returns early when the target equals it.
     */
    private var oldMarginValue = 0
    /**
     * Read once from a dimen in bind; it is the first part of offsetMarginWhenExpand.
     */
    private var marginTopViewTop = 0
    private var fabSend: ExtendedFloatingActionButton? = null

    /**
     * Holds the latest item-click subscription, assigned both when the image adapter and when the
     * album adapter is created; destroyView disposes it.
     */
    private var disposableItemSelect: Disposable? = null
    private var albumAdapter: AlbumAdapter? = null
    private var imageSelectAdapter: ImageSelectAdapter? = null
    private var emotionExtendView: EmotionExtendView? = null
    /**
     * Top margin the image grid reaches when the sheet is fully expanded: marginTopViewTop plus
     * the heights of tvAlbum and tvChangeAlbum, measured 100 ms after the sheet opens. With 40, 60
     * and 50 px it is 150 px.
     */
    private var offsetMarginWhenExpand = 0
    private var isShowingKeyboard = false
    private var isShowingSelectImage = false
    private var isShowingEmoji = false
    /**
     * Copy of the last state the sheet callback reported; the grid scroll listener and onSlide
     * read it, and hideSelectImage sets it to HIDDEN directly.
     */
    private var stateBottomSheet = BottomSheetBehavior.STATE_HIDDEN
    /**
     * Gates animateDownView during onSlide. It is cleared when an already-inflated sheet reopens
     * or hides, and set again on COLLAPSED, so the input does not follow the sheet while it slides
     * in.
     */
    private var isEnableAnimateViewInput = true
    private var frameLayoutRootBottomSheet: FrameLayout? = null
    private var extendFunctionViewController: ExtendFunctionViewController? = null
    private lateinit var chatViewModel: ChatViewModel
    private var btSendImageBottom: AppCompatTextView? = null
    /**
     * Selected media in pick order; each item's indexSelect is its 1-based place in this list.
     */
    internal var listFileMediaSelected: MutableList<FileMedia>? = null
    private lateinit var viewBinding: ViewChatContainer
    private lateinit var conversation: Conversation
    private var keyboardHeight: Int = 0
    private var defaultHeightExtendView: Int = 0
    private var bottomItemDecorPreview: BottomItemDecorPreview? = null
    /**
     * Height the panels open at, refreshed from getValueToSetHeight() when a panel opens; the
     * record view is sized from it.
     */
    private var currentHeightUse = 0
    /**
     * Remaining scroll distance computed in scrollMessageToBottom.
     */
    private var heightOffset: Int = 0
    private var isShowingExtendView = false
    private var viewRecord: ViewRecord? = null
    private var chatFragmentViewController: ChatFragmentViewController? = null
    private var chatAdapterViewController: ChatAdapterViewController? = null
    /**
     * Last mode applied by setSoftNothing or setSoftResize, so restoreSoftInput can reapply it;
     * from Android R on the default is SOFT_INPUT_STATE_VISIBLE, before that
     * SOFT_INPUT_ADJUST_RESIZE.
     */
    private var softInputMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    private var layoutSelectMedia: ConstraintLayout? = null
    /**
     * Last height passed to scrollRecyclerViewMessage; each call scrolls by the difference from
     * it.
     */
    internal var oldHeight = 0
    /**
     * Set by keyboardChange when the keyboard changes while a margin animation runs; the
     * animation's end handler clears it and replays the margin change.
     */
    internal var keyboardRecentChange: Boolean = false
    /**
     * True from the start to the end of an animated margin change; keyboardChange defers instead
     * of starting a second animation.
     */
    internal var isRunningAnimationMargin = false

    /** True while showSelectImage builds and opens the image sheet; the input's text watcher then leaves the send button alone. */
    var isDrawingViewBottomChat = false

    companion object {
        /**
         * Selection cap; handleFileSelect refuses a new pick once 10 files are chosen, but
         * deselecting still works.
         */
        const val NUMBER_IMAGE_MAXIMUM = 10
        const val DURATION_ANIMATION_ALBUM = 300L
        /**
         * Duration of a full-height margin change; setMarginLayoutInput scales it for shorter
         * distances.
         */
        const val DURATION_ANIMATION_INPUT = 200L
    }

    fun getKeyboardHeight(): Int {
        return keyboardHeight
    }

    fun setKeyboardHeight(keyboardHeight: Int) {
        this.keyboardHeight = keyboardHeight
    }

    fun getDefaultHeightExtendView(): Int {
        return defaultHeightExtendView
    }

    fun setDefaultHeightExtendView(defaultHeightExtendView: Int) {
        this.defaultHeightExtendView = defaultHeightExtendView
    }

    fun isShowingSelectImage(): Boolean {
        return isShowingSelectImage
    }

    fun setShowingSelectImage(showingSelectImage: Boolean) {
        isShowingSelectImage = showingSelectImage
    }

    fun isShowingKeyboard(): Boolean {
        return isShowingKeyboard
    }

    fun setShowingKeyboard(showingKeyboard: Boolean) {
        isShowingKeyboard = showingKeyboard
    }

    fun getOldMarginValue(): Int {
        return oldMarginValue
    }

    fun setOldMarginValue(oldMarginValue: Int) {
        this.oldMarginValue = oldMarginValue
    }

    fun getEmotionExtendView(): EmotionExtendView? {
        return emotionExtendView
    }

    fun setEmotionExtendView(emotionExtendView: EmotionExtendView?) {
        this.emotionExtendView = emotionExtendView
    }

    fun isShowingEmoji(): Boolean {
        return isShowingEmoji
    }

    fun setShowingEmoji(showingEmoji: Boolean) {
        isShowingEmoji = showingEmoji
    }

    fun setShowingExtendView(showingExtendView: Boolean) {
        isShowingExtendView = showingExtendView
    }

    /**
     * Computed from four live sources rather than from the field written by setShowingExtendView:
     * the function panel, the picker, the emoji panel and the record view.
     */
    fun isShowingExtendView(): Boolean {
        return extendFunctionViewController?.isShowing() == true
                || isShowingSelectImage
                || isShowingEmoji
                || viewRecord?.visibility == View.VISIBLE
    }

    /**
     * Effectively the larger of keyboard height and default height. Keyboard 0 or 200 with default
     * 250 gives 250; keyboard 300 with default 250 gives 300.
     */
    fun getValueToSetHeight(): Int {
        return if (keyboardHeight == 0 || keyboardHeight < defaultHeightExtendView) defaultHeightExtendView else keyboardHeight
    }

    fun getCurrentHeightUse(): Int {
        return currentHeightUse
    }

    fun setCurrentHeightUse(height: Int) {
        this.currentHeightUse = height
    }

    /**
     * Must be called before any other method. Stores collaborators, converts the default panel
     * height and top margin from dimens, and wires the input's back press to onBackPress.
     */
    fun bind(
        fragment: ChatFragment,
        viewBinding: ViewChatContainer,
        chatViewModel: ChatViewModel,
        chatAdapterViewController: ChatAdapterViewController,
        chatFragmentViewController: ChatFragmentViewController,
        conversation: Conversation
    ) {
        this.chatFragmentViewController = chatFragmentViewController
        this.chatAdapterViewController = chatAdapterViewController
        this.chatFragment = fragment
        this.context = fragment.context
        defaultHeightExtendView = Utils.convertDpToPx(R.dimen.ms_default_height_extend_view_chat, context!!)
        marginTopViewTop = Utils.convertDpToPx(R.dimen.ms_margin_top_bottom_sheet, context!!)
        this.chatViewModel = chatViewModel
        this.viewBinding = viewBinding
        viewBinding.edtInputMessage.onBackPressClick = {
            onBackPress()
        }
        // When the user touches the input while the keyboard is hidden, the keyboard opens first
        // and then panels close with hideAll(false), which keeps the margin that showKeyboard just
        // set. Returning false lets the EditText still handle the touch for focus and cursor.
        viewBinding.edtInputMessage.setOnTouchListener { _, _ ->
            if (!isShowingKeyboard) {
                showKeyboard()
                hideAll(false)
            }
            false
        }

        this.conversation = conversation
    }

    /**
     * Toggles the media picker. When open it hides and hands the space to the keyboard; otherwise
     * it builds or reuses the sheet, sizes it to the keyboard area, and opens it collapsed.
     */
    fun showSelectImage() {
        if (isShowingSelectImage) {
            hideSelectImage()
            showKeyboard()
        } else {
            isDrawingViewBottomChat = true
            // First open: inflate without attaching, look up the views, then add the root to the
            // coordinator so BottomSheetControlManagerDraggable can attach to it.
            if (frameLayoutRootBottomSheet == null) {
                val inflater = LayoutInflater.from(this.context)
                frameLayoutRootBottomSheet = inflater.inflate(R.layout.ms_bottom_sheet_select_image, viewBinding.coordinatorLayout, false) as FrameLayout?
                if (frameLayoutRootBottomSheet != null) {
                    constraintLayoutBottomSheet = frameLayoutRootBottomSheet?.findViewById(R.id.constraintLayout)
                    tvCancelSendImage = frameLayoutRootBottomSheet?.findViewById(R.id.tvCancel)
                    tvDoneSendImage = frameLayoutRootBottomSheet?.findViewById(R.id.tvDone)
                    tvChangeAlbum = frameLayoutRootBottomSheet?.findViewById<View>(R.id.tvChangeAlbum) as AppCompatTextView
                    icArrow = frameLayoutRootBottomSheet?.findViewById<View>(R.id.icArrow) as AppCompatImageView
                    rvImage = frameLayoutRootBottomSheet?.findViewById(R.id.rvImage)!!
                    tvAlbum = frameLayoutRootBottomSheet?.findViewById<View>(R.id.ms_tvAlbum) as AppCompatTextView
                    progressLoadingImage = frameLayoutRootBottomSheet?.findViewById(R.id.progressBar)!!
                    viewBinding.coordinatorLayout.addView(frameLayoutRootBottomSheet)
                    frameLayoutRootBottomSheet?.let {
                        bottomSheetBehavior = BottomSheetControlManagerDraggable.from(it)
                    }
                    bottomSheetBehavior!!.setHideable(true)
                    tvCancelSendImage?.setOnClickListener(this)
                    tvDoneSendImage?.setOnClickListener(this)
                    tvChangeAlbum.setOnClickListener(this)
                    icArrow.setOnClickListener(this)
                    // Glide requests pause while the grid moves and resume when idle. While
                    // collapsed, dragging the sheet is allowed only once the grid cannot scroll
                    // further down.
                    rvImage.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            if (newState != RecyclerView.SCROLL_STATE_IDLE) Glide.with(recyclerView).pauseRequests()
                            else Glide.with(recyclerView).resumeRequests()
                            if (stateBottomSheet == BottomSheetBehavior.STATE_COLLAPSED) {
                                bottomSheetBehavior?.setCanDrag(!recyclerView.canScrollVertically(1))
                            }
                        }

                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            if (stateBottomSheet == BottomSheetBehavior.STATE_COLLAPSED) {
                                bottomSheetBehavior?.setCanDrag(!recyclerView.canScrollVertically(1))
                            }
                        }
                    })
                }
                // Posted so the first media load runs after the grid's layout pass.
                rvImage.post {
                    MediaFileManager.getInstance().loadMediaFile(context!!, false, loadCallback)
                }
            } else {
                // A reused sheet reloads media only when MediaFileManager reports a change since
                // the last load.
                if (MediaFileManager.getInstance().isRecentChange) {
                    rvImage.post {
                        MediaFileManager.getInstance().loadMediaFile(context!!, false, loadCallback)
                    }
                }
                // Stops the input from following the sheet while it slides back in; the COLLAPSED
                // callback turns this back on.
                isEnableAnimateViewInput = false
            }
            // Delayed so the header views have been measured; skipped if the fragment lost its
            // activity meanwhile.
            rvImage.postDelayed({
                if (chatFragment?.activity != null) {
                    offsetMarginWhenExpand = marginTopViewTop + tvAlbum.height + tvChangeAlbum.height
                }
            }, 100)
            // Peek height and grid height both equal getValueToSetHeight(), so the collapsed sheet
            // fills exactly the space the keyboard would take. Reassigning layoutParams makes the
            // grid relayout with the new height.
            currentHeightUse = getValueToSetHeight()
            bottomSheetBehavior?.addBottomSheetCallback(bottomSheetCallback)
            bottomSheetBehavior?.setPeekHeight(getValueToSetHeight(), false)
            rvImage.layoutParams.height = getValueToSetHeight()
            rvImage.layoutParams = rvImage.layoutParams
            // If another panel is already open the margin is already at panel height, so those
            // panels are just hidden; otherwise the margin animates up.
            if (isShowingExtendView()) {
                hideFuncBottom()
                hideEmotionView()
            } else {
                setMarginLayoutInput(getValueToSetHeight(), true)
            }
            bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
            // A fresh adapter is created on every open, and its click stream is routed to
            // handleFileSelect.
            imageSelectAdapter = ImageSelectAdapter()
            disposableItemSelect = imageSelectAdapter?.itemClickObservable?.subscribe { it: FileMedia -> handleFileSelect(it) }
            imageSelectAdapter?.recyclerView = rvImage
            rvImage.layoutManager = CustomGridLayoutManager(rvImage.context, 3, RecyclerView.VERTICAL, false)
            rvImage.adapter = imageSelectAdapter
            // No album list yet, so the spinner is shown about halfway down the grid: for an 800
            // px grid its top margin is 400 px minus 10 dp.
            if (listAlbum == null) {
                val params = progressLoadingImage.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = getValueToSetHeight() / 2 - Utils.dpToPx(10f, rvImage.context)
                progressLoadingImage.layoutParams = params
                progressLoadingImage.visibility = View.VISIBLE
            } else {
                // Posted after layout; the list is checked again inside the runnable, and the
                // current album's media goes to the grid or the empty text is shown.
                viewBinding.recyclerViewMessage.post(
                    Runnable {
                        if (listAlbum.isNullOrEmpty()) {
                            showTextEmptyMediaFile()
                        } else {
                            hideTextEmpty()
                            imageSelectAdapter?.submitList(listAlbum!![currentIndexAlbum].listFileMedia)
                        }
                    }
                )
            }
            // Set before hideKeyboard so that isShowingExtendView() is true there and the margin
            // is not animated back to 0.
            isShowingSelectImage = true
            clearFocus()
            if (isShowingKeyboard) {
                hideKeyboard()
            }
            chatFragmentViewController?.checkAndShowDestructView(true)
            viewBinding.icSelectImage.setColorFilter(ContextCompat.getColor(this.context!!, R.color.ms_colorMain), PorterDuff.Mode.SRC_IN)
            // Loads media again and registers for file changes; the listener is removed in
            // hideSelectImage and destroyView.
            rvImage.post {
                MediaFileManager.getInstance().loadMediaFile(context!!, false, loadCallback)
                MediaFileManager.getInstance().addListener(listenerFileChange)
            }
            isDrawingViewBottomChat = false
        }
    }

    /**
     * Reports whether the message list can still move in the dy direction: up needs offset above
     * 0, down needs more than 50 px left. Range 2000, extent 800 and offset 1160 give a max of
     * 1200, and 1160 < 1150 is false. A list that fits on screen returns false.
     */
    private fun needScrollDown(dy: Int): Boolean {
        val offset: Int = viewBinding.recyclerViewMessage.computeVerticalScrollOffset()
        val range: Int = viewBinding.recyclerViewMessage.computeVerticalScrollRange()
        val maxScrollY: Int = range - viewBinding.recyclerViewMessage.computeVerticalScrollExtent()
        return if (maxScrollY == 0) false else if (dy < 0) offset > 0 else offset < maxScrollY - 50
    }

    /**
     * Moves the input's bottom margin to newMarginValue, animated or at once, and scrolls the
     * message list by the same amount so content stays anchored above the input.
     */
    fun setMarginLayoutInput(newMarginValue: Int, isAnimate: Boolean = false) {
        Timber.d("set margin layout input = $newMarginValue")
        if (oldMarginValue == newMarginValue) return
        val stopScroll = Ref.BooleanRef()
        // When the margin shrinks while the list is already within 50 px of its end, the animation
        // does not add compensating scrolls.
        if (oldMarginValue > newMarginValue) {
            if (!needScrollDown(1)) {
                stopScroll.element = true
            }
        }
        if (isAnimate) {
            isRunningAnimationMargin = true

            // A change equal to the full panel height takes DURATION_ANIMATION_INPUT; other
            // distances scale it. With a 600 px height, 300 px takes 100 ms and 900 px takes 300
            // ms.
            val valueAnimator =
                if (Math.abs(oldMarginValue - newMarginValue) != getValueToSetHeight()) ValueAnimator.ofInt(
                    oldMarginValue,
                    newMarginValue
                )
                    .setDuration(Math.abs(oldMarginValue - newMarginValue) * DURATION_ANIMATION_INPUT / getValueToSetHeight()) else ValueAnimator.ofInt(
                    oldMarginValue,
                    newMarginValue
                )
                    .setDuration(DURATION_ANIMATION_INPUT)
            valueAnimator.interpolator = DecelerateInterpolator()

            // Each frame writes the animated margin and scrolls the list by that frame's change;
            // assigning layoutParams back requests a new layout.
            valueAnimator.addUpdateListener {
                viewBinding.layoutInputMessage?.run {
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    params.setMargins(0, 0, 0, it.animatedValue as Int)
                    layoutParams = layoutParams
                }

                if (!stopScroll.element) scrollRecyclerViewMessage(
                    it.animatedValue as Int
                )
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                // If the keyboard changed during the animation, the margin is replayed at the end:
                // to panel height when the keyboard is up, to 0 when down, unless a panel now
                // holds the space.
                override fun onAnimationEnd(animation: Animator) {
                    isRunningAnimationMargin = false

                    if (keyboardRecentChange && isShowingExtendView()) {
                        scrollWhenHideViewBottom()
                    }
                    if (keyboardRecentChange) {
                        keyboardRecentChange = false
                        if (!isShowingExtendView()) setMarginLayoutInput(if (isShowingKeyboard) getValueToSetHeight() else 0, true)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

            })
            valueAnimator.start()

        } else {
            // The non-animated path always scrolls the list, with no bottom-of-list check.
            viewBinding.layoutInputMessage?.run {
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, newMarginValue)
                layoutParams = layoutParams
                scrollRecyclerViewMessage(newMarginValue)
            }
        }
        // Recorded right away, before an animation finishes, so a following call measures from the
        // target value.
        oldMarginValue = newMarginValue
    }

    /**
     * Closes the picker. Dragging is turned off and the callback removed before setting HIDDEN, so
     * the callback's HIDDEN branch does not call back in. The input margin is left to callers.
     */
    fun hideSelectImage() {
        if (isShowingSelectImage) {
            isEnableAnimateViewInput = false
            bottomSheetBehavior?.run {
                setCanDrag(false)
                removeBottomSheetCallback(bottomSheetCallback)
                state = BottomSheetBehavior.STATE_HIDDEN
            }
            stateBottomSheet = BottomSheetBehavior.STATE_HIDDEN
            isShowingSelectImage = false
            // Clears the selected flags in the shared MediaFileManager and refreshes visible cells
            // before the local list is emptied.
            if (listFileMediaSelected != null && listFileMediaSelected?.size!! > 0) {
                MediaFileManager.getInstance().resetFileSelect(listFileMediaSelected)
                updateSelectChange()
            }
            listFileMediaSelected?.clear()
            viewBinding.icSelectImage.setColorFilter(ContextCompat.getColor(this.context!!, R.color.ms_colorIconNormal), PorterDuff.Mode.SRC_IN)
        }
        // Runs even when the picker is already closed, so the change listener is dropped in every
        // case.
        MediaFileManager.getInstance().removeListener(listenerFileChange)
    }

    /**
     * Replaces the album list. A non-empty list shows the album at currentIndexAlbum, which is
     * kept from before; tvAlbum is set only when the sheet is inflated, so this path needs the
     * sheet to exist. An empty or null list shows the empty text, resets the index and clears the
     * grid.
     */
    fun setListAlbum(listAlbum: ArrayList<Album>?) {
        this.listAlbum = listAlbum
        if (!listAlbum.isNullOrEmpty()) {
            tvAlbum.text = this.listAlbum!![currentIndexAlbum].name
            if (!this.listAlbum.isNullOrEmpty()) {
                hideTextEmpty()
                imageSelectAdapter?.submitList(this.listAlbum!![currentIndexAlbum].listFileMedia)
            } else {
                showTextEmptyMediaFile()
            }
        } else {
            showTextEmptyMediaFile()
            this.listAlbum = listAlbum
            currentIndexAlbum = 0
            imageSelectAdapter?.submitList(null)
        }
    }

    /**
     * Created lazily and kept, so removeListener receives the same instance that addListener
     * registered.
     */
    private val listenerFileChange: MediaFileManager.ListenerChange by lazy {
        FileChangeListener(this)
    }

    internal val loadCallback: MediaFileManager.LoadCallback by lazy {
        LoadCallbackListener(this)
    }

    /**
     * EXPANDED allows dragging so the sheet can be pulled down; COLLAPSED blocks it until the grid
     * reaches its end, re-enables input animation and resets the header; HIDDEN, for example after
     * a swipe away, closes the picker.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            stateBottomSheet = newState
            Timber.i("newState change")
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    bottomSheetBehavior!!.setCanDrag(true)
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    if (!isEnableAnimateViewInput) {
                        Timber.i("set isStartAnimateViewInput = true")
                        isEnableAnimateViewInput = true
                    }
                    bottomSheetBehavior!!.setCanDrag(false)
                    animateTopView(0f)
                }
                BottomSheetBehavior.STATE_HIDDEN -> {
                    isEnableAnimateViewInput = false
                    hideSelectImage()
                }
                else -> {}
            }
        }

        // slideOffset runs from -1 at hidden to 0 at collapsed and up to 1 at expanded. Below
        // collapsed the input margin follows the sheet; above it the header grows, the floating
        // Send button hides, and Done shows if anything is selected.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            Timber.d("slide offset= $slideOffset")
            if (stateBottomSheet != BottomSheetBehavior.STATE_HIDDEN
                && slideOffset <= 0
            ) {
                Timber.i(" isStartAnimateViewInput: $isEnableAnimateViewInput")
                if (isEnableAnimateViewInput) animateDownView(slideOffset)
            }

            if (slideOffset > 0) {
                animateTopView(slideOffset)
                btSendImageBottom?.visibility = View.GONE
                if ((listFileMediaSelected?.size ?: 0) > 0)
                    tvDoneSendImage?.visibility = View.VISIBLE
            } else if ((listFileMediaSelected?.size ?: 0) > 0) {
                if (btSendImageBottom == null) {
                    btSendImageBottom = AppCompatTextView(ContextThemeWrapper(this@BottomChatViewController.context, R.style.MSButtonAppStyle), null, 0)
                    val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(48f, btSendImageBottom!!.context))
                    layoutParams.gravity = Gravity.TOP
                    layoutParams.topMargin = getValueToSetHeight() - layoutParams.height - DimensionValue.paddingPage
                    layoutParams.leftMargin = DimensionValue.paddingPage
                    layoutParams.rightMargin = DimensionValue.paddingPage
                    btSendImageBottom?.layoutParams = layoutParams
                    btSendImageBottom?.id = ViewCompat.generateViewId()
                    btSendImageBottom?.text = btSendImageBottom?.context?.getString(R.string.ms_send)
                    frameLayoutRootBottomSheet?.addView(btSendImageBottom)
                    btSendImageBottom?.setOnClickListener(this@BottomChatViewController)
                } else {
                    btSendImageBottom?.visibility = View.VISIBLE
                }
                bottomItemDecorPreview ?: let {
                    bottomItemDecorPreview = BottomItemDecorPreview(btSendImageBottom!!.layoutParams.height + DimensionValue.paddingPage)
                }
                // Removed before adding so the grid never holds the bottom padding decoration
                // twice.
                rvImage.removeItemDecoration(bottomItemDecorPreview!!)
                rvImage.addItemDecoration(bottomItemDecorPreview!!)
            }
        }
    }

    /**
     * Margin follows the sheet: height plus height times slideOffset, so 600 px at -0.5 gives 300
     * and at -1 gives 0. When it shrinks with the list at its end, only oldHeight moves; otherwise
     * the list scrolls by the change.
     */
    private fun animateDownView(slideOffset: Float) {
        val newMargin = getValueToSetHeight() + (getValueToSetHeight() * slideOffset).toInt()
        if (oldMarginValue == newMargin) return
        viewBinding.layoutInputMessage?.run {
            if (oldMarginValue > newMargin) {
                if (!needScrollDown(1)) {
                    oldHeight = newMargin
                } else scrollRecyclerViewMessage(newMargin)
            } else scrollRecyclerViewMessage(newMargin)
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, newMargin)
            layoutParams = layoutParams
        }
        // Keeps oldMarginValue in step so a later setMarginLayoutInput starts from the dragged
        // position.
        oldMarginValue = newMargin
    }

    /**
     * Lays out the expanded header. The sheet content gets a top margin of status bar height times
     * the offset, and the grid moves down by offsetMarginWhenExpand times the offset.
     */
    private fun animateTopView(slideOffset: Float) {
        chatFragment?.let {
            it.activity?.let {
                constraintLayoutBottomSheet?.let { layout ->
                    val params = layout.layoutParams as FrameLayout.LayoutParams
                    params.topMargin = (PhoneSizeHolder.getHeightStatusBar(it) * slideOffset).toInt()
                    layout.layoutParams = params
                }
            }
        }
        rvImage.post {
            val params = rvImage.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(
                0,
                (offsetMarginWhenExpand * slideOffset).toInt(),
                0,
                0
            )
            // The grid height blends from the collapsed height to the sheet height, minus the top
            // offset. A 600 px collapsed height, 1800 px sheet, offset 0.5 and 200 px offset gives
            // 600 + 600 - 100 = 1100.
            params.height = (getValueToSetHeight() + (constraintLayoutBottomSheet!!.height - getValueToSetHeight()) * slideOffset - (offsetMarginWhenExpand * slideOffset).toInt()).toInt()
            rvImage.layoutParams = params
        }
    }

    /**
     * Dispatches clicks from the picker's views. The bottom Send button has a generated id, so it
     * is matched through btSendImageBottom?.id.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.icCloseSelectImage -> {
                if (recyclerViewAlbum?.visibility == View.VISIBLE) {
                    toggleShowAlbum()
                } else {
                    bottomSheetBehavior?.run {
                        rvImage.scrollToPosition(0)
                        state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
            }
            R.id.tvChangeAlbum, R.id.icArrow -> {
                toggleShowAlbum()
            }
            R.id.tvDone, btSendImageBottom?.id -> {
                sendImage()
            }
            // Cancel resets an expanded header, drops the margin at once without animation, and
            // closes both picker and function panel.
            R.id.tvCancel -> {
                if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) animateTopView(0f)
                setMarginLayoutInput(0)
                hideSelectImage()
                hideFuncBottom()
            }
        }
    }

    /**
     * Sends the current selection. The list is copied first because the reset and clear that
     * follow would empty it.
     */
    fun sendImage() {
        listFileMediaSelected?.let { selected ->
            val tempListFileSelect = selected.toMutableList()
            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) animateTopView(0f)
            // Collapsed: send now and keep the sheet open with the selection cleared. Otherwise
            // the margin drops, the sheet closes, and sending waits 300 ms.
            if (bottomSheetBehavior!!.state == BottomSheetBehavior.STATE_COLLAPSED) {
                chatFragmentViewController?.sendFiles(tempListFileSelect)
                listFileMediaSelected?.let { MediaFileManager.getInstance().resetFileSelect(it) }
                listFileMediaSelected?.clear()
                updateSelectChange()
                btSendImageBottom?.visibility = View.GONE
            } else {
                setMarginLayoutInput(0)
                viewBinding.coordinatorLayout.postDelayed({
                    chatFragmentViewController?.sendFiles(tempListFileSelect)
                }, 300L)
                hideSelectImage()
            }
        }
    }

    /**
     * Shows or hides the album list over the grid, with a slide from the bottom and a 180 degree
     * arrow turn; nothing happens with no albums.
     */
    private fun toggleShowAlbum() {
        if (listAlbum.isNullOrEmpty()) return
        val slideAlbum = Slide()
        slideAlbum.slideEdge = Gravity.BOTTOM
        slideAlbum.duration = DURATION_ANIMATION_ALBUM
        slideAlbum.interpolator = DecelerateInterpolator()
        val rotateArrow: Transition = ChangeTransform()
        rotateArrow.addTarget(icArrow)
        rotateArrow.duration = DURATION_ANIMATION_ALBUM
        rotateArrow.interpolator = DecelerateInterpolator()
        // Built on first use: constrained from the bottom of tvChangeAlbum to the parent's bottom
        // with 0 width and height so it fills that area, and raised by an elevation above the
        // grid.
        if (recyclerViewAlbum == null) {
            recyclerViewAlbum = RecyclerView(context!!).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) id = View.generateViewId()
                layoutManager = CustomLinearLayoutManager(context, RecyclerView.VERTICAL, false)
                val constraintSet = ConstraintSet()
                constraintSet.clone(constraintLayoutBottomSheet)
                setBackgroundResource(R.color.ms_backgroundWindow)
                constraintSet.connect(id, ConstraintSet.TOP, R.id.tvChangeAlbum, ConstraintSet.BOTTOM)
                constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                constraintSet.constrainWidth(id, 0)
                constraintSet.constrainHeight(id, 0)
                constraintSet.setElevation(id, Utils.convertDpToPx(R.dimen.ms_elevation_recyclerView_Album, context).toFloat())
                albumAdapter = AlbumAdapter()
                disposableItemSelect = albumAdapter!!.itemClickObservable.subscribe { position: Int -> selectAlbum(position) }
                constraintLayoutBottomSheet!!.addView(this)
                albumAdapter!!.submitList(listAlbum!!, false)
                adapter = albumAdapter
                slideAlbum.mode = Visibility.MODE_IN
                // The transition starts before the ConstraintSet is applied so it captures both
                // the old and the new layout.
                TransitionManager.beginDelayedTransition(constraintLayoutBottomSheet!!, TransitionSet().addTransition(slideAlbum).addTransition(rotateArrow))
                constraintSet.applyTo(constraintLayoutBottomSheet)
                icArrow.rotation = 180f
                // While the album list is visible the sheet cannot be dragged, so swipes scroll
                // the list instead.
                bottomSheetBehavior?.setCanDrag(false)
            }
        } else {
            if (recyclerViewAlbum?.getVisibility() == View.VISIBLE) {
                slideAlbum.mode = Visibility.MODE_OUT
                TransitionManager.beginDelayedTransition(constraintLayoutBottomSheet!!, TransitionSet().addTransition(slideAlbum).addTransition(rotateArrow))
                recyclerViewAlbum?.visibility = View.GONE
                bottomSheetBehavior?.setCanDrag(true)
                icArrow.rotation = 0f
            } else {
                slideAlbum.mode = Visibility.MODE_IN
                TransitionManager.beginDelayedTransition(constraintLayoutBottomSheet!!, TransitionSet().addTransition(slideAlbum).addTransition(rotateArrow))
                recyclerViewAlbum?.visibility = View.VISIBLE
                bottomSheetBehavior?.setCanDrag(false)
                icArrow.rotation = 180f
            }
        }
    }

    /**
     * Shows the chosen album in the grid and closes the list; the selection is kept across albums.
     */
    private fun selectAlbum(index: Int) {
        currentIndexAlbum = index
        tvAlbum.text = listAlbum!![currentIndexAlbum].name
        imageSelectAdapter?.submitList(listAlbum!![currentIndexAlbum].listFileMedia)
        toggleShowAlbum()
    }

    /**
     * Toggles one file's selection. Files that failed to load are refused with an error toast, and
     * a new pick at the 10-file cap is refused with a toast.
     */
    private fun handleFileSelect(media: FileMedia) {
        if (media.isLoadFailure) {
            context?.let {
                ToastUtils.showToastError(it, it.getString(R.string.ms_cannot_send_file_error))
            }
            return
        }
        if (listFileMediaSelected == null) listFileMediaSelected = ArrayList()
        if (listFileMediaSelected != null && listFileMediaSelected!!.size == NUMBER_IMAGE_MAXIMUM && !media.isSelect) {
            ToastUtils.showToast(
                this.context!!,
                context?.getString(R.string.ms_upload_image_maximum, NUMBER_IMAGE_MAXIMUM) ?: ""
            )
            return
        }
        media.isSelect = !media.isSelect
        listFileMediaSelected?.run {
            if (media.isSelect) {
                add(media)
                media.indexSelect = size
            } else {
                remove(media)
                for (i in 0 until size) {
                    if (get(i).indexSelect > media.indexSelect) {
                        val mediaFile = get(i)
                        mediaFile.indexSelect = mediaFile.indexSelect - 1
                    }
                }
            }
        }
        // The adapter learns whether the cap is reached, so cells can show the limit.
        if (imageSelectAdapter != null) imageSelectAdapter?.isMaxSelect = listFileMediaSelected?.size == NUMBER_IMAGE_MAXIMUM
        updateFloatButton()
        updateSelectChange()
    }

    /**
     * Rebinds every cell only when the selection sits exactly at the cap.
     */
    private fun resetAdapterImage() {
        if (listFileMediaSelected!!.size == NUMBER_IMAGE_MAXIMUM) {
            imageSelectAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Chooses where Send appears. Expanded sheet: Done in the header. Otherwise a floating button
     * at the bottom of the collapsed area plus grid padding so the last row stays above it.
     */
    private fun updateFloatButton() {
        if (listFileMediaSelected == null) return
        if (listFileMediaSelected!!.size > 0) {
            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                tvDoneSendImage?.visibility = View.VISIBLE
                btSendImageBottom?.visibility = View.GONE
            } else {
                if (btSendImageBottom == null) {
                    btSendImageBottom = AppCompatTextView(ContextThemeWrapper(this@BottomChatViewController.context, R.style.MSButtonAppStyle), null, 0)
                    val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(48f, btSendImageBottom!!.context))
                    layoutParams.gravity = Gravity.TOP
                    layoutParams.topMargin = getValueToSetHeight() - layoutParams.height - DimensionValue.paddingPage
                    layoutParams.leftMargin = DimensionValue.paddingPage
                    layoutParams.rightMargin = DimensionValue.paddingPage
                    btSendImageBottom?.layoutParams = layoutParams
                    btSendImageBottom?.id = ViewCompat.generateViewId()
                    btSendImageBottom?.text = btSendImageBottom?.context?.getString(R.string.ms_send)
                    frameLayoutRootBottomSheet?.addView(btSendImageBottom)
                    btSendImageBottom?.setOnClickListener(this@BottomChatViewController)
                } else {
                    btSendImageBottom?.visibility = View.VISIBLE
                }
                bottomItemDecorPreview ?: let {
                    bottomItemDecorPreview = BottomItemDecorPreview(btSendImageBottom!!.layoutParams.height + DimensionValue.paddingPage)
                }
                rvImage.removeItemDecoration(bottomItemDecorPreview!!)
                rvImage.addItemDecoration(bottomItemDecorPreview!!)
            }
        } else {
            bottomItemDecorPreview?.run { rvImage.removeItemDecoration(this) }
            btSendImageBottom?.visibility = View.GONE
            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) tvDoneSendImage?.visibility = View.GONE else
                chatFragmentViewController?.toggleSendButton(false)
        }
    }

    /**
     * Refreshes selection marks on visible cells plus 6 positions on each side. Visible 10 to 25
     * gives 4 to 31, clamped to the item count; with no items the range is empty. Bound holders
     * update in place, others are notified to rebind.
     */
    private fun updateSelectChange() {
        val layoutManager = rvImage.layoutManager as GridLayoutManager
        var start = layoutManager.findFirstVisibleItemPosition()
        var end = layoutManager.findLastVisibleItemPosition()
        start -= 6
        if (start < 0) start = 0
        end += 6
        if (end > imageSelectAdapter!!.itemCount - 1) end = imageSelectAdapter!!.itemCount - 1
        for (i in start..end) {
            val holder = rvImage.findViewHolderForAdapterPosition(i)
            if (holder != null) {
                val imageSelectViewHolder: ImageSelectViewHolder = holder as ImageSelectViewHolder
                imageSelectViewHolder.isSelectedMax = listFileMediaSelected!!.size == NUMBER_IMAGE_MAXIMUM
                imageSelectViewHolder.updateSelectChange()
            } else {
                imageSelectAdapter?.notifyItemChanged(i)
            }
        }
    }

    /**
     * Handles back in order: album list, then picker (expanded collapses and scrolls to top,
     * collapsed closes), then function panel or record view, then emoji panel, then keyboard.
     * Returns true when it handled the press, false to let the caller continue.
     */
    fun onBackPress(): Boolean {
        if (recyclerViewAlbum?.visibility == View.VISIBLE) {
            toggleShowAlbum()
            return true
        }
        if (isShowingSelectImage) {
            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior?.run {
                    rvImage.scrollToPosition(0)
                    state = BottomSheetBehavior.STATE_COLLAPSED
                }
            } else {
                hideSelectImage()
                setMarginLayoutInput(0, true)
            }
            return true
        } else if (extendFunctionViewController?.isShowing() == true
            || viewRecord?.visibility == View.VISIBLE
        ) {
            hideFuncBottom()
            setMarginLayoutInput(0, true)
            return true
        } else if (isShowingEmoji) {
            hideEmotionView(isAnimate = true)
            setMarginLayoutInput(0, true)
            return true
        } else if (isShowingKeyboard) {
            hideKeyboard()
            return true
        }
        return false
    }

    fun isHasImageSelect() = listFileMediaSelected != null && !listFileMediaSelected.isNullOrEmpty()

    /**
     * Skips if bind has not run. The margin drops to 0 only when no panel holds the space, so a
     * panel that replaced the keyboard keeps its height.
     */
    fun hideKeyboard(clearFocus: Boolean = true) {
        if (!::viewBinding.isInitialized)
            return

        // The emoji panel passes false so the input keeps focus and its cursor.
        if (clearFocus) clearFocus()

        isShowingKeyboard = false

        if (!isShowingExtendView()) {
            setMarginLayoutInput(0, true)
        }

        Utils.hideKeyboard(context, viewBinding.edtInputMessage)
        viewBinding.edtInputMessage.isShowingkeyboard = isShowingKeyboard

        chatFragmentViewController?.hideDestructView()
    }

    fun clearFocus() {
        viewBinding.edtInputMessage.clearFocus()
    }

    /**
     * Raises the margin to panel height together with asking for the keyboard, so the input rises
     * with it.
     */
    fun showKeyboard() {
        if (!::viewBinding.isInitialized)
            return

        viewBinding.edtInputMessage.requestFocus()
        isShowingKeyboard = true

        setMarginLayoutInput(getValueToSetHeight(), true)

        Utils.showKeyboard(context, viewBinding.edtInputMessage)

        viewBinding.edtInputMessage.isShowingkeyboard = isShowingKeyboard

        chatFragmentViewController?.checkAndShowDestructView()
    }

    fun setupBeforeShowKeyboard() {
    }

    /**
     * Toggles the function panel. Open panel or visible record view: close it and bring the
     * keyboard back. Otherwise show it at currentHeightUse.
     */
    fun showExtendFunction() {
        currentHeightUse = getValueToSetHeight()
        if (extendFunctionViewController == null) {
            extendFunctionViewController =
                ExtendFunctionViewController(viewBinding, conversation).apply {
                    setClickFuncListener {
                        if (it.funcId == 1) {
                            chatFragment?.onFuncBottom(it.funcId)
                        } else chatFragment?.onFuncBottom(it.funcId)
                    }
                }
        }

        if (extendFunctionViewController!!.isShowing()) {
            hideFuncBottom()
            showKeyboard()
        } else if (viewRecord?.visibility == View.VISIBLE) {
            viewRecord?.visibility = View.GONE
            showKeyboard()
        } else {
            extendFunctionViewController?.show(currentHeightUse, true)
            viewBinding.run {
                icExtendFunction.setColorFilter(ContextCompat.getColor(chatFragment?.context!!, R.color.ms_colorMain), PorterDuff.Mode.SRC_IN)
            }
            // If the picker or emoji panel is open the margin is already at panel height, so those
            // panels are just hidden; otherwise the margin animates up.
            if (!isShowingSelectImage && !(emotionExtendView != null && emotionExtendView?.visibility == View.VISIBLE)) setMarginLayoutInput(
                getValueToSetHeight(),
                true
            ) else {
                hideEmotionView()
                hideSelectImage()
            }

            // Done after the panel is shown so hideKeyboard sees an open panel and keeps the
            // margin.
            if (isShowingKeyboard) {
                hideKeyboard()
            }

            chatFragmentViewController?.hideDestructView()
        }
    }

    /**
     * Syncs layout with isShowingKeyboard. With the keyboard up, panels close but keep the margin;
     * then the margin goes to panel height or 0 unless a panel holds it. During a running
     * animation the change is deferred via keyboardRecentChange.
     */
    fun keyboardChange() {
        if (isShowingKeyboard) {
            hideAll(false)
        }
        viewBinding.edtInputMessage.isShowingkeyboard = isShowingKeyboard
        if (isShowingKeyboard && !isShowingExtendView()) {
            if (!isRunningAnimationMargin) setMarginLayoutInput(getValueToSetHeight(), true) else {
                keyboardRecentChange = true
            }
        } else if (!isShowingExtendView()) {
            if (!isRunningAnimationMargin) setMarginLayoutInput(0, true) else {
                keyboardRecentChange = true
            }
        }
    }

    /**
     * Stores the mode so restoreSoftInput can reapply it later.
     */
    fun setSoftNothing() {
        chatFragment?.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    fun setSoftResize() {
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        chatFragment?.activity?.window?.setSoftInputMode(mode)
        softInputMode = mode
    }

    /**
     * Closes picker, function panel and emoji panel. Pass false when the keyboard is taking over
     * the space and the margin must stay.
     */
    fun hideAll(isResetValue: Boolean = true) {
        hideSelectImage()
        hideFuncBottom()
        hideEmotionView(isAnimate = true)
        if (isResetValue) setMarginLayoutInput(0, true)
    }

    /**
     * Shows the record view at currentHeightUse, anchored to the bottom of the coordinator. Its
     * callback sends the recorded file's path and duration through the fragment.
     */
    fun showViewRecord() {
        if (viewRecord == null) {
            viewRecord = ViewRecord(viewBinding.coordinatorLayout.context) {
                chatFragment?.sendAudioRecord(it.path, it.duration)
            }
            viewRecord?.let {
                it.id = ViewCompat.generateViewId()
                it.layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, currentHeightUse).apply {
                    gravity = Gravity.BOTTOM
                }
                viewBinding.coordinatorLayout.addView(it)
            }
        }

        // Re-sized when currentHeightUse changed since the view was made.
        if (viewRecord!!.layoutParams.height != currentHeightUse) viewRecord!!.run {
            val params = layoutParams
            params.height = currentHeightUse
            layoutParams = params
        }

        // Only the function panel is hidden; the record view counts in isShowingExtendView(), so
        // the margin stays.
        viewRecord?.visibility = View.VISIBLE
        extendFunctionViewController?.hide()
    }

    /**
     * Drops the sheet root reference, disposes the click subscription, clears selected flags in
     * the shared MediaFileManager, and unregisters the change listener.
     */
    fun destroyView() {
        frameLayoutRootBottomSheet = null
        disposableItemSelect?.dispose()
        disposableItemSelect = null
        listFileMediaSelected?.let { MediaFileManager.getInstance().resetFileSelect(it) }
        MediaFileManager.getInstance().removeListener(listenerFileChange)
    }

    fun showSelectImageNew() {
        if (layoutSelectMedia == null) {
            val inflater = LayoutInflater.from(this.context)
            layoutSelectMedia = inflater.inflate(R.layout.ms_layout_select_media_message, viewBinding.coordinatorLayout, false) as ConstraintLayout
        }
    }

    /**
     * Created once and centered over the grid with four constraints to rvImage; a 2 dp elevation
     * draws it above the grid.
     */
    private fun showTextEmptyMediaFile() {
        if (tvEmptyMediaFile == null) {
            tvEmptyMediaFile = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Content)).apply {
                id = ViewCompat.generateViewId()
                val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.leftToLeft = rvImage.id
                layoutParams.topToTop = rvImage.id
                layoutParams.rightToRight = rvImage.id
                layoutParams.bottomToBottom = rvImage.id
                layoutParams.constrainedWidth = true
                this.layoutParams = layoutParams
                ViewCompat.setElevation(this, Utils.dpToPx(2f, context).toFloat())
                constraintLayoutBottomSheet?.addView(this)
                setText(R.string.ms_empty_image_and_video)
            }
        } else {
            tvEmptyMediaFile?.visibility = View.VISIBLE
        }
    }

    private fun hideTextEmpty() {
        tvEmptyMediaFile?.visibility = View.GONE
    }

    fun onDestroy() {
        chatFragment = null
        extendFunctionViewController?.onDestroy()
    }

    /**
     * Closes the function panel and record view and resets the icon tint; the margin is left to
     * callers. It returns early if the coordinator gives no context.
     */
    private fun hideFuncBottom() {
        val context = viewBinding.coordinatorLayout?.context ?: return
        extendFunctionViewController?.hide()
        viewBinding.run {
            icExtendFunction.setColorFilter(ContextCompat.getColor(context, R.color.ms_colorIconNormal), PorterDuff.Mode.SRC_IN)
        }
        viewRecord?.visibility = View.GONE
    }

    /**
     * Toggles the emoji panel. When open it closes and the keyboard returns. Otherwise it is
     * created at bottom with panel height, or reused, and starts shifted down by its own height.
     */
    fun showEmojitionView() {
        if (emotionExtendView?.visibility == View.VISIBLE) {
            showKeyboard()
            hideEmotionView(isAnimate = true)
            return
        } else {
            isShowingEmoji = true
            if (emotionExtendView == null) {
                emotionExtendView = EmotionExtendView(context!!).apply {
                    val layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getValueToSetHeight()).apply {
                        gravity = Gravity.BOTTOM
                    }
                    this.layoutParams = layoutParams
                    extendViewStickerListener = this@BottomChatViewController
                    viewBinding.coordinatorLayout.addView(this)
                    translationY = this.layoutParams.height.toFloat()
                }
                // Only on first creation the fragment is told the sticker view is starting.
                chatFragment?.startShowStickerView()
            } else {
                emotionExtendView?.run {
                    visibility = View.VISIBLE
                    layoutParams.height = getValueToSetHeight()
                    layoutParams = layoutParams
                    translationY = layoutParams.height.toFloat()
                }
            }

            // It slides up only when no margin was in use; if the keyboard or a panel already
            // filled the space it appears at once.
            if (oldMarginValue == 0)
                emotionExtendView?.apply {
                    post {
                        animate().translationY(0f)
                            .setDuration(DURATION_ANIMATION_INPUT)
                            .setInterpolator(DecelerateInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationEnd(animator: Animator) {
                                    translationY = 0f
                                }

                                override fun onAnimationCancel(animator: Animator) {
                                }

                                override fun onAnimationRepeat(animator: Animator) {
                                }

                                override fun onAnimationStart(animator: Animator) {
                                }
                            }).start()
                    }
                }
            else
                emotionExtendView?.translationY = 0f

            currentHeightUse = getValueToSetHeight()

            // With the picker or function panel open the margin is already at panel height, so
            // they are just closed.
            if (!isShowingSelectImage && !(extendFunctionViewController?.isShowing() == true)) setMarginLayoutInput(
                getValueToSetHeight(),
                true
            ) else {
                hideSelectImage()
                hideFuncBottom()
            }

            // The keyboard hides with focus kept, or focus is requested, so the input keeps a
            // cursor for emoji to land in.
            if (isShowingKeyboard) {
                hideKeyboard(false)
            } else
                viewBinding.edtInputMessage.requestFocus()
            viewBinding.run {
                icEmoji.setColorFilter(ContextCompat.getColor(this@BottomChatViewController.context!!, R.color.ms_colorMain), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    fun scrollWhenHideViewBottom() {

    }

    /**
     * No-op unless the emoji panel is shown. Animated hiding slides it down by its height; the
     * direct path moves it off-screen and sets it GONE.
     */
    private fun hideEmotionView(isAnimate: Boolean = false) {
        if (isShowingEmoji) {
            scrollWhenHideViewBottom()

            isShowingEmoji = false

            if (isAnimate) {
                emotionExtendView?.run {
                    animate().translationY(layoutParams.height.toFloat()).setDuration(DURATION_ANIMATION_INPUT)
                        .setInterpolator(DecelerateInterpolator())
                        .setListener(HideEmotionViewAnimatorListener(this@run)).start()
                }
            } else {
                emotionExtendView?.run {
                    translationY = layoutParams.height.toFloat()
                    visibility = View.GONE
                }
            }

            viewBinding.run {
                icEmoji.setColorFilter(ContextCompat.getColor(this@BottomChatViewController.context!!, R.color.ms_colorIconNormal), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Scrolls the message list by the change from oldHeight: going from 0 to 600 scrolls by 600 so
     * content moves up with the input. Posted to run after the margin's layout pass.
     */
    private fun scrollRecyclerViewMessage(newHeight: Int) {
        Timber.d("scrollRecyclerViewMessage new height= $newHeight")
        Timber.d("scrollRecyclerViewMessage oldHeight = $oldHeight")
        val scrollHeight = newHeight - oldHeight
        oldHeight = newHeight
        Timber.d("scrollRecyclerViewMessage = $scrollHeight")
        viewBinding.recyclerViewMessage.post {
            viewBinding.recyclerViewMessage.scrollBy(0, scrollHeight)
        }
    }

    /**
     * Measures the distance left to the end as range minus extent minus offset and smooth-scrolls
     * it over 150 ms at constant speed.
     */
    fun scrollMessageToBottom() {
        viewBinding.recyclerViewMessage.post {
            heightOffset = viewBinding.recyclerViewMessage.computeVerticalScrollRange() -
                    viewBinding.recyclerViewMessage.computeVerticalScrollExtent() -
                    viewBinding.recyclerViewMessage.computeVerticalScrollOffset()
            if (isShowingExtendView() || isShowingKeyboard) {
                viewBinding.recyclerViewMessage.smoothScrollBy(
                    0,
                    heightOffset,
                    LinearInterpolator(),
                    150
                )
            } else
                viewBinding.recyclerViewMessage.smoothScrollBy(
                    0,
                    heightOffset,
                    LinearInterpolator(),
                    150
                )
        }

    }

    fun restoreSoftInput() {
        chatFragment?.activity?.window?.setSoftInputMode(softInputMode)
    }

    /**
     * Does nothing until the emoji panel has been created.
     */
    fun bindListStickerCollection(listSC: List<Any>?) {
        emotionExtendView?.bindData(listSC)
    }

    /**
     * Appends the emoji's content to the end of the text, not at the cursor; a null model adds
     * nothing.
     */
    override fun emojiClick(model: EmojiModel?) {
        viewBinding.edtInputMessage.editableText.append(model?.content ?: "")
    }

    /**
     * Sends a DEL key down and up through a BaseInputConnection, so the editor deletes as a
     * hardware backspace would.
     */
    override fun deleteEmojiClick() {
        val editText = viewBinding.layoutInputMessage.findViewById<MyChatEditText>(R.id.edtInputMessage)
        val inputConnection = BaseInputConnection(editText, true)
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Sends the sticker through the view model and adds it to the panel's recent list.
     */
    override fun clickSticker(sticker: Sticker, position: Int, viewHolder: BaseViewHolder<*>) {
        chatViewModel.sendStickerMessage(sticker)
        emotionExtendView?.addStickerToRecent(sticker)
    }

    override fun openPreviewCollection(sticker: StickerCollection, position: Int, viewHolder: BaseViewHolder<*>) {
        chatFragment?.activity?.openStickerPreviewScreen(sticker)
    }

    override fun downloadStickerCollection(sticker: StickerCollection, position: Int, viewHolder: BaseViewHolder<*>) {
        chatFragment?.activity.openStickerPreviewScreen(sticker)
    }

    override fun openStoreSticker() {
        chatFragment?.activity?.openStickerStoreScreen()
    }

    /**
     * Runs the interface's default behavior, then has the view model record the collection as
     * recent.
     */
    override fun setRecentCollection(sticker: StickerCollection) {
        super<EmotionExtendView.StickerViewListener>.setRecentCollection(sticker)
        chatViewModel.setNewRecentCollection(sticker)
    }

    fun progressStickCollectionDownloading(scDownloading: StickerCollection) {
        emotionExtendView?.progressDownloadStickerCollection(scDownloading)
    }

    fun stickerDownloadStateChange(collection: StickerCollection) {
        emotionExtendView?.stateDownloadStickerChange(collection)
    }
}
