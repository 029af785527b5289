/*
 * Runs the one-time-password step of login, sharing a LoginViewModel with the host LoginActivity.
 * On first creation it asks for a code; the result starts a 60-second resend countdown or shows an
 * error. Typing six digits shows a loading dialog and submits the login. The login result either
 * shows an error message or opens MainChatActivity and finishes the activity. The countdown
 * subscription is held in one field, which is disposed on login success and in onDestroyView.
 */
package com.jalrolix.mochasdknew.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.LoadingDialog
import com.jalrolix.mochasdknew.widget.PinEntryEditText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import android.content.Intent
import timber.log.Timber

class LoginOtpFragment : BaseFragmentFullScreen() {
    private lateinit var tvResendOtp: AppCompatTextView
    private lateinit var tvPhoneNumber: AppCompatTextView
    private lateinit var tvError: AppCompatTextView
    private lateinit var editOtp: PinEntryEditText
    private lateinit var viewModel: LoginViewModel
    /**
     * Gates the resend link. It starts false and becomes true only after a failed OTP request or
     * when the countdown completes.
     */
    private var isCanGenOtp: Boolean = false
    /**
     * Holds the running resend countdown so it can be stopped on login success or when the view is
     * destroyed.
     */
    private var disposable: Disposable? = null
    private var loadingDialog: LoadingDialog? = null


    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_login_otp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to the activity, so it holds the same state as LoginActivity and
        // survives configuration changes.
        viewModel =
            ViewModelProvider(activity!!, (activity as LoginActivity).viewModelFactory).get(
                LoginViewModel::class.java
            )
        // Requests a code only on first creation; a recreated fragment keeps the earlier request
        // instead of sending a new one.
        if (savedInstanceState == null) viewModel.genOtp()
        viewModel.genOtpResult.observe(this, Observer {
            val isSuccess = it.value
            if (isSuccess == true) {
                isCanGenOtp = false
                viewModel.isGetOtpSuccess = true
                Toast.makeText(context!!, R.string.ms_otp_was_sent_to_you, Toast.LENGTH_LONG)
                    .show()
                // Countdown of 60 seconds before another OTP may be requested
                disposable = Observable.intervalRange(0, 60, 0, 1, TimeUnit.SECONDS).subscribeOn(
                    Schedulers.single()
                ).observeOn(AndroidSchedulers.mainThread()).doOnComplete {
                    isCanGenOtp = true
                    tvResendOtp.setText(R.string.ms_resend_otp)
                }.subscribe({
                    if (context != null) {
                        // The range emits 0 through 59, one per second, starting at once, so the
                        // label reads "00:60" on the first tick and "00:1" on the last, just
                        // before doOnComplete restores the plain resend text.
                        tvResendOtp.text = getString(R.string.ms_resend_otp_after, "00:${60-it}")
                    }
                },{
                    Timber.e(it)
                })

            } else {
                tvResendOtp.setText(R.string.ms_resend_otp)
                viewModel.isGetOtpSuccess = false
                isCanGenOtp = true
                Toast.makeText(context!!, R.string.ms_get_otp_error, Toast.LENGTH_LONG)
                    .show()
            }
        })

        viewModel.loginResultLiveData.observe(this, Observer {
            loadingDialog?.dismiss()
            // A null result means login succeeded; any non-null value carries the failure.
            if (it != null) {
                tvError.visibility = View.VISIBLE
                val xmppError = it.xmppError
                if (xmppError != null) {
                    // An XMPP 401 is shown as an invalid code; every other error, with or without
                    // an XMPP error, gets the generic message.
                    if(xmppError.code == 401){
                        tvError.setText(R.string.ms_otp_not_valid)
                    } else tvError.setText(R.string.ms_error_occur)
                } else tvError.setText(R.string.ms_error_occur)
            } else {
                // Stops the countdown before the activity is finished, so its callbacks no longer
                // touch this fragment's views.
                disposable?.dispose()
                Toast.makeText(context, "Login successfully", Toast.LENGTH_LONG).show()
                val homeIntent = Intent(activity!!, MainChatActivity::class.java)
                homeIntent.putExtra("login by code", true)
                startActivity(homeIntent)
                activity?.finish()
            }
        })
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        tvResendOtp = view.findViewById(R.id.tvResendOtp)
        tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber)
        tvPhoneNumber.setText(viewModel.numberStart0)
        tvError = view.findViewById(R.id.tvError)
        editOtp = view.findViewById(R.id.editOtp)
        editOtp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Login fires only when the text reaches exactly six characters. Offline input
                // shows the no-connection message and returns early, so that message stays
                // visible.
                if (s != null && s.length == 6) {
                    if(context!=null){
                        if(!CoreUtils.isOnline(context!!)){
                            tvError.visibility = View.VISIBLE
                            tvError.setText(R.string.ms_no_internet_connection)
                            return
                        }
                    }
                    loadingDialog = LoadingDialog.newInstance(getString(R.string.ms_logging))
                    loadingDialog?.show(fragmentManager!!, LoadingDialog::class.simpleName)
                    viewModel.login(editOtp.text.toString())
                }
                // Any other edit, including one that has just started a login, hides an earlier
                // error.
                if (tvError.visibility == View.VISIBLE) {
                    tvError.visibility = View.INVISIBLE
                }
            }
        })
        tvResendOtp.setOnClickListener {
            if(isCanGenOtp){
                // Clicks during the countdown are ignored; a new request makes the OTP observer
                // restart the countdown.
                viewModel.genOtp()
            }
        }
        tvPhoneNumber.text = viewModel.numberStart0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the countdown with the view, because its callbacks write to tvResendOtp.
        disposable?.dispose()
        disposable = null
    }


}
