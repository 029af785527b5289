/*
 * Drives a phone-number login screen: clickContinue checks the entered number and stores the
 * string CoreUtils.isValidPhoneNumber returns in numberStart0, genOtp then requests a one-time
 * code for it, and login sends that code to sign in. Results reach the UI as LiveData:
 * genOtpResult for the code request, loginResultLiveData for the sign-in outcome and errorPhone
 * for validation messages. Both genOtp and login read numberStart0 with a non-null assertion, so
 * clickContinue must have returned true before either is called.
 */
package com.jalrolix.mochasdknew.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.LoginModel
import com.jalrolix.mochasdknew.usecase.AuthUseCase
import com.jalrolix.mochasdknew.usecase.AuthUseCaseImp
import com.jalrolix.mochasdknew.util.EventLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.XMPPException

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    var isGetOtpSuccess: Boolean = false
    private val authUseCase: AuthUseCase by lazy { AuthUseCaseImp(app) }

    private val genOtpTrigger = MutableLiveData<Boolean>()
    val genOtpResult: LiveData<Resource<Boolean>> =
        Transformations.switchMap(genOtpTrigger) {
            authUseCase.genOTP(
                MochaSDKManager.getInstance().countryCode,
                numberStart0!!
            )
        }

    private val loginResultMutableLiveData = EventLiveData<XMPPException>()
    val loginResultLiveData: LiveData<XMPPException> = loginResultMutableLiveData

    val errorPhone: EventLiveData<String> by lazy {
        EventLiveData<String>()
    }


    private val eventInitData: EventLiveData<Boolean> by lazy {
        EventLiveData<Boolean>()
    }

    val initDataComplete: LiveData<Boolean> get() = eventInitData


    var numberStart0: String? = null

    fun clickContinue(numberInput: String): Boolean {
        if (numberInput.isEmpty()) {
            errorPhone.postValue(getApplication<Application>().getString(R.string.ms_phone_invalid))
        }
        // A null return marks the number invalid; the field is overwritten on every call, so a
        // later invalid entry clears an earlier valid one.
        numberStart0 = CoreUtils.isValidPhoneNumber(numberInput)
        if (numberStart0 != null) {
            return true
        } else {
            errorPhone.postValue(getApplication<Application>().getString(R.string.ms_phone_invalid))
            return false
        }
    }

    fun login(otp: String) {
        viewModelScope.launch {
            val loginModel =
                LoginModel(
                    otp, numberStart0!!,
                    MochaSDKManager.getInstance().countryCode, true, "code", null, null
                )

            // Log in on the background dispatcher, publish the result on the calling scope
            loginResultMutableLiveData.setValue(
                withContext(AppExecutors.getInstance().dispatcher) {
                    authUseCase.loginByCode(loginModel)
                }
            )


        }
    }


    fun initData() {
        viewModelScope.launch {
            launch(Dispatchers.Default) {
            }
        }
    }


    fun genOtp() {
        // setValue must run on the main thread; setting true again still re-runs switchMap because
        // MutableLiveData notifies on every set.
        genOtpTrigger.value = true

    }


}
