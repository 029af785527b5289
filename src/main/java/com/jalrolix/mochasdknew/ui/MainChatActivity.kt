/*
 * Hosts the chat screens in one activity by swapping fragments in R.id.viewContainer. It reads the
 * launch or new intent and waits for the SDK data to load, then shows the conversation list, a
 * chat, the backup-restore screen or a deeplink target. MainViewModel LiveData events (open
 * conversation, show conversation from a notification, logout) start the fragment transactions,
 * and hidden conversations (hide > 0) go through InputPinFragment or back to the list.
 * isTopChatFragment is shared state that the add/replace helpers and back handling keep in step
 * with ChatFragment.changeFragmentTop. Permissions are chained: notifications on Android 13+, then
 * contacts, with call permissions asked on demand and resumed in onRequestPermissionsResult.
 */
package com.jalrolix.mochasdknew.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.model.FileBackupModel
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.base.BaseFragment
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.factory.MyFragmentFactory
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager
import com.jalrolix.mochasdknew.ui.call.CallActivity
import com.jalrolix.mochasdknew.ui.chat.ChatFragment
import com.jalrolix.mochasdknew.ui.chat.ChatViewModel
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingFragment
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment
import com.jalrolix.mochasdknew.ui.create_group.CreateGroupFragment
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment
import com.jalrolix.mochasdknew.ui.main.MainFragment
import com.jalrolix.mochasdknew.util.DeeplinkHelper
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.TagEmoticonManager
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isAlive
import com.jalrolix.mochasdknew.util.openRestoreMessageScreen
import com.jalrolix.mochasdknew.util.requestPermission
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogOpenSettingRequestPermission
import com.jalrolix.util.Log
import timber.log.Timber

class MainChatActivity : BaseChatActivity(), MochaSDKManager.SDKInitListener {

    /**
     * Built lazily on first use in onCreate, from the Application rather than from the activity.
     */
    val viewModelFactory by lazy {
        SDKViewModelFactory(application)
    }

    /**
     * Assigned in onCreate after super.onCreate; openConversation checks isInitialized because it
     * can be called before that point.
     */
    lateinit var mainViewModel: MainViewModel

    /**
     * Installed on supportFragmentManager before super.onCreate, so fragments restored from saved
     * state are also created through this factory.
     */
    private val fragmentFactory: MyFragmentFactory by lazy {
        MyFragmentFactory()
    }

