/*
 * Keeps the server-driven calling and end-to-end encryption settings for the process, loading them
 * from encrypted preferences when the single instance is built. updateConfigFromServer compares
 * each Presence field with the value held in memory and writes only the ones that differ. It also
 * registers a pre-key when chat or call encryption switches on. processEventConfig reads the
 * config keys carried by a message packet and, for a REGID key, notifies the registered
 * ConfigListener objects. The setEnable and setCallout setters change memory only and write
 * nothing to preferences.
 */
package com.jalrolix.core.handler

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.mochasdknew.e2e.E2EUtils
import com.jalrolix.util.Log
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.ReengMessagePacket

class ConfigHandler private constructor(val context: Context) {
    companion object {
        const val KEY_DISABLE_DEBUG = "DISABLE_DEBUG"
        const val KEY_ENABLE_DEBUG = "ENABLE_DEBUG"

        const val KEY_DISABLE_UPLOAD = "DISABLE_UPLOG"
        const val KEY_ENABLE_UPLOAD = "ENABLE_UPLOG"

        const val KEY_UPLOG_DEBUG = "UPLOG_DEBUG"
        const val KEY_UPLOG_KQI = "UPLOG_KQI"

        const val KEY_RESEND_MSG = "RESEND_MSG"
        const val KEY_REGID = "REGID"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ConfigHandler? = null

        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside synchronized stops two threads from each building one. Because the
         * field is volatile, other threads see the published instance. Once an instance exists,
         * later calls ignore their context argument.
         */
        fun getInstance(context: Context): ConfigHandler =
            instance ?: synchronized(this) {
                instance ?: ConfigHandler(context).also { instance = it }
            }
    }

    /**
     * This is created on first use, which happens inside init, so the preference reads below start
     * as soon as construction begins.
     */
    private val encryptSharePreferenceUtil: EncryptSharePreferenceUtil by lazy {
        EncryptSharePreferenceUtil.getInstance(
            context
        )
    }
    private val callbacks: MutableList<ConfigListener> = ArrayList()
    /**
     * init replaces these defaults with stored values, except fCallViaFS, which stays at -2 until
     * setEnableFCallViaFS or a Presence sets it. A value of -1 for either e2e setting reads as
     * disabled.
     */
    var calloutState: Int = -2
    var fCallViaFS: Int = -2
    var e2eConfigChat: Int = -1
    var e2eConfigCall: Int = -1
    var operator: String? = null
    var avnoNumber: String? = null
    var callOutGlobalState: Int = 0

    private var isCalloutGlobal = false
    private var isEnableCallout = false
    private var isEnableFCallViaFS = false

