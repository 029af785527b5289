/*
 * Shows a conversation's image and video messages as full-screen, swipeable pages. onCreate
 * resolves the conversation from the message held in MochaSDKManager, or from the saved key after
 * recreation, and shows that message alone. loadData then builds the full media list on a
 * background dispatcher and posts it into the ViewPager2 adapter with insert notifications around
 * the current page. Page changes reset any playing video and update the "n/total" text and the
 * indicator strip. One ExoPLayerHolder and PlayerView are created on first play and attached to
 * the current video holder once the player is ready, while a main-looper Handler refreshes the
 * time bar and position text. Saving checks storage permissions below API 33, then either
 * downloads the file (reported back through downloadCompleted) or copies the local file into
 * public Movies or Pictures.
 */
package com.jalrolix.mochasdknew.ui.media_preview

import android.animation.Animator
import android.animation.LayoutTransition
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.transition.TransitionInflater
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.github.chrisbanes.photo.OnSlideListener
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.download.DownloadListener
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageFileDownloadHandler
import com.jalrolix.core.model.DownloadRequest
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.FileIOHelper
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.animation.DepthPageTransformer
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.player.ExoPLayerHolder
import com.jalrolix.mochasdknew.player.PlayerState
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isNotAlive
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogIntroRequestPermission
import com.jalrolix.mochasdknew.util.showDialogOpenSettingRequestPermission
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts as its own adapter's listener (page taps, play icon, postponed enter), as the
 * slide-to-dismiss listener, as the player listener and as the download listener, so all these
 * callbacks land on the shared fields below.
 */
