/*
 * A bottom sheet for sending a message or a text to a conversation or contact the user picks, with
 * a search box, an undo bar and sharing to other apps. Arguments read in onCreate set what is sent
 * and the sheet type, and ShareContentViewModel search results fill SearchContentAdapter through
 * LiveData. Tapping a row's send button goes through shareContent, which holds that row as the
 * pending target, shows the undo bar and posts handler message 2 for 5000 ms later. When message 2
 * fires, doForwardMessage sends the content through the view model. Undo cancels message 2, and
 * picking another target, opening a chat or destroying the view sends the pending share at once.
 * The same main-looper handler also debounces search with message 1.
 */
package com.jalrolix.mochasdknew.ui.forward

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrolix.core.utils.ImageProcessorUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAsyncDiffAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.LayoutCommon
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.search.SearchResultContent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.ShareUtils
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.util.checkActionPhoneNumber
import com.jalrolix.mochasdknew.util.executeAsyncTask
import com.jalrolix.mochasdknew.util.getFileNameQrCodeGroup
import com.jalrolix.mochasdknew.util.getLinkQrCodeGroup
import com.jalrolix.mochasdknew.util.isAlive
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.RoundedImageView
import java.io.File
import java.io.Serializable

/**
 * The host activity must be a MainChatActivity, because onCreate and openChat cast to it to get
 * its viewModelFactory; instances are built through the companion newInstance factories so the
 * arguments are present.
 */
class ShareContentBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {
    private lateinit var frameRoot: RelativeLayout
    private lateinit var edtSearch: AppCompatEditText
    private lateinit var icClearSearch: AppCompatImageView
    private lateinit var tvTitleToolbar: AppCompatTextView
    private lateinit var tvShareOtherApp: AppCompatTextView
    private lateinit var tvCreateNewGroup: AppCompatTextView
    private var viewUndo: LinearLayout? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var shAdapter: SearchContentAdapter
    private lateinit var shareContentViewModel: ShareContentViewModel
    private var mainViewModel: MainViewModel? = null
    /**
     * What gets sent: a Message is forwarded and a String is shared as text, as doForwardMessage
     * decides; it is read from the "ms_key_data" argument.
     */
    var contentShare: Any? = null
    private var titleToolbar: String = ""
    /**
     * One of the TYPE_ constants; TYPE_FORWARD changes the peek height in onCreateDialog and
     * TYPE_SHARE_QR_CODE_GROUP makes onCreate read the QR url.
     */
    private var type = 0
    /**
     * Created lazily by checkCreateHandler on the main looper and shared by two codes: 1 runs the
     * debounced search and 2 ends the undo period.
     */
    private var handler: Handler? = null
    /**
     * The one row whose share is waiting out the undo period; null means nothing is pending, and
     * doForwardMessage always resets it to null.
     */
    private var currentShareContent: SearchResultContent? = null
    /**
     * Set when the search box is touched, so that the next touch on the list hides the keyboard
     * once instead of on every touch.
     */
    private var isShowKeyboard = false
    /**
     * Group link used to build the QR image; it is only filled for TYPE_SHARE_QR_CODE_GROUP.
     */
    private var qrContent: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root has to be a RelativeLayout, because showUndo adds the undo bar to it with
        // RelativeLayout rules for bottom alignment.
        frameRoot = inflater.inflate(R.layout.ms_bottom_forward_message_2, container, false)
                as RelativeLayout
        frameRoot.findViewById<View>(R.id.icBackToolbar).setOnClickListener(this)
        tvTitleToolbar = frameRoot.findViewById(R.id.tvTitleToolbar)
        edtSearch = frameRoot.findViewById(R.id.edtSearch)
        icClearSearch = frameRoot.findViewById(R.id.icClear)
        tvShareOtherApp = frameRoot.findViewById(R.id.tv_other_app)
        tvCreateNewGroup = frameRoot.findViewById(R.id.tv_create_group)
        // An empty query loads the full list at start; the view model already exists here because
        // onCreate runs before onCreateView.
        shareContentViewModel.searchContent("")
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each change cancels the queued search and queues a new one, so typing "abc" quickly
            // runs a single search 300 ms after the last key.
            override fun afterTextChanged(s: Editable?) {
                checkCreateHandler()
                icClearSearch.visibility = if (s == null || s.isEmpty()) View.GONE else View.VISIBLE
                handler?.removeMessages(1)
                handler?.sendEmptyMessageDelayed(1, 300)
            }
        })
        recyclerView = frameRoot.findViewById(R.id.recyclerView)
        // Returning false lets the RecyclerView still handle the touch and scroll.
        recyclerView.setOnTouchListener { _, _ ->
            if (isShowKeyboard) {
                Utils.hideKeyboard(activity, edtSearch)
                isShowKeyboard = false
            }
            false
        }
        edtSearch.setOnTouchListener { _, _ ->
            isShowKeyboard = true
            false
        }
        icClearSearch.setOnClickListener(this)
        tvShareOtherApp.setOnClickListener(this)
        recyclerView.layoutManager =
            CustomLinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        shAdapter = SearchContentAdapter()
        recyclerView.adapter = shAdapter
        if (titleToolbar.isNotEmpty()) {
            tvTitleToolbar.text = titleToolbar
        }
        // Only a Message can hide the other-app button; for String content the button keeps its
        // layout visibility.
        if (contentShare is Message) {
            val message = contentShare as Message
            tvShareOtherApp.visibility =
                if (message.enableShareOtherApp()) View.VISIBLE else View.GONE
        }
        return frameRoot
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSBottomSheetTransparent)
        shareContentViewModel =
            ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory)
                .get(ShareContentViewModel::class.java)
        // LiveData only delivers once the fragment is started, which comes after onCreateView has
        // set shAdapter.
        shareContentViewModel.searchResultLiveData.observe(this) { shAdapter.submitList(it) }
        val bundle = arguments
        if (bundle != null) {
            contentShare = bundle.getSerializable("ms_key_data")
            type = bundle.getInt("ms_key_type")
            titleToolbar = bundle.getString("ms_key_title", "")
            // The QR url is read only for this type, so qrContent stays empty otherwise and
            // handleShareOtherApp skips the QR branch.
            if (TYPE_SHARE_QR_CODE_GROUP == type) {
                qrContent = bundle.getString("ms_key_url")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Posting to frameRoot defers the work until the layout has been measured, so
        // frameRoot.height is real rather than 0.
        dialog.setOnShowListener {
            frameRoot.post(Runnable {
                val bottomSheetInternal = dialog.findViewById<FrameLayout>(
                    com.google.android.material.R.id.design_bottom_sheet
                )
                if (bottomSheetInternal != null) {
                    val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal)
                    if (TYPE_FORWARD == type) {
                        var height = frameRoot.height
                        val bundle = arguments
                        if (bundle != null) {
                            // Whenever arguments exist they override the measured height; getInt
                            // gives 0 if "ms_key_height" was never put.
                            height = bundle.getInt("ms_key_height")
                        }
                        bottomSheetBehavior.peekHeight = height
                    }
                    // Every sheet type opens fully expanded with its container stretched to the
                    // parent height; only the peek height differs for TYPE_FORWARD.
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    val layoutParams = bottomSheetInternal.layoutParams
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    bottomSheetInternal.layoutParams = layoutParams
                }
            })
        }
        return dialog
    }

    /**
     * Both the search debounce and the undo timer rely on this handler, so both callers run this
     * first.
     */
    private fun checkCreateHandler() {
        if (handler == null) {
            handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: android.os.Message) {
                    super.handleMessage(msg)
                    // 1: debounced search; otherwise the undo period is over, so forward
                    if (msg.what == 1) {
                        // The query is read when the message fires, not when it was posted, so it
                        // matches the latest text.
                        shareContentViewModel.searchContent(edtSearch.text.toString().trim())
                    } else {
                        if (viewUndo != null) {
                            viewUndo!!.visibility = View.GONE
                        }
                        doForwardMessage()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        if (isShowKeyboard) {
            Utils.hideKeyboard(activity, edtSearch)
            isShowKeyboard = false
        }
        // Closing the sheet sends a pending share instead of dropping it; only the undo button
        // cancels one.
        doForwardMessage()
        super.onDestroyView()
        // Removing code 1 stops a queued search from running after the view is gone.
        handler?.removeMessages(1)
        handler = null
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.icBackToolbar) {
            dismiss()
        } else if (id == R.id.icClear) {
            edtSearch.setText("")
        } else if (id == R.id.btnCancel) {
            // Undo path: stop the 5000 ms timer, then reset the row so its button shows send
            // again.
            viewUndo?.visibility = View.GONE
            handler?.removeMessages(2)
            currentShareContent?.isForwarded = false
            // Only rows near the screen are searched. For example, first visible 3 and last
            // visible 10 with 12 items gives start -2, clamped to 0, and end 15, clamped to 11.
            var start =
                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            start -= 5
            if (start < 0) {
                start = 0
            }
            var end =
                (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            end += 5
            if (end >= shAdapter.itemCount) {
                end = shAdapter.itemCount - 1
            }
            // The loop stops at the first row equal to the pending item. With an empty list, end
            // becomes -1 and the loop does not run.
            for (i in start..end) {
                if (shAdapter.currentList?.get(i) == currentShareContent) {
                    shAdapter.notifyItemChanged(i)
                    break
                }
            }
            currentShareContent = null
        } else if (id == R.id.tv_other_app) {
            handleShareOtherApp()
        }
    }

    private fun handleShareOtherApp() {
        // Title is null when the fragment is detached from its activity.
        val title = if (activity != null) activity!!.getString(R.string.ms_share) else null
        if (contentShare != null && contentShare is Message) {
            val message = contentShare as Message
            var toShares: String? = null
            val messageType = message.messageType
            // The shared value depends on the message type: text and location use the content, an
            // image its file path, a contact its content and file name; any other type leaves it
            // null.
            if (Message.TEXT == messageType) {
                toShares = message.content
            } else if (Message.IMAGE == messageType) {
                toShares = message.filePath
            } else if (Message.SHARE_CONTACT == messageType) {
                toShares = message.content + " " + message.fileName
            } else if (Message.LOCATION == messageType) {
                toShares = message.content
            }
            when (messageType) {
                Message.FILE -> {
                    // Prefers originPath and falls back to filePath; if neither has a value, a
                    // toast asks for the file to be downloaded first.
                    var file = message.originPath
                    if (file == null) {
                        file = message.filePath
                    }
                    if (file == null || file.isEmpty()) {
                        ToastUtils.showToast(activity, R.string.ms_download_file_share)
                    } else {
                        ShareUtils.shareFileIntent(activity, file, message.fileName)
                    }
                }
                Message.IMAGE -> {
                    ShareUtils.shareImageFileWithIntent(activity, toShares, title)
                }
                else -> {
                    ShareUtils.shareWithIntent(activity, toShares, title)
                }
            }
            // The sheet closes after any Message share, whichever branch ran.
            dismissAllowingStateLoss()
        } else if (!qrContent.isNullOrEmpty()) {
            if (isAlive(activity)) {
                val dir = activity!!.externalCacheDir
                // The file name comes from qrContent, so an image already in the external cache is
                // shared directly.
                val file = File(dir, getFileNameQrCodeGroup(qrContent))
                if (file.exists()) {
                    ShareUtils.shareImageFileWithIntent(activity, file.absolutePath, file.name)
                } else {
                    // Of the three blocks, the middle one builds an 800 by 800 QR bitmap of the
                    // group link, and the last one receives that bitmap as it.
                    InstanceSDK.getSDKCoroutineScope().executeAsyncTask<Bitmap?>(
                        {},
                        { Utils.createQRCode(getLinkQrCodeGroup(qrContent)!!, 800, 800) },
                        {
                            // The activity can be gone by the time the bitmap is ready, so it is
                            // checked again before using it.
                            if (isAlive(activity)) {
                                val qrFile = ImageProcessorUtil.saveBitmapToFile(
                                    activity,
                                    it,
                                    getFileNameQrCodeGroup(qrContent)
                                )
                                if (qrFile != null) {
                                    // The gallery is refreshed with the saved file before it is
                                    // shared; nothing happens if saving returned null.
                                    Utils.refreshGallery(activity, qrFile)
                                    ShareUtils.shareImageFileWithIntent(
                                        activity,
                                        qrFile.absolutePath,
                                        qrFile.name
                                    )
                                }
                            }
                        })
                }
            }
        } else {
            if (contentShare is String) {
                val message = contentShare as String
                // Splits at the first ':' into title and body. For example, "Group: hi there"
                // gives firstIndex 6, textTitle "Group:" and mes "hi there". Without a colon, indexOf
                // returns -1, so the title is empty and the whole trimmed text is shared.
                val firstIndex = message.indexOf(":") + 1
                val mes = message.substring(firstIndex, message.length).trim()
                val textTitle = message.substring(0, firstIndex)
                if (mes.isNotEmpty()) {
                    ShareUtils.shareWithIntent(activity, mes, textTitle)
                } else {
                    ToastUtils.showToast(activity, R.string.ms_download_file_share)
                }
            }
        }
    }

    /**
     * Each call restarts the 5000 ms timer; the bar is built only on the first call and then only
     * shown again.
     */
    private fun showUndo() {
        checkCreateHandler()
        handler?.removeMessages(2)
        handler?.sendEmptyMessageDelayed(2, 5000)
        if (viewUndo == null) {
            // Built in code and pinned to the bottom of frameRoot with 40 dp bottom and 25 dp side
            // margins, above the list.
            viewUndo = LinearLayout(requireContext())
            val layoutParams =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.bottomMargin = Utils.dpToPx(40f, viewUndo!!.context)
            layoutParams.leftMargin = Utils.dpToPx(25f, viewUndo!!.context)
            layoutParams.rightMargin = Utils.dpToPx(25f, viewUndo!!.context)
            viewUndo!!.layoutParams = layoutParams
            viewUndo!!.orientation = LinearLayout.HORIZONTAL
            viewUndo!!.setPadding(
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage,
                DimensionValue.paddingHorizontalPage
            )
            viewUndo!!.setBackgroundResource(R.drawable.ms_bg_round_white)
            // Zero width with weight 1 lets the message text fill the space left after the undo
            // button.
            val tvLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            tvLayoutParams.weight = 1f
            tvLayoutParams.gravity = Gravity.CENTER_VERTICAL
            val tvMsgSent = AppCompatTextView(
                ContextThemeWrapper(viewUndo!!.context, R.style.MSTextView_Content), null, 0
            )
            tvMsgSent.layoutParams = tvLayoutParams
            viewUndo!!.addView(tvMsgSent)
            tvMsgSent.setText(R.string.ms_msg_sent_content)
            val tvCancel = AppCompatTextView(
                ContextThemeWrapper(
                    viewUndo!!.context,
                    R.style.MSTextView_Content
                ), null, 0
            )
            // This id makes onClick take the undo path for this view.
            tvCancel.id = R.id.btnCancel
            val wrLayoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            wrLayoutParams.gravity = Gravity.CENTER_VERTICAL
            tvCancel.layoutParams = wrLayoutParams
            val padding = Utils.dpToPx(5f, tvCancel.context)
            tvCancel.setPadding(padding, padding, padding, padding)
            // The ripple gives the undo text touch feedback like a button.
            addRipple(tvCancel)
            tvCancel.setText(R.string.ms_undo)
            tvCancel.setOnClickListener(this)
            tvCancel.setTextColor(
                ContextCompat.getColor(
                    tvCancel.context,
                    R.color.ms_colorMain
                )
            )
            viewUndo!!.addView(tvCancel)
            frameRoot.addView(viewUndo)
        }
        viewUndo?.visibility = View.VISIBLE
    }

    /**
     * Only one share can be pending: an earlier pending target is sent at once before the new one
     * takes its place and the timer restarts.
     */
    fun shareContent(searchResultContent: SearchResultContent) {
        if (currentShareContent != null) {
            doForwardMessage()
        }
        currentShareContent = searchResultContent
        showUndo()
    }

    /**
     * The key comes from Conversation.conversationKey or PhoneNumber.jidNumber; other data types
     * give null and nothing is sent.
     */
    private fun doForwardMessage() {
        if (currentShareContent != null && contentShare != null) {
            val conversationKey = if (currentShareContent!!.data is Conversation) {
                (currentShareContent!!.data as Conversation).conversationKey
            } else {
                if (currentShareContent!!.data is PhoneNumber) {
                    (currentShareContent!!.data as PhoneNumber).jidNumber
                } else {
                    null
                }
            }
            if (conversationKey != null) {
                // A Message goes to forwardMessage and a String to shareContent; any other content
                // is not sent.
                if (contentShare is Message) {
                    val forwardMessage = contentShare as Message
                    shareContentViewModel.forwardMessage(conversationKey, forwardMessage)
                } else if (contentShare is String) {
                    shareContentViewModel.shareContent(conversationKey, contentShare as String)
                }
            }
        }
        // The reset happens even when nothing was sent, so repeated calls, such as the one in
        // onDestroyView, never send twice.
        currentShareContent = null
    }

    /**
     * Called from a row that has already been sent to: it first sends any pending share, then
     * opens that conversation.
     */
    fun openChat(searchResultContent: SearchResultContent) {
        doForwardMessage()
        val conversationKey = if (searchResultContent.data is Conversation) {
            searchResultContent.data.conversationKey
        } else {
            if (searchResultContent.data is PhoneNumber) {
                searchResultContent.data.jidNumber
            } else {
                null
            }
        }
        // Because mainViewModel is only set here, the null check lets the chat open only once per
        // sheet.
        if (conversationKey != null && mainViewModel == null) {
            val activity = activity
            if (activity != null && activity is MainChatActivity) {
                // Dismissing leads to onDestroyView, whose doForwardMessage finds nothing pending
                // because the flush above already cleared it.
                dismiss()
                mainViewModel = ViewModelProvider(activity, activity.viewModelFactory)
                    .get(MainViewModel::class.java)
                mainViewModel?.openConversation(conversationKey)
            }
        }
    }

    /**
     * A diff-based list adapter whose rows show an avatar, a name and a send or open-chat button.
     */
    inner class SearchContentAdapter :
        BaseAsyncDiffAdapter<SearchContentAdapter.SearchContentViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SearchContentViewHolder {
            return SearchContentViewHolder(LayoutCommon.createItemSearch(parent.context))
        }

        /**
         * Matching items always count as having equal content, so the diff never rebinds them; the
         * button state is changed by the click handler or by notifyItemChanged on undo.
         */
        override fun contentItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            return true
        }

        /**
         * Items match when their type and key agree, for example two PhoneNumber results with the
         * same jidNumber. Any data that is not a PhoneNumber is cast to Conversation.
         */
        override fun itemsTheSame(oldItem: Any, newItem: Any): Boolean {
            val oldSearch = oldItem as SearchResultContent
            val newSearch = newItem as SearchResultContent
            if (oldSearch.type != newSearch.type) return false
            return (if (oldSearch.data is PhoneNumber) oldSearch.data.jidNumber
            else (oldSearch.data as Conversation).conversationKey) ==
                    (if (newSearch.data is PhoneNumber) newSearch.data.jidNumber
                    else (newSearch.data as Conversation).conversationKey)
        }

        /**
         * Payloads are ignored, so every bind redraws the whole row.
         */
        override fun bindViewHolderWithPayload(
            holder: SearchContentViewHolder,
            position: Int,
            payloads: List<Any>
        ) {
            holder.bindAny(currentList?.get(position))
        }

        /**
         * The views come from LayoutCommon.createItemSearch: index 0 is the row root, 1 the avatar
         * and 2 the name.
         */
        inner class SearchContentViewHolder(views: List<View>) : BaseViewHolder<SearchResultContent>(views[0]) {
            private var imgAvatar: RoundedImageView? = null
            private var tvName: AppCompatTextView? = null
            private var tvSend: AppCompatTextView? = null
            override fun bindObject(data: SearchResultContent) {
                super.bindObject(data)
            }

            override fun bindAny(obj: Any?) {
                super.bindAny(obj)
                if (obj != null) {
                    val data = obj as SearchResultContent
                    if (data.data is Conversation) {
                        val conversation = data.data as Conversation
                        // Type 0 loads a user avatar, by phone number when one resolves and by
                        // conversation key otherwise; 1 loads a group avatar, 2 an official image
                        // and 4 the broadcast icon; other types leave the avatar as it is.
                        if (conversation.type == 0) {
                            val phoneNumber =
                                conversation.getPhoneNumber(context)
                            if (phoneNumber != null) {
                                AvatarLoaderManager.getInstance()
                                    .showAvatarUser(imgAvatar, phoneNumber)
                            } else {
                                AvatarLoaderManager.getInstance()
                                    .showAvatarUser(
                                        imgAvatar,
                                        conversation.conversationKey
                                    )
                            }
                        } else if (conversation.type == 1) {
                            AvatarLoaderManager.getInstance()
                                .showAvatarGroupConversation(
                                    imgAvatar,
                                    conversation
                                )
                        } else if (conversation.type == 2) {
                            ImageShowManager.showImageOfficial(
                                imgAvatar,
                                conversation.avatar,
                                conversation.conversationKey
                            )
                        } else if (conversation.type == 4) {
                            Glide.with(imgAvatar!!).load(R.drawable.ms_ic_send_broadcast)
                                .into(
                                    imgAvatar!!
                                )
                        }
                        tvName!!.text = conversation.getConversationName(context)
                    } else if (data.data is PhoneNumber) {
                        AvatarLoaderManager.getInstance()
                            .showAvatarUser(imgAvatar, data.data)
                        tvName!!.text = data.data.showName
                    }
                    // A forwarded row shows a gray open-chat button and any other row shows the
                    // send button, so recycled views get the right state.
                    if (data.isForwarded) {
                        tvSend!!.setText(R.string.ms_open_chat)
                        tvSend!!.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.ms_label_open_chat
                            )
                        )
                        tvSend!!.setBackgroundResource(R.drawable.ms_bg_button_app_gray)
                    } else {
                        tvSend!!.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.ms_colorWhite
                            )
                        )
                        tvSend!!.setBackgroundResource(R.drawable.ms_bg_button_app)
                        tvSend!!.setText(R.string.ms_send)
                    }
                }
            }

            /**
             * The send button is not part of the shared item layout, so each holder builds one and
             * appends it to the row root.
             */
            init {
                imgAvatar = views[1] as RoundedImageView
                tvName = views[2] as AppCompatTextView
                tvSend = AppCompatTextView(
                    ContextThemeWrapper(
                        context,
                        R.style.MSButtonAppStyle
                    )
                )
                // A generated id gives each row's button its own id.
                tvSend!!.id = ViewCompat.generateViewId()
                val layoutParams =
                    LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER_VERTICAL
                layoutParams.rightMargin = DimensionValue.paddingHorizontalPage
                tvSend!!.layoutParams = layoutParams
                val paddingVertical = Utils.dpToPx(5f, tvSend!!.context)
                val paddingHorizontal = Utils.dpToPx(25f, tvSend!!.context)
                tvSend!!.setPadding(
                    paddingHorizontal,
                    paddingVertical,
                    paddingHorizontal,
                    paddingVertical
                )
                tvSend!!.setText(R.string.ms_send)
                (itemView as ViewGroup).addView(tvSend)
                tvSend!!.setOnClickListener(View.OnClickListener {
                    // A contact row first passes checkActionPhoneNumber; if that returns false,
                    // the tap does nothing.
                    if (data!!.data is PhoneNumber) {
                        val phone = data!!.data as PhoneNumber
                        if (!checkActionPhoneNumber(activity, phone, false)) {
                            return@OnClickListener
                        }
                    }
                    // A second tap on a row that has already been sent to opens the chat instead
                    // of sending again.
                    if (data!!.isForwarded) {
                        openChat(data!!)
                    } else {
                        // The button and flag change at once, without waiting for the rebind, so
                        // the row shows open chat while the undo bar is up.
                        shareContent(data!!)
                        tvSend!!.setText(R.string.ms_open_chat)
                        data?.isForwarded = true
                        tvSend!!.setTextColor(ContextCompat.getColor(tvSend!!.context, R.color.ms_label_open_chat))
                        tvSend!!.setBackgroundResource(R.drawable.ms_bg_button_app_gray)
                    }
                })
            }
        }
    }

    /**
     * The type constants are stored under "ms_key_type" and read back in onCreate.
     */
    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_FORWARD = 1
        const val TYPE_SHARE_QR_CODE_GROUP = 2
        /**
         * Forward sheet: any Serializable content with TYPE_FORWARD and the peek height that
         * onCreateDialog applies.
         */
        fun newInstance(any: Serializable, bottomHeight: Int): ShareContentBottomSheet {
            val args = Bundle()
            args.putSerializable("ms_key_data", any)
            args.putInt("ms_key_type", TYPE_FORWARD)
            args.putInt("ms_key_height", bottomHeight)
            val fragment = ShareContentBottomSheet()
            fragment.arguments = args
            return fragment
        }

        /**
         * Plain text share: TYPE_NORMAL, with a null title stored as an empty string.
         */
        fun newInstance(
            content: String,
            title: String? = ""
        ): ShareContentBottomSheet {
            val args = Bundle()
            args.putSerializable("ms_key_data", content)
            args.putInt("ms_key_type", TYPE_NORMAL)
            args.putSerializable("ms_key_title", title ?: "")
            val fragment = ShareContentBottomSheet()
            fragment.arguments = args
            return fragment
        }

        /**
         * QR group share: the text and the QR link, which is stored under "ms_key_url" and read
         * only because the type is TYPE_SHARE_QR_CODE_GROUP.
         */
        fun newInstance(
            title: String? = "",
            content: String,
            qrContent: String
        ): ShareContentBottomSheet {
            val args = Bundle()
            args.putSerializable("ms_key_data", content)
            args.putSerializable("ms_key_url", qrContent)
            args.putInt("ms_key_type", TYPE_SHARE_QR_CODE_GROUP)
            args.putSerializable("ms_key_title", title ?: "")
            val fragment = ShareContentBottomSheet()
            fragment.arguments = args
            return fragment
        }
    }
}
