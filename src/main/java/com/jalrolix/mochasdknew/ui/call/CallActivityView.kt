/*
 * Drives an in-call screen: it binds the activity's views to a CallHandler, copies the handler's
 * flags into local fields, and redraws buttons, labels and video views when the handler reports
 * state, stream or network changes. Most handler callbacks that touch views are relaunched on the
 * main dispatcher. The fields callState, isCallVideo, isEnableVideo and isPartnerEnableChatVideo
 * together decide which icons, avatar and video surfaces are visible. Local and remote video are
 * drawn into texture views that are created when first needed and then paused or resumed through
 * the handler as lifecycle and picture-in-picture calls arrive. The host must forward onStart,
 * onStop, onDestroy and the PiP methods; onDestroy unregisters the listeners and drops the
 * activity reference.
 */
package com.jalrolix.mochasdknew.ui.call

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.Visibility

import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.handler.call.CallStateListener
import com.jalrolix.core.handler.call.StreamAddedListener
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.glide.BlurTransformation
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.AnimationUtil
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.stringee.StringeeStream
import com.jalrolix.stringee.VideoScaleType
import com.jalrolix.stringee.VideoViewTextureView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements both handler listener interfaces, so one instance receives call state and stream
 * callbacks, and it is also the click listener for every control wired in initView and
 * showCallReceiveLayout.
 */
