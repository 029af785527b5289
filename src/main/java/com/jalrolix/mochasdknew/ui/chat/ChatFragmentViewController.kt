/*
 * Drives the chat screen's views for one conversation: the header, the message input, the reply
 * preview, the "new message" and empty-state views, and the '@' tag list for groups.
 * bindViewBinding must run first, because it sets the lateinit views, copies the selected
 * conversation and background from ChatViewModel, and wires BottomChatViewController (keyboard,
 * emoji, image and extend panels), which most other methods call into. Text typed in
 * MyChatEditText passes through text watchers that show or hide the send button and the tag list.
 * clickSend and sendFiles pass the text, files, reply target and listTagPerson to ChatViewModel.
 * Group, phone-number and sticker events from outside are routed to methods that redraw the
 * matching views.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.BackgroundConversation
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.PhoneNumberChangeAction
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.Album
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.ui.chat.adapter.TagPersonAdapter
import com.jalrolix.mochasdknew.ui.dialog.CallOptionDialog
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.AnimationUtil
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.CustomGridLayoutManager
import com.jalrolix.mochasdknew.widget.MyChatEditText
import timber.log.Timber

/**
 * Listens for clicks on the toolbar and input icons and for picks and filter results from
 * TagPersonAdapter; the conversation's type (0 single, 1 group, 2 official, 4 send to several
 * users individually) decides which views exist and what several buttons do.
 */