    init {
        calloutState = encryptSharePreferenceUtil.getInt(
            "callout_state_key", 0
        )
        callOutGlobalState = encryptSharePreferenceUtil.getInt(
            "enable_callout_global_key", 0
        )
        e2eConfigChat = encryptSharePreferenceUtil.getInt(
            "ms_e2e_config_chat", -1
        )
        e2eConfigCall = encryptSharePreferenceUtil.getInt(
            "ms_e2e_config_call", -1
        )
        operator = encryptSharePreferenceUtil.getString(
            "mocha_operator_key"
        )
        avnoNumber = encryptSharePreferenceUtil.getString(
            "avno_number_key"
        )


        // The singleton is assigned before the pre-key step below, so any getInstance call made on
        // this thread during that step returns this object rather than building a second one.
        instance = this

        // Registration runs only on API 19 or later, and only when the chat or the call setting is
        // exactly 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isEnableE2eChat() || isEnableE2eCall()) {
                val e2EUtils = E2EUtils.getInstance(context)
                e2EUtils.registerPreKey()
            }
        }
    }

    fun setEnableCallout(enableCallout: Boolean) {
        isEnableCallout = enableCallout
        calloutState = if (enableCallout) 1 else 0
    }

    /**
     * Any nonzero state counts as enabled, including the initial -2 and negative server values.
     * isCalloutGlobal and isEnableFCallViaFS, by contrast, require exactly 1.
     */
    fun isEnableCallout(): Boolean {
        return calloutState != 0
    }

    fun isCalloutGlobal(): Boolean {
        return this.callOutGlobalState == 1
    }

    fun setCalloutGlobal(calloutGlobal: Boolean) {
        this.isCalloutGlobal = calloutGlobal
        this.callOutGlobalState = if (calloutGlobal) 1 else 0
    }

    fun setEnableFCallViaFS(enableFCallViaFS: Boolean) {
        this.isEnableFCallViaFS = enableFCallViaFS
        this.fCallViaFS = if (enableFCallViaFS) 1 else 0
    }

    fun isEnableFCallViaFS(): Boolean {
        return fCallViaFS == 1
    }

    fun updateConfigFromServer(presence: Presence) {
        Log.e(
            ConfigHandler::class.java.canonicalName,
            "updateConfigFromServer"
        )
        // A value of -1 from the server leaves fCallViaFS unchanged, and a null operator keeps the
        // cached one.
        if (presence.fCallViaFS != -1) {
            this.fCallViaFS = presence.fCallViaFS
            encryptSharePreferenceUtil.putInt(
                "mocha_call_via_FS",
                this.fCallViaFS
            )
        }
        if (presence.operator != null) {
            operator = presence.operator
            encryptSharePreferenceUtil.putString(
                "mocha_operator_key",
                operator!!
            )
        }

        // Unlike operator, a differing null is accepted here. For example, a cached "123" and a
        // null in the presence stores null.
        if (presence.avnoNumber != avnoNumber) {
            avnoNumber = presence.avnoNumber
            encryptSharePreferenceUtil.putString(
                "avno_number_key",
                avnoNumber
            )
        }
        if (presence.calloutGlobalEnable != this.callOutGlobalState) {
            this.callOutGlobalState = presence.calloutGlobalEnable
            encryptSharePreferenceUtil.putInt(
                "enable_callout_global_key",
                this.callOutGlobalState
            )
        }

        if (calloutState != presence.callOut) {
            calloutState = presence.callOut
            encryptSharePreferenceUtil.putInt(
                "callout_state_key",
                calloutState
            )
        }

        if (e2eConfigChat != presence.e2eChatEnable) {
            e2eConfigChat = presence.e2eChatEnable
            encryptSharePreferenceUtil.putInt(
                "ms_e2e_config_chat",
                e2eConfigChat
            )
            // The pre-key is registered only on a change to 1. If chat is already 1, nothing
            // happens, and a change from 1 to 0 only stores 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && e2eConfigChat == 1) {
                val e2EUtils = E2EUtils.getInstance(context)
                e2EUtils.registerPreKey()
            }
        }
        if (e2eConfigCall != presence.e2eCallEnable) {
            e2eConfigCall = presence.e2eCallEnable
            encryptSharePreferenceUtil.putInt(
                "ms_e2e_config_call",
                e2eConfigCall
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && e2eConfigCall == 1) {
                val e2EUtils = E2EUtils.getInstance(context)
                e2EUtils.registerPreKey()
            }
        }

    }

    /**
     * The debug and upload keys match branches with empty bodies. The KEY_UPLOG and KEY_RESEND_MSG
     * values match no branch. Only REGID notifies listeners, in the order they were added, and a
     * null key list is skipped.
     */
    fun processEventConfig(packet: ReengMessagePacket) {
        val listConfig = packet.keyConfig
        listConfig?.forEach {
            when (it){
                KEY_DISABLE_DEBUG, KEY_DISABLE_UPLOAD -> {
                }
                KEY_ENABLE_DEBUG, KEY_ENABLE_UPLOAD -> {
                }
                KEY_REGID -> {
                    callbacks.forEach { listener ->
                        listener.onResendRegistrationToken()
                    }
                }
            }
        }
    }

    /**
     * Duplicates are detected with equals, so each listener is notified once per REGID key.
     */
    fun addListener(configListener: ConfigListener) {
        if (!callbacks.contains(configListener)) {
            callbacks.add(configListener)
        }
    }

    fun removeListener(configListener: ConfigListener) {
        callbacks.remove(configListener)
    }

    interface ConfigListener {
        /**
         * The default body only logs, so an implementer has to override it to actually resend the
         * token.
         */
        fun onResendRegistrationToken() {
            Log.e(
                this.javaClass.canonicalName,
                "onResendRegistrationToken"
            )
        }
    }

    fun isEnableE2eChat(): Boolean {
        return e2eConfigChat == 1
    }

    fun isEnableE2eCall(): Boolean {
        return e2eConfigCall == 1
    }
}
