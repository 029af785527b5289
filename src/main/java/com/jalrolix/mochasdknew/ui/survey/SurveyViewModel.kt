/*
 * Manages polls inside a conversation: it loads one poll by id, creates polls, adds options and
 * casts votes. Create, add-option and vote each post a signed form to the server. On success they
 * record the poll the server returns in SurveyHandler and send a message of type 17 to the
 * conversation. Results reach the UI through two lazily created LiveData: one shared by loading
 * and creating, one for voting, each carrying Resource.success or Resource.error. The instance
 * registers as a message listener at construction and unregisters in onCleared; incoming survey
 * messages for the poll last passed to loadSurvey fire the change LiveData. Create and vote run on
 * the SDK coroutine scope rather than viewModelScope, so their requests continue after the view
 * model is cleared.
 */
package com.jalrolix.mochasdknew.ui.survey

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.contact.TimeHelper
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.SurveyHandler
import com.jalrolix.core.listener.MessageHandlerListener
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.Survey
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseLoadConversationViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.util.TimerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Acts as a MessageHandlerListener so onReceiveMessage can tell the screen when the poll being
 * shown changes.
 */
class SurveyViewModel(application: Application) : BaseLoadConversationViewModel(application),
    MessageHandlerListener {
    /**
     * Shared by loadSurvey and createSurvey. It stays null until one of them or
     * createSurveyLiveData creates it, so observers must get it through createSurveyLiveData to
     * receive every result.
     */
    var _createSurveyLivedata: MutableLiveData<Resource<Survey>>? = null
    /**
     * Holds vote results and is created by voteOption or voteOptionLiveData. Note that addOption
     * posts nothing here itself; voteOption posts its outcome.
     */
    var _voteSurveyLivedata: MutableLiveData<Resource<Survey>>? = null
    /**
     * Id of the poll last passed to loadSurvey. onReceiveMessage compares incoming message file
     * ids against it.
     */
    private var currentSurvey: String? = null
    private var surveyHandler: SurveyHandler? = null
    val apiProvider: ApiProvider = ApiProvider.getInstance(app)

    /**
     * Registration on the singleton handler is paired with the removal in onCleared. Without that
     * removal, the handler would keep calling this instance after it is cleared.
     */
    init {
        MessageHandlerImp.getInstance(app).addMessageHandlerListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        MessageHandlerImp.getInstance(app).removeMessageHandlerListener(this)
        surveyHandler = null
    }

    /**
     * load detail khao sat
     */
    fun loadSurvey(idSurvey: String) {
        // The id is stored before the load starts, so survey messages that arrive while loading
        // already match.
        currentSurvey = idSurvey
        this.surveyHandler = SurveyHandler.getInstance()
        // Runs SurveyHandler.loadSurvey off the main thread. If it returns null, nothing is
        // posted, neither success nor error.
        viewModelScope.launch(Dispatchers.IO) {
            this@SurveyViewModel.surveyHandler?.loadSurvey(idSurvey)?.let {
                // The LiveData may be created here on the IO thread. postValue is used because
                // this is not the main thread.
                if (_createSurveyLivedata == null) _createSurveyLivedata = MutableLiveData()
                this@SurveyViewModel._createSurveyLivedata?.postValue(Resource.success(it))
            }
        }

    }

    /**
     * Only messages of type SURVEY whose fileId equals currentSurvey trigger a post. The posted
     * null is a bare signal to reload and carries no data.
     */
    override fun onReceiveMessage(message: Message) {
        // 17: survey change message
        if (message.messageType == Message.SURVEY && message.fileId == currentSurvey) surveyChangeMutableLiveData.postValue(
            null
        )

    }

    /**
     * Lazy, so it is created on first use, either when a message is posted or when
     * changeSurveyLiveData is read.
     */
    private val surveyChangeMutableLiveData by lazy { MutableLiveData<Any>() }

    fun changeSurveyLiveData(): LiveData<Any> {
        return surveyChangeMutableLiveData
    }


    /**
     * Sends the create request on the SDK scope and posts the outcome to _createSurveyLivedata. On
     * success it also announces the new poll in the conversation.
     */
    fun createSurvey(
        title: String,
        options: List<String>,
        allowMember: Boolean,
        moreAnswer: Boolean,
        conversation: Conversation
    ) {

        if (_createSurveyLivedata == null) _createSurveyLivedata = MutableLiveData()
        // moreAnswer maps to choice "2" or "1", and allowMember maps to enableAddVote "1" or "0".
        // anonymous and pin are always "0", and expireAt is always empty.
        val choice: String = if (moreAnswer) "2" else "1"
        val anonymous: String = "0"
        val enableAddVote: String = if (allowMember) "1" else "0"
        val pin: String = "0"
        val expireAt = ""

        InstanceSDK.getSDKCoroutineScope().launch {
            val time = TimeHelper.getCurrentTime()

            var listStringOption: String? = null


            // Options travel as one JSON array string; for example, listOf("A","B") becomes
            // ["A","B"].
            listStringOption = GsonProvider.getGsonInstance().toJson(options)
            // APi
            val url = UrlConfigHelper.urlCreatePoll()
            // The signed string concatenates the form values in a fixed order, with revision 38
            // appended as the text "38". For title "Lunch", moreAnswer false and allowMember true,
            // the middle part reads "Lunch" + "0" + "1" + "" + "1" + options JSON + "0" +
            // "Android38". The token is both part of the input and the key.
            val encrypt: String = EncryptData.encryptDataV2(
                app, reengAccountHandler.myNumber + conversation.conversationKey + title + anonymous + enableAddVote + expireAt + choice + listStringOption + pin + "Android" + 38 + reengAccountHandler.token + time,
                reengAccountHandler.token
            )
            // Starts from the base fields for this time and number, then adds the poll fields; the
            // security value must be computed from the same values sent here.
            val hashMap = ApiProvider.createBaseMapField(time, reengAccountHandler.myNumber)
            hashMap["msisdn"] = reengAccountHandler.myNumber
            hashMap["title"] = title
            hashMap["choice"] = choice
            hashMap["anonymous"] = anonymous
            hashMap["groupId"] = conversation.conversationKey
            hashMap["options"] = listStringOption.toString()
            hashMap["enableAddVote"] = enableAddVote
            hashMap["expireAt"] = expireAt
            hashMap["pin"] = pin
            hashMap["timestamp"] = time.toString()
            hashMap["clientType"] = "Android"
            hashMap["revision"] = "38"
            hashMap["security"] = encrypt
            // post yields null when the request throws an IOException. That case skips every
            // branch below and ends in the generic error at the bottom.
            val response = post(url, hashMap)
            if (response != null) {
                val responeString = response.body()?.string()
                if (responeString != null) {
                    val jsonElement = GsonProvider.getParserGson().parse(responeString)
                    val jsonObject = jsonElement?.asJsonObject
                    // Success requires code 200 and a "data" object that parses to a Survey.
                    // Anything else falls to the error that carries the JSON "desc", which may be
                    // null.
                    if (jsonObject?.get("code")?.asInt == 200) {
                        val surveyData = jsonObject.get("data")
                        val survey = GsonProvider.getGsonInstance()
                            .fromJson(surveyData?.toString(), Survey::class.java)
                        if (survey != null) {
                            // Stores the server's poll, then builds a type-17 message with
                            // callState 15 that points at the poll id and carries its title;
                            // addOption uses 18 and voteOption uses 17 instead.
                            SurveyHandler.getInstance().addNewSurvey(survey)
                            val messageHandler = MessageHandlerImp.getInstance(app)
                            val sendMessage =
                                messageHandler.buildSendCommonMessage(conversation, 17)
                            sendMessage.fileId = survey.id
                            sendMessage.callState = 15
                            sendMessage.content = survey.title
                            sendMessage.isTagAll = true
                            messageHandler.addSendMessage(sendMessage, conversation)
                            messageHandler.notifyNewMessage(sendMessage, conversation, false)
                            // Success is posted only while viewModelScope is still active. The
                            // error posts below have no such check.
                            if (viewModelScope.isActive) {
                                _createSurveyLivedata?.postValue(Resource.success(survey))
                            }

                            return@launch
                        }
                    }
                    _createSurveyLivedata?.postValue(Resource.error(jsonObject?.get("desc")?.asString))
                    return@launch
                } else {
                    // With no body, the error body text is posted if present. If there is no error
                    // body either, control reaches the generic error.
                    response.errorBody()?.let {
                        _createSurveyLivedata?.postValue(
                            Resource.error(
                                it.string()
                            )
                        )
                        return@launch
                    }
                }

            }
            // Generic failure: reached when the request threw or neither a body nor an error body
            // came back.
            _createSurveyLivedata?.postValue(Resource.error(app.getString(R.string.ms_error_occur)))


        }

    }


    /**
     * Creates the LiveData if needed, so the caller and later posts share one instance.
     */
    fun createSurveyLiveData(): LiveData<Resource<Survey>> {
        if (_createSurveyLivedata == null) _createSurveyLivedata = MutableLiveData()
        return _createSurveyLivedata!!
    }

    /** The blocking request, or null when it can't be made, as when the network is down. */
    private fun post(url: String, fields: Map<String, String?>) = try {
        // execute() blocks the calling thread until the response arrives. Only IOException is
        // caught, so other exceptions propagate to the caller.
        apiProvider.commonApi.postApi(url, fields).execute()
    } catch (e: IOException) {
        null
    }

    /**
     * Blocking call with no coroutine of its own; voteOption calls it from a background coroutine.
     * It returns the poll the server sends back, or null when there is no conversation, the
     * request fails, or the server does not answer with code 200 and a parseable poll.
     */
    fun addOption(survey: Survey, newOptions: List<Survey.Option>): Survey? {
        val conversation = conversation
        if (conversation != null) {
            // Api add option

            val listOptionTitle = ArrayList<String>()
            val oldTitleOption = ArrayList<String>()
            newOptions.forEach {
                // Every new and existing option must have a non-null title, or the !! throws here.
                listOptionTitle.add(it.title!!)
            }
            survey.options?.forEach {
                oldTitleOption.add(it.title!!)
            }
            // APi
            val url = UrlConfigHelper.urlAddItemPoll()
            // The request sends both the new titles and all current titles, each as a JSON array
            // string.
            val listNewOptionString = GsonProvider.getGsonInstance().toJson(listOptionTitle)
            val listOldOptionString = GsonProvider.getGsonInstance().toJson(oldTitleOption)
            val time = TimeHelper.getCurrentTime()
            // The signed string is number + poll id + new-titles JSON + old-titles JSON +
            // "Android38" + token + time, matching the form fields below.
            val encrypt: String =
                EncryptData.encryptDataV2(
                    app,
                    reengAccountHandler.myNumber + survey.id + listNewOptionString + listOldOptionString + "Android" + 38 + reengAccountHandler.token + time,
                    reengAccountHandler.token
                )
            val hashMap = ApiProvider.createBaseMapField(time, reengAccountHandler.myNumber)
            hashMap["msisdn"] = reengAccountHandler.myNumber
            hashMap["pollId"] = survey.id
            hashMap["groupId"] = conversation.conversationKey
            hashMap["options"] = listOldOptionString
            hashMap["newOptions"] = listNewOptionString
            hashMap["clientType"] = "Android"
            hashMap["revision"] = "38"
            hashMap["timestamp"] = time.toString()
            hashMap["security"] = encrypt
            val response = post(url, hashMap)
            if (response != null) {
                val responeString = response.body()?.string()
                if (responeString != null) {
                    val jsonElement = GsonProvider.getParserGson().parse(responeString)
                    val jsonObject = jsonElement?.asJsonObject
                    // The survey declared inside this block shadows the parameter, so the return
                    // value is the server's copy. If that copy fails to parse, null is returned
                    // and no message is sent.
                    if (jsonObject?.get("code")?.asInt == 200) {
                        val surveyData = jsonObject.get("data")
                        val survey = GsonProvider.getGsonInstance()
                            .fromJson(surveyData?.toString(), Survey::class.java)
                        if (survey != null) {
                            SurveyHandler.getInstance().addNewSurvey(survey)
                            // send message
                            val messageHandler = MessageHandlerImp.getInstance(app)
                            val sendMessage =
                                messageHandler.buildSendCommonMessage(conversation, 17)
                            sendMessage.fileId = survey.id
                            sendMessage.callState = 18
                            // Joins the new titles with ", " and then deletes the trailing two
                            // characters. For example, X and Y give "X, Y, ", which becomes "X,
                            // Y".
                            val builderString = StringBuilder()
                            listOptionTitle.forEach {
                                builderString.append(it)
                                builderString.append(", ")
                            }
                            if (builderString.isNotEmpty()) {
                                builderString.deleteCharAt(builderString.length - 1)
                                builderString.deleteCharAt(builderString.length - 1)
                            }
                            sendMessage.content = builderString.toString()
                            sendMessage.isTagAll = true
                            messageHandler.addSendMessage(sendMessage, conversation)
                            messageHandler.notifyNewMessage(sendMessage, conversation, false)

                        }
                        return survey
                    }
                    // Reached when a body arrived but did not report code 200; the error body is
                    // only logged, and the method returns null.
                    val bodyError = response.errorBody()?.string()
                    if (bodyError != null) {
                        Logger.e(bodyError)
                    }
                }
            }
        }
        return null
    }

    /**
     * newOptionAdapter lists the existing options in order, followed by any the user added. action
     * below 2 means only add options; otherwise selections are voted.
     */
    fun voteOption(
        survey: Survey,
        oldSelect: List<Survey.Option>?,
        action: Int,
        newOptionAdapter: List<Survey.Option>
    ) {
        if (_voteSurveyLivedata == null) _voteSurveyLivedata = MutableLiveData()
        val conversation = conversation
        if (conversation != null) {

            InstanceSDK.getSDKCoroutineScope().launch {
                // Entries past the poll's current option count are new. For example, 3 existing
                // options and 5 adapter entries give subList(3, 5), the last two. survey.options
                // must not be null.
                val optionAdd = if (newOptionAdapter.size > survey.options!!.size) {
                    // add option
                    newOptionAdapter.subList(survey.options!!.size, newOptionAdapter.size)
                } else null
                var currentSurvey = survey

                // add option
                if (!optionAdd.isNullOrEmpty()) {
                    // If adding fails, the generic error is posted and no vote is sent. On
                    // success, currentSurvey becomes the server's copy, so the new options carry
                    // ids.
                    currentSurvey = addOption(survey, optionAdd) ?: run {
                        _voteSurveyLivedata?.postValue(
                            Resource.error(
                                app.getString(
                                    R.string.ms_error_occur
                                )
                            )
                        )
                        return@launch
                    }
                }
                // khong có action vote return
                if (action < 2) {
                    // With no vote action, success is posted only when options were added;
                    // otherwise nothing is posted at all.
                    if (!optionAdd.isNullOrEmpty()) _voteSurveyLivedata?.postValue(
                        Resource.success(
                            currentSurvey
                        )
                    )

                    return@launch
                }
                // Ids of the previously selected options; a null oldSelect sends an empty array
                // "[]".
                val listOldOptionId = ArrayList<String>()
                oldSelect?.forEach {
                    listOldOptionId.add(it.id)
                }
                val listNewOption = ArrayList<String>()
                // Selected entries are mapped to ids by matching titles against currentSurvey's
                // options, the added ones included. An entry whose title matches no option adds no
                // id, and repeated titles add every matching id.
                newOptionAdapter.forEach {
                    if (it.selected) {
                        // convert option id
                        currentSurvey.options?.forEach { oldOption ->
                            if (it.title == oldOption.title) listNewOption.add(oldOption.id)
                        }
                    }
                }

                // vote
                // APi
                val url = UrlConfigHelper.urlVotePoll()
                // Both id lists are sent as JSON arrays; an empty selection sends "[]".
                val listNewOptionString = GsonProvider.getGsonInstance().toJson(listNewOption)
                val listOldOptionString = GsonProvider.getGsonInstance().toJson(listOldOptionId)
                val time = TimerHelper.getCurrentTime()
                // Signs with the id of the poll passed in, in the same field order as addOption
                // but with the vote id lists.
                val encrypt: String =
                    EncryptData.encryptDataV2(
                        app,
                        reengAccountHandler.myNumber + survey.id + listNewOptionString + listOldOptionString + "Android" + 38 + reengAccountHandler.token + time,
                        reengAccountHandler.token
                    )
                val hashMap = ApiProvider.createBaseMapField(time, reengAccountHandler.myNumber)
                hashMap["msisdn"] = reengAccountHandler.myNumber
                hashMap["pollId"] = survey.id
                hashMap["groupId"] = conversation.conversationKey
                hashMap["optionOldIds"] = listOldOptionString
                hashMap["optionNewIds"] = listNewOptionString
                hashMap["clientType"] = "Android"
                hashMap["revision"] = "38"
                hashMap["timestamp"] = time.toString()
                hashMap["security"] = encrypt
                val response = post(url, hashMap)
                if (response != null) {
                    val responeBody = response.body()?.string()
                    if (responeBody != null) {
                        val jsonElement = GsonProvider.getParserGson().parse(responeBody)
                        val jsonObject = jsonElement?.asJsonObject
                        if (jsonObject?.get("code")?.asInt == 200) {
                            val surveyData = jsonObject.get("data")
                            val survey = GsonProvider.getGsonInstance()
                                .fromJson(surveyData?.toString(), Survey::class.java)
                            if (survey != null) {
                                // The reply is the whole poll as the server holds it now.
                                SurveyHandler.getInstance().addNewSurvey(survey)
                                // send message
                                val messageHandler = MessageHandlerImp.getInstance(app)
                                val sendMessage =
                                    messageHandler.buildSendCommonMessage(
                                        conversation,
                                        17
                                    )
                                sendMessage.fileId = survey.id
                                // callState 17 is what distinguishes this vote message from the
                                // create and add-option ones.
                                sendMessage.callState = 17
                                sendMessage.content = survey.title
                                sendMessage.isTagAll = true
                                // The content set above is replaced with the selected titles
                                // joined by ", ". For example, A and C selected give "A, C". With
                                // nothing selected, the content becomes null.
                                val builderString = StringBuilder()
                                newOptionAdapter.forEach {
                                    if (it.selected) {
                                        builderString.append(it.title)
                                        builderString.append(", ")
                                    }
                                }
                                if (builderString.isNotEmpty()) {
                                    builderString.deleteCharAt(builderString.length - 1)
                                    builderString.deleteCharAt(builderString.length - 1)
                                }
                                sendMessage.content =
                                    if (builderString.isNotEmpty())  builderString.toString() else null
                                messageHandler.addSendMessage(sendMessage, conversation)
                                messageHandler.notifyNewMessage(sendMessage, conversation, false)
                                // As in createSurvey, success is posted only while viewModelScope
                                // is active.
                                if (viewModelScope.isActive) {
                                    _voteSurveyLivedata?.postValue(Resource.success(survey))
                                }

                                return@launch

                            }
                        }
                        // Reached for a non-200 code or an unparseable poll; posts the server's
                        // "desc", which may be null.
                        _voteSurveyLivedata?.postValue(Resource.error(jsonObject?.get("desc")?.asString))

                        return@launch
                    } else {
                        // No body: the error body text is posted if present. Otherwise control
                        // falls through to the generic error below.
                        response.errorBody()?.let {
                            _voteSurveyLivedata?.postValue(
                                Resource.error(
                                    it.string()
                                )
                            )
                            return@launch
                        }
                    }

                }
                _voteSurveyLivedata?.postValue(Resource.error(app.getString(R.string.ms_error_occur)))


            }
        }
    }

    /**
     * Creates the vote LiveData on first call, so observers registered before voteOption receive
     * its posts.
     */
    fun voteOptionLiveData(): LiveData<Resource<Survey>> {
        if (_voteSurveyLivedata == null) _voteSurveyLivedata = MutableLiveData()
        return _voteSurveyLivedata!!
    }


}
