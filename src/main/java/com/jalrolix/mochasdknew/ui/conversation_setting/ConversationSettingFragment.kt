/*
 * Shows and edits the settings of one conversation, found by a key passed in the fragment
 * arguments. onCreate loads the conversation through ConversationSettingViewModel. initView then
 * binds the rows, wires click handlers, and picks which rows are visible by conversation type and
 * admin rights. onActivityCreated observes the view model's LiveData results and registers for
 * sticky EventBus events, and those results refresh rows or close the screen. Changing the avatar
 * runs as a chain: bottom menu, permission check, camera or gallery, path resolution on a
 * background dispatcher, crop, then cropSuccess, which uploads the file.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.CompoundButton
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.model.event.ChangeBackgroundEvent
import com.jalrolix.mochasdknew.model.event.DeleteHistoryMessageEvent
import com.jalrolix.mochasdknew.model.event.DisbandModel
import com.jalrolix.mochasdknew.model.event.HideConversationEvent
import com.jalrolix.mochasdknew.model.event.SearchMessageEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.contact.ContactFragment
import com.jalrolix.mochasdknew.ui.crop_image.AvatarGroupCropFragment
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetMenuDialog
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.image_browser.ChangeBackgroundChatActivity
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment
import com.jalrolix.mochasdknew.ui.manager_member.ManagerMemberFragment
import com.jalrolix.mochasdknew.ui.search_message.SearchMessageActivity
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.backPressDelay
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.openManagerPermissionGroupScreen
import com.jalrolix.mochasdknew.util.openMediaFolderChatScreen
import com.jalrolix.mochasdknew.util.openQRCodeInviteGroupScreen
import com.jalrolix.mochasdknew.util.requestPermission
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogOpenSettingRequestPermission
import com.jalrolix.mochasdknew.widget.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Acts as the private switch's own change listener, so other members can detach it with null and
 * reattach it with this around programmatic updates.
 */
