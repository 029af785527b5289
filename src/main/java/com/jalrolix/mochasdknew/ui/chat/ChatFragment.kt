/*
 * Shows one conversation and routes everything between ChatViewModel, the activity-scoped
 * MainViewModel and two view controllers. onCreate reads the conversation key from the arguments,
 * loads the conversation and its messages, and registers the LiveData observers that pass results
 * to ChatAdapterViewController (the message list) and ChatFragmentViewController (input, toolbar,
 * bottom panels). initView then binds the views, and onActivityCreated adds the observers for the
 * host and for block state, then registers for sticky EventBus events until onDetach. Both
 * initView and onActivityCreated stop early when onCreate could not resolve a conversation, and
 * onActivityCreated then pops the fragment. Camera, microphone, storage and contact actions share
 * one pattern: show an explanation or settings dialog, request with a numeric code, and resume in
 * onRequestPermissionsResult; activity results 2000 and 2001 deliver captured photos and picked
 * files.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.handler.TimedMessageManager
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler
import com.jalrolix.mochasdknew.data.local.MediaDataLocalSourceImp
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.item_decoration.ChatItemDecoration
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.model.api.DivineResponse
import com.jalrolix.mochasdknew.model.event.DeleteHistoryMessageEvent
import com.jalrolix.mochasdknew.model.event.DisbandModel
import com.jalrolix.mochasdknew.model.event.EnableCallInChatEvent
import com.jalrolix.mochasdknew.model.event.InteractionEvent
import com.jalrolix.mochasdknew.model.event.NeedUpdateMessageEvent
import com.jalrolix.mochasdknew.model.event.RefreshConversationEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageListAdapter
import com.jalrolix.mochasdknew.ui.chat.menu_message.MessageMenuViewController
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetMenuDialog
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetTimerMessage
import com.jalrolix.mochasdknew.ui.dialog.DivineCoupleDialog
import com.jalrolix.mochasdknew.ui.dialog.MenuMessageDialog
import com.jalrolix.mochasdknew.ui.forward.ShareContentBottomSheet
import com.jalrolix.mochasdknew.ui.manager_member.ManagerMemberViewModel
import com.jalrolix.mochasdknew.ui.survey.CreateSurveyFragment
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DeeplinkHelper
import com.jalrolix.mochasdknew.util.KeyboardHeightProvider
import com.jalrolix.mochasdknew.util.RecyclerViewMessageOnTouch
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.requestPermission
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogIntroRequestPermission
import com.jalrolix.mochasdknew.util.showDialogNoCallToYourself
import com.jalrolix.mochasdknew.util.showDialogNoChatWithNotUser
import com.jalrolix.mochasdknew.util.showDialogNoChatWithYourself
import com.jalrolix.mochasdknew.util.showDialogOpenSettingRequestPermission
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * The fragment passes itself as the delegate to both MessageListAdapter and
 * ChatAdapterViewController, so list rows call back into the public methods below, such as
 * longClickMessage, clickImageMessage and requestDownloadMessageFile.
 */
