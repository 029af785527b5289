/*
 * Acts as the process-wide entry point of a chat and call SDK. It holds the application context
 * and the settings the host app writes into its public fields, loads the stored account, starts
 * the XMPP session and wakes the message, notification, config and contact handlers, which are
 * singletons built from that context. A normal start is checkAndInit: it sets the context and
 * language, then on a background thread loads the account and, if it is valid, runs
 * onlyInitConfig, initData and connectByToken; checkToken and checkAuthToken run the same chain
 * after a server check. Most methods need the context to be set first, because checkRequireContext
 * throws a NullPointerException otherwise. Init progress and call events go out to registered
 * listeners, and logout, clearData and clearDataWhenNewUser undo the stored state.
 */
package com.jalrolix.mochasdknew.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.bigzun.utilcode.util.LanguageUtils
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.core.handler.BackupMessageHandler
import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactChangeListener
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.LogCallModel
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.ReengAccount
import com.jalrolix.mochasdknew.BuildConfig
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.listener.ViettelAuthListener
import com.jalrolix.mochasdknew.listener.ViettelCallListener
import com.jalrolix.mochasdknew.listener.ViettelChatListener
import com.jalrolix.mochasdknew.listener.ViettelGetCallHistoryListener
import com.jalrolix.mochasdknew.model.RecentUser
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.notificaiton.MessageNotificationManager
import com.jalrolix.mochasdknew.notificaiton.SDKNotificationManager
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.call.CallActivity
import com.jalrolix.mochasdknew.ui.webview.WebViewActivity
import com.jalrolix.mochasdknew.usecase.AuthUseCaseImp
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.isNotAlive
import com.jalrolix.util.Log
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.Presence
import timber.log.Timber

/**
 * Singleton that joins the SDK pieces together; it also listens for contact changes and config
 * events so it can forward them.
 */
class MochaSDKManager : ContactChangeListener, ConfigHandler.ConfigListener {

    companion object {
        /**
         * Double-checked locking: the volatile field makes a finished instance visible to all
         * threads, and the second null check inside the lock stops two racing first calls from
         * each building one. The lint check is silenced because the instance holds a Context,
         * which checkAndInit and init set to the Application.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: MochaSDKManager? = null
        fun getInstance(): MochaSDKManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: MochaSDKManager().also { INSTANCE = it }
            }

        /** The same instance, for the callers that read it as a property. */
        @get:JvmName("instance")
        val instance: MochaSDKManager get() = getInstance()
    }

    /**
     * Must be set before nearly any other call, because checkRequireContext throws without it. The
     * lazy handlers below read it with !! on first use and then keep the handler built from that
     * context.
     */
    var context: Context? = null
    /**
     * Set only by baseInit, once a stored account has been found and the connection has started.
     */
    private var isBaseInit = false
    /**
     * Invoked once contacts are loaded in initData, or after baseInit in shortInitData and
     * initForCallDirect; it may run on a background thread.
     */
    var initDataCallback: (() -> Unit)? = null
    var chatListener: ViettelChatListener? = null
    var sdkCallback: SDKCallback? = null
    var recentUserCallback: RecentUserCallback? = null
    /**
     * Read by checkAndInit, which plants a Timber debug tree when it is true, so it must be set
     * before that call.
     */
    var enableLog = false
    /**
     * When true, numbers are checked with CoreUtils.isValidPhoneNumber before chats or calls open,
     * contacts become a change listener, and clearData keeps this value after wiping the
     * preferences.
     */
    var isUseContact = false
    /**
     * When true, setLanguageCodeInApp applies a new in-app language right away instead of only
     * storing it.
     */
    var autoReloadLocale = false

    var fileAuthor: String = ""
    var applicationName: String = ""
    /**
     * -1 means not set; getIconNotification and getIconApplication then fall back to their default
     * icon.
     */
    var icNotification = -1
    var icApplication = -1
    /**
     * Compared with the "host" key of a push payload in consumeFCMNotification; only payloads with
     * a matching value are taken.
     */
    var host = "fbfizcuums"
    /**
     * Passed to PhoneNumberHelper as the region code each time initData runs, so it must be set
     * before that.
     */
    var countryCode = "VN"
    /**
     * If still empty when checkAndInit runs, it is filled from the ms_scheme_app string resource.
     */
    var schemeApp = ""

    /**
     * Picks the folder for pathFolderApp in checkAndInit: true uses internal filesDir, false uses
     * the external files dir. Either falls back to "" when the path is null.
     */
    var isSecureFile = false
    var pathFolderApp = ""
        private set

    var messageClick: Message? = null

    /**
     * True once the account has been loaded from storage or set by initUser or onlyInitConfig;
     * consumeFCMNotification waits on it before it reads the account.
     */
    var isLoadedAccount = false
        private set

    /**
     * Together with isLoadingData, stops initData from running twice unless it is forced;
     * clearData and clearDataWhenNewUser set it back to false.
     */
    var isLoadedData = false
        private set

    private var isLoadingData = false

    /**
     * The last list sent to recentUserCallback, kept so calculateListRecent can tell whether
     * anything changed; null after the conversation list was found empty.
     */
    private var listRecentUser: List<RecentUser>? = null

