/*
 * Shows a full-screen incoming-call screen for the call that CallHandler holds, waking and
 * unlocking the device, and lets the user answer, switch the speaker or hang up. onCreate sends
 * users without a stored account to LoginActivity and finishes when CallHandler reports no call.
 * Otherwise it registers this activity as a call-state listener, binds the views and prepares the
 * proximity sensor and wake locks. The layout starts in ringing or answered form from
 * CallHandler's state, and an intent extra can answer at once, on launch and through onNewIntent.
 * CallHandler sends timer text and call end back through timeCall and endCall, an XMPP error ends
 * the call and logs out, and onDestroy undoes the listener, subscription, volume stream and held
 * wake locks.
 */
package com.jalrolix.mochasdknew.ui.fake_call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.handler.call.CallStateListener
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.notificaiton.CallNotificationManager
import com.jalrolix.mochasdknew.ui.login.LoginActivity
import com.jalrolix.mochasdknew.util.AnimationUtil
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.RoundedImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import timber.log.Timber

class FakeCallActivity : BaseChatActivity(), SensorEventListener,
    CallStateListener, View.OnClickListener {
    private lateinit var tvTime: AppCompatTextView
    private lateinit var tvName: AppCompatTextView
    private lateinit var tvInformation: AppCompatTextView
    private lateinit var rootViewControl: ConstraintLayout
    private lateinit var imgAvatarBackground: AppCompatImageView
    private lateinit var btnAnswerCall: AppCompatImageView
    private lateinit var btnSwitchSpeaker: AppCompatImageView
    private lateinit var btnEndCall: AppCompatImageView
    private lateinit var imgAvatar: RoundedImageView
    private lateinit var constraintLayoutRoot: ConstraintLayout
    private lateinit var callHandler: CallHandler
    /**
     * Local copy of the speaker setting. switchSpeaker flips it, sends it to CallHandler and
     * redraws the icon, so it counts as off until the first tap.
     */
    private var isEnableSpeaker = false
    private var isAnswerCall = false
    private var callState = 0
    /**
     * Volume stream the activity had before this screen changed anything, so
     * enableVolumeControl(false) can put it back.
     */
    private var originVolumeControl = 0
    private var layoutEndCall: LinearLayout? = null
    private var layoutAnswerCall: LinearLayout? = null
    private var tvEndCall: AppCompatTextView? = null

    /**
     * Subscription to the XMPP error stream made in onCreate. onDestroy disposes it so the logout
     * callback stops once the activity is gone.
     */
    private var disposableLogout: Disposable? = null

    //sensor
    private var sensorManager: SensorManager? = null
    /**
     * Null when the device has no proximity sensor.
     */
    private var proximity: Sensor? = null
    /**
     * Both wake locks are created in onCreate, acquired only by proximity readings in
     * onSensorChanged and released only in onDestroy.
     */
    private var proximityWakeLock: WakeLock? = null
    private var pm: PowerManager? = null
    private var wakeLock: WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        val pref = EncryptSharePreferenceUtil.getInstance(applicationContext)
        // Without the stored has_account flag the call screen is never shown. The user is sent to
        // login, and the activity finishes before any window or call setup.
        if (!pref.getBoolean("has_account")) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // From API 27 these activity-level calls show the screen over the lock screen and wake the
        // display. The window flags below request the same on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(
                Context.KEYGUARD_SERVICE
            ) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        // Lets the layout draw behind the system bars, which is why bindView adds the navigation
        // bar height to the controls' bottom margin.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        originVolumeControl = volumeControlStream
        callHandler = CallHandler.getInstance(applicationContext)
        // With no call to show, the activity finishes before the listener is added or any view is
        // bound.
        if (!callHandler.isExistCall) {
            finish()
            return
        }
        callHandler.addCallStateListener(this)
        // Passes control to the notification manager now that the full screen is showing.
        CallNotificationManager.getInstance(applicationContext).checkCancelHeadsUpFakeCall()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor =
                resources.getColor(R.color.ms_colorTransparent)
        }
        setContentView(R.layout.ms_fake_call_activity)
        callHandler = CallHandler.getInstance(applicationContext)
        if (!callHandler.isExistCall) {
            finish()
        }
        callHandler.addCallStateListener(this)
        bindView()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        proximity = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        pm = getSystemService(POWER_SERVICE) as PowerManager
        proximityWakeLock = pm!!.newWakeLock(32, WAKE_LOG_TAG)
        // Kept as a partial lock under the same tag, and taken for far readings in
        // onSensorChanged.
        wakeLock = pm!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOG_TAG)

        // Any XMPP error ends the fake call and then calls onLogout. observeOn moves this work to
        // the main thread because it touches the activity.
        disposableLogout = XMPPManager.getInstance(applicationContext).errorXMPPObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                callHandler.handleEndFakeCall()
                onLogout()
            }

        val intent = intent
        // A launch intent that carries the answer flag answers the call without a tap.
        checkAndAnswerCall(intent)
    }

    /**
     * Must run after setContentView and after callHandler is assigned, since it reads the caller's
     * name, avatar, address and current state.
     */
    private fun bindView() {
        constraintLayoutRoot = findViewById(R.id.rootView)
        imgAvatar = findViewById(R.id.avatar)
        tvName = findViewById(R.id.txtName)
        btnEndCall = findViewById(R.id.icCancelCall)
        tvTime = findViewById(R.id.tvTime)
        btnAnswerCall = findViewById(R.id.icAnswerCall)
        btnSwitchSpeaker = findViewById(R.id.icSpeaker)
        tvInformation = findViewById(R.id.txtInformation)
        rootViewControl = findViewById(R.id.rootControl)
        imgAvatarBackground = findViewById(R.id.imgAvatarBackground)
        layoutEndCall = findViewById(R.id.layout_cancel_call)
        layoutAnswerCall = findViewById(R.id.layout_answer_call)
        tvEndCall = findViewById(R.id.tv_cancel_call)
        btnEndCall.setOnClickListener(this)
        btnAnswerCall.setOnClickListener(this)
        btnSwitchSpeaker.setOnClickListener(this)
        constraintLayoutRoot.setOnClickListener(this)
        tvName.text = callHandler.getFakeCallName()
        ImageShowManager.showImageOfficial(
            imgAvatar, callHandler.getFakeCallAvatar(), callHandler.getFakeCallFrom() ?: ""
        )
        // 180: the fake call is still ringing
        if (callHandler.currentCallState == 180) {
            showCallReceiveLayout()
        } else {
            handleViewAnswerCall()
        }
        // Looks up the platform's navigation bar height by name, and the id is 0 when that
        // resource is missing, leaving the margin as laid out. For example, if Utils.dpToPx(70f)
        // returns 210 and the bar is 144 px, the bottom margin becomes 354 px.
        val resourceId = resources.getIdentifier(
            "navigation_bar_height",
            "dimen",
            "android"
        )
        if (resourceId > 0) {
            val navigationBarHeight =
                resources.getDimensionPixelSize(resourceId)
            val params = rootViewControl.layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin =
                Utils.dpToPx(70f, this) + navigationBarHeight
            rootViewControl.layoutParams = params
        }
    }

    /**
     * A later intent for the running instance is checked the same way as the launch intent, so an
     * answer request that arrives afterwards still answers the call.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent")
        if (intent != null) {
            checkAndAnswerCall(intent)
        }
    }

    /**
     * Answers only when the intent has a bundle under bundle_key whose is_answer_call_key is true.
     * A missing bundle or key leaves the call as it is.
     */
    private fun checkAndAnswerCall(intent: Intent) {
        val bundle = intent.getBundleExtra("bundle_key")
        if (bundle != null && bundle.getBoolean("is_answer_call_key", false)) {
            callHandler.handleAcceptFakeCall()
            handleViewAnswerCall()
        }
    }

    override fun onResume() {
        super.onResume()
        // Proximity readings are received only while the activity is resumed, and onPause
        // unregisters them.
        sensorManager?.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because the no-account path finishes before callHandler is ever assigned.
        if (::callHandler.isInitialized) {
            callHandler.removeCallStateListener(this)
        }
        disposableLogout?.dispose()
        disposableLogout = null
        enableVolumeControl(false)
        // Release is skipped for locks never acquired, since releasing an unheld reference-counted
        // wake lock throws.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        if (proximityWakeLock?.isHeld == true) {
            proximityWakeLock?.release()
        }
        wakeLock = null
        proximityWakeLock = null
    }

    /**
     * true selects the voice-call stream for the hardware volume keys, and false returns to the
     * stream saved in onCreate.
     */
    private fun enableVolumeControl(enable: Boolean) {
        volumeControlStream = if (enable) {
            AudioManager.STREAM_VOICE_CALL
        } else { // must reset to origin value
            originVolumeControl
        }
    }

    /**
     * Near readings acquire the proximity wake lock, and far readings acquire the partial lock
     * instead. For example, 0.0 counts as near and 5.0 as far. The isHeld checks keep each lock
     * from being taken twice, and neither lock is released here.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            val distance = event.values[0]
            if (distance >= -SENSOR_SENSITIVITY && distance <= SENSOR_SENSITIVITY) {
                if (proximityWakeLock?.isHeld == false) {
                    proximityWakeLock?.acquire()
                }
            } else {
                if (wakeLock?.isHeld == false) {
                    wakeLock?.acquire()
                }
            }
        }
    }

    /**
     * Accuracy changes need no handling, so the method is left empty.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Set by the first back press and cleared by the 3-second timer in onBackPressed.
     */
    private var isBackPressBefore = false

    /**
     * super.onBackPressed is never called. The first press shows a hint and re-arms after 3
     * seconds; a second press within that time ends the call.
     */
    override fun onBackPressed() {
        if (!isBackPressBefore) {
            isBackPressBefore = true
            val message = R.string.ms_click_again_to_end_call
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            // The timer's subscription is not kept, because its only job is to clear the flag.
            Observable.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isBackPressBefore = false }
        } else {
            handleEndCal()
        }
    }

    /**
     * CallHandler callback with the elapsed-time text, shown exactly as given.
     */
    override fun timeCall(time: String?) {
        tvTime.text = time
    }

    override fun onClick(v: View?) {
        // Taps on the root view are registered in bindView but match no branch, so they do
        // nothing.
        when (v!!.id) {
            R.id.icCancelCall -> {
                AnimationUtil.animationScale(btnEndCall)
                handleEndCal()
            }
            R.id.icSpeaker -> {
                AnimationUtil.animationScale(btnSwitchSpeaker)
                switchSpeaker()
            }
            R.id.icAnswerCall -> {
                AnimationUtil.animationScale(btnAnswerCall)
                // The layout switches to the answered form before CallHandler is told to accept.
                handleViewAnswerCall()
                callHandler.handleAcceptFakeCall()
            }
        }
    }

    /**
     * Ends the call from the user's side: it shows the ended label, tells CallHandler and detaches
     * this listener. It then finishes after 800 ms so the label stays visible.
     */
    private fun handleEndCal() {
        tvTime.setText(R.string.ms_call_ended)
        callHandler.handleEndFakeCall()
        callHandler.removeCallStateListener(this)
        tvTime.postDelayed({
            finish()
        }, 800)
    }

    private fun switchSpeaker() {
        isEnableSpeaker = !isEnableSpeaker
        callHandler.setEnableSpeaker(isEnableSpeaker)
        setImageBtnSpeaker()
    }

    private fun setImageBtnSpeaker() {
        val srcResId = if (isEnableSpeaker) {
            R.drawable.ms_ic_speaker_on
        } else {
            R.drawable.ms_ic_call_speaker_off
        }
        btnSwitchSpeaker.setImageResource(srcResId)
    }

    /**
     * Call ended by CallHandler: the activity detaches and finishes after one second, and
     * isHandleState is not read.
     */
    override fun endCall(isHandleState: Boolean) {
        callHandler.removeCallStateListener(this)
        btnAnswerCall.postDelayed({ finish() }, 1000)
    }

    /**
     * Answered form: the speaker button shows, the answer button and end-call caption hide, and
     * the end-call layout's right edge is tied to the parent's right with no left margin.
     */
    private fun handleViewAnswerCall() {
        btnSwitchSpeaker.visibility = View.VISIBLE
        layoutAnswerCall?.visibility = View.GONE
        tvEndCall?.visibility = View.GONE
        val params = ConstraintSet()
        // Cloning the current constraints first means only the end-call layout's right link and
        // left margin change when applied.
        params.clone(rootViewControl)
        params.connect(layoutEndCall!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        params.setMargin(layoutEndCall!!.id, ConstraintSet.LEFT, 0)
        params.applyTo(rootViewControl)
    }

    /**
     * Ringing form, the reverse of handleViewAnswerCall: the right link is cleared and the side
     * margin comes from a dimension resource.
     */
    private fun showCallReceiveLayout() {
        layoutAnswerCall?.visibility = View.VISIBLE
        btnAnswerCall.setOnClickListener(this)
        btnSwitchSpeaker.visibility = View.GONE
        tvEndCall?.visibility = View.VISIBLE
        val params = ConstraintSet()
        params.clone(rootViewControl)
        params.clear(layoutEndCall!!.id, ConstraintSet.RIGHT)
        params.setMargin(layoutEndCall!!.id, ConstraintSet.LEFT, resources.getDimensionPixelSize(
            R.dimen.ms_margin_side_button_call
        ))
        params.applyTo(rootViewControl)
    }

    companion object {
        /**
         * Half-width of the near band in sensor units, so readings from -4 to 4 count as near.
         */
        private const val SENSOR_SENSITIVITY = 4
        private const val WAKE_LOG_TAG = "Mochacall: wake log"

        /**
         * Starts the screen from any context. NEW_TASK is needed when that context is not an
         * activity, and the addFlags calls repeat flags already set, so they change nothing.
         */
        fun startIncomingCall(context: Context) {
            val intent = Intent(context, FakeCallActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_FROM_BACKGROUND
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            context.startActivity(intent)
        }
    }
}