class ChatFragmentViewController(
    private var context: Context,
    var chatViewModel: ChatViewModel,
    private val chatFragmentNavigator: ChatFragmentNavigator
) : View.OnClickListener, TagPersonAdapter.OnTagPersonListener {
    /**
     * Set only in bindViewBinding, so calling any view method before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: ViewChatContainer
    /**
     * Created with this controller but usable only after bindViewBinding calls its bind method.
     */
    val bottomChatViewController = BottomChatViewController()
    private lateinit var edtInput: MyChatEditText
    private lateinit var icSendMessage: AppCompatImageView
    private lateinit var icSelectImage: AppCompatImageView
    private lateinit var icTakeImage: AppCompatImageView
    private lateinit var icEmoji: AppCompatImageView

    private lateinit var icExtendFunction: AppCompatImageView
    private lateinit var icBack: AppCompatImageView
    private lateinit var layoutInput: ViewGroup
    private lateinit var recyclerView: RecyclerView
    /**
     * Last measured height of the input layout; 0 means not yet measured, so the first layout pass
     * records it without scrolling.
     */
    private var oldHeightInput = 0
    /**
     * Built on the first showReplyMessage and kept, so later reply views reuse the same
     * constraints.
     */
    private var constraintSetShowReplyView: ConstraintSet? = null
    /**
     * True while the input is widened with the image and extend icons hidden; the collapse click
     * flips it.
     */
    var isExpanding = false
    /**
     * Message being replied to; sent along with the next text or files, then cleared by
     * removeReplyView.
     */
    var messageWasReply: Message? = null
    private lateinit var adapterController: ChatAdapterViewController
    private var chatFragment: ChatFragment? = null
    /**
     * Records in onPause whether the keyboard was open just before it is hidden.
     */
    private var isCurrentShowing = false
    /**
     * Computed lazily from the dimension resource the first time it is read, so context must be
     * valid by then.
     */
    private val sizeIcon by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_size_button_message_control,
            context
        )
    }
    private val heightIcon by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_height_button_message_control,
            context
        )
    }

    /**
     * Background shown for this conversation; onResume compares it with the view model's current
     * choice to decide whether to redraw.
     */
    private var backgroundConversation: BackgroundConversation? = null
    private var conversation: Conversation? = null
    private val contactHandler: ContactHandler by lazy { ContactHandler.getInstance(context) }
    private val reengAccountHandler: ReengAccountHandler by lazy {
        ReengAccountHandler.getInstance(
            context
        )
    }
    private var viewNoMessage: View? = null
    private var viewNewMessage: AppCompatTextView? = null
    private var replyViewRoot: ConstraintLayout? = null
    private lateinit var recyclerViewTagPerson: RecyclerView
    private var rootRecyclerViewTagPerson: LinearLayout? = null
    /**
     * Tags chosen from the tag list, passed with every text message; entries are removed when
     * their names are deleted from the input.
     */
    private val listTagPerson = ArrayList<TagMember>()
    /**
     * Reset to false whenever the fragment's view is destroyed.
     */
    private var isSetElevation = false

    // bind info reply
    private lateinit var icCloseReply: AppCompatImageView
    /**
     * These three reply views are found in showReplyMessage's first inflation and stay lateinit
     * until then.
     */
    private lateinit var tvTitleReply: AppCompatTextView
    private lateinit var tvContentReply: AppCompatTextView
    private lateinit var tagPersonAdapter: TagPersonAdapter

    // destruct message
    private var tvDestructMessage: AppCompatTextView? = null

    /**
     * Order matters here: the conversation is read before BottomChatViewController is bound and
     * before bindName and drawViewConversationType, since all of them read it.
     */
    fun bindViewBinding(
        viewBinding: ViewChatContainer,
        fragment: ChatFragment,
        chatAdapterViewController: ChatAdapterViewController
    ) {
        adapterController = chatAdapterViewController
        chatFragment = fragment
        this.viewBinding = viewBinding
        conversation = chatViewModel.getConversationSelected()
        backgroundConversation = chatViewModel.getBackgroundConversationSelected()
        // Receives an empty Conversation when none is selected, while this class keeps null and
        // skips its conversation-based drawing.
        bottomChatViewController.bind(
            fragment,
            viewBinding,
            chatViewModel,
            chatAdapterViewController,
            this,
            conversation ?: Conversation()
        )
        // All view lookups come before initListener, which registers click listeners on these
        // fields.
        edtInput = viewBinding.getEdtInputMessage()
        recyclerView = viewBinding.getRecyclerViewMessage()
        icSendMessage = viewBinding.getIcSendMessage()
        icSelectImage = viewBinding.getIcSelectImage()
        icTakeImage = viewBinding.getIcTakeImage()
        icEmoji = viewBinding.getIcEmoji()
        icExtendFunction = viewBinding.getIcExtendFunction()
        icBack = viewBinding.getIcBackChat()
        recyclerViewTagPerson = viewBinding.getRecyclerViewTagPerson()
        tvDestructMessage =
            viewBinding.getLayoutInputMessage().findViewById(R.id.tvDestructMessage)
        initListener()
        bindName()
        drawViewConversationType()
        // Runs after the view is queued for layout, restoring the keyboard height saved in
        // onDestroy under the same key, or 0 if none was saved.
        recyclerView.post {
            bottomChatViewController.setKeyboardHeight(
                SharePreferenceUtil.getInstance(
                    context
                ).getInt("keyboard_height_key", 0)
            )
        }
        layoutInput = viewBinding.getLayoutInputMessage()
        // Keeps the newest messages in place when the input grows or shrinks, e.g. a second line
        // of text takes it from 48 px to 96 px, so the list scrolls down by 48.
        layoutInput.addOnLayoutChangeListener { v, _, top, _, _, _, oldTop, _, _ ->
            Timber.d("layout input change top = $top, oldTop = $oldTop, _oldBottom = _oldBottom")
            // Skips the first measurement and changes of position only, since only a height change
            // shifts the list.
            if (oldHeightInput != 0 && v.height != oldHeightInput) {
                val scroll = v.height - oldHeightInput
                viewBinding.getRecyclerViewMessage().scrollBy(0, scroll)
            }
            oldHeightInput = v.height
        }
    }

    private fun drawViewConversationType() {
        conversation?.apply {
            when (type) {
                // official
                2 -> {
                    // No settings, calls, extend button or destruct label; an icon is drawn after
                    // the name instead.
                    viewBinding.getIcSetting().visibility = View.GONE
                    viewBinding.getIcCallVideo().visibility = View.GONE
                    viewBinding.getIcCallAudio().visibility = View.GONE
                    tvDestructMessage?.visibility = View.GONE
                    viewBinding.getTvNameConversation().compoundDrawablePadding =
                        AndroidUtils.convertDpToPx(R.dimen.ms_padding_drawable, context)
                    viewBinding.getTvNameConversation().setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ms_ic_mark_official,
                        0
                    )
                    viewBinding.getIcExtendFunction().visibility = View.GONE
                }
                // group
                1 -> {
                    // For groups the audio-call button shows the add-member icon; onClick sends
                    // its taps to addMemberToGroup because the conversation is not single.
                    viewBinding.getIcSetting().setImageResource(R.drawable.ms_ic_menu_setting)
                    viewBinding.getIcCallAudio().setImageResource(R.drawable.ms_ic_add_member_chat)
                    viewBinding.getIcCallVideo().visibility = View.GONE
                    tvDestructMessage?.visibility = View.GONE
                    bindTextNameMember()
                    // Members who have not joined see no input, settings or add-member button;
                    // members who have joined see the add-member button only as admin or with the
                    // group's add-member permission.
                    if (joined) {
                        viewBinding.getIcSetting().visibility = View.VISIBLE
                        viewBinding.getLayoutInputMessage().visibility = View.VISIBLE
                        viewBinding.getIcCallAudio().visibility =
                            if (isAdmin || isPermissionGroupAddMember()) View.VISIBLE else View.GONE
                    } else {
                        viewBinding.getLayoutInputMessage().visibility = View.GONE
                        viewBinding.getIcSetting().visibility = View.GONE
                        viewBinding.getIcCallAudio().visibility = View.GONE
                    }
                }
                // send to multiple users individually
                4 -> {
                    // Same layout as the else branch below: no calls, settings or destruct label.
                    viewBinding.getIcCallVideo().visibility = View.GONE
                    viewBinding.getIcCallAudio().visibility = View.GONE
                    viewBinding.getIcSetting().visibility = View.GONE
                    tvDestructMessage?.visibility = View.GONE
                }
                // single chat
                0 -> {
                    // A single chat shows the last-seen line, the personal info icon, and call
                    // buttons only when calls are enabled in MochaSDKManager.
                    bindLastSeen()
                    viewBinding.getIcSetting().visibility = View.VISIBLE
                    viewBinding.getIcSetting().setImageResource(R.drawable.ms_ic_info_personal)
                    if (MochaSDKManager.getInstance().enableCallInChat) {
                        viewBinding.getIcCallVideo().visibility = View.VISIBLE
                        viewBinding.getIcCallAudio().visibility = View.VISIBLE
                    } else {
                        viewBinding.getIcCallVideo().visibility = View.GONE
                        viewBinding.getIcCallAudio().visibility = View.GONE
                    }
                    // With false the label is only made visible if the keyboard is already
                    // showing; otherwise its visibility is left as is.
                    setDestructView(this, false)
                }
                else -> {
                    viewBinding.getIcCallVideo().visibility = View.GONE
                    viewBinding.getIcCallAudio().visibility = View.GONE
                    viewBinding.getIcSetting().visibility = View.GONE
                    tvDestructMessage?.visibility = View.GONE
                }
            }
            // Runs for every type, drawing the stored background for single and group chats and
            // clearing it for the rest.
            drawBackground()
        }
    }

    /**
     * Bind name conversation
     * */
    private fun bindName() {
        // Type 4 also sets the status line to the member count, for example 3 when members holds
        // three entries and 0 when members is null.
        conversation?.apply {
            when (type) {
                0 -> {
                    viewBinding.getTvNameConversation()
                        .text = getConversationName(context)
                }
                1 -> {
                    viewBinding.getTvNameConversation()
                        .text = if (groupName.isNullOrEmpty()) context.getString(R.string.ms_group) else groupName
                }
                4 -> {
                    viewBinding.getTvNameConversation().text =
                        context.getString(R.string.ms_send_multiple_user_individually)
                    viewBinding.getTvOnlineStatus().text = context.getString(
                        R.string.ms_send_to_user_receiver,
                        members?.size ?: 0
                    )
                    viewBinding.getTvOnlineStatus().visibility = View.VISIBLE
                }
                else -> {
                    viewBinding.getTvNameConversation().text = groupName
                }
            }
        }
    }

    /**
     * Init listener view
     * */
    private fun initListener() {
        // The watchers are attached in a post, so they see only text changes made after that
        // queued runnable runs.
        edtInput.post {
            edtInput.addTextChangedListener(object : TextWatcher {
                // Shows the send button when there is text or an image is selected and hides it
                // otherwise; it does nothing while the bottom panel is being drawn.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!bottomChatViewController.isDrawingViewBottomChat) {
                        if (edtInput.text.isNullOrEmpty()) {
                            toggleSendButton(bottomChatViewController.isHasImageSelect())
                        } else {
                            toggleSendButton(true)
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
            })
            edtInput.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                        /* nothing */
                    }

                    // Sorts each edit by its size: changes of more than one character may drop
                    // tags, single-character inserts may open the tag list, and small deletions
                    // refresh it.
                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // True for any insert or delete that changes the length by two or more,
                        // e.g. pasting five characters (before 0, count 5) or deleting a
                        // five-letter name (before 5, count 0).
                        if (before - count > 1 || count - before > 1) {
                            // removed text may contain tagged names: drop the tags no longer present
                            if (start < before || before - count > 1) {
                                // The slice is taken from the new text s over start..start+before,
                                // or from start to the end when that range runs past s.
                                val text =
                                    ((if (start + before > s.length) {
                                        s.substring(start)
                                    } else {
                                        s.subSequence(
                                            start,
                                            start + before
                                        )
                                    } as? Spanned) ?: SpannableString(s))
                                // Iterates over a copy so entries can be removed from the edit
                                // text's user list inside the loop.
                                for (m in edtInput.getListUser().toMutableList()) {
                                    val name = m.name
                                    if (!name.isNullOrEmpty()) {
                                        // A member is dropped if its name is found in the slice
                                        // but nowhere in s, or, for deletions of two or more
                                        // characters, if neither its name nor its jidNumber (when
                                        // set) remains anywhere in s.
                                        if ((text.indexOf(
                                                name,
                                                0
                                            ) >= 0 && s.indexOf(name, 0) < 0) || (before - count > 1 && s.indexOf(
                                                name,
                                                0
                                            ) < 0 && (m.jidNumber?.let { jid -> s.indexOf(jid, 0) < 0 } ?: true))
                                        ) {
                                            // The matching TagMember entries in listTagPerson are
                                            // removed by comparing msisdn with the member's
                                            // jidNumber.
                                            edtInput.getListUser().remove(m)
                                            listTagPerson.removeAll {
                                                it.msisdn == m.jidNumber
                                            }
                                        }
                                    }

                                }
                                // Returning here means large edits never reach
                                // processWhenTextChange; large inserts with start at or past
                                // before skip this block and fail the final range check, so
                                // nothing happens for them.
                                return
                            }

                        } else if (count != 0) {
                            // Guards the s[start] reads below against an edit at the very end of
                            // the text.
                            if (start > s.length - 1) return
                            val text =
                                if (start + count > s.length) {
                                    s.substring(start)
                                } else {
                                    s.subSequence(start, start + count)
                                }
                            // An '@' typed at the start of the text or right after a space or
                            // newline opens the tag list, filtered by the inserted text; an '@'
                            // inside a word hides it, so "mail@" never starts a tag.
                            if (s[start] == START_TAG_CHAR) {
                                if (start - 1 < 0 || s[start - 1] == BEFORE_TAG_CHAR_SPACE
                                    || s[start - 1] == BEFORE_TAG_CHAR_NEW_LINE
                                ) {
                                    processTagPersonInput(text.toString())
                                } else {
                                    recyclerViewTagPerson.visibility = View.GONE
                                }
                            } else {
                                // Any other insert re-checks the word around the cursor, so typing
                                // "@an" one letter at a time keeps filtering.
                                processWhenTextChange(s, start, before, count)
                            }
                            // Skips the final range check below, which would otherwise call
                            // processWhenTextChange a second time for the same insert.
                            return
                        }
                        // This point is reached with count == 0 for deletions of at most one
                        // character, and these refresh the tag list. For example, before = 1 and
                        // count = 0 passes because 0 is in 0..2.
                        if (count in before - 1..before + 1) {
                            processWhenTextChange(s, start, before, count)
                        }
                    }

                    override fun afterTextChanged(s: Editable) {
                        /* nothing */
                    }
                })
            edtInput.addTextChangedListener(ChatTextWatcherSendState(this))
        }
        icSendMessage.setOnClickListener(this)
        icSelectImage.setOnClickListener(this)
        icTakeImage.setOnClickListener(this)
        icEmoji.setOnClickListener(this)
        icExtendFunction.setOnClickListener(this)
        icBack.setOnClickListener(this)
        viewBinding.getIcCallAudio().setOnClickListener(this)
        viewBinding.getIcCallVideo().setOnClickListener(this)
        viewBinding.getIcSetting().setOnClickListener(this)
        viewBinding.getTvNameConversation().setOnClickListener(this)
    }

    // In a group, show the tag list while the word under the cursor starts with '@'
    fun processWhenTextChange(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only group conversations use tags; every other type returns at once.
        if (conversation?.type != 1) return
        if (TextUtils.isEmpty(s)) {
            recyclerViewTagPerson.visibility = View.GONE
            return
        }
        // Finds the space and newline nearest to start on each side; the left index includes the
        // separator itself, which the trim below removes.
        var leftIndex = s!!.lastIndexOf(BEFORE_TAG_CHAR_SPACE, start)
        var rightIndex = s.indexOf(BEFORE_TAG_CHAR_SPACE, start)
        var leftPrevIndex = s.lastIndexOf(BEFORE_TAG_CHAR_NEW_LINE, start)
        var rightNextIndex = s.indexOf(BEFORE_TAG_CHAR_NEW_LINE, start)

        // A missing separator means the word runs to the start or the end of the text.
        if (leftIndex < 0) leftIndex = 0
        if (rightIndex < 0) rightIndex = s.length
        if (leftPrevIndex < 0) leftPrevIndex = 0
        if (rightNextIndex < 0) rightNextIndex = s.length

        // The nearer of the two left separators is kept, which is the larger index.
        var leftSearch = leftIndex
        if (leftPrevIndex > leftSearch) {
            leftSearch = leftPrevIndex
        }

        // The nearer of the two right separators is kept, which is the smaller index.
        var rightNextSearch = rightIndex
        if (rightNextIndex <= rightNextSearch) {
            rightNextSearch = rightNextIndex
        }
        // Example: s = "hi @an", start 5: left space at 2, no right space so 6, no newlines so 0
        // and 6; the slice 2..6 is " @an", and trimmed "@an" shows the list and filters by "@an".
        val textCursor = s.subSequence(leftSearch, rightNextSearch).toString().trim()

        recyclerViewTagPerson.visibility =
            if (textCursor.startsWith(START_TAG_CHAR)) View.VISIBLE else View.GONE
        if (recyclerViewTagPerson.visibility == View.VISIBLE && textCursor.startsWith(START_TAG_CHAR)) {
            tagPersonAdapter.filter.filter(textCursor)
        }
    }

    /**
     * Shows the tag list filtered by the text just inserted when that text starts with '@', and
     * hides it otherwise; tagPersonAdapter must have been created by processTagPerson first.
     */
    private fun processTagPersonInput(stringInput: String) {
        if (stringInput.startsWith(START_TAG_CHAR)) {
            recyclerViewTagPerson.visibility = View.VISIBLE
            tagPersonAdapter.getFilter().filter(stringInput)
        } else {
            recyclerViewTagPerson.visibility = View.GONE
        }
    }

    /**
     * Acts only while BottomChatViewController reports the keyboard as showing and the reported
     * height differs from the saved one; a 0 height then is ignored, so a brief zero reading keeps
     * the saved height.
     */
    fun keyboardChange(height: Int) {
        // Returning on height 0 also stops the collapse below from running on that reading.
        if (bottomChatViewController.isShowingKeyboard() && height == 0) return
        if (bottomChatViewController.isShowingKeyboard()) {
            if (bottomChatViewController.getKeyboardHeight() != height) {
                toggleExpandViewInputChat(false)
                if (height > 0) {
                    bottomChatViewController.setKeyboardHeight(height)
                }
                bottomChatViewController.keyboardChange()
            }
        }
    }

    /**
     * expand true widens the input by hiding the image, camera and extend icons; the extend icon
     * is left alone for official conversations, where drawViewConversationType already hid it.
     */
    fun toggleExpandViewInputChat(expand: Boolean) {
        isExpanding = expand
        val visibility = if (expand) View.GONE else View.VISIBLE
        // Must run before the visibility changes, because TransitionManager.beginDelayedTransition
        // records the current state and animates the changes made after it.
        animationExpandLayoutInput(!expand)
        icSelectImage.visibility = visibility
        icTakeImage.visibility = visibility
        if (conversation?.type != 2) {
            icExtendFunction.visibility = visibility
        }
    }

    /**
     * When the icons come back (isShowExpand true) the edit text resizes at once and the icons
     * fade in after 200 ms; when they go, they fade out over 50 ms and the resize starts after
     * those 50 ms.
     */
    private fun animationExpandLayoutInput(isShowExpand: Boolean) {
        val fade = Fade()
        fade.addTarget(icSelectImage)
        fade.addTarget(icTakeImage)
        fade.addTarget(icExtendFunction)
        fade.startDelay = if (isShowExpand) 200 else 0
        fade.duration = 50
        fade.mode = if (isShowExpand) Fade.IN else Fade.OUT
        val sizeTransition = ChangeBounds()
        sizeTransition.addTarget(edtInput)
        sizeTransition.duration = 200
        sizeTransition.startDelay = if (!isShowExpand) 50 else 0
        TransitionManager.beginDelayedTransition(
            viewBinding.getLayoutInputMessage(),
            TransitionSet().addTransition(sizeTransition)
                .addTransition(fade)
        )
    }

    /**
     * Routes clicks by view id; each branch that leaves or covers the screen hides the bottom
     * panels and keyboard first.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.icSendMessage -> {
                clickSend()
            }
            R.id.icSelectImage -> {
                chatFragment?.checkPermissionStorageShowSelectImage()
            }
            R.id.icTakePhoto -> {
                bottomChatViewController.hideAll()
                bottomChatViewController.hideKeyboard()
                bottomChatViewController.setMarginLayoutInput(0)
                chatFragment?.takeImage()
            }
            R.id.icCollapse -> {
                toggleExpandViewInputChat(!isExpanding)
            }
            R.id.icExtendFunction -> {
                bottomChatViewController.showExtendFunction()
            }
            R.id.icBackToolbar -> {
                bottomChatViewController.hideAll()
                bottomChatViewController.hideKeyboard()
                chatFragment?.activity?.onBackPressed()
            }
            // The same button starts an audio call in a single chat and adds members in any other
            // conversation, matching the icon set in drawViewConversationType.
            R.id.icCallAudio -> {
                bottomChatViewController.hideAll()
                bottomChatViewController.hideKeyboard()
                if (conversation != null && conversation?.type == 0) {
                    // With call-out enabled, a dialog offers a data call (third argument false) or
                    // a call out (true); otherwise a data call starts straight to the conversation
                    // key.
                    if (MochaSDKManager.getInstance().checkEnableCallOut()) {
                        val dialog =
                            CallOptionDialog.newInstance(
                                conversation!!.conversationKey,
                                true
                            )
                        dialog.listener = (object : CallOptionDialog.CallOptionListener {
                            override fun onClickCallData(phoneNumber: String) {
                                if (conversation != null) {
                                    chatFragment?.startCall(phoneNumber, false, false)
                                }
                            }

                            override fun onClickCallOut(phoneNumber: String) {
                                if (conversation != null) {
                                    chatFragment?.startCall(phoneNumber, false, true)
                                }
                            }
                        })
                        // Requires chatFragment and its fragmentManager to be non-null, or this
                        // line throws.
                        dialog.show(chatFragment!!.fragmentManager!!, "CallOptionDialog")
                    } else {
                        conversation?.let {
                            chatFragment?.startCall(it.conversationKey, false, false)
                        }
                    }
                } else {
                    chatFragmentNavigator.addMemberToGroup()
                }
            }
            R.id.icCallVideo -> {
                conversation?.let { chatFragment?.startCall(it.conversationKey, true) }
            }
            R.id.icCloseReply -> removeReplyView()
            R.id.icEmoji -> bottomChatViewController.showEmojitionView()
            R.id.ms_tvNewMessage -> {
                hideViewNewMessage()
                adapterController.gotoNewMessage()
            }
            // Settings open the personal screen for a single chat and the group screen for a
            // group; other types do nothing.
            R.id.icSetting -> {
                hideKeyboard(true)
                if (conversation != null && conversation?.type == 0) {
                    chatFragmentNavigator.openSettingPersonal()
                } else if (conversation != null && conversation?.type == 1) {
                    chatFragmentNavigator.openSetting()
                }
            }
            R.id.tvNameConversation -> {
                hideKeyboard(true)
                chatFragmentNavigator.openProfileUser()
            }
        }
    }

    /**
     * Selected images take priority: they are sent and the typed text stays in the input; text is
     * sent only when no image is selected and the trimmed text is not empty.
     */
    fun clickSend() {
        var content = edtInput.text.toString().trim()
        val isSelectImage = bottomChatViewController.isHasImageSelect()
        if (isSelectImage) {
            bottomChatViewController.sendImage()
            toggleExpandViewInputChat(false)
            // The send button is hidden only when no text remains to send.
            if (content.isEmpty())
                toggleSendButton(false)
        } else {
            if (content.isNotEmpty()) {
                // With emoji present, group chats send the tagged text and others send the raw
                // Editable, with 1 for a single emoji and 2 otherwise; without emoji the trimmed
                // text is sent with the count, which is 0 there.
                if (edtInput.emojiCount > 0) {
                    chatViewModel.sendTextMessage(
                        if (conversation != null && conversation?.type == 1) {
                            SpannableString(edtInput.getTextTag())
                        } else {
                            edtInput.text!!
                        }, if (edtInput.isSingleEmoji) 1 else 2,
                        messageWasReply,
                        listTagPerson
                    )
                } else {
                    // Group messages replace the plain text with the edit text's tagged form.
                    if (conversation != null && conversation?.type == 1) {
                        content = edtInput.getTextTag()
                    }
                    chatViewModel.sendTextMessage(
                        content,
                        edtInput.emojiCount,
                        messageWasReply, listTagPerson
                    )
                }
                edtInput.setText("")
                toggleExpandViewInputChat(false)
            }
        }
        // Runs after sending because it clears messageWasReply, which both send paths read.
        removeReplyView()
    }

    /**
     * true shows the send icon and false hides it; the early returns skip setting a visibility
     * that is already in place.
     */
    fun toggleSendButton(isSelectImage: Boolean) {
        if (isSelectImage) {
            if (icSendMessage.visibility == View.VISIBLE) return
            icSendMessage.visibility = View.VISIBLE
        } else {
            if (icSendMessage.visibility == View.GONE) return
            icSendMessage.visibility = View.GONE
        }
    }

    fun onDestroyView() {
        isSetElevation = false
        bottomChatViewController.destroyView()
    }

    fun onStart() {
    }

    fun onStop() {
    }

    /**
     * Saves the keyboard height only when positive, so a zero reading never replaces the value
     * that bindViewBinding restores next time.
     */
    fun onDestroy() {
        bottomChatViewController.setSoftResize()
        bottomChatViewController.hideSelectImage()
        val h = bottomChatViewController.getKeyboardHeight()
        if (h > 0) {
            SharePreferenceUtil.getInstance(context)
                .putInt("keyboard_height_key", h)
        }
        bottomChatViewController.onDestroy()
        chatFragment = null
    }

    /**
     * The keyboard state is recorded before hideKeyboard runs, so isCurrentShowing reflects the
     * state before pausing.
     */
    fun onPause() {
        chatFragment?.dismissDialogKeyboard()
        isCurrentShowing = bottomChatViewController.isShowingKeyboard()
        hideKeyboard()
    }

    /**
     * Redraws only when the view model's background differs from the stored one: stored null and
     * selected X redraws; both null skips; stored X and selected null redraws and stores null;
     * equal values skip.
     */
    fun onResume() {
        val backgroundSelected = chatViewModel.getBackgroundConversationSelected()
        if ((backgroundConversation != null || backgroundSelected != null)
            && (backgroundConversation == null || backgroundConversation != backgroundSelected)
        ) {
            backgroundConversation = backgroundSelected
            drawBackground()
        }
    }

    fun bindListAlbum(listAlbum: ArrayList<Album>) {
        bottomChatViewController.setListAlbum(listAlbum)
    }

    fun onBackPress(): Boolean {
        return bottomChatViewController.onBackPress()
    }

    fun showViewRecord() {
        bottomChatViewController.showViewRecord()
    }

    /**
     * Inflates the tag list container once, adds it to the root ConstraintLayout and points
     * recyclerViewTagPerson at the list inside it.
     */
    private fun initTagPersonView() {
        if (rootRecyclerViewTagPerson == null) {
            val inflater = LayoutInflater.from(viewBinding.getCoordinatorLayout().context)
            rootRecyclerViewTagPerson = inflater.inflate(
                R.layout.ms_layout_tag_person,
                viewBinding.getConstraintLayout(),
                false
            ) as LinearLayout
            // A generated id gives the constraint set a key for the new view; below API 17 the
            // inflated id is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rootRecyclerViewTagPerson!!.id = View.generateViewId()
            }

            recyclerViewTagPerson =
                rootRecyclerViewTagPerson?.findViewById(R.id.rv_tag_person)!!
            val constraintSet = ConstraintSet()
            constraintSet.clone(viewBinding.getConstraintLayout())
            // Target id 0 is ConstraintSet.PARENT_ID, so the container spans the parent's width.
            constraintSet.connect(
                rootRecyclerViewTagPerson!!.id,
                ConstraintSet.LEFT,
                0,
                ConstraintSet.LEFT
            )
            constraintSet.connect(
                rootRecyclerViewTagPerson!!.id,
                ConstraintSet.RIGHT,
                0,
                ConstraintSet.RIGHT
            )
            // The container's bottom is aligned with the input layout's bottom.
            constraintSet.connect(
                rootRecyclerViewTagPerson!!.id,
                ConstraintSet.BOTTOM,
                viewBinding.getLayoutInputMessage().id,
                ConstraintSet.BOTTOM
            )
            // The view is added before applyTo so the constraints find it in the layout.
            viewBinding.getConstraintLayout().addView(rootRecyclerViewTagPerson)
            constraintSet.applyTo(viewBinding.getConstraintLayout())
        }
    }

    /**
     * Inflates the empty-state view and pins all four edges to the message list so it covers
     * exactly that area; chatFragment and its context must be non-null.
     */
    fun addViewNoMessage() {
        val inflater = LayoutInflater.from(chatFragment!!.context!!)
        viewNoMessage = inflater.inflate(
            R.layout.ms_layout_no_message,
            viewBinding.getConstraintLayout(),
            false
        )
        viewBinding.getConstraintLayout().addView(viewNoMessage)
        if (viewNoMessage != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Connections are made with this generated id; any constraint error is caught and
                // printed, leaving the view added but unconstrained.
                viewNoMessage!!.id = View.generateViewId()
            }
            try {
                val constraintSet = ConstraintSet()
                constraintSet.clone(viewBinding.getConstraintLayout())
                constraintSet.connect(
                    viewNoMessage!!.id,
                    ConstraintSet.LEFT,
                    viewBinding.getRecyclerViewMessage().id,
                    ConstraintSet.LEFT
                )
                constraintSet.connect(
                    viewNoMessage!!.id,
                    ConstraintSet.TOP,
                    viewBinding.getRecyclerViewMessage().id,
                    ConstraintSet.TOP
                )
                constraintSet.connect(
                    viewNoMessage!!.id,
                    ConstraintSet.RIGHT,
                    viewBinding.getRecyclerViewMessage().id,
                    ConstraintSet.RIGHT
                )
                constraintSet.connect(
                    viewNoMessage!!.id,
                    ConstraintSet.BOTTOM,
                    viewBinding.getRecyclerViewMessage().id,
                    ConstraintSet.BOTTOM
                )
                constraintSet.applyTo(viewBinding.getConstraintLayout())
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the message as the reply target, builds the reply bar on first use or re-shows it if
     * hidden, then fills its title and content.
     */
    fun showReplyMessage(message: Message) {
        messageWasReply = message
        if (replyViewRoot == null) {
            val inflater = LayoutInflater.from(viewBinding.getCoordinatorLayout().context)
            replyViewRoot = inflater.inflate(
                R.layout.ms_layout_reply_message,
                viewBinding.getConstraintLayout(),
                false
            ) as ConstraintLayout?
            if (replyViewRoot != null) {
                icCloseReply = replyViewRoot!!.findViewById(R.id.icCloseReply)
                tvTitleReply = replyViewRoot!!.findViewById(R.id.tvTitleReply)
                tvContentReply = replyViewRoot!!.findViewById(R.id.tvContent)
                val id = replyViewRoot!!.id
                // Starts shifted down by the input height so the animation can slide it up to its
                // place.
                replyViewRoot!!.translationY = viewBinding.getLayoutInputMessage().height.toFloat()
                // The bar spans the parent's width, has the input's current height and sits just
                // above the input; the tag list is moved to sit above the bar.
                if (constraintSetShowReplyView == null) {
                    constraintSetShowReplyView = ConstraintSet()
                    constraintSetShowReplyView?.apply {
                        clone(viewBinding.getConstraintLayout())
                        constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                        connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        connect(
                            id,
                            ConstraintSet.RIGHT,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.RIGHT
                        )
                        constrainHeight(replyViewRoot!!.id, viewBinding.getLayoutInputMessage().height)
                        connect(
                            id,
                            ConstraintSet.BOTTOM,
                            viewBinding.getLayoutInputMessage().id,
                            ConstraintSet.TOP
                        )

                        connect(
                            recyclerViewTagPerson.id,
                            ConstraintSet.BOTTOM,
                            id,
                            ConstraintSet.TOP
                        )
                    }
                }

                viewBinding.getConstraintLayout().addView(replyViewRoot)
                constraintSetShowReplyView?.applyTo(viewBinding.getConstraintLayout())
                icCloseReply.setOnClickListener(this)
            }
            animationViewReply()
        } else {
            // An already visible bar only has its text updated, with no new animation.
            if (replyViewRoot!!.visibility == View.GONE) {
                animationViewReply()
            }
        }

        // Direction 0 shows the "replying to yourself" title; otherwise the sender's name from the
        // view model is used, or the raw sender number when no name is found.
        if (message.direction == 0) {
            tvTitleReply.text = context.getString(R.string.ms_replying_yourself)
        } else {
            var friendName = chatViewModel.getNameByPhone(message.senderNumber)
            if (friendName == null) {
                friendName = message.senderNumber
            }
            tvTitleReply.text = context.getString(R.string.ms_replying, friendName)
        }
        // Text messages show their content between quote icons with 15 px padding; other types
        // show a label from getContentReplyType and no icons.
        if (message.messageType == Message.TEXT) {
            tvContentReply.text = message.content
        } else {
            tvContentReply.text = getContentReplyType(message.messageType)
        }
        if (message.messageType == Message.TEXT) {
            tvContentReply.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ms_ic_quote_left,
                0,
                R.drawable.ms_ic_quote_right,
                0
            )
            tvContentReply.compoundDrawablePadding = 15
        } else {
            tvContentReply.compoundDrawablePadding = 0
            tvContentReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * Slides the reply bar up while adding its height to the message list's bottom margin and
     * scrolling the list by the same amount, so the last messages stay in view.
     */
    private fun animationViewReply() {
        replyViewRoot?.run {
            visibility = View.VISIBLE
            adapterController.isLastItemShowing()
            var deltaY: Int
            val heightInput = layoutParams.height
            // Example with height 120: values 120, 80, 0 give margins 0, 40, 120 and scrolls of 40
            // then 80, 120 in all, while translationY drops to 0.
            ValueAnimator.ofInt(heightInput, 0).apply {
                deltaY = heightInput
                duration = 200
                interpolator = DecelerateInterpolator()
                addUpdateListener { it ->
                    val value = it.animatedValue as Int
                    (viewBinding.getRecyclerViewMessage().layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0, 0, 0, heightInput - value
                    )
                    viewBinding.getRecyclerViewMessage().requestLayout()
                    viewBinding.getRecyclerViewMessage().scrollBy(
                        0,
                        (deltaY-value)
                    )
                    deltaY = value
                    replyViewRoot?.translationY = value.toFloat()
                }
                // When the slide ends the keyboard opens, unless the extend panel is showing.
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (!bottomChatViewController.isShowingExtendView()) {
                            bottomChatViewController.showKeyboard()
                        }
                    }
                })
                start()
            }
        }
    }

    /**
     * Runs the reverse slide only when the bar exists and is not GONE; messageWasReply is cleared
     * at once either way, before the animation ends.
     */
    private fun removeReplyView(
    ) {
        replyViewRoot?.takeIf { it.visibility != View.GONE }?.run {
            // Example with height 120: values 0, 40, 120 shrink the margin from 120 to 0, scroll
            // by -40 then -80, and move the bar down by 120.
            ValueAnimator.ofInt(0, replyViewRoot?.height ?: 0).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                var deltaY = 0
                addUpdateListener { it ->
                    val value = it.animatedValue as Int
                    (viewBinding.getRecyclerViewMessage().layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0, 0, 0, replyViewRoot!!.height - value
                    )
                    viewBinding.getRecyclerViewMessage().requestLayout()
                    viewBinding.getRecyclerViewMessage().scrollBy(
                        0,
                        (deltaY - value)
                    )
                    deltaY = value
                    replyViewRoot!!.translationY = value.toFloat()
                }
                addListener(ReplyViewHideAnimatorListener(this@run))
                start()
            }
        }
        messageWasReply = null
    }

    /**
     * Get string content reply by message type
     * */
    fun getContentReplyType(type: Int): String {
        // Maps a message type to a short label; types without a case, including text, give an
        // empty string.
        return when (type) {
            2 -> {
                context.getString(R.string.ms_image_message)
            }
            5 -> {
                context.getString(R.string.ms_voice_message)
            }
            8, 9 -> {
                context.getString(R.string.ms_call)
            }
            7 -> {
                context.getString(R.string.ms_contact_message)
            }
            3 -> {
                context.getString(R.string.ms_file_message)
            }
            6 -> {
                context.getString(R.string.ms_location_message)
            }
            4 -> {
                context.getString(R.string.ms_video_message)
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Removes the empty-state view and forgets it; does nothing when none is shown.
     */
    fun hideViewNoMessage() {
        if (viewNoMessage != null) {
            viewBinding.getConstraintLayout().removeView(viewNoMessage)
            viewNoMessage = null
        }
    }

    fun hideKeyboard(saveMsgInputToSoft: Boolean = true) {
        bottomChatViewController.hideKeyboard(saveMsgInputToSoft)
    }

    fun hideAllViewBottom() {
        bottomChatViewController.hideAll()
    }

    fun restoreInputSoft() {
        bottomChatViewController.restoreSoftInput()
    }

    /**
     * Re-binds the title for single chats and the member line for groups; other types are left
     * alone.
     */
    fun conversationChangeNumber(it: PhoneNumber) {
        if (conversation != null) {
            if (conversation!!.type == 0) {
                bindName()
            } else if (conversation!!.type == 1) {
                bindTextNameMember()
            }
        }
    }

    /**
     * Shows the last-seen text for the single chat's number, hiding the status line when that text
     * is null or empty.
     */
    private fun bindLastSeen() {
        if (conversation != null && conversation!!.type == 0) {
            val content =
                Utils.getStateSeenByPhoneNumber(
                    conversation!!.getPhoneNumber(context),
                    context
                )
            if (content.isNullOrEmpty()) {
                viewBinding.getTvOnlineStatus().visibility = View.GONE
            } else {
                viewBinding.getTvOnlineStatus().visibility = View.VISIBLE
                viewBinding.getTvOnlineStatus().text = content
            }

        }
    }

    /**
     * The reply target goes with the files and is then cleared along with the reply bar.
     */
    fun sendFiles(listCopy: MutableList<FileMedia>) {
        chatViewModel.sendFiles(listCopy, messageWasReply)
        removeReplyView()
    }

    /**
     * Needs conversation and its key to be non-null; each event whose jidNumber equals the
     * conversation key re-binds the name for action 1 and the last-seen line for actions 2 and 3.
     */
    fun eventPhoneChange(events: List<PhoneNumberChangeAction>) {
        events.forEach {
            if (conversation!!.conversationKey!! == it.jidNumber) {
                it.listAction.forEach { change ->
                    when (change) {
                        1 -> bindName()
                        2 -> bindLastSeen()
                        3 -> {
                            bindLastSeen()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the "new message" label once, anchored to the bottom of the message list and centered
     * between the parent's sides, then plays the slide-in each time this is called.
     */
    fun showViewNewMessage() {
        if (viewNewMessage == null) {
            val params =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
            // With wrap content and constrainedWidth the label can grow only as wide as its
            // constraints allow.
            params.constrainedWidth = true
            params.bottomToBottom = R.id.recyclerViewMessage
            params.bottomMargin = Utils.convertDpToPx(R.dimen.ms_margin_between_message, context)
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            viewNewMessage = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView))
            viewNewMessage!!.run {
                // This id sends the label's clicks to the onClick branch that hides it and jumps
                // to the new message.
                id = R.id.ms_tvNewMessage
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevation = 10f
                } else {
                    ViewCompat.setElevation(this, 10f)
                }
                setTextColor(ContextCompat.getColor(context, R.color.ms_text))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ms_bg_text_new_message
                    )
                text = context.getString(R.string.ms_new_message)
                layoutParams = params
                val padding =
                    Utils.convertDpToPx(
                        R.dimen.ms_padding_menu_item_conversation,
                        context
                    )
                val paddingBottom =
                    Utils.convertDpToPx(
                        R.dimen.ms_margin_between_message,
                        context
                    )
                setPadding(padding, paddingBottom, padding, paddingBottom)
                setOnClickListener(this@ChatFragmentViewController)
            }
            viewBinding.getConstraintLayout().addView(viewNewMessage)
        }

        // Requires viewNewMessage, which the block above guarantees.
        AnimationUtil.slideBottomShowItem(
            viewBinding.getConstraintLayout(),
            viewNewMessage!!
        )
    }

    fun hideViewNewMessage() {
        if (viewNewMessage != null) viewNewMessage!!.visibility = View.GONE
    }

    fun showSelectImage() {
        bottomChatViewController.showSelectImage()
    }

    /**
     * Applies each group event code in list order: 0 and 3 re-bind the name (0 also the member
     * line for groups), 4, 5 and 7 the member line, and 6 leaves the screen as the back button
     * does.
     */
    fun groupActionChange(eventGroup: List<Int>) {
        eventGroup.forEach {
            when (it) {
                0 -> {
                    val isGroup = conversation?.type == 1
                    if (isGroup) {
                        bindTextNameMember()
                    }
                    bindName()
                }
                // Redraws the group header the same way drawViewConversationType does for type 1.
                2 -> {
                    if (conversation != null && 1 == conversation?.type) {
                        viewBinding.getIcCallAudio().setImageResource(R.drawable.ms_ic_add_member_chat)
                        viewBinding.getIcCallVideo().visibility = View.GONE
                        bindTextNameMember()
                        if (conversation!!.joined) {
                            viewBinding.getIcSetting().visibility = View.VISIBLE
                            viewBinding.getLayoutInputMessage().visibility = View.VISIBLE
                            viewBinding.getIcCallAudio().visibility =
                                if (conversation!!.isAdmin || conversation!!.isPermissionGroupAddMember()) View.VISIBLE else View.GONE
                        } else {
                            viewBinding.getLayoutInputMessage().visibility = View.GONE
                            viewBinding.getIcSetting().visibility = View.GONE
                            viewBinding.getIcCallAudio().visibility = View.GONE
                        }
                    }
                }
                3 -> bindName()
                4, 5, 7 -> bindTextNameMember()
                6 -> {
                    bottomChatViewController.hideAll()
                    bottomChatViewController.hideKeyboard()
                    chatFragment?.activity?.onBackPressed()
                }
                // Hides the input, settings and add-member button only if the user is no longer
                // joined.
                9 -> {
                    if (conversation != null && !conversation!!.joined) {
                        viewBinding.getLayoutInputMessage().visibility = View.GONE
                        viewBinding.getIcSetting().visibility = View.GONE
                        viewBinding.getIcCallAudio().visibility = View.GONE
                    }
                }
                // Shows the input and settings, and the add-member button only for joined admins
                // or holders of the add-member permission.
                10 -> {
                    conversation?.let { group ->
                        viewBinding.getIcSetting().visibility = View.VISIBLE
                        viewBinding.getLayoutInputMessage().visibility = View.VISIBLE
                        viewBinding.getIcCallAudio().visibility =
                            if (group.joined && (group.isAdmin || group.isPermissionGroupAddMember())) View.VISIBLE else View.GONE
                    }
                }
                11 -> {
                    viewBinding.getLayoutInputMessage().visibility = View.GONE
                    viewBinding.getIcSetting().visibility = View.GONE
                    viewBinding.getIcCallAudio().visibility = View.GONE
                }
                // Refreshes the add-member button, then hands the conversation to the fragment,
                // which also runs when the conversation is null.
                13 -> {
                    if (conversation != null) {
                        viewBinding.getIcCallAudio().visibility =
                            if (conversation!!.joined && (conversation!!.isAdmin || conversation!!.isPermissionGroupAddMember())
                            ) View.VISIBLE else View.GONE
                    }
                    chatFragment?.handleChangePermissionGroup(conversation)
                }
                // Single chats redraw the destruct label with its default flag, so it appears only
                // if the keyboard is showing.
                14 -> {
                    if (conversation != null && conversation!!.type == 0) {
                        setDestructView(conversation!!)
                    }
                }
            }
        }
    }

    /**
     * Lists owner, admins and members as "name, " pieces, skipping the owner when it is the
     * current account's number.
     */
    private fun bindTextNameMember() {
        val nameBuf = StringBuilder()
        viewBinding.getTvOnlineStatus().visibility = View.VISIBLE
        if (conversation?.owner != null && conversation!!.owner != reengAccountHandler.myNumber) {
            nameBuf.append(
                ContactHandler.getInstance(context).findPhoneNumberInMem(
                    conversation!!.owner!!
                ).showName
            ).append(", ")
        }

        conversation?.admins?.forEach {
            nameBuf.append(
                ContactHandler.getInstance(context).findPhoneNumberInMem(
                    it
                ).showName
            ).append(", ")
        }
        conversation?.members?.forEach {
            nameBuf.append(
                ContactHandler.getInstance(context).findPhoneNumberInMem(
                    it
                ).showName
            ).append(", ")
        }
        // Deletes only the last comma: for "A, B, " (length 6) delete(4, 5) gives "A, B ".
        if (nameBuf.length > 2) nameBuf.delete(nameBuf.length - 2, nameBuf.length - 1)
        viewBinding.getTvOnlineStatus().text = nameBuf.toString()
    }

    fun drawViewAfterLoadData() {
        bindName()
        drawViewConversationType()
    }

    /**
     * Sets up the group's tag list; listPhoneNumbers must be non-null and is changed in place.
     */
    fun processTagPerson(listPhoneNumbers: MutableList<PhoneNumber>?) {
        // Removes at most one entry, the first whose number and name match the current account.
        for (tagMember in listPhoneNumbers!!) {
            if (tagMember.jidNumber == MochaSDKManager.getInstance().myNumber && tagMember.name == ReengAccountHandler.getInstance(
                    context
                ).reengAccount?.userName
            ) {
                listPhoneNumbers.remove(tagMember)
                break
            }
        }
        edtInput.getListUser().clear()
        // Puts a "tag all" entry first, whose jidNumber is the ms_tag_all string and whose name is
        // '@' plus ms_tag_all_name; onClickTagPerson detects it by that jidNumber.
        val tagPersonAll = PhoneNumber()
        tagPersonAll.jidNumber = chatFragment?.getString(R.string.ms_tag_all)
        tagPersonAll.name = "@" + chatFragment?.getString(R.string.ms_tag_all_name)
        listPhoneNumbers.add(0, tagPersonAll)
        edtInput.getListUser().addAll(listPhoneNumbers)
        // A new adapter is created on each call, so earlier filters are dropped.
        tagPersonAdapter =
            TagPersonAdapter(
                context,
                viewBinding.getEdtInputMessage(),
                listPhoneNumbers,
                this
            )
        recyclerViewTagPerson.adapter = tagPersonAdapter
        recyclerViewTagPerson.layoutManager = CustomGridLayoutManager(context, 1)
    }

    /**
     * Replaces the '@' word before the cursor with the chosen name, colors every tagged name
     * found, moves the cursor to the end and records the tag.
     */
    override fun onClickTagPerson(tagPerson: PhoneNumber) {
        val tag = TagMember()
        // The "tag all" entry gets the ms_tag_all string as msisdn and '@' plus that string as
        // tagName; others use their jidNumber.
        if (tagPerson.jidNumber?.equals(context.resources.getString(R.string.ms_tag_all))!!) {
            tag.msisdn = context.resources.getString(R.string.ms_tag_all)
            tag.name = "@" + chatFragment?.getString(R.string.ms_tag_all_name)
            tag.tagName = "@" + context.resources.getString(R.string.ms_tag_all)
        } else {
            tag.msisdn = tagPerson.jidNumber
            tag.name = tagPerson.name
            tag.tagName = "@" + tagPerson.jidNumber
        }

        val inputText = edtInput.text.toString()
        var contentEdittext = edtInput.text.toString()
        // Example: "hi @an" with the cursor at 6 finds '@' at 3, and replaceRange(3, 6, "Anna")
        // gives "hi Anna".
        val cursor: Int = contentEdittext.lastIndexOf('@', edtInput.selectionEnd)
        val replace: CharSequence =
            inputText.replaceRange(cursor, edtInput.selectionEnd, tagPerson.name!!)
        val ssbr = SpannableString(replace.toString())

        // Only the first occurrence of each name is colored, since the search always starts at
        // index 0.
        for (phoneNumber in edtInput.getListUser().toMutableList()) {
            val index = replace.indexOf(phoneNumber.name!!, 0)
            if (index >= 0) {
                val foregroundSpan = ForegroundColorSpan(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.resources.getColor(
                        R.color.ms_primary,
                        null
                    ) else context.resources.getColor(R.color.ms_primary)
                )
                ssbr.setSpan(
                    foregroundSpan,
                    index,
                    index + phoneNumber.name!!.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }

        edtInput.setText(ssbr)
        edtInput.setSelection(ssbr.length)
        listTagPerson.add(tag)
        recyclerViewTagPerson.visibility = View.GONE
    }

    /**
     * Converts dp to px at the device density: 200 dp at densityDpi 480 gives 200 * 480 / 160 =
     * 600 px.
     */
    private fun toPx(dpValue: Int, context: Context): Int {
        return dpValue * context.resources.displayMetrics.densityDpi / 160
    }

    /**
     * Four or more results fix the list at 200 dp so it scrolls; fewer let it wrap its content.
     */
    override fun onFilterPerson(results: List<PhoneNumber>?) {
        val params: ViewGroup.LayoutParams = recyclerViewTagPerson.layoutParams
        if (results?.size!! >= 4) {
            params.height = toPx(200, context)
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        recyclerViewTagPerson.layoutParams = params
    }

    /**
     * Single and group chats show the stored background; all other types clear it by passing null.
     */
    fun drawBackground() {
        if (conversation == null) return
        when (conversation?.type) {
            0, 1 -> {
                ImageShowManager.setBackgroundConversation(viewBinding.getIvBackground(), backgroundConversation)
            }
            2 -> ImageShowManager.setBackgroundConversation(
                viewBinding.getIvBackground(),
                null
            )
            else -> {
                ImageShowManager.setBackgroundConversation(viewBinding.getIvBackground(), null)
            }
        }
    }

    fun bindDataStickerCollection(listStickerCollection: List<Any>?) {
        bottomChatViewController.bindListStickerCollection(listStickerCollection)
    }

    fun progressStickerDownload(scDownloading: StickerCollection) {
        bottomChatViewController.progressStickCollectionDownloading(scDownloading)
    }

    /**
     * Forwarded only when the emotion panel exists; otherwise the event is dropped.
     */
    fun stateDownloadStickerChange(it: ChatViewModel.StickerCollectionEvent) {
        bottomChatViewController.getEmotionExtendView()?.run {
            stateDownloadStickerChange(it.stickerCollection)
        }
    }

    /**
     * Tells the emotion panel which collection was removed, with true when the event's action is
     * 2.
     */
    fun deleteStickerCollection(it: ChatViewModel.StickerCollectionEvent) {
        bottomChatViewController.getEmotionExtendView()?.run {
            stickerCollectionDeleted(it.stickerCollection, it.action == 2)
        }

    }

    /**
     * With a timer set (readTimeSeconds > 0) the label text is always refreshed but only made
     * visible when the keyboard is showing or isHitBottomChatExtend is true; with no timer it is
     * hidden.
     */
    private fun setDestructView(conversation: Conversation, isHitBottomChatExtend: Boolean = false) {
        tvDestructMessage?.apply {
            if (conversation.readTimeSeconds > 0) {
                if (bottomChatViewController.isShowingKeyboard() || isHitBottomChatExtend) {
                    visibility = View.VISIBLE
                }
                // A positive resource id gives a named timer title; otherwise the raw number of
                // seconds is formatted.
                val resourceId = Utils.getResTitleTimer(conversation.readTimeSeconds)
                text =
                    if (resourceId > 0) {
                        context.getString(
                            R.string.ms_desc_destruct_message_keyboard,
                            context.getString(resourceId)
                        )
                    } else {
                        context.getString(
                            R.string.ms_desc_destruct_message_keyboard_2,
                            conversation.readTimeSeconds
                        )
                    }
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The flag is passed on as isHitBottomChatExtend, so true makes the label visible whenever a
     * timer is set.
     */
    fun checkAndShowDestructView(isHideBottomChatExtend: Boolean = false) {
        conversation?.let {
            setDestructView(it, isHideBottomChatExtend)
        }
    }

    fun hideDestructView() {
        tvDestructMessage?.visibility = View.GONE
    }


    fun release() {
    }

    fun checkAndSetElevationAppBar() {
    }

    /**
     * The '@' marks a tag, and a tag may only start at the beginning of the text or after a space
     * or newline.
     */
    companion object {
        const val START_TAG_CHAR = '@'
        const val BEFORE_TAG_CHAR_SPACE = ' '
        const val BEFORE_TAG_CHAR_NEW_LINE = '\n'
    }
}