    /**
     * Lazy and built from context!!, so the first access throws if the context is still null.
     */
    internal val reengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context!!)
    }

    private val contactHandler by lazy {
        ContactHandler.getInstance(context!!)
    }
    val xmppManager by lazy { XMPPManager.getInstance(context!!) }
    var enableCallInChat = true
    private fun checkRequireContext() =
        Objects.requireNonNull(context, "Need set context first")

    /**
     * Builds the recent-user list from the conversation list and calls recentUserCallback only
     * when it differs from the list sent last time. Each entry is compared with the old one at the
     * same index, so a change in order also counts as a change.
     */
    fun calculateListRecent(conversationHandler: ConversationHandler) {
        Timber.e("calculateListRecent")
        val listConversation = conversationHandler.listConversation
        if (listConversation.isNotEmpty()) {
            val list = ArrayList<RecentUser>()
            var isChanged = false
            var i = 0
            // The size check runs before each add, so a list holding 10 users still takes one more
            // and stops at 11. Conversations of other types are skipped but still move i forward.
            while (list.size <= 10 && i < listConversation.size) {
                val conversation = listConversation[i]
                i++
                // Only single chats (0) and groups (2) are shown as recent users
                if (conversation.type == 0 || conversation.type == 2) {
                    // For a single chat whose key is missing from the in-memory contacts, there is
                    // no avatar and the conversation key is shown as the name.
                    val number = contactHandler.findPhoneNumberInMem(conversation.conversationKey)
                    // A single chat takes its avatar from the contact's last avatar change and JID
                    // number; with no known contact the avatar is null. A group uses its stored
                    // avatar and group name.
                    val avatarUrl: String?
                    val showName: String?
                    if (conversation.type == 0) {
                        avatarUrl = number?.let {
                            Utils.getAvatarUrl(
                                it.lastChangeAvatar,
                                it.jidNumber!!,
                                context!!
                            )
                        }
                        showName = number?.showName ?: conversation.conversationKey
                    } else {
                        avatarUrl = conversation.avatar
                        showName = conversation.groupName
                    }
                    val user = RecentUser(
                        showName,
                        conversation.conversationKey,
                        avatarUrl,
                        conversation.messageUnread
                    )
                    list.add(user)
                    // An entry equal in number, unread count, avatar and name to the old entry at
                    // that index does not set isChanged. For example, old A with 0 unread against
                    // new A with 1 unread counts as a change.
                    val oldList = listRecentUser
                    if (oldList != null && oldList.size >= list.size) {
                        val oldUser = oldList[list.size - 1]
                        if (oldUser.jidNumber == user.jidNumber
                            && oldUser.unreadMessage == user.unreadMessage
                            && oldUser.avatarUrl == user.avatarUrl
                            && oldUser.name == user.name
                        ) {
                            continue
                        }
                    }
                    isChanged = true
                }
            }
            // A different length counts as a change even when every entry compared so far matched.
            // For example, an old list of 5 and a new list holding its first 4 entries.
            listRecentUser?.let { if (it.size != list.size) isChanged = true }
            listRecentUser = list
            if (isChanged) {
                recentUserCallback?.recentUser(list)
            }
        } else {
            // With no conversations the callback always gets null, even if it already had null
            // last time.
            listRecentUser = null
            recentUserCallback?.recentUser(null)
        }
    }

    /**
     * Reads the has_account flag from encrypted preferences. checkRequireContext throws first when
     * the context is null, so false only means the flag is unset.
     */
    fun isValidUser(): Boolean {
        checkRequireContext()
        val ctx = context
        return ctx != null && EncryptSharePreferenceUtil.getInstance(ctx).getBoolean("has_account")
    }

    /**
     * Opens a conversation in MainChatActivity. With isUseContact, the key that is passed on is
     * the normalized number returned by CoreUtils.isValidPhoneNumber; otherwise it is the raw
     * string. An empty or invalid number shows an error toast and opens nothing.
     */
    fun chat(phoneNumber: String?, activity: Activity? = null) {
        checkRequireContext()
        if (phoneNumber.isNullOrEmpty()) {
            ToastUtils.showToastError(context!!, context!!.getString(R.string.ms_phone_invalid))
            return
        }
        var conversationKey: String? = phoneNumber
        if (isUseContact) {
            conversationKey = CoreUtils.isValidPhoneNumber(phoneNumber)
            if (conversationKey == null) {
                ToastUtils.showToastError(context!!, context!!.getString(R.string.ms_phone_invalid))
                return
            }
        }
        // The given activity is used when there is one; otherwise the stored context starts the
        // activity.
        val ctx: Context = activity ?: context!!
        val intent = Intent(ctx, MainChatActivity::class.java)
        intent.putExtra("action_key", 1)
        intent.putExtra("conversation_key", conversationKey)
        if (activity != null) {
            activity.startActivity(intent)
            return
        }
        // Starting from a non-activity context needs a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context!!.startActivity(intent)
    }

    /**
     * Starts an outgoing call from the host app. Unlike chat, the number is only checked and the
     * raw userId is what reaches CallActivity, with an empty user name.
     */
    fun call(userId: String?, isVideoCall: Boolean = false, activity: Activity) {
        if (activity.isNotAlive()) return
        Log.e(
            MochaSDKManager::class.java.canonicalName,
            "openCall userId: $userId, isVideoCall: $isVideoCall, fromApp: true"
        )
        if (userId.isNullOrEmpty()) {
            ToastUtils.showToastError(activity, R.string.ms_phone_invalid)
            return
        }
        if (isUseContact && CoreUtils.isValidPhoneNumber(userId) == null) {
            ToastUtils.showToastError(activity, R.string.ms_phone_invalid)
            return
        }
        CallActivity.startCallFromApp(activity, userId, "", isVideoCall, 1)
    }

    /**
     * Opens the chat home screen with no extras; does nothing if the activity is null or
     * finishing.
     */
    fun start(activity: Activity?) {
        if (activity.isNotAlive()) return
        Log.e(MochaSDKManager::class.java.canonicalName, "openHomeInboxChat")
        activity!!.startActivity(Intent(activity, MainChatActivity::class.java))
    }

    /**
     * Opens WebViewActivity with the URL under the ms_key_url extra; does nothing for a dead
     * activity or an empty URL.
     */
    fun openWebView(activity: Activity?, url: String?) {
        if (!activity.isNotAlive() && !url.isNullOrEmpty()) {
            Log.e(MochaSDKManager::class.java.canonicalName, "openHomeInboxChat")
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("ms_key_url", url)
            activity!!.startActivity(intent)
        }
    }

    /**
     * Synchronized so that the check of isLoadedData and isLoadingData and the setting of
     * isLoadingData happen under one lock; the real work runs in a coroutine. force skips that
     * guard but not the null-context check.
     */
    @Synchronized
    fun initData(force: Boolean = false) {
        checkRequireContext()
        if (context == null || (!force && (isLoadedData || isLoadingData))) return
        // A missing contacts permission is only logged; contact loading is still tried below, and
        // any exception from it is caught and printed.
        if (isUseContact && ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_DENIED
        ) {
            Timber.e("Not allow contact permission")
        }
        isLoadingData = true
        PhoneNumberHelper.getInstant().setRegionCode(countryCode)
        val ctx = context!!
        // Order inside the coroutine: contacts first, then initDataCallback, then conversations
        // and emojis as two parallel child jobs. The flags and loadedData listeners follow without
        // waiting for those child jobs.
        InstanceSDK.getSDKCoroutineScope().launch {
            try {
                contactHandler.initContact()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            initDataCallback?.let {
                Log.d(this::class.java.canonicalName, "Init data completed")
                it.invoke()
            }
            launch(appExecutors.dispatcher) {
                initConversationHandler(ctx, this@MochaSDKManager)
            }
            launch(appExecutors.dispatcher) {
                loadEmojis(ctx)
            }
            isLoadingData = false
            isLoadedData = true
            // The listener list is copied under the lock, so a listener that adds or removes
            // listeners during the callback does not change the list being iterated.
            synchronized(this@MochaSDKManager) { sdkInitListeners.toList() }.forEach {
                it.loadedData()
            }
        }
    }

    /**
     * Lighter start path that does not load conversations: baseInit on Default, then an XMPP
     * connect on the shared dispatcher alongside the callback and contact loading. It stops
     * quietly when baseInit finds no account. If data is already loaded it only invokes the
     * callback. The context parameter shadows the field, but checkRequireContext still checks the
     * field.
     */
    @Synchronized
    fun shortInitData(context: Context) {
        checkRequireContext()
        if (!isLoadedData) {
            InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Default) {
                val next = baseInit(context)
                if (!next) return@launch
                launch(AppExecutors.getInstance().dispatcher) {
                    connectXmppByToken()
                }
                initDataCallback?.let {
                    Timber.d("init data completed")
                    it.invoke()
                }
                contactHandler.initContact()
            }
        } else {
            initDataCallback?.let {
                Timber.d("data init before")
                it.invoke()
            }
        }
    }

    /**
     * Like shortInitData, but it waits for connectByToken before the callback, loads no contacts,
     * and takes the context from the field with !!.
     */
    fun initForCallDirect() {
        if (!isLoadedData) {
            InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
                val next = baseInit(context!!)
                if (!next) return@launch
                XMPPManager.getInstance(context!!).connectByToken()
                initDataCallback?.let {
                    Timber.d("init data completed")
                    it.invoke()
                }
            }
        } else {
            initDataCallback?.let {
                Timber.d("data init before")
                it.invoke()
            }
        }
    }

    /**
     * Returns false without side effects beyond loading the account when the has_account flag is
     * unset. Otherwise it creates the message handler and notification singletons, joins contact
     * changes when isUseContact is set, and connects by token.
     */
    private suspend fun baseInit(context: Context): Boolean {
        ReengAccountHandler.getInstance(context).loadAccount()
        if (!isValidUser()) {
            return false
        }
        MessageHandlerImp.getInstance(context)
        MessageNotificationManager.getInstance(context)
        CallNotificationManager.getInstance(context)
        if (isUseContact) {
            ContactHandler.getInstance(context).addContactChangeListener(this)
        }
        XMPPManager.getInstance(context).connectByToken()
        isBaseInit = true
        return true
    }

    /**
     * Only XMPPException is caught and logged; other exceptions reach the caller.
     */
    private suspend fun checkAndReconnect() {
        try {
            xmppManager.checkAndReconnect()
        } catch (e: XMPPException) {
            Log.e(this::class.java.canonicalName, "checkAndReconnect", e)
        }
    }

    /**
     * Full wipe of the signed-in state: the XMPP session is disconnected before release, then
     * preferences, the database, handlers, URL config and files are cleared.
     */
    suspend fun clearData(context: Context) {
        checkRequireContext()
        isLoadedData = false
        xmppManager.manualDisconnect()
        xmppManager.release()
        EncryptSharePreferenceUtil.getInstance(context).clearAll()
        // Keep the contact setting after clearing the preferences
        EncryptSharePreferenceUtil.getInstance(context).putBoolean("use_contact", isUseContact)
        MochaSDKDB.getInstance(context).clearDB()
        ReengAccountHandler.getInstance(context).release()
        MessageHandlerImp.getInstance(context).release()
        ConversationHandler.getInstance(context).release()
        UrlConfigHelper.getInstance(context).release()
        if (isUseContact) contactHandler.release()
        FileUtils.deleteAllFile(context)
    }

    /**
     * Variant of clearData for a change of user. It does not restore use_contact and does not
     * release the account handler or the URL config. It always releases the contact handler and
     * also the sticker manager. checkRequireContext throws on a null context, so the let body runs
     * whenever the method gets past it.
     */
    fun clearDataWhenNewUser() {
        Log.e(this::class.java.canonicalName, "clearDataWhenNewUser")
        checkRequireContext()
        isLoadedData = false
        context?.let { ctx ->
            XMPPManager.getInstance(ctx).manualDisconnect()
            XMPPManager.getInstance(ctx).release()
            EncryptSharePreferenceUtil.getInstance(ctx).clearAll()
            MochaSDKDB.getInstance(ctx).clearDB()
            MessageHandlerImp.getInstance(ctx).release()
            ConversationHandler.getInstance(ctx).release()
            ContactHandler.getInstance(ctx).release()
            FileUtils.deleteAllFile(ctx)
            StickerManager.getInstance().release()
            Log.e(this::class.java.canonicalName, "clearDataWhenNewUser done")
        }
    }

    /**
     * Generic result callback; onFailure has a default that only logs, so implementers need only
     * onSuccess.
     */
    interface Listener<T> {
        fun onSuccess(data: T)
        fun onFailure(message: String, throwable: Throwable?) {
            Log.e(this::class.java.canonicalName, "onFailure: $message")
        }
    }

    private val appExecutors by lazy {
        AppExecutors.getInstance()
    }

    /**
     * Checks the stored token with the server on the shared dispatcher. The account is loaded once
     * per process and fails early with "Invalid account" when the number or token is empty, which
     * includes a null account.
     */
    @Throws(NullPointerException::class)
    fun checkAuthToken(listener: Listener<Resource<Any>>? = null) {
        checkRequireContext()
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            if (!isLoadedAccount) {
                reengAccountHandler.loadAccount()
                isLoadedAccount = true
            }
            val reengAccount = reengAccountHandler.reengAccount
            val msisdn = reengAccount?.number
            val tokenApp = reengAccount?.tokenApp
            if (msisdn.isNullOrEmpty() || tokenApp.isNullOrEmpty()) {
                listener?.onFailure("Invalid account", null)
                return@launch
            }
            val context = context!!
            val authUseCase = AuthUseCaseImp(context)
            val resource = authUseCase.checkAuthToken(
                reengAccountHandler.myNumber,
                tokenApp,
                reengAccountHandler.regionCode
            )
            // On SUCCESS: fetch a backup file if the restore phase has not passed, then
            // onlyInitConfig, a listener success on Main, a user info push on IO, and initData. On
            // ERROR only the listener is told, on Main. LOADING and any other state do nothing.
            when (resource.state) {
                Resource.State.SUCCESS -> {
                    if (!EncryptSharePreferenceUtil.getInstance(context)
                            .getBoolean("ms_backup_passed_restore_phase")
                    ) {
                        // NoOpResourceCallback drops the result, so the backup fetch runs without
                        // anyone waiting on it.
                        BackupMessageHandler.getInstance(context)
                            .getBackupFile(NoOpResourceCallback)
                    }
                    onlyInitConfig(context)
                    listener?.let { l ->
                        launch(Dispatchers.Main) {
                            notifyAuthSuccess(l, resource)
                        }
                    }
                    launch(Dispatchers.IO) {
                        setAuthUseCaseImpUserInfo(authUseCase, this@MochaSDKManager)
                    }
                    initData()
                }
                Resource.State.ERROR -> {
                    listener?.let {
                        launch(Dispatchers.Main) {
                            notifyAuthFailure(it, resource)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Sends the stored account's user info on IO; the account must be loaded, as reengAccount is
     * read with !!.
     */
    fun setUserInfo() {
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            val authUseCase = AuthUseCaseImp(context!!)
            authUseCase.setUserInfo(reengAccountHandler.reengAccount!!)
        }
    }

    /**
     * Main entry point. The context is set first, and enableLog and isSecureFile must already be
     * set. The language is taken from currentLanguage, then from the ms_language_code preference,
     * then "vi", and applied with force. When has_account is set, the account is loaded on a new
     * single-thread executor, so the listener is then called on that thread; otherwise it is
     * called at once on the caller's thread.
     */
    @Throws(NullPointerException::class)
    fun checkAndInit(application: Application, listener: Listener<Boolean>?) {
        context = application
        checkRequireContext()
        if (schemeApp.isEmpty()) {
            schemeApp = application.getString(R.string.ms_scheme_app)
        }

        if (enableLog) {
            Timber.plant(Timber.DebugTree())
        }
        pathFolderApp = if (isSecureFile) {
            application.filesDir?.absolutePath ?: ""
        } else {
            application.getExternalFilesDir(null)?.absolutePath ?: ""
        }

        PhoneSizeHolder.init(application)
        AppLifeCycleManager.getInstance().attachApp(application)
        if (BuildConfig.ENABLE_MULTI_LANGUAGE) {
            if (currentLanguage.isNullOrEmpty()) {
                currentLanguage = SharePreferenceUtil.getInstance(application)
                    .getString("ms_language_code", "")
            }
            if (currentLanguage.isNullOrEmpty()) {
                currentLanguage = "vi"
            }
            Log.e(
                MochaSDKManager::class.java.canonicalName,
                "ENABLE_MULTI_LANGUAGE currentLanguage: $currentLanguage"
            )
            reloadConfigLocale(force = true)
        } else {
            currentLanguage = "vi"
            Log.e(
                MochaSDKManager::class.java.canonicalName,
                "DISABLE_MULTI_LANGUAGE currentLanguage: $currentLanguage"
            )
        }

        if (EncryptSharePreferenceUtil.getInstance(context!!)
                .getBoolean("has_account")
        ) {
            // shutdown lets the one queued task finish and then ends the thread, so no executor is
            // left running.
            val accountExecutor = Executors.newSingleThreadExecutor()
            accountExecutor.execute {
                reengAccountHandler.loadAccount()
                isLoadedAccount = true
                // For a valid account, the chain is: NetworkStateHelper created on the main
                // executor, listener success, onlyInitConfig, initData, contact listener, XMPP
                // connect, then a retry of any pending push registration. For an invalid account,
                // has_account is cleared and the listener gets false.
                if (reengAccountHandler.isValidAccount) {
                    appExecutors.executorMain.execute {
                        NetworkStateHelper.getInstance(application)
                    }
                    listener?.onSuccess(true)
                    onlyInitConfig(application)
                    initData()
                    if (isUseContact) {
                        contactHandler.addContactChangeListener(this)
                    }
                    xmppManager.connectByToken()
                    checkSendRegId()
                } else {
                    EncryptSharePreferenceUtil.getInstance(context!!)
                        .putBoolean("has_account", false)
                    listener?.onSuccess(false)
                }
            }
            accountExecutor.shutdown()
        } else {
            listener?.onSuccess(false)
        }
    }

    /**
     * Re-sends a stored Firebase regId when the network is up. registerRegId stores the id before
     * calling the server and clears it on success, so a non-empty value means a registration that
     * has not yet succeeded.
     */
    private fun checkSendRegId() {
        checkRequireContext()
        val ctx = context!!
        if (NetworkStateHelper.getInstance(ctx).isConnectedNetwork) {
            val regId = SharePreferenceUtil.getInstance(ctx)
                .getString("firebase_regId", null)
            if (!regId.isNullOrEmpty()) {
                registerRegId(regId)
            }
        }
    }

    /**
     * Runs the config setup and data loading after an OTP login; does nothing when the context is
     * null.
     */
    fun loginOtpSuccess() {
        context?.let {
            onlyInitConfig(it)
            initData()
        }
    }

    /**
     * Minimal setup that attaches lifecycle, screen size and network helpers without touching the
     * account, language or data.
     */
    internal fun init(application: Application) {
        context = application
        checkRequireContext()
        PhoneSizeHolder.init(application)
        AppLifeCycleManager.getInstance().attachApp(application)
        NetworkStateHelper.getInstance(application)
    }


    /**
     * One-shot guard for onlyInitConfig; nothing in this class sets it back to false.
     */
    private var initConfig = false

    /**
     * Always marks the account as loaded, but the rest runs only the first time: handler
     * singletons, the config listener, the XMPP error subscription and the baseInitCompleted
     * callbacks.
     */
    private fun onlyInitConfig(context: Context) {
        isLoadedAccount = true
        if (initConfig) return
        MessageHandlerImp.getInstance(context)
        MessageNotificationManager.getInstance(context)
        CallNotificationManager.getInstance(context)
        ConfigHandler.getInstance(context).addListener(this)
        // An XMPP error with code 401 or 409 is passed to the host as a logout through
        // sdkCallback.
        xmppManager.errorXMPPObservable.subscribe { error ->
            // 401: not authorized, 409: conflict (logged in elsewhere)
            if (error.code == 401 || error.code == 409) {
                this@MochaSDKManager.sdkCallback?.onLogout()
            }
        }
        initConfig = true
        synchronized(this) { sdkInitListeners.toList() }.forEach {
            it.baseInitCompleted()
        }
    }

    /**
     * Returns true at once when the payload's host matches this SDK's host, and false for null
     * data or another host. The actual handling runs later in a coroutine.
     */
    fun consumeFCMNotification(data: Map<String, String>?): Boolean {
        data?.let {
            if (it.containsKey("host") && it["host"] == getInstance().host) {
                InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
                    // Wait until the account has been loaded
                    while (!isLoadedAccount) {
                        delay(200)
                    }
                    if (!reengAccountHandler.isValidAccount) return@launch
                    val ctx = context ?: return@launch
                    // Stops when the user has turned all notifications off; otherwise the XMPP
                    // link is checked and reconnected before the content is read.
                    if (!SettingHandler.getInstance(ctx).isOnNotificationAll()) return@launch
                    checkAndReconnect()
                    val content = it["content"]
                    if (!content.isNullOrEmpty()) {
                        try {
                            val jsonContent = JsonParser().parse(content)
                            jsonContent?.asJsonObject?.let { json ->
                                val code = json.get("code")?.asString
                                // Only code "202" is handled, and only while the
                                // new_user_notification setting is on, which defaults to true.
                                if (!code.isNullOrEmpty() && "202" == code
                                    && SharePreferenceUtil.getInstance(ctx)
                                        .settingPreferences
                                        .getBoolean("new_user_notification", true)
                                ) {
                                    json.get("newuser")?.asString?.let { newUser ->
                                        val phoneNumber = newUser.split(Pattern.compile("@"))
                                        if (phoneNumber.isNotEmpty()) {
                                            val localNumber = phoneNumber[0]
                                            // The contact is looked up first in local contacts and
                                            // then fetched from the server; no notification is
                                            // shown if neither finds it.
                                            json.get("content")?.asString?.let { notificationContent ->
                                                val phone = contactHandler.findPhoneNumberByPhone(
                                                    localNumber
                                                )
                                                    ?: contactHandler.getUserInformationByNumbers(
                                                    arrayListOf(localNumber)
                                                )?.let { list ->
                                                    if (list.isNotEmpty()) list[0] else null
                                                }
                                                if (phone != null) {
                                                    SDKNotificationManager.getInstance(ctx)
                                                        .notifyNewUser(phone, notificationContent)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: JsonParseException) {
                            Log.e(
                                content.javaClass.canonicalName,
                                "consumeFCMNotification JsonParseException",
                                e
                            )
                        } catch (e: Exception) {
                            Log.e(
                                content.javaClass.canonicalName,
                                "consumeFCMNotification Exception",
                                e
                            )
                        }
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Builds the account from values the host app supplies, marks it loaded and persists it
     * through the account handler; a null countryCode is stored as "".
     */
    fun initUser(
        userName: String,
        msisdn: String,
        tokenApp: String,
        avatarUrl: String? = "",
        birthday: String? = "",
        countryCode: String? = "VN",
        gender: Int = 0,
    ) {
        checkRequireContext()
        val account = ReengAccount(msisdn, countryCode ?: "")
        account.tokenApp = tokenApp
        account.userName = userName
        account.avatarUrl = avatarUrl
        account.birthDay = birthday
        account.gender = gender
        ReengAccountHandler.getInstance(context!!).reengAccount = account
        isLoadedAccount = true
        ReengAccountHandler.getInstance(context!!).saveAccount()
    }

    /**
     * Registers the push token on the shared dispatcher. The id is stored before the server call
     * and cleared only on success, so checkSendRegId can retry later. Failures and exceptions
     * reach onFailure with an empty message.
     */
    @Throws(NullPointerException::class)
    fun registerRegId(regId: String, listener: Listener<Any>? = null) {
        checkRequireContext()
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            if (!reengAccountHandler.isValidAccount) {
                listener?.onFailure("Invalid account", null)
                return@launch
            }
            SharePreferenceUtil.getInstance(context!!)
                .putString("firebase_regId", regId)
            val authUseCase = context?.let { AuthUseCaseImp(it) }
            try {
                val resource = authUseCase?.registerRegId(regId)
                resource?.let {
                    if (it.state == Resource.State.SUCCESS) {
                        SharePreferenceUtil.getInstance(context!!)
                            .putString("firebase_regId", null)
                        listener?.onSuccess(it)
                    } else {
                        listener?.onFailure("", it.throwable)
                    }
                }
            } catch (e: Exception) {
                listener?.onFailure("", e)
            }
        }
    }

    /**
     * Read from the account handler, which builds the lazy handler on first access.
     */
    val myNumber: String
        get() = reengAccountHandler.myNumber

    /**
     * Clears the per-number preference keys, the backup settings and has_account, cancels all
     * notifications, and releases conversations. myNumber is read first so the keys built from it
     * match the ones that were stored. sdkCallback.onLogout is called only when fromApp is false.
     */
    @Throws(XMPPException::class, Exception::class)
    fun logout(fromApp: Boolean) {
        context?.let { ctx ->
            val myNumber = reengAccountHandler.myNumber
            Log.e(
                MochaSDKManager::class.java.canonicalName,
                "logout msisdn: $myNumber, fromApp: $fromApp"
            )
            val enPref = EncryptSharePreferenceUtil.getInstance(ctx)
            enPref.clear("ms_list_save_message_key$myNumber")
            enPref.clear("ms_list_block_push_chat_key$myNumber")
            enPref.clear("ms_list_blocked_user_key$myNumber")
            enPref.clear("ms_list_blocker_user_key$myNumber")
            enPref.clear("ms_list_setting_block_push_key$myNumber")
            enPref.clear("ms_backup_last_time")
            enPref.clear("ms_backup_data")
            enPref.clear("ms_backup_setting_network_only_wifi")
            enPref.clear("ms_backup_setting_auto_type")
            enPref.clear("has_account")
            CallNotificationManager.getInstance(ctx).cancelAllMissCall()
            MessageNotificationManager.getInstance(ctx).cancelAll()
            ConversationHandler.getInstance(ctx).release()
            if (!fromApp) {
                sdkCallback?.onLogout()
            }
            // With a valid account, an unavailable presence with status "unregister" and subtype
            // deactive is sent without waiting for a reply, before disconnecting. Without one,
            // only the account handler logs out.
            if (reengAccountHandler.isValidAccount) {
                val presence = Presence(Presence.Type.unavailable)
                presence.status = "unregister"
                presence.subType = Presence.SubType.deactive
                xmppManager.sendPacketNoWaitResponse(presence)
                EncryptSharePreferenceUtil.getInstance(ctx)
                    .putBoolean("has_account", false)
                xmppManager.manualDisconnect()
                reengAccountHandler.logout()
                return@let
            }
            reengAccountHandler.logout()
        }
    }

    /**
     * Config event forwarded to the host app as onResendRegistration.
     */
    override fun onResendRegistrationToken() {
        sdkCallback?.onResendRegistration()
    }

    /**
     * Ignores duplicates; synchronized with the locked copies taken in initData and
     * onlyInitConfig.
     */
    @Synchronized
    fun addInitListener(sdkInitListener: SDKInitListener) {
        if (!sdkInitListeners.contains(sdkInitListener)) {
            sdkInitListeners.add(sdkInitListener)
        }
    }

    @Synchronized
    fun removeInitListener(sdkInitListener: SDKInitListener) {
        sdkInitListeners.remove(sdkInitListener)
    }


    /**
     * Looks only in the in-memory contacts, so it returns null until contacts are loaded or for
     * unknown numbers.
     */
    fun getPhoneNumber(phoneNumber: String): PhoneNumber? {
        return contactHandler.findPhoneNumberInMem(phoneNumber)
    }


    /**
     * If has_account is already set, the server check is skipped: it loads the account, connects
     * and reports success on Main. Otherwise tokenApp goes through checkAuthen. SUCCESS follows
     * the same chain as checkAuthToken, ERROR passes the response code and message, and LOADING
     * reports processing, all on Main.
     */
    fun checkToken(tokenApp: String, listener: ViettelAuthListener?) {
        if (isValidUser()) {
            InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Default) {
                reengAccountHandler.loadAccount()
                xmppManager.connectByToken()
                InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                    notifyLoginSuccess(listener, this@MochaSDKManager)
                }
            }
            return
        }
        checkRequireContext()
        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Default) {
            val ctx = context!!
            val authUseCase = AuthUseCaseImp(ctx)
            val checkToken = authUseCase.checkAuthen(tokenApp)
            when (checkToken.state) {
                Resource.State.SUCCESS -> {
                    if (!EncryptSharePreferenceUtil.getInstance(ctx)
                            .getBoolean("ms_backup_passed_restore_phase")
                    ) {
                        BackupMessageHandler.getInstance(ctx).getBackupFile(NoOpResourceCallback)
                    }
                    onlyInitConfig(context!!)
                    launch(Dispatchers.IO) {
                        setAuthUseCaseImpUserInfo(authUseCase, this@MochaSDKManager)
                    }
                    initData()
                    InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                        notifyLoginSuccess(listener, this@MochaSDKManager)
                    }
                }
                Resource.State.ERROR -> {
                    val code = checkToken.responseCode
                    val message = checkToken.throwable?.message
                    InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                        notifyLoginFailure(listener, code, message ?: "")
                    }
                }
                Resource.State.LOADING -> {
                    InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                        notifyProcessing(listener)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Returns true when either value is missing or differs from what saveLoginData last stored.
     * For example, stored host "a" and number "1" against new values "a" and "2" gives true.
     */
    fun needResetUserData(newHost: String?, newNumber: String?): Boolean {
        Log.e(
            MochaSDKManager::class.java.canonicalName,
            "needResetUserData newHost: $newHost, newNumber: $newNumber"
        )
        if (newHost.isNullOrEmpty() || newNumber.isNullOrEmpty()) {
            return true
        }
        val hostLogin = EncryptSharePreferenceUtil.getInstance(context!!).getString("previous_host_login")
        val numberLogin = EncryptSharePreferenceUtil.getInstance(context!!).getString("previous_number_login")
        Log.e(
            MochaSDKManager::class.java.canonicalName,
            "needResetUserData hostLogin: $hostLogin, numberLogin: $numberLogin"
        )
        if (newHost != hostLogin) return true
        return newNumber != numberLogin
    }

    /**
     * Stores the pair that needResetUserData later compares against.
     */
    fun saveLoginData(newHost: String, newNumber: String) {
        Log.e(
            MochaSDKManager::class.java.canonicalName,
            "saveLoginData newHost: $newHost, newNumber: $newNumber"
        )
        val enPref = EncryptSharePreferenceUtil.getInstance(context!!)
        enPref.putString("previous_host_login", newHost)
        enPref.putString("previous_number_login", newNumber)
    }

    fun getIconApplication(defaultIcon: Int = R.mipmap.ic_launcher): Int {
        return if (icApplication != -1) icApplication else defaultIcon
    }

    fun getIconNotification(defaultIcon: Int = R.mipmap.ic_launcher): Int {
        return if (icNotification != -1) icNotification else defaultIcon
    }

    /**
     * Checks are ordered so they short-circuit: build flag, context, account present and valid,
     * then the server config, which is read with context!! only after the null check.
     */
    fun checkEnableCallOut(): Boolean {
        return BuildConfig.ENABLE_CALL_OUT
                && context != null
                && reengAccountHandler.reengAccount != null
                && reengAccountHandler.isValidAccount
                && ConfigHandler.getInstance(context!!).isEnableCallout()
    }

    /**
     * onLoading runs on the caller's thread but onSuccess runs on an IO thread. Without a context
     * or a valid user, onFailure is called at once.
     */
    fun loadHistoryCall(listener: ViettelGetCallHistoryListener?) {
        if (context != null) {
            if (isValidUser()) {
                listener?.onLoading()
                InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
                    val data = MessageHandlerImp.getInstance(context!!).getCallHistory()
                    listener?.onSuccess(data)
                }
            } else {
                val message = context!!.getString(R.string.ms_must_login_to_use_function)
                listener?.onFailure(Exception(message))
            }
        } else {
            listener?.onFailure(Exception("Context is null. Please init MochaSDK!"))
        }
    }

    /**
     * Call and init listeners; add and remove are synchronized on the manager.
     */
    private val sdkCallListeners by lazy {
        mutableListOf<ViettelCallListener>()
    }
    private val sdkInitListeners by lazy {
        mutableListOf<SDKInitListener>()
    }

    interface SDKCallback {
        fun onLogout()
        fun onResendRegistration()
        fun onChangeTotalUnreadMessage(totalUnreadMessage: Int)
    }

    interface RecentUserCallback {
        fun recentUser(listRecentUser: List<RecentUser>?)
    }

    /**
     * Both methods default to logging. baseInitCompleted fires from the first onlyInitConfig, and
     * loadedData fires after initData.
     */
    interface SDKInitListener {
        fun baseInitCompleted() {
            Log.e(this::class.java.canonicalName, "SDKInitListener baseInitCompleted")
        }

        fun loadedData() {
            Log.e(this::class.java.canonicalName, "SDKInitListener loadedData")
        }
    }

    @Synchronized
    fun addCallListener(listener: ViettelCallListener?) {
        listener?.let {
            if (!sdkCallListeners.contains(it)) {
                sdkCallListeners.add(it)
            }
        }
    }

    @Synchronized
    fun removeCallListener(sdkCallListener: ViettelCallListener?) {
        sdkCallListeners.remove(sdkCallListener)
    }


    /**
     * currentLanguage is the language the SDK applies; currentLanguageInApp is what the host app
     * last reported.
     */
    private var currentLanguage: String? = null
    private var currentLanguageInApp: String? = null

    /**
     * Ignored when multi-language is off; it takes effect only at the next reloadConfigLocale, for
     * example in checkAndInit.
     */
    fun setLanguageCode(callLanguage: String?) {
        if (BuildConfig.ENABLE_MULTI_LANGUAGE) {
            currentLanguage = callLanguage
        }
    }

    /**
     * With autoReloadLocale, a non-empty code that differs from the current one replaces it and is
     * applied at once. For example, current "vi" and in-app "en" switch the SDK to "en".
     */
    fun setLanguageCodeInApp(callLanguage: String?) {
        if (BuildConfig.ENABLE_MULTI_LANGUAGE) {
            currentLanguageInApp = callLanguage
            if (autoReloadLocale) {
                if (!currentLanguageInApp.isNullOrEmpty() && currentLanguageInApp != currentLanguage) {
                    currentLanguage = currentLanguageInApp
                    reloadConfigLocale(force = true)
                }
            }
        }
    }

    /**
     * Falls back to "vi" for a null or empty language.
     */
    val languageCode: String
        get() = if (currentLanguage.isNullOrEmpty()) "vi" else currentLanguage!!

    /**
     * Saves currentLanguage to ms_language_code when the stored value is empty or different, and
     * applies the locale when forced or changed. For example, stored "vi" and current "en" writes
     * "en" and applies Locale("en"). Errors while applying are printed, not thrown.
     */
    fun reloadConfigLocale(force: Boolean = false) {
        context?.let { ctx ->
            //store language locale by app
            val language =
                SharePreferenceUtil.getInstance(ctx).getString("ms_language_code", "")
            val changeLanguage = if (language.isNullOrEmpty() || language != currentLanguage) {
                SharePreferenceUtil.getInstance(ctx).putString("ms_language_code", currentLanguage)
                true
            } else false
            if (force || changeLanguage) {
                try {
                    LanguageUtils.applyLanguage(Locale(languageCode), false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Each notify method passes a call event to every registered call listener, in the order they
     * were added.
     */
    fun notifyMakeCall(userId: String?, callType: Int) {
        sdkCallListeners.forEach {
            it.onMakeCall(userId, callType)
        }
    }

    fun notifyReceivedCall(userId: String?, callType: Int) {
        sdkCallListeners.forEach {
            it.onReceivedCall(userId, callType)
        }
    }

    fun notifyStartCall(userId: String?, userName: String?, callType: Int) {
        sdkCallListeners.forEach {
            it.onStartCall(userId, userName, callType)
        }
    }

    fun notifyCalling(userId: String?, userName: String?, callType: Int, duration: Long) {
        sdkCallListeners.forEach {
            it.onCalling(userId, userName, callType, duration)
        }
    }

    fun notifyFinishedCall(model: LogCallModel?, isVideoCall: Boolean) {
        sdkCallListeners.forEach {
            it.onFinishedCall(model, isVideoCall)
        }
    }

    /**
     * With no chat listener set, every interaction is allowed.
     */
    fun checkInteraction(myNumber: String?, friendNumber: String?): Boolean {
        return chatListener?.checkInteraction(myNumber, friendNumber) ?: true
    }

    /**
     * Like chat, but the number is only checked and the raw key is passed on along with a display
     * name. CLEAR_TOP and NEW_TASK are set even though an activity starts it.
     */
    fun openChatFromApp(
        activity: Activity?,
        conversationKey: String?,
        conversationName: String?,
    ) {
        if (activity.isNotAlive()) return
        if (conversationKey.isNullOrEmpty()) {
            ToastUtils.showToastError(activity, R.string.ms_phone_number_cannot_empty)
            return
        }
        if (isUseContact) {
            val key = CoreUtils.isValidPhoneNumber(conversationKey)
            if (key.isNullOrEmpty()) {
                ToastUtils.showToastError(activity, R.string.ms_phone_invalid)
                return
            }
        }
        val intent = Intent(activity, MainChatActivity::class.java)
        intent.putExtra("action_key", 1)
        intent.putExtra("conversation_key", conversationKey)
        intent.putExtra("ms_key_name", conversationName)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity!!.startActivity(intent)

    }

    /**
     * Like call, but it passes the given user name and shows a different toast for an empty id.
     */
    fun openCallFromApp(
        activity: Activity?,
        userId: String?,
        userName: String?,
        isVideoCall: Boolean = false
    ) {
        if (activity.isNotAlive()) return
        if (userId.isNullOrEmpty()) {
            ToastUtils.showToastError(activity, R.string.ms_phone_number_cannot_empty)
            return
        }
        if (isUseContact) {
            val key = CoreUtils.isValidPhoneNumber(userId)
            if (key.isNullOrEmpty()) {
                ToastUtils.showToastError(activity, R.string.ms_phone_invalid)
                return
            }
        }
        CallActivity.startCallFromApp(activity!!, userId, userName, isVideoCall, 1)
    }

    /**
     * Default map position; setDefaultLocationOnMap overrides both values together.
     */
    var latitudeDefault: Double = 21.0291626
    var longitudeDefault: Double = 105.8552235

    fun setDefaultLocationOnMap(lat: Double, lon: Double) {
        latitudeDefault = lat
        longitudeDefault = lon
    }

    /**
     * Asks ConversationHandler to recount the unread total; nothing is returned here, and it does
     * nothing without a context.
     */
    fun loadTotalUnreadMessage() {
        context?.let{
            ConversationHandler.getInstance(it).getTotalUnreadMessage()
        }
    }

}
