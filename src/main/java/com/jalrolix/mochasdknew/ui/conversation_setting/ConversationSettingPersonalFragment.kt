/*
 * Shows and changes the settings of one conversation: muting notifications, hiding it behind a
 * PIN, blocking, chat background, media folder, message search and the end-to-end encryption
 * switch. onCreate reads the conversation key from the arguments, loads the conversation through
 * ConversationSettingViewModel and backs out if none is found. initView wires each row's click to
 * a view model call or another screen, and onActivityCreated observes the view model's LiveData to
 * refresh labels, icons and the switch before calling initData. Sticky EventBus events from other
 * screens either close this screen or update the hide and E2E state, and each handler clears its
 * sticky event afterwards; registration in onActivityCreated is paired with unregistration in
 * onDetach.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.model.event.ChangeBackgroundEvent
import com.jalrolix.mochasdknew.model.event.HideConversationEvent
import com.jalrolix.mochasdknew.model.event.SearchMessageEvent
import com.jalrolix.mochasdknew.model.event.UpdateE2eStateEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.image_browser.ChangeBackgroundChatActivity
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment
import com.jalrolix.mochasdknew.ui.search_message.SearchMessageActivity
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.backPressDelay
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.openMediaFolderChatScreen
import com.jalrolix.mochasdknew.widget.RoundedImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConversationSettingPersonalFragment : BaseFragmentFullScreen() {
    /**
     * Empty when the argument is missing. Compared against the keys carried by incoming events, so
     * an empty key matches no real conversation.
     */
    private lateinit var conversationKey: String
    /**
     * Assigned only in onCreate, and only when the view model returns a conversation. initView
     * checks isInitialized before binding the name and avatar.
     */
    lateinit var currentConversation: Conversation
    private lateinit var imgAvatar: RoundedImageView
    private lateinit var tvName: AppCompatTextView
    private var viewTurnOffNotify: View? = null
    private var viewChangeBackground: View? = null
    private var viewBlockUser: View? = null
    private var viewFolderMedia: View? = null

    private var viewHideConversation: View? = null
    private var icTurnOffNotify: AppCompatImageView? = null
    var icHideConversation: AppCompatImageView? = null
    private var tvTurnOffNotify: AppCompatTextView? = null
    private var tvBlockUser: AppCompatTextView? = null
    var tvHideConversation: AppCompatTextView? = null
    private var viewE2eConfig: View? = null
    private var swE2eConfig: SwitchCompat? = null
    private var tvE2eConfigDesc: AppCompatTextView? = null
    lateinit var conversationSettingViewModel: ConversationSettingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment but built with the host activity's factory.
        // The cast throws if the host is not MainChatActivity.
        conversationSettingViewModel = ViewModelProvider(
            this, (requireActivity() as MainChatActivity).viewModelFactory
        )[ConversationSettingViewModel::class.java]
        // The key name matches the one written by newInstance.
        conversationKey = arguments?.getString("conversation_key") ?: ""
        if (conversationKey.isNotEmpty()) {
            // The conversation property is read right after loadConversation returns. If it is
            // null at that point, the screen backs out.
            conversationSettingViewModel.loadConversation(conversationKey)
            if (conversationSettingViewModel.conversation == null) {
                activity?.onBackPressed()
            } else {
                conversationSettingViewModel.conversation?.let { conversationFirst ->
                    currentConversation = conversationFirst
                }
            }
        } else {
            activity?.onBackPressed()
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_conversation_personal_setting
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        imgAvatar = view.findViewById(R.id.imgAvatar)
        tvName = view.findViewById(R.id.tvName)
        viewTurnOffNotify = view.findViewById(R.id.viewTurnOffNotify)
        viewHideConversation = view.findViewById(R.id.viewHideConversation)
        viewFolderMedia = view.findViewById(R.id.viewFolderMedia)
        viewChangeBackground = view.findViewById(R.id.viewChangeBackground)
        icTurnOffNotify = view.findViewById(R.id.icTurnOffNotify)
        tvTurnOffNotify = view.findViewById(R.id.tvTurnOffNotify)
        viewBlockUser = view.findViewById(R.id.viewBlockUser)
        tvBlockUser = view.findViewById(R.id.tvBlockUser)
        tvHideConversation = view.findViewById(R.id.tvHideConversation)
        icHideConversation = view.findViewById(R.id.icHideConversation)
        viewE2eConfig = view.findViewById(R.id.viewE2eConfig)
        swE2eConfig = view.findViewById(R.id.swE2eConfig)
        tvE2eConfigDesc = view.findViewById(R.id.tvE2eConfigDesc)

        // Sends the opposite of the current mute state. A null value counts as not muted, so a
        // first tap before any value arrives calls blockPush(conversation, true).
        viewTurnOffNotify?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                if (true == conversationSettingViewModel.blockPushLiveData.value) {
                    conversationSettingViewModel.blockPush(currentConversation, false)
                } else {
                    conversationSettingViewModel.blockPush(currentConversation, true)
                }
            }
        })

        viewHideConversation?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // A hide value of 0 means the conversation is visible, so this branch hides it.
                // Any other value takes the unhide path below.
                if (currentConversation.hide == 0) {
                    // The PIN is kept in encrypted preferences. With no PIN stored, a dialog first
                    // explains hiding and offers to set one. Both paths end by opening
                    // InputPinFragment with the same arguments.
                    val pin = EncryptSharePreferenceUtil.getInstance(requireContext())
                        .getString("pin_hide_conversation")
                    if (pin.isNullOrEmpty()) {
                        DialogConfirm.Builder().setTitle(R.string.ms_hide_conversation)
                            .setMessage(R.string.ms_hide_thread_chat_des)
                            .setButtonPositive(R.string.ms_set_pin)
                            .setButtonNegative(R.string.ms_cancel).setPositiveCallback {
                                activity?.let { activity ->
                                    if (activity is MainChatActivity) {
                                        activity.addFragmentWithSlide(
                                            InputPinFragment.newInstance(
                                                1,
                                                currentConversation.conversationKey
                                            )
                                        )
                                    }
                                }
                            }.show(fragmentManager ?: childFragmentManager)
                    } else {
                        activity?.let { activity ->
                            if (activity is MainChatActivity) {
                                activity.addFragmentWithSlide(
                                    InputPinFragment.newInstance(
                                        1,
                                        currentConversation.conversationKey
                                    )
                                )
                            }
                        }
                    }
                } else {
                    DialogConfirm.Builder().setTitle(R.string.ms_confirm)
                        .setMessage(R.string.ms_msg_unhide_conversation)
                        .setButtonPositive(R.string.ms_ok).setButtonNegative(R.string.ms_cancel)
                        .setPositiveCallback {
                            // The labels switch back to the "hide" state as soon as the user
                            // confirms, before toggleHideConversation runs.
                            tvHideConversation?.setText(R.string.ms_hide_conversation)
                            icHideConversation?.setImageResource(R.drawable.ms_ic_hide_conversation)
                            conversationSettingViewModel.toggleHideConversation(
                                currentConversation
                            )
                        }.show(fragmentManager ?: childFragmentManager)
                }
            }
        })

        viewFolderMedia?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                openMediaFolderChatScreen(activity, currentConversation)
            }
        })

        viewChangeBackground?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                activity?.let { activity ->
                    val intent = Intent(activity, ChangeBackgroundChatActivity::class.java)
                    // The conversation is passed as JSON under "ms_key_data", as the search row
                    // also does. Because the activity starts the request, result code 2003 is
                    // delivered to the activity, not to this fragment.
                    intent.putExtra("ms_key_data", GsonProvider.gsonInstance.toJson(currentConversation))
                    activity.startActivityForResult(intent, 2003)
                }
            }
        })
        viewBlockUser?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // Unblocking happens at once, while blocking needs confirmation in a custom dialog
                // layout. The loading dialog shown there is dismissed in the blockUserLiveData
                // observer.
                if (true == conversationSettingViewModel.blockUserLiveData.value) {
                    conversationSettingViewModel.blockUser(currentConversation, false)
                } else {
                    DialogConfirm.Builder()
                        .setLayoutId(R.layout.ms_dialog_confirm_block_chat)
                        .setPositiveCallback {
                            showDialogLoading(R.string.ms_loading)
                            conversationSettingViewModel.blockUser(currentConversation, true)
                        }.show(fragmentManager!!)
                }

            }
        })

        // This row is looked up inline and not kept in a field, because nothing else touches it.
        view.findViewById<View>(R.id.viewSearchMessage)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent =
                    Intent(activity, SearchMessageActivity::class.java)
                intent.putExtra("ms_key_data", GsonProvider.gsonInstance.toJson(currentConversation))
                activity?.startActivity(intent)
            }
        })

        viewE2eConfig?.setOnClickListener(object : OnSingleClickListener() {
            override fun isCheckNetwork(): Boolean {
                return true
            }

            override fun onSingleClick(v: View) {
                // Asks for the opposite of the switch's current state, treating a null switch as
                // unchecked. The switch is then set from e2eConfigLiveData, not by this click.
                conversationSettingViewModel.setupE2eConfig(!(swE2eConfig?.isChecked ?: false))
            }
        })

        // Without a loaded conversation, the header and hide label are left unbound. The listeners
        // above are still attached.
        if (!::currentConversation.isInitialized) return
        tvName.text = currentConversation.getConversationName(
            view.context
        )
        val phoneNumber = currentConversation.getPhoneNumber(view.context)
        // The avatar is looked up by the conversation's phone number.
        AvatarLoaderManager.getInstance().showAvatarUser(imgAvatar, phoneNumber!!)
        // Uses the same rule as the click handler: a positive hide value shows the "unhide" label
        // and icon.
        if (currentConversation.hide > 0) {
            tvHideConversation?.setText(R.string.ms_unhide_conversation)
            icHideConversation?.setImageResource(R.drawable.ms_ic_show_conversation)
        } else {
            tvHideConversation?.setText(R.string.ms_hide_conversation)
            icHideConversation?.setImageResource(R.drawable.ms_ic_hide_conversation)
        }
    }

    /**
     * Observers are attached with the fragment itself as lifecycle owner. initData is called only
     * after all four observers are in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        tvE2eConfigDesc?.text = getString(
            R.string.ms_e2e_func_desc, MochaSDKManager.getInstance().applicationName
        )
        // The label names the action the user can take: when notifications are blocked (true), it
        // offers to turn them back on.
        conversationSettingViewModel.blockPushLiveData.observe(this, Observer {
            if (true == it) {
                tvTurnOffNotify?.setText(R.string.ms_on_notify)
                icTurnOffNotify?.setImageResource(R.drawable.ms_ic_off_notify)
            } else {
                tvTurnOffNotify?.setText(R.string.ms_off_notify)
                icTurnOffNotify?.setImageResource(R.drawable.ms_ic_on_notify)
            }
        })

        conversationSettingViewModel.blockUserLiveData.observe(this, Observer {
            // Dismisses the loading dialog shown by the block confirmation; this call runs for
            // every value, whether blocked or not. The new state is also passed to the activity's
            // chat view model, so the open chat reflects the block.
            hideDialogLoading()
            val activity = this@ConversationSettingPersonalFragment.activity
            if (true == it) {
                tvBlockUser?.setText(R.string.ms_unblock_chat)
                if (activity is MainChatActivity) {
                    activity.getChatViewModel()?.checkUpdateBlockState(
                        currentConversation.conversationKey, true
                    )
                }
            } else {
                tvBlockUser?.setText(R.string.ms_block_chat)
                if (activity is MainChatActivity) {
                    activity.getChatViewModel()?.checkUpdateBlockState(
                        currentConversation.conversationKey, false
                    )
                }
            }
        })

        conversationSettingViewModel.enableE2eLiveData.observe(this, Observer {
            if (isActivityAlive(this)) {
                // The E2E row is shown only while the feature is enabled, and is removed from
                // layout (GONE) otherwise.
                viewE2eConfig?.visibility = if (it) View.VISIBLE else View.GONE
            }
        })

        conversationSettingViewModel.e2eConfigLiveData.observe(this, Observer {
            if (isActivityAlive(this)) {
                swE2eConfig?.isChecked = it
            }
        })

        conversationSettingViewModel.initData()
        // The guard avoids registering twice if onActivityCreated runs again. Registering delivers
        // any pending sticky events to the handlers below at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetach() {
        // Pairs with the registration in onActivityCreated.
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: SearchMessageEvent?) {
        // Only a search result that asks to open the chat closes this screen. The sticky event is
        // removed either way, so later subscribers do not receive it again.
        if (isActivityAlive(this) && event?.openChat == true) {
            backPressDelay(activity)
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: ChangeBackgroundEvent?) {
        if (isActivityAlive(this) && event != null) {
            // Closes the screen only for a background change on this conversation, compared by
            // key.
            if (conversationKey == event.conversation?.conversationKey) {
                backPressDelay(activity)
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: HideConversationEvent?) {
        if (isActivityAlive(this) && event != null) {
            if (conversationKey == event.conversationKey && isActivityAlive(this)) {
                // isShow true sets the "unhide" label and show icon. This is the same state a
                // positive hide value gives in initView.
                if (event.isShow) {
                    tvHideConversation?.setText(R.string.ms_unhide_conversation)
                    icHideConversation?.setImageResource(R.drawable.ms_ic_show_conversation)
                } else {
                    tvHideConversation?.setText(R.string.ms_hide_conversation)
                    icHideConversation?.setImageResource(R.drawable.ms_ic_hide_conversation)
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Reads currentConversation.hide, so it updates the labels only when that field is already
     * positive. With hide at 0 it does nothing.
     */
    fun setHideConversationSuccess() {
        if (currentConversation.hide > 0) {
            tvHideConversation?.setText(R.string.ms_unhide_conversation)
            icHideConversation?.setImageResource(R.drawable.ms_ic_show_conversation)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: UpdateE2eStateEvent?) {
        if (isActivityAlive(this) && event != null) {
            if (conversationKey == event.conversation.conversationKey && isActivityAlive(this)) {
                // Posting to e2eConfigLiveData lets the observer in onActivityCreated update the
                // switch, as long as the key matches this conversation.
                conversationSettingViewModel.e2eConfigLiveData.postValue(event.enableE2E)
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }



    /**
     * isSetInset is a base-class flag checked here; when it is already set, nothing changes. The
     * back icon's top margin is the status inset plus 10dp; for example, a topInset of 50 with
     * dpToPx returning 30 gives 80. The bottom inset becomes root padding.
     */
    override fun insetsView(rootView: View, topInset: Int, bottomInset: Int) {
        if (!isSetInset) {
            this.icBackToolbar?.layoutParams?.let {
                // The cast assumes the back icon sits in a ConstraintLayout, and throws otherwise.
                val layoutParams = it as ConstraintLayout.LayoutParams
                layoutParams.topMargin = topInset + Utils.dpToPx(10f, requireContext())
                this.icBackToolbar?.layoutParams = it
            }
            rootView.setPadding(0, 0, 0, bottomInset)
        }
    }

    companion object {
        /**
         * Stores the key under "conversation_key", which onCreate reads back. A fragment created
         * without this factory has no key and backs out in onCreate.
         */
        fun newInstance(conversationKey: String): ConversationSettingPersonalFragment {
            val args = Bundle()
            args.putString("conversation_key", conversationKey)
            val fragment = ConversationSettingPersonalFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
