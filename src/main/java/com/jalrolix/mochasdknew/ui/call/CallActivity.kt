/*
 * Runs the full-screen voice and video call screen: it checks for a saved account, shows itself
 * over the lock screen, works out how the call was started from the launch intent, and then starts
 * or answers the call through the shared CallHandler once microphone and camera permission is
 * granted. CallActivityView draws the call and reports user actions back through ViewCallDelegate.
 * A proximity sensor and two wake locks manage the screen during audio calls. Picture-in-picture
 * mode gets overlay buttons whose broadcasts come back to the inner CallBroadcast receiver. An
 * EventBus StopCallEvent or an XMPP error ends the call from outside.
 */
package com.jalrolix.mochasdknew.ui.call

import android.Manifest.permission
import android.app.Activity
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.jalrolix.core.AppLifeCycleManager
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.event.StopCallEvent
import com.jalrolix.mochasdknew.notificaiton.SDKNotificationManager
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.login.LoginActivity
import com.jalrolix.mochasdknew.util.isAlive
import com.jalrolix.mochasdknew.util.openApplicationDetailsSetting
import com.jalrolix.mochasdknew.util.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.packet.XMPPError

import timber.log.Timber

/**
 * Acts as the proximity SensorEventListener and as the delegate that CallActivityView calls for
 * video changes, accept clicks and PiP parameter refreshes.
 */