@SuppressLint("StaticFieldLeak", "ClickableViewAccessibility")
class CallActivityView(activity: AppCompatActivity, private val callHandler: CallHandler) : CallStateListener, StreamAddedListener,
        View.OnClickListener {
    /**
     * Bottom control bar; hideControlView slides it down by its own height and showControlView
     * returns it to translation 0.
     */
    private var rootViewControl: ConstraintLayout? = null
    private lateinit var viewRemote: ViewGroup
    /**
     * Last state reported by the handler. Several methods compare it with 198: below that the
     * video button is disabled and remote streams are stored but not drawn.
     */
    private var callState = 0
    private var isEnableAudio = false
    private var isEnableVideo = false
    /**
     * isCallVideo picks which icon set setImageBtnVideo uses, isEnableVideo decides whether the
     * local card is shown, and isPartnerEnableChatVideo decides whether the remote view replaces
     * the avatar.
     */
    private var isCallVideo = false
    private var isEnableSpeaker = false
    private var btnSwitchVideo: AppCompatImageView? = null
    private var btnSwitchCamera: AppCompatImageView? = null
    private var btnSwitchAudio: AppCompatImageView? = null
    private var btnSwitchSpeaker: AppCompatImageView? = null
    private var tvName: AppCompatTextView? = null
    private var imgAvatar: ShapeableImageView? = null
    private var tvTime: AppCompatTextView? = null
    private var btnAnswerCall: AppCompatImageView? = null
    private var btnEndCall: AppCompatImageView? = null
    private var tvAnswerOnlyAudio: AppCompatTextView? = null
    private var tvInformation: AppCompatTextView? = null
    private var tvApplicationName: AppCompatTextView? = null
    private var tvEndCall: AppCompatTextView? = null
    internal var tvCheckConnection: AppCompatTextView? = null
    private var isPartnerEnableChatVideo = false
    private var localStream: StringeeStream? = null
    private var remoteStream: StringeeStream? = null
    private var isAnswerCall = false
    private var cardViewVideoLocal: CardView? = null
    private var viewVideoViewLocal: VideoViewTextureView? = null
    private var viewVideoViewRemote: VideoViewTextureView? = null
    private var imgAvatarBackground: AppCompatImageView? = null
    /**
     * Tracks whether the control bar is on screen; tapping the root flips it, and the PiP exit
     * methods force it back to true.
     */
    private var isShowControl = true
    /**
     * True while the answer layout is shown for a partner's video request; while set, the end
     * button declines the request instead of ending the call, and root taps are ignored.
     */
    private var isPartnerRequestVideo = false
    private var topViewControl = 0f
    /**
     * Computed on first access from the activity passed to the constructor, so the card sizes stay
     * fixed for the life of this object.
     */
    private val widthVideo by lazy { widthVideoInit(activity) }
    private val heightVideo by lazy { heightVideoInit(activity) }
    private val widthVideoPiP by lazy { widthVideoPiPInit(activity) }
    private val heightVideoPiP by lazy { heightVideoPiPInit(activity) }
    /**
     * Zero means no zoomed PiP size was recorded; exitPictureMode and exitedPiPMode only restore
     * or animate from this size when it is non-zero.
     */
    private var widthViewZoomPiP = 0
    private var heightViewZoomPiP = 0
    /**
     * Nullable copy of the activity; it is cleared when the call ends or on destroy, so later
     * posted work that reaches it through ?. does nothing.
     */
    private var activity: AppCompatActivity? = activity
    var viewCallDelegate: ViewCallDelegate? = null
    /**
     * Read once at construction; bindCallState shows the ringing text only when it is 1, and
     * initCallState shows the answer layout only when it is 2 and the state is 180.
     */
    private val callType = callHandler.callType
    private var isCallOut = false
    private var isPiPMode = false
    private var isCallConnected = false
    private var isZoomPiPMode = false
    /**
     * Set on a root tap and cleared by the translation animation's end listener, so taps that
     * arrive mid-animation are dropped.
     */
    private var isRunningAnimation = false
    private var compositeDisposable: CompositeDisposable? = null
    private var disposable: Disposable? = null
    private var layoutAnswerCall: LinearLayout? = null
    private var layoutEndCall: LinearLayout? = null
    /**
     * Assigned in init before initView runs, because initView can reach bindCallState and
     * showCallReceiveLayout, which both read it.
     */
    private val resources: Resources
    private var handleMovementLocalVideoView: HandleMovementLocalVideoView? = null
    private var callConversation: Conversation? = null
    /**
     * Parent that receives the local video card; it is also the click target that toggles the
     * controls.
     */
    var constraintLayoutRoot: ConstraintLayout? = null
        private set

    init {
        // Read before initView, because initView may call initCallState, which branches on
        // isCallOut.
        isCallOut = callHandler.getIsCallout()
        compositeDisposable = CompositeDisposable()
        observerCallState()
        resources = activity.getResources()
        isShowControl = true
        initView(activity)
        // The conversation may already be loaded; if not, it arrives later through
        // getConversationCompleted, which runs the same binding.
        val conversation = callHandler.getConversationCall()
        if (conversation != null) {
            this.callConversation = conversation
            getInforFromConversation(conversation)
        }
        // Listeners are registered last, so no callback can arrive before the views have been
        // looked up.
        callHandler.addCallStateListener(this)
        callHandler.setStreamAddedListener(this)
    }

    /**
     * Loads the avatar by conversation key and shows the contact name, then, only when a
     * last-avatar-change value exists, sets a blurred full-screen background taken from the local
     * avatar path if there is one, or otherwise from a URL built by Utils.getAvatarUrl.
     */
    private fun getInforFromConversation(conversation: Conversation) {
        val activity = this.activity
        if (activity != null) {
            AvatarLoaderManager.instance.showAvatarUser(imgAvatar!!, conversation.conversationKey)
            val phoneNumber = conversation.getPhoneNumber(activity)!!
            if (tvName != null) {
                tvName!!.text = phoneNumber.showName
            }
            // When the last-avatar-change value is null or empty, no background request is made
            // and imgAvatarBackground keeps its existing drawable.
            if (!(phoneNumber.lastChangeAvatar == null || phoneNumber.lastChangeAvatar!!.isEmpty()) ) {
                val avatarUrl = if (phoneNumber.avatarLocal != null && phoneNumber.avatarLocal!!.isNotEmpty()) {
                    phoneNumber.avatarLocal
                } else {
                    Utils.getAvatarUrl(phoneNumber.lastChangeAvatar, phoneNumber.jidNumber!!, this.activity!!)
                }
                // Glide decodes a bitmap sized to the screen's pixel dimensions, applies
                // BlurTransformation and loads it into the background view, with the request tied
                // to the activity.
                Glide.with(activity).asBitmap().load(avatarUrl)
                        .override(PhoneSizeHolder.widthPixels, PhoneSizeHolder.heightPixels)
                        .transform(BlurTransformation(this.activity!!)).into(imgAvatarBackground!!)
            }
        }
    }

    /**
     * Looks up every view by id; ids missing from the inflated layout leave the field null, and
     * the ?. calls below then skip that view.
     */
    private fun initView(activity: AppCompatActivity) {
        constraintLayoutRoot = activity.findViewById(R.id.rootView)
        imgAvatar = activity.findViewById(R.id.avatar)
        tvName = activity.findViewById(R.id.txtName)
        btnEndCall = activity.findViewById(R.id.icCancelCall)
        tvTime = activity.findViewById(R.id.tvTime)
        btnAnswerCall = activity.findViewById(R.id.icAnswerCall)
        btnSwitchSpeaker = activity.findViewById(R.id.icSpeaker)
        btnSwitchCamera = activity.findViewById(R.id.icSwitchCamera)
        btnSwitchAudio = activity.findViewById(R.id.icMic)
        btnSwitchVideo = activity.findViewById(R.id.icVideo)
        tvInformation = activity.findViewById(R.id.txtInformation)
        tvAnswerOnlyAudio = activity.findViewById(R.id.answerOnlyAudio)
        rootViewControl = activity.findViewById(R.id.rootControl)
        tvCheckConnection = activity.findViewById(R.id.tvNoInternetCall)
        tvUsingCallOut = activity.findViewById(R.id.tvUsingCallOut)
        imgAvatarBackground = activity.findViewById(R.id.imgAvatarBackground)
        layoutEndCall = activity.findViewById(R.id.layout_cancel_call)
        layoutAnswerCall = activity.findViewById(R.id.layout_answer_call)
        tvEndCall = activity.findViewById(R.id.tv_cancel_call)
        viewRemote = activity.findViewById(R.id.viewRemote)
        tvApplicationName = activity.findViewById(R.id.tvApplicationName)
        btnBack = activity.findViewById(R.id.icBackToolbar)

        // The answer button is not wired here; showCallReceiveLayout attaches its listener only
        // when the answer layout is shown.
        btnSwitchVideo?.setOnClickListener(this)
        btnSwitchAudio?.setOnClickListener(this)
        btnEndCall?.setOnClickListener(this)
        btnSwitchSpeaker?.setOnClickListener(this)
        btnSwitchCamera?.setOnClickListener(this)
        tvAnswerOnlyAudio?.setOnClickListener(this)
        constraintLayoutRoot?.setOnClickListener(this)
        btnBack?.setOnClickListener(this)

        // Rounds the avatar's corners using the ms_corner_avatar_call dimension converted to
        // pixels.
        imgAvatar?.run {
            shapeAppearanceModel = ShapeAppearanceModel.Builder()
                    .setAllCornerSizes(AndroidUtils.convertDpToPx(R.dimen.ms_corner_avatar_call, activity).toFloat())
                    .build()
        }

        tvApplicationName?.text = MochaSDKManager.instance.applicationName

        // Below state 199 the header labels are visible, and the information line reads video or
        // audio call depending on the handler's isVideoRequest.
        if (callHandler.getCurrentCallState() < 199) {
            tvApplicationName?.visibility = View.VISIBLE
            tvInformation?.visibility = View.VISIBLE
            tvInformation?.text = activity.getString(if (callHandler.isVideoRequest()) R.string.ms_video_call else R.string.ms_audio_call)
        }

        // If the handler has already finished initializing, state is read now; otherwise
        // initCompleted performs the same two steps when the handler is ready.
        if (callHandler.isInitCallCompleted) {
            initCallState()
            bindCallState()
        }
    }

    private fun observerCallState() {

    }

    private fun addTimeCall() {

    }

    /**
     * Copies the handler's flags into local fields and sets up the buttons. States 198 and 200
     * mark the call as connected, a call-out hides the video toggle and shows the call-out notice,
     * and callType 2 with state 180 shows the answer layout.
     */
    private fun initCallState() {
        isEnableVideo = callHandler.isEnableVideoCall()
        isEnableAudio = callHandler.isEnableAudio()
        isCallVideo = callHandler.isAllowVideoCall()
        isPartnerEnableChatVideo = callHandler.isPartnerEnableVideoCall()
        callState = callHandler.getCurrentCallState()
        if (callState == 198 || callState == 200) {
            isCallConnected = true

        }
        isEnableSpeaker = callHandler.isEnableSpeaker()
        localStream = callHandler.getLocalStream()
        remoteStream = callHandler.getRemoteStream()
        isAnswerCall = callHandler.isAnswerCall

        if (isCallOut) {
            btnSwitchVideo?.visibility = View.GONE
            tvUsingCallOut?.visibility = View.VISIBLE
            tvUsingCallOut?.run {
                visibility = View.VISIBLE
                text = context.getString(R.string.ms_you_are_using_mocha_callout, MochaSDKManager.instance.applicationName)
            }

            reConstraintViewCallOut()
        } else {
            setImageBtnVideo()
        }
        checkShowSwitchCameraButton()
        // For example, with callType 2 and state 180 the user sees answer and end buttons; with
        // callType 1 and the same state the normal in-call buttons stay visible.
        if (callType == 2 && callState == 180) {
            showCallReceiveLayout()
        }
        setImageBtnSpeaker()
        setIconMic()
    }

    /**
     * The callback may arrive off the main thread, so the field update and view binding are moved
     * to the main dispatcher together.
     */
    override fun getConversationCompleted(conversation: Conversation) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            this@CallActivityView.callConversation = conversation
            getInforFromConversation(conversation)
        }
    }

    /**
     * The PiP check compares the old stored state with the new argument, so the delegate fires
     * only when the state crosses from below 198 to 198 or above: 180 to 200 triggers it, 198 to
     * 200 does not. It is posted to the control bar so it runs on the UI thread.
     */
    override fun notifyOnConnectStateChange(callState: Int) {
        if (isPiPMode && this.callState < 198 && callState >= 198) {
            rootViewControl?.post { viewCallDelegate?.onGetParamPiP() }
        }
        // Stored right away on the calling thread, so addRemoteStream's guard sees the new state
        // even before the coroutine below runs.
        this.callState = callState

        // The coroutine reads the field rather than the parameter, so if another state change
        // lands first, the latest value is drawn.
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            if (this@CallActivityView.callState == 198 || this@CallActivityView.callState == 199 || this@CallActivityView.callState == 200) {
                // On an audio-only call the video button is re-enabled once connected, so the user
                // can ask to switch to video through the icVideo click path.
                if (!isCallVideo) {
                    btnSwitchVideo?.isEnabled = true
                }
                setImageBtnVideo()
                tvInformation?.setText(R.string.ms_network_quality_high)

                isCallConnected = true
                // Only state 200 hides the no-connection banner; 198 and 199 leave it as it is.
                if (this@CallActivityView.callState == 200) {
                    hideCheckConnection()
                }
            } else {
                // Every other state is rendered as status text or the lost-connection banner by
                // bindCallState.
                bindCallState()
            }
        }
    }

    override fun onChangeConnectInternet(isConnected: Boolean) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            if (isConnected) {
                hideCheckConnection()
            } else {
                showCheckConnection()
            }
        }
    }

    /**
     * Unlike most callbacks here, this sets the label without switching to the main dispatcher.
     */
    override fun timeCall(time: String?) {
        tvTime?.text = time
    }

    /**
     * Runs the same two steps as initView's branch, then tells the delegate the video state may
     * have changed.
     */
    override fun initCompleted() {
        initCallState()
        bindCallState()
        viewCallDelegate?.changeVideoCall()
    }

    /**
     * Pauses both video views, then after 2000 ms finishes the activity; from API 21
     * finishAndRemoveTask also removes the task from recents. The reference is then dropped so
     * later posts are ignored.
     */
    override fun endCall(isEnd: Boolean) {
        tvTime?.setText(R.string.ms_call_ended)

        releaseSurfaceView()
        releaseSurfaceView(false)

        if (activity != null) {
            btnSwitchAudio?.postDelayed({
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity?.finishAndRemoveTask()
                } else {
                    activity?.finish()
                }
                activity = null
            }, 2000L)
        }
    }

    /**
     * The stream is stored immediately; drawing it, which touches views, runs on the main
     * dispatcher.
     */
    override fun addLocalStream(stream: StringeeStream?) {
        localStream = stream
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            showLocalStream()
        }
    }

    override fun addRemoteStream(stream: StringeeStream?) {
        remoteStream = stream
        // Before state 198 the stream is only stored; a later showRemoteStream call reads the
        // stored value.
        if (callState < 198) return
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            showRemoteStream()
        }
    }

    /**
     * Mirrors the local preview only when the front camera is active.
     */
    override fun switchCameraCompleted(isFrontCamera: Boolean) {
        viewVideoViewLocal?.setMirror(isFrontCamera)
    }

    /**
     * The information line is chosen from audioBand alone: 1500 gives low quality, 4000 gives
     * medium, and 6000 or more gives high.
     */
    override fun bandwidthReport(audioBand: Long, videoBand: Long) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            tvInformation?.run {
                when {
                    audioBand < 2000L -> setText(R.string.ms_network_quality_low)
                    audioBand < 6000L -> setText(R.string.ms_network_quality_medium)
                    else -> setText(R.string.ms_network_quality_high)
                }
            }
        }
    }

    override fun qualityChange(quality: Int) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            onQualityChange(quality)
        }
    }

    /**
     * Downgrades the screen to audio. With the three video flags cleared, showRemoteStream hides
     * the remote view and restores the avatar and labels, and showLocalStream hides the local
     * card; the speaker is turned off to match.
     */
    override fun answerOnlyAudio() {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            isCallVideo = false
            isEnableVideo = false
            isPartnerEnableChatVideo = false
            setImageBtnVideo()

            showRemoteStream()
            showLocalStream()

            isEnableSpeaker = false
            callHandler.setEnableSpeaker(false)
            btnSwitchCamera?.visibility = View.GONE
        }
    }

    /**
     * A true value means the partner asks to start video, and the answer layout is shown for it;
     * false means the request was withdrawn, so the video flags are cleared and the in-call
     * buttons come back.
     */
    override fun showRequestVideoCall(isRequest: Boolean) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            viewCallDelegate?.changeVideoCall()
            if (isRequest) {
                // In PiP the call activity is brought forward with REORDER_TO_FRONT, which moves
                // an existing instance in the task to the front instead of stacking a new one.
                if (isPiPMode) {
                    val activity = activity
                    if (activity != null) {
                        val intent = Intent(activity, CallActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        activity.startActivity(intent)
                    }
                    isPiPMode = false
                }
                isShowControl = true
                // Resets the control bar's translation with zero duration, undoing any slide
                // applied by hideControlView.
                rootViewControl?.run {
                    animate()
                            .translationY(0f)
                            .setDuration(0)
                            .start()
                }
                isPartnerRequestVideo = true
                isPartnerEnableChatVideo = true
                isEnableSpeaker = callHandler.isEnableSpeaker()
                setImageBtnSpeaker()
                showViewRequestVideo()

                // showRemoteStream runs 500 ms later on the UI thread; if remoteStream is still
                // null by then it returns without changing anything.
                rootViewControl?.postDelayed({
                    rootViewControl?.apply {
                        showRemoteStream()
                    }
                }, 500)

            } else {
                isPartnerRequestVideo = false
                isCallVideo = false
                isEnableVideo = false
                isPartnerEnableChatVideo = false

                checkShowSwitchCameraButton()
                setImageBtnVideo()
                handleViewAnswerCall()
                showRemoteStream()
            }
        }
    }

    /**
     * Handles three cases: the partner turns video off while their request is pending, which
     * cancels the request; turns it off on an audio call, which shows a rejection toast and hides
     * the local preview; or turns it on during an audio call, which marks the call as video and
     * pushes the local camera state to the handler.
     */
    override fun partnerEnableVideo(isEnable: Boolean) {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
            viewCallDelegate?.changeVideoCall()
            if (!isEnable && isPartnerRequestVideo) {
                isPartnerRequestVideo = false
                isCallVideo = false
                isEnableVideo = false
                isPartnerEnableChatVideo = false
                callHandler.setEnableVideoCall(false)

                checkShowSwitchCameraButton()
                setImageBtnVideo()
                handleViewAnswerCall()
                showRemoteStream()
                return@launch
            }


            if (!isEnable && !isCallVideo) {
                Toast.makeText(activity!!.applicationContext, resources.getString(R.string.ms_user_reject_video_call), Toast.LENGTH_LONG).show()
                isEnableVideo = false
                showLocalStream()
                setImageBtnVideo()
                checkShowSwitchCameraButton()
                return@launch
            } else if (isEnable && !isCallVideo) {
                isCallVideo = true
                callHandler.setEnableVideoCall(isEnableVideo)
                checkShowSwitchCameraButton()
                setImageBtnVideo()
            }

            isPartnerEnableChatVideo = isEnable
            showLocalStream()
            showRemoteStream()

            // When partner video goes off, controls are forced visible, because a root tap only
            // toggles them while isPartnerEnableChatVideo is true, so they could otherwise stay
            // hidden.
            if (!isEnable) {
                isShowControl = true
                showControlView()
            }
        }
    }

    /**
     * Re-enables the answer button that acceptCallAfterHasPermission disabled. An audio-only
     * answer on a video call downgrades it and turns the speaker off; a full answer on a video
     * call turns the camera on and draws both streams. In every case the answer layout is then
     * swapped for the in-call buttons.
     */
    override fun acceptCallSuccess(isOnlyAudio: Boolean) {
        InstanceSDK.getSDKCoroutineScope().launch(AppExecutors.instance.mainDispatcher) {
            btnAnswerCall?.isEnabled = true
            if (isOnlyAudio) {
                if (isCallVideo) {
                    isCallVideo = false
                    tvAnswerOnlyAudio?.visibility = View.GONE
                    isEnableVideo = false
                    isPartnerEnableChatVideo = false
                    callHandler.setEnableVideoCall(false)
                    setImageBtnVideo()
                    callHandler.setEnableSpeaker(false)
                    isEnableSpeaker = false
                    setImageBtnSpeaker()
                    btnSwitchCamera?.visibility = View.GONE


                }
            } else {
                if (isCallVideo) {
                    isPartnerEnableChatVideo = callHandler.isPartnerEnableVideoCall()
                    tvAnswerOnlyAudio?.visibility = View.GONE
                    isEnableVideo = true
                    callHandler.setEnableVideoCall(true)
                    showLocalStream()
                    showRemoteStream()
                    setImageBtnVideo()
                    btnSwitchCamera?.visibility = View.VISIBLE
                }
            }
            handleViewAnswerCall()
        }
    }

    /**
     * Posted to the root so the views are changed on the UI thread.
     */
    override fun cameraClose() {
        constraintLayoutRoot?.post {
            viewVideoViewLocal?.visibility = View.GONE
            cardViewVideoLocal?.visibility = View.GONE
        }

    }

    override fun switchCameraSuccess() {
        viewVideoViewLocal?.post {
            viewVideoViewLocal?.setMirror(callHandler.isFrontCamera())
        }
    }

    private fun reConstraintViewCallOut() {
    }

    /**
     * Shows the answer layout and hides the mic, speaker and video toggles. The end button loses
     * its right constraint and gets a side margin, so it moves to the left while the answer button
     * is shown; handleViewAnswerCall reverses this.
     */
    private fun showCallReceiveLayout() {
        layoutAnswerCall?.visibility = View.VISIBLE
        btnAnswerCall?.setOnClickListener(this)
        if (isCallVideo) {
            btnAnswerCall!!.setImageResource(R.drawable.ms_ic_answer_video_call)
            tvAnswerOnlyAudio?.visibility = View.VISIBLE
        }
        btnSwitchAudio?.visibility = View.GONE
        btnSwitchSpeaker?.visibility = View.GONE
        btnSwitchVideo?.visibility = View.GONE
        tvEndCall?.visibility = View.VISIBLE

        // ConstraintSet clone copies the bar's current constraints, and applyTo writes the edited
        // set back to its children.
        val set = ConstraintSet()
        set.clone(rootViewControl)
        set.clear(layoutEndCall!!.id, ConstraintSet.RIGHT)
        set.setMargin(layoutEndCall!!.id, ConstraintSet.LEFT, resources.getDimensionPixelSize(R.dimen.ms_margin_side_button_call))
        set.applyTo(rootViewControl)
    }

    /**
     * Restores the in-call toggles, hides the answer layout, reconnects the end button's right
     * edge to the parent and zeroes the left margin that showCallReceiveLayout set.
     */
    private fun handleViewAnswerCall() {
        btnSwitchAudio?.visibility = View.VISIBLE
        btnSwitchSpeaker?.visibility = View.VISIBLE
        btnSwitchVideo?.visibility = View.VISIBLE
        layoutAnswerCall?.visibility = View.GONE
        tvEndCall?.visibility = View.GONE

        val set = ConstraintSet()
        set.clone(rootViewControl)
        set.connect(layoutEndCall!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        set.setMargin(layoutEndCall!!.id, ConstraintSet.LEFT, 0)
        set.applyTo(rootViewControl)
    }

    /**
     * Reuses the incoming-call layout for a partner's video request, always with the video answer
     * icon, and hides the audio-only option.
     */
    private fun showViewRequestVideo() {
        showCallReceiveLayout()
        btnAnswerCall?.setImageResource(R.drawable.ms_ic_answer_video_call)
        tvAnswerOnlyAudio?.visibility = View.GONE
    }

    private fun autoHideControlView() {
        rootViewControl?.postDelayed({
            rootViewControl?.apply {
                isShowControl = false
                hideControlView()
            }
        }, 8000L)
    }

    /**
     * Skipped in PiP. Slides the bar and both header labels back to translation 0 and fades them
     * in, shows the status bar, and brings back the camera switch only when the local camera is
     * on.
     */
    private fun showControlView() {
        if (isPiPMode) {
            return
        }
        rootViewControl?.let {
            animationViewControl(it, 0f, 1f)
            animationViewControl(tvInformation!!, 0f, 1f)
            animationViewControl(tvApplicationName!!, 0f, 1f)

            showOrHideSystemUi(true)

            if (isEnableVideo) {
                btnSwitchCamera?.visibility = View.VISIBLE
                animationViewControl(btnSwitchCamera!!, 0f, 1f)
                handleMovementLocalVideoView?.showSwitchCamera(true)
            }
        }
    }

    /**
     * Translation and alpha share the view's property animator and the same duration, 300 ms
     * unless a value is passed. The end listener clears isRunningAnimation, which lets root taps
     * toggle the controls again.
     */
    private fun animationViewControl(view: View, translationY: Float, alpha: Float, duration: Long = DURATION_ANIMATION) {
        view.animate()
                .translationY(translationY)
                .setDuration(duration)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        isRunningAnimation = false
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationStart(animator: Animator) {
                    }
                })
                .start()
        view.animate()
                .alpha(alpha)
                .setDuration(duration)
                .start()
    }

    /**
     * Slides the bar down by its height and moves the header labels up past the top edge. For
     * example, if the application-name label is 60 px tall at window y 100 and the information
     * label is 40 px tall, they move by -160 and -200. The camera switch moves up by its height
     * plus 40 dp, and the status bar is hidden.
     */
    private fun hideControlView() {
        rootViewControl?.run {
            // getLocationInWindow fills index 0 with x and index 1 with y; only y is used in the
            // offsets below.
            val location = IntArray(2)
            tvApplicationName?.getLocationInWindow(location)
            animationViewControl(this, this.height.toFloat(), 0f)
            animationViewControl(tvInformation!!, -(tvInformation!!.height.toFloat() + location[1] + tvApplicationName!!.height), 0f)
            animationViewControl(tvApplicationName!!, (-1) * (tvApplicationName!!.height.toFloat() + location[1]), 0f)
            animationViewControl(btnSwitchCamera!!, -(btnSwitchCamera!!.height.toFloat() + context.run { Utils.dpToPx(40f, this) }), 0f)

            showOrHideSystemUi(false)
            if (isEnableVideo) {
                handleMovementLocalVideoView?.showSwitchCamera(false)
            }
        }
    }

    /**
     * Routes every click registered on this listener by view id; ids without a case are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.icSwitchCamera -> switchCamera()
            R.id.icCancelCall -> clickFinishCall()
            R.id.icSpeaker -> {
                AnimationUtil.animationScale(btnSwitchSpeaker)
                switchSpeaker()
            }
            // Clearing only-audio before the delegate call marks this as a full answer; the
            // answerOnlyAudio text sets it true on the same path.
            R.id.icAnswerCall -> {
                callHandler.setOnlyAudio(false)
                viewCallDelegate?.clickAcceptCall()
            }
            R.id.icVideo -> {
                // On an audio-only call the toggle does nothing until the state reaches 198.
                if (!isCallVideo) {
                    if (this.callState < 198) {
                        return
                    }
                }

                // Disables the button for 300 ms, so a quick double tap cannot flip video twice.
                btnSwitchVideo?.isEnabled = false
                btnSwitchVideo?.postDelayed({
                    btnSwitchVideo?.isEnabled = true
                }, 300)

                AnimationUtil.animationScale(btnSwitchVideo)
                // Turning video on without a headset also forces the speaker on; turning it off
                // leaves the speaker as it is.
                if (!isEnableVideo && !callHandler.isHeadset) {
                    isEnableSpeaker = true
                    callHandler.setEnableSpeaker(true)
                    setImageBtnSpeaker()
                }
                if (isCallVideo) {
                    switchVideo()
                } else {
                    isEnableVideo = !isEnableVideo
                    callHandler.setEnableVideoCall(isEnableVideo)
                    checkShowSwitchCameraButton()
                    showLocalStream()
                }

                setImageBtnVideo()
                // The speaker state is pushed again after the video change, so the handler ends
                // with the value shown by the icon.
                callHandler.setEnableSpeaker(isEnableSpeaker)
                viewCallDelegate?.changeVideoCall()
                setImageBtnSpeaker()
            }
            R.id.icMic -> {
                AnimationUtil.animationScale(btnSwitchAudio)
                switchAudio()
            }
            R.id.answerOnlyAudio -> {
                callHandler.setOnlyAudio(true)
                viewCallDelegate?.clickAcceptCall()
            }
            // Root taps toggle controls only while partner video is shown, no request is pending,
            // no animation is running, and the state is 198 or 200.
            R.id.rootView -> if (isPartnerEnableChatVideo && !isPartnerRequestVideo && !isRunningAnimation) {
                if (callState == 198 || callState == 200) {
                    isRunningAnimation = true
                    if (isShowControl) {
                        hideControlView()
                    } else {
                        showControlView()
                    }
                    isShowControl = !isShowControl
                }
            }
            R.id.icBackToolbar -> activity?.onBackPressed()
            else -> {
            }
        }
    }

    /**
     * Does nothing without a remote stream. The remote texture view is created and added to
     * viewRemote only once; after that only visibility changes, and the avatar, name and time are
     * hidden while remote video is on screen and shown again when it is off.
     */
    private fun showRemoteStream() {
        if (remoteStream == null) return
        if (isPartnerEnableChatVideo) {
            if (viewVideoViewRemote == null) {
                createRemoteSurface()
                // Fixed ids let other code find the view; it fills viewRemote through MATCH_PARENT
                // frame params.
                viewVideoViewRemote!!.id = R.id.ms_video_view_remote
                viewVideoViewRemote!!.fitsSystemWindows = true

                viewVideoViewRemote?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

                viewRemote.visibility = View.VISIBLE
                viewRemote.addView(viewVideoViewRemote)
                // Starts rendering the remote stream into the newly attached view.
                pauseOrContinueVideoView(false, false)
            }
            viewVideoViewRemote?.visibility = View.VISIBLE
            viewRemote.visibility = View.VISIBLE
            imgAvatarBackground?.visibility = View.GONE
            imgAvatar?.visibility = View.GONE

            tvTime?.visibility = View.GONE
            tvName?.visibility = View.GONE
        } else {
            viewVideoViewRemote?.visibility = View.GONE
            imgAvatar?.visibility = View.VISIBLE
            tvTime?.visibility = View.VISIBLE
            tvName?.visibility = View.VISIBLE
            imgAvatarBackground?.visibility = View.VISIBLE
            viewRemote.visibility = View.GONE
        }
    }

    /**
     * Needs the call's shared EGL context; if none exists it returns without creating the view.
     * The remote view is not mirrored and uses ASPECT_FIT scaling, so the whole frame stays
     * visible.
     */
    private fun createRemoteSurface() {
        val eglBase = callHandler.callRTCHelper.stringeeCall?.eglBaseContext ?: return

        viewVideoViewRemote = VideoViewTextureView(activity!!).apply {
            setMirror(false)
            setVideoScaleType(VideoScaleType.ASPECT_FIT)
            init(eglBase, null)
        }
    }

    /**
     * No-op when the chosen view has not been created. The stream is read fresh from the handler
     * rather than from the cached fields, and the handler does the actual pause or resume.
     */
    internal fun pauseOrContinueVideoView(isLocal: Boolean, isPause: Boolean) {
        val videoView = if (isLocal) viewVideoViewLocal else viewVideoViewRemote
        if (videoView == null) {
            return
        }

        val stream = if (isLocal) callHandler.getLocalStream() else callHandler.getRemoteStream()
        callHandler.pauseOrContinueVideoView(stream, videoView, isPause)
    }

    /**
     * Does nothing until a local stream exists. The first time video is on, it builds a rounded
     * transparent card pinned to the root's top-right with margins, then pauses or shows it on
     * later calls without rebuilding it.
     */
    private fun showLocalStream() {
        if (localStream != null) {
            if (isEnableVideo) {
                if (cardViewVideoLocal == null) {
                    createLocalSurfaceView()
                    // Without an EGL context no view is created and the card is not built, so a
                    // later call tries again.
                    if (viewVideoViewLocal == null) {
                        return
                    }
                    viewVideoViewLocal?.id = R.id.ms_video_view_local
                    cardViewVideoLocal = CardView(activity!!).apply {
                        setCardBackgroundColor(ContextCompat.getColor(context, R.color.ms_colorTransparent))
                        id = R.id.ms_cardview_video_view_local
                        val radius = AndroidUtils.convertDpToPxNew(R.dimen.ms_radius_call_video_local, context)
                        setRadius(radius)
                    }
                    viewVideoViewLocal?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

                    val set = ConstraintSet()
                    set.clone(constraintLayoutRoot)
                    set.connect(cardViewVideoLocal!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    set.connect(cardViewVideoLocal!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

                    // Elevation 10 keeps the card drawn above the full-screen remote view.
                    set.setElevation(cardViewVideoLocal!!.id, 10f)
                    // A card created while a zoomed PiP size is recorded starts at the PiP
                    // dimensions instead of the normal ones.
                    set.constrainHeight(cardViewVideoLocal!!.id, if (isZoomPiPMode) heightVideoPiP else heightVideo)
                    set.constrainWidth(cardViewVideoLocal!!.id, if (isZoomPiPMode) widthVideoPiP else widthVideo)

                    set.setMargin(cardViewVideoLocal!!.id, ConstraintSet.TOP, AndroidUtils.convertDpToPx(R.dimen.ms_margin_top_local_video_call, activity!!))
                    set.setMargin(cardViewVideoLocal!!.id, ConstraintSet.RIGHT, AndroidUtils.convertDpToPx(R.dimen.ms_margin_right_local_video_call, activity!!))

                    // The card is added before applyTo, because a ConstraintSet only applies to
                    // children already in the layout with a matching id.
                    constraintLayoutRoot!!.addView(cardViewVideoLocal)

                    set.applyTo(constraintLayoutRoot)

                    // The movement helper receives the root, the card and this view, and later PiP
                    // and control-visibility changes are forwarded to it.
                    handleMovementLocalVideoView = HandleMovementLocalVideoView(constraintLayoutRoot!!, cardViewVideoLocal!!, activity!!, this)

                    cardViewVideoLocal?.addView(viewVideoViewLocal)
                    pauseOrContinueVideoView(true, false)
                }
                if (isZoomPiPMode) {
                    handleMovementLocalVideoView?.zoomPipMode()
                }
                viewVideoViewLocal?.visibility = View.VISIBLE
                cardViewVideoLocal?.visibility = View.VISIBLE
            } else {
                cardViewVideoLocal?.visibility = View.GONE
                viewVideoViewLocal?.visibility = View.GONE
            }
        }
    }

    /**
     * Same EGL requirement as the remote view; the local view starts mirrored, and camera-switch
     * callbacks later set mirroring from which camera is active.
     */
    private fun createLocalSurfaceView() {
        val eglBase = callHandler.callRTCHelper.stringeeCall?.eglBaseContext ?: return

        viewVideoViewLocal = VideoViewTextureView(activity!!).apply {
            setMirror(true)
            setVideoScaleType(VideoScaleType.ASPECT_FIT)
            init(eglBase, null)
        }
    }

    /**
     * Flips the local camera, tells the handler, updates the switch-camera button and icon, and
     * shows or hides the local card.
     */
    private fun switchVideo() {
        isEnableVideo = !isEnableVideo
        callHandler.setEnableVideoCall(isEnableVideo)
        checkShowSwitchCameraButton()
        setImageBtnVideo()

        showLocalStream()
    }

    private fun removeLocalVideo() {
        if (cardViewVideoLocal == null) {
            return
        }
        cardViewVideoLocal!!.removeView(viewVideoViewLocal)
        constraintLayoutRoot?.removeView(cardViewVideoLocal)
        callHandler.releaseSurface(callHandler.getLocalStream())
        cardViewVideoLocal = null
    }

    /**
     * Each toggle flips the local flag, pushes it to the handler, then redraws the icon from the
     * flag.
     */
    private fun switchAudio() {
        isEnableAudio = !isEnableAudio
        callHandler.setEnableAudio(isEnableAudio)
        setIconMic()
    }

    private fun switchSpeaker() {
        isEnableSpeaker = !isEnableSpeaker
        callHandler.setEnableSpeaker(isEnableSpeaker)
        setImageBtnSpeaker()
    }

    private fun setImageBtnSpeaker() {
        val id = if (isEnableSpeaker) R.drawable.ms_ic_speaker_on else R.drawable.ms_ic_call_speaker_off
        btnSwitchSpeaker?.setImageResource(id)
    }

    private fun setIconMic() {
        val iconAudio = if (isEnableAudio) R.drawable.ms_ic_call_mic_on else R.drawable.ms_ic_call_mic_off
        btnSwitchAudio?.setImageResource(iconAudio)
    }

    private fun switchCamera() {
        callHandler.switchCamara()
    }

    /**
     * Four cases: a video call below state 198 shows a disabled icon; a video call at or above it
     * shows on or off icons; an audio call at or above 198 shows the enabled calling icon; an
     * audio call below shows the disabled dialing icon.
     */
    private fun setImageBtnVideo() {
        if (isCallVideo) {
            var idVideo = R.drawable.ms_ic_video_call_disable
            if (callState < 198) {
                btnSwitchVideo?.isEnabled = false
                idVideo = R.drawable.ms_ic_video_call_disable
            } else {
                btnSwitchVideo?.isEnabled = true
                idVideo = if (isEnableVideo) R.drawable.ms_ic_call_video_on else R.drawable.ms_ic_call_video_off
            }
            btnSwitchVideo!!.setImageResource(idVideo)
        } else {
            if (callState >= 198) {
                btnSwitchVideo?.isEnabled = true
                btnSwitchVideo?.setImageResource(R.drawable.ms_ic_call_video_audio_mode_calling)
            } else {
                btnSwitchVideo?.isEnabled = false
                btnSwitchVideo?.setImageResource(R.drawable.ms_ic_call_video_audio_mode_dialing)
            }
        }
    }

    /**
     * Skipped in PiP. Showing runs a zero-duration animation to reset the translation and alpha
     * that hideControlView may have left on the button.
     */
    private fun checkShowSwitchCameraButton() {
        if (isPiPMode) {
            return
        }
        if (isEnableVideo) {
            btnSwitchCamera?.visibility = View.VISIBLE
            animationViewControl(btnSwitchCamera!!, 0f, 1f, 0)
        } else {
            btnSwitchCamera?.visibility = View.GONE
        }
    }

    /**
     * States 100 and 199 show connecting text and 180 shows ringing or calling-you text. State 202
     * shows the lost-connection banner only while the handler still has a call; other states leave
     * the labels unchanged.
     */
    private fun bindCallState() {
        when (callState) {
            100, 199 -> tvTime?.text = resources.getString(R.string.ms_connecting)
            180 -> if (callType == 1) {
                tvTime?.text = resources.getString(R.string.ms_ringing)
            } else {
                tvTime?.text = resources.getString(R.string.ms_calling_you)
            }
            202 -> {
                if (callHandler.isExistCall()) {
                    showCheckConnection()
                    tvCheckConnection?.setText(R.string.ms_call_lost_connect)
                }
            }
        }
    }

    /**
     * Pauses both views, ends the call through the handler and unregisters both listeners before
     * scheduling finish, so no further callbacks reach this object; the activity closes after 100
     * ms.
     */
    fun handleEndCal() {
        tvTime?.setText(R.string.ms_call_ended)
        releaseSurfaceView()
        releaseSurfaceView(false)
        callHandler.handleEndCall(false)
        callHandler.removeCallStateListener(this)
        callHandler.removeStreamAddedListener()
        btnSwitchAudio?.postDelayed({
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity?.finishAndRemoveTask()
            } else {
                activity?.finish()
            }
            activity = null
        }, 100L)
    }

    /**
     * Pauses rendering through the handler; defaults to the local view and returns early if the
     * chosen view was never created.
     */
    private fun releaseSurfaceView(isLocal: Boolean = true) {
        val videoView = (if (isLocal) viewVideoViewLocal else viewVideoViewRemote) ?: return
        val stream = if (isLocal) callHandler.getLocalStream() else callHandler.getRemoteStream()
        callHandler.pauseOrContinueVideoView(stream, videoView, true)
    }

    /**
     * Pauses both views, disposes subscriptions, unregisters from the handler and drops streams
     * and views. The remote view is found through the activity before the activity reference is
     * cleared, which is why that removal comes first.
     */
    fun onDestroy() {
        releaseSurfaceView()
        releaseSurfaceView(false)
        compositeDisposable?.dispose()
        compositeDisposable?.clear()
        callHandler.removeCallStateListener(this)
        callHandler.removeStreamAddedListener()

        viewCallDelegate = null
        compositeDisposable = null
        localStream = null
        remoteStream = null

        viewVideoViewLocal?.run {
            cardViewVideoLocal?.removeView(viewVideoViewLocal)
            viewVideoViewLocal = null
        }
        viewVideoViewRemote?.run {
            activity?.findViewById<FrameLayout?>(R.id.viewRemote)?.removeView(viewVideoViewRemote)
            viewVideoViewRemote = null
        }
        activity = null

        // The movement helper gets its own onDestroy and is then released.
        handleMovementLocalVideoView?.run {
            onDestroy()
            handleMovementLocalVideoView = null
        }
    }

    /**
     * Restarts the camera after an error. Outside PiP, it resizes the local card and remote view
     * back to normal sizes, pausing each before the resize, then resumes both renderers.
     */
    fun onStart() {
        checkRestartCamera()
        if (!isZoomPiPMode && !isPiPMode) {
            handleMovementLocalVideoView?.exitPiPMode()

            cardViewVideoLocal?.run {
                if (layoutParams.width != widthVideo) {
                    pauseOrContinueVideoView(true, true)
                    layoutParams.width = widthVideo
                    layoutParams.height = heightVideo
                    // Reassigning the params makes the view request a new layout with the edited
                    // size.
                    layoutParams = layoutParams
                }
            }

            viewVideoViewRemote?.run {
                if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    pauseOrContinueVideoView(false, true)
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams = layoutParams
                }
            }
        }

        pauseOrContinueVideoView(true, false)
        pauseOrContinueVideoView(false, false)
    }

    /**
     * Pauses both renderers while the screen is not visible; onStart resumes them.
     */
    fun onStop() {
        pauseOrContinueVideoView(true, true)
        pauseOrContinueVideoView(false, true)
    }

    /**
     * Posted to the root so the window change runs on the UI thread. From API 30 it uses
     * WindowInsetsController to show or hide the status bar and clears the light-status-bar
     * appearance; earlier versions toggle FLAG_FULLSCREEN instead.
     */
    private fun showOrHideSystemUi(isShow: Boolean) {
        constraintLayoutRoot?.post {
            if (isShow) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity?.run {
                        window?.run {
                            insetsController?.run {
                                setSystemBarsAppearance(
                                        0,
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                )
                                show(WindowInsets.Type.statusBars())
                            }
                        }
                    }
                } else {
                    activity?.run {
                        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity?.run {
                        window?.run {
                            insetsController?.run {
                                hide(WindowInsets.Type.statusBars())
                            }
                        }
                    }
                } else {
                    activity?.run {
                        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    }
                }
            }
        }
    }

    fun onPause() {
    }

    fun onResume() {
    }

    private var tvUsingCallOut: AppCompatTextView? = null
    private var btnBack: View? = null
    /**
     * True only while the controls are visible and the local camera is on.
     */
    fun isShowingSwitchCamara(): Boolean {
        return isShowControl && isEnableVideo
    }

    /**
     * Replays the handler's current streams through the normal add callbacks, so the remote stream
     * is still gated by callState, and restores the quality text when connected.
     */
    fun drawAllStateView() {
        if (callHandler.isEnableVideoCall()) addLocalStream(callHandler.getLocalStream())
        if (callHandler.isPartnerEnableVideoCall()) addRemoteStream(callHandler.getRemoteStream())
        if (isCallConnected) tvInformation?.setText(R.string.ms_network_quality_high)
    }

    /**
     * Hides the controls, camera switch and banner, shrinks the text after the next layout pass,
     * pauses both renderers and resizes the local card to PiP size; enteredPiPMode resumes
     * rendering.
     */
    fun enterPictureMode() {
        isPiPMode = true
        btnBack?.visibility = View.GONE
        rootViewControl?.visibility = View.GONE
        btnSwitchCamera?.visibility = View.GONE
        tvCheckConnection?.visibility = View.GONE
        tvTime?.post {
            tvTime?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            tvInformation?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            tvApplicationName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            tvName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            tvApplicationName?.apply {
                (layoutParams as ConstraintLayout.LayoutParams).topMargin = Utils.dpToPx(5f, context)
                (layoutParams as ConstraintLayout.LayoutParams).goneTopMargin = Utils.dpToPx(10f, context)
                layoutParams = layoutParams
            }
        }
        if (viewVideoViewRemote != null) {
            pauseOrContinueVideoView(false, true)
        }
        if (viewVideoViewLocal != null) {
            pauseOrContinueVideoView(true, true)
        }
        cardViewVideoLocal?.run {
            layoutParams.width = widthVideoPiP
            layoutParams.height = heightVideoPiP
            layoutParams = layoutParams
            handleMovementLocalVideoView?.enterPiPMode()
        }
    }

    /**
     * Restores normal text sizes and the local card size, pausing renderers during the change
     * (onStart or exitedPiPMode resumes them), restores any recorded zoom size on the remote view,
     * and shows controls when they were visible before or partner video is off.
     */
    fun exitPictureMode() {
        isPiPMode = false
        btnBack?.visibility = View.VISIBLE
        tvTime?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        tvName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        tvInformation?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        tvApplicationName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        if (viewVideoViewRemote != null) {
            pauseOrContinueVideoView(false, true)
        }
        cardViewVideoLocal?.run {
            pauseOrContinueVideoView(true, true)
            layoutParams.width = widthVideo
            layoutParams.height = heightVideo
            layoutParams = layoutParams
        }
        if (isEnableVideo) {
            btnSwitchCamera?.visibility = View.VISIBLE
            handleMovementLocalVideoView?.showSwitchCamera(true)
        }
        tvCheckConnection?.visibility = View.GONE
        handleMovementLocalVideoView?.exitPiPMode()
        if (!isPartnerEnableChatVideo) {
            imgAvatar?.visibility = View.VISIBLE
        }
        reConstraintViewPiPOff()
        if (widthViewZoomPiP != 0) {
            viewVideoViewRemote?.run {
                layoutParams.apply {
                    width = widthViewZoomPiP
                    height = heightViewZoomPiP
                    viewVideoViewRemote?.layoutParams = this
                }
            }
        }
        if (isShowControl || !isPartnerEnableChatVideo) {
            rootViewControl?.visibility = View.VISIBLE
            tvInformation?.visibility = View.VISIBLE
            tvApplicationName?.visibility = View.VISIBLE
            rootViewControl?.post { showControlView() }
            isShowControl = true
        }

        // Restores the label's top margins to 15 dp and, when the view above it is gone, 45 dp,
        // replacing the 5 and 10 dp used in PiP.
        tvApplicationName?.apply {
            (layoutParams as ConstraintLayout.LayoutParams).topMargin = Utils.dpToPx(15f, context)
            (layoutParams as ConstraintLayout.LayoutParams).goneTopMargin = Utils.dpToPx(45f, context)
            layoutParams = layoutParams
        }
    }

    /**
     * Clears both PiP flags and the recorded zoom size, then returns both video views and the text
     * to their full-screen sizes and restores controls as exitPictureMode does.
     */
    fun closePiPMode() {
        isZoomPiPMode = false
        isPiPMode = false
        widthViewZoomPiP = 0

        cardViewVideoLocal?.run {
            layoutParams.width = widthVideo
            layoutParams.height = heightVideo
            layoutParams = layoutParams
        }

        viewVideoViewRemote?.run {
            layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                viewVideoViewRemote?.layoutParams = this
            }
        }
        isPiPMode = false
        tvTime?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        tvName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        if (isEnableVideo) {
            btnSwitchCamera?.visibility = View.VISIBLE
            handleMovementLocalVideoView?.showSwitchCamera(true)
        }
        tvCheckConnection?.visibility = View.GONE
        if (isShowControl || !isPartnerEnableChatVideo) {
            rootViewControl?.visibility = View.VISIBLE
            tvInformation?.visibility = View.VISIBLE
            rootViewControl?.post { showControlView() }
            isShowControl = true
        }
        if (!isPartnerEnableChatVideo) {
            imgAvatar?.visibility = View.VISIBLE
        }
        reConstraintViewPiPOff()
    }

    fun toggleAudioPiP() {
        switchAudio()
    }

    /**
     * Same speaker and camera toggle as the icVideo click, but without the 300 ms debounce, the
     * switch-camera button update or the delegate notification.
     */
    fun toggleVideoPiP() {
        if (!isEnableVideo && !callHandler.isHeadset) {
            isEnableSpeaker = true
            callHandler.setEnableSpeaker(true)
            setImageBtnSpeaker()
        }
        isEnableVideo = !isEnableVideo
        callHandler.setEnableVideoCall(isEnableVideo)
        setImageBtnVideo()
        showLocalStream()
        callHandler.setEnableSpeaker(isEnableSpeaker)
        setImageBtnSpeaker()
    }

    /**
     * Records the size of the zoomed PiP view; while the zoom flag is set, a newly created local
     * card uses PiP dimensions.
     */
    fun zoomPiPMode(widthViewZoomPiP: Int, heightViewZoomPiP: Int) {
        this.widthViewZoomPiP = widthViewZoomPiP
        this.heightViewZoomPiP = heightViewZoomPiP
        isZoomPiPMode = true

        cardViewVideoLocal?.post {
        }
    }

    /**
     * Clears the zoom flag, resumes the local renderer and the remote one if it exists, and
     * shrinks the avatar for the small window.
     */
    fun enteredPiPMode() {
        isZoomPiPMode = false
        pauseOrContinueVideoView(true, false)
        if (viewVideoViewRemote != null) {
            pauseOrContinueVideoView(false, false)
        }
        reConstraintViewPiPOn()
    }

    /**
     * Restarts the camera after an error, animates the remote view from the recorded zoom size
     * back to full size when one was recorded, and resumes the local renderer.
     */
    fun exitedPiPMode() {
        isZoomPiPMode = false
        checkRestartCamera()
        if (widthViewZoomPiP != 0) {
            viewVideoViewRemote?.post {
                viewVideoViewRemote?.run {
                    // Grows the remote view from the zoomed PiP size back to the full root size
                    val animator = ValueAnimator.ofFloat(0f, 1f)
                    animator.duration = 100
                    animator.addUpdateListener { animation ->
                        val fraction = animation.animatedValue as Float
                        // Linear growth from the zoom size to the root size: with a zoom width of
                        // 400 px and a root width of 1080 px, a fraction of 0.5 gives 400 + 680 ×
                        // 0.5 = 740 px.
                        val width = widthViewZoomPiP + (constraintLayoutRoot!!.width - widthViewZoomPiP) * fraction
                        val height = heightViewZoomPiP + (constraintLayoutRoot!!.height - heightViewZoomPiP) * fraction
                        layoutParams.apply {
                            this.width = width.toInt()
                            this.height = height.toInt()
                            this@run.layoutParams = this
                        }
                    }
                    animator.interpolator = LinearInterpolator()
                    animator.addListener(exitedPiPModeListener(this, this@CallActivityView))
                    animator.start()
                }
            }
        }
        cardViewVideoLocal?.run {
            pauseOrContinueVideoView(true, false)
        }
    }

    /**
     * Shrinks the avatar to the PiP dimension with a 10 dp top margin; the corner shape is applied
     * in a post, after the new size has taken effect.
     */
    private fun reConstraintViewPiPOn() {
        imgAvatar?.apply {
            val params = imgAvatar!!.layoutParams as ConstraintLayout.LayoutParams
            params.width = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar_call_pip, context)
            params.height = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar_call_pip, context)
            params.topMargin = Utils.dpToPx(10f, context)
            this.layoutParams = params
            post {
                shapeAppearanceModel = ShapeAppearanceModel.Builder()
                        .setAllCornerSizes(AndroidUtils.convertDpToPx(R.dimen.ms_corner_avatar_call_pip, context).toFloat())
                        .build()
            }

        }
    }

    /**
     * Restores the avatar's normal size, top margin and corner radius, the reverse of
     * reConstraintViewPiPOn.
     */
    private fun reConstraintViewPiPOff() {
        imgAvatar?.apply {
            val params = imgAvatar!!.layoutParams as ConstraintLayout.LayoutParams
            params.width = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar_call, context)
            params.height = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar_call, context)
            params.topMargin = AndroidUtils.convertDpToPx(R.dimen.ms_avatar_call_margin_top, context)
            imgAvatar?.layoutParams = params
            post {
                shapeAppearanceModel = ShapeAppearanceModel.Builder()
                        .setAllCornerSizes(AndroidUtils.convertDpToPx(R.dimen.ms_corner_avatar_call, context).toFloat())
                        .build()
            }
        }
    }

    /**
     * Acts only when the handler reports a camera error while video is enabled; it restarts the
     * camera and redraws the local card.
     */
    private fun checkRestartCamera() {
        if (callHandler.isHasErrorCamera && callHandler.isEnableVideoCall()) {
            callHandler.checkRestartCamera(true)
            callHandler.enableCameraWebRTC(true)
            showLocalStream()
        }
    }

    /**
     * An audio-only or normal answer disables the answer button until acceptCallSuccess re-enables
     * it, and asks the handler to answer. Accepting a partner's video request instead turns on the
     * local camera and speaker and restores the in-call buttons, with no answer call to the
     * handler.
     */
    fun acceptCallAfterHasPermission() {
        if (callHandler.isOnlyAudio()) {
            isAnswerCall = true
            btnAnswerCall?.isEnabled = false
            callHandler.handleAnswerCall(true)
        } else {
            if (isPartnerRequestVideo) {
                isPartnerRequestVideo = false
                isCallVideo = true
                isEnableVideo = true
                isPartnerEnableChatVideo = true

                checkShowSwitchCameraButton()
                setImageBtnVideo()
                callHandler.setEnableVideoCall(isEnableVideo)
                if (!isEnableSpeaker) {
                    callHandler.setEnableSpeaker(true)
                    isEnableSpeaker = true
                    setImageBtnSpeaker()
                }
                showLocalStream()
                handleViewAnswerCall()
            } else {
                isAnswerCall = true
                btnAnswerCall?.isEnabled = false
                callHandler.handleAnswerCall(false)
            }
        }
    }

    /**
     * While a partner's video request is pending, the end button declines it and the call
     * continues as audio; otherwise it animates the button and ends the call through handleEndCal.
     */
    fun clickFinishCall() {
        if (isPartnerRequestVideo) {
            isPartnerRequestVideo = false
            isCallVideo = false
            isEnableVideo = false
            isPartnerEnableChatVideo = false
            if (!isEnableSpeaker) {
                callHandler.setEnableSpeaker(false)
            }
            callHandler.setEnableVideoCall(false)

            checkShowSwitchCameraButton()
            setImageBtnVideo()
            handleViewAnswerCall()
            showRemoteStream()
        } else {
            AnimationUtil.animationScale(btnEndCall)
            handleEndCal()
        }
    }

    fun answerCall() {
        btnAnswerCall?.isEnabled = false
    }

    /**
     * Skipped in PiP. The banner slides in from the top over 400 ms only if it is not already
     * visible, so repeated calls do not restart the transition.
     */
    internal fun showCheckConnection() {
        if (isPiPMode) {
            return
        }
        tvCheckConnection?.run {
            if (visibility != View.VISIBLE) {
                val slide = Slide().apply {
                    slideEdge = Gravity.TOP
                    mode = Visibility.MODE_IN
                    addTarget(this@run)
                    duration = 400
                }
                TransitionManager.beginDelayedTransition(constraintLayoutRoot!!, slide)
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * In PiP the banner is set to GONE at once with no animation; otherwise it slides out over 400
     * ms and ends INVISIBLE, so it keeps its space in the layout.
     */
    internal fun hideCheckConnection() {
        if (isPiPMode) {
            tvCheckConnection?.visibility = View.GONE
            return
        }
        tvCheckConnection?.run {
            if (visibility == View.VISIBLE) {
                val slide = Slide().apply {
                    slideEdge = Gravity.TOP
                    mode = Visibility.MODE_OUT
                    addTarget(this@run)
                    duration = 400
                }
                TransitionManager.beginDelayedTransition(constraintLayoutRoot!!, slide)
                visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        /**
         * Default duration, in milliseconds, for the control show and hide animations.
         */
        private const val DURATION_ANIMATION: Long = 300
    }

    /**
     * Callbacks to the host screen. Each has an empty default body, so an implementer overrides
     * only what it needs; the reference is nullable and cleared in onDestroy.
     */
    interface ViewCallDelegate {
        fun changeVideoCall() {}
        fun clickAcceptCall() {}
        fun onGetParamPiP() {}
    }
}