class ChatFragment : BaseFragmentFullScreen(), TagMember.OnClickTag,
    ChatAdapterViewController.AdapterControllerDelegate {

    private var mContext: Context? = null
    /**
     * Created lazily by showDialogKeyboard. Its listener is cleared and it is dismissed in
     * onDestroyView, and it is set to null in onDestroy so that the next showDialogKeyboard builds
     * a fresh one.
     */
    private var keyboardHeightProvider: KeyboardHeightProvider? = null

    /**
     * Assigned only in onCreate, and only when the host is MainChatActivity. The group paths in
     * initView and onActivityCreated read it, so a group chat needs that host.
     */
    private lateinit var managerMemberViewModel: ManagerMemberViewModel
    /**
     * The offline banner. updateStateInternetConnection builds it on the first offline report,
     * then detaches and reattaches the same view on later changes.
     */
    private var tvInternetState: AppCompatTextView? = null

    private var isCallout: Boolean = false
    private var currentJidRequestCall: String? = null
    private var isVideoCallRequest: Boolean = false
    private var isSetHeightViewToolbar: Boolean = false
    /**
     * True while this chat is the topmost screen. onStart, onStop and onResume forward lifecycle
     * events and set up the keyboard only while it is true, and changeFragmentTop flips it and
     * forwards ON_START or ON_STOP itself.
     */
    private var isFragmentTop = true
    private var longClickPosition = -1

    override fun getViewLayoutId() = R.layout.ms_fragment_conversation

    /**
     * Activity-scoped view model that carries the long-pressed message, the menu actions and the
     * shared contacts and locations between this fragment and the host. It is assigned in onCreate
     * only under MainChatActivity, and onActivityCreated reads it unconditionally once a
     * conversation has loaded.
     */
    internal lateinit var mainViewModel: MainViewModel
    /**
     * Assigned only in initView, after the conversation check passes. onDestroyView tests
     * isInitialized because initView may return before this assignment.
     */
    internal lateinit var viewChatContainer: ViewChatContainer
    /**
     * When request 2000 returns RESULT_OK, onActivityResult sends this file as a taken image. If
     * the field is null, nothing is sent.
     */
    internal var currentFile: File? = null

    /**
     * Dereferences context and activity with !!, so the first access must happen while the
     * fragment is attached. The first access comes from onCreate, through chatViewModel.
     */
    private val chatViewModelFactory: ChatViewModelFactory by lazy {
        ChatViewModelFactory(
            MediaDataLocalSourceImp.getInstance(context!!.applicationContext),
            activity!!.application
        )
    }

    /**
     * Captures currentConversation at its first access, which is in initView after onCreate has
     * set the field. Reassigning currentConversation later does not reach the adapter.
     */
    private val messageListAdapter: MessageListAdapter by lazy {
        MessageListAdapter(context!!, currentConversation, this)
    }

    /**
     * The fragment becomes the controller's delegate here. The controller receives the adapter,
     * the RecyclerView and the other collaborators only when initView calls bind.
     */
    internal val chatAdapterViewController: ChatAdapterViewController by lazy {
        ChatAdapterViewController().apply {
            chatAdapterDelegate = this@ChatFragment
        }
    }

    /**
     * Retrieved from this fragment's ViewModelStore through chatViewModelFactory, so repeated
     * accesses return the same instance while that store lives.
     */
    val chatViewModel: ChatViewModel by lazy {
        ViewModelProvider(
            this,
            chatViewModelFactory
        ).get(ChatViewModel::class.java)
    }

    /**
     * Built with requireContext(), so the first access must happen while the fragment is attached.
     * The same chatViewModel and chatFragmentNavigator instances are shared with the rest of the
     * fragment.
     */
    internal val viewController: ChatFragmentViewController by lazy {
        ChatFragmentViewController(
            requireContext(),
            chatViewModel,
            chatFragmentNavigator
        )
    }

    /**
     * Holds the connectivity subscription made in initView. It is cleared in onDestroyView so that
     * no further emissions post to the destroyed RecyclerView.
     */
    private val compositeDisposable: CompositeDisposable by lazy(compositeDisposableFactory)

    internal val chatFragmentNavigator: ChatFragmentNavigator by lazy {
        ChatFragmentNavigator(this)
    }

    /**
     * Its first access needs both mainViewModel and viewChatContainer to be initialized.
     * onBackPress reaches it only after checking conversationKey, which keeps that access after a
     * successful initView.
     */
    private val messageMenuViewController: MessageMenuViewController by lazy {
        MessageMenuViewController(
            context!!,
            mainViewModel,
            viewChatContainer.coordinatorLayout
        )
    }

    /**
     * Set in onCreate from chatViewModel.conversation after the null check. Most later code reads
     * this snapshot, while a few paths ask chatViewModel.conversation directly.
     */
    var currentConversation: Conversation? = null
    /**
     * Read from the "conversation_key" argument. An empty value marks a fragment that loaded
     * nothing, and almost every entry point checks it first.
     */
    var conversationKey: String = ""
    /**
     * The message to scroll to on the first list load. The delayed scroll in the messagesLiveData
     * observer resets it to null so that it runs once.
     */
    var selectPacketId: String? = null
    /**
     * For person conversations only, a non-empty value replaces the conversation's groupName in
     * onCreate.
     */
    var conversationName: String = ""

    /**
     * viewBlocker is shown when isBlockerUser holds or blockUserLiveData reports true. viewBlocked
     * is shown when isBlockedUser holds. At most one of the two is visible after any update below.
     */
    private var viewBlocker: View? = null
    private var viewBlocked: View? = null
    private var viewExpandToolbar: View? = null
    /**
     * Disabled after a successful report and enabled again whenever blockUserLiveData reports
     * false.
     */
    private var btnReport: AppCompatTextView? = null

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // Returns before any view lookup when onCreate found no conversation. onActivityCreated
        // then removes the fragment, and viewChatContainer stays uninitialized.
        if (conversationKey.isEmpty() || null == chatViewModel.conversation) {
            return
        }
        // A static back-reference for image display code. It is cleared again in onDestroyView.
        ImageShowManager.chatFragment = this
        val start = System.currentTimeMillis()
        viewChatContainer = ViewChatContainer().apply {
            coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
            recyclerViewMessage = view.findViewById(R.id.recyclerViewMessage)
            // icBackToolbar comes from the base fragment; the !! makes initView throw if the base
            // layout did not provide it.
            icBackChat = this@ChatFragment.icBackToolbar!!
            icEmoji = view.findViewById(R.id.icEmoji)
            icExtendFunction = view.findViewById(R.id.icExtendFunction)
            icSelectImage = view.findViewById(R.id.icSelectImage)
            icTakeImage = view.findViewById(R.id.icTakePhoto)
            tvNameConversation = view.findViewById(R.id.tvNameConversation)
            tvOnlineStatus = view.findViewById(R.id.tvOnlineStatus)
            layoutInputMessage = view.findViewById(R.id.layoutInputMessage)
            // appBar is a field of the fragment, not of the container; insetsView later pads it by
            // the top inset.
            this@ChatFragment.appBar = view.findViewById(R.id.appBar)
            constraintLayout = view.findViewById(R.id.constraintLayout)
            edtInputMessage = view.findViewById(R.id.edtInputMessage)
            icSendMessage = view.findViewById(R.id.icSendMessage)
            icCallAudio = view.findViewById(R.id.icCallAudio)
            icCallVideo = view.findViewById(R.id.icCallVideo)
            icSetting = view.findViewById(R.id.icSetting)
            recyclerViewTagPerson = view.findViewById(R.id.rvTagPerson)
            ivBackground = view.findViewById(R.id.ivBackground)
        }

        viewBlocker = view.findViewById(R.id.layoutBlocker)
        viewBlocked = view.findViewById(R.id.tvBlocked)
        viewExpandToolbar = view.findViewById(R.id.msViewExpandToolbar)
        // Unblock and report only ask the view model. The visible result arrives back through
        // blockUserLiveData and reportUserLiveData, observed in onActivityCreated.
        view.findViewById<View>(R.id.btnUnblock).setOnClickListener {
            chatViewModel.unblockUser()
        }
        btnReport = view.findViewById(R.id.btnReport)
        btnReport?.setOnClickListener {
            chatViewModel.reportUser()
        }

        // The view controller receives the views and the adapter controller before the
        // RecyclerView is configured, so its own listeners exist before any message rows are
        // bound.
        viewController.bindViewBinding(
            viewChatContainer,
            this,
            chatAdapterViewController
        )
        viewChatContainer.recyclerViewMessage.apply {
            setHasFixedSize(true)
            layoutManager =
                CustomLinearLayoutManager(
                    context,
                    RecyclerView.VERTICAL,
                    false
                )
            adapter = messageListAdapter
            addItemDecoration(ChatItemDecoration(context))

            // Change animations are switched off, so status or progress updates on an existing row
            // redraw in place without a cross-fade. Inserts take 100 ms and removals take 150 ms.
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 100
                changeDuration = 0
                removeDuration = 150
                moveDuration = 100
                supportsChangeAnimations = false
            }
            // A tap on empty space between messages hides the keyboard but passes false, so the
            // bottom panels stay open.
            addOnItemTouchListener(
                RecyclerViewMessageOnTouch(context,
                    object : RecyclerViewMessageOnTouch.OnTouchDelegate {
                        override fun onClickOutSideItem() {
                            hideKeyboard(false)
                        }

                    })
            )
            // Swipe-to-reply opens the reply preview in viewController. currentConversation!!
            // relies on onCreate having copied the non-null conversation checked at the top of
            // initView.
            ItemTouchHelper(
                ChatItemTouch(requireContext(),
                    this,
                    currentConversation!!,
                    object : ChatItemTouch.Listener {
                        override fun onSwipeToReply(message: Message) {
                            viewController.showReplyMessage(message)
                        }

                        override fun onTouch() {
                            chatAdapterViewController?.recyclerViewTouch()
                        }
                    })
            ).attachToRecyclerView(this)
        }

        // Gives the adapter controller every collaborator it needs. The LiveData observers
        // registered in onCreate forward to this controller, and their first delivery arrives once
        // the fragment is started, which is after this bind.
        chatAdapterViewController.bind(
            messageListAdapter,
            viewChatContainer.recyclerViewMessage,
            chatViewModel,
            chatFragmentNavigator,
            this,
            viewController,
            currentConversation!!
        )

        // type 1: group conversation
        if (currentConversation?.type == 1 && currentConversation?.state == 1) {
            // Group information is requested only when the group's state equals 1. The member list
            // below loads for every group whatever its state and feeds listAllMemberLiveData,
            // which onActivityCreated observes for tagging.
            chatViewModel.requestGroupInformation()
        }
        if (currentConversation?.type == 1) {
            managerMemberViewModel.loadMemberList(conversationKey)
        }
        Timber.d("total time chat fragment initView ${System.currentTimeMillis() - start}")
        // Reads the keyboard-enter preference off the main thread; see loadSettingSharePreference.
        loadSettingSharePreference()
        // Posting the call queues it behind the current layout work, so the keyboard is hidden
        // after the input field is laid out rather than before.
        viewChatContainer.edtInputMessage?.post {
            hideKeyboard(false)
        }
        // receive network change connection
        context?.let { context ->
            val mNetworkStateHelper = NetworkStateHelper.getInstance(context)
            // The current connectivity is applied at once, so the banner is right before the first
            // emission. Later changes come from connectedObservable, whose subscription is owned
            // by compositeDisposable.
            updateStateInternetConnection(context, mNetworkStateHelper.isConnectedNetwork())
            compositeDisposable.add(mNetworkStateHelper.connectedObservable
                .subscribe { isAvailable ->
                    updateStateInternetConnection(context, isAvailable)
                })
        }

        // The input font is the user's font-size setting plus 15 dip. For example, a setting of 2
        // gives 17 dip.
        viewChatContainer.edtInputMessage.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            SettingHandler.getInstance(requireContext()).fontSize.toFloat() + 15
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = System.currentTimeMillis()
        // Bundle.getString with a default returns "" both for a missing key and for an explicit
        // null. A newInstance call with selectPacketId = null therefore arrives here as "".
        arguments?.let {
            conversationKey = it.getString("conversation_key", "")
            selectPacketId = it.getString("select_packet_id", "")
            conversationName = it.getString("ms_key_name", "")
        }
        // With no key, nothing is loaded. initView, insetsView, onBackPress and onActivityCreated
        // each detect the same empty key.
        if (conversationKey.isEmpty()) return
        // The next line reads chatViewModel.conversation immediately, so only a conversation that
        // loadConversation has set by the time it returns passes the check.
        chatViewModel.loadConversation(conversationKey)
        if (null == chatViewModel.conversation) return
        if (chatViewModel.conversation!!.isPerson()) {
            if (conversationName.isNotEmpty()) {
                chatViewModel.conversation!!.groupName = conversationName
            }
        }
        // The conversation is shown and snapshotted before the observers are registered. The
        // observers, and messageListAdapter later on, rely on currentConversation being set.
        chatViewModel.showConversation()
        currentConversation = chatViewModel.conversation
        // Observers are registered before loadMessage, so the first batch already has a receiver.
        // LiveData holds the value until the fragment is started and then delivers it.
        observeDataViewModel()
        chatViewModel.onScreenLifeCycleChange(Lifecycle.Event.ON_CREATE)
        chatViewModel.loadMessage()
        Timber.d("total time chat fragment create ${System.currentTimeMillis() - start}")
        // Both view models are scoped to the activity and built with its factory, so they are
        // shared with the host and its other screens. With any other host, both lateinit fields
        // stay unassigned.
        val activity = activity
        if (activity is MainChatActivity) {
            mainViewModel = ViewModelProvider(activity, activity.viewModelFactory)
                .get(MainViewModel::class.java)
            managerMemberViewModel = ViewModelProvider(activity, activity.viewModelFactory)
                .get(ManagerMemberViewModel::class.java)
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Runs through recyclerViewMessage.post, so an emission from any thread lands on the main
     * thread. The banner is detached first, so a repeated report never adds a view that already
     * has a parent. When the network is available the method stops after that removal, which
     * leaves the banner hidden.
     */
    private fun updateStateInternetConnection(context: Context, isAvailable: Boolean) {
        viewChatContainer.recyclerViewMessage.post {
            tvInternetState?.apply {
                viewChatContainer.constraintLayout.removeView(this)
            }
            if (!isAvailable) {
                tvInternetState?.let {
                    viewChatContainer.constraintLayout.removeView(it)
                }
                // Built once, as a full-width text pinned to the top of the message list with 8 dp
                // padding all round. Later offline reports reuse the same view.
                if (null == tvInternetState) {
                    val params = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                        leftToLeft = R.id.recyclerViewMessage
                        topToTop = R.id.recyclerViewMessage
                    }
                    tvInternetState = AppCompatTextView(
                        ContextThemeWrapper(
                            context,
                            R.style.MSTextView
                        )
                    ).apply {
                        setBackgroundColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                        setTextColor(ContextCompat.getColor(context, R.color.ms_colorMain))
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16f
                        )
                        text = context.getString(R.string.ms_no_internet_connection_2)
                        gravity = Gravity.CENTER
                        layoutParams = params
                        (Utils.dpToPx(8f, context)).let {
                            setPadding(it, it, it, it)
                        }
                    }
                }
                // Each offline report attaches the banner to constraintLayout. The removal at the
                // top of the posted block makes sure it is not attached twice.
                viewChatContainer.constraintLayout.addView(tvInternetState)
            }
        }
    }

    private fun loadSettingSharePreference() {
        // The preference read runs on AppExecutors' dispatcher, and only the Boolean result is
        // passed back on Main. The key "enter_in_keyboard" defaults to false when it was never
        // written.
        fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
            val prf = SharePreferenceUtil.getInstance(requireContext()).settingPreferences
            val enterInKeyboard: Boolean = prf.getBoolean("enter_in_keyboard", false)

            launch(Dispatchers.Main) {
                // Calls the Boolean overload of loadSettingSharePreference, not this method, so
                // there is no recursion.
                this@ChatFragment.loadSettingSharePreference(enterInKeyboard)
            }
        }
    }

    /**
     * i is the top inset and iBottom the bottom inset. The bottom inset becomes the coordinator's
     * bottom margin, but only when its params are FrameLayout params. The app bar's top padding
     * becomes i plus 10 dp; for example, i = 72 px at density 3 gives 72 + 30 = 102 px.
     */
    override fun insetsView(rootView: View, i: Int, iBottom: Int) {
        if (conversationKey.isEmpty()) return

        // isSetInset belongs to the base class and guards this block. isSetHeightViewToolbar
        // records that the toolbar height has been adjusted.
        if (!isSetInset) {
            val layoutParams = viewChatContainer.coordinatorLayout.layoutParams
            if (layoutParams is FrameLayout.LayoutParams) {
                layoutParams.bottomMargin = iBottom
                viewChatContainer.coordinatorLayout.layoutParams = layoutParams
            }

            appBar?.setPadding(
                0,
                i + Utils.dpToPx(10f, requireContext()),
                0,
                0
            )
            Utils.dpToPx(10f, requireContext())
            isSetHeightViewToolbar = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    //load xong ket qua
    override fun loadedData() {
        super.loadedData()
        // The view controller redraws its data-dependent views, then the whole adapter is rebound,
        // because the loaded data can change any row.
        viewController.drawViewAfterLoadData()
        messageListAdapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        Timber.d("onStart")
        viewController.onStart()
        // The view model hears ON_START only while this chat is on top. A chat covered by another
        // screen is instead started by changeFragmentTop(true) when it comes back to the top.
        if (isFragmentTop) chatViewModel.onScreenLifeCycleChange(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        // Nothing is done while the host activity is not alive.
        if (!isActivityAlive(this)) {
            return
        }

        if (isFragmentTop) {
            // With ADJUST_NOTHING the window is not resized for the keyboard.
            // KeyboardHeightProvider in showDialogKeyboard reports the height to
            // viewController.keyboardChange instead.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            showDialogKeyboard()
        }
        viewController.onResume()
        // Called on every resume, visible or not, and leaves it to the view model to decide which
        // messages become seen.
        chatViewModel.autoSendSeenWhenVisible()
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
        viewController.onPause()
        // Voice sticker playback stops whenever the chat leaves the foreground. The safe call
        // skips this when no player exists.
        chatViewModel.voiceStickerPlayer?.stopVoice()
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop")
        viewController.onStop()
        if (isFragmentTop) chatViewModel.onScreenLifeCycleChange(Lifecycle.Event.ON_STOP)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A fragment whose conversation failed to load removes itself. If popBackStack throws, the
        // activity's back handling is tried instead. Returning here also avoids mainViewModel,
        // which onCreate assigns only after a conversation has loaded.
        if (conversationKey.isEmpty() || null == chatViewModel.conversation) {
            if (isActivityAlive(this)) {
                try {
                    fragmentManager?.popBackStack()
                } catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        activity?.onBackPressed()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
            return
        }
        // Upload progress and download completion are forwarded per message to the adapter
        // controller, which updates the matching rows.
        chatViewModel.progressLiveData.observe(this) { message ->
            chatAdapterViewController.uploadProgressUpdate(message)
        }
        chatViewModel.fileDownloadCompletedLiveData.observe(this) { message ->
            chatAdapterViewController.fileDownloadCompleted(message)
        }

        // A contact or location picked in another screen comes back through the shared
        // MainViewModel and is sent as a reply to whatever message viewController currently holds
        // in messageWasReply.
        mainViewModel.shareContactLiveData.observe(this) {
            chatViewModel.shareContact(it, viewController.messageWasReply)
        }

        mainViewModel.shareLocationLiveData.observe(this) {
            chatViewModel.sendLocation(it, viewController.messageWasReply)
        }
        // Long-press menu choices arrive as action ids from MainViewModel; see handleMenuSelect
        // for the id ranges.
        mainViewModel.eventActionMenu.observe(this, {
            handleMenuSelect(it)
        })
        chatViewModel.eventPhoneChangeLiveData.observe(this, {
            viewController.eventPhoneChange(it)
        })
        chatViewModel.messageChangeTypeEvent.observe(this) {
            chatAdapterViewController.messageChangeType(it)
        }
        // Groups (type 1) observe the member list for tagging. Personal chats (type 0) observe
        // block, report and divine results. Other conversation types register none of these
        // observers.
        if (currentConversation != null && 1 == currentConversation!!.type) {
            managerMemberViewModel.listAllMemberLiveData.observe(this) {
                viewController.processTagPerson(it)
            }
        } else if (currentConversation != null && currentConversation!!.type == 0) {
            chatViewModel.blockUserLiveData.observe(this) { eventBlock ->
                val blocked = eventBlock ?: false
                if (blocked) {
                    viewBlocker?.visibility = View.VISIBLE
                    viewBlocked?.visibility = View.GONE
                    viewChatContainer.layoutInputMessage.visibility = View.GONE
                } else {
                    viewBlocker?.visibility = View.GONE
                    // Even when this side is not blocking, the peer may have blocked us. In that
                    // case viewBlocked is shown and the input stays hidden.
                    if (chatViewModel.isBlockedUser(currentConversation?.conversationKey)){
                        viewBlocker?.visibility = View.GONE
                        viewBlocked?.visibility = View.VISIBLE
                        viewChatContainer.layoutInputMessage.visibility = View.GONE
                    } else {
                        viewBlocked?.visibility = View.GONE
                        viewChatContainer.layoutInputMessage.visibility = View.VISIBLE
                    }
                    btnReport?.isEnabled = true
                }
            }

            // Only SUCCESS and ERROR produce a toast, and LOADING is ignored. A successful report
            // disables btnReport until the next unblock event.
            chatViewModel.reportUserLiveData.observe(this) {
                when (it.state) {
                    Resource.State.SUCCESS -> {
                        btnReport?.isEnabled = false
                        ToastUtils.showToast(activity, R.string.ms_msg_send_report_user_successfully)
                    }
                    Resource.State.ERROR -> {
                        ToastUtils.showToast(activity, R.string.ms_error_occur)
                    }
                    else -> {
                    }
                }
            }
            chatViewModel.divineResultLiveData.observe(this) {
                // Hides the loading indicator that onFuncBottom(4) showed before calling
                // divineWithFriend, whatever the result.
                hideLoading()
                when (it.state) {
                    Resource.State.SUCCESS -> {
                        showDialogDivine(chatViewModel.divineResultLiveData.value?.value)
                    }
                    Resource.State.ERROR -> {
                        val message = it.throwable?.message
                        // An error without a message falls back to the generic error string.
                        if (message.isNullOrEmpty()) {
                            ToastUtils.showToast(activity, R.string.ms_error_occur)
                        } else {
                            ToastUtils.showToast(activity, message)
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        // The current interaction value is applied at once and then observed. A null value,
        // meaning no event yet, leaves the input visible in setupViewBlockState.
        setupViewBlockState(chatViewModel.eventInteraction.value)
        chatViewModel.eventInteraction.observe(this) {
            setupViewBlockState(it)
        }

        // Sets the input visibility and the window's FLAG_SECURE from the group permissions.
        handleChangePermissionGroup(currentConversation)

        // The isRegistered check avoids EventBus throwing on a second registration. Sticky events
        // already posted are delivered to the @Subscribe methods as soon as registration
        // completes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetach() {
        // Unregistering here, in onDetach, means events are still received between onDestroyView
        // and onDetach.
        EventBus.getDefault().unregister(this)
        activity?.apply {
            // Removes any screenshot block that handleChangePermissionGroup put on the shared
            // activity window, so it does not outlive the chat.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onDetach()
    }

    /**
     * Every observer below uses the fragment itself as lifecycle owner, not the view lifecycle.
     * They stay registered until onDestroy and deliver only while the fragment is started.
     */
    private fun observeDataViewModel() {
        chatViewModel.messagesLoadMoreLiveData.observe(this) {
            if (!isActivityAlive(this)) {
                return@observe
            }
            // Older messages loaded on scroll are marked seen only when the fragment is visible,
            // then appended through the adapter controller.
            chatViewModel.sendSeenStateListMessage(it, isVisible)
            chatAdapterViewController.addMessages(it)

        }

        chatViewModel.messagesLiveData.observe(this) {
            if (!isActivityAlive(this)) {
                return@observe
            }
            chatViewModel.sendSeenStateListMessage(it, isVisible)
            chatAdapterViewController.addMessages(it)
            // After the first batch, an empty adapter shows the no-message placeholder.
            if (messageListAdapter.itemCount == 0) {
                viewController.addViewNoMessage()
            }
            if (!selectPacketId.isNullOrEmpty()) {
                // The scroll waits 500 ms so the added rows are in the adapter. A negative index
                // means the packet is not in the loaded list and nothing scrolls. Clearing
                // selectPacketId stops later emissions from scrolling again.
                viewChatContainer.recyclerViewMessage.postDelayed({
                    try {
                        val indexMessage = messageListAdapter.getItemPositionByPacketId(selectPacketId)
                        if (indexMessage >= 0) {
                            viewChatContainer.recyclerViewMessage.scrollToPosition(indexMessage)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    selectPacketId = null
                }, 500)
            }
        }
        chatViewModel.endTypingEventLiveData.observe(this) {
            // A null typing event is ignored.
            chatAdapterViewController.showTyping(it ?: return@observe)
        }
        chatViewModel.receiveMessagesLiveData.observe(this) {
            if (!isActivityAlive(this)) {
                return@observe
            }
            // An incoming message removes the empty placeholder before it is added, and is marked
            // seen only while the fragment is visible.
            viewController.hideViewNoMessage()
            chatAdapterViewController.addReceiveMessages(it)
            chatViewModel.sendSeenStateListMessage(it, isVisible)
        }

        chatViewModel.sendMessageLiveData.observe(this) {
            viewController.hideViewNoMessage()
            chatAdapterViewController.addSendMessage(it)
        }

        chatViewModel.eventSendMessagesLiveData.observe(this) {
            chatAdapterViewController.updateSendMessageStatus(it)
        }

        chatViewModel.mediaAlbumLiveData.observe(this) {
            viewController.bindListAlbum(it)
        }

        chatViewModel.eventGroupChangeLiveData.observe(this) {
            viewController.groupActionChange(it)
        }

        chatViewModel.errorContent.observe(this) {
            ToastUtils.showToast(context!!, it)
        }

        // The observer removes itself after its first value, so only the stored draft present at
        // start is applied and later draft updates are ignored. A non-empty draft is written into
        // the input inside a coroutine; an empty one switches the send button off.
        chatViewModel.draftMessageLiveData.observe(this, object : Observer<String?> {
            override fun onChanged(draft: String?) {
                if (!draft.isNullOrEmpty()) {
                    fragmentScope.launch {
                        applyRawText(draft)
                    }
                } else {
                    viewController.toggleSendButton(false)
                }
                chatViewModel.draftMessageLiveData.removeObserver(this)
            }
        })
        chatViewModel.eventMessageIOFailureLiveData.observe(this) { ioFailure ->
            chatAdapterViewController.notifyErrorIO(ioFailure)
        }

        chatViewModel.eventPhoneNumberChange.observe(this) {
            chatAdapterViewController.phoneNumberChange(it)
            viewController.conversationChangeNumber(it)
        }

        chatViewModel.stickerCollectionLiveData.observe(this) {
            if (it.state == Resource.State.SUCCESS) {
                viewController.bindDataStickerCollection(it.value)
                chatAdapterViewController.listCollectionStickerDownloadSuccess()
            }
        }

        chatViewModel.eventDownloadStickerCollection.observe(this) {
            // For action 0, viewController updates its download state, and the adapter hears about
            // the collection only once downloaded > 0. Actions 1 and 2 update the adapter and
            // delete the collection in viewController. Any other action is ignored.
            for (event in it) {
                if (event.action == 0) {
                    viewController.stateDownloadStickerChange(event)
                    if (event.stickerCollection.downloaded > 0) {
                        // loaded
                        chatAdapterViewController.stickerCollectionDownloadChange(
                            event.stickerCollection
                        )
                    }
                } else if (event.action == 1 || event.action == 2) {
                    chatAdapterViewController.stickerCollectionDownloadChange(event.stickerCollection)
                    viewController.deleteStickerCollection(event)
                }
            }
        }

        chatViewModel.eventChangeMessageLiveData.observe(this) {
            chatAdapterViewController.changeEventMessage(it)
        }

        chatViewModel.progressStickerDownload.observe(this) {
            viewController.progressStickerDownload(it.stickerCollection)
        }
        // Besides the view model, this LiveData is fed by RefreshConversationEvent below. Each
        // listed message is removed from the adapter one by one.
        chatViewModel.eventDeleteMessageLiveData.observe(this) {
            for (message in it) {
                chatAdapterViewController.deleteMessage(message)
            }
        }
        chatViewModel.eventUpdateTimerMessageLiveData.observe(this) {
            chatAdapterViewController.updateTimerMessage(it)
        }
    }

    override fun onDestroyView() {
        Timber.d("onDestroyView")
        // The draft is saved first, while the input view still exists. The emoji flag is true when
        // the text holds at least one emoji. The isInitialized check covers fragments whose
        // initView returned early.
        if (::viewChatContainer.isInitialized)
            chatViewModel.saveDraftMessage(
                viewChatContainer.edtInputMessage.text!!,
                viewChatContainer.edtInputMessage.emojiCount > 0
            )
        TimedMessageManager.getInstance().destroyFragment()
        super.onDestroyView()
        // Drops the static reference set in initView so that the destroyed view is not reachable
        // through it.
        ImageShowManager.chatFragment = null
        viewController.onDestroyView()
        // The listener is cleared before dismiss, so no keyboard height callback reaches
        // viewController after its views are gone.
        keyboardHeightProvider?.listener = null
        keyboardHeightProvider?.dismiss()
        viewController.onDestroyView()
        if (::viewChatContainer.isInitialized)
            Utils.hideKeyboard(activity, viewChatContainer.edtInputMessage)
        chatAdapterViewController.resetWhenDestroyView()
        compositeDisposable.clear()
        // The view model hears ON_DESTROY when the view is destroyed, not in onDestroy.
        chatViewModel.onScreenLifeCycleChange(Lifecycle.Event.ON_DESTROY)
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        super.onDestroy()
        // Controller teardown follows the view teardown in onDestroyView. Nulling the keyboard
        // provider means a reused instance would build a new one in showDialogKeyboard.
        viewController.onDestroy()
        chatAdapterViewController.destroy()
        keyboardHeightProvider = null
    }

    override fun onBackPress(): Boolean {
        // Returning false when nothing was loaded lets the host handle back.
        if (conversationKey.isEmpty()) {
            return false
        }
        // An open message menu takes the back press first, and only then does viewController
        // decide whether back is consumed.
        if (messageMenuViewController.isShowing) {
            messageMenuViewController.hideMenu()
            return true
        }
        return viewController.onBackPress()
    }

    /**
     * Without CAMERA, a status of 2 from checkPermissionStatus leads to a dialog pointing to
     * settings. Otherwise an intro dialog requests CAMERA with code 1005, and
     * onRequestPermissionsResult maps that code to startCaptureImage. With the permission already
     * held, capture starts at once.
     */
    fun takeImage() {
        if (!isActivityAlive(this)) {
            return
        }
        if (declinedPermission(activity, Manifest.permission.CAMERA)) {
            if (checkPermissionStatus(activity, Manifest.permission.CAMERA) == 2) {
                val messageRequestPermission =
                    getString(
                        R.string.ms_open_setting_permission,
                        getString(R.string.ms_permission_camera)
                    )
                activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
            } else {
                val messageRequestPermission =
                    getString(R.string.ms_permission_take_image)
                activity.showDialogIntroRequestPermission(messageRequestPermission, {
                    requestPermission(
                        this@ChatFragment,
                        Manifest.permission.CAMERA, 1005
                    )
                })
            }

            return
        }
        startCaptureImage()
    }

    /**
     * Same flow as takeImage, for RECORD_AUDIO with code 1006. Granting leads to
     * viewController.showViewRecord, the same view opened directly when the permission is already
     * held.
     */
    private fun checkPermissionVoice() {
        if (!isActivityAlive(this)) {
            return
        }
        if (declinedPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            if (checkPermissionStatus(activity, Manifest.permission.RECORD_AUDIO) == 2) {
                val messageRequestPermission =
                    getString(
                        R.string.ms_open_setting_permission,
                        getString(R.string.ms_permission_microphone)
                    )
                activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
            } else {
                val messageRequestPermission =
                    getString(R.string.ms_permission_send_record)
                activity.showDialogIntroRequestPermission(messageRequestPermission, {
                    requestPermission(
                        this@ChatFragment,
                        Manifest.permission.RECORD_AUDIO,
                        1006
                    )
                })
            }

            return
        }
        viewController.showViewRecord()
    }

    fun checkPermissionStorageShowSelectImage() {
        if (!isActivityAlive(this)) {
            return
        }
        // Below API 33, READ_EXTERNAL_STORAGE is checked with code 1004. From 33 on, the declined
        // ones of READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are requested together with code 1013.
        // Both codes lead to showSelectImage when granted.
        if (Build.VERSION.SDK_INT < 33) {
            if (declinedPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                viewController.hideKeyboard(true)
                if (checkPermissionStatus(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == 2) {
                    val messageRequestPermission =
                        getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_read_storage)
                        )
                    activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
                } else {
                    val messageRequestPermission =
                        getString(R.string.ms_permission_send_file)
                    activity.showDialogIntroRequestPermission(messageRequestPermission, {
                        requestPermission(
                            this@ChatFragment,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            1004
                        )
                    })
                }

                return
            }
        } else {
            var isShowSetting = false
            val cacheRequest: ArrayList<String> = ArrayList<String>()
            // The settings dialog is chosen if either media permission has status 2. For example,
            // images granted and video declined with another status gives cacheRequest =
            // [READ_MEDIA_VIDEO], and the intro dialog requests only that permission.
            if (declinedPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
                cacheRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
                isShowSetting =
                    checkPermissionStatus(activity, Manifest.permission.READ_MEDIA_IMAGES) == 2
            }
            if (declinedPermission(activity, Manifest.permission.READ_MEDIA_VIDEO)) {
                cacheRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
                if (checkPermissionStatus(activity, Manifest.permission.READ_MEDIA_VIDEO) == 2) {
                    isShowSetting = true
                }
            }
            if (cacheRequest.isNotEmpty()) {
                // The keyboard and bottom panels are hidden before any permission dialog opens.
                viewController.hideKeyboard(true)
                if (isShowSetting) {
                    val messageRequestPermission =
                        getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_images_video)
                        )
                    activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
                } else {
                    val messageRequestPermission =
                        getString(R.string.ms_permission_send_file)
                    activity.showDialogIntroRequestPermission(messageRequestPermission, {
                        requestPermissions(
                            this@ChatFragment,
                            cacheRequest,
                            1013
                        )
                    })
                }
                return
            }
        }
        viewController.showSelectImage()
    }

    private fun selectFileForSend() {
        // Only below API 33 is storage permission checked, with code 1007. From 33 on the document
        // picker opens directly, because ACTION_OPEN_DOCUMENT grants access to the chosen file
        // through the system picker.
        if (Build.VERSION.SDK_INT < 33) {
            if (declinedPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                viewController.hideKeyboard(true)
                if (checkPermissionStatus(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == 2) {
                    val messageRequestPermission =
                        getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_read_storage)
                        )
                    activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
                } else {
                    val messageRequestPermission =
                        getString(R.string.ms_permission_send_file)
                    activity.showDialogIntroRequestPermission(messageRequestPermission, {
                        requestPermission(
                            this@ChatFragment,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            1007
                        )
                    })
                }

                return
            }
        }
        openActivitySelectFile()
    }

    fun sendContact() {
        if (!isActivityAlive(this)) {
            return
        }
        // Contact permissions are checked only when the SDK uses contacts and the view model has
        // none loaded yet. Either READ_CONTACTS or WRITE_CONTACTS missing triggers a request with
        // code 1014. Otherwise the share-contact screen opens directly.
        if (MochaSDKManager.getInstance().isUseContact && !chatViewModel.isHasContact()) {
            var isShowSetting = false
            val cacheRequest: ArrayList<String> = ArrayList<String>()
            if (declinedPermission(activity, Manifest.permission.READ_CONTACTS)) {
                cacheRequest.add(Manifest.permission.READ_CONTACTS)
                isShowSetting =
                    checkPermissionStatus(activity, Manifest.permission.READ_CONTACTS) == 2
            }
            if (declinedPermission(activity, Manifest.permission.WRITE_CONTACTS)) {
                cacheRequest.add(Manifest.permission.WRITE_CONTACTS)
                if (checkPermissionStatus(activity, Manifest.permission.WRITE_CONTACTS) == 2) {
                    isShowSetting = true
                }
            }
            if (cacheRequest.isNotEmpty()) {
                if (isShowSetting) {
                    val messageRequestPermission =
                        getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_contact)
                        )
                    activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
                } else {
                    val messageRequestPermission =
                        getString(R.string.ms_permission_send_contact)
                    activity.showDialogIntroRequestPermission(messageRequestPermission, {
                        requestPermissions(
                            this@ChatFragment,
                            cacheRequest,
                            1014
                        )
                    })
                }
                return
            }
        }
        chatFragmentNavigator.gotoShareContact()
    }

    fun sendLocation() {
        chatFragmentNavigator.gotoSelectLocation()
    }

    fun createSurvey() {
        // Keyboard and bottom panels close before the survey screen opens. Only admins, or members
        // whose group permission allows creating votes, get the screen; others see a toast. The
        // cast assumes a MainChatActivity host.
        viewController.hideKeyboard()
        viewController.hideAllViewBottom()
        currentConversation?.run {
            if (isAdmin || isPermissionGroupCreateVote()) {
                if (activity != null) (activity as MainChatActivity).addFragmentWithSlide(
                    CreateSurveyFragment.newInstance(
                        this@ChatFragment.conversationKey
                    )
                )
            } else {
                ToastUtils.showToast(activity, R.string.ms_title_admin_off_permission)
            }
        }

    }

    private fun showDestruct() {
        viewController.hideKeyboard()
        viewController.hideAllViewBottom()

        if (!isActivityAlive(this)) return

        // The chosen item's menuId is stored as the conversation's read time in seconds. Posting
        // 14 sends the change through the same eventGroupChangeLiveData observer,
        // viewController.groupActionChange, that handles group changes.
        BottomSheetTimerMessage(requireActivity(), currentConversation) { item ->
            currentConversation?.updateReadTimeSeconds(item.menuId)
            chatViewModel.eventGroupChangeLiveData.postData(14)
        }.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored for both
        // request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // captured photo
                2000 -> {
                    // The photo is sent as a single FileMedia of type 1 flagged isTakeImage, using
                    // the file chosen before capture.
                    currentFile?.let {
                        val files = ArrayList<FileMedia>()
                        files.add(FileMedia(it.absolutePath, it.name, 1).apply {
                            isTakeImage = true
                        })
                        chatViewModel.sendFiles(files)
                    }
                }
                // selected file
                2001 -> {
                    if (data != null) {
                        val fileUri = data.data
                        if (fileUri != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // A persistable read grant keeps the URI readable after the
                                // picker's temporary grant ends. It is available because
                                // openActivitySelectFile asks for
                                // FLAG_GRANT_PERSISTABLE_URI_PERMISSION.
                                requireContext().contentResolver.takePersistableUriPermission(
                                    fileUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }
                            // Resolving the URI into a FileMedia runs on AppExecutors' dispatcher
                            // in the SDK-wide scope rather than fragmentScope. A URI that yields
                            // no FileMedia sends nothing.
                            InstanceSDK.getSDKCoroutineScope().launch(AppExecutors.getInstance().dispatcher) {
                                val fileMedia  = FileUtils.getFileMediaFromUri(context!!.applicationContext,fileUri)

                                fileMedia?.let {
                                    this@ChatFragment.chatViewModel.sendFile(it,viewController.messageWasReply)
                                }
                            }


                        }
                    }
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
        // A request that returns no results counts as not granted for the codes that use
        // isGrant.
        val isGrant = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // The codes map back to the action that asked for them: 1004 and 1013 to the image picker,
        // 1006 to voice recording, 1007 to the file picker, 1005 to the camera, and 1008 to the
        // pending download.
        when (requestCode) {
            1004 -> {
                if (isGrant) viewController.showSelectImage()
            }
            1013 -> {
                if (isGrant) viewController.showSelectImage()
            }
            1006 -> {
                if (isGrant) viewController.showViewRecord()
            }
            1007 -> {
                if (isGrant) openActivitySelectFile()
            }
            1005 -> {
                if (isGrant) startCaptureImage()
            }
            1014 -> {
                // Contacts are handled per permission, not through isGrant. Either contact
                // permission being granted is enough. For example, READ granted with WRITE denied
                // still initializes contacts and opens the share screen once, then returns.
                for (i in permissions.indices) {
                    if (permissions[i] == Manifest.permission.READ_CONTACTS || permissions[i] == Manifest.permission.WRITE_CONTACTS) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            mainViewModel.initContact()
                            chatFragmentNavigator.gotoShareContact()
                            return
                        }
                    }
                }
            }
            1008 -> {
                if (isGrant) {
                    // messageRequestPermission is set by requestDownloadMessageFile just before it
                    // asks for code 1008. Without it, a grant downloads nothing.
                    messageRequestPermission?.let {
                        chatViewModel.downloadMessage(it)
                    }
                }
            }
        }
    }

    private fun openActivitySelectFile() {
        val target = Intent(Intent.ACTION_OPEN_DOCUMENT)
        target.type = "*/*"
        target.addCategory(Intent.CATEGORY_OPENABLE)
        target.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(target, 2001)
    }

    internal fun handleMenuSelect(id: Int) {
        // Ids of ACTION_CALL_MOCHA (30) and above are not handled here; for example,
        // ACTION_CALL_OUT (31) does nothing. Every other action also needs
        // mainViewModel.longClickMessage to be set, and longClickMessage sets it.
        if (id < ACTION_CALL_MOCHA) {
            mainViewModel.longClickMessage?.let { item ->
                when (id) {
                    ACTION_OPTION_DELETE -> {
                        // A message with direction 1 is deleted locally at once. Any other
                        // direction goes through showOptionDeleteSendMessage, which offers both
                        // delete-for-me and delete-for-all.
                        if (item.direction == 1) {
                            mainViewModel.longClickMessage?.let { mess ->
                                chatViewModel.deleteMessage(mess)
                                chatAdapterViewController.deleteMessage(mess)
                                if (messageListAdapter.itemCount == 0) {
                                    viewController.addViewNoMessage()
                                }
                            }
                            mainViewModel.longClickMessage = null
                        } else {
                            mainViewModel.longClickMessage?.let {
                                showOptionDeleteSendMessage(
                                    it,
                                    chatAdapterViewController.currentLongClick
                                )
                            }

                        }
                    }
                    ACTION_COPY -> {
                        Utils.copyToClipboard(context!!, item.content)
                        ToastUtils.showToastSuccess(
                            context!!,
                            getString(R.string.ms_copy_message_successfully)
                        )
                        mainViewModel.longClickMessage = null
                    }
                    ACTION_REPLY -> {
                        // A message with direction 0 and status 0 cannot be replied to yet. The
                        // toast explains that, and the stored long-press is cleared.
                        if (item.direction == 0 && item.status == 0) {
                            ToastUtils.showToastError(
                                context!!,
                                getString(R.string.ms_waiting_message_send_success)
                            )
                            mainViewModel.longClickMessage = null
                            return
                        }
                        viewController.showReplyMessage(item)
                    }
                    ACTION_DELETE_ONLY_ME -> {
                        // delete message
                        mainViewModel.longClickMessage?.let {
                            chatViewModel.deleteMessage(it)
                            chatAdapterViewController.deleteMessage(it)
                            if (messageListAdapter.itemCount == 0) {
                                viewController.addViewNoMessage()
                            }
                        }
                    }
                    ACTION_DELETE_FOR_ALL -> {
                        // recall message
                        chatViewModel.recallMessage(item) {
                            if (!isActivityAlive(this@ChatFragment)) {
                                return@recallMessage
                            }

                            view?.post {
                                when (it.state) {
                                    Resource.State.SUCCESS -> {
                                        chatAdapterViewController.notifyMessageChangeType(
                                            chatAdapterViewController.currentLongClick
                                        )
                                    }
                                    Resource.State.LOADING -> {
                                    }
                                    else -> {
                                        ToastUtils.showToast(
                                            requireContext(),
                                            getString(R.string.ms_error_occur)
                                        )
                                    }
                                }
                            }
                        }
                        mainViewModel.longClickMessage = null
                    }
                    ACTION_FORWARD -> {
                        // The forward sheet is sized from the coordinator's current height.
                        // fragmentManager is used when available, with childFragmentManager as the
                        // fallback.
                        val bottomSheetFragment =
                            ShareContentBottomSheet.newInstance(item, viewChatContainer.coordinatorLayout.height)
                        bottomSheetFragment.show(
                            fragmentManager ?: childFragmentManager,
                            "ShareContentBottomSheet"
                        )
                        hideKeyboard()
                    }
                    ACTION_SAVE_MESSAGE -> {
                        chatViewModel.saveMessage(item)
                        ToastUtils.showToastSuccess(context!!,
                            getString(R.string.ms_msg_save_message_success))

                    }
                    ACTION_PIN_MESSAGE -> {
                       chatViewModel.pinMessage(item)
                    }
                    else -> {}
                }
            }

        }

    }

    private fun startCaptureImage() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, nothing happens. Otherwise the target file,
        // named from the current time, is created off the main thread, and the camera is started
        // back on Main. Any exception is only logged.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
                try {
                    val imageFile: File? =
                        FileUtils.createImageFile(
                            context!!,
                            TimerHelper.getCurrentTime().toString()
                        )
                    launch(Dispatchers.Main) {
                        launchCaptureImage(imageFile, this@ChatFragment, intent)
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    fun sendAudioRecord(record: String?, duration: Long) {
        // A null recording path sends nothing.
        if (record != null) {
            chatViewModel.sendAudioRecord(record, duration)
        }
    }

    fun hideKeyboard(hideAllView: Boolean = true) {
        viewController.hideKeyboard(hideAllView)
    }

    fun openWebView(url: String) {
        // A group-invite deep link has its prefix removed and the rest decrypted with XXTEACrypt.
        // A non-empty code opens the group invite flow. A null or empty result falls through to
        // openSchemaLink like any other link.
        if (url.startsWith(DeeplinkHelper.deepLinkGroupInvite)) {
            val code = XXTEACrypt.decryptBase64StringToString(
                url.replace(DeeplinkHelper.deepLinkGroupInvite, ""),
                "XXTEA_KEY_PLACEHOLDER"
            )
            if (!code.isNullOrEmpty()) {
                hideKeyboard()
                chatViewModel.openQRCodeInviteGroup(activity, code)
                return
            }
        }
        DeeplinkHelper.openSchemaLink(requireActivity(), url)
    }

    /**
     * Does nothing when the host is not MainChatActivity.
     */
    fun startCall(jidNumber: String, isVideoCall: Boolean, isCallOut: Boolean = false) {
        (activity as? MainChatActivity)?.startCall(jidNumber, isVideoCall, isCallOut)
    }

    fun longClickMessage(mess: Message, position: Int, view: View) {
        // The message is stored in MainViewModel first, because handleMenuSelect reads the
        // long-pressed message from there, not from the dialog.
        mainViewModel.setMessageLongClick(mess)
        val mMenuMessageDialog = MenuMessageDialog(activity!!,
                view,
                mess,
                currentConversation!!);
        mMenuMessageDialog.clickMenu = clickLongMenu
        mMenuMessageDialog.show();
    }

    fun clickImageMessage(message: Message, position: Int, viewShared: View) {
        viewController.hideKeyboard()
        // The clicked message and its list position are stored in MainViewModel before the preview
        // opens, so the preview screen can read them back.
        mainViewModel.setMessageImageClick(message)
        mainViewModel.indexMessageImageClick = position
        chatFragmentNavigator.openImagePreview(message, position, viewShared)
    }

    /**
     * Built once by createMenuDeleteSendMessage. showOptionDeleteSendMessage matches its items by
     * DELETE_FOR_ME_MENU and DELETE_FOR_ALL_MENU.
     */
    private val menuDeleteSendMessage: ArrayList<MenuItem> by lazy { createMenuDeleteSendMessage() }

    private val clickLongMenu: MenuMessageDialog.MenuMessageListener by lazy {
        ChatFragmentClickLongMenuListener(this)
    }

    fun showDialogKeyboard() {
        // One provider is kept and reused, and its heights go to viewController.keyboardChange.
        // showDelay runs on every call, which covers each resume and each return to the top.
        if (keyboardHeightProvider == null) {
            keyboardHeightProvider = KeyboardHeightProvider(requireActivity())
            keyboardHeightProvider?.listener = { height ->
                viewController.keyboardChange(height)
            }
        }
        keyboardHeightProvider?.showDelay()
    }

    fun dismissDialogKeyboard() {
        keyboardHeightProvider?.dismiss()
    }

    private fun prepareTransactions() {
        exitTransition =
            TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.ms_grid_exit_transition)
        setExitSharedElementCallback(ChatFragmentPrepareTransactionsCallback())
    }

    /**
     * Whichever way the flag moves, the keyboard is hidden without closing the bottom panels.
     * Coming back to the top forwards ON_START and restores the keyboard setup from onResume.
     * Losing the top forwards ON_STOP, mirroring onStart and onStop.
     */
    fun changeFragmentTop(fragmentTop: Boolean) {
        isFragmentTop = fragmentTop
        if (fragmentTop) {
            viewController.hideKeyboard(false)
            chatViewModel.onScreenLifeCycleChange(Lifecycle.Event.ON_START)
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            showDialogKeyboard()
        } else {
            viewController.hideKeyboard(false)
            chatViewModel.onScreenLifeCycleChange(Lifecycle.Event.ON_STOP)
        }
    }


    fun clickActionContact(message: Message, action: Int) {
        // The contact's number is carried in fileName, and an empty value does nothing.
        val phoneNumber = message.fileName
        if (phoneNumber.isNullOrEmpty()) {
            return
        }
        // action 0 opens a chat, any other action places a call
        val isOpenChat = action == 0
        // Opening a chat with, or calling, your own number shows a dialog instead. For example,
        // action 2 on your own number shows the no-call dialog.
        if (MochaSDKManager.getInstance().myNumber == phoneNumber) {
            if (isOpenChat) {
                activity.showDialogNoChatWithYourself()
            } else {
                activity.showDialogNoCallToYourself()
            }
            return
        }
        // For direction 0 the number is resolved from memory, and an unknown number returns
        // silently. The chat opens only when isCanOpenChat holds. A call uses the in-app options
        // when isReeng holds, and the dialer otherwise. Other directions go through the suspend
        // overload in fragmentScope.
        if (message.direction == 0) {
            val user = chatViewModel.findUserInMem(phoneNumber) ?: return
            if (isOpenChat) {
                if (user.isCanOpenChat) {
                    chatFragmentNavigator.openChat(user.jidNumber)
                } else {
                    showDialogNoChatWithNotUser(activity)
                }
            } else {
                if (user.isReeng) {
                    showCallOption(user)
                } else {
                    AndroidUtils.startActionDial(requireActivity(), message.fileName!!)
                }
            }
        } else {
            fragmentScope.launch {
                this@ChatFragment.clickActionContact(message, isOpenChat, this)
            }
        }
    }

    internal fun showCallOption(number: PhoneNumber) {
        // The menu always offers voice call, video call and exit, and adds call-out only when
        // checkEnableCallOut allows it. EXIT_MENU has no branch in the click handler, so it only
        // closes the sheet. The call branches rely on jidNumber being non-null.
        val list = arrayListOf<MenuItem>()
        list.add(
            MenuItem(
                -1,
                CALL_MOCHA_MENU,
                R.drawable.ms_ic_voice_call_menu,
                getString(R.string.ms_call_mocha_to, number.jidNumber)
            )
        )
        list.add(
            MenuItem(
                -1,
                VIDEO_CALL_MENU,
                R.drawable.ms_ic_video_call_menu,
                getString(R.string.ms_call_video_to, number.jidNumber)
            )
        )
        if (MochaSDKManager.getInstance().checkEnableCallOut()) {
            list.add(
                MenuItem(
                    -1,
                    CALL_OUT_MENU,
                    R.drawable.ms_ic_call_out,
                    getString(R.string.ms_call_out_to, number.jidNumber)
                )
            )
        }
        list.add(MenuItem(R.string.ms_exit, EXIT_MENU, R.drawable.ms_ic_menu_exit))
        BottomSheetMenuDialog.newInstance()
            .apply {
                setListMenu(list)
                setItemClick {
                    when (it.menuId) {
                        CALL_MOCHA_MENU -> {
                            startCall(number.jidNumber!!, false)
                        }
                        VIDEO_CALL_MENU -> {
                            startCall(number.jidNumber!!, true)
                        }
                        CALL_OUT_MENU -> {
                            startCall(number.jidNumber!!, false, true)
                        }
                    }
                }
            }.show(
                fragmentManager!!,
                BottomSheetMenuDialog.javaClass.name
            )
    }

    private fun showOptionDeleteSendMessage(message: Message, currentLongClick: Int) {
        val bottomSheet = BottomSheetMenuDialog.newInstance()
        bottomSheet.setListMenu(menuDeleteSendMessage)
        bottomSheet.setItemClick {
            // Delete-for-me removes the message locally and clears the stored long-press.
            // Delete-for-all recalls it through a callback that gets the row position captured
            // when the sheet opened.
            if (it.menuId == DELETE_FOR_ME_MENU) {
                chatViewModel.deleteMessage(message)
                chatAdapterViewController.deleteMessage(message)
                if (messageListAdapter.itemCount == 0) {
                    viewController.addViewNoMessage()
                }
                mainViewModel.longClickMessage = null
            } else if (it.menuId == DELETE_FOR_ALL_MENU) {
                chatViewModel.recallMessage(message,
                        ChatFragmentShowOptionDeleteSendMessageCallback(this@ChatFragment, currentLongClick)
                )
            }
        }
        bottomSheet.show(
            fragmentManager!!,
            "DeleteMessageBottomSheetMenuDialog"
        )
    }

    override fun onClickUser(id: String?, name: String?) {
        if (activity is MainChatActivity) {
            viewController.hideKeyboard()
            // Tagging a user opens that user's conversation through MainViewModel; id must be
            // non-null.
            mainViewModel.openConversation(id!!)
        }
    }

    /**
     * The message waiting on permission request 1008, read back in onRequestPermissionsResult.
     */
    private var messageRequestPermission: Message? = null
    override fun requestDownloadMessageFile(item: Message) {
        // Only below API 33 is WRITE_EXTERNAL_STORAGE checked; from 33 on the download starts
        // directly. The local string declared below shadows this field, so the assignment just
        // above it targets the field.
        if (Build.VERSION.SDK_INT < 33) {
            if (declinedPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (checkPermissionStatus(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 2) {
                    val messageRequestPermission =
                        getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_read_storage)
                        )
                    activity.showDialogOpenSettingRequestPermission(messageRequestPermission)
                } else {
                    messageRequestPermission = item
                    val messageRequestPermission =
                        getString(R.string.ms_permission_save_file)
                    activity.showDialogIntroRequestPermission(messageRequestPermission, {
                        requestPermission(
                            this@ChatFragment,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            1008
                        )
                    })
                }

                return
            }
        }

        chatViewModel.downloadMessage(item)
    }

    private fun showDialogDivine(response: DivineResponse?) {
        // A null result shows nothing. The dialog's third argument is true when the view model
        // holds no messageDivine yet, and the send button sends the divine message.
        response ?: return
        val dialog = DivineCoupleDialog.newInstance(
            response,
            conversationKey, chatViewModel.messageDivine == null
        )
        dialog.sendClickCallBack = {
            chatViewModel.sendDivineMessage(it)
        }
        dialog.show(fragmentManager ?: childFragmentManager, "DivineCoupleDialog")
    }

    override fun showLoading(container: ViewGroup?) {
        // The progress bar is created once, centred in a CoordinatorLayout.LayoutParams with a 50
        // dp bottom margin, and added to the root view, which must be a ViewGroup. Later calls
        // only make it visible again.
        if (loadingProgress == null) {
            val progressBar = ProgressBar(requireActivity())
            val size = AndroidUtils.convertDpToPx(R.dimen.ms_loading_view_size, requireContext())
            val params: CoordinatorLayout.LayoutParams = CoordinatorLayout
                .LayoutParams(size, size)
            params.gravity = Gravity.CENTER
            params.setMargins(0, 0, 0, Utils.dpToPx(50f, requireContext()))
            progressBar.layoutParams = params
            progressBar.isIndeterminate = true
            (view as ViewGroup).addView(progressBar)
            loadingProgress = progressBar
        } else {
            loadingProgress?.visibility = View.VISIBLE
        }
    }

    fun onFuncBottom(index: Int) {
        // Indices 0 to 6 of the bottom function panel map to location, voice, contact, file,
        // divine, survey and timer. Any other index is ignored. Index 4 shows the loading
        // indicator that the divineResultLiveData observer hides.
        when (index) {
            0 -> {
                sendLocation();
            }
            1 -> {
                checkPermissionVoice();
            }
            2 -> {
                sendContact();
            }
            3 -> {
                selectFileForSend();
            }
            4 -> {
                showLoading()
                chatViewModel.divineWithFriend(conversationKey);
            }
            5 -> {
                createSurvey();
            }
            6 -> {
                showDestruct();
            }
        }
    }

    private fun setupViewBlockState(isEventFromFirebase: Boolean?) {
        // type 0: personal conversation
        val isPersonalConversation =
                currentConversation != null && currentConversation!!.type == 0
        // In personal chats the call icons are hidden when calling in chat is disabled, and
        // blockUserState is reset before it is recomputed. When neither side blocks, the
        // interaction value decides: null or true show the input, while false hides the input and
        // the call icons and closes the keyboard.
        if (isPersonalConversation) {
            if (!MochaSDKManager.getInstance().enableCallInChat) {
                viewChatContainer.icCallAudio.visibility = View.GONE
                viewChatContainer.icCallVideo.visibility = View.GONE
            }
            chatViewModel.blockUserState = false
            // The isBlockerUser check comes first and wins: the blocker view is shown, the input
            // is hidden and blockUserState becomes true.
            if (chatViewModel.isBlockerUser(currentConversation?.conversationKey)) {
                viewBlocker?.visibility = View.VISIBLE
                viewBlocked?.visibility = View.GONE
                viewChatContainer.layoutInputMessage.visibility = View.GONE
                chatViewModel.blockUserState = true
            } else {
                if (!chatViewModel.isBlockedUser(currentConversation?.conversationKey)) {
                    when (isEventFromFirebase) {
                        null -> {
                            viewBlocker?.visibility = View.GONE
                            viewBlocked?.visibility = View.GONE
                            viewChatContainer.layoutInputMessage.visibility = View.VISIBLE
                        }
                        false -> {
                            viewChatContainer.icCallAudio.visibility = View.GONE
                            viewChatContainer.icCallVideo.visibility = View.GONE
                            viewChatContainer.layoutInputMessage.visibility = View.GONE
                            hideKeyboard(true)
                        }
                        true -> {
                            viewBlocker?.visibility = View.GONE
                            viewBlocked?.visibility = View.GONE
                            viewChatContainer.layoutInputMessage.visibility = View.VISIBLE
                        }
                    }
                } else {
                    viewBlocker?.visibility = View.GONE
                    viewBlocked?.visibility = View.VISIBLE
                    viewChatContainer.layoutInputMessage.visibility = View.GONE
                }
            }
        } else {
            viewBlocker?.visibility = View.GONE
            viewBlocked?.visibility = View.GONE
            // For a group (type 1) the input shows only for joined members who are admins or hold
            // the send-any-message permission. Any other non-personal type always shows the input.
            if (currentConversation != null && currentConversation!!.type == 1) {
                if (currentConversation!!.joined &&
                        (currentConversation!!.isAdmin
                                || currentConversation!!.isPermissionGroupSendAnyMessage())) {
                    // is member and permission is admin
                    viewChatContainer.layoutInputMessage.visibility = View.VISIBLE
                } else {
                    viewChatContainer.layoutInputMessage.visibility = View.GONE
                }
            } else {
                viewChatContainer.layoutInputMessage.visibility = View.VISIBLE
            }
        }
    }

    fun startShowStickerView() {
        // A collection already loaded is bound straight away; otherwise fetchStickerCollection is
        // called. The result arrives through stickerCollectionLiveData, observed in
        // observeDataViewModel.
        if (chatViewModel.stickerCollectionLiveData.value?.state == Resource.State.SUCCESS) {
            viewController.bindDataStickerCollection(chatViewModel.stickerCollectionLiveData.value!!.value)
        } else {
            chatViewModel.fetchStickerCollection()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlockContactModel) {
        if (isActivityAlive(this)) {
            // The event's msisdn is compared with this conversation's key, and "" is used when
            // there is no conversation. The sticky event is removed whether or not it matched, so
            // it is consumed once.
            val fromNumber = currentConversation?.conversationKey ?: ""
            if (fromNumber == event.msisdn) {
                hideKeyboard(true)
                setupViewBlockState(chatViewModel.eventInteraction.value)
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteHistoryEvent(event: DeleteHistoryMessageEvent) {
        // The event is not compared with this conversation, so any delivery while the activity is
        // alive clears both the view model's and the adapter's lists and shows the empty
        // placeholder.
        if (isActivityAlive(this)) {
            hideKeyboard(true)
            chatViewModel.conversation?.messages?.clear()
            messageListAdapter.items?.clear()
            messageListAdapter.notifyDataSetChanged()
            viewController.addViewNoMessage()
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    fun handleChangePermissionGroup(conversation: Conversation?) {
        if (conversation == null) return

        // In a group, admins always see the input and the window is not secured. For other
        // members, the input follows the send permission and FLAG_SECURE is set unless the
        // screenshot permission is granted. Members who have not joined lose the input.
        if (1 == conversation.type) {
            if (conversation.joined) {
                if (conversation.isAdmin) {
                    // alway visible layout input chat
                    viewChatContainer.layoutInputMessage.visibility = View.VISIBLE
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    viewChatContainer.layoutInputMessage.visibility = if (conversation.joined
                            && conversation.isPermissionGroupSendAnyMessage())
                        View.VISIBLE else View.GONE

                    // not permission on take screen shot
                    if (!conversation.isPermissionGroupTakeScreenShot()) {
                        activity?.window
                            ?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }

            } else {
                viewChatContainer.layoutInputMessage.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else if (2 == conversation.type && conversation.state == 1) {
            activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshConversationEvent) {
        if (isActivityAlive(this)) {
            // Only the event whose conversationId matches is applied, with -1 standing in when
            // there is no conversation. Deletions are applied only when withoutNewMessage is set,
            // while timer updates always are. Both casts assume the view model exposes
            // MutableLiveData instances.
            if ((currentConversation?.id ?: -1) == event.conversationId) {
                if (event.withoutNewMessage) {
                    val listDelete = event.listDelete
                    if (!listDelete.isNullOrEmpty()) {
                        (chatViewModel.eventDeleteMessageLiveData as MutableLiveData<List<Message>>).postValue(listDelete)
                    }
                }
                val listUpdateTimer = event.listUpdateTimer
                if (!listUpdateTimer.isNullOrEmpty()) {
                    (chatViewModel.eventUpdateTimerMessageLiveData as MutableLiveData<List<String>>).postValue(
                        listUpdateTimer
                    )
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: NeedUpdateMessageEvent) {
        // The message is updated only when its conversationKey is this chat's key.
        if (isActivityAlive(this) && conversationKey == event.message.conversationKey) {
            chatViewModel.updateMessage(event.message)
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: DisbandModel) {
        if (isActivityAlive(this) && conversationKey == event.conversationKey) {
            // Result codes 200, 404, 415 and 416 close the chat through the activity's back
            // handling. Any other code leaves it open.
            val result = event.iqGroupResult
            if (
                result.code == 200 ||
                result.code == 404 ||
                result.code == 415 ||
                result.code == 416
            ) {
                activity?.onBackPressed()
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: InteractionEvent) {
        // Applied only when the event's own number is the signed-in number and the other number is
        // this conversation's key. The new interaction value then reaches setupViewBlockState
        // through eventInteraction.
        if (isActivityAlive(this)
                && MochaSDKManager.getInstance().myNumber == event.myPhoneNumber
                && conversationKey == event.otherPhoneNumber) {
            chatViewModel.updateInteraction(event.enableInteraction)
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EnableCallInChatEvent) {
        if (isActivityAlive(this)) {
            // Launching on Main, although the subscriber already runs on the main thread, defers
            // the update until after the current dispatch. The call icons reappear only when
            // calling is enabled, neither side blocks and eventInteraction is true. Otherwise they
            // can only be hidden here.
            fragmentScope.launch(Dispatchers.Main) {
                if (currentConversation != null && currentConversation!!.type == 0) {
                    if (!MochaSDKManager.getInstance().enableCallInChat) {
                        viewChatContainer.icCallAudio.visibility = View.GONE
                        viewChatContainer.icCallVideo.visibility = View.GONE
                    }
                    if (!chatViewModel.isBlockerUser(currentConversation?.conversationKey)
                            && !chatViewModel.isBlockedUser(currentConversation?.conversationKey)) {
                        if (chatViewModel?.eventInteraction?.value?.let { it } == true) {
                            if (MochaSDKManager.getInstance().enableCallInChat) {
                                viewChatContainer.icCallAudio.visibility = View.VISIBLE
                                viewChatContainer.icCallVideo.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * The *_MENU ids are used in this fragment's bottom-sheet menus and the ACTION_* ids in the
     * long-press menu. The two ranges overlap in value but are never compared with each other.
     * ACTION_SMS_OUT and ACTION_RECYCLE have no branch in handleMenuSelect.
     */
    companion object {

        const val EXIT_MENU = 0
        const val CALL_MOCHA_MENU = 1
        const val VIDEO_CALL_MENU = 2
        const val DELETE_FOR_ME_MENU = 3
        const val DELETE_FOR_ALL_MENU = 4
        const val CALL_OUT_MENU = 5

        //ACTION
        const val ACTION_COPY = 0
        const val ACTION_OPTION_DELETE = 1
        const val ACTION_REPLY = 2
        const val ACTION_SMS_OUT = 3
        const val ACTION_RECYCLE = 4
        //xoa 1 tin nhan mình gửi or mình nhân
        const val ACTION_DELETE_ONLY_ME = 5
        //thu hoi 1 tin mình gửi
        const val ACTION_DELETE_FOR_ALL = 6
        //forward tin nhắn
        const val ACTION_FORWARD = 7
        //save message
        const val ACTION_SAVE_MESSAGE = 8
        //pin message
        const val ACTION_PIN_MESSAGE = 9

        const val ACTION_CALL_OUT = 31
        const val ACTION_CALL_MOCHA = 30

        /**
         * The bundle keys must match the ones onCreate reads. Null selectPacketId or
         * conversationName values arrive there as "".
         */
        fun newInstance(conversationKey: String, selectPacketId: String? = "", conversationName : String? = ""): ChatFragment {
            val bundle = Bundle().apply {
                putString("conversation_key", conversationKey)
                putString("select_packet_id", selectPacketId)
                putString("ms_key_name", conversationName)
            }
            val fragment = ChatFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