class ImagePreviewActivity : BaseChatActivity(),
        View.OnClickListener, ImagePreviewPageAdapter.ItemInteractiveListener,
        OnSlideListener, Player.Listener, DownloadListener {

    /**
     * Index into listMediaMessage of the page on screen; initView sets it to 0 for the single
     * clicked message and loadData shifts it once the full list is known.
     */
    internal var currentIndex = RecyclerView.NO_POSITION
    /**
     * Page the preview opened on; onBackPressed and the exit shared-element callback compare it
     * with currentIndex to decide whether the return transition runs.
     */
    private var startIndex = RecyclerView.NO_POSITION

    private lateinit var tvName: AppCompatTextView

    private lateinit var tvIndex: AppCompatTextView

    private lateinit var icLeft: View
    private lateinit var icRight: View

    /**
     * Hidden while a download started from saveMedia is running and shown again in
     * downloadCompleted.
     */
    internal lateinit var icDownload: View

    /**
     * Its translationY doubles as the "controls shown" flag: 0 means shown, anything else means
     * slid away by animateTopView.
     */
    private lateinit var viewTop: View

    private lateinit var viewBottom: View

    private lateinit var icBack: View
    internal lateinit var viewPager: ViewPager2
    private lateinit var recyclerViewIndicator: RecyclerView

    /**
     * Holds only the clicked message until loadData replaces it with the full media list; every
     * method that indexes it needs it initialized and the index in range.
     */
    internal lateinit var listMediaMessage: ArrayList<Message>

    private var adapter: ImagePreviewPageAdapter? = null
    private var indicatorAdapter: IndicatorPreviewAdapter? = null

    private lateinit var conversation: Conversation

    /**
     * True while animateTopView runs, so onClick(position) ignores taps until the bar settles.
     */
    private var isRunningAnimation: Boolean = false
    /**
     * Read from the "ms_key_type" extra; equal to FROM_WAREHOUSE it selects the newest-first
     * ordering in loadData and the image-only DAO query.
     */
    private var fromTab = 0

    /**
     * The only state written to the saved bundle; after recreation everything else is rebuilt from
     * it.
     */
    private var conversationKey: String? = null

    private lateinit var viewRoot: CoordinatorLayout

    private val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(applicationContext)
    }

    /**
     * Set on both onCreate paths; loadData and its DAO calls dereference it with !!.
     */
    private var mochaSDKDB: MochaSDKDB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpFlagFullScreen()
        // Gives the navigation bar a transparent color from resources on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(
                this,
                R.color.ms_color_bg_view_transparent
            )
        }
        // Only on first creation is the enter transition postponed; startPostponedEnter resumes it
        // when the adapter reports its first page is ready.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition()
            prepareShareElementTransaction()
        }
        intent?.let {
            fromTab = it.getIntExtra("ms_key_type", 0)
        }
        // A transparent window background leaves viewRoot's color, which onSlide fades, as the
        // only backdrop behind the pages.
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.ms_colorTransparent))
        if (savedInstanceState == null) {
            mochaSDKDB = MochaSDKDB.getInstance(applicationContext)
            // The clicked message comes through the MochaSDKManager singleton rather than the
            // intent; onDestroy clears it. Without it, conversationKey!! below throws.
            val message = MochaSDKManager.getInstance().messageClick
            conversationKey = message?.conversationKey
            conversation = conversationHandler.findOrCreateConversationByKey(conversationKey!!)
            // Only read on first creation; after recreation it keeps its default of false.
            isStartPlayVideo = intent.getBooleanExtra("play_video", false)
        } else {
            conversationKey = savedInstanceState.getString("conversation_key")
            if (conversationKey != null) {
                // onCreate waits on this latch on the main thread, so the database lookup blocks
                // the UI thread until conversation is assigned; the check below relies on that
                // finished assignment.
                val countDownLatch = CountDownLatch(1)
                InstanceSDK.getSDKCoroutineScope().launch(AppExecutors.getInstance().dispatcher) {
                    mochaSDKDB = MochaSDKDB.getInstance(applicationContext)
                    val conversationHandler = ConversationHandler.getInstance(applicationContext)
                    val conversation = conversationHandler.findConversationByKey(conversationKey!!)
                    if (conversation != null) {
                        // Both the key and the conversation field are taken from the stored row
                        // when one exists.
                        conversationKey = conversation.conversationKey
                        this@ImagePreviewActivity.conversation = conversation
                    }
                    countDownLatch.countDown()
                }
                countDownLatch.await()
            }
            // A missing key, or a restored key with no stored conversation, ends the activity
            // here.
            if (conversationKey == null || !::conversation.isInitialized) {
                // Nothing is inflated on this path, so no view field is touched after finish.
                finish()
                return
            }
        }

        // Views are inflated and bound only after conversation is known, since bindData reads it
        // directly.
        setContentView(R.layout.ms_activity_media_conversation)
        initView()
        bindData()
        // Posted so the full list loads after the pager is attached and the single clicked page is
        // laid out; loadData later looks that page's holder up by position.
        viewPager.post {
            loadData()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the listener only logs status bar visibility and returns the
            // insets unchanged.
            viewRoot.setOnApplyWindowInsetsListener { v, insets ->
                Logger.e("isSHow statusBar  " + insets.isVisible(WindowInsets.Type.statusBars()))

                insets
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // switchState toggles play and pause; here it runs only when a video with a URL is
        // actually playing.
        exoPLayerHolder?.let { exoPlayer ->
            if (exoPlayer.isPlaying) {
                if (exoPlayer.currentUrl != null) {
                    exoPlayer.switchState()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Mirrors onPause: a loaded video that is not playing is toggled back on when the activity
        // resumes.
        exoPLayerHolder?.let { exoPlayer ->
            if (!exoPlayer.isPlaying) {
                if (exoPlayer.currentUrl != null) {
                    exoPlayer.switchState()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every requested permission must be granted; an empty result array, as for a cancelled
        // request, counts as refused.
        val checkGrant = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // 1011 is the request code passed by checkPermissionForSave, so only that request can lead
        // to a save here.
        if (requestCode == 1011 && checkGrant) {
            saveMedia()
        }
    }

    private fun bindData() {
        // type 0 is a single chat, otherwise a group
        if (conversation.type == 0) {
            // For a single chat the name comes from the contact's showName; a null phone number
            // leaves the title empty.
            val phoneNumberGlobal = conversation.getPhoneNumber(applicationContext)
            tvName.text = phoneNumberGlobal?.showName
        } else {
            tvName.text = conversation.groupName
        }
    }


    private fun loadData() {
        // Runs on the AppExecutors background dispatcher; all view updates are posted back through
        // viewPager.post further down.
        activityScope.launch((AppExecutors.getInstance().dispatcher)) {
            val listItems = ArrayList<Message>()
            var currentPosition = currentIndex
            var startPosition = startIndex
            // The conversation is looked up again by key, and its messages list is dereferenced
            // with !!, so a key with no stored conversation throws here.
            val conversation = conversationHandler
                    .findConversationByKey(conversationKey!!)

            val listAllMessage: List<Message> = conversation!!.messages
            val message = MochaSDKManager.getInstance().messageClick
            if (message != null) {
                if (fromTab == FROM_WAREHOUSE) {
                    var countAdd = 0
                    var isFindCurrentID = false
                    // Walking from the last message to the first and appending, listItems ends in
                    // reverse order of messages; countAdd counts media met after the clicked one.
                    // Example: walk order A, B, C (clicked), D, E gives countAdd 2 and position 5
                    // - 1 - 2 = 2, which is C.
                    for (i in listAllMessage.indices.reversed()) {
                        // message types 2 and 4 are image and video
                        if (listAllMessage[i].messageType == Message.IMAGE
                                || listAllMessage[i].messageType == Message.SHARE_VIDEO
                        ) {
                            listItems.add(listAllMessage[i])
                            if (isFindCurrentID) {
                                countAdd++
                            } else {
                                // Matching is by packetId; a null clicked packetId is compared as
                                // "", and if nothing matches countAdd stays 0, so the last item is
                                // selected.
                                if (listAllMessage[i].packetId == MochaSDKManager.getInstance().messageClick?.packetId
                                                ?: "") {
                                    isFindCurrentID = true
                                }
                            }
                        }
                    }
                    // Start and current position are the same value, since the preview opens on
                    // the clicked page.
                    currentPosition = listItems.size - 1 - countAdd
                    startPosition = listItems.size - 1 - countAdd
                } else {
                    var isFindCurrentID = false
                    // Inserting each match at the front keeps messages' own order; every media
                    // item met after the clicked one shifts the position right. Example: media P,
                    // Q, R (clicked), S, walked as S, R, Q, P, gives 0 + 2 = 2, which is R. The
                    // base 0 comes from initView.
                    for (i in listAllMessage.indices.reversed()) {
                        if (listAllMessage[i].messageType == Message.IMAGE
                                || listAllMessage[i].messageType == Message.SHARE_VIDEO
                        ) {
                            listItems.add(0, listAllMessage[i])
                            if (isFindCurrentID) {
                                currentPosition++
                                startPosition++
                            } else {
                                if (listAllMessage[i].packetId == MochaSDKManager.getInstance().messageClick?.packetId
                                                ?: "") {
                                    isFindCurrentID = true
                                }
                            }
                        }
                    }
                    // With no packetId match, the last media item is selected.
                    if (!isFindCurrentID) {
                        currentPosition = listItems.size - 1
                        startPosition = listItems.size - 1
                    }
                }
            } else {
                // Without a clicked message, both positions become -1 before the DAO results shift
                // them.
                startPosition = -1
                currentPosition = -1
            }
            // The DAO is called with the conversation id and the number of items already
            // collected. Whatever it returns is put in front, so both positions move right by its
            // size; for example, 3 extra rows turn position 2 into 5.
            val listMsg = if (fromTab == FROM_WAREHOUSE) {
                mochaSDKDB!!.messageDao().getImageMessageDesc(this@ImagePreviewActivity.conversation.id, listItems.size)
            } else {
                mochaSDKDB!!.messageDao().getAllMediaMessage(this@ImagePreviewActivity.conversation.id, listItems.size)
            }
            listMsg?.let {
                listItems.addAll(0, it)
                currentPosition += it.size
                startPosition += it.size
            }
            // Back on the main thread, the list swap and the adapter notifications happen
            // together.
            viewPager.post {
                this@ImagePreviewActivity.listMediaMessage = listItems

                adapter?.items = listItems
                // The adapter already shows one item, the clicked message. Notifying inserts
                // before and after it keeps that page's holder. Example: 5 items with
                // currentPosition 2 means 2 inserted at 0 and 2 at 3, since 2 + 1 + 2 = 5.
                if (listMediaMessage.size > 1) {
                    if (currentPosition > 0) {
                        adapter?.notifyItemRangeInserted(0, currentPosition)
                    }
                    if (currentPosition < listMediaMessage.size - 1) {
                        adapter?.notifyItemRangeInserted(
                                currentPosition + 1,
                                listMediaMessage.size - currentPosition - 1
                        )
                    }

                }
                // Both indices are published only here, after the adapter holds the full list.
                currentIndex = currentPosition
                startIndex = startPosition
                adapter?.let { adapter ->
                    adapter.currentIndex = currentPosition
                    // ViewPager2's only child is its internal RecyclerView, which is how holders
                    // are found by adapter position throughout.
                    val recyclerView = viewPager.getChildAt(0) as RecyclerView
                    val viewHolder =
                            recyclerView.findViewHolderForAdapterPosition(currentIndex)
                    // Rebinds the clicked video page's state at its new position, passing whether
                    // the enter animation has already run.
                    if (viewHolder is VideoPreviewViewHolder) {
                        viewHolder.bindState(currentPosition, adapter.isPopStartAnimation)
                    }
                }
                viewTop.visibility = View.VISIBLE
                setTextIndex()
                // The indicator strip is created only once the item count is known, then scrolled
                // to the current page.
                recyclerViewIndicator.layoutManager =
                        CustomLinearLayoutManager(this@ImagePreviewActivity, RecyclerView.HORIZONTAL, false)
                indicatorAdapter = IndicatorPreviewAdapter()
                indicatorAdapter?.setCurrentIndex(currentIndex)
                indicatorAdapter?.setCountItem(listMediaMessage.size)
                recyclerViewIndicator.adapter = indicatorAdapter
                recyclerViewIndicator.scrollToPosition(currentIndex)
                // The callback is registered only after listMediaMessage holds the full list,
                // because onPageSelected indexes it.
                viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // The page being left is reset while currentIndex still points at it.
                        if (currentIndex != position) {
                            resetPlayerWhenChangePage(currentIndex)
                        }
                        currentIndex = position
                        setTextIndex()
                        updateIndicator(position)
                        viewBottom.visibility = View.VISIBLE
                        // The video control bar is shown only on video pages; the buffering
                        // indicator appears there only while the player reports playing.
                        if (listMediaMessage[currentIndex].messageType == Message.SHARE_VIDEO) {
                            getVideoViewHolder(position)?.showStateBuffering(exoPLayerHolder?.isPlaying == true)
                            showViewControllerVideo(true)
                        } else {
                            getVideoViewHolder(currentIndex)?.showStateBuffering(false)
                            showViewControllerVideo(false)
                        }
                    }
                })
            }
        }
    }

    internal fun updateIndicator(position: Int) {
        recyclerViewIndicator.scrollToPosition(position)
        indicatorAdapter?.let {
            // The old index is read before it is overwritten, so both the old and the new
            // indicator items are redrawn.
            val previousIndex = it.getCurrentIndex()
            it.setCurrentIndex(position)
            it.notifyItemChanged(previousIndex)
            it.notifyItemChanged(position)
        }
    }

    internal fun setTextIndex() {
        // currentIndex is 0-based, so index 2 of 5 items shows "3/5".
        val int = (currentIndex + 1)
        tvIndex.text = "$int/${listMediaMessage.size}"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the key is saved; the list and positions are rebuilt by loadData after recreation.
        outState.putString("conversation_key", conversationKey)
        Timber.d("save conversation_key = $conversationKey")
    }

    private fun prepareShareElementTransaction() {
        val transition = TransitionInflater.from(this).inflateTransition(R.transition.ms_image_shared_transaction)
        window.sharedElementEnterTransition = transition
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>, sharedElements: MutableMap<String, View>) {
                // If the current page's holder isn't bound yet, nothing is mapped and the
                // transition runs without a shared view.
                val recyclerView = viewPager.getChildAt(0) as RecyclerView
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex)
                if (viewHolder != null) {
                    if (viewHolder is ImagePreviewPageAdapter.ImagePreviewViewHolder) {
                        sharedElements[names[0]] = viewHolder.imgPhoto
                    } else if (viewHolder is VideoPreviewViewHolder) {
                        sharedElements[names[0]] = viewHolder.img
                    }
                }
            }

            override fun onSharedElementEnd(sharedElementNames: MutableList<String?>?, sharedElements: MutableList<View?>?, sharedElementSnapshots: MutableList<View?>?) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots)
            }
        })
        setExitSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>, sharedElements: MutableMap<String, View>) {
                // The returning shared element is mapped only when the user is back on the start
                // page, matching onBackPressed, which otherwise finishes without animation.
                if (startIndex == currentIndex) {
                    val recyclerView = viewPager.getChildAt(0) as RecyclerView
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex)
                    if (viewHolder != null) {
                        if (viewHolder is ImagePreviewPageAdapter.ImagePreviewViewHolder) {
                            sharedElements[names[0]] = viewHolder.imgPhoto
                        } else if (viewHolder is VideoPreviewViewHolder) {
                            sharedElements[names[0]] = viewHolder.img
                        }
                    }
                }
            }
        })
    }

    private fun initView() {
        viewPager = findViewById(R.id.viewPager)
        // Keeps two pages on each side bound, so neighbouring holders exist for position lookups.
        viewPager.offscreenPageLimit = 2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPager.setPageTransformer(DepthPageTransformer())
        }

        recyclerViewIndicator = findViewById(R.id.recyclerViewIndicator)
        tvName = findViewById(R.id.tvNameConversation)
        tvIndex = findViewById(R.id.tvIndex)
        icLeft = findViewById(R.id.icLeft)
        icRight = findViewById(R.id.icRight)
        icBack = findViewById(R.id.icBackToolbar)
        viewTop = findViewById(R.id.viewTop)
        viewBottom = findViewById(R.id.viewBottom)
        viewRoot = findViewById(R.id.viewRoot)
        icDownload = findViewById(R.id.icDownload)

        // The adapter is created once and wired to this activity for item callbacks and slide
        // events.
        if (adapter == null) {
            adapter = ImagePreviewPageAdapter(this)
            viewPager.adapter = adapter
            adapter?.itemInteractiveListener = this
            adapter?.slideListener = this
        }

        adapter?.let {
            // With a list already present it is resubmitted at currentIndex. Otherwise the adapter
            // starts with just the clicked message at index 0, which loadData later expands
            // around.
            if (::listMediaMessage.isInitialized) {
                it.currentIndex = currentIndex
                it.submitList(listMediaMessage)
                viewPager.setCurrentItem(currentIndex, false)
            } else {
                currentIndex = 0
                startIndex = 0
                val item = MochaSDKManager.getInstance().messageClick
                if (item != null) {
                    listMediaMessage = arrayListOf(item)
                    it.currentIndex = currentIndex
                    it.submitList(listMediaMessage)
                }
            }
        }

        icBack.setOnClickListener(this)
        icDownload.setOnClickListener(this)
        (viewTop.layoutParams as CoordinatorLayout.LayoutParams).topMargin =
                PhoneSizeHolder.getHeightStatusBar(this)

        // The same dimension is used for top and bottom padding.
        val padding = Utils.convertDpToPx(R.dimen.ms_padding_vertical_appbar, applicationContext)
        val paddingBot = Utils.convertDpToPx(R.dimen.ms_padding_vertical_appbar, applicationContext)
        viewTop.setPadding(0, padding, 0, paddingBot)
    }

    override fun onBackPressed() {
        // Restores the current video page's thumbnail before leaving; the player itself is
        // released in onDestroy.
        resetPlayerWhenDestroy()
        // The shared-element return runs only from the start page; from any other page the
        // activity ends with no window animation.
        if (startIndex == currentIndex) {
            super.onBackPressed()
        } else {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.icBackToolbar -> {
                onBackPressed()
            }

            R.id.icLeft -> {
            }

            R.id.icRight -> {
            }

            R.id.icDownload -> {
                // Saving goes through the permission check first; the save itself happens in
                // saveMedia.
                checkPermissionForSave()
            }

        }
    }

    private fun hideSystemUI() {
        viewPager.post {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

    }

    /**
     * Posted to the pager's queue. API 30 and later use the insets controller, older versions use
     * systemUiVisibility flags; only the hide path adds SYSTEM_UI_FLAG_FULLSCREEN.
     */
    private fun showOrHideSystemUi(isShow: Boolean) {
        viewPager.post {
            if (isShow) {
                if (Build.VERSION.SDK_INT >= 30) {
                    window.insetsController?.let {
                        it.show(WindowInsets.Type.statusBars())
                        it.show(WindowInsets.Type.systemBars())
                    }
                } else {
                    window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            } else {
                if (Build.VERSION.SDK_INT >= 30) {
                    window.insetsController?.let {
                        it.hide(WindowInsets.Type.statusBars())
                        it.hide(WindowInsets.Type.systemBars())
                    }
                } else {
                    window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                }
            }
        }
    }

    private fun checkPermissionForSave() {
        // Does nothing once the activity is no longer alive, so no dialog is shown on a finishing
        // activity.
        if (isNotAlive()) {
            return
        }
        // From API 33 the legacy storage permissions are not requested and the save starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            saveMedia()
        } else {
            // Collects each storage permission for which declinedPermission returns true; one
            // permanently refused permission is enough to send the user to settings instead of
            // asking again.
            val listPermission = arrayListOf<String>()
            var isDeclinedPermission = false
            // status 2 means the permission was permanently denied
            if (declinedPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                listPermission.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                isDeclinedPermission =
                        checkPermissionStatus(android.Manifest.permission.READ_EXTERNAL_STORAGE) == 2
            }
            if (declinedPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                listPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (checkPermissionStatus(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 2) {
                    isDeclinedPermission = true
                }
            }
            if (listPermission.isNotEmpty()) {
                if (isDeclinedPermission) {
                    val msg = getString(R.string.ms_open_setting_permission, getString(R.string.ms_permission_read_storage))
                    showDialogOpenSettingRequestPermission(msg)
                } else {
                    val msg = getString(R.string.ms_permission_save_file)
                    showDialogIntroRequestPermission(
                            msg, {
                        // The request uses code 1011, so the save resumes in
                        // onRequestPermissionsResult once everything is granted.
                        requestPermissions(listPermission, 1011)
                    })
                }
                return
            }
            // Reached only when no permission needed asking.
            saveMedia()
        }
    }

    private fun saveMedia() {
        // Returns before anything is saved if listMediaMessage was never assigned.
        if (!::listMediaMessage.isInitialized) {
            return
        }
        // Runs on the SDK coroutine scope with the AppExecutors dispatcher, not the activity
        // scope.
        InstanceSDK.getSDKCoroutineScope().launch(AppExecutors.getInstance().dispatcher) {
            // getOrNull turns an out-of-range currentIndex into a silent no-op.
            listMediaMessage.getOrNull(currentIndex)?.let {
                // incoming message without local file: download it first
                if (it.direction == 1 && it.filePath.isNullOrEmpty()) {
                    // The message is handed to MessageFileDownloadHandler with this activity as
                    // the DownloadListener, so downloadCompleted shows the icon again when it
                    // finishes.
                    it.downloadType = 2
                    val messageFileDownloadHandler = MessageFileDownloadHandler.getInstance(applicationContext)
                    messageFileDownloadHandler.saveFileMessage(it, this@ImagePreviewActivity)
                    // The download icon is hidden on the main dispatcher while the download runs.
                    launch(AppExecutors.getInstance().mainDispatcher) {
                        icDownload.visibility = View.GONE
                    }
                    return@launch
                }
                // On API 30 and later a public Uri is created in Movies for videos or Pictures
                // otherwise, and the local file is written to it. Failures are only logged, and
                // the toast appears only when saveFileToGallery returns true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val uriFileImage: Uri? = if (it.messageType == Message.SHARE_VIDEO) {
                        FileUtils.createVideoFilePublish(applicationContext, Environment.DIRECTORY_MOVIES, it.filePath!!)
                    } else {
                        FileUtils.createFileImagePublish(applicationContext, Environment.DIRECTORY_PICTURES, it.filePath!!)
                    }
                    uriFileImage?.let { uri ->
                        try {
                            if (FileIOHelper.saveFileToGallery(applicationContext, it.filePath!!, uri)) {
                                launch(Dispatchers.Main) {
                                    ToastUtils.showToast(applicationContext, getString(R.string.ms_download_file_success))
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }

                } else {
                    // Below API 30 the file is copied into a legacy public directory under a name
                    // taken from its path; the new path is then passed to notifyMediaFileChange
                    // and a toast is shown.
                    val pathSaveImage = if (it.messageType == Message.SHARE_VIDEO) {
                        Environment.DIRECTORY_MOVIES
                    } else {
                        Environment.DIRECTORY_PICTURES
                    }

                    val destFile = FileUtils.createPublicFileLegacy(pathSaveImage, FileUtils.getNameFile(it.filePath!!, true))
                    destFile?.let { target ->
                        // copy file to target
                        if (FileIOHelper.copyFile(File(it.filePath!!), target)) {
                            AndroidUtils.notifyMediaFileChange(target.path, this@ImagePreviewActivity)
                            launch(Dispatchers.Main) {
                                ToastUtils.showToast(applicationContext, getString(R.string.ms_download_file_success))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun downloadCompleted(request: DownloadRequest) {
        // The toast and the icon reset are skipped once the activity is finishing.
        if (!isFinishing) {
            InstanceSDK.getSDKCoroutineScope().launch(AppExecutors.getInstance().mainDispatcher) {
                ToastUtils.showToast(applicationContext, getString(R.string.ms_download_file_success))
                icDownload.visibility = View.VISIBLE
            }
        }
    }

    private fun showContent() {
        // A top bar at translationY 0 is visible, so this branch hides the bar and the video
        // controls; the other branch shows them.
        if (viewTop.translationY == 0F) {
            if (listMediaMessage[currentIndex].messageType == Message.SHARE_VIDEO) {
                getVideoViewHolder(currentIndex)?.toggleShowUIControl(false)
            }
            animateTopView(false)
            showViewControllerVideo(false)
        } else {
            // getVideoViewHolder returns null for image pages, so this call affects only video
            // pages.
            getVideoViewHolder(currentIndex)?.toggleShowUIControl(true)
            animateTopView(true)
            if (listMediaMessage[currentIndex].messageType == Message.SHARE_VIDEO) {
                showViewControllerVideo(true)
            } else {
                showViewControllerVideo(false)
            }
        }
    }

    private fun animateTopView(isShow: Boolean) {
        val toPosYTopView: Float
        val alphaValue: Float
        if (isShow) {
            toPosYTopView = 0F
            alphaValue = 1F
        } else {
            // Moves the bar up by its own height plus the status bar margin set in initView, for
            // example -(140 + 63) = -203 px, so it clears the screen edge.
            toPosYTopView = -(viewTop.height + PhoneSizeHolder.getHeightStatusBar(this)).toFloat()
            alphaValue = 0F
        }
        // The flag is cleared only in onAnimationEnd, which is what unblocks onClick(position).
        isRunningAnimation = true
        viewTop.animate().translationY(toPosYTopView).alpha(alphaValue).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                isRunningAnimation = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
                .setDuration(250L)
                .start()

    }

    override fun onClick(position: Int) {
        if (isRunningAnimation) {
            return
        }
        // Computed before showContent flips the bar, so system bars are shown exactly when the top
        // bar is currently hidden.
        val isShow = viewTop.translationY != 0F
        showOrHideSystemUi(isShow)
        showContent()
    }

    override fun clickIconPlay(position: Int, item: Message) {

        // Play-icon taps go straight to playVideo.
        playVideo(position, item)
    }

    /**
     * Set from the "play_video" extra on first creation.
     */
    internal var isStartPlayVideo = false

    internal fun playVideo(position: Int, item: Message) {
        // For messages with direction 1, a local filePath is preferred and the remote URL is built
        // from directLink otherwise. For other messages, originPath is used when that file exists,
        // else filePath. A null result plays nothing.
        val url: String? = if (item.direction == 1) {
            if (item.filePath.isNullOrEmpty()) {
                UrlConfigHelper.getInstance(this).getUrlWithDomainFileV1(item.directLink)
            } else {
                item.filePath
            }
        } else {
            if (FileUtils.existFile(item.originPath)) {
                item.originPath
            } else {
                item.filePath
            }
        }
        url?.let {
            startPlayVideo(url, position)
            // The playing flag is stored on the message right after starting, and the holder
            // redraws its play state from it.
            item.isPlaying = exoPLayerHolder?.isPlaying == true
            getVideoViewHolder(currentIndex)?.changeState()
        }
    }

    override fun startPostponedEnter() {
        // Called by the adapter when the first page is ready; it marks the start animation as done
        // and resumes the transition postponed in onCreate.
        adapter?.isPopStartAnimation = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startPostponedEnterTransition()
        }
    }

    override fun onSlide(offset: Float) {
        val alpha = when {
            // The offset is truncated to an int and its absolute value divided by 1.5. For
            // example, 60 gives 40 and alpha 255 - 40 = 215, while 300 gives 200, which is over
            // 150, so alpha is 150.
            abs(offset.toInt().toDouble()) / 1.5 > 150 -> {
                150F
            }

            else -> {
                (255 - abs(offset.toInt().toDouble()) / 1.5).toFloat()
            }
        }
        Timber.d("alpha = " + alpha)
        viewRoot.setBackgroundColor(
                ColorUtils.setAlphaComponent(
                        ContextCompat.getColor(
                                this,
                                R.color.ms_colorBlack
                        ),
                        alpha.toInt()
                )
        )
    }

    override fun onDismiss() {
        // System bars are restored before leaving through the normal back path.
        showOrHideSystemUi(true)
        onBackPressed()
    }

    private var exoPLayerHolder: ExoPLayerHolder? = null
    private var playerView: PlayerView? = null
    private fun startPlayVideo(url: String, position: Int) {

        // The PlayerView and the ExoPLayerHolder are built once, on the first play. The holder
        // gets this activity as listener, is bound to the view, and the media session is
        // activated.
        playerView?.let {

        } ?: kotlin.run {
            playerView = PlayerView(this)
            playerView?.layoutParams =
                    FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
            playerView?.setUseArtwork(true)
            playerView?.useController = false
            // Hardware volume keys control the music stream while this activity is shown.
            volumeControlStream = AudioManager.STREAM_MUSIC
            exoPLayerHolder?.let {

            } ?: kotlin.run {
                exoPLayerHolder = ExoPLayerHolder(
                        this, PlayerState(
                        0L
                )
                )
                exoPLayerHolder?.addPlayerListener(this)
                exoPLayerHolder?.bindPlayer(playerView)
                activateMediaSession()
            }
        }

        // Tapping the page already loaded toggles play and pause and starts or stops the update
        // loops. Any other page loads its URL, and the view is attached later when the player
        // reports READY.
        if (currentPositionVideoPlay == position) {
            exoPLayerHolder?.switchState()
            if (exoPLayerHolder?.isPlaying == true) {
                startUpdatePositionVideo()
            } else {
                pausedUpdatePositionVideo()
            }
        } else {
            currentPositionVideoPlay = position
            exoPLayerHolder?.playVideo(url)
            startUpdatePositionVideo()
        }

    }

    /**
     * Created on first access, which can be the first onStart, before any player exists.
     */
    private val mediaSession: MediaSessionCompat by lazy { createMediaSession() }
    private val mediaSessionConnector: MediaSessionConnector by lazy { createMediaSessionConnector() }

    private fun createMediaSession(): MediaSessionCompat {
        return MediaSessionCompat(this, packageName)
    }

    private fun createMediaSessionConnector(): MediaSessionConnector {
        return MediaSessionConnector(mediaSession).apply {
            // The queue navigator returns an empty description for every window.
            setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
                override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                    return MediaDescriptionCompat.Builder().build()
                }
            })
        }
    }

    private fun addPlayerView() {
        val recyclerView = viewPager.getChildAt(0) as RecyclerView
        // Looks up by currentIndex, so the view lands in whichever video page is on screen when
        // the player becomes ready.
        val itemTmp = recyclerView.findViewHolderForAdapterPosition(currentIndex)
        if (itemTmp != null) {
            Timber.e("found viewHolder when addPlayerView $currentIndex")
            if (itemTmp is VideoPreviewViewHolder) {
                // playerView is non-null here because startPlayVideo creates it before any
                // playback state arrives.
                itemTmp.bindPlayerView(playerView!!)
                itemTmp.hideThumbImage()
            }
        } else {
            Timber.e("Not found viewHolder when addPlayerView $currentIndex")
        }
    }

    private fun activateMediaSession() {
        // Before the first play exoPLayerHolder is null, so the connector gets a null player while
        // the session is still marked active.
        mediaSessionConnector.setPlayer(exoPLayerHolder?.exoPlayer)
        mediaSession.isActive = true
    }

    private fun deactivateMediaSession() {
        mediaSessionConnector.setPlayer(null)
        mediaSession.isActive = false
    }

    private fun releaseMediaSession() {
        mediaSession.release()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the session is active only while the activity is visible.
        activateMediaSession()
    }

    override fun onStop() {
        super.onStop()
        deactivateMediaSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session is released first, then the player, and the PlayerView reference is dropped
        // with it.
        releaseMediaSession()
        exoPLayerHolder?.let {
            it.release()
            playerView = null
        }
        exoPLayerHolder = null
        // Clears the handed-over message so a later preview does not pick up this one.
        MochaSDKManager.getInstance().messageClick = null
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                showProgressBuffering(true)
                Timber.d("player buffering")
            }

            Player.STATE_READY -> {
                Timber.d("state ready")
                // A PlayerView with no parent is either new or was removed by
                // resetPlayerWhenChangePage, so it is attached to the current page and the update
                // loops are restarted.
                if (playerView?.parent == null) {
                    addPlayerView()
                    startUpdatePositionVideo()
                }
                showProgressBuffering(false)
            }

            Player.STATE_ENDED -> {
                Timber.d("player STATE_ENDED")
                // On end the player rewinds to the start.
                exoPLayerHolder?.seekTo(0L)
            }
        }
    }

    private fun showProgressBuffering(isShow: Boolean) {
        // Buffering is shown on the page whose video is loaded, not necessarily the one on screen.
        val viewHolder = getVideoViewHolder(currentPositionVideoPlay)
        if (viewHolder != null) {
            viewHolder.showStateBuffering(isShow)
        }
    }

    /**
     * Created on the first startUpdatePositionVideo and reused afterwards; the two loops are told
     * apart by message what codes.
     */
    private var handlerUpdateVideo: Handler? = null
    /**
     * Created with the control bar in showViewControllerVideo; null until then, hence the safe
     * calls in the handler.
     */
    internal var tvPositionVideo: AppCompatTextView? = null
    internal var timeBarVideo: DefaultTimeBar? = null
    private var viewPlayerStateVideo: LinearLayout? = null

    /**
     * Page whose video is loaded in the player; NO_POSITION when none, so the next play on any
     * page loads a URL instead of toggling.
     */
    internal var currentPositionVideoPlay = RecyclerView.NO_POSITION

    /**
     * Assigned when showViewControllerVideo first builds the control bar.
     */
    internal lateinit var tvDurationVideo: AppCompatTextView


    private fun startUpdatePositionVideo() {
        if (handlerUpdateVideo == null) {
            // Runs on the main looper. Each message reschedules itself, and when exoPLayerHolder
            // is null nothing is rescheduled, so both loops stop.
            handlerUpdateVideo = object : Handler(Looper.getMainLooper()) {

                override fun handleMessage(msg: android.os.Message) {
                    super.handleMessage(msg)
                    exoPLayerHolder?.let {
                        when (msg.what) {
                            WHAT_UPDATE_PROGRESS -> {
                                timeBarVideo?.setPosition(it.position)
                                timeBarVideo?.setBufferedPosition(it.exoPlayer.bufferedPosition)
                                // progress refresh interval is five times the duration, at most 50 ms
                                val delayTimeSendMsg =
                                        if (listMediaMessage[currentPositionVideoPlay].duration * 5L <= 50L) listMediaMessage[currentPositionVideoPlay].duration * 5L else 50L
                                // With a duration of 4 the delay is 20 ms; with 100 it is capped
                                // at 50 ms.
                                sendEmptyMessageDelayed(
                                        WHAT_UPDATE_PROGRESS,
                                        delayTimeSendMsg
                                )
                            }

                            WHAT_UPDATE_TV_TIME -> {
                                tvPositionVideo?.text = CoreUtils.getTimeString(it.position)
                                // The position text is refreshed once per second.
                                sendEmptyMessageDelayed(
                                        WHAT_UPDATE_TV_TIME,
                                        1000L
                                )
                            }
                            else -> {}
                        }
                    }

                }
            }
        }

        // Pending messages are removed first, so calling this again while playing does not start a
        // second copy of either loop.
        handlerUpdateVideo?.let {
            it.removeMessages(WHAT_UPDATE_PROGRESS)
            it.removeMessages(WHAT_UPDATE_TV_TIME)
            val delayTimeSendMsg =
                    if (listMediaMessage[currentPositionVideoPlay].duration * 5L <= 50L)
                        listMediaMessage[currentPositionVideoPlay].duration * 5L else 50L
            it.sendEmptyMessageDelayed(
                    WHAT_UPDATE_PROGRESS,
                    delayTimeSendMsg
            )
            it.sendEmptyMessageDelayed(
                    WHAT_UPDATE_TV_TIME,
                    1000L
            )
        }
    }

    internal fun pausedUpdatePositionVideo() {
        handlerUpdateVideo?.let {
            // Removing the queued messages stops both loops, since each is rescheduled only from
            // inside handleMessage.
            it.removeMessages(WHAT_UPDATE_PROGRESS)
            it.removeMessages(WHAT_UPDATE_TV_TIME)
        }
    }

    /**
     * Resets the player and the video page at [position] when another page is selected.
     */
    internal fun resetPlayerWhenChangePage(position: Int) {
        // Only a video page being left is reset: its flag is cleared, the player is reset and the
        // loops stop. currentPositionVideoPlay goes back to NO_POSITION so returning there reloads
        // the URL.
        if (listMediaMessage.size > 0) {
            if (listMediaMessage[position].messageType == Message.SHARE_VIDEO) {
                listMediaMessage[position].isPlaying = false
                exoPLayerHolder?.reset()
                pausedUpdatePositionVideo()
                currentPositionVideoPlay = RecyclerView.NO_POSITION
                val recyclerView = viewPager.getChildAt(0) as RecyclerView
                // If the page's holder is still bound, its controls, thumbnail, play state and
                // buffering indicator are restored and the player view is detached from it.
                val itemTmp = recyclerView.findViewHolderForAdapterPosition(position)
                if (itemTmp is VideoPreviewViewHolder) {
                    itemTmp.toggleShowUIControl(true)
                    itemTmp.removePlayerView()
                    itemTmp.showThumbImageView()
                    itemTmp.changeState()
                    itemTmp.showStateBuffering(false)
                }
            }
        }


    }

    private fun resetPlayerWhenDestroy() {
        // Only the holder is restored here; the player keeps running until onDestroy releases it.
        if (listMediaMessage[currentIndex].messageType == Message.SHARE_VIDEO) {
            listMediaMessage[currentIndex].isPlaying = false
            val recyclerView = viewPager.getChildAt(0) as RecyclerView
            val itemTmp = recyclerView.findViewHolderForAdapterPosition(currentIndex)
            if (itemTmp is VideoPreviewViewHolder) {
                itemTmp.showThumbImageView()
                itemTmp.removePlayerView()
            }
        }
    }

    /**
     * Returns null for image pages and for video pages whose holder is not bound; position must be
     * a valid list index.
     */
    private fun getVideoViewHolder(position: Int): VideoPreviewViewHolder? {
        if (listMediaMessage[position].messageType == Message.SHARE_VIDEO) {
            val recyclerView = viewPager.getChildAt(0) as RecyclerView
            val itemTmp = recyclerView.findViewHolderForAdapterPosition(position)
            if (itemTmp is VideoPreviewViewHolder) {
                return itemTmp
            }
        }
        return null
    }


    internal fun showViewControllerVideo(isShow: Boolean) {
        if (isShow) {
            // The control bar is built once, on the first video page shown, and then only shown or
            // hidden.
            if (viewPlayerStateVideo == null) {
                viewPlayerStateVideo = LinearLayout(this).apply {
                    val vPaddingDimen = R.dimen.ms_padding_vertical_control_view_video
                    val vPadding = Utils.convertDpToPx(
                            vPaddingDimen,
                            context
                    )
                    val hPaddingDimen = R.dimen.ms_padding_horizontal_control_view_video
                    val hPadding = Utils.convertDpToPx(
                            hPaddingDimen,
                            context
                    )

                    // The bottom padding equals the system bar height, keeping the controls above
                    // the navigation bar in the full-screen layout.
                    setPadding(hPadding, vPadding, hPadding, DimensionValue.systemBarHeight)
                    layoutTransition = LayoutTransition()
                    layoutParams = CoordinatorLayout.LayoutParams(
                            CoordinatorLayout.LayoutParams.MATCH_PARENT,
                            CoordinatorLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.BOTTOM
                    }
                    background = ContextCompat.getDrawable(
                            context,
                            R.drawable.ms_bg_view_gradient_image_preview
                    )

                    tvPositionVideo = AppCompatTextView(
                            ContextThemeWrapper(
                                    context,
                                    R.style.MSTextView
                            )
                    ).apply {
                        layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        id = R.id.ms_exo_position
                        setTextColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                    }
                    addView(tvPositionVideo)

                    timeBarVideo = DefaultTimeBar(context).apply {
                        val heightProgressBar =
                                R.dimen.ms_height_time_bar_video
                        val heightProgressBarPx = Utils.convertDpToPx(
                                heightProgressBar,
                                context
                        )
                        layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                heightProgressBarPx
                        ).apply {
                            // Zero width with weight 1 lets the time bar take all the space
                            // between the position and duration texts.
                            width = 0
                            weight = 1F
                        }
                        id = R.id.ms_exo_progress
                        addListener(object : TimeBar.OnScrubListener {
                            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                            }

                            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                                Timber.d("onScrubMove = $position")
                            }

                            // The player seeks to the scrub position when scrubbing stops, whether
                            // or not it was cancelled.
                            override fun onScrubStop(
                                    timeBar: TimeBar,
                                    position: Long,
                                    canceled: Boolean
                            ) {
                                Timber.d("onScrubStop = $position")
                                exoPLayerHolder?.seekTo(position)
                            }
                        })
                    }
                    addView(timeBarVideo)

                    tvDurationVideo = AppCompatTextView(
                            ContextThemeWrapper(
                                    context,
                                    R.style.MSTextView
                            )
                    ).apply {
                        layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        id = R.id.ms_exo_duration
                        setTextColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                    }
                    addView(tvDurationVideo)
                }
                // Added directly to the CoordinatorLayout root with bottom gravity, so it overlays
                // the pager.
                viewRoot.addView(viewPlayerStateVideo)
            }
            viewPlayerStateVideo?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            viewPlayerStateVideo?.let { it.visibility = View.GONE }
        }
    }

    companion object {
        /**
         * What codes for the two handler loops: time bar progress and position text.
         */
        const val WHAT_UPDATE_PROGRESS = 100
        const val WHAT_UPDATE_TV_TIME = 101
        /**
         * The fromTab value that selects the newest-first ordering and the image-only query in
         * loadData.
         */
        const val FROM_WAREHOUSE = 1
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
    }

    override fun onUserLeaveHint() {
    }
}
