/*
 * Shows a full-screen long-press menu for one chat message: a bitmap snapshot of the message view,
 * placed where the message sits on screen, a row of six reaction images with an optional
 * remove-reaction button, and a vertical list of actions. The actions depend on the message type,
 * the group permissions and whether the message is timed. onCreate inflates the layout, initView
 * builds the views, fills the list and positions everything, then setupDialog adjusts the window.
 * Each reaction tap or menu-row tap reports to clickMenu and then dismisses. dismiss also cancels
 * the coroutine scope that takes the snapshot.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.common.ItemDividerDecorator
import com.jalrolix.mochasdknew.model.MessageMenuModel
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.util.toPx
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * viewAnchor, message and conversation are read only while initView runs, so reassigning them
 * after the dialog is created does not change what is already shown.
 */
class MenuMessageDialog(
    activity: FragmentActivity,
    var viewAnchor: View,
    var message: Message,
    var conversation: Conversation,
) : Dialog(activity, R.style.MSDialogFullScreen), View.OnClickListener {

    /**
     * Created lazily on first use in initView and cancelled in dismiss, which stops a snapshot job
     * that has not finished.
     */
    private val dialogScope by lazy { CoroutineScope(Dispatchers.Main) }
    /**
     * Both methods have empty default bodies, so a listener can override only the one it needs.
     * clickReaction receives 0 to 5 for the six reaction images, or -1 for removing the reaction.
     */
    interface MenuMessageListener {
        fun clickReaction(reactionType: Int) {}
        fun onClickMenu(id: Int) {}
    }

    /**
     * Height of one menu row in pixels. It is used both as each row's layout height and,
     * multiplied by the item count, as the estimated menu height when placing the anchor, so the
     * two stay consistent.
     */
    private val sizeMenu: Int by lazy { Utils.dpToPx(40f, context) }
    private lateinit var rootView: LinearLayout
    private lateinit var rvMenu: RecyclerView
    private lateinit var imgViewAnchor: ImageView
    private lateinit var imgLike: AppCompatImageView
    private lateinit var imgHeart: AppCompatImageView
    private lateinit var imgSmile: AppCompatImageView
    private lateinit var imgSurprise: AppCompatImageView
    private lateinit var imgSad: AppCompatImageView
    private lateinit var imgAngry: AppCompatImageView
    /**
     * Nullable because it is only created when the message already carries a reaction of the
     * user's (myReaction >= 0).
     */
    private var imgRemoveReact: AppCompatImageView? = null
    private lateinit var rootViewReact: LinearLayout
    private lateinit var viewReacts: LinearLayout
    private lateinit var menuAdapter: BaseAdapter<MessageMenuModel, BaseViewHolder<MessageMenuModel>>
    private var isFullscreen: Boolean = true
    /**
     * setupDialog reads this flag. While it is false the window gets FLAG_ALT_FOCUSABLE_IM;
     * otherwise the window resizes for the soft keyboard.
     */
    private var focusable: Boolean = false
    /**
     * Must be set before the user taps. While null, taps only dismiss the dialog.
     */
    var clickMenu: MenuMessageListener? = null
    /**
     * Group restrictions apply only when the conversation has type 1 and the user is not an admin.
     * In every other case reply and forward permissions both stay true. A timed message (read time
     * > 0 and the check flag set) loses save, reply and forward but can still be copied.
     */
    private fun getItemListForMessage(): List<MessageMenuModel> {
        val isPermissionGroup: Boolean
        var isPermissionGroupForwardMessage = true
        var isTimedMessage: Boolean

        if (conversation != null
            && !conversation.isAdmin
            && 1 == conversation.type
        ) {
            isPermissionGroup = conversation.isPermissionGroupSendAnyMessage()
            isPermissionGroupForwardMessage = conversation.isPermissionGroupForwardMessage()
            conversation.isPermissionGroupPinMessage()
        } else {
            isPermissionGroup = true
        }
        isTimedMessage =
            message.getReadTimeSeconds() > 0 && message.isCheckTimedMessage()

        val messageMenuModels = ArrayList<MessageMenuModel>()
        when (message.messageType) {
            // A recalled message offers only delete-for-me and returns at once, skipping every
            // other check.
            Message.RECALL -> {
                messageMenuModels.add(
                    MessageMenuModel(
                        ChatFragment.ACTION_DELETE_ONLY_ME,
                        R.drawable.ms_ic_delete_message,
                        R.string.ms_delete
                    )
                )
                return messageMenuModels
            }

            // Call and video-call messages also get only delete-for-me, then fall through to the
            // return at the end.
            Message.CALL, Message.VIDEO_CALL -> {
                messageMenuModels.add(
                    MessageMenuModel(
                        ChatFragment.ACTION_DELETE_ONLY_ME,
                        R.drawable.ms_ic_delete_message,
                        R.string.ms_delete
                    )
                )
            }

            else -> {
                // Copy needs a text message and forward permission, but unlike save it is still
                // offered for timed messages.
                if (message.messageType == Message.TEXT
                    && isPermissionGroupForwardMessage
                ) {
                    messageMenuModels.add(
                        MessageMenuModel(
                            ChatFragment.ACTION_COPY,
                            R.drawable.ms_ic_copy_message,
                            R.string.ms_copy
                        )
                    )
                }
                if (message.messageType == Message.TEXT
                    && isPermissionGroupForwardMessage
                    && !isTimedMessage
                ) {
                    messageMenuModels.add(
                        MessageMenuModel(
                            ChatFragment.ACTION_SAVE_MESSAGE,
                            R.drawable.ms_ic_save_message,
                            R.string.ms_save_message
                        )
                    )
                }
                // Reply depends on the send-any-message permission, not the forward permission.
                // Example: a non-admin in a group where forwarding is allowed but sending is not,
                // with a sent, non-timed text message of status 1, gets copy, save, forward if
                // forwardable, delete, and delete-for-all, with no reply.
                if (Utils.isMessageReplyAble(message)
                    && isPermissionGroup && !isTimedMessage
                ) {
                    messageMenuModels.add(
                        MessageMenuModel(
                            ChatFragment.ACTION_REPLY,
                            R.drawable.ms_ic_reply_message,
                            R.string.ms_reply
                        )
                    )
                }
                if (Utils.isForwardAble(message)
                    && isPermissionGroupForwardMessage
                    && !isTimedMessage
                ) {
                    messageMenuModels.add(
                        MessageMenuModel(
                            ChatFragment.ACTION_FORWARD,
                            R.drawable.ms_ic_forward_message,
                            R.string.ms_forward
                        )
                    )
                }
                // Delete-for-me is always added for every type that reaches this branch.
                messageMenuModels.add(
                    MessageMenuModel(
                        ChatFragment.ACTION_DELETE_ONLY_ME,
                        R.drawable.ms_ic_delete_message,
                        R.string.ms_delete
                    )
                )
                // Delete-for-all only applies to messages with direction 0 (laid out on the right,
                // as sent) and status at least 1. It is the only item passed a colour, which tints
                // both its text and its icon.
                if (message.direction == 0
                    && message.status >= 1
                ) {
                    messageMenuModels.add(
                        MessageMenuModel(
                            ChatFragment.ACTION_DELETE_FOR_ALL,
                            R.drawable.ms_ic_delete_message,
                            R.string.ms_delete_for_all,
                            R.color.ms_colorCountMessageUnread
                        )
                    )
                }
            }
        }
        return messageMenuModels
    }

    /**
     * The content view must be set before initView looks up views, and setupDialog runs afterwards
     * to adjust the window attributes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ms_dialog_menu_message)
        initView()
        setupDialog()
    }

    private fun initView() {
        rootView = findViewById(R.id.rootView)
        viewReacts = rootView.findViewById(R.id.viewReact)
        rootViewReact = rootView.findViewById(R.id.rootViewReact)
        imgLike = rootView.findViewById(R.id.imgLike)
        imgHeart = rootView.findViewById(R.id.imgHeart)
        imgSmile = rootView.findViewById(R.id.imgSmile)
        imgSurprise = rootView.findViewById(R.id.imgSurprise)
        imgSad = rootView.findViewById(R.id.imgSad)
        imgAngry = rootView.findViewById(R.id.imgAngry)
        rvMenu = rootView.findViewById(R.id.rvMenu)
        imgViewAnchor = rootView.findViewById(R.id.imgAnchor)
        imgLike.setOnClickListener(this)
        imgHeart.setOnClickListener(this)
        imgSmile.setOnClickListener(this)
        imgSurprise.setOnClickListener(this)
        imgSad.setOnClickListener(this)
        imgAngry.setOnClickListener(this)
        // Taps on the background root also go to onClick, where they match no reaction image and
        // only dismiss.
        rootView.setOnClickListener(this)

        // The index passed here for each image is the same index onClick reports for that image,
        // so the two mappings must change together.
        EmojiLoaderManger.getInstance(context)
            .getBitmapReaction(0) {
                imgLike.setImageBitmap(it)
            }
        EmojiLoaderManger.getInstance(context)
            .getBitmapReaction(1) {
                imgHeart.setImageBitmap(it)
            }
        EmojiLoaderManger.getInstance(context)
            .getBitmapReaction(2) {
                imgSmile.setImageBitmap(it)
            }
        EmojiLoaderManger.getInstance(context)
            .getBitmapReaction(3) {
                imgSurprise.setImageBitmap(it)
            }
        EmojiLoaderManger.getInstance(context)
            .getBitmapReaction(4) {
                imgSad.setImageBitmap(it)
            }
        EmojiLoaderManger.getInstance(context)
            .getBitmapReaction(5) {
                imgAngry.setImageBitmap(it)
            }

        // Rows are built in code rather than from a layout: a weighted title fills the remaining
        // width, followed by a 17dp icon at the end. Each row is sizeMenu tall and at least 200dp
        // wide.
        menuAdapter = object : BaseAdapter<MessageMenuModel, BaseViewHolder<MessageMenuModel>>() {
            override fun onCreateViewHolder(
                parent: ViewGroup, viewType: Int
            ): BaseViewHolder<MessageMenuModel> {
                val r = LinearLayout(context)
                r.id = R.id.rootViewParent
                r.addRipple()
                r.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, sizeMenu
                )
                r.minimumWidth = Utils.dpToPx(200f, r.context)
                r.setPadding(
                    DimensionValue.paddingHorizontalPage,
                    DimensionValue.paddingRowVertical,
                    DimensionValue.paddingHorizontalPage,
                    DimensionValue.paddingRowVertical
                )
                r.isClickable = true
                val tvTitle = AppCompatTextView(
                    ContextThemeWrapper(
                        context,
                        R.style.MSTextView_Content
                    )
                )
                val layoutTitle = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutTitle.weight = 1f
                layoutTitle.gravity = Gravity.CENTER_VERTICAL
                tvTitle.layoutParams = layoutTitle
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                tvTitle.isSingleLine = true
                tvTitle.ellipsize = TextUtils.TruncateAt.END
                r.addView(tvTitle)

                val icMenu = AppCompatImageView(context)
                val size = Utils.dpToPx(17f, icMenu.context)
                val layoutImg = LinearLayout.LayoutParams(size, size)
                layoutImg.gravity = Gravity.CENTER_VERTICAL
                icMenu.layoutParams = layoutImg

                r.addView(icMenu)
                val vh = object : BaseViewHolder<MessageMenuModel>(r) {
                    override fun bindObject(model: MessageMenuModel) {
                        super.bindObject(model)
                        model?.let {
                            tvTitle.setText(it.idString)
                            icMenu.setImageResource(it.icon)
                            // A colorMain above -1 is treated as a colour resource and applied to
                            // both the title and the icon.
                            if (it.colorMain > -1) {
                                tvTitle.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        it.colorMain
                                    )
                                )
                                icMenu.setColorFilter(
                                    ContextCompat.getColor(
                                        context,
                                        it.colorMain
                                    ), PorterDuff.Mode.SRC_IN
                                )
                            }
                        }
                    }
                }
                // The row reads vh.data when it is tapped, so the id sent to the listener is that
                // of the model currently bound to the recycled holder.
                r.setOnClickListener {
                    clickMenu?.onClickMenu(vh.data!!.id)
                    this@MenuMessageDialog.dismiss()
                }
                return vh
            }
        }
        rvMenu.layoutManager = CustomLinearLayoutManager(rvMenu.context, RecyclerView.VERTICAL, false)
        rvMenu.adapter = menuAdapter
        rvMenu.addItemDecoration(ItemDividerDecorator(rvMenu.context))
        // The list is built once here, so the item count used just below for positioning is
        // already final.
        menuAdapter.submitList(getItemListForMessage())

        // The anchor's top margin starts as its screen y minus the status bar height, clamped to 0
        // when the anchor starts above that height. Example at density 3 with 5 rows, status bar
        // 60 and anchor height 200: menu = 600. An anchor at y=1100 gives margin 1040 and bottom
        // estimate 1040+600+96+48+200 = 1984. With a screen of 1920 and a padding of 24, the limit
        // is 1896, so the margin becomes 1896 - (600+96+48+200) = 952.
        val paramsImgAnchor = imgViewAnchor.layoutParams as LinearLayout.LayoutParams
        val locationAnchor = IntArray(2)
        viewAnchor.getLocationOnScreen(locationAnchor)
        // This local shadows the field: this.sizeMenu is one row, while the local is the whole
        // list.
        val sizeMenu = menuAdapter.getItemCount() * this.sizeMenu
        paramsImgAnchor.topMargin = locationAnchor[1]
        val currentTopMargin = locationAnchor[1]
        if (currentTopMargin < DimensionValue.statusBarHeight) {
            paramsImgAnchor.topMargin = 0
        } else {
            paramsImgAnchor.topMargin = locationAnchor[1] - DimensionValue.statusBarHeight
        }
        val menuTopMargin = paramsImgAnchor.topMargin + sizeMenu
        // The estimate adds a fixed 32dp and two 8dp allowances, plus the anchor's own height,
        // below the menu.
        val currentPosition =
            menuTopMargin + Utils.dpToPx(32f, context) + Utils.dpToPx(8f, context) * 2 + viewAnchor.height
        // Shift the anchor up so the menu below it stays on screen
        if (currentPosition > PhoneSizeHolder.heightPixels - DimensionValue.paddingRowVertical) {
            paramsImgAnchor.topMargin =
                (PhoneSizeHolder.heightPixels - DimensionValue.paddingRowVertical) - (sizeMenu + Utils.dpToPx(
                    32f, context
                ) + Utils.dpToPx(8f, context) * 2 + viewAnchor.height)
        }

        // The snapshot view is given exactly the anchor's size, so the bitmap is shown without
        // scaling against the original.
        paramsImgAnchor.width = viewAnchor.width
        paramsImgAnchor.height = viewAnchor.height

        imgViewAnchor.layoutParams = paramsImgAnchor

        // The remove button is appended after the reaction row inside rootViewReact. It is also
        // stored in the field so that onClick and the entry animation can find it.
        if (message.myReaction >= 0) {
            val imgRemoveReact = AppCompatImageView(context)
            val size = AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_remove_react, imgRemoveReact.context)
            val lParam = LinearLayout.LayoutParams(size, size)
            lParam.leftMargin = 4.toPx
            imgRemoveReact.layoutParams = lParam
            rootViewReact.addView(imgRemoveReact)
            imgRemoveReact.setImageResource(R.drawable.ms_ic_remove_react)
            imgRemoveReact.setOnClickListener(this@MenuMessageDialog)
            this.imgRemoveReact = imgRemoveReact
        }

        // Direction 1 is laid out on the left with the receive margin. Any other direction is
        // aligned right with the send margin on the right, and the anchor snapshot also keeps the
        // receive margin on its left.
        if (message.direction == 1) {
            (imgViewAnchor.layoutParams as LinearLayout.LayoutParams).let {
                it.leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_receive_message_margin_left, context)
                imgViewAnchor.layoutParams = it
            }
            (rootViewReact.layoutParams as LinearLayout.LayoutParams).let {
                it.leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_receive_message_margin_left, context)
                rootViewReact.layoutParams = it
            }
            (rvMenu.layoutParams as LinearLayout.LayoutParams).let {
                it.leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_receive_message_margin_left, context)
                rvMenu.layoutParams = it
            }
        } else {
            (imgViewAnchor.layoutParams as LinearLayout.LayoutParams).let {
                it.gravity = Gravity.RIGHT
                it.rightMargin = AndroidUtils.convertDpToPx(R.dimen.ms_send_message_margin_right, context)
                it.leftMargin = AndroidUtils.convertDpToPx(R.dimen.ms_receive_message_margin_left, context)
                imgViewAnchor.layoutParams = it
            }
            (rootViewReact.layoutParams as LinearLayout.LayoutParams).let {
                it.gravity = Gravity.RIGHT
                it.rightMargin = AndroidUtils.convertDpToPx(R.dimen.ms_send_message_margin_right, context)
                rootViewReact.layoutParams = it
            }
            (rvMenu.layoutParams as LinearLayout.LayoutParams).let {
                it.gravity = Gravity.RIGHT
                it.rightMargin = AndroidUtils.convertDpToPx(R.dimen.ms_send_message_margin_right, context)
                rvMenu.layoutParams = it
            }
        }

        // Snapshot the anchor view off the main thread, then show it on the main thread
        dialogScope.launch(AppExecutors.getInstance().dispatcher) {
            // The inner launch is a child of the same scope, so cancelling dialogScope in dismiss
            // cancels both. If the dialog closes first, the bitmap is never set.
            val bitmap = AndroidUtils.getBitmapFromView(viewAnchor)
            launch(Dispatchers.Main) {
                imgViewAnchor.setImageBitmap(bitmap)
            }
        }

        // Posted so the animation starts after the layout pass. The scale pivot is the left edge
        // for direction 1 and the right edge otherwise, always at the top, so the menu grows out
        // from the message's side. The same Animation object is started on up to three views.
        // fillAfter keeps them at full scale.
        rvMenu.post {
            val animation = ScaleAnimation(
                0f,
                1f,
                0f,
                1f,
                ScaleAnimation.RELATIVE_TO_SELF,
                if (message.direction == 1) 0f else 1f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0f
            )
            animation.duration = 180L
            animation.fillAfter = true
            animation.interpolator = DecelerateInterpolator()
            rvMenu.startAnimation(animation)
            // Visibility is switched in a further post, after the animation has started.
            rvMenu.post { rvMenu.visibility = View.VISIBLE }

            viewReacts.startAnimation(animation)
            viewReacts.post { viewReacts.visibility = View.VISIBLE }
            imgRemoveReact?.let {
                it.startAnimation(animation)
                it.post { it.visibility = View.VISIBLE }
            }
        }

    }

    /**
     * window is present once setContentView has run in onCreate. Top-left gravity with full width
     * makes the margins set in initView count from the window's top-left corner.
     */
    private fun setupDialog() {
        val lp = window!!.attributes!!
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.TOP or Gravity.LEFT
        if (!focusable) {
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        } else {
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        window?.attributes = lp
    }

    /**
     * Every tap path ends here, so the snapshot job is cancelled whichever way the dialog closes.
     */
    override fun dismiss() {
        dialogScope.cancel()
        super.dismiss()
    }

    /**
     * Views are matched by identity. The listener is called before dismiss, and a view that
     * matches nothing, such as the background root, only dismisses.
     */
    override fun onClick(v: View?) {
        if (v === imgLike) {
            clickMenu?.clickReaction(0)
        } else if (v === imgHeart) {
            clickMenu?.clickReaction(1)
        } else if (v === imgSmile) {
            clickMenu?.clickReaction(2)
        } else if (v === imgSurprise) {
            clickMenu?.clickReaction(3)
        } else if (v === imgSad) {
            clickMenu?.clickReaction(4)
        } else if (v === imgAngry) {
            clickMenu?.clickReaction(5)
        } else if (v === imgRemoveReact) {
            clickMenu?.clickReaction(-1)
        }
        dismiss()
    }
}
