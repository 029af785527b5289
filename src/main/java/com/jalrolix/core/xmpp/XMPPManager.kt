/*
 * Keeps one XMPP session for the app, built on a Smack `XMPPConnection`. It reads the server host,
 * port and TLS mode from stored settings into a `ConnectionConfiguration`, then logs in with an
 * OTP code or with the stored account token. It registers packet listeners before connecting, and
 * adds the connection listener and the ping loop only after login succeeds. The ping loop runs
 * through a main-looper `Handler` that relaunches `startSendPing` on `xmppScope`; together with
 * lifecycle and network callbacks, it decides when to ping, drop or reconnect the link. Connection
 * state, auth errors, event packets and typing events go out through RxJava `PublishSubject`s,
 * which other code reads as `Observable`s.
 */
package com.jalrolix.core.xmpp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.xmpp.listener.PresenceListener
import com.jalrolix.core.xmpp.listener.ReceiveMessageListener
import com.jalrolix.core.xmpp.listener.ReengMessageListener
import com.jalrolix.core.xmpp.listener.SuccessNonSASLListener
import com.jalrolix.core.xmpp.listener.XMPPConnectionListener
import com.jalrolix.mochasdknew.BuildConfig
import com.jalrolix.mochasdknew.backup_restore.restore.RestoreManager
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.PacketFilter
import org.jivesoftware.smack.filter.PacketIDFilter
import org.jivesoftware.smack.filter.PacketTypeFilter
import org.jivesoftware.smack.packet.EventReceivedMessage
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.IQInfo
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.packet.Ping
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket
import org.jivesoftware.smack.packet.XMPPError
import org.jivesoftware.smack.sasl.NonSASLAuthInfo
import timber.log.Timber

/**
 * Instances come only from getInstance, since the constructor is private; the Context passed on
 * the first call is held for the life of the process.
 */
class XMPPManager private constructor(private val context: Context) {