class CallActivity : BaseChatActivity(), SensorEventListener,
    CallActivityView.ViewCallDelegate {

    //key start call from button in App
    companion object {
        /**
         * One request code is shared by every permission request here, and
         * onRequestPermissionsResult only reacts to this code.
         */
        private const val REQUEST_CAMERA_AUDIO_PERMISSION = 0xa6 //166
        /**
         * Action of the broadcast intents that createRemoteAction builds for the PiP buttons, and
         * the only action in CallBroadcast's filter.
         */
        private const val ACTION_CONTROL_PIP = "action_control_pip"
        /**
         * Extra that carries one of the END_CALL_TYPE to ACCEPT_CALL_TYPE values, so one broadcast
         * action can serve every PiP button.
         */
        private const val EXTRA_CONTROL_TYPE = "extra_control_type"

        const val PARTNER_NUMBER_KEY = "partner_number_key"
        const val END_CALL_KEY = "end_call_key"
        const val IS_VIDEO_CALL_KEY = "is_video_key"
        const val ANSWER_CALL_KEY = "is_answer_call_key"
        /**
         * Read in onCreate, either from the "bundle_key" bundle or from the top-level extras, to
         * pick between the INSIDE, OUT_SIDE and BACK start paths.
         */
        const val ACTION_CALL_KEY = "action_key"
        //action call out bound
        const val ACTION_CALL_INSIDE = 0
        /**
         * With this action the SDK is set up through initForCallDirect first, and the call only
         * starts in its initDataCallback.
         */
        const val ACTION_CALL_OUT_SIDE = 1
        /**
         * With this action the partner number and video flag come from the "bundle_key" bundle,
         * not from data saved by a static starter.
         */
        const val ACTION_CALL_BACK = 2

        /**
         * The same tag is used for both wake locks created in onCreate.
         */
        private const val WAKE_LOG_TAG = "Mochacall: wake log"

        /**
         * Refuses blocked numbers with a toast, stores the call data in the CallHandler singleton
         * before launching, and starts the activity in a new task because the caller may not own
         * one.
         */
        fun startCallFromApp(
            context: Activity,
            jidNumber: String,
            partnerName: String?,
            isVideo: Boolean,
            actionType: Int = ACTION_CALL_INSIDE
        ) {
            val conversationDBHandle = ConversationHandler.getInstance(context)
            if (conversationDBHandle.isBlockedUser(jidNumber)) {
                ToastUtils.showToast(context, R.string.ms_blocked_user_not_support)
                return
            }
            val intent = Intent(context, CallActivity::class.java)
            intent.putExtra(ACTION_CALL_KEY, actionType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val callHandler = CallHandler.getInstance(context)
            // The data is saved before startActivity, so onCreate can already read getIsCallout
            // and isCaller for this call when it picks the permissions to check.
            callHandler.startSaveDataCall(
                jidNumber,
                isVideo,
                namePartnerRequest = partnerName
            )
            callHandler.setCurrentCallState(ACTION_CALL_INSIDE)
            context.startActivity(intent)
        }

        /**
         * Follows the same steps as startCallFromApp but takes any Context and passes 1 and
         * isCallBack positionally to startSaveDataCall instead of a partner name.
         */
        fun startCallActivity(
            context: Context,
            jidNumber: String,
            isVideo: Boolean,
            actionType: Int = ACTION_CALL_INSIDE,
            isCallBack: Boolean = false
        ) {
            val conversationDBHandle = ConversationHandler.getInstance(context)
            if (conversationDBHandle.isBlockedUser(jidNumber)) {
                ToastUtils.showToast(context, R.string.ms_blocked_user_not_support)
                return
            }
            val intent = Intent(context, CallActivity::class.java)
            intent.putExtra(ACTION_CALL_KEY, actionType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val callHandler = CallHandler.getInstance(context)
            callHandler.startSaveDataCall(
                jidNumber,
                isVideo,
                1,
                isCallBack
            )
            callHandler.setCurrentCallState(ACTION_CALL_INSIDE)
            context.startActivity(intent)
        }

        /**
         * Each PiP button needs its own request code because PendingIntent matching ignores
         * extras; without distinct codes, intents that differ only in EXTRA_CONTROL_TYPE would map
         * to one pending intent.
         */
        private const val REQUEST_CODE_AUDIO = 10
        private const val REQUEST_CODE_VIDEO = 11
        private const val REQUEST_CODE_END_CALL = 12
        /**
         * Works out to 13, one above the end-call code, so accept and end never share a pending
         * intent.
         */
        private const val REQUEST_CODE_ACCEPT_CALL = REQUEST_CODE_END_CALL + 1
        private const val END_CALL_TYPE = 0
        private const val ON_OFF_AUDIO_TYPE = 1
        private const val ON_OFF_VIDEO_TYPE = 2
        private const val ACCEPT_CALL_TYPE = 3
        /**
         * Proximity readings from -4 to 4 inclusive count as near: 0 selects the screen-off
         * proximity wake lock, 5 selects the partial wake lock.
         */
        private const val SENSOR_SENSITIVITY = 4

        /**
         * Sets no ACTION_CALL_KEY, so onCreate falls back to ACTION_CALL_INSIDE and relies on call
         * state that CallHandler already holds.
         */
        fun startIncomingCall(context: Context) {
            val intent = Intent(context, CallActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            @Suppress("DEPRECATION")
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND)
            context.startActivity(intent)
        }
    }

    /**
     * The CallHandler singleton, set in onCreate; almost every lifecycle method here reads call
     * state from it.
     */
    private var callHandler: CallHandler? = null
    /**
     * Set to null in onDestroy; the layout listener and onEvent check for null so they do nothing
     * or just finish after that.
     */
    private var callViewHandler: CallActivityView? = null
    private var sensorManager: SensorManager? = null
    private var proximity: Sensor? = null
    private var pm: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Set only when the user taps the settings button in the permission dialog; the next onResume
     * rechecks permissions and then clears it.
     */
    private var isOpenSettingPermission = false
    /**
     * True while a system permission dialog is open, so onUserLeaveHint does not push a caller
     * into PiP because of that dialog.
     */
    private var isRequestingPermission = false
    private var isBackPressBefore = false
    /**
     * Set in onStop and cleared in onStart; onPictureInPictureModeChanged uses it to tell closing
     * the PiP window apart from expanding it.
     */
    private var isStopped = false
    private var disposableLogout: Disposable? = null
    /**
     * Keeps registerSensor from registering twice and unRegisterSensor from unregistering when
     * nothing is registered.
     */
    private var isRegisterdSensor = false
    private var actionCall: Int = ACTION_CALL_INSIDE
    /**
     * -1 means no PiP layout has been seen yet; the first PiP layout pass stores the root width
     * here as the normal PiP size.
     */
    private var widthViewPiP = -1
    private var widthViewPiPZoom = -1
    private var heightViewPiPZoom = -1
    /**
     * Created lazily the first time PiP is entered and unregistered in onDestroy only if it was
     * created.
     */
    private var callBroadcast: CallBroadcast? = null
    /**
     * The stream that volume keys controlled before the call, restored by
     * enableVolumeControl(false).
     */
    private var originVolumeControl: Int = 0

    /**
     * The order matters: the account check, then the window flags, then the view and action
     * resolution, and only then the permission check, because the start paths need callHandler,
     * callViewHandler and actionCall.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        val preference = EncryptSharePreferenceUtil.getInstance(applicationContext)
        // Without the "has_account" flag the user is sent to login and the method returns before
        // any call, sensor or EventBus setup.
        if (!preference.getBoolean("has_account")) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setUpFlagFullScreen()
        // From O_MR1 on, the activity methods show it over the lock screen and wake the display;
        // older releases use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Keeps the display on for the whole call and still lets the device lock while it is on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)

        //get origin volume controll
        originVolumeControl = volumeControlStream

        // Sets a light navigation bar with the call screen's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val flags = window.decorView.systemUiVisibility
            val newFlags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.decorView.systemUiVisibility = newFlags
            window.navigationBarColor = ContextCompat.getColor(this, R.color.ms_color_navi_bar)
        }
        setContentView(R.layout.ms_activity_call)


        callHandler = CallHandler.getInstance(applicationContext)

        // The bundle wins when it is present: a bundle without ACTION_CALL_KEY gives
        // ACTION_CALL_INSIDE even if the top-level extra says 1.
        val intent = intent
        if (intent != null) {
            val dataBundle = intent.getBundleExtra("bundle_key")
            if (dataBundle != null) {
                actionCall = dataBundle.getInt(ACTION_CALL_KEY, ACTION_CALL_INSIDE)
            } else {
                actionCall = intent.getIntExtra(ACTION_CALL_KEY, ACTION_CALL_INSIDE)
            }
        }

        val localCallHandler = callHandler!!
        // The view is built before the start paths run because drawAllStateView, answerCall and
        // acceptCallAfterHasPermission may be called right after.
        val tmpCallViewHandler = CallActivityView(this, localCallHandler)
        tmpCallViewHandler.viewCallDelegate = this
        callViewHandler = tmpCallViewHandler

        // For a call back, the call data is saved here, before the permission set is chosen, so
        // getIsCallout reflects this call.
        if (actionCall == ACTION_CALL_BACK) {
            //case call out from call back, action = 2. save data of the call
            val intentCallBack = intent
            val bundCallBack = intentCallBack.getBundleExtra("bundle_key")
            if (bundCallBack != null) {
                val numberCallout = bundCallBack.getString(PARTNER_NUMBER_KEY)
                val isVideoCall = bundCallBack.getBoolean(IS_VIDEO_CALL_KEY, false)
                callHandler?.startSaveDataCall(
                    numberCallout ?: "",
                    isVideoCall
                )
            }

        }

        // Runs only on a fresh start; a re-created activity skips it so the call is not started or
        // answered a second time.
        if (savedInstanceState == null) {
            var isAllowCall = true
            // If getIsCallout is true only the microphone is needed; otherwise the camera is
            // needed too.
            val arrPermission: Array<String> = if (callHandler!!.getIsCallout()) {
                arrayOf(permission.RECORD_AUDIO)
            } else {
                arrayOf(permission.RECORD_AUDIO, permission.CAMERA)
            }
            for (permission in arrPermission) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    isAllowCall = false
                }
            }
            if (isAllowCall) {
                if (actionCall == ACTION_CALL_OUT_SIDE) {
                    // The callback is stored before initForCallDirect is called, and the coroutine
                    // switches to Main because the start and answer steps touch views; onDestroy
                    // clears the callback.
                    MochaSDKManager.getInstance().initDataCallback = {
                        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                            callHandler!!.startCallAfterCheckPermission()
                            enableVolumeControl(true)
                            val intentCall = this@CallActivity.intent
                            this@CallActivity.checkAndAnswerCall(intentCall)
                        }
                    }
                    MochaSDKManager.getInstance().initForCallDirect()
                } else if (actionCall == ACTION_CALL_INSIDE) {
                    // If the call has already started, the screen is only redrawn, which is the
                    // case when the activity is reopened during a call.
                    if (callHandler?.isStartedCall() == true) {
                        callViewHandler?.drawAllStateView()
                    } else {
                        //check isExistCall
                        callHandler!!.startCallAfterCheckPermission()
                    }
                    enableVolumeControl(true)
                    val intentCall = intent
                    this.checkAndAnswerCall(intentCall)
                }else if (actionCall == ACTION_CALL_BACK){
                    loadDataForActionCallback()
                }
            }else{
                // Only callers and incoming calls opened with the answer flag are asked for
                // permission now; a plain ringing screen asks later, when clickAcceptCall runs.
                if (callHandler?.isCaller() == true) {
                    isRequestingPermission = true
                    ActivityCompat.requestPermissions(
                        this,
                        arrPermission,
                        REQUEST_CAMERA_AUDIO_PERMISSION
                    )
                } else {
                    val intent = getIntent()
                    val dataBundle = intent?.getBundleExtra("bundle_key")
                    if (dataBundle != null) {
                        val isAnswerCall = dataBundle.getBoolean(ANSWER_CALL_KEY, false)
                        if (isAnswerCall) {
                            isRequestingPermission = true
                            ActivityCompat.requestPermissions(
                                this,
                                arrPermission,
                                REQUEST_CAMERA_AUDIO_PERMISSION
                            )
                        }
                    }
                }
            }
        }

        // Only the receiving side starts the call service from here.
        if (callHandler != null && !(callHandler!!.isCaller())) {
            callHandler?.checkStartCallService(this)
        }

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        proximity = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The proximity lock blanks the screen while the phone is near the face, the partial lock
        // keeps the CPU running otherwise; onSensorChanged acquires them and unRegisterSensor and
        // onDestroy release them.
        proximityWakeLock = pm!!.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            WAKE_LOG_TAG
        )
        wakeLock = pm!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOG_TAG)

        // Any XMPP error ends the call and logs the user out; the subscription is disposed in
        // onDestroy.
        disposableLogout = XMPPManager.getInstance(applicationContext).errorXMPPObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { error: XMPPError ->
                callHandler?.handleEndCall(false)
                onLogout()
            }

        if (callViewHandler != null) {
            // PiP changes are worked out from root size changes: the first PiP pass stores the
            // width, a different width means a resized window, and the same width means the normal
            // size.
            callViewHandler!!.constraintLayoutRoot
                ?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    if (callViewHandler == null) {
                        return@addOnLayoutChangeListener
                    }
                    val constraintLayoutRoot = callViewHandler!!.constraintLayoutRoot
                    // A pass where left, right and top are unchanged is ignored, even if bottom
                    // changed.
                    if (constraintLayoutRoot == null || (left == oldLeft && right == oldRight && top == oldTop)) {
                        return@addOnLayoutChangeListener
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
                        // A root that is still full screen width means the PiP animation has not
                        // finished yet, so that pass is ignored.
                        if (constraintLayoutRoot.width == PhoneSizeHolder.widthPixels) {
                            return@addOnLayoutChangeListener
                        }
                        if (widthViewPiP == -1) {
                            //compute size mode
                            widthViewPiP = constraintLayoutRoot.width
                            Timber.d("enteredPiPMode")
                            callViewHandler?.enteredPiPMode()
                        } else if (constraintLayoutRoot.width != widthViewPiP) {
                            Timber.d("zoomPiPMode")
                            //zoom size
                            callViewHandler?.zoomPiPMode(
                                constraintLayoutRoot.width,
                                constraintLayoutRoot.height
                            )
                        } else {
                            //normal
                            Timber.d("normalPiPMode")
                            callViewHandler?.enteredPiPMode()
                        }
                    } else {
                        // Outside PiP, a recorded PiP width means the window was shown in PiP
                        // before, so the view goes back to the full layout.
                        if (widthViewPiP != -1) {
                            //exit PiP Mode
                            Timber.d("exitedPiPMode")
                            callViewHandler?.exitedPiPMode()
                        }
                    }
                }
        }
        //cancel notification in screen opening app
        callHandler?.cancelNotificationMissCall()
        // Registering here delivers a sticky StopCallEvent that was posted before this activity
        // existed, so a call stopped elsewhere closes this screen right away.
        if (!(EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Does nothing without the "bundle_key" bundle; a missing partner number is saved as an empty
     * string before the call starts.
     */
    private fun loadDataForActionCallback() {
        val intentCallBack = intent
        val bundCallBack = intentCallBack.getBundleExtra("bundle_key")
        if (bundCallBack != null) {
            val numberCallout = bundCallBack.getString(PARTNER_NUMBER_KEY)
            val isVideoCall = bundCallBack.getBoolean(IS_VIDEO_CALL_KEY, false)
            callHandler?.startSaveDataCall(
                numberCallout ?: "",
                isVideoCall
            )
            callHandler?.startSaveDataCall(
                numberCallout ?: "",
                isVideoCall
            )
            callHandler?.startCallAfterCheckPermission()
        }
    }

    /**
     * Passes the new intent straight to checkAndAnswerCall; the activity's intent property keeps
     * the original.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent")
        if (intent != null) {
            this.checkAndAnswerCall(intent)
        }
    }

    /**
     * Returns false at the first missing permission after asking for the whole set; the answer
     * arrives later in onRequestPermissionsResult.
     */
    private fun checkPermissionForCall(audioOnly: Boolean): Boolean {
        val permissions: Array<String> = if (audioOnly) {
            arrayOf(permission.RECORD_AUDIO)
        } else {
            arrayOf(permission.RECORD_AUDIO, permission.CAMERA)
        }
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isRequestingPermission = true
                ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    REQUEST_CAMERA_AUDIO_PERMISSION
                )
                return false
            }
        }
        return true
    }

    /**
     * Checks the same permissions without showing a prompt, for heads-up calls that must not open
     * a permission dialog.
     */
    private fun checkPermissionCall(audioOnly: Boolean): Boolean {
        val permissions: Array<String> = if (audioOnly) {
            arrayOf(permission.RECORD_AUDIO)
        } else {
            arrayOf(permission.RECORD_AUDIO, permission.CAMERA)
        }
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Answers only when permission is already held and the bundle's answer flag is true; otherwise
     * a permission request runs and onRequestPermissionsResult comes back here.
     */
    internal fun checkAndAnswerCall(intent: Intent) {
        if (callHandler != null) {
            if (checkPermissionForCall(callHandler!!.getIsCallout())) {
                val bundle = intent.getBundleExtra("bundle_key")
                if (bundle != null) {
                    val isAnswerCall = bundle.getBoolean(ANSWER_CALL_KEY, false)
                    if (isAnswerCall) {
                        callHandler!!.handleAnswerCall(false)
                        callViewHandler?.answerCall()
                    }
                }
            }
        }
    }

    /**
     * Handles the result of every permission request in this activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        isRequestingPermission = false
        // An empty result, for example when the dialog is cancelled, changes nothing but the
        // isRequestingPermission flag.
        if (requestCode == REQUEST_CAMERA_AUDIO_PERMISSION && grantResults.isNotEmpty()) {
            // When everything is granted, the same start path as in onCreate runs for the current
            // actionCall.
            if (grantResults.all {
                    it == PackageManager.PERMISSION_GRANTED
                }) {
                if (actionCall == ACTION_CALL_OUT_SIDE) {
                    MochaSDKManager.getInstance().initDataCallback = {
                        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                            callHandler!!.startCallAfterCheckPermission()
                            enableVolumeControl(true)
                            val intent = intent
                            checkAndAnswerCall(intent)
                        }
                    }
                    MochaSDKManager.getInstance().initForCallDirect()
                } else if (actionCall == ACTION_CALL_INSIDE) {
                    callHandler!!.startCallAfterCheckPermission()
                    enableVolumeControl(true)
                    val intent = intent
                    checkAndAnswerCall(intent)
                }else if(actionCall == ACTION_CALL_BACK){
                    loadDataForActionCallback()
                }
                // On the receiving side the view is also told that the call can now be accepted.
                if (!(callHandler!!.isCaller()) && callViewHandler != null) {
                    callViewHandler!!.acceptCallAfterHasPermission()
                }
            } else {
                // Only RECORD_AUDIO is used for the rationale check; no rationale after a denial
                // means the user blocked the prompt, so only the settings screen can grant it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val showRationale = shouldShowRequestPermissionRationale(
                        permission.RECORD_AUDIO
                    )
                    if (!showRationale) {
                        //show popup open setting request permission
                        val content = getString(
                            R.string.ms_open_setting_permission,
                            getString(R.string.ms_permission_camera_and_microphone)
                        )
                        // The flag is set only when the user goes to settings, so the onResume
                        // that follows this result does not end the call.
                        DialogConfirm.Builder().setTitle(R.string.ms_allow_permission)
                            .setMessage(content)
                            .setPositiveCallback {
                                isOpenSettingPermission = true
                                openApplicationDetailsSetting()
                            }
                            .setNegativeCallback {
                                //handle in case reject at the last time
                                if (callHandler?.isCaller() == true) {
                                    callHandler?.handleEndCall(false)
                                }
                            }
                            .show(supportFragmentManager)
                    } else {
                        // A denial that can still be asked again ends the call for the caller,
                        // while a receiver's screen stays as it is.
                        if (callHandler?.isCaller() == true) {
                            callHandler?.handleEndCall(false)
                        }
                    }
                } else {
                    if (callHandler?.isCaller() == true) {
                        callHandler?.handleEndCall(false)
                    }
                }
            }
        }
    }

    /**
     * The sensor is registered on every resume because onPause unregisters it.
     */
    override fun onResume() {
        super.onResume()
        callViewHandler?.onResume()
        checkRegisterSensor()

        //check if receiver in calling, when turn on screen we need cancel heads up
        if (callHandler != null && !(callHandler!!.isCaller())) {
            if (callHandler != null && callHandler!!.isShowingHeadsUp) {
                // The argument tells cancelHeadsUp whether permission is already held, checked
                // without a prompt.
                callHandler?.cancelHeadsUp(checkPermissionCall(callHandler!!.getIsCallout()))
            }
        }

        // Back from the app settings screen: the permissions are checked again and the normal
        // start path runs if they are granted, otherwise the caller's call ends.
        if (isOpenSettingPermission) {
            //open setting application to allow permission
            var accept = true
            val arrPermission: Array<String>
            if (callHandler!!.getIsCallout()) {
                arrPermission = arrayOf(permission.RECORD_AUDIO)
            } else {
                arrPermission = arrayOf(permission.RECORD_AUDIO, permission.CAMERA)
            }
            for (permission in arrPermission) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    accept = false
                }
            }
            if (accept) {
                if (actionCall == ACTION_CALL_OUT_SIDE) {
                    MochaSDKManager.getInstance().initDataCallback = {
                        InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main) {
                            callHandler!!.startCallAfterCheckPermission()
                            enableVolumeControl(true)
                            val intent = intent
                            checkAndAnswerCall(intent)
                        }
                    }
                    MochaSDKManager.getInstance().initForCallDirect()
                } else if (actionCall == ACTION_CALL_INSIDE) {
                    callHandler!!.startCallAfterCheckPermission()
                    enableVolumeControl(true)
                    val intent = intent
                    checkAndAnswerCall(intent)
                }else if(actionCall == ACTION_CALL_BACK){
                    loadDataForActionCallback()
                }
                if (!callHandler!!.isCaller()) {
                    callViewHandler?.acceptCallAfterHasPermission()
                }
            } else {
                if (callHandler?.isCaller() == true) {
                    callHandler?.handleEndCall(false)
                }
            }
            // Cleared whatever the outcome, so only the first resume after the settings screen is
            // handled here.
            isOpenSettingPermission = false
        }
    }

    /**
     * unRegisterSensor also releases both wake locks, so no lock stays held while the activity is
     * in the background.
     */
    override fun onPause() {
        super.onPause()
        callViewHandler?.onPause()
        unRegisterSensor()
        Timber.d("onPause")
    }

    //region handler PiP mode
    private fun getParamPiP(): PictureInPictureParams? {
        // Returns null without a handler. Example: a caller before state 198 gets mic and end
        // call; a receiver at 198 or above with video allowed gets mic, camera and end call; a
        // receiver below 198 gets accept and end call.
        if (callHandler != null) {
            /* Create an aspect ratio */
            val rational = Rational(6, 10)

            var listRemoteAction: ArrayList<RemoteAction> = arrayListOf()

            //audio call
            if (callHandler!!.isCaller() || callHandler!!.getCurrentCallState() >= 198) {
                // The icon and label show the current microphone state, so the parameters must be
                // rebuilt after each toggle.
                listRemoteAction.add(
                    createRemoteAction(
                        if (callHandler!!.isEnableAudio()) R.drawable.ms_ic_mic_on_pip else R.drawable.ms_ic_mic_off_pip,
                        if (callHandler!!.isEnableAudio()) R.string.ms_mic_on else R.string.ms_mic_off,
                        REQUEST_CODE_AUDIO,
                        ON_OFF_AUDIO_TYPE
                    )
                )

                // The camera button needs both state 198 or above and isAllowVideoCall.
                if (callHandler!!.getCurrentCallState() >= 198 && callHandler!!.isAllowVideoCall()) {
                    listRemoteAction.add(
                        createRemoteAction(
                            if (callHandler!!.isEnableVideoCall()) R.drawable.ms_ic_camera_on_pip else R.drawable.ms_ic_camera_off_pip,
                            if (callHandler!!.isEnableVideoCall()) R.string.ms_camera_on else R.string.ms_camera_off,
                            REQUEST_CODE_VIDEO,
                            ON_OFF_VIDEO_TYPE
                        )

                    )
                }
            } else {
                listRemoteAction.add(
                    createRemoteAction(
                        R.drawable.ms_ic_accept_call_pip,
                        R.string.ms_end_call_pip,
                        REQUEST_CODE_ACCEPT_CALL,
                        ACCEPT_CALL_TYPE
                    )
                )
            }

            // The end call button is always added last, in every case.
            listRemoteAction.add(
                createRemoteAction(
                    R.drawable.ms_ic_call_pip,
                    R.string.ms_end_call_pip,
                    REQUEST_CODE_END_CALL,
                    END_CALL_TYPE
                )
            )

            // the sourceRectHint specifies the area which will be transitioned from
            // when the user enters PiP mode (e.g. when they press Home).
            val sourceRectHint = Rect()
            // The rect gets the root view's visible area on screen; it stays empty if the view is
            // gone.
            callViewHandler?.constraintLayoutRoot?.getGlobalVisibleRect(sourceRectHint)

            // A 6:10 ratio, 0.6, gives a portrait PiP window.
            return PictureInPictureParams.Builder()
                .setAspectRatio(rational)
                .setSourceRectHint(sourceRectHint)
                .setActions(listRemoteAction)
                .build()
        }
        return null
    }

    /**
     * Create a [RemoteAction]. It is used as an action icon on the overlay
     * of the picture-in-picture mode.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createRemoteAction(iconId: Int, title: Int, requestCode: Int, controlType: Int): RemoteAction {
        // The package is set on the intent so the broadcast goes only to this app; the request
        // code keeps each button's pending intent separate.
        val icon: Icon = Icon.createWithResource(this, iconId)
        val titleString = getString(title)
        val intent = Intent(ACTION_CONTROL_PIP)
        intent.setPackage(packageName)
        //add type remote action
        intent.putExtra(EXTRA_CONTROL_TYPE, controlType)

        val pendingIntent = PendingIntent.getBroadcast(
            this,
            requestCode,
            intent,
            SDKNotificationManager.getFlagUpdate()
        )
        // The title is used for both the label and the content description.
        return RemoteAction(icon, titleString, titleString, pendingIntent)
    }
    //endregion

    override fun onStart() {
        // Resets isStopped before the PiP mode callback can read it, and resumes video after
        // coming back.
        super.onStart()
        isStopped = false
        isEnablePiP()
        callViewHandler?.onStart()
        callHandler?.resumeVideoWhenStart()
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop")
        // Set before the view's onStop so a PiP close that happens after stopping is treated as
        // ending the call.
        isStopped = true
        callViewHandler?.onStop()
        isEnablePiP()
        if (callHandler != null && callHandler!!.isEnableVideoCall()) {
            callHandler?.pauseVideoWhenStop()
        }
        // An incoming call that is still at state 180 when the screen is hidden gets a heads-up
        // notification so the user can still answer or reject.
        if (callHandler != null && !callHandler!!.isCaller() && callHandler!!.getCurrentCallState() == 180) {
            //show heads up for phone reject
            callHandler?.forceShowHeadsUp(checkPermissionCall(callHandler!!.getIsCallout()))
        }
    }

    override fun onDestroy() {
        // Unregisters from EventBus first so no StopCallEvent reaches the activity while it is
        // being torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        Timber.d("onDestroy")

        disposableLogout?.dispose()
        disposableLogout = null

        // The SDK callback is set only for out-side starts; clearing it keeps a later SDK init
        // from calling into this destroyed activity.
        if (actionCall == ACTION_CALL_OUT_SIDE) {
            MochaSDKManager.getInstance().initDataCallback = null
        }
        callViewHandler?.onDestroy()
        callViewHandler = null
        enableVolumeControl(false)
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
        }
        if (proximityWakeLock != null && proximityWakeLock!!.isHeld) {
            proximityWakeLock!!.release()
        }
        wakeLock = null
        proximityWakeLock = null

        // The receiver is registered only after entering PiP, so it is unregistered only if it
        // exists.
        callBroadcast?.let {
            unregisterReceiver(it)
        }

    }

    /**
     * While enabled, the volume keys change the voice call stream; disabling restores the stream
     * saved in onCreate.
     */
    internal fun enableVolumeControl(enable: Boolean){
        val enableVolume: Int = if (enable) {
            AudioManager.STREAM_VOICE_CALL
        } else {
            originVolumeControl
        }
        volumeControlStream = enableVolume
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    /**
     * Neither branch releases the other lock, so after near and then far readings both may be held
     * until unRegisterSensor or onDestroy.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        if (sensorEvent.sensor.type == Sensor.TYPE_PROXIMITY) {
            if (sensorEvent.values[0] >= -SENSOR_SENSITIVITY && sensorEvent.values[0] <= SENSOR_SENSITIVITY) {
                if (proximityWakeLock != null && !proximityWakeLock!!.isHeld) {
                    proximityWakeLock!!.acquire()
                }
            } else {
                if (wakeLock != null && !wakeLock!!.isHeld) {
                    wakeLock!!.acquire()
                }
            }
        }
    }

    /**
     * && binds tighter than ||, so PiP is tried for a caller with no open permission dialog, or
     * for any call at state 198 or above.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (callHandler != null && (isRequestingPermission == false && callHandler!!.isCaller()
                    || callHandler!!.getCurrentCallState() >= 198)
        ) {
            //user press home, try to enter PiP mode
            checkEnterToPiPMode()
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
    }

    /**
     * On entry the PiP button receiver is registered; on exit, isStopped picks between closing the
     * call and going back to the full call screen.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        Timber.d("onPictureInPictureModeChanged")
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        AppLifeCycleManager.getInstance().pictureModeChange(this, isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            checkRegisterBroadcast()
        } else {
            if (isStopped) {
                //close call
                callViewHandler?.closePiPMode()
            } else {
                //back to call
                callViewHandler?.exitPictureMode()
            }
        }
    }

    override fun onPictureInPictureRequested(): Boolean {
        return super.onPictureInPictureRequested()
    }

    /**
     * Callers and calls at 198 or above try PiP and fall back to a normal back; a ringing incoming
     * call at 180 shows a heads-up and goes back; in other states back is ignored.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onBackPressed() {
        if (callHandler != null) {
            //in case not allow enter PiP ==>
            if (callHandler!!.isCaller() || callHandler!!.getCurrentCallState() >= 198) {
                if (!checkEnterToPiPMode()) {
                    super.onBackPressed()
                }
            } else if (!callHandler!!.isCaller() && callHandler!!.getCurrentCallState() == 180) {
                //show heads up for phone reject
                callHandler?.forceShowHeadsUp(callHandler!!.getIsCallout())
                super.onBackPressed()
            }
        }
    }

    //region handerling listener, events of view
    @RequiresApi(Build.VERSION_CODES.O)
    private fun checkEnterToPiPMode(): Boolean {
        // Returns true only after entering PiP; it requires an existing call and the per-app PiP
        // permission, which the user can turn off in settings, and shows a toast when that
        // permission is off.
        Timber.d("checkEnterToPiPMode")
        //return true if has allow receipt
        if (callHandler != null && callHandler!!.isExistCall()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mode: Int

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                    mode = appOps.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        applicationInfo.uid,
                        packageName
                    )
                } else {
                    val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                    @Suppress("DEPRECATION")
                    mode = appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        applicationInfo.uid,
                        packageName
                    )

                }
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    val paramPiP = getParamPiP()
                    paramPiP?.let {
                        enterPictureInPictureMode(it)
                        callViewHandler?.enterPictureMode()
                        return true
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        R.string.ms_please_allow_pip_call,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        return false
    }

    /**
     * Registers only once; the receiver is not exported, which works because the PiP pending
     * intents target this package.
     */
    private fun checkRegisterBroadcast() {
        if (callBroadcast == null) {
            val filter = IntentFilter()
            filter.addAction(ACTION_CONTROL_PIP)
            callBroadcast = CallBroadcast()
            ContextCompat.registerReceiver(
                this,
                callBroadcast,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Called by the view when call state changes, so the PiP buttons are rebuilt while the
     * activity is in PiP.
     */
    override fun onGetParamPiP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInPictureInPictureMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val paramPiP = getParamPiP()
                paramPiP?.let {
                    setPictureInPictureParams(it)
                }
            }
        }
    }

    /**
     * Uses the same check as checkEnterToPiPMode and returns false below Android O.
     */
    private fun isEnablePiP(): Boolean {
        var isEnable = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                isEnable = appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    applicationInfo.uid,
                    packageName
                ) == AppOpsManager.MODE_ALLOWED

            } else {
                val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                @Suppress("DEPRECATION")
                isEnable = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    applicationInfo.uid,
                    packageName
                ) == AppOpsManager.MODE_ALLOWED

            }
        }
        return isEnable
    }

    /**
     * Returns true from Android Q on.
     */
    private fun hasSupportPiP(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Turning video on or off changes whether the proximity sensor should be active.
     */
    override fun changeVideoCall() {
        checkRegisterSensor()
    }

    /**
     * If permission is missing, a request runs and acceptance continues from
     * onRequestPermissionsResult.
     */
    override fun clickAcceptCall() {
        //check permission
        if (callHandler != null && checkPermissionForCall(callHandler!!.getIsCallout())) {
            callViewHandler?.acceptCallAfterHasPermission()
        }
    }

    /**
     * The proximity sensor is used only for audio calls: if either side has video it is
     * unregistered and the wake locks are released, otherwise it is registered once.
     */
    private fun checkRegisterSensor() {
        Timber.d("checkRegisterSensor")
        callHandler?.let {
            if (it.isEnableVideoCall() == true || it.isPartnerEnableVideoCall() == true) {
                //unRegisterSensor
                unRegisterSensor()
            } else {
                if (!isRegisterdSensor) {
                    registerSensor()
                }
            }
        }
    }

    /**
     * Marks the sensor registered before calling registerListener, so a second call while
     * registered is skipped by checkRegisterSensor.
     */
    private fun registerSensor() {
        isRegisterdSensor = true
        sensorManager?.registerListener(
            this, proximity, SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * The wake locks are released even when the sensor was never registered, so this is also a
     * safe way to drop them.
     */
    private fun unRegisterSensor() {
        if (isRegisterdSensor) {
            sensorManager?.unregisterListener(this)
            isRegisterdSensor = false
        }
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
        }
        if (proximityWakeLock != null && proximityWakeLock!!.isHeld) {
            proximityWakeLock!!.release()
        }
    }
    //endregion

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: StopCallEvent) {
        // The sticky event is removed in every case, so a later CallActivity does not get the same
        // stop on registration.
        if (isAlive()) {
            //handle when stop call from other
            if (callViewHandler != null) {
                callViewHandler?.clickFinishCall()
            } else {
                finish()
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }


    private fun createListAction() {

    }

    /**
     * Turns PiP button broadcasts into view actions; after each toggle or accept the parameters
     * are rebuilt so the buttons follow the new call state; unknown types, including the default
     * -1, are ignored.
     */
    inner class CallBroadcast : BroadcastReceiver() {

        @RequiresApi(Build.VERSION_CODES.O)
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let<Intent, Unit> {
                val callType = it.getIntExtra(EXTRA_CONTROL_TYPE, -1)

                when (callType) {
                    END_CALL_TYPE -> {
                        callViewHandler?.handleEndCal()
                    }
                    ON_OFF_AUDIO_TYPE -> {
                        callViewHandler?.toggleAudioPiP()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val paramPiP = getParamPiP()
                            paramPiP?.let {
                                setPictureInPictureParams(it)
                            }
                        }
                    }
                    ON_OFF_VIDEO_TYPE -> {
                        callViewHandler?.toggleVideoPiP()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val paramPiP = getParamPiP()
                            paramPiP?.let {
                                setPictureInPictureParams(it)
                            }
                        }
                    }
                    ACCEPT_CALL_TYPE -> {
                        // Answers through the handler and the view, the same pair of steps as
                        // checkAndAnswerCall, without a permission check.
                        callHandler?.handleAnswerCall(false)
                        callViewHandler?.answerCall()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val params = getParamPiP()
                            params?.let {
                                setPictureInPictureParams(it)
                            }
                        }
                    }
                }
            }
        }
    }

}
