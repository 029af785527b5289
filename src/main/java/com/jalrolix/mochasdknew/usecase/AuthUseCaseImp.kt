/*
 * Authenticates a phone number against the messaging backend and opens its XMPP session. genOTP
 * asks for a one-time code and reports back through LiveData. loginByCode connects XMPP with a
 * code the user supplies; checkAuthToken and checkAuthen instead trade a token for a code plus
 * message, file and image domains, which they store through UrlConfigHelper before connecting. The
 * three connect paths keep one order: clear stored data if it belongs to another user, save the
 * login data, connect, then set "has_account". registerRegId and setUserInfo send signed requests
 * built from the stored account and its token.
 */
package com.jalrolix.mochasdknew.usecase

import android.content.Context
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.api.response.OtpResponse
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.Resource
import com.jalrolix.core.model.UrlParam
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.ReengAccount
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseUseCase
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.LoginModel
import com.jalrolix.mochasdknew.util.TimerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.XMPPException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.HashMap

/**
 * Network calls go through apiProvider, which comes from BaseUseCase. Account state is read from
 * and written to ReengAccountHandler.
 */
class AuthUseCaseImp(context: Context) : BaseUseCase(context), AuthUseCase {

    private val xmppManager = XMPPManager.getInstance(context)
    /**
     * Lazy, so the handler is only looked up the first time a method needs the account.
     */
    private val reengAccountHandle: ReengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context)
    }

    private val encryptSharePreferenceUtil: EncryptSharePreferenceUtil by lazy {
        EncryptSharePreferenceUtil.getInstance(context)
    }

    /**
     * Returns the LiveData at once, empty. Exactly one later postValue fills it with the outcome
     * of the enqueued request.
     */
    override fun genOTP(
        regionCode: String,
        number: String
    ): LiveData<Resource<Boolean>> {
        val callback = MutableLiveData<Resource<Boolean>>()
        val param = HashMap<String, String>()
        param["username"] = number
        param["countryCode"] = regionCode
        param["device"] = Build.MANUFACTURER
        param["platform"] = "Android"
        param["os_version"] = "" + Build.VERSION.SDK_INT
        param["revision"] = "38"
        param["version"] = "" + Build.VERSION.CODENAME
        val url = UrlConfigHelper.urlGetOTP()
        // enqueue runs the request off the calling thread. Both callbacks therefore use postValue
        // rather than setValue.
        apiProvider.authApi.getOTP(url, param).enqueue(object : Callback<OtpResponse> {
            override fun onFailure(call: Call<OtpResponse>, t: Throwable) {
                // A transport failure reaches observers as Resource.error carrying the Throwable
                // itself.
                callback.postValue(Resource.error(t))
            }

            override fun onResponse(
                call: Call<OtpResponse>,
                response: Response<OtpResponse>
            ) {
                // The response is handled in a coroutine on Dispatchers.Default inside the SDK
                // scope, not on the Retrofit callback thread.
                InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Default) {
                    if (response.body() != null) {
                        val otpResponse = response.body()!!
                        // Success is posted only when the body carries a non-null first
                        // subscription package; a body without one (an error reply) posts its error.
                        if (otpResponse.subscriptionPackage.isNullOrEmpty()) {
                            callback.postValue(Resource.error(otpResponse.message))
                            return@launch
                        }
                        otpResponse.subscriptionPackage?.let {
                            it[0]?.let { subscriptionPackage ->
                                val urlParam = UrlParam(
                                    otpResponse.ssl,
                                    subscriptionPackage.domainMsg, subscriptionPackage.domainFile, subscriptionPackage.domainFileV1,
                                    subscriptionPackage.domainImg, subscriptionPackage.domainImgV1
                                )
                                // The domains are saved before success is posted. An observer that
                                // reacts to success and builds URLs will therefore already see the
                                // new domains.
                                UrlConfigHelper.getInstance(context)
                                    .saveDomainFromGenOtp(urlParam)
                                callback.postValue(Resource.success(true))
                            }
                        }
                    } else {
                        // For a non-2xx reply Retrofit leaves body() null. The raw error body
                        // text, possibly null, becomes the error message.
                        callback.postValue(Resource.error(response.errorBody()?.string()))
                    }
                }
            }
        })
        return callback
    }

    /**
     * Failures are returned, never thrown: null means connected, and any other exception comes
     * back wrapped in an XMPPException.
     */
    override suspend fun loginByCode(
        model: LoginModel
    ): XMPPException? {
        // For account creation, a new ReengAccount built from the number and region replaces the
        // handler's account before the connection is attempted.
        if (model.isCreateAccount) {
            val reengAccount = ReengAccount(model.number, model.regionCode)
            reengAccountHandle.reengAccount = reengAccount
        }
        try {
            val sdkManager = MochaSDKManager.getInstance()
            // needResetUserData compares the current host and number with the saved login. A
            // different user wipes local data before the new login is saved.
            if (sdkManager.needResetUserData(sdkManager.host, model.number)) {
                sdkManager.clearDataWhenNewUser()
            }
            sdkManager.saveLoginData(sdkManager.host, model.number)
            // A null mechanism or regionCode throws a NullPointerException here. The generic catch
            // returns it wrapped.
            xmppManager.connectByCode(model.otp, model.number, model.mechanism!!, model.regionCode!!)
            // loginOtpSuccess and the "has_account" flag are reached only if connectByCode
            // returned without throwing.
            MochaSDKManager.getInstance().loginOtpSuccess()
            EncryptSharePreferenceUtil.getInstance(context).putBoolean("has_account", true)
            return null
        } catch (e: XMPPException) {
            Timber.e(e)
            return e
        } catch (e: java.lang.Exception) {
            return XMPPException(e)
        } finally {
            // Runs on every exit, including the early returns, so isConnecting is cleared whether
            // the connection succeeded or not.
            xmppManager.isConnecting = false
        }
    }

    /**
     * Success requires all of these: HTTP success, errorCode 200, a non-null first subscription
     * package and a non-null otp. Any other combination falls through to the generic error string
     * at the end.
     */
    override suspend fun checkAuthToken(number: String, token: String, country: String): Resource<Any> {
        val deviceManufacture = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val timeStamp = TimerHelper.getCurrentTime()
        val params = ApiProvider.createBaseMapField(timeStamp, number)
        params["token"] = token
        params["clientType"] = "Android"
        params["revision"] = "38"
        params["deviceName"] = "$deviceManufacture-$deviceModel"
        params["appVersion"] = "1.1.6"
        params["osVersion"] = getAndroidVersion()
        params["country"] = country
        val call = apiProvider.authApi.checkAuthToken(UrlConfigHelper.localUrl("https://api.messaging.example/ReengBackendBiz/sdk/checkTokenAuth"), GsonProvider.gsonInstance.toJson(params))
        try {
            // execute() blocks the current thread until the reply arrives.
            val response = call.execute()
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    if (body.errorCode != 200) {
                        return Resource.error<Any>(body.message)
                    }
                    Timber.d("check authenticate token success ")
                    body.subscriptionPackage?.let {
                        it[0]?.let { subscriptionPackage ->
                            val urlParam = UrlParam(
                                body.ssl,
                                subscriptionPackage.domainMsg, subscriptionPackage.domainFile, subscriptionPackage.domainFileV1,
                                subscriptionPackage.domainImg, subscriptionPackage.domainImgV1
                            )
                            // Domains are stored even if the reply carries no otp and the method
                            // then ends with the generic error.
                            UrlConfigHelper.getInstance(context)
                                .saveDomainFromGenOtp(urlParam)
                            body.otp?.let { otp ->
                                val loginModel = LoginModel(otp, number, country, true, "code", null, null)
                                try {
                                    val sdkManager = MochaSDKManager.getInstance()
                                    if (sdkManager.needResetUserData(sdkManager.host, number)) {
                                        sdkManager.clearDataWhenNewUser()
                                    }
                                    sdkManager.saveLoginData(sdkManager.host, number)
                                    xmppManager.connectByCode(loginModel.otp, loginModel.number, loginModel.mechanism!!, loginModel.regionCode)
                                } catch (e: XMPPException) {
                                    Timber.e("login by code failure: ${e.message}")
                                    return Resource.error(e)
                                }
                                EncryptSharePreferenceUtil.getInstance(context).putBoolean("has_account", true)
                                return Resource.success(Any())
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("login by code failure: ${e.message}")
            return Resource.error(e)
        }
        return Resource.error(context.getString(R.string.ms_error_occur))
    }

    /**
     * Blocking call that returns Resource.success with the server message, or an error. If the
     * in-memory account is missing, it is first loaded from storage so that token, number and
     * language are available.
     */
    override fun registerRegId(regId: String): Resource<in Any> {
        if (reengAccountHandle.reengAccount == null) {
            reengAccountHandle.loadAccount()
        }
        val mToken = reengAccountHandle.token
        val timeStamp = TimerHelper.getCurrentTime()
        // The signature input is myNumber, regId, token and timestamp joined with no separator,
        // keyed by the token. For example, "0901", "abc", "t" and 1700 give "0901abct1700". The
        // timestamp must be the same value sent in the base fields for the server to recompute it.
        val security =
            EncryptData.encryptDataV2(context, StringBuilder(reengAccountHandle.myNumber).append(regId).append(mToken).append(timeStamp).toString(), mToken)
        val deviceManufacture = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val params = ApiProvider.createBaseMapField(timeStamp, reengAccountHandle.myNumber)
        params["regid"] = regId
        params["clientType"] = "Android"
        params["revision"] = "38"
        params["security"] = security
        params["platform"] = "Android"
        params["os_version"] = getAndroidVersion()
        params["version"] = "1.1.6"
        params["device"] = "$deviceManufacture-$deviceModel"
        params["device_id"] = CoreUtils.getUuidApp(context)
        params["language"] = reengAccountHandle.language
        val url = UrlConfigHelper.urlSetRegId()
        try {
            val response = apiProvider.authApi.registerRegId(url, params).execute()
            if (response.isSuccessful) {
                // A 2xx reply counts as success only when the body exists and its errorCode is
                // 200.
                val success = response.body() != null && response.body()!!.errorCode == 200
                if (success) {
                    Timber.d("register regId success")
                    return Resource.success(response.body()?.message)
                } else {
                    Timber.d("register regId failure")
                    return Resource.error(response.body()?.message)
                }
            }
        } catch (e: Exception) {
            return Resource.error(e)
        }

        // Reached only when the HTTP status is not successful.
        return Resource.error(context.getString(R.string.ms_error_occur))
    }

    /**
     * Maps SDK_INT to a release name for API 19 and for 21 through 31. Any other level, for
     * example 20 or 32 and above, yields "unknown".
     */
    private fun getAndroidVersion(): String {
        return when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.KITKAT -> "4"
            Build.VERSION_CODES.LOLLIPOP -> "5.0"
            Build.VERSION_CODES.LOLLIPOP_MR1 -> "5.1"
            Build.VERSION_CODES.M -> "6.0"
            Build.VERSION_CODES.N -> "7.0"
            Build.VERSION_CODES.N_MR1 -> "7.1"
            Build.VERSION_CODES.O -> "8.0"
            Build.VERSION_CODES.O_MR1 -> "8.1"
            Build.VERSION_CODES.P -> "9"
            Build.VERSION_CODES.Q -> "10"
            Build.VERSION_CODES.R -> "11"
            Build.VERSION_CODES.S -> "12"
            else -> "unknown"
        }
    }

    /**
     * Sends the account's JSON profile to the server. The reply is only logged, and exceptions
     * from execute() propagate to the caller.
     */
    override fun setUserInfo(reengAccount: ReengAccount) {
        val myNumber = reengAccount.number
        val timeStamp = TimerHelper.getCurrentTime()
        val info = reengAccount.jsonObject.toString()
        val revision = "38"
        val createFriend = "0"
        // The signature covers number, info, platform, revision, createFriend, token and
        // timestamp, in that order, keyed by the passed account's token. Changing any sent value
        // without changing this string breaks verification.
        val security = EncryptData.encryptDataV2(context, StringBuilder(myNumber).append(info).append("Android").append(revision).append(createFriend).append(reengAccount.token).append(timeStamp).toString(), reengAccount.token)
        // The base fields take the handler's stored number, while msisdn uses the number of the
        // account passed in.
        val params = ApiProvider.createBaseMapField(timeStamp, reengAccountHandle.myNumber)
        params["msisdn"] = myNumber
        params["info"] = info
        params["revision"] = revision
        params["security"] = security
        params["timestamp"] = timeStamp.toString()
        params["security"] = security
        params["platform"] = "Android"
        params["desktop"] = "0"

        val url = UrlConfigHelper.urlSetUserInfo()
        val response = apiProvider.commonApi.postApi(url, params).execute()
        response?.body()?.let {
            Logger.d(it.string())
        }
    }

    /**
     * Takes host, country and language from MochaSDKManager instead of arguments. The account is
     * built from the reply's profile fields rather than from a number passed in.
     */
    suspend fun checkAuthen(token: String): Resource<Any> {
        val deviceManufacture = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val timeStamp = TimerHelper.getCurrentTime()
        val instance = MochaSDKManager.getInstance()
        val countryCode = instance.countryCode
        val languageCode = instance.languageCode
        val host = instance.host

        val params = HashMap<String, String>()
        params["timestamp"] = timeStamp.toString()
        params["token"] = token
        params["host"] = host
        params["client_type"] = "Android"
        params["revision"] = "38"
        params["device_name"] = "$deviceManufacture-$deviceModel"
        params["app_version"] = "1.1.6"
        params["os_version"] = getAndroidVersion()
        params["country_code"] = countryCode
        params["countryCode"] = countryCode
        params["languageCode"] = languageCode
        val url = UrlConfigHelper.urlCheckTokenAuth()
        val call = apiProvider.authApi.checkAuthToken(url, params)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    if (body.errorCode != 200) {
                        return Resource.error<Any>(body.message)
                    }
                    Timber.d("check authenticate token success ")
                    // The account is built and saved as soon as errorCode is 200. It therefore
                    // persists even when the later package or otp checks fail and the method
                    // returns the generic error.
                    val account = ReengAccount(body.phoneNumber, countryCode)
                    account.tokenApp = token
                    account.uuid = body.uuid
                    // Missing name, avatar and birthday are stored as empty strings rather than
                    // null.
                    account.userName = body.fullName ?: ""
                    account.avatarUrl = body.avatar ?: ""
                    account.birthDay = body.birthday ?: ""
                    account.gender = body.gender_2
                    val handler = ReengAccountHandler.getInstance(context)
                    handler.reengAccount = account
                    handler.saveAccount()
                    // An empty package list makes get(0) throw. The outer catch returns that as an
                    // error.
                    val subscriptionPackage = body.subscriptionPackage?.get(0)
                    if (subscriptionPackage != null) {
                        val urlParam = UrlParam(body.ssl, subscriptionPackage.domainMsg, subscriptionPackage.domainFile, subscriptionPackage.domainFileV1, subscriptionPackage.domainImg, subscriptionPackage.domainImgV1)
                        UrlConfigHelper.getInstance(context).saveDomainFromGenOtp(urlParam)
                        val otp = body.otp
                        if (otp != null) {
                            // The number used for the reset check and the connection comes from
                            // the server reply.
                            val number = body.phoneNumber
                            try {
                                val sdkManager = MochaSDKManager.getInstance()
                                if (sdkManager.needResetUserData(sdkManager.host, number)) {
                                    sdkManager.clearDataWhenNewUser()
                                }
                                sdkManager.saveLoginData(sdkManager.host, number)
                                ReengAccountHandler.getInstance(context).reengAccount
                                val loginModel = LoginModel(otp, number, countryCode, true, "code", null, null)
                                xmppManager.connectByCode(loginModel.otp, loginModel.number, loginModel.mechanism!!, loginModel.regionCode)
                            } catch (e: XMPPException) {
                                Timber.e("login by code failure: ${e.message}")
                                return Resource.error(e)
                            }
                            EncryptSharePreferenceUtil.getInstance(context).putBoolean("has_account", true)
                            return Resource.success(Any())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("login by code failure: ${e.message}")
            return Resource.error(e)
        }
        return Resource.error(context.getString(R.string.ms_error_occur))
    }
}