    /**
     * Holds the action last read by navigateAfterLoadedData; a notification action is rewritten to
     * SHOW_CONVERSATION_ACTION once it has been handled.
     */
    private var action: Int = 0
    private var isIconBackClick = false
    /**
     * Pending call target saved when the call-permission dialog is shown; the 2002 permission
     * result reads it, along with isVideoCallRequest and isCallout, to start the call.
     */
    private var currentJidRequestCall: String? = null
    private var isVideoCallRequest = false
    private var isNewIntent = false
    private var mainFragment: MainFragment? = null
    private var chatFragment: ChatFragment? = null
    /**
     * True when a ChatFragment is the visible top fragment; written by every navigation helper and
     * by onBackPressed, and passed on to ChatFragment.changeFragmentTop.
     */
    private var isTopChatFragment: Boolean = false
    private var hasSaveState: Boolean = false
    private var isCallout = false
    /**
     * Counter that redraws the main list after a deeplink launch. handleIntent sets it to 1 on a
     * first deeplink start. The first onStart raises it to 2, and a later onStart with data loaded
     * shows MainFragment, resets it to 0 and then increments it to 1. If data is not loaded when
     * it is 2, it moves to 3 and this branch stops matching.
     */
    private var countDrawMain = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        //check activity duoc tao ra 1 lan roi moi cho dung yen
        if (!isTaskRoot) {
            // Not task root but started from the launcher with ACTION_MAIN means other activities
            // already sit below this one in the task, so this extra copy closes instead of
            // stacking.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null &&
                intent.action == Intent.ACTION_MAIN
            ) {
                finish()
                return
            }
        }
        // Full-screen flags are set before the insets listener so inset values reflect the
        // edge-to-edge layout.
        setUpFlagFullScreen()
        // Stores the bottom and top system-window insets globally. Only a change in the bottom
        // inset makes the full-screen fragments re-apply padding. The insets are returned
        // unchanged so dispatch continues.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            Logger.d("OnApplyWindowInsets")
            val old = DimensionValue.systemBarHeight
            DimensionValue.systemBarHeight = insets.systemWindowInsetBottom
            DimensionValue.statusBarHeight = insets.systemWindowInsetTop
            if (old != DimensionValue.systemBarHeight) {
                supportFragmentManager.fragments.forEach {
                    if (it is BaseFragmentFullScreen) {
                        it.applyInset()
                    }
                }
            }

            insets
        }
        // Must run before super.onCreate, which restores saved fragments through the manager's
        // factory.
        supportFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        mainViewModel = ViewModelProvider(this, viewModelFactory)[MainViewModel::class.java]
        setContentView(R.layout.ms_activity_main_chat)
        // Notification-driven open: the conversation id, narrowed to Int, is used to cancel its
        // notification. A hidden conversation never opens directly here; the list is shown
        // instead.
        mainViewModel.openEventShowConversationLiveData.observe(this) {
            MessageNotificationManager.getInstance(applicationContext)
                .cancelNotification(it.id.toInt())
            if (it.hide > 0) {
                showMainFragment()
            } else {
                window.setBackgroundDrawableResource(R.color.ms_backgroundWindow)
                // Empty container (cold start from a notification): the chat is added without a
                // back-stack entry or slide.
                if (supportFragmentManager.fragments.size == 0) {
                    showChatFragment(
                        ChatFragment.newInstance(it.conversationKey, conversationName = it.groupName),
                        false,
                        withSlide = false
                    )
                } else {
                    if (supportFragmentManager.fragments != null && supportFragmentManager.fragments.size > 0) {
                        // Turns off exit animations so the pops below do not animate.
                        supportFragmentManager.fragments.forEach { fragment ->
                            if (fragment is BaseFragmentFullScreen) {
                                fragment.useAnimation = false
                            }
                        }
                    }
                    val showingConversation = mainViewModel.showingConversation()
                    // The requested conversation is already the one being shown, so the existing
                    // chat is brought back rather than recreated.
                    if (showingConversation != null && showingConversation.conversationKey == it.conversationKey) {
                        if (!isTopChatFragment) {
                            // Walks entries from the top and pops the current top whenever entry i
                            // is not a chat entry. Example: stack [ChatFragment, Settings] gives
                            // i=1 Settings, which is popped, then i=0 ChatFragment, which is kept.
                            for (i in supportFragmentManager.backStackEntryCount - 1 downTo 0) {
                                if (supportFragmentManager.getBackStackEntryAt(i).name != ChatFragment::class.java.name) {
                                    supportFragmentManager.popBackStackImmediate()
                                }
                            }
                            // An empty stack means the chat was never on the back stack, so it is
                            // shown again from scratch.
                            if (supportFragmentManager.backStackEntryCount == 0) {
                                mainViewModel.showConversation(it)
                                showChatFragment(
                                    ChatFragment.newInstance(it.conversationKey, conversationName = it.groupName),
                                    false,
                                    withSlide = false
                                )
                            } else {
                                // The chat entry survived the pops and is now uncovered, so it is
                                // told it is on top.
                                isTopChatFragment = true
                                val chatFragment =
                                    supportFragmentManager.findFragmentByTag(ChatFragment::class.java.name)
                                chatFragment?.let { chat ->
                                    (chat as ChatFragment).changeFragmentTop(isTopChatFragment)
                                }
                            }
                        }
                    } else {
                        if (it.hide > 0) {
                            addFragment(InputPinFragment.newInstance(0, it.conversationKey))
                        } else {
                            // A different conversation: non-main fragments are cleared and the
                            // chat opens without a slide.
                            showChatFragmentWithoutCheckPin(it, false)
                        }
                    }
                }

            }
        }

        // User-initiated open: a hidden conversation first slides in the PIN screen; otherwise the
        // chat slides in.
        mainViewModel.openConversationLiveData.observe(this) {
            if (it.hide > 0) {
                addFragmentWithSlide(InputPinFragment.newInstance(0, it.conversationKey))
            } else {
                showChatFragmentWithoutCheckPin(it, true)
            }
        }

        mainViewModel.eventLogoutLiveData.observe(this) {
            onLogout()
        }
        // Records whether this is a restore; it is only written here.
        hasSaveState = savedInstanceState != null

        // Registers so loadedData is called when the SDK finishes loading; onDestroy removes the
        // registration.
        MochaSDKManager.getInstance().addInitListener(this)
        handleIntent(savedInstanceState, intent)
    }

    /**
     * Shows a confirm dialog, and the activity finishes only when its positive button is pressed.
     */
    override fun onLogout() {
        DialogConfirm.Builder(1)
            .setTitle(R.string.ms_notify_title)
            .setMessage(R.string.ms_logging_out_message)
            .setButtonPositive(R.string.ms_ok)
            .setPositiveCallback {
                finish()
            }.show(supportFragmentManager)
    }

    override fun onStart() {
        super.onStart()
        Timber.d("on Start")
        // Only active after a deeplink start has set the counter; see countDrawMain for the
        // sequence.
        if (countDrawMain >= 1) {
            if (countDrawMain == 2 && MochaSDKManager.getInstance().isLoadedData) {
                window.setBackgroundDrawableResource(R.color.ms_backgroundWindow)
                gotoFragment(MainFragment.newInstance(), false)
                countDrawMain = 0
            }
            countDrawMain++
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.d("onStop")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A bundle extra only opens a conversation, and only for the two show actions with a
        // non-empty key. An intent without a bundle is run through the full handleIntent path as a
        // new intent.
        intent?.getBundleExtra(BUNDLE_KEY)?.let { bundle ->
            val conversationKey = bundle.getString(CONVERSATION_KEY)
            val action = bundle.getInt(ACTION_KEY, 0)
            val referNames = bundle.getString("ms_key_name")
            if (!conversationKey.isNullOrEmpty() && (action == SHOW_CONVERSATION_ACTION || action == SHOW_CONVERSATION_NOTIFICATION_ACTION)) {
                mainViewModel.showConversation(conversationKey, referNames)
            }
        } ?: run {
            intent?.let {
                // Registered again so a data load that finishes after this intent still reaches
                // loadedData.
                MochaSDKManager.getInstance().addInitListener(this)
                handleIntent(null, it, true)
            }
        }
    }

    private fun handleIntent(savedInstanceState: Bundle?, intent: Intent, isNewIntent: Boolean = false) {
        Timber.d("handle intent")
        // Without a valid user nothing else runs: a toast is shown and the activity closes.
        if (!MochaSDKManager.getInstance().isValidUser()) {
            ToastUtils.showToast(this, R.string.ms_must_login_to_use_function)
            finish()
            return
        }
        val scheme = intent.scheme
        // A deeplink is handed to DeeplinkHelper and returns early, skipping data navigation and
        // permission requests. The draw counter is raised only on the first launch, not on
        // onNewIntent.
        if (!scheme.isNullOrEmpty()) {
            DeeplinkHelper.handleDeeplink(intent.action, intent.data, this)
            if (!isNewIntent)
                countDrawMain++
            return
        }
        // On a fresh start with data already loaded, navigation happens now; otherwise it waits
        // for the loadedData callback. After a restore, the fragment manager rebuilds the screens
        // and no navigation is done.
        if (savedInstanceState == null) {
            Timber.d("savedInstanceState = null")
            if (MochaSDKManager.getInstance().isLoadedData) {
                loadedData()
            }
        } else {
            Timber.d("savedInstanceState != null")
        }
        // On Android 13+ the notification permission is asked first under code 1001, and its
        // result continues with the contact check; if it is already granted, contacts are checked
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissions = mutableListOf<String>()
            if (declinedPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                requestPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                    1001
                )
            } else {
                checkAndRequestContactPermission()
            }
        } else {
            checkAndRequestContactPermission()
        }
    }

    /**
     * Can be reached from the SDK listener, so work is posted to the UI thread and skipped if the
     * activity is finishing.
     */
    override fun loadedData() {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            navigateAfterLoadedData()
        }
    }

    private fun navigateAfterLoadedData() {
        Timber.d("navigateAfterLoadedData")
        // The action comes from the bundle when present, otherwise from a top-level extra; a
        // missing value defaults to 0, NORMAL_ACTION.
        val bundle = intent.getBundleExtra(BUNDLE_KEY)
        if (bundle != null) {
            action = bundle.getInt(ACTION_KEY)
        } else {
            action = intent.getIntExtra(ACTION_KEY, 0)
        }
        when (action) {
            NORMAL_ACTION -> {
                window.setBackgroundDrawableResource(R.color.ms_backgroundWindow)
                // The normal start may show the restore screen and finish this activity instead of
                // showing the list.
                showMainOrRestoreMessage()
            }
            SHOW_CONVERSATION_ACTION -> {
                // This action reads the key and names from top-level extras, whereas the
                // notification action below reads them from the bundle.
                val conversationKey = intent.getStringExtra(CONVERSATION_KEY)
                val referNames = intent.getStringExtra("ms_key_name")
                if (!conversationKey.isNullOrEmpty()) {
                    mainViewModel.showConversation(conversationKey, referNames)
                }
                window.setBackgroundDrawableResource(R.color.ms_backgroundWindow)
            }
            SHOW_CONVERSATION_NOTIFICATION_ACTION -> {
                // Normalised so later code sees a plain show action.
                action = SHOW_CONVERSATION_ACTION
                intent.getBundleExtra(BUNDLE_KEY)?.let {
                    val conversationKey = it.getString(CONVERSATION_KEY)
                    val referNames = it.getString("ms_key_name")
                    if (!conversationKey.isNullOrEmpty()) {
                        mainViewModel.showConversation(conversationKey, referNames)
                    }
                }
                // Removes the bundle so a later call reads the top-level action extra and does not
                // reopen the notification's conversation.
                intent.removeExtra(BUNDLE_KEY)
            }
            OPEN_LINK_ACTION -> {
                // The window background is set only in DeeplinkHelper's callback, not here.
                intent.getStringExtra("data")?.let {
                    DeeplinkHelper.openQrInvite(this, it) {
                        window.setBackgroundDrawableResource(R.color.ms_backgroundWindow)
                    }
                }
            }
        }
    }

    /**
     * Keeps a reference to the chat so gotoFragment and notifyChatFragmentToTop can tell it when
     * it is covered or uncovered.
     */
    fun showChatFragment(chatFragment: ChatFragment, addToBackStack: Boolean = true, withSlide: Boolean = true) {
        isTopChatFragment = true
        this.chatFragment = chatFragment
        if (withSlide) {
            addFragmentWithSlide(chatFragment, addToBackStack)
        } else {
            addFragment(chatFragment, addToBackStack)
        }
    }

    /**
     * replace removes the fragments currently in the container, so any chat is told it is no
     * longer on top. The tag and back-stack name are the class name, which findFragmentByTag and
     * the back-stack checks elsewhere rely on. commit is asynchronous.
     */
    fun gotoFragment(fragment: Fragment, addToBackStack: Boolean = true, addAnimation: Boolean = false) {
        if (fragment is MainFragment) {
            mainFragment = fragment
        }
        isTopChatFragment = false
        chatFragment?.changeFragmentTop(isTopChatFragment)
        Timber.d("goto fragment ${fragment.javaClass.name}")
        val transaction = supportFragmentManager.beginTransaction()
        if (addAnimation) {
            transaction.setCustomAnimations(
                R.anim.ms_fade_in, R.anim.ms_fade_out, R.anim.ms_fade_in, R.anim.ms_fade_out
            )
        }
        transaction.replace(R.id.viewContainer, fragment, fragment.javaClass.name)
        if (addToBackStack) {
            transaction.addToBackStack(fragment.javaClass.name)
        } else {
            transaction.disallowAddToBackStack()
        }
        transaction.commit()
    }

    /**
     * Adds over the current content without removing it; the top flag becomes true only when the
     * new fragment is a chat. The existing chat, found by its class-name tag, is told the new
     * state.
     */
    fun addFragment(fragment: Fragment, addToBackStack: Boolean = true, addAnimation: Boolean = false) {
        if (fragment is MainFragment) {
            mainFragment = fragment
        }
        isTopChatFragment = fragment is ChatFragment
        val chatFragment = supportFragmentManager.findFragmentByTag(ChatFragment::class.java.name)
        chatFragment?.let {
            (it as ChatFragment).changeFragmentTop(isTopChatFragment)
        }
        Timber.d("addFragment fragment ${fragment.javaClass.name}")
        val transaction = supportFragmentManager.beginTransaction()
        if (addAnimation) {
            transaction.setCustomAnimations(
                R.anim.ms_fade_in, R.anim.ms_fade_out, R.anim.ms_fade_in, R.anim.ms_fade_out
            )
        }
        transaction.add(R.id.viewContainer, fragment, fragment.javaClass.name)
        if (addToBackStack) {
            transaction.addToBackStack(fragment.javaClass.name)
        } else {
            transaction.disallowAddToBackStack()
        }

        transaction.commit()
    }

    /**
     * Slide variant of addFragment with enter, exit, pop-enter and pop-exit animations.
     * nameBackStack overrides the class-name entry name so a caller can pop to a custom name.
     */
    fun addFragmentWithSlide(fragment: Fragment, addToBackStack: Boolean = true, nameBackStack: String? = null) {
        if (fragment is MainFragment) {
            mainFragment = fragment
        }
        isTopChatFragment = fragment is ChatFragment
        Timber.d("addFragment fragment ${fragment.javaClass.name}")
        val chatFragment = supportFragmentManager.findFragmentByTag(ChatFragment::class.java.name)
        chatFragment?.let {
            (it as ChatFragment).changeFragmentTop(isTopChatFragment)
        }
        val transaction = supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.ms_add_slide_in,
                R.anim.ms_decelerate_slide_out_left,
                R.anim.ms_decelerate_slide_in_left,
                R.anim.ms_add_slide_out
            )
            .add(R.id.viewContainer, fragment, fragment.javaClass.name)
        if (addToBackStack) {
            transaction.addToBackStack(nameBackStack ?: fragment.javaClass.name)
        } else {
            transaction.disallowAddToBackStack()
        }
        transaction.commit()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The notification result is not inspected; the contact check follows whatever the
            // answer.
            1001 -> {
                checkAndRequestContactPermission()
            }
            1012 -> {
                // Contacts are initialised if either READ_CONTACTS or WRITE_CONTACTS was granted;
                // break stops a second initialisation.
                for (i in permissions.indices) {
                    if ((permissions[i] == Manifest.permission.READ_CONTACTS || permissions[i] == Manifest.permission.WRITE_CONTACTS)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED
                    ) {
                        mainViewModel.initContact()
                        break
                    }
                }
                // If a contact permission is still declined and checkPermissionStatus returns 3
                // for it, a dialog offers to open the app settings.
                if ((declinedPermission(this, Manifest.permission.READ_CONTACTS) && checkPermissionStatus(
                        this,
                        Manifest.permission.READ_CONTACTS
                    ) == 3
                            ) || (declinedPermission(this, Manifest.permission.WRITE_CONTACTS) && checkPermissionStatus(
                        this,
                        Manifest.permission.WRITE_CONTACTS
                    ) == 3
                            )
                ) {
                    showDialogOpenSettingRequestPermission(
                        this,
                        getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_contact)
                        )
                    )
                }
            }
            2002 -> {
                // Only the first result decides: with RECORD_AUDIO granted and CAMERA denied, the
                // pending call still starts.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    currentJidRequestCall?.let {
                        CallActivity.startCallActivity(this, it, isVideoCallRequest, 0, isCallout)
                    }
                }
            }
        }
    }

    /**
     * Returns the first fragment in the manager's list, meaning the earliest added, or null when
     * the list is empty.
     */
    private fun getTopFragment(): Fragment? {
        val fl = supportFragmentManager.fragments
        if (fl.size > 0)
            return fl[0]
        return null
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.fragments != null && fm.fragments.size > 0) {
            // The last fragment in the list is the most recently added.
            val topFragment = fm.fragments[fm.fragments.size - 1]

            // A full-screen fragment can consume the back press itself.
            if (topFragment is BaseFragmentFullScreen && topFragment.onBackPress()) {
                return
            }

            // Glide can add its headless SupportRequestManagerFragment last, so the fragment
            // beneath it is given the back press instead.
            if (fm.fragments.size > 1 && topFragment is SupportRequestManagerFragment && fm.fragments[fm.fragments.size - 2] is BaseFragmentFullScreen) {
                if ((fm.fragments[fm.fragments.size - 2] as BaseFragmentFullScreen).onBackPress()) {
                    return
                }
            }

            // A chat with nothing under it is replaced by the main list instead of letting super
            // close the activity.
            if (topFragment is ChatFragment) {
                if (fm.fragments.size == 1 || fm.backStackEntryCount == 0) {
                    gotoFragment(MainFragment.newInstance(), false)
                    return
                }
            } else if (fm.fragments.size > 1 && topFragment is SupportRequestManagerFragment
                && fm.fragments[fm.fragments.size - 2] !is MainFragment && fm.backStackEntryCount == 0
            ) {
                window.setBackgroundDrawableResource(R.color.ms_backgroundWindow)
                gotoFragment(MainFragment.newInstance(), false)
                return
            }
        }
        // After the coming pop, the entry below the top becomes the top. Example: entries
        // [ChatFragment, Settings] with count 2 read entry 0, so the flag becomes true.
        isTopChatFragment = if (fm.backStackEntryCount >= 2) {
            fm.getBackStackEntryAt(fm.backStackEntryCount - 2).name == ChatFragment::class.java.name
        } else {
            false
        }

        val chatFragment = supportFragmentManager.findFragmentByTag(ChatFragment::class.java.name)
        chatFragment?.let {
            (it as ChatFragment).changeFragmentTop(isTopChatFragment)
        }

        // The chat revealed at list index 1 reloads its conversation before the pop shows it.
        if (isTopChatFragment && supportFragmentManager.fragments[1] is ChatFragment) {
            (supportFragmentManager.fragments[1] as ChatFragment).chatViewModel.showConversation()
        }
        super.onBackPressed()
    }

    fun notifyChatFragmentToTop(isTopChatFragment: Boolean) {
        this.isTopChatFragment = isTopChatFragment
        chatFragment?.changeFragmentTop(isTopChatFragment)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is routed through the custom back logic and consumed.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true // Return true to consume the event
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the SDK callback and listener so the manager stops calling into a destroyed
        // activity; the emoticon cache is emptied as well.
        MochaSDKManager.getInstance().initDataCallback = null
        MochaSDKManager.getInstance().removeInitListener(this)
        TagEmoticonManager.getInstance(this).mEmoticonCache.evictAll()
        Timber.d("onDestroy")
    }

    fun showMainFragment(useAnimation: Boolean = false) {
        val fm = supportFragmentManager
        if (!useAnimation) { // ko animation mac dinh => fragment dau tien k animation
            if (fm.fragments != null && fm.fragments.size > 0) {
                fm.fragments.forEach { fragment ->
                    if (fragment is BaseFragmentFullScreen) {
                        fragment.useAnimation = false
                    }
                }
            }
        }
        // The count is read once and each pop runs immediately, so every entry present at the
        // start is removed.
        for (i in 0 until fm.backStackEntryCount) {
            fm.popBackStackImmediate()
        }
        // The list is recreated only when the first remaining fragment is not already a
        // MainFragment.
        if (fm.fragments == null || fm.fragments.isEmpty() || fm.fragments[0] !is MainFragment) {
            gotoFragment(MainFragment.newInstance(), false)
        }
    }

    /**
     * Forwards to every MainFragment in the manager; does nothing when none is present.
     */
    fun showMenuConversation(selectHeaderAll: Boolean = true) {
        supportFragmentManager.fragments.forEach {
            if (it is MainFragment) {
                it.showMenuLongTouch(true, selectHeaderAll)
            }
        }
    }

    fun changePinMenu(isShow: Boolean = true) {
        supportFragmentManager.fragments.forEach {
            if (it is MainFragment) {
                it.changePinMenu(isShow)
            }
        }
    }

    /**
     * Only logs; results are handled by fragments through super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(MainChatActivity::class.java.canonicalName, "onActivityResult resultCode: $resultCode, requestCode: $requestCode")
    }

    /**
     * The screen change arrives later through the view model's LiveData observers in onCreate.
     */
    fun startConversation(jidNumber: String) {
        mainViewModel.showConversation(jidNumber)
    }

    /**
     * Returns the page of the first MainFragment found, or -1 when there is none.
     */
    fun currentSelectMainPage(): Int {
        val fm = supportFragmentManager
        if (fm.fragments != null && fm.fragments.size > 0) {
            fm.fragments.forEach { frg ->
                if (frg is MainFragment) {
                    return frg.currentPage()
                }
            }
        }
        return -1
    }

    /**
     * Each list or settings fragment present marks the conversation as hidden; the confirmation
     * dialog appears only on request.
     */
    fun setPinSuccess(isShowDialog: Boolean = false) {
        supportFragmentManager.fragments.forEach {
            if (it is MainFragment) {
                it.hideConversationSuccess()
            } else if (it is ConversationSettingFragment) {
                it.setHideConversationSuccess()
            } else if (it is ConversationSettingPersonalFragment) {
                it.setHideConversationSuccess()
            }
        }
        if (isShowDialog) {
            DialogConfirm.Builder().setType(1).setMessage(R.string.ms_setup_pin_success)
                .setTitle(R.string.ms_setup_successful).setButtonPositive(R.string.ms_understood).show(supportFragmentManager)
        }
    }

    /**
     * Closes the long-press menu on every MainFragment present.
     */
    fun hideMenuMain() {
        supportFragmentManager.fragments.forEach {
            if (it is MainFragment) {
                it.showMenuLongTouch(false)
            }
        }
    }

    fun showChatFragmentWithoutCheckPin(
        conversation: Conversation,
        withSlide: Boolean = true,
    ) {
        val fm = supportFragmentManager
        if (fm.fragments.size > 0) {
            // Queues one back-stack pop per non-main BaseFragment found from top to bottom, with
            // animations off. These pops are asynchronous but run before the chat transaction
            // committed below.
            for (i in fm.fragments.size - 1 downTo 0) {
                val fragment = fm.fragments[i]
                if (fragment is BaseFragment && fragment !is MainFragment) {
                    fragment.useAnimation = false
                    fm.popBackStack()
                }
            }
        }
        mainViewModel.showConversation(conversation)
        showChatFragment(ChatFragment.newInstance(conversation.conversationKey), withSlide = withSlide)
    }

    /**
     * Returns the view model of the first ChatFragment in the list, or null if no chat is present.
     */
    fun getChatViewModel(): ChatViewModel? {
        supportFragmentManager.fragments.forEach {
            if (it is ChatFragment) {
                return it.chatViewModel
            }
        }
        return null
    }

    /**
     * Collects the missing permissions: the microphone always, the camera only when isCallout is
     * false. If all are granted, the call starts at once.
     */
    fun startCall(jidNumber: String, isVideoCallRequest: Boolean, isCallout: Boolean = false) {
        val permissions = mutableListOf<String>()
        var isOpenDeviceSetting = false
        if (declinedPermission(this, Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
            isOpenDeviceSetting = checkPermissionStatus(this, Manifest.permission.RECORD_AUDIO) == 2
        }
        if (!isCallout && declinedPermission(this, Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA)
            if (checkPermissionStatus(this, Manifest.permission.CAMERA) == 2) {
                isOpenDeviceSetting = true
            }
        }
        if (permissions.isEmpty()) {
            CallActivity.startCallActivity(this, jidNumber, isVideoCallRequest, 0, isCallout)
        } else {
            // If checkPermissionStatus returns 2 for any missing permission, the user is sent to
            // settings; otherwise the request is saved and a rationale dialog asks under code
            // 2002.
            if (isOpenDeviceSetting) {
                showDialogOpenSettingRequestPermission(
                    this,
                    getString(R.string.ms_open_setting_permission, getString(if (isCallout) R.string.ms_permission_microphone else R.string.ms_permission_camera_and_microphone))
                )
            } else {
                currentJidRequestCall = jidNumber
                this.isVideoCallRequest = isVideoCallRequest
                this.isCallout = isCallout
                DialogConfirm.Builder().setTitle(
                    if (isCallout) R.string.ms_require_micro_for_call_title else R.string.ms_require_camera_micro_for_call_title
                ).setMessage(
                    if (isCallout) R.string.ms_require_micro_for_call_message else R.string.ms_require_camera_micro_for_call_message
                ).setButtonPositive(R.string.ms_allow).setPositiveCallback {
                    requestPermissions(this, permissions, 2002)
                }.setNegativeCallback {
                    ToastUtils.showToast(this, R.string.ms_cannot_action_call)
                }.show(supportFragmentManager)
            }
        }
    }

    fun updateSearchStateIcon(allowSearch: Boolean) {
        // mainFragment is null until a MainFragment passes through one of the navigation helpers,
        // in which case this does nothing.
        mainFragment?.showStateIconSearch(allowSearch)
    }

    fun mainICBackClick() {
        //neu chi con 1 activity thi mo lai man hinh launcher cua app
        if (AppLifeCycleManager.getInstance().countActivity() == 1) {
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(launchIntent)
            finish()
        } else {
            onBackPressed()
        }
    }

    private fun showMainOrRestoreMessage() {
        // The flag true means the restore phase is done and the list is shown. Otherwise the
        // stored backup JSON decides: empty or null data shows the list, and parsed data opens the
        // restore screen and closes this activity.
        var isShowRestoreMessageScreen = EncryptSharePreferenceUtil.getInstance(this)
            .getBoolean("ms_backup_passed_restore_phase")
        val type = FileBackupModel::class.java
        if (isShowRestoreMessageScreen) {
            gotoFragment(MainFragment.newInstance(), false)
        } else {
            val dataJson = EncryptSharePreferenceUtil.getInstance(this)
                .getString("ms_backup_data")
            val fileBackupData: FileBackupModel? =
                if (dataJson.isNullOrEmpty()) null else GsonProvider.gsonInstance.fromJson(
                    dataJson,
                    type
                )
            if (fileBackupData == null) {
                gotoFragment(MainFragment.newInstance(), false)
            } else {
                openRestoreMessageScreen(fileBackupData)
                finish()
            }
        }
    }

    /**
     * Stays true once any helper has stored a MainFragment, since the reference is never cleared
     * here.
     */
    fun isExistMainFragment(): Boolean {
        return mainFragment != null
    }

    fun cropImageAvatarSuccess(filePath: String) {
        val fm: FragmentManager = supportFragmentManager
        if (fm.fragments.size > 0) {
            // Searches from the top down and delivers the cropped path only to the first
            // CreateGroupFragment or ConversationSettingFragment found.
            for (i in fm.fragments.size - 1 downTo 0) {
                val fragment: Fragment = fm.fragments[i]
                if (fragment is CreateGroupFragment) {
                    fragment.cropSuccess(filePath)
                    break
                } else if (fragment is ConversationSettingFragment) {
                    fragment.cropSuccess(filePath)
                    break
                }
            }
        }
    }

    fun openConversation(conversation: Conversation) {
        // Ignored when the activity is no longer alive or onCreate has not yet created the view
        // model.
        if (isAlive(this) && this::mainViewModel.isInitialized) {
            mainViewModel.openConversation(conversation)
        }
    }

    fun checkAndRequestContactPermission() {
        // Only when the SDK is configured to use contacts; only declined permissions are asked
        // for, under code 1012, and nothing is requested when both are already granted.
        if (MochaSDKManager.getInstance().isUseContact) {
            val permissions = mutableListOf<String>()
            if (declinedPermission(this, Manifest.permission.READ_CONTACTS)) {
                permissions.add(Manifest.permission.READ_CONTACTS)
            }
            if (declinedPermission(this, Manifest.permission.WRITE_CONTACTS)) {
                permissions.add(Manifest.permission.WRITE_CONTACTS)
            }
            if (permissions.isNotEmpty()) {
                requestPermissions(
                    this,
                    permissions,
                    1012
                )
            }
        }
    }

    companion object {
        const val BUNDLE_KEY = "bundle_key"
        const val ACTION_KEY = "action_key"
        const val CONVERSATION_KEY = "conversation_key"

        /**
         * Values read from ACTION_KEY and matched in navigateAfterLoadedData and onNewIntent.
         */
        const val NORMAL_ACTION = 0
        const val SHOW_CONVERSATION_ACTION = 1
        const val SHOW_CONVERSATION_NOTIFICATION_ACTION = 2
        const val OPEN_LINK_ACTION = 3

        const val LOGIN_BY_CODE: String = "login by code"
    }

}
