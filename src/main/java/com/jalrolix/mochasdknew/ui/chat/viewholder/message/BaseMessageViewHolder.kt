/*
 * Base holder for one chat message row in a list. bindObject casts the adapter item's payload to
 * Message, may start the timed-message display, then calls the position-type and resend hooks that
 * subclasses override. Handlers and dimensions are resolved lazily from the holder's context. The
 * row's child views are nullable fields: subclasses assign the ones their layout has, and this
 * class creates the time header, quick-react icon and reaction group on demand, adds them to
 * rootViewMessage and keeps them for later binds. Reply, time-header and reaction drawing all read
 * message, so they need bindObject to have run first.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.graphics.Bitmap
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.TimedMessageManager
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageAdapterListener
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.toPx
import com.jalrolix.mochasdknew.widget.EmoTextViewListChat
import com.jalrolix.mochasdknew.widget.RoundedImageView
import com.jalrolix.mochasdknew.widget.ViewReactionGroup
import java.io.File

/**
 * Subclasses supply the main content view through getViewContentMain and fill in whichever
 * nullable view fields their layout has. Implementing View.OnClickListener lets subclasses send
 * reply-preview and resend clicks to onClick.
 */
abstract class BaseMessageViewHolder(view: View) :
    BaseViewHolder<DataMessageAdapter<Any>>(view), View.OnClickListener {

    /**
     * Set only in bindObject. bindReplyMessage checks isInitialized first; the other readers
     * assume a bind has already happened.
     */
    lateinit var message: Message

    var clickListener: MessageAdapterListener? = null

    /**
     * Resolved on first use. Its fontSize is read by init and showInfoMessage to size the reply
     * texts and the time header.
     */
    val settingHandler: SettingHandler by lazy {
        SettingHandler.getInstance(
            context
        )
    }

    /**
     * Pixel value of a dimension resource, computed once per holder on first access.
     */
    val paddingMessage: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_padding_message,
            context
        )
    }

    /**
     * Pixel edge length used for both the width and the height of the reply thumbnail.
     */
    private val sizeReplyImage by lazy {
        AndroidUtils.convertDpToPx(R.dimen.ms_max_width_image_reply, context)
    }

    val paddingBottomTime: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_padding_bottom_message_has_time,
            context
        )
    }

    val reengAccountHandler: ReengAccountHandler by lazy {
        ReengAccountHandler.getInstance(
            context
        )
    }

    val contactHandler: ContactHandler by lazy {
        ContactHandler.getInstance(
            context
        )
    }

    /**
     * message attribute for reply
     */
    var viewReply: ConstraintLayout? = null
    var tvTitleReply: AppCompatTextView? = null
    var tvContentReply: EmoTextViewListChat? = null
    var imgReply: RoundedImageView? = null

    var viewProgress: View? = null
    var progressBar: LinearProgressIndicator? = null

    var conversation: Conversation? = null
    var tvTime: AppCompatTextView? = null
    var tvTimeTop: AppCompatTextView? = null
    var imgQuickReact: AppCompatImageView? = null
    var viewReact: ViewReactionGroup? = null
    var tvElapsedTime: AppCompatTextView? = null
    var isEndPosition = false
    var viewContentBase: View? = null
    var icResend: AppCompatImageView? = null

    var onClickTag: TagMember.OnClickTag? = null
    /**
     * Looked up once when the holder is built. If the layout has no rootView id, this is null and
     * any header, quick-react or reaction view created later is never added to the hierarchy.
     */
    var rootViewMessage: ConstraintLayout? = view.findViewById<ConstraintLayout>(R.id.rootView)
    /**
     * Read only for domainImageV1 when building a reply preview URL. While this is null, a null
     * domain is passed to getUrlWithDomain.
     */
    var urlConfigHelper: UrlConfigHelper? = null

    /**
     * The view that gets the long-click handler, anchors the reaction views, and serves as
     * fallback for the time header and getBottomView.
     */
    abstract fun getViewContentMain(): View?

    open fun init() {
        getViewContentMain()?.setOnLongClickListener { v: View? ->
            clickListener?.longClickMessage(
                adapterPosition,
                message,
                v!!
            )
            true
        }
        tvContentReply?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 15).toFloat())
        tvTitleReply?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 13).toFloat())
    }

    open fun bindResendIcon() {

    }

    /**
     * Order matters: super stores data before message is cast from it, and a non-Message payload
     * throws ClassCastException here. The timed display runs only when isCheckTimedMessage is
     * true, and the position and resend hooks run afterwards.
     */
    override fun bindObject(data: DataMessageAdapter<Any>) {
        super.bindObject(data)
        this.message = this.data?.data as Message
        if (this.message!!.isCheckTimedMessage()) {
            processTimedMessage()
        }
        changePositionType()
        bindResendIcon()
    }

    /**
     * By default this only calls setPadding, which does nothing here. Subclasses override it,
     * presumably using the position-type constants below.
     */
    open fun changePositionType() {
        setPadding()
    }

    /**
     * Progress comes from message.progress. API 24 and up use the overload that can animate; older
     * versions set the value directly without animation. When the message is not loading, the bar
     * is set to GONE.
     */
    open fun bindProgress(animation: Boolean = true) {
        if (message!!.isLoading) {
            progressBar?.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar?.setProgress(message!!.progress, animation)
            } else {
                progressBar?.progress = message!!.progress
            }
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Searches only ContactHandler's in-memory data, so a contact that is not cached yields null.
     */
    fun getPhoneNumber(jidNumber: String): PhoneNumber? {
        return ContactHandler.getInstance(context).findPhoneNumberInMem(jidNumber)
    }

    /**
     * Falls back to the raw jid when no cached contact or show name exists; for example, an
     * unknown number returns itself.
     */
    fun getShowName(jidNumber: String): String? {
        return getPhoneNumber(jidNumber)?.showName ?: jidNumber
    }

    /**
     * The title depends on direction. With direction 0, the reply's member is compared with the
     * sender; otherwise the sender's name is combined with either ms_you, when the reply's member
     * is the own number, or that member's name. The content then depends on the reply's subtype.
     */
    open fun bindReplyMessage() {
        if (!this::message.isInitialized) {
            return
        }
        // Returns without touching any reply view when the message has no reply.
        val replyMessage = message.replyMessage ?: return
        if (message.direction == 0) {
            if (replyMessage.member == message.senderNumber) {
                tvTitleReply?.setText(R.string.ms_replied_yourself)
            } else {
                // Uses the cached contact's show name when one exists, otherwise the raw member
                // string.
                val phone = contactHandler.findPhoneNumberInMem(replyMessage.member)
                if (phone != null) {
                    tvTitleReply?.setText(
                        resources.getString(
                            R.string.ms_replied,
                            phone.showName
                        )
                    )
                } else {
                    tvTitleReply?.setText(
                        resources.getString(
                            R.string.ms_replied,
                            replyMessage.member
                        )
                    )
                }
            }
        } else {
            // Computed before branching because both later non-self branches pass it as the first
            // format argument.
            val name = getShowName(message.senderNumber)
            if (replyMessage.member == message.senderNumber) {
                tvTitleReply?.setText(
                    context.getString(
                        R.string.ms_receive_replied_yourself,
                        getShowName(replyMessage.member)
                    )
                )
            } else if (reengAccountHandler.myNumber == replyMessage.member) {
                tvTitleReply?.setText(
                    context.getString(
                        R.string.ms_receive_replied,
                        name,
                        getString(R.string.ms_you)
                    )
                )
            } else {
                tvTitleReply?.setText(
                    context.getString(
                        R.string.ms_receive_replied,
                        name,
                        getShowName(replyMessage.member)
                    )
                )
            }
        }
        // Sub types 2 and 4 are shown as an image preview
        if (replyMessage.subTypeInt == 2 ||
            replyMessage.subTypeInt == 4
        ) {
            imgReply?.setVisibility(View.VISIBLE)
            tvContentReply?.setVisibility(View.GONE)
            imgReply?.getLayoutParams()?.width = sizeReplyImage
            imgReply?.getLayoutParams()?.height = sizeReplyImage
            // A reply whose member is the own number, shown on a direction 0 message, loads
            // straight from the reply's filePath. Every other case first looks for a cached local
            // copy.
            if (replyMessage.member == reengAccountHandler.myNumber
                && message.direction == 0
            ) {
                ImageShowManager.showImageMessage(
                    imgReply!!,
                    replyMessage.filePath,
                    sizeReplyImage,
                    sizeReplyImage
                )
            } else {
                // The path is pathFolderApp + "/images/IMG_" + msgId + ".jpg"; for example, msgId
                // 7 gives <pathFolderApp>/images/IMG_7.jpg.
                val path = File(
                    MochaSDKManager.getInstance().pathFolderApp + "/images/IMG_" + replyMessage.msgId + ".jpg"
                )
                if (path.exists()) {
                    ImageShowManager.showImageMessage(
                        imgReply!!,
                        path.absolutePath,
                        sizeReplyImage,
                        sizeReplyImage
                    )
                } else {
                    // No local copy exists, so the image is loaded from a URL joined from
                    // domainImageV1 and the reply's link.
                    val urlPreview = UrlConfigHelper.getUrlWithDomain(
                        urlConfigHelper?.domainImageV1,
                        replyMessage.link
                    )
                    ImageShowManager.showImageMessage(
                        imgReply!!,
                        urlPreview,
                        sizeReplyImage,
                        sizeReplyImage
                    )
                }
            }
        } else {
            imgReply?.setVisibility(View.GONE)
            tvContentReply?.setVisibility(View.VISIBLE)
            // Subtype 1 sets the body through setContent and adds left and right quote drawables.
            // Other subtypes take their text from Utils.getContentMessage and clear all drawables,
            // so a recycled row does not keep quotes from an earlier bind.
            if (replyMessage.subTypeInt == 1) {
                tvContentReply?.setContent(replyMessage.body ?: "")
                tvContentReply?.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ms_ic_quote_left,
                    0,
                    R.drawable.ms_ic_quote_right,
                    0
                )
                // setCompoundDrawablePadding takes pixels, so this is 15 px, not dp.
                tvContentReply?.setCompoundDrawablePadding(15)
            } else {
                tvContentReply?.text =
                    Utils.getContentMessage(replyMessage.subTypeInt, replyMessage.body, context)
                tvContentReply?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    fun setPadding() {

    }

    open fun showInfoMessage(
        isTop: Boolean = false,
        isMiddle: Boolean = false,
        isCompact: Boolean = false
    ) {
        // The time header is built once per holder and added to rootViewMessage. Later binds reuse
        // it and update its height and text.
        if (message.isShowInfo && isTop) {
            if (tvTimeTop == null) {
                val contextThemeWrapper = ContextThemeWrapper(
                    context,
                    R.style.MSTextView_Content_TimeTopMessage
                )
                // Runs only on the first qualifying bind of this holder. The new view's
                // constraints and its attachment to rootViewMessage are set here and carry over to
                // later binds.
                tvTimeTop = AppCompatTextView(contextThemeWrapper, null, 0).apply {
                    id = ViewCompat.generateViewId()
                    // Compact mode gives a 1 px height so the header takes almost no space but
                    // keeps its place above the content; otherwise the height is 30 dp.
                    val height = if (isCompact) {
                        1
                    } else {
                        Utils.dpToPx(30F, context)
                    }
                    val layoutParams = ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height
                    ).apply {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                        rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    }
                    // The view below the header is the reply container if present, else the main
                    // content. Its top is detached from the parent and chained to the header's
                    // bottom. The cast requires that view to exist and to have ConstraintLayout
                    // params, or it throws.
                    val viewUnder = if (viewReply != null) viewReply else getViewContentMain()
                    (viewUnder?.layoutParams as ConstraintLayout.LayoutParams).apply {
                        topToTop = ConstraintLayout.LayoutParams.UNSET
                        topToBottom = id
                    }
                    this.layoutParams = layoutParams
                    // Top padding comes from ms_margin_contents_message, and the text size uses
                    // the same fontSize + 13 dip rule as the reply title.
                    setPadding(0, AndroidUtils.convertDpToPx(R.dimen.ms_margin_contents_message, context), 0, 0)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, (settingHandler.fontSize + 13).toFloat())
                    rootViewMessage?.addView(this)
                    text = Utils.convertToTimeString(resources, message.time)
                }
            } else {
                // The time header already exists, only its height and text change
                if (isCompact) {
                    // Only the height and text change on reuse, followed by requestLayout so the
                    // new height takes effect.
                    tvTimeTop!!.getLayoutParams()?.height = 1
                } else {
                    tvTimeTop!!.getLayoutParams()?.height = Utils.dpToPx(30F, context)
                }
                tvTimeTop!!.text = Utils.convertToTimeString(resources, message.time)
                tvTimeTop!!.requestLayout()
            }
        }
    }

    open fun showImage() {

    }

    /**
     * Returns tvTime when the subclass has one, otherwise the main content view.
     */
    open fun getBottomView(): View? {
        return tvTime ?: this.getViewContentMain()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.viewContentReply -> {
                // Requires the bound message to have a reply, because the reply's msgId is
                // force-unwrapped.
                clickListener?.gotoMessageWasReply(message.replyMessage?.msgId!!)
            }

            R.id.icResend -> {
                // Reports the retry with the current position, then hides the icon right away
                // without waiting for the result.
                clickListener?.clickRetry(message, adapterPosition)
                icResend?.visibility = View.GONE
            }

            else -> {
            }
        }
    }

    open fun showTextTime() {

    }

    /**
     * Only hiding has a default here; showTextTime and bindTextTime are empty hooks.
     */
    open fun hideTextTime() {
        tvTime?.visibility = View.GONE
    }

    open fun bindTextTime() {

    }

    /**
     * Recalled messages hide both reaction views and pin the content to the parent's bottom with
     * no margin. Only conversation types 0 and 1 go further. The quick-react icon shows when a
     * direction 1 message's id equals messageId, when the message has any reactions, or when
     * myReaction is 0 or more.
     */
    open fun drawReactView(messageId: Long = -1L) {
        when (message.messageType) {
            Message.RECALL -> {
                viewReact?.visibility = View.GONE
                imgQuickReact?.visibility = View.GONE
                getViewContentMain()?.apply {
                    if (layoutParams != null) {
                        (layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                            ConstraintLayout.LayoutParams.PARENT_ID
                        (layoutParams as ConstraintLayout.LayoutParams).bottomMargin = 0.toPx
                        getViewContentMain()?.layoutParams = layoutParams
                    }
                }
                return
            }
        }
        // A null conversation also returns here, since neither comparison matches.
        if (!(conversation?.type == 0 || conversation?.type == 1)) {
            return
        }
        // For example, a direction 0 message with countReaction 0 and myReaction -1 takes the else
        // branch and the icon is hidden.
        if ((message.direction == 1 && message.id == messageId) || message.countReaction > 0 || message.myReaction > -1) {
            if (imgQuickReact == null) {
                // Built once as a 24 dp circle with 2 dp elevation, right-aligned to the content.
                // Its top and bottom are both tied to the content's bottom edge, which centres it
                // on that edge. The content gets a 15 dp bottom margin to the parent to leave
                // room.
                imgQuickReact = AppCompatImageView(context).apply {
                    isClickable = true
                    ViewCompat.setElevation(this, 2.toPx.toFloat())
                    id = ViewCompat.generateViewId()
                    layoutParams = ConstraintLayout.LayoutParams(24.toPx, 24.toPx).apply {
                        rightToRight = getViewContentMain()?.id ?: 0
                        bottomToBottom = getViewContentMain()?.id ?: 0
                        topToBottom = getViewContentMain()?.id ?: 0
                        (getViewContentMain()?.layoutParams as ConstraintLayout.LayoutParams?)?.apply {
                            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                            bottomMargin = 15.toPx
                        }
                        rightMargin = 8.toPx
                    }
                    val padding = 4.toPx
                    setBackgroundResource(R.drawable.ms_bg_circle_reaction)
                    setPadding(padding, 5.toPx, padding, padding)
                    rootViewMessage?.addView(this)
                    // The listener reads the holder's message field when clicked, so it always
                    // reports the currently bound message.
                    setOnClickListener {
                        clickListener?.clickQuickReact(message)
                    }
                }
            } else {
                (getViewContentMain()?.layoutParams as ConstraintLayout.LayoutParams?)?.apply {
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomMargin = 15.toPx
                }
                getViewContentMain()?.requestLayout()
            }
            // A value of -1 shows the default react icon. Any other value is turned into a bitmap
            // by EmojiLoaderManger and set through its callback.
            if (message.myReaction == -1) {
                imgQuickReact?.setImageResource(R.drawable.ms_ic_react)
            } else {
                EmojiLoaderManger.getInstance(context).getBitmapReaction(message.myReaction) { bmp: Bitmap ->
                    imgQuickReact?.setImageBitmap(bmp)
                }
            }
            imgQuickReact?.visibility = View.VISIBLE
        } else {
            imgQuickReact?.visibility = View.GONE
            // Without a quick-react icon, the content goes back to sitting on the parent's bottom
            // with zero margin.
            getViewContentMain()?.apply {
                if (layoutParams != null) {
                    (layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                        ConstraintLayout.LayoutParams.PARENT_ID
                    (layoutParams as ConstraintLayout.LayoutParams).bottomMargin = 0.toPx
                    getViewContentMain()?.layoutParams = layoutParams
                }
            }
        }
        if (message.countReaction > 0) {
            if (viewReact == null) {
                // Created once and placed 8 dp to the left of the quick-react icon, aligned to its
                // top and bottom. If that icon does not exist yet, each constraint gets id 0.
                viewReact = ViewReactionGroup(context).apply {
                    isClickable = true
                    id = ViewCompat.generateViewId()
                    ViewCompat.setElevation(this, 2.toPx.toFloat())
                    layoutParams = ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topToTop = imgQuickReact?.id ?: 0
                        bottomToBottom = imgQuickReact?.id ?: 0
                        rightToLeft = imgQuickReact?.id ?: 0
                        rightMargin = 8.toPx
                    }
                    rootViewMessage?.addView(this)
                    setOnClickListener(object : OnSingleClickListener() {
                        override fun onSingleClick(view: View) {
                            clickListener?.openReactionDetail(message)
                        }
                    })
                }
            }
            // Refreshed on every bind from the message's reaction list and count.
            viewReact?.setData(message.listReaction, message.countReaction)
            viewReact?.visibility = View.VISIBLE
        } else {
            viewReact?.visibility = View.GONE
        }
    }

    /**
     * start timeline cho tin nhan mat
     */
    private fun processTimedMessage() {
        if (tvElapsedTime != null) {
            if (message!!.getReadTimeSeconds() > 0) {
                tvElapsedTime!!.visibility = View.VISIBLE
                tvElapsedTime!!.text = message!!.getElapsedTime()
                if (message!!.canStartTimedMessage()) {
                    TimedMessageManager.getInstance().startCountDownMessage(message)
                }
            } else {
                tvElapsedTime!!.visibility = View.GONE
            }
        }
    }

    /**
     * update timeline cho tin nhan mat
     */
    fun updateTimedMessage() {
        if (tvElapsedTime != null) {
            if (message!!.getReadTimeSeconds() > 0) {
                tvElapsedTime!!.visibility = View.VISIBLE
                tvElapsedTime!!.text = message!!.getElapsedTime()
            } else {
                tvElapsedTime!!.visibility = View.GONE
            }
        }
    }

    open fun updateStatusMessage() {

    }

    open fun updateStatusMessage(messageId: Long) {

    }

    /**
     * Values for a message's place within a run of rows. This class does not read them;
     * changePositionType overrides in subclasses can.
     */
    companion object {
        const val ALONE_TYPE = 0
        const val START_TYPE = 1
        const val BETWEEN_TYPE = 2
        const val END_TYPE = 3
    }
}