    companion object {
        /**
         * Equals 600000 ms. startSendPing uses it: once the app has been in the background longer
         * than this, with no call and no pending reconnect, pinging stops and the connection is
         * dropped.
         */
        const val OVER_TIME_IN_BACKGROUND = 10 * 60 * 1000//10*60 seconds

        /**
         * Read without a lock by getInstance, so it is volatile for double-checked locking.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: XMPPManager? = null
        /**
         * Here javaClass is the companion object's class, so the name ends in "$Companion".
         */
        val TAG: String = javaClass.name

        /**
         * The first null check skips the lock on the common path; the second, inside synchronized,
         * stops two threads from each building a manager. Later calls ignore their context
         * argument.
         */
        fun getInstance(context: Context): XMPPManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: XMPPManager(context).also {
                    INSTANCE = it
                }
            }
        }

        val xmppResource: String
            get() = "@" + MochaSDKManager.getInstance().host + "/reeng"


        /**
         * Same pattern as xmppResource, with the "muc." prefix; the four getters below differ only
         * in the subdomain prefix, spelled as in the code.
         */
        val xmppGroupResource: String
            get() = "@muc." + MochaSDKManager.getInstance().host + "/reeng"


        val xmppOfficialResource: String
            get() = "@offical." + MochaSDKManager.getInstance().host + "/reeng"


        val xmppRoomResource: String
            get() = "@room." + MochaSDKManager.getInstance().host + "/reeng"

        val xmppBroadcastResource: String
            get() = "@broadcast." + MochaSDKManager.getInstance().host + "/reeng"
    }

    /**
     * Disposed and cleared by listenEventAfterConnect at the start of each connect attempt.
     */
    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Set by manualDisconnect; while true, connectByToken(isForce = false) returns without
     * connecting.
     */
    private var isForceDisconnect = false
    private var xmppConnection: XMPPConnection? = null
    private var connectionConfiguration: ConnectionConfiguration? = null
    /**
     * Consecutive ping failures; a ping reply resets it to 0, and more than 3 failures report a
     * closed connection to xmppConnectionListener.
     */
    private var countPingFail = 0
    /**
     * When true, the next client_info IQ sends the AFTER_UPDATE firsttime value and then clears
     * the flag.
     */
    private var needSendIQUpdate = false
    private var isRegisterAppState = false //biến để thêm listener cho app life cycle chi 1 lan trong app
    /**
     * Scratch field overwritten by each add…Listener method just before it registers its listener.
     */
    private var packetFilter: PacketFilter? = null
    /**
     * Created after a successful login by addConnectionListener; sendPingIQ calls it on ping
     * timeout.
     */
    private var xmppConnectionListener: XMPPConnectionListener? = null
    private var disposalPing: Disposable? = null
    val xmppBridgeListenerToRx: XMPPBridgeListenerToRx by lazy { XMPPBridgeListenerToRx() }
    private val appLifeCycle: AppLifeCycleManager by lazy {
        AppLifeCycleManager.getInstance()
    }

    private val encryptSharePreferenceUtil: EncryptSharePreferenceUtil by lazy {
        EncryptSharePreferenceUtil.getInstance(
            context
        )
    }
    /**
     * Initialized eagerly, and declared above the init block that subscribes to its
     * connectedObservable, because property initializers and init blocks run in declaration order.
     */
    private val networkStateHelper: NetworkStateHelper = NetworkStateHelper.getInstance(context)

    private val urlConfigHelper: UrlConfigHelper by lazy {
        UrlConfigHelper.getInstance(
            context
        )
    }
    private val contactHandler: ContactHandler by lazy {
        ContactHandler.getInstance(
            context
        )
    }
    private val configHandler: ConfigHandler by lazy {
        ConfigHandler.getInstance(
            context
        )
    }
    private val genPacketIDHelper: GenPacketIDHelper by lazy { GenPacketIDHelper() }
    private val reengAccountHandler: ReengAccountHandler by lazy {
        ReengAccountHandler.getInstance(
            context
        )
    }

    /**
     * Only a starting value; configSmack overwrites it from the "ping.interval" preference, which
     * defaults to 90000 ms.
     */
    private var pingInterval = 50 * 1000L// default to 50s

    /**
     * Logs any uncaught failure from coroutines launched in xmppScope, so a failed send does not
     * crash the app.
     */
    private val handlerException = CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }

    private val appExecutors: AppExecutors by lazy { AppExecutors() }

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope or its sibling launches;
     * work runs on the AppExecutors dispatcher.
     */
    private val xmppScope: CoroutineScope by lazy {
        CoroutineScope(
            SupervisorJob() +
                    appExecutors.dispatcher + handlerException
        )
    }


    /**
     * The PublishSubjects below do not replay, so a subscriber gets only the events emitted after
     * it subscribes and misses the current state.
     */
    private val reengEventPacketPublish: PublishSubject<ReengEventPacket> by lazy { PublishSubject.create() }

    private val stateXMPPPublishSubject: PublishSubject<XMPPState> by lazy { PublishSubject.create() }

    val xmppStateMutableObservable: Observable<XMPPState> by lazy { stateXMPPPublishSubject }

    val reengEventPacketObservable: Observable<ReengEventPacket> by lazy { reengEventPacketPublish }

    private val typingEventPublish: PublishSubject<ReengEventPacket> by lazy { PublishSubject.create() }
    val typingObservable: Observable<ReengEventPacket> by lazy { typingEventPublish }

    /**
     * Runs on every connect attempt before login and releases any subscriptions held in
     * compositeDisposable.
     */
    private fun listenEventAfterConnect() {
        compositeDisposable?.dispose()
        compositeDisposable?.clear()
    }

    /**
     * True only while connectByCode or connectByToken is logging in; connectByToken returns true
     * at once while it is set.
     */
    var isConnecting = false

    /**
     * The flag keeps the lifecycle callback to one registration per manager, however many times
     * login runs. When authenticated, each foreground change sends a background or foreground
     * presence; when not authenticated, returning to the foreground starts a reconnect on
     * xmppScope.
     */
    private fun registerAppState() {
        if (!isRegisterAppState) {
            AppLifeCycleManager.getInstance().registerAppLifeCycle { foreground ->
                Timber.e("xmpp listener app lifecycle state: $foreground")
                if (isAuthenticated()) {
                    Timber.e("xmpp listener app lifecycle sendPresenceStatus")
                    sendPresenceStatus(!foreground)
                } else if (foreground) {
                    xmppScope.launch {
                        checkAndReconnect()
                    }
                }
            }
            isRegisterAppState = true
        }
    }

    /**
     * The order matters: open the connection, add packet listeners, emit connecting, log in with
     * the OTP, then add the connection listener, start pinging, emit connected and send the first
     * presence marked AFTER_INSTALL. An XMPPException from connect or login propagates to the
     * caller before the connected state is emitted.
     */
    @Synchronized
    @Throws(XMPPException::class)
    fun connectByCode(
        number: String,
        otpCode: String,
        countryCode: String,
        password: String
    ) {
        initConnectionAsAnonymous()
        addAllListener()
        stateXMPPPublishSubject.onNext(XMPPState.connecting())
        isConnecting = true
        listenEventAfterConnect()
        registerAppState()
        // Login uses the OTP code and the number with resource "reeng"; the connection must
        // already be open, which initConnectionAsAnonymous ensures.
        xmppConnection!!.customLogin(
            otpCode,
            number,
            "reeng",
            countryCode,
            "38",
            password,
            null, null, null, false
        )
        addConnectionListener()
        startSendPing()
        stateXMPPPublishSubject.onNext(XMPPState.connected())
        isConnecting = false
        sendPresenceAfterLogin(countryCode, true)
    }

    /**
     * Returns true when a login succeeds or another attempt is already running. Returns false with
     * no network, when already authenticated, without a usable configuration, during a restore, or
     * when connect fails.
     */
    @Synchronized
    fun connectByToken(
        myJidNumber: String,
        token: String?,
        countryCode: String,
        pswE2E: String?
    ): Boolean {
        Timber.d("connectByToken myJidNumber: $myJidNumber, isConnecting: $isConnecting")
        if (isConnecting) return true
        if (!networkStateHelper.isConnectedNetwork) {
            Timber.d("No network connected")
            return false
        }
        if (isAuthenticated()) {
            Timber.d("already connected")
            return false
        }
        // A fresh configuration needs a fresh connection object, so the old one is dropped and
        // rebuilt further down.
        if (connectionConfiguration == null) {
            configSmack()
            xmppConnection = null
        }
        // configSmack leaves the configuration null when the stored message domain has no
        // "host:port" form.
        if (connectionConfiguration == null) {
            Timber.d("cannot connect because connectionConfiguration = null")
            return false
        }
        if (RestoreManager.isRestore()) {
            return false
        }
        // Credentials go into the shared configuration before the connection object is built or
        // reused; updateToken and updatePreKey also write these fields.
        connectionConfiguration?.apply {
            userName = myJidNumber
            this.token = token
            this.countryCode = countryCode
            prekey = pswE2E
            isDev = false
            revision = "38"
        }
        if (xmppConnection == null) {
            xmppConnection = XMPPConnection(connectionConfiguration, context)
        }
        // Listeners are added before connect so that packets arriving right after login reach
        // them.
        addAllListener()
        stateXMPPPublishSubject.onNext(XMPPState.connecting())
        isConnecting = true
        listenEventAfterConnect()
        registerAppState()
        Timber.d("XMPP start connect by token by thread: ${Thread.currentThread()}")
        try {
            xmppConnection?.connect()
            Timber.d("XMPP connected success by thread: ${Thread.currentThread()}")
            addConnectionListener()
            startSendPing()
            sendPresenceAfterLogin("token", false)
            stateXMPPPublishSubject.onNext(XMPPState.connected())
        } catch (e: XMPPException) {
            // Clearing the configuration makes the next attempt rebuild it through configSmack.
            connectionConfiguration = null
            Timber.e("XMPP connected error: " + e.message, e)
            e.xmppError?.let {
                // Error codes 401 and 409 go through checkNotAuthenticate, which logs the account
                // out; every failure path returns false.
                if (it.code == 401 || it.code == 409) {
                    checkNotAuthenticate(it)
                } else if (!networkStateHelper.isConnectedNetwork) {
                    return false
                }
            }
            return false
        } finally {
            // Runs on success, on failure and on the early returns inside catch, so isConnecting
            // never stays true after this method.
            isConnecting = false
        }
        return true
    }

    /**
     * Acts only on codes 401 and 409: disconnects, clears the configuration and connection, logs
     * out, sets has_account to false so connectByToken() stops trying, and emits the error on
     * errorXMPPObservable. Other codes are ignored.
     */
    private fun checkNotAuthenticate(e: XMPPError) {
        e.apply {
            if (code == 401 || code == 409) {
                manualDisconnect()
                connectionConfiguration = null
                xmppConnection = null
                reengAccountHandler.logout()
                encryptSharePreferenceUtil.putBoolean("has_account", false)
                errorXMPPPublishSubject.onNext(e)
            }
        }
    }

    /**
     * Proceeds when no forced disconnect is pending or isForce is true, and clears the flag. For
     * example, after manualDisconnect(isForceDisconnect = true), checkAndReconnect() returns
     * without connecting, while checkAndReconnect(true) connects. The boolean result of the inner
     * call is discarded.
     */
    @Synchronized
    @Throws(Exception::class)
    fun connectByToken(isForce: Boolean = false) {
        Timber.e("connectByToken isForceDisconnect: $isForceDisconnect, isForce: $isForce")
        if (!isForceDisconnect || isForce) {
            isForceDisconnect = false
        } else return
        if (encryptSharePreferenceUtil.getBoolean("has_account")) {
            reengAccountHandler.reengAccount?.apply {
                connectByToken(
                    number,
                    token,
                    countryCode,
                    encryptSharePreferenceUtil.getString("MY_PREKEY_E2E")
                )
            }
        }
    }

    /**
     * Sends available presence, then client_info, then foreground or background presence. Passing
     * "token" as the trigger lets sendIQClientInfo skip the IQ when nothing has changed.
     */
    private fun sendPresenceAfterLogin(trigger: String, afterInstall: Boolean) {
        val firstTime =
            if (afterInstall) IqInfoFirstTime.AFTER_INSTALL else IqInfoFirstTime.NORMAL
        try {
            sendAvailable()
            sendIQClientInfo(trigger, false, firstTime.VALUE)
            sendPresenceStatus(!appLifeCycle.isForeground)
        } catch (e: XMPPException) {
            Timber.e(e)
        }

    }

    /**
     * Sending is launched on xmppScope, so callers such as the lifecycle callback return at once.
     */
    @Synchronized
    private fun sendPresenceStatus(backgrround: Boolean) {
        if (!isConnected() || !isAuthenticated()) return
        Timber.e("sendPresenceStatus background = $backgrround")
        val presencePacket = Presence(Presence.Type.available)
        if (backgrround) {
            presencePacket.subType = Presence.SubType.background
        } else {
            presencePacket.subType = Presence.SubType.foreground
        }
        xmppScope.launch {
            sendPresencePacket(presencePacket)
        }

    }

    /**
     * Unlike sendPresenceStatus, this sends on the caller's thread.
     */
    fun sendAvailable() {
        val presencePacket = Presence(Presence.Type.available)
        presencePacket.state = null
        presencePacket.subType = Presence.SubType.available
        sendPresencePacket(presencePacket)
    }

    /**
     * The packet ID comes from the presence type and subtype through GenPacketIDHelper.
     */
    fun sendPresencePacket(packet: Presence) {
        try {
            packet.packetID =
                genPacketIDHelper.genPacketId(
                    packet.type.toString(),
                    packet.subType.toString()
                )
            sendPacketNoWaitResponse(packet)
        } catch (e: XMPPException) {
            val error = e.xmppError
            checkNotAuthenticate(error)
            Timber.e(e.message)
        }
    }

    /**
     * Drops the packet with only a log when not connected or not authenticated. Send failures are
     * logged, and XMPP errors also go through checkNotAuthenticate.
     */
    fun sendPacketNoWaitResponse(packet: Packet?) {
        try {
            if (xmppConnection == null || !isAuthenticated()) {
                Timber.e("xmpp connection = null or not authenticated")
                return
            }
            xmppConnection?.sendPacket(packet)
        } catch (e: Exception) {
            if (e is XMPPException) {
                runBlocking { checkNotAuthenticate(e.xmppError) }
            }
            Timber.e(e)
        }
    }

    /**
     * Returns false without sending when not authenticated; any exception from sendPacket reaches
     * the caller.
     */
    fun sendPacketWithoutTryCatch(packet: Packet?): Boolean {
        if (!isAuthenticated()) {
            Timber.e("xmpp connection = null or not authenticated")
            return false
        }
        xmppConnection?.sendPacket(packet)
        return true
    }

    private fun sendIQClientInfo(trigger: String, needSend: Boolean, firstTime: Int) {
        val versionCodeApp = encryptSharePreferenceUtil.getInt(
            "PREF_CLIENT_INFO_CODE_VERSION",
            -1
        )
        val deviceLanguage = MochaSDKManager.getInstance().languageCode
        val savedDeviceLanguage =
            encryptSharePreferenceUtil.getString(
                "PREF_CLIENT_INFO_DEVICE_LANGUAGE",
                deviceLanguage
            )
        // Skips the IQ only when all of these hold: needSend is false, the trigger is "token", the
        // stored version is 38 and the language is unchanged. For example, a token login with
        // version 38 stored and the same language sends nothing, while connectByCode, whose
        // trigger is a country code, always sends.
        if (needSend || !("token" == trigger) || 38 != versionCodeApp || deviceLanguage != savedDeviceLanguage) {
            xmppScope.launch {
                val device =
                    Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL
                val reOS = Build.VERSION.RELEASE
                val iqInfo = IQInfo("client_info")
                iqInfo.type = IQ.Type.SET
                iqInfo.addElements("platform", "Android")
                iqInfo.addElements("os_version", reOS)
                iqInfo.addElements("device", device)
                iqInfo.addElements("revision", "38")
                iqInfo.addElements("version", "1.1.6")
                if (needSendIQUpdate) {
                    iqInfo.addElements(
                        "firsttime",
                        IqInfoFirstTime.AFTER_UPDATE.toString()
                    )
                    needSendIQUpdate = false
                } else {
                    iqInfo.addElements("firsttime", firstTime.toString())
                }
                val firebaseToken = ""
                if (!TextUtils.isEmpty(firebaseToken)) {
                    iqInfo.addElements("device_id", firebaseToken)
                }
                iqInfo.addElements("language", deviceLanguage)
                try {
                    val clientInfoResult = sendPacketThenWaitingResponse(iqInfo)
                    // The stored version and language change only after a reply arrives, so a
                    // failed send is retried at the next login.
                    if (clientInfoResult != null) {
                        encryptSharePreferenceUtil.putInt(
                            "PREF_CLIENT_INFO_CODE_VERSION",
                            38
                        )
                        encryptSharePreferenceUtil.putString(
                            "PREF_CLIENT_INFO_DEVICE_LANGUAGE",
                            deviceLanguage
                        )
                    }
                } catch (e: XMPPException) {
                    Timber.e(e)
                }

            }
        }
    }

    /**
     * Each listener is created once and reused until removeAllListener sets it to null, which
     * makes the next connect build a new one.
     */
    private fun addAllListener() {
        addPresenceListener()
        addReceiveMessageListener()
        addReengMessageListener()
        addSASLListener()
    }

    private var presenceChangeListener: PresenceListener? = null
    private fun addPresenceListener() {
        // Only Presence packets reach presenceChangeListener.
        packetFilter = AndFilter(PacketTypeFilter(Presence::class.java))
        if (presenceChangeListener == null) {
            presenceChangeListener = PresenceListener(
                urlConfigHelper,
                configHandler,
                contactHandler,
                reengAccountHandler
            )
        }
        xmppConnection?.addPacketListener(presenceChangeListener, packetFilter)
    }


    private var reengMessageListener: ReengMessageListener? = null
    private fun addReengMessageListener() {
        packetFilter = AndFilter(PacketTypeFilter(ReengMessagePacket::class.java))
        if (reengMessageListener == null) {
            reengMessageListener = ReengMessageListener(this, context)
        }
        xmppConnection?.addPacketListener(reengMessageListener, packetFilter)
    }

    private var successNonSASLListener: SuccessNonSASLListener? = null
    private fun addSASLListener() {
        packetFilter = AndFilter(PacketTypeFilter(NonSASLAuthInfo::class.java))
        if (successNonSASLListener == null)
            successNonSASLListener = SuccessNonSASLListener(this)
        xmppConnection?.addPacketListener(successNonSASLListener, packetFilter)
    }

    private var receiveMessageListener: ReceiveMessageListener? = null
    private fun addReceiveMessageListener() {
        packetFilter =
            AndFilter(PacketTypeFilter(EventReceivedMessage::class.java))
        if (receiveMessageListener == null) {
            receiveMessageListener = ReceiveMessageListener(this)
        }
        // The !! throws NullPointerException when no connection exists, whereas the other
        // add…Listener methods skip registration in that case.
        xmppConnection!!.addPacketListener(
            receiveMessageListener,
            packetFilter
        )
    }

    /**
     * Registers only when the socket is connected, and creates a new listener on each call.
     */
    private fun addConnectionListener() {
        if (isConnected()) {
            xmppConnectionListener = XMPPConnectionListener(this)
            xmppConnection?.addConnectionListener(xmppConnectionListener)
        }
    }

    /**
     * Builds the configuration and connection if either is missing, and connects only if not yet
     * connected, so repeated calls reuse one open connection.
     */
    @Throws(XMPPException::class)
    private fun initConnectionAsAnonymous() {
        if (connectionConfiguration == null) {
            configSmack()
        }
        if (xmppConnection == null) {
            xmppConnection = XMPPConnection(connectionConfiguration, context)
        }
        if (!xmppConnection!!.isConnected) {
            xmppConnection?.connect()
        }
    }

    /**
     * Sets process-wide Smack settings: a 40000 ms reply timeout, which
     * sendPacketThenWaitingResponse waits on, and a 40000 ms keep-alive.
     */
    private fun configSmack() {
        SmackConfiguration.setPacketReplyTimeout(40000)
        SmackConfiguration.setKeepAliveInterval(40000)
        pingInterval = encryptSharePreferenceUtil.getLong(
            "ping.interval",
            90000L
        )
        SmackConfiguration.setPingInterval(pingInterval.toInt())
        setConnectionConfiguration()
    }

    /**
     * cau hinh cho xmpp server
     */
    private fun setConnectionConfiguration() {
        // The domain string must be "host:port"; with fewer than two parts,
        // connectionConfiguration is left as it was.
        val domainHP: List<String>
        if (encryptSharePreferenceUtil.getBoolean("use_server_dev")) {
            domainHP = "msg.dev-server.example:5223".split(":")
        } else {
            domainHP = urlConfigHelper.getFullDomainMsg().split(":")
        }
        Timber.d("domain message set config : ${domainHP.getOrNull(0)}:${domainHP.getOrNull(1)}")
        Timber.d("ssl set config : ${urlConfigHelper.ssl}")

        var ssl = urlConfigHelper.ssl
        if (encryptSharePreferenceUtil.getBoolean("use_server_dev")) {
            ssl = 1
        }
        if (domainHP.isNotEmpty() && domainHP.size > 1) {
            // toInt throws NumberFormatException if the port part is not numeric.
            val port = domainHP[1].toInt()
            val host = domainHP[0]
            connectionConfiguration =
                ConnectionConfiguration(host, port, MochaSDKManager.getInstance().host)
            connectionConfiguration!!.apply {
                isReconnectionAllowed = true
                resource = "reeng"
                isSASLAuthenticationEnabled = false

                // ssl 1 uses TLS with the default SSLSocketFactory, and ssl 2 uses plain text. Any
                // other value uses TLS only when BuildConfig.ENABLE_TLS is true and the port is
                // not 5225; for example, port 5222 with ENABLE_TLS true uses TLS.
                when (ssl) {
                    1 -> {
                        securityMode = ConnectionConfiguration.SecurityMode.enabled
                        setSocketFactory(SSLSocketFactory.getDefault())
                    }
                    2 -> securityMode = ConnectionConfiguration.SecurityMode.disabled
                    else -> if (BuildConfig.ENABLE_TLS && port != 5225) {
                        securityMode = ConnectionConfiguration.SecurityMode.enabled
                        setSocketFactory(SSLSocketFactory.getDefault())
                    } else {
                        securityMode = ConnectionConfiguration.SecurityMode.disabled
                    }
                }
                // No roster is loaded and no presence is sent automatically at login;
                // sendPresenceAfterLogin sends presence after login.
                isRosterLoadedAtLogin = false
                isSendPresence = false
            }
        }
    }

    //send ping
    private var isRecentRequireReconnect = false
    /**
     * Set by stopPingAction and cleared again at the start of startSendPing.
     */
    private var isStopPing = AtomicBoolean(false)
    /**
     * Public, so other code can mark traffic; a ping is sent only when more than pingInterval has
     * passed since this time.
     */
    var lastTimeOfReceivePacket = 0L
    private val MSG_PING = 1

    /**
     * Bound to the main looper; each MSG_PING launches startSendPing on xmppScope, which posts the
     * next MSG_PING and so keeps the loop going.
     */
    private val handleSendPing: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_PING) {
                    xmppScope.launch {
                        startSendPing()
                    }
                }
            }
        }
    }

    /**
     * Each run decides whether to disconnect, whether to ping, and when to run next.
     */
    @Synchronized
    fun startSendPing() {
        isStopPing.set(false)
        Timber.i("condition stop: " + !isStopPing.get())
        Timber.i("condition time receive: " + (TimerHelper.getCurrentTime() - lastTimeOfReceivePacket > pingInterval))
        // kiem tra 10p ko co goi va ko quay lai app thi stop ping
        Timber.i("condition background: " + (appLifeCycle.isForeground || TimerHelper.getCurrentTime() - appLifeCycle.timeGotoBackground < OVER_TIME_IN_BACKGROUND))
        // Pings when a reconnect was just requested or a call is active, or when the link has been
        // idle longer than pingInterval while the app is in the foreground or has been in the
        // background for less than OVER_TIME_IN_BACKGROUND.
        val condition =
            isRecentRequireReconnect || CallHandler.getInstance(context)
                .isExistCall || (!isStopPing.get() && TimerHelper.getCurrentTime() - lastTimeOfReceivePacket > pingInterval
                    && (appLifeCycle.isForeground || TimerHelper.getCurrentTime() - appLifeCycle.timeGotoBackground < OVER_TIME_IN_BACKGROUND))
        // True only when there is no recent reconnect and no call, and the app has been in the
        // background more than 600000 ms; the loop is then cancelled and the connection dropped.
        val notInCall =
            !isRecentRequireReconnect && !CallHandler.getInstance(context).isExistCall && !appLifeCycle.isForeground && TimerHelper.getCurrentTime() - appLifeCycle.timeGotoBackground > OVER_TIME_IN_BACKGROUND
        if (notInCall) {
            handleSendPing.removeMessages(MSG_PING)
            manualDisconnect()
            return
        } else {
            isRecentRequireReconnect = false
        }
        if (condition) {
            xmppScope.launch {
                sendPingIQ()
            }
        }

        // After recent traffic, the next run waits until the interval has passed, plus 1 s. For
        // example, with pingInterval 90000 and the last packet 30000 ms ago, the delay is 90000 −
        // 30000 + 1000 = 61000 ms. Otherwise it waits a full interval.
        if (TimerHelper.getCurrentTime() - lastTimeOfReceivePacket < pingInterval) {
            handleSendPing.sendEmptyMessageDelayed(
                MSG_PING,
                pingInterval - (TimerHelper.getCurrentTime() - lastTimeOfReceivePacket) + 1000
            )
        } else {
            handleSendPing.sendEmptyMessageDelayed(MSG_PING, pingInterval)
        }
    }

    /**
     * Removing the pending MSG_PING ends the loop until startSendPing is called again.
     */
    private fun stopPingAction() {
        isStopPing.set(true)
        handleSendPing.removeMessages(MSG_PING)
    }


    /**
     * A reply updates lastTimeOfReceivePacket and resets the failure count. No reply or an
     * exception adds one failure. On the 4th failure in a row, the connection listener is told the
     * connection closed on error.
     */
    private fun sendPingIQ() {
        if (!isAuthenticated()) return
        val ping = Ping(IQ.Type.GET)
        Timber.d("start send ping iq")
        try {
            if (sendPacketThenWaitingResponse(ping) != null) {
                lastTimeOfReceivePacket = TimerHelper.getCurrentTime()
                countPingFail = 0
            } else {
                Timber.d("ping  failure: " + ++countPingFail)
            }
        } catch (e: Throwable) {
            Timber.e(e)
            countPingFail++
        } finally {
            if (xmppConnectionListener != null && countPingFail > 3) {
                xmppConnectionListener!!.connectionClosedOnError(Exception("ping timeout"))
            }
        }
    }

    /**
     * Throws only when not authenticated, or when a temporary connection cannot be opened. A
     * timeout, a non-IQ reply or any send error is caught and gives null.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(XMPPException::class)
    fun sendPacketThenWaitingResponse(packet: Packet, tempConnection: Boolean = false): IQ? {
        if (tempConnection) {
            initConnectionAsAnonymous()
        }
        if (!isAuthenticated()) {
            throw XMPPException("Not Authenticated")
        }
        xmppConnection?.apply {
            try {
                val resultPacketCollector =
                    createPacketCollector(PacketIDFilter(packet.packetID))
                try {
                    sendPacket(packet)
                    return resultPacketCollector.nextResult(SmackConfiguration.getPacketReplyTimeout()) as IQ
                } finally {
                    resultPacketCollector.cancel()
                }
            } catch (e: Exception) {
                if (e is XMPPException) {
                    runBlocking { checkNotAuthenticate(e.xmppError) }
                }
            }
        }
        return null
    }

    /**
     * Returns the launched Job; sending happens on xmppScope.
     */
    fun sendConfirmDeliveryMessage(
        packId: String,
        to: String,
        messageId: String?,
        status: Int
    ) = xmppScope.launch {
        sendConfirmDeliveryMessageTask(to, this@XMPPManager, packId, status, messageId)
    }

    // The receipt is built and sent by SendPacketXMPP on the current connection.
    private fun sendConfirmDeliveryMessageTask(to: String, xmppManager: XMPPManager, packId: String, status: Int, messageId: String?) =
        SendPacketXMPP(xmppManager.xmppConnection, genPacketIDHelper, reengAccountHandler.myNumber ?: "", configHandler)
            .sendConfirmDeliveryMessage(packId, to, messageId ?: "", status)

    /**
     * cau hinh lai va ket noi lai xmpp
     */
    fun changeConfigXmpp() {
        // Does nothing before the first configuration exists. manualDisconnect clears the
        // configuration, configSmack rebuilds it from current settings, and connectByToken logs in
        // again; the force flag is cleared because the disconnect is not forced.
        if (connectionConfiguration != null) {
            manualDisconnect()
            configSmack()
            xmppScope.launch {
                connectByToken()
            }
        }
    }

    /**
     * ngat ket noi thu cong
     */
    @Synchronized
    fun manualDisconnect(
        needConnectLater: Boolean = false,
        isForceDisconnect: Boolean = false
    ) {
        // The lock is reentrant, so a call made on the same thread while disconnecting, for
        // example through checkNotAuthenticate, returns here instead of starting a second
        // disconnect.
        if (isDisconnecting) return
        this.isForceDisconnect = isForceDisconnect

        isDisconnecting = true
        stopPingAction()
        if (xmppConnection != null) {
            Timber.d("manual disconnect")
            // The connection is closed with an unavailable presence.
            xmppConnection?.disconnect(Presence(Presence.Type.unavailable))
        }
        // Listeners are removed through the connection, so this runs before xmppConnection is set
        // to null.
        removeConnectListener()
        removeAllListener()
        isConnecting = false
        xmppConnection = null
        connectionConfiguration = null
        isDisconnecting = false
        // Reconnects only when the caller asked for it and the network is up.
        if (networkStateHelper.isConnectedNetwork && needConnectLater) {
            xmppScope.launch {
                connectByToken()
            }
        }
    }

    private var isDisconnecting = false

    /**
     * Nulling the fields makes the next addAllListener create new listener objects.
     */
    private fun removeAllListener() {
        Timber.d("remove all listener")
        xmppConnection?.removePacketListener(presenceChangeListener)
        xmppConnection?.removePacketListener(reengMessageListener)
        xmppConnection?.removePacketListener(receiveMessageListener)
        presenceChangeListener = null
        reengMessageListener = null
        receiveMessageListener = null
        removeSASLListener()
    }

    private fun removeConnectListener() {
        xmppConnection?.removeConnectionListener(xmppConnectionListener)
    }

    private fun removeSASLListener() {
        xmppConnection?.removePacketListener(successNonSASLListener)
        successNonSASLListener = null
    }

    fun isConnected(): Boolean {
        return xmppConnection?.isConnected ?: false
    }

    /**
     * Requires both an open socket and a finished login; false when there is no connection.
     */
    fun isAuthenticated(): Boolean {
        xmppConnection?.apply {
            val authenticated = isAuthenticated
            return isConnected && authenticated
        }
        return false
    }

    /**
     * Sets isRecentRequireReconnect, so the next startSendPing pings even when the app is in the
     * background and does not disconnect.
     */
    @Throws(XMPPException::class)
    suspend fun checkAndReconnect(isForce: Boolean = false) {
        if (!isConnected()) {
            isRecentRequireReconnect = true
            connectByToken(isForce)
        }
    }

    /**
     * Going online reconnects through checkAndReconnect. Going offline disconnects, then emits a
     * disconnect state with NO_INTERNET.
     */
    private fun networkStateChange(isOnline: Boolean) {
        Timber.i("network change $isOnline")
        xmppScope.launch {
            if (isOnline) {
                checkAndReconnect()
            } else {
                manualDisconnect()
                stateXMPPPublishSubject.onNext(XMPPState.disconnect(XMPPState.XMPPError.NO_INTERNET))
            }
        }
    }

    fun destroyXMPP() {
    }

    fun logout() {

    }

    fun release() {
    }

    /**
     * Closes and drops the connection without removing listeners, and emits disconnect with
     * NO_INTERNET when the network is down or UNKNOWN otherwise.
     */
    fun destroyAnonymousConnection() {
        xmppConnection?.apply {
            isConnecting = false
            disconnect()
            stopPingAction()
        }
        val errorState =
            if (networkStateHelper.isConnectedNetwork) XMPPState.XMPPError.UNKNOWN else XMPPState.XMPPError.NO_INTERNET
        stateXMPPPublishSubject.onNext(XMPPState.disconnect(errorState))
        xmppConnection = null

    }

    fun emitReengEventPacket(reengEventPacket: ReengEventPacket) {
        reengEventPacketPublish.onNext(reengEventPacket)
    }

    /**
     * A null packet emits nothing.
     */
    fun emitTypingEvent(packet: ReengEventPacket?) {
        packet?.let {
            typingEventPublish.onNext(it)
        }
    }

    /**
     * Receives only the 401 and 409 errors passed through checkNotAuthenticate.
     */
    private val errorXMPPPublishSubject : PublishSubject<XMPPError> by lazy { PublishSubject.create() }

    val errorXMPPObservable: Observable<XMPPError> by lazy { errorXMPPPublishSubject }


    /**
     * A null or blank token is ignored. Otherwise the token goes into the live configuration for
     * the next connect and is saved with the uuid on the stored account.
     */
    fun updateToken(token: String?, uuid: String?) {
        if (token.isNullOrBlank()) return
        connectionConfiguration?.token = token
        reengAccountHandler.reengAccount?.apply {
            this.uuid = uuid
            this.token = token
            reengAccountHandler.saveAccount()
        }
    }

    /**
     * Changes only the in-memory configuration; connectByToken() reads the prekey again from
     * "MY_PREKEY_E2E" in preferences.
     */
    fun updatePreKey(preKey: String?) {
        connectionConfiguration?.prekey = preKey
    }

    init {
        // The subscription lasts as long as the singleton, and each network change goes to
        // networkStateChange.
        networkStateHelper.connectedObservable.subscribe { isOnline -> networkStateChange(isOnline) }
    }

}