class ConversationSettingFragment : BaseFragmentFullScreen(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * Built in onCreate with the host activity's factory, and read by every click handler and
     * observer.
     */
    lateinit var conversationSettingViewModel: ConversationSettingViewModel
    /**
     * Assigned only in onCreate and only when the view model returned a conversation. initView and
     * onActivityCreated test isInitialized before touching it.
     */
    lateinit var currentConversation: Conversation
    /**
     * Stays empty when the arguments lack the key. The HideConversationEvent and
     * ChangeBackgroundEvent handlers compare incoming keys against it, so an empty key matches no
     * real conversation.
     */
    private var conversationKey: String = ""

    private lateinit var imgAvatar: RoundedImageView
    private lateinit var tvName: AppCompatTextView
    private var viewAddMember: View? = null
    private var viewTurnOffNotify: View? = null
    private var icTurnOffNotify: AppCompatImageView? = null
    private var tvTurnOffNotify: AppCompatTextView? = null
    private var viewHideConversation: View? = null
    /**
     * Unlike most view fields these are non-null lateinit, so they must be bound in initView
     * before setHideConversationSuccess or the HideConversationEvent handler runs.
     */
    lateinit var icHideConversation: AppCompatImageView
    lateinit var tvHideConversation: AppCompatTextView
    private var viewFolderMedia: View? = null
    private var viewChangeAvatar: View? = null
    private var viewChangeName: View? = null
    private var viewChangeBackground: View? = null
    private var viewManagerMember: View? = null
    private lateinit var tvManagerMember: AppCompatTextView
    private var viewQRCode: View? = null
    private var viewControlPrivate: View? = null
    private var viewManagerPermission: View? = null
    private var viewDeleteHistoryMessage: View? = null
    private var viewDisbandGroup: View? = null
    private var viewLeaveGroup: View? = null
    /**
     * Looked up once in the binding block and again in the group branch of initView. Its listener
     * is toggled between this and null to keep programmatic state changes from starting a server
     * request.
     */
    private var swPrivate: SwitchCompat? = null
    private var scrollView: ScrollView? = null
    /**
     * The image path for the avatar flow. It is written on a background dispatcher after a gallery
     * pick, read when the camera result opens the crop screen, and replaced by the cropped path in
     * cropSuccess.
     */
    var currentFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast to MainChatActivity throws ClassCastException if another activity hosts this
        // fragment, because the factory is taken from that activity.
        conversationSettingViewModel = ViewModelProvider(
            this,
            (requireActivity() as MainChatActivity).viewModelFactory
        )[ConversationSettingViewModel::class.java]
        // The default and the elvis together turn both a missing bundle and a missing key into "",
        // which sends the screen back on the next lines.
        conversationKey = arguments?.getString(CONVERSATION_KEY_ARGUMENT, "") ?: ""
        // Without a key, or when the view model finds no conversation, the screen goes back and
        // currentConversation is never assigned. Every other member reads currentConversation as
        // if it were set, so initView and onActivityCreated stop early in that case.
        if (conversationKey.isNotEmpty()) {
            // The next line reads conversation right away, so only a value the view model has set
            // by the time loadConversation returns is seen.
            conversationSettingViewModel.loadConversation(conversationKey)
            if (conversationSettingViewModel.conversation == null) activity?.onBackPressed()
            else currentConversation = conversationSettingViewModel.conversation!!
        } else activity?.onBackPressed()
    }

    /**
     * The layout id handed to the base full-screen fragment.
     */
    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_conversation_group_setting
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // Binding and listener setup need currentConversation, so nothing is bound when onCreate
        // did not assign it.
        if (!::currentConversation.isInitialized) return
        // Most rows are nullable and every use below goes through ?., so a row id missing from the
        // layout only leaves that row inert. The lateinit fields get no such tolerance.
        view.apply {
            imgAvatar = findViewById(R.id.imgAvatar)
            tvName = findViewById(R.id.tvName)
            viewAddMember = findViewById(R.id.viewAddMember)
            viewTurnOffNotify = findViewById(R.id.viewTurnOffNotify)
            viewHideConversation = findViewById(R.id.viewHideConversation)
            viewFolderMedia = findViewById(R.id.viewFolderMedia)
            viewChangeAvatar = findViewById(R.id.viewChangeAvatar)
            viewChangeName = findViewById(R.id.viewChangeName)
            viewChangeBackground = findViewById(R.id.viewChangeBackground)
            viewManagerMember = findViewById(R.id.viewManagerMember)
            viewQRCode = findViewById(R.id.viewQRCode)
            viewControlPrivate = findViewById(R.id.viewControlPrivate)
            viewManagerPermission = findViewById(R.id.viewManagerPermission)
            viewDeleteHistoryMessage = findViewById(R.id.viewDeleteHistoryMessage)
            viewDisbandGroup = findViewById(R.id.viewDisbandGroup)
            viewLeaveGroup = findViewById(R.id.viewLeaveGroup)
            swPrivate = findViewById(R.id.swPrivate)
            icTurnOffNotify = findViewById(R.id.icTurnOffNotify)
            tvTurnOffNotify = findViewById(R.id.tvTurnOffNotify)
            tvHideConversation = findViewById(R.id.tvHideConversation)
            icHideConversation = findViewById(R.id.icHideConversation)
            tvManagerMember = findViewById(R.id.tvManagerMember)
        }

        // Opens ContactFragment with the literal 3 and this conversation's key. When the host is
        // not MainChatActivity the click does nothing.
        viewAddMember?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (activity is MainChatActivity) {
                    (activity as MainChatActivity).addFragmentWithSlide(
                        ContactFragment.newInstance(
                            3,
                            conversationKey
                        ),
                        true
                    )
                }
            }
        })

        // Sends the opposite of the current blockPushLiveData value. A null value, before initData
        // has posted anything, counts as not blocked, so the first tap asks to block.
        viewTurnOffNotify?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (conversationSettingViewModel.blockPushLiveData.value == true) conversationSettingViewModel.blockPush(
                    currentConversation,
                    false
                )
                else conversationSettingViewModel.blockPush(currentConversation, true)
            }
        })

        viewHideConversation?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Only hide == 0 takes the hide path, and any other value goes to the unhide
                // confirmation. The labels further down test hide > 0 instead.
                if (currentConversation.hide == 0) {
                    // The PIN lives in encrypted shared preferences under "pin_hide_conversation".
                    // With no PIN stored, a dialog offers to set one through InputPinOpener.
                    // Otherwise InputPinFragment opens with the literal 1 and this conversation's
                    // key.
                    val pinHideConversation =
                        EncryptSharePreferenceUtil.getInstance(requireContext()).getString("pin_hide_conversation")
                    if (pinHideConversation.isNullOrEmpty()) {
                        DialogConfirm.Builder()
                            .setTitle(R.string.ms_hide_conversation)
                            .setMessage(R.string.ms_hide_thread_chat_des)
                            .setButtonPositive(R.string.ms_set_pin)
                            .setButtonNegative(R.string.ms_cancel)
                            .setPositiveCallback(InputPinOpener(this@ConversationSettingFragment))
                            .show(fragmentManager ?: childFragmentManager)
                    } else {
                        // The null check and the type check are both needed before the cast,
                        // because activity is read separately each time.
                        if (activity != null && activity is MainChatActivity) (activity as MainChatActivity?)!!.addFragmentWithSlide(
                            InputPinFragment.newInstance(
                                1,
                                currentConversation.conversationKey
                            )
                        )
                    }
                } else {
                    // Unhiding needs no PIN here. The confirm callback receives this fragment, and
                    // the label is refreshed later through HideConversationEvent or
                    // setHideConversationSuccess.
                    DialogConfirm.Builder()
                        .setTitle(R.string.ms_confirm)
                        .setMessage(R.string.ms_msg_unhide_conversation)
                        .setButtonPositive(R.string.ms_ok)
                        .setButtonNegative(R.string.ms_cancel)
                        .setPositiveCallback(HideConversationToggle(this@ConversationSettingFragment))
                        .show(fragmentManager ?: childFragmentManager)
                }
            }
        })

        viewFolderMedia?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                openMediaFolderChatScreen(activity, currentConversation)
            }
        })

        viewChangeAvatar?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Checks run in order: a non-member gets a toast first, even when an admin flag or
                // a group permission would allow the change. Only after that do admin rights or
                // the avatar-and-name group permission open the image menu.
                if (!currentConversation.joined) ToastUtils.showToast(
                    requireContext(),
                    R.string.ms_you_not_member
                )
                else if (currentConversation.isAdmin || currentConversation.isPermissionGroupChangeAvatarName()) showBottomSheetSelectImage()
                else ToastUtils.showToast(
                    requireContext(),
                    R.string.ms_title_admin_off_permission
                )
            }
        })

        viewChangeName?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (!currentConversation.joined) ToastUtils.showToast(
                    requireContext(),
                    R.string.ms_you_not_member
                )
                else if (currentConversation.isAdmin || currentConversation.isPermissionGroupChangeAvatarName()) {
                    // Shown only when the parent fragment manager exists. Otherwise the tap is
                    // silently ignored.
                    val dialog = ChangeNameGroupDialog.newInstance(currentConversation.conversationKey)
                    fragmentManager?.let { dialog.show(it, "ChangeNameGroupDialog") }
                } else ToastUtils.showToast(
                    requireContext(),
                    R.string.ms_title_admin_off_permission
                )
            }
        })

        viewChangeBackground?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                activity?.also {
                    // Started from the activity rather than the fragment, so the result for
                    // request code 2003 goes to the activity's onActivityResult, not to this
                    // fragment's, which handles only codes 1 and 2. The conversation travels as
                    // Gson JSON under "ms_key_data", and the screen closes on a matching
                    // ChangeBackgroundEvent.
                    it.startActivityForResult(
                        Intent(
                            it,
                            ChangeBackgroundChatActivity::class.java
                        ).apply {
                            putExtra(
                                "ms_key_data",
                                GsonProvider.gsonInstance.toJson(currentConversation)
                            )
                        },
                        2003
                    )
                }
            }
        })

        viewManagerMember?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Opens ManagerMemberFragment for the key read from the arguments. Only a
                // MainChatActivity host can add it.
                if (activity is MainChatActivity) {
                    (activity as MainChatActivity).addFragmentWithSlide(
                        ManagerMemberFragment.newInstance(
                            conversationKey
                        ),
                        true
                    )
                }
            }
        })

        viewQRCode?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // openQRCodeInviteGroupScreen is called with the activity as receiver, so nothing
                // happens when the fragment is detached.
                activity?.apply {
                    openQRCodeInviteGroupScreen(currentConversation)
                }
            }
        })

        viewControlPrivate?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Tapping the row flips the switch. This fires onCheckedChanged only while the
                // fragment is attached as its listener.
                swPrivate?.apply {
                    isChecked = !isChecked
                }
            }
        })

        viewManagerPermission?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Called on a nullable activity receiver, so the helper itself receives a null
                // activity when the fragment is detached.
                activity.openManagerPermissionGroupScreen(currentConversation)
            }
        })

        viewDeleteHistoryMessage?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Shown on the activity's fragment manager. Progress and completion come back
                // through liveDataDeleteHistory, observed in onActivityCreated.
                DialogConfirm.Builder()
                    .setTitle(R.string.ms_confirm_delete)
                    .setMessage(R.string.ms_msg_delete_history_message)
                    .setButtonNegative(R.string.ms_cancel_2)
                    .setButtonPositive(R.string.ms_delete)
                    .setPositiveCallback(DeleteHistoryConfirm(this@ConversationSettingFragment))
                    .setNegativeCallback(DeleteHistoryDismiss)
                    .show(requireActivity().supportFragmentManager)
            }
        })

        viewDisbandGroup?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The confirm callback gets this fragment. The outcome arrives through
                // disbandGroupResultLiveData or a sticky DisbandModel event, and both close the
                // screen on the same result codes.
                DialogConfirm.Builder()
                    .setTitle("")
                    .setMessage(R.string.ms_msg_disband_group)
                    .setButtonPositive(R.string.ms_btn_disband_group)
                    .setButtonNegative(R.string.ms_cancel_2)
                    .setPositiveCallback(DisbandGroupConfirm(this@ConversationSettingFragment))
                    .setNegativeCallback(DisbandGroupDismiss)
                    .show(requireActivity().supportFragmentManager)
            }
        })

        viewLeaveGroup?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The group name fills the placeholder in the leave message. The result is handled
                // by the leaveGroupResultLiveData observer.
                DialogConfirm.Builder()
                    .setTitle(R.string.ms_confirm)
                    .setMessage(
                        getString(
                            R.string.ms_msg_leave_group,
                            currentConversation.groupName
                        )
                    )
                    .setButtonPositive(R.string.ms_leave)
                    .setButtonNegative(R.string.ms_cancel_2)
                    .setPositiveCallback(LeaveGroupConfirm(this@ConversationSettingFragment))
                    .setNegativeCallback(LeaveGroupDismiss)
                    .show(requireActivity().supportFragmentManager)
            }
        })

        // The search row is looked up here and not kept in a field. The conversation is passed as
        // JSON under the same "ms_key_data" extra the background screen uses.
        view.findViewById<View>(R.id.viewSearchMessage)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                Intent(
                    activity,
                    SearchMessageActivity::class.java
                ).apply {
                    putExtra(
                        "ms_key_data",
                        GsonProvider.gsonInstance.toJson(currentConversation)
                    )
                }.also { activity?.startActivity(it) }
            }
        })

        // Sets the hide row's text and icon from the stored hide value once at bind time. Later
        // changes arrive through events.
        if (currentConversation.hide > 0) {
            tvHideConversation.setText(R.string.ms_unhide_conversation)
            icHideConversation.setImageResource(R.drawable.ms_ic_show_conversation)
        } else {
            tvHideConversation.setText(R.string.ms_hide_conversation)
            icHideConversation.setImageResource(R.drawable.ms_ic_hide_conversation)
        }

        tvName.text = currentConversation.groupName

        // 1: group chat, 4: broadcast
        when (currentConversation.type) {
            // The switch state is set from privateThread before the listener is attached, so the
            // initial value does not trigger changePrivateGroup.
            1 -> {
                swPrivate = view.findViewById(R.id.swPrivate)
                swPrivate?.isChecked = currentConversation.privateThread == 1
                swPrivate?.setOnCheckedChangeListener(this)

                AvatarLoaderManager.instance.showAvatarGroupConversation(
                    imgAvatar,
                    currentConversation
                )


                // Admins get every management row, and the member row reads as management. Other
                // members see add, avatar and name rows only where the group permissions allow,
                // and the member row shows countMember. The private-control row is hidden in both
                // branches.
                if (currentConversation.isAdmin) {
                    viewAddMember?.visibility = View.VISIBLE
                    viewChangeAvatar?.visibility = View.VISIBLE
                    viewChangeName?.visibility = View.VISIBLE
                    viewControlPrivate?.visibility = View.GONE
                    viewManagerPermission?.visibility = View.VISIBLE
                    viewDisbandGroup?.visibility = View.VISIBLE
                    tvManagerMember.setText(R.string.ms_manager_member)
                } else {
                    viewAddMember?.visibility = if (currentConversation.isPermissionGroupAddMember()) View.VISIBLE else View.GONE
                    viewChangeAvatar?.visibility = if (currentConversation.isPermissionGroupChangeAvatarName()) View.VISIBLE else View.GONE
                    viewChangeName?.visibility = if (currentConversation.isPermissionGroupChangeAvatarName()) View.VISIBLE else View.GONE
                    viewControlPrivate?.visibility = View.GONE
                    viewManagerPermission?.visibility = View.GONE
                    viewDisbandGroup?.visibility = View.GONE
                    tvManagerMember.setText(
                        getString(
                            R.string.ms_member_of_group,
                            currentConversation.countMember
                        )
                    )
                }

                // These rows are visible to every group member whatever their role.
                viewDeleteHistoryMessage?.visibility = View.VISIBLE
                viewChangeBackground?.visibility = View.VISIBLE
                viewManagerMember?.visibility = View.VISIBLE
                viewQRCode?.visibility = View.VISIBLE
                viewLeaveGroup?.visibility = View.VISIBLE
            }
            // A broadcast conversation shows a fixed drawable loaded with Glide instead of a group
            // avatar, and every group management row is hidden.
            4 -> {
                Glide.with(imgAvatar).load(R.drawable.ms_ic_broadcast_conversation).into(imgAvatar)

                viewAddMember?.visibility = View.GONE
                viewChangeAvatar?.visibility = View.GONE
                viewChangeName?.visibility = View.GONE
                viewChangeBackground?.visibility = View.GONE
                viewManagerMember?.visibility = View.GONE
                viewQRCode?.visibility = View.GONE
                viewControlPrivate?.visibility = View.GONE
                viewManagerPermission?.visibility = View.GONE
                viewDeleteHistoryMessage?.visibility = View.GONE
                viewDisbandGroup?.visibility = View.GONE
                viewLeaveGroup?.visibility = View.GONE
            }
            else -> {
                // Any other type hides the same rows as a broadcast. The name, notify, hide, media
                // and search rows stay as the layout declares them.
                viewAddMember?.visibility = View.GONE
                viewChangeAvatar?.visibility = View.GONE
                viewChangeName?.visibility = View.GONE
                viewChangeBackground?.visibility = View.GONE
                viewManagerMember?.visibility = View.GONE
                viewQRCode?.visibility = View.GONE
                viewControlPrivate?.visibility = View.GONE
                viewManagerPermission?.visibility = View.GONE
                viewDeleteHistoryMessage?.visibility = View.GONE
                viewDisbandGroup?.visibility = View.GONE
                viewLeaveGroup?.visibility = View.GONE
            }
        }
    }

    override fun insetsView(rootView: View, top: Int, bottom: Int) {
        // Skips the work once the base class flag isSetInset is set. This method does not set that
        // flag.
        if (isSetInset) return
        icBackToolbar?.also {
            it.layoutParams.also { params ->
                if (params is ConstraintLayout.LayoutParams) {
                    // The back icon's top margin becomes the top inset plus 10dp. For example, a
                    // 24px inset with 10dp equal to 20px gives a 44px margin.
                    params.topMargin = top + Utils.dpToPx(10f, requireContext())
                    // Assigning layoutParams again requests a new layout. Changing the margin on
                    // the existing object would not.
                    icBackToolbar?.layoutParams = params
                }
            }
        }
        // The bottom inset becomes the root's bottom padding, so the last rows are not drawn under
        // the navigation bar.
        rootView.setPadding(0, 0, 0, bottom)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a conversation no observers attach and EventBus is not registered.
        if (!::currentConversation.isInitialized) return

        // Observers use the fragment, not its view lifecycle, as owner. Each emission is a list of
        // actions applied in order, and codes with no branch are ignored.
        conversationSettingViewModel.changeActionLiveData.observe(this) {
            for (aciton in it) {
                when (aciton.action) {
                    1 -> {
                        // Reloads the group avatar from the current conversation.
                        AvatarLoaderManager.instance.showAvatarGroupConversation(
                            imgAvatar,
                            currentConversation
                        )
                    }
                    2 -> {
                        // The payload is cast to Message. Its content is compared with the
                        // account's own number, so only changes about the current user touch the
                        // rows. A callState of 4 or 20 selects the admin layout, and any other
                        // value selects the permission-based one.
                        aciton.data?.let { data ->
                            val message = data as Message
                            if (message.content == ReengAccountHandler.getInstance(requireContext()).myNumber) {
                                if (message.callState == 4 || message.callState == 20) {
                                    viewAddMember?.visibility = View.VISIBLE
                                    viewChangeAvatar?.visibility = View.VISIBLE
                                    viewChangeName?.visibility = View.VISIBLE
                                    viewManagerPermission?.visibility = View.VISIBLE
                                    viewDisbandGroup?.visibility = View.VISIBLE
                                    tvManagerMember.setText(R.string.ms_manager_member)
                                } else {
                                    viewAddMember?.visibility = if (currentConversation.isPermissionGroupAddMember()) View.VISIBLE else View.GONE
                                    viewChangeAvatar?.visibility = if (currentConversation.isPermissionGroupChangeAvatarName()) View.VISIBLE else View.GONE
                                    viewChangeName?.visibility = if (currentConversation.isPermissionGroupChangeAvatarName()) View.VISIBLE else View.GONE
                                    viewManagerPermission?.visibility = View.GONE
                                    viewDisbandGroup?.visibility = View.GONE
                                    // Reset before countMember is read for the member label.
                                    currentConversation.countedMember = false
                                    tvManagerMember.setText(
                                        getString(
                                            R.string.ms_member_of_group,
                                            currentConversation.countMember
                                        )
                                    )
                                }

                                // Applied after either branch, whichever role was picked.
                                viewControlPrivate?.visibility = View.GONE
                                viewDeleteHistoryMessage?.visibility = View.VISIBLE
                            }
                        }
                    }
                    3 -> {
                        // Shows the group name as currentConversation now holds it.
                        tvName.text = currentConversation.groupName
                    }
                    5 -> {
                        if (activity != null) {
                            val isMainChatActivity = activity is MainChatActivity
                        }
                    }
                    6 -> {
                        // Returns the host MainChatActivity to its main fragment.
                        if (activity is MainChatActivity) (activity as MainChatActivity?)!!.showMainFragment()
                    }
                    8 -> {
                        // Detaches the listener around the state change so that syncing to
                        // privateThread does not start a new change request.
                        swPrivate?.setOnCheckedChangeListener(null)
                        swPrivate?.isChecked = currentConversation.privateThread == 1
                        swPrivate?.setOnCheckedChangeListener(this)
                    }
                    9 -> {
                        // Pops this screen at once, then tells the chat fragment, when hosted by
                        // MainChatActivity.
                        fragmentManager?.popBackStackImmediate()
                        if (activity is MainChatActivity) (requireActivity() as MainChatActivity).notifyChatFragmentToTop(true)
                    }
                    13 -> {
                        // Redoes the role-based layout from initView with the conversation's
                        // current admin and permission flags.
                        if (currentConversation.isAdmin) {
                            viewAddMember?.visibility = View.VISIBLE
                            viewChangeAvatar?.visibility = View.VISIBLE
                            viewChangeName?.visibility = View.VISIBLE
                            viewControlPrivate?.visibility = View.GONE
                            viewManagerPermission?.visibility = View.VISIBLE
                            viewDisbandGroup?.visibility = View.VISIBLE
                            tvManagerMember.setText(R.string.ms_manager_member)
                        } else {
                            viewAddMember?.visibility = if (currentConversation.isPermissionGroupAddMember()) View.VISIBLE else View.GONE
                            viewChangeAvatar?.visibility = if (currentConversation.isPermissionGroupChangeAvatarName()) View.VISIBLE else View.GONE
                            viewChangeName?.visibility = if (currentConversation.isPermissionGroupChangeAvatarName()) View.VISIBLE else View.GONE
                            viewControlPrivate?.visibility = View.GONE
                            viewManagerPermission?.visibility = View.GONE
                            viewDisbandGroup?.visibility = View.GONE
                            tvManagerMember.setText(
                                getString(
                                    R.string.ms_member_of_group,
                                    currentConversation.countMember
                                )
                            )
                        }

                        viewDeleteHistoryMessage?.visibility = View.VISIBLE
                    }
                }
            }
        }

        conversationSettingViewModel.leaveGroupResultLiveData.observe(this) {
            // Codes 200, 404, 415 and 416 all close the screen immediately. Any other code keeps
            // it open and shows the generic error toast.
            if (it.code == 200 || it.code == 404 || it.code == 415 || it.code == 416) fragmentManager?.popBackStackImmediate()
            else context?.apply {
                ToastUtils.showToast(
                    this,
                    getString(R.string.ms_error_occur)
                )
            }
        }

        conversationSettingViewModel.disbandGroupResultLiveData.observe(this) {
            // Uses the same closing codes as leaving a group. The DisbandModel event handler below
            // applies this rule too.
            if (it.code == 200 || it.code == 404 || it.code == 415 || it.code == 416) fragmentManager?.popBackStackImmediate()
            else context?.apply {
                ToastUtils.showToast(
                    this,
                    getString(R.string.ms_error_occur)
                )
            }
        }

        conversationSettingViewModel.changePrivateResultLiveData.observe(this) { res ->
            hideDialogLoading()
            if (res.code != 200) context?.apply {
                ToastUtils.showToast(
                    this,
                    getString(R.string.ms_error_occur)
                )
            }

            swPrivate?.isChecked = currentConversation.privateThread == 1
            swPrivate?.setOnCheckedChangeListener(this)
        }

        conversationSettingViewModel.changeAvatarLiveData.observe(this) {
            // On success the screen is closed. On failure the avatar is reloaded from the
            // conversation, replacing the local preview that cropSuccess showed.
            if (it.code == 200) activity?.onBackPressed()
            else {
                ToastUtils.showToast(requireContext(), getString(R.string.ms_error_occur))
                AvatarLoaderManager.instance.showAvatarGroupConversation(
                    imgAvatar,
                    currentConversation
                )
            }
        }

        conversationSettingViewModel.blockPushLiveData.observe(this) {
            // A true value means notifications are blocked, so the row offers turning them back
            // on. False or null shows the turn-off option.
            if (it == true) {
                tvTurnOffNotify?.setText(R.string.ms_on_notify)
                icTurnOffNotify?.setImageResource(R.drawable.ms_ic_off_notify)
            } else {
                tvTurnOffNotify?.setText(R.string.ms_off_notify)
                icTurnOffNotify?.setImageResource(R.drawable.ms_ic_on_notify)
            }
        }

        conversationSettingViewModel.liveDataDeleteHistory.observe(this) {
            // A true value ends the loading state and posts a sticky DeleteHistoryMessageEvent
            // carrying this conversation. Any other value shows loading over scrollView.
            if (it == true) {
                hideLoading()
                EventBus.getDefault().postSticky(DeleteHistoryMessageEvent(currentConversation))
            } else showLoading(scrollView)
        }

        // Called after all observers are attached, so the first values it produces reach them.
        conversationSettingViewModel.initData()

        // The isRegistered check keeps a second pass through onActivityCreated from registering
        // twice, which EventBus rejects with an exception. onDetach unregisters.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun cropSuccess(filePath: String) {
        // Stores the cropped path, shows it at once as a local preview, then uploads it. The
        // outcome is handled by the changeAvatarLiveData observer.
        currentFilePath = filePath
        ImageShowManager.showImageLocal(imgAvatar, currentFilePath)
        conversationSettingViewModel.changeAvatar(currentFilePath!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_TAKE_IMAGE -> {
                    (activity as MainChatActivity).addFragment(AvatarGroupCropFragment.newInstance(currentFilePath))
                }
                REQUEST_SELECT_IMAGE -> {
                    // Path resolution runs on the app's background dispatcher: getRealPath first,
                    // then getPath as fallback. If both return null nothing more happens, and
                    // otherwise the crop screen opens on the main dispatcher.
                    data?.data?.let { uri ->
                        getFragmentScope().launch(AppExecutors.instance.dispatcher) {
                            currentFilePath = FileUtils.getRealPath(requireContext(), uri)
                            if (currentFilePath == null) currentFilePath = FileUtils.getPath(requireContext(), uri)

                            if (currentFilePath != null) {
                                launch(Dispatchers.Main) {
                                    openAvatarGroupCrop(this@ConversationSettingFragment)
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
        // Any denied permission stops here. An empty grantResults array, from a cancelled
        // request, stops here too.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) return
        // 1002 is the camera request and 1003 the gallery request, matching the codes passed in
        // showBottomSheetSelectImage. Other codes are ignored.
        when (requestCode) {
            1002 -> {
                startCaptureImage()
            }
            1003 -> {
                selectImage()
            }
        }
    }

    private fun showBottomSheetSelectImage() {
        // Three entries are offered: camera, gallery and exit. Exit has no branch in the click
        // handler.
        val menus = mutableListOf<MenuItem>()
        menus.add(MenuItem(R.string.ms_take_image, TAKE_IMAGE_MENU, R.drawable.ms_ic_message_camera))
        menus.add(MenuItem(R.string.ms_select_from_gallery, SELECT_IMAGE_MENU, R.drawable.ms_ic_message_photo))
        menus.add(MenuItem(R.string.ms_exit, EXIT_MENU, R.drawable.ms_ic_menu_exit))
        val bottomSheetMenuDialog = BottomSheetMenuDialog.newInstance()
        bottomSheetMenuDialog.setListMenu(menus)
        // Permission status 2 means the user disabled the request, so settings must be opened instead
        bottomSheetMenuDialog.setItemClick { item: MenuItem ->
            when (item.menuId) {
                TAKE_IMAGE_MENU -> {
                    if (isActivityAlive()) {
                        // From API 33 only CAMERA is checked. Older versions also need
                        // WRITE_EXTERNAL_STORAGE.
                        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                            if (declinedPermission(
                                    activity,
                                    Manifest.permission.CAMERA
                                )
                            ) {
                                if (checkPermissionStatus(
                                        activity,
                                        Manifest.permission.CAMERA
                                    ) == 2
                                ) activity.showDialogOpenSettingRequestPermission(
                                    getString(
                                        R.string.ms_open_setting_permission,
                                        getString(R.string.ms_permission_camera)
                                    )
                                )
                                else
                                    requestPermission(
                                        this@ConversationSettingFragment,
                                        Manifest.permission.CAMERA,
                                        1002
                                    )
                            } else {
                                startCaptureImage()
                            }
                        } else {
                            // Collects each declined permission, and isExpured records whether any
                            // of them has status 2. For example, CAMERA granted and storage
                            // declined with another status gives a request for just
                            // WRITE_EXTERNAL_STORAGE under code 1002. If either were at status 2,
                            // the settings dialog would open instead. With nothing declined,
                            // capture starts directly.
                            val listPermission = arrayListOf<String>()
                            var isExpured = false
                            if (declinedPermission(
                                    activity,
                                    Manifest.permission.CAMERA
                                )
                            ) {
                                listPermission.add(Manifest.permission.CAMERA)
                                if (checkPermissionStatus(
                                        activity,
                                        Manifest.permission.CAMERA
                                    ) == 2
                                ) isExpured = true
                            }
                            if (declinedPermission(
                                    activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            ) {
                                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                if (checkPermissionStatus(
                                        activity,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) == 2
                                ) isExpured = true
                            }

                            if (listPermission.isNotEmpty()) {
                                if (isExpured) activity.showDialogOpenSettingRequestPermission(
                                    getString(
                                        R.string.ms_open_setting_permission,
                                        getString(R.string.ms_permission_camera_and_storage)
                                    )
                                )
                                else
                                    requestPermissions(
                                        this@ConversationSettingFragment,
                                        listPermission,
                                        1002
                                    )
                            } else
                                startCaptureImage()
                        }
                    }
                }
                SELECT_IMAGE_MENU -> {
                    if (isActivityAlive()) {
                        // From API 33 the gallery needs both READ_MEDIA_IMAGES and
                        // READ_MEDIA_VIDEO, using the same collect, settings-or-request pattern
                        // with code 1003. Below API 33 only READ_EXTERNAL_STORAGE is checked, with
                        // the same three outcomes.
                        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                            val listPermission = arrayListOf<String>()
                            var isExpured = false
                            if (declinedPermission(
                                    activity,
                                    Manifest.permission.READ_MEDIA_IMAGES
                                )
                            ) {
                                listPermission.add(Manifest.permission.READ_MEDIA_IMAGES)
                                if (checkPermissionStatus(
                                        activity,
                                        Manifest.permission.READ_MEDIA_IMAGES
                                    ) == 2
                                ) isExpured = true
                            }
                            if (declinedPermission(
                                    activity,
                                    Manifest.permission.READ_MEDIA_VIDEO
                                )
                            ) {
                                listPermission.add(Manifest.permission.READ_MEDIA_VIDEO)
                                if (checkPermissionStatus(
                                        activity,
                                        Manifest.permission.READ_MEDIA_VIDEO
                                    ) == 2
                                ) isExpured = true
                            }

                            if (listPermission.isNotEmpty()) {
                                if (isExpured) activity.showDialogOpenSettingRequestPermission(
                                    getString(
                                        R.string.ms_open_setting_permission,
                                        getString(R.string.ms_permission_images_video)
                                    )
                                )
                                else
                                    requestPermissions(
                                        this@ConversationSettingFragment,
                                        listPermission,
                                        1003
                                    )
                            } else
                                selectImage()
                        } else if (!declinedPermission(
                                activity,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                        ) selectImage()
                        else if (checkPermissionStatus(
                                activity,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) == 2
                        ) activity.showDialogOpenSettingRequestPermission(
                            getString(
                                R.string.ms_open_setting_permission,
                                getString(R.string.ms_permission_read_storage)
                            )
                        )
                        else requestPermission(
                            this@ConversationSettingFragment,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            1003
                        )
                    }
                }
            }
        }
        // Shown on the parent fragment manager, which the !! requires to be non-null.
        bottomSheetMenuDialog.show(fragmentManager!!, BottomSheetMenuDialog.javaClass.name)
    }

    private fun startCaptureImage() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Capture starts only if some activity can handle ACTION_IMAGE_CAPTURE. Otherwise the
        // choice does nothing.
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            // The image file is created on the background dispatcher and named after the current
            // time. The camera is launched on the main dispatcher, and any exception during file
            // creation is only logged.
            getFragmentScope().launch(AppExecutors.instance.dispatcher) {
                try {
                    val photoFile = FileUtils.createImageFile(
                        context!!,
                        TimerHelper.getCurrentTime().toString()
                    )

                    launch(Dispatchers.Main) {
                        launchCameraCapture(this@ConversationSettingFragment, photoFile, takePictureIntent)
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    private fun selectImage() {
        with(Intent(Intent.ACTION_GET_CONTENT)) {
            type = "image/*"
            startActivityForResult(
                this,
                REQUEST_SELECT_IMAGE
            )
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The listener is removed before anything else, so later switch updates cannot re-enter
        // here. The changePrivateResultLiveData observer puts it back.
        swPrivate?.setOnCheckedChangeListener(null)
        if (currentConversation.isAdmin) {
            // Offline, only a toast is shown and no request or loading dialog starts.
            if (NetworkStateHelper.getInstance(requireContext())
                    .isConnectedNetwork
            ) {
                showDialogLoading(R.string.ms_loading)
                // Sends the conversation to the view model. The outcome comes back through
                // changePrivateResultLiveData.
                conversationSettingViewModel.changePrivateGroup(
                    currentConversation
                )
            } else
                ToastUtils.showToast(
                    requireContext(),
                    getString(R.string.ms_no_internet_connection)
                )
        }
    }

    fun setHideConversationSuccess() {
        // Only moves the row to its unhide text and icon. When hide is not positive, the row is
        // left as it is.
        if (currentConversation.hide > 0) {
            tvHideConversation.setText(R.string.ms_unhide_conversation)
            icHideConversation.setImageResource(R.drawable.ms_ic_show_conversation)
        }
    }

    override fun onDetach() {
        // Paired with the registration at the end of onActivityCreated.
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    /**
     * Sticky, so a result posted before registration is still delivered when onActivityCreated
     * registers. Removing it after handling lets it act once. The closing codes match the disband
     * and leave observers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(disbandModel: DisbandModel) {
        if (isActivityAlive()) {
            val iqGroupResult = disbandModel.iqGroupResult
            if (iqGroupResult.code == 200 || iqGroupResult.code == 404 || iqGroupResult.code == 415 || iqGroupResult.code == 416) fragmentManager?.popBackStackImmediate()
            else context?.apply {
                ToastUtils.showToast(
                    this,
                    getString(R.string.ms_error_occur)
                )
            }
        }
        EventBus.getDefault().removeStickyEvent(disbandModel)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: SearchMessageEvent?) {
        // Goes back only when the event asks to open the chat. The event is consumed either way.
        if (isActivityAlive() && event?.openChat == true) backPressDelay(activity)
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangeBackgroundEvent?) {
        // Reacts only to a background change for this conversation's key, but removes any such
        // event it receives.
        if (isActivityAlive() && conversationKey == event?.conversation?.conversationKey) backPressDelay(activity)
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: HideConversationEvent?) {
        // Re-reads hide from currentConversation for this key and sets the label to match, in
        // either direction.
        if (isActivityAlive() && conversationKey == event?.conversationKey) {
            if (currentConversation.hide > 0) {
                tvHideConversation.setText(R.string.ms_unhide_conversation)
                icHideConversation.setImageResource(R.drawable.ms_ic_show_conversation)
            } else {
                tvHideConversation.setText(R.string.ms_hide_conversation)
                icHideConversation.setImageResource(R.drawable.ms_ic_hide_conversation)
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    companion object {
        const val CONVERSATION_KEY_ARGUMENT = "conversation_key"

        /**
         * Stores the key under CONVERSATION_KEY_ARGUMENT, the only place onCreate reads it from.
         */
        fun newInstance(conversationKey: String): ConversationSettingFragment {
            val fragment = ConversationSettingFragment()
            fragment.arguments =
                Bundle().apply { putString(CONVERSATION_KEY_ARGUMENT, conversationKey) }
            return fragment
        }

        /**
         * Request codes for this fragment's own startActivityForResult calls. Permission requests
         * use the literals 1002 and 1003 instead.
         */
        private const val REQUEST_TAKE_IMAGE = 1
        private const val REQUEST_SELECT_IMAGE = 2

        /**
         * Menu ids given to MenuItem and matched against item.menuId in the bottom sheet's click
         * handler.
         */
        const val TAKE_IMAGE_MENU = 0
        const val SELECT_IMAGE_MENU = 1
        const val EXIT_MENU = 2
    }
}
