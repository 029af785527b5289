/*
 * Builds a call-history detail screen entirely in code and wires its action icons to calls or
 * chats with the record's friendNumber. onCreateView creates a MotionLayout holding a header
 * image, a back icon, the avatar, name and phone, three action icons with captions, a "detail"
 * title and a RecyclerView, all placed with ConstraintLayout constraints. onViewCreated then reads
 * the CallHistory passed by newInstance, fills the avatar, name and phone, and gives the adapter
 * the record followed by its children. onClick resolves which icon was tapped by comparing
 * runtime-generated view ids, and hands off to MainChatActivity.
 */
package com.jalrolix.mochasdknew.ui.call_history

import android.graphics.Typeface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.CallHistory
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.CallOptionDialog
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.addRippleBorderLess
import com.jalrolix.mochasdknew.widget.RoundedImageView

class CallHistoryDetailFragment : BaseFragmentFullScreen() {

    companion object {
        /**
         * Stores the record under the "data" key, which onViewCreated reads back with
         * getSerializable. The record is kept in the arguments bundle so it is there again when
         * the fragment is recreated.
         */
        fun newInstance(callHistory: CallHistory): CallHistoryDetailFragment {
            val bundle = bundleOf("data" to callHistory)
            val fragment = CallHistoryDetailFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null until onViewCreated finds the "data" argument. Every click branch returns early
     * while it is null, so taps before that point, or with no argument, do nothing.
     */
    private var callHistory: CallHistory? = null

    /**
     * These views are assigned in onCreateView. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var imgAvatar: RoundedImageView
    lateinit var tvName: AppCompatTextView
    lateinit var tvPhone: AppCompatTextView
    lateinit var tvDetail: AppCompatTextView
    lateinit var recyclerView: RecyclerView
    lateinit var icMessage: AppCompatImageView
    lateinit var icCallVideo: AppCompatImageView
    lateinit var icCallAudio: AppCompatImageView

    lateinit var callDetailAdapter: CallDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callDetailAdapter = CallDetailAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This value is used as the back icon's width and height, not as a margin. rightMarginIcon
        // supplies the top margin of the action icons and their captions.
        val topMargin = Utils.dpToPx(40f, requireContext())
        val rightMarginIcon = Utils.dpToPx(10f, requireContext())
        val root = MotionLayout(requireContext())
        // The -1 arguments are MATCH_PARENT, so the root fills the coordinator in both directions.
        root.layoutParams = CoordinatorLayout.LayoutParams(-1, -1)
        root.setBackgroundColor(ContextCompat.getColor(root.context, R.color.ms_colorWhite))

        val imgHeader = AppCompatImageView(requireContext()).apply {
            val params = ConstraintLayout.LayoutParams(
                -1,
                Utils.dpToPx(110f, this.context)
            )
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams = params
            id = ViewCompat.generateViewId()
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ms_bg_app_bar)
        }
        root.addView(imgHeader)

        val toolbar = AppCompatImageView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSIconAppBarStyle
            )
        ).apply {
            val params = ConstraintLayout.LayoutParams(
                topMargin,
                topMargin
            )
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.leftMargin = Utils.dpToPx(8f, requireContext())
            layoutParams = params
            // The fragment itself is the click listener. The back icon's id (R.id.icBackToolbar)
            // matches no branch of onClick here, so only super.onClick sees that tap.
            setOnClickListener(this@CallHistoryDetailFragment)
            setImageResource(R.drawable.ms_ic_back)
            id = R.id.icBackToolbar
        }

        toolbar.addRippleBorderLess()
        root.addView(toolbar)

        icBackToolbar = toolbar

        // part center
        val bgView = View(requireContext()).apply {
            val params = ConstraintLayout.LayoutParams(
                -1,
                0
            )
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams = params
            setBackgroundResource(R.drawable.ms_bg_tablayout_home)
        }

        root.addView(bgView)

        imgAvatar = RoundedImageView(requireContext()).apply {
            val size = Utils.dpToPx(80f, requireContext())
            val params = ConstraintLayout.LayoutParams(
                size,
                size
            )
            // The avatar's top lines up with the top of the back icon, plus a 10dp margin, and it
            // is centred horizontally between the parent edges.
            params.topToTop = icBackToolbar!!.id
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            params.topMargin = Utils.dpToPx(10f, requireContext())
            layoutParams = params
            radius = (
                Utils.convertDpToPx(
                    R.dimen.ms_radius_avatar,
                    requireContext()
                )
            )
            id = ViewCompat.generateViewId()
        }
        root.addView(imgAvatar)

        tvName = AppCompatTextView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSTextView_Title
            )
        ).apply {
            val params = ConstraintLayout.LayoutParams(
                -2,
                -2
            )
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToBottom = imgAvatar.id
            params.topMargin = Utils.dpToPx(10f, requireContext())
            layoutParams = params
            id = ViewCompat.generateViewId()
        }
        root.addView(tvName)

        tvPhone = AppCompatTextView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSTextView_Content_Description
            )
        ).apply {
            val params = ConstraintLayout.LayoutParams(
                -2,
                -2
            )
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToBottom = tvName.id
            layoutParams = params
            id = ViewCompat.generateViewId()
        }
        root.addView(tvPhone)

        val size = Utils.dpToPx(50f, requireContext())
        // The video and message icons are created first, with only an id, because the audio icon's
        // params refer to icCallVideo.id. Their own params are set after all three ids exist.
        icCallVideo = AppCompatImageView(requireContext()).apply {
            id = ViewCompat.generateViewId()
            setImageResource(R.drawable.ms_ic_call_video_menu)
            isClickable = true
            addRippleBorderLess()
            setOnClickListener(this@CallHistoryDetailFragment)
        }

        icMessage = AppCompatImageView(requireContext()).apply {
            id = ViewCompat.generateViewId()
            setImageResource(R.drawable.ms_ic_message)
            addRippleBorderLess()
            isClickable = true
            setOnClickListener(this@CallHistoryDetailFragment)
        }

        icCallAudio = AppCompatImageView(requireContext()).apply {
            val params = ConstraintLayout.LayoutParams(
                size,
                size
            )
            // Audio, video and message are linked left-to-right, from the parent's left edge to
            // its right edge, into a horizontal chain. The chain style is set here because audio
            // is the chain head, and CHAIN_SPREAD spaces the three equally.
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToLeft = icCallVideo.id
            params.topToBottom = tvPhone.id
            params.horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_SPREAD
            params.topMargin = rightMarginIcon
            layoutParams = params
            isClickable = true
            id = ViewCompat.generateViewId()
            setImageResource(R.drawable.ms_ic_call_audio_menu)
            addRippleBorderLess()
            setOnClickListener(this@CallHistoryDetailFragment)
        }

        icCallVideo.layoutParams = ConstraintLayout.LayoutParams(
            size,
            size
        ).apply {
            leftToRight = icCallAudio.id
            rightToLeft = icMessage.id
            // Video and message take their vertical position from the audio icon rather than from
            // tvPhone, so the three stay on one row.
            topToTop = icCallAudio.id
        }
        root.addView(icCallVideo)

        icMessage.layoutParams = ConstraintLayout.LayoutParams(
            size,
            size
        ).apply {
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            leftToRight = icCallVideo.id
            topToTop = icCallAudio.id
        }
        root.addView(icMessage)
        root.addView(icCallAudio)

        val tvVideo = AppCompatTextView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSTextView_Content_Description_Small
            )
        ).apply {
            val params = ConstraintLayout.LayoutParams(
                -2,
                -2
            )
            params.leftToLeft = icCallAudio.id
            params.topToBottom = icCallAudio.id
            params.rightToRight = icCallAudio.id
            params.topMargin = rightMarginIcon
            layoutParams = params
            id = ViewCompat.generateViewId()
            // This caption sits under the audio icon. It shows ms_action_only_call even though the
            // variable is named tvVideo.
            setText(R.string.ms_action_only_call)
        }
        root.addView(tvVideo)

        tvDetail = AppCompatTextView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSTextView_Title
            )
        ).apply {
            // The width is MATCH_PARENT with a left page margin. The top is placed below the audio
            // caption with a 16dp gap.
            val params = ConstraintLayout.LayoutParams(
                -1,
                0
            )
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.leftMargin = Utils.convertDpToPx(R.dimen.ms_padding_page, requireContext())
            params.topToBottom = tvVideo.id
            params.topMargin = Utils.dpToPx(16f, this.context)
            layoutParams = params
            textSize = 14f
            setText(R.string.ms_detail)
            typeface = Typeface.DEFAULT_BOLD
            id = ViewCompat.generateViewId()
        }
        root.addView(tvDetail)

        // stretch the background from the avatar down to the detail title
        bgView.layoutParams =
            (bgView.layoutParams as ConstraintLayout.LayoutParams).apply {
                // With an 80dp avatar and a 43dp top margin, the background begins 43dp below the
                // avatar's top edge. The lower 37dp of the avatar therefore overlaps it, and the
                // background ends level with the bottom of tvDetail.
                topToTop = imgAvatar.id
                bottomToBottom = tvDetail.id
                this.topMargin = Utils.dpToPx(43f, requireContext())
            }

        val tvMessage = AppCompatTextView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSTextView_Content_Description_Small
            )
        ).apply {
            val params = ConstraintLayout.LayoutParams(
                -2,
                -2
            )
            // This caption is centred under the video icon and shows ms_video. It has no id
            // because nothing is constrained to it.
            params.leftToLeft = icCallVideo.id
            params.topToBottom = icCallVideo.id
            params.rightToRight = icCallVideo.id
            params.topMargin = rightMarginIcon
            layoutParams = params
            setText(R.string.ms_video)
        }

        root.addView(tvMessage)

        val tvCallvideo = AppCompatTextView(
            ContextThemeWrapper(
                requireContext(),
                R.style.MSTextView_Content_Description_Small
            )
        ).apply {
            val params = ConstraintLayout.LayoutParams(
                -2,
                -2
            )
            // This caption is centred under the message icon and shows ms_message, even though the
            // variable is named tvCallvideo.
            params.leftToLeft = icMessage.id
            params.topToBottom = icMessage.id
            params.rightToRight = icMessage.id
            params.topMargin = rightMarginIcon
            layoutParams = params
            setText(R.string.ms_message)
        }
        root.addView(tvCallvideo)

        recyclerView = RecyclerView(requireContext()).apply {
            // A height of 0 between tvDetail's bottom and the parent's bottom makes the list fill
            // all remaining vertical space.
            val params = ConstraintLayout.LayoutParams(
                -1,
                0
            )
            params.topToBottom = tvDetail.id
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.topMargin = Utils.dpToPx(8f, this.context)
            layoutParams = params
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = callDetailAdapter
        }
        root.addView(recyclerView)

        // The insets callback is registered on the root. The base class then calls insetsView,
        // which pushes the back icon below the status area.
        applyListenerInset(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws ClassCastException if "data" holds any other Serializable type. If the
        // argument is missing, the whole block is skipped and the header fields stay empty.
        arguments?.getSerializable("data")?.let {
            it as CallHistory
            callHistory = it
            val phoneNumber =
                ContactHandler.getInstance(view.context).findPhoneNumberInMem(it.friendNumber)
            AvatarLoaderManager.getInstance().showAvatarUser(imgAvatar, phoneNumber)
            tvName.text = phoneNumber.showName
            tvPhone.text = phoneNumber.jidNumber

            // The list is mixed-type: the parent record comes first, then its child records. For
            // example, a record with two children gives a 3-item list with the parent at index 0.
            val list = mutableListOf<Any>(it)
            if (it.listChild != null) {
                list.addAll(it.listChild!!)
            }
            callDetailAdapter.submitList(list)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun insetsView(view: View, insetTop: Int, insetRight: Int) {
        // The adjustment runs only while the base class's isSetInset flag is false.
        if (!isSetInset) {
            icBackToolbar?.let {
                val params = it.layoutParams
                if (params != null) {
                    if (params is ConstraintLayout.LayoutParams) {
                        // The inset is added to a 5dp offset instead of the icon's existing
                        // margin. For example, a 72px top inset at a density of 2 gives 72 + 10 =
                        // 82px.
                        params.topMargin = insetTop + Utils.dpToPx(5f, this.requireContext())
                    }

                    // Reassigning the params makes the view request a new layout, so the new
                    // margin takes effect.
                    icBackToolbar?.layoutParams = params
                }
            }
            // The value passed as insetRight becomes the root's bottom padding, which also
            // shortens the RecyclerView's space.
            view.setPadding(0, 0, 0, insetRight)
        }
    }

    override fun onClick(v: View) {
        // The base handler runs first for every tap. The branches below match the three action
        // icons by their generated ids, and any other id does nothing here.
        super.onClick(v)
        when (v.id) {
            icCallAudio.id -> {
                val callHistory = callHistory ?: return
                val activity = activity
                // The call only proceeds when the host is a MainChatActivity. Under any other host
                // the tap is ignored.
                if (activity != null && activity is MainChatActivity) {
                    // When call-out is enabled, the user chooses between the two call types in
                    // CallOptionDialog. The third startCall argument is true only for the call-out
                    // choice.
                    if (MochaSDKManager.getInstance().checkEnableCallOut()) {
                        val dialog =
                            CallOptionDialog.newInstance(callHistory.friendNumber, true)
                        dialog.listener = (object : CallOptionDialog.CallOptionListener {
                            override fun onClickCallData(phoneNumber: String) {
                                activity.startCall(phoneNumber, false, false)
                            }

                            override fun onClickCallOut(phoneNumber: String) {
                                activity.startCall(phoneNumber, false, true)
                            }
                        })
                        dialog.show(childFragmentManager, "CallOptionDialog")
                    } else {
                        // Without call-out, the tap goes straight to the same startCall arguments
                        // as the dialog's data-call option.
                        activity.startCall(callHistory.friendNumber, false, false)
                    }
                }
            }
            icCallVideo.id -> {
                val callHistory = callHistory ?: return
                val activity = activity
                if (activity != null && activity is MainChatActivity) {
                    // The video icon is the only caller that passes true as the second startCall
                    // argument.
                    activity.startCall(callHistory.friendNumber, true, false)
                }
            }
            icMessage.id -> {
                val callHistory = callHistory ?: return
                val activity = activity
                if (activity != null && activity is MainChatActivity) {
                    // This opens a conversation with the same friendNumber that the call buttons
                    // use.
                    activity.startConversation(callHistory.friendNumber)
                }
            }
        }
    }
}
