/*
 * Keeps surveys cached in a hash map and in a local database, and merges incoming vote choices and
 * new options into the stored copy. Lookups go through loadSurvey, which checks the map first and
 * then the database. When neither has the survey, the update methods fetch its details from the
 * server with getSurveyApi, falling back to the incoming survey. The map and database are shared
 * through one process-wide instance, and release clears the map and drops that instance so the
 * next getInstance builds a fresh one.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Survey
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper

import kotlinx.coroutines.launch

class SurveyHandler private constructor() {
    companion object {
        /**
         * Volatile, so the unlocked first check in getInstance sees a fully constructed instance
         * written by another thread.
         */
        @Volatile
        private var instance: SurveyHandler? = null
        private val objectLock: Any = Any()

        fun getInstance(): SurveyHandler {
            //Double check locking pattern
            if (instance == null) { //Check for the first time
                synchronized(objectLock) {   //Check for the second time.
                    //if there is no instance available... create new one
                    if (instance == null) {
                        instance = SurveyHandler()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * In-memory cache keyed by survey id; getMapSurvey creates it on demand, so release can set it
     * to null and the next use rebuilds it empty.
     */
    private var mapSurvey: HashMap<String, Survey>? = null
    private fun getMapSurvey(): HashMap<String, Survey> {
        if (mapSurvey == null) {
            mapSurvey = HashMap()
        }
        return mapSurvey!!
    }

    /**
     * Built on first use, so MochaSDKManager's context must be set before any database call; the
     * non-null assertion throws otherwise.
     */
    private val mochaSDKDB: MochaSDKDB by lazy {
        MochaSDKDB.getInstance(MochaSDKManager.getInstance().context!!)
    }
    private var listSurveyLoading: List<LoadSurveyTask>? = null

    /**
     * References obtained earlier still point at the old handler, while the next getInstance
     * returns a new one with an empty cache.
     */
    fun release() {
        getMapSurvey().clear()
        mapSurvey = null
        instance = null
    }

    /**
     * Replaces any cached entry with the same id when insertImpressionHashMap is true, then writes
     * to the database on the calling thread either way.
     */
    fun addNewSurvey(survey: Survey, insertImpressionHashMap: Boolean = true) {
        if (insertImpressionHashMap) {
            if (getMapSurvey().containsKey(survey.id)) {
                getMapSurvey().remove(survey.id)
            }
            getMapSurvey()[survey.id] = survey
        }
        mochaSDKDB.surveyDao().insert(survey)
    }

    /**
     * Applies one sender's vote choice to a survey. Example: stored options A (voters [x]) and B,
     * incoming options B and C from x; x is added to B's voters, C is appended as a new option,
     * and x is removed from A.
     */
    fun updateSurvey(
        survey: Survey, sender: String, insertImpressionHashMap: Boolean = true
    ) {
        val oldSurvey: Survey? = loadSurvey(survey.id)
        if (oldSurvey == null) {
            // When the server returns nothing, the incoming survey itself is stored.
            val surveySelected: Survey = getSurveyApi(survey.id) ?: survey
            // Sorts options by countSelectOption, highest first; counts 1, 7, 3 become 7, 3, 1.
            surveySelected.options?.sortWith { o1, o2 -> o2.countSelectOption - o1.countSelectOption }
            //insert moi
            if (insertImpressionHashMap) {
                if (getMapSurvey().containsKey(survey.id)) {
                    getMapSurvey().remove(survey.id)
                }
                getMapSurvey()[survey.id] = surveySelected
            }
            mochaSDKDB.surveyDao().insert(surveySelected)
        } else {
            // update
            oldSurvey.countAllSelect = -1
            val listUserIdClearVote: ArrayList<Survey.Option> = arrayListOf()
            // An empty or null option list means the sender selected nothing, so they are removed
            // from every option's voters.
            if (survey.options.isNullOrEmpty()) {
                // no option selected: drop the sender's votes
                for (option in oldSurvey.options.orEmpty()) {
                    option.voters?.remove(sender)
                }
            } else {
                // add the sender's vote to matching options, collect options not known yet
                for (op in survey.options.orEmpty()) {
                    var isFound = false
                    for (optionSurvey in oldSurvey.options.orEmpty()) {
                        // Options are matched by title, not identity, and a sender already among
                        // the voters is not added twice.
                        if (op.title == optionSurvey.title) {
                            if (optionSurvey.voters == null) {
                                optionSurvey.voters = arrayListOf()
                            }
                            if (optionSurvey.voters?.contains(sender) != true) {
                                optionSurvey.voters?.add(sender)
                            }
                            isFound = true
                        }
                    }

                    if (!isFound) {
                        // Unmatched incoming options are collected here and appended only after
                        // both loops, so neither loop iterates a list that is being modified.
                        listUserIdClearVote.add(op)
                    }
                }

                // remove the sender's votes from options no longer selected
                for (op in oldSurvey.options.orEmpty()) {
                    var isFound = false
                    for (optionSurvey in survey.options.orEmpty()) {
                        if (optionSurvey.title == op.title) {
                            isFound = true
                        }
                    }

                    if (!isFound) {
                        op.voters?.remove(sender)
                    }
                }
            }
            oldSurvey.options?.addAll(listUserIdClearVote)
            oldSurvey.options?.sortWith { o1, o2 -> o2.countSelectOption - o1.countSelectOption }

            // Written synchronously on the calling thread; when oldSurvey came from the map, the
            // cache already holds these changes because it was mutated in place.
            mochaSDKDB.surveyDao().update(oldSurvey)
        }
    }

    /**
     * Unlike updateSurvey, options are appended without title checks or vote changes. The database
     * writes run on the SDK coroutine scope, so they may finish after this method returns.
     */
    fun updateAddOption(survey: Survey, insertImpressionHashMap: Boolean = true) {
        val oldSurvey: Survey? = loadSurvey(survey.id)
        if (oldSurvey == null) {
            val surveyImport: Survey = getSurveyApi(survey.id) ?: survey
            if (insertImpressionHashMap) {
                if (getMapSurvey().containsKey(survey.id)) {
                    getMapSurvey().remove(survey.id)
                }
                getMapSurvey()[survey.id] = surveyImport
            }
            InstanceSDK.getSDKCoroutineScope().launch { mochaSDKDB.surveyDao().insert(surveyImport) }
        } else {
            // append the new options to the stored survey
            for (optionSurvey in survey.options.orEmpty()) {
                //add option moi
                oldSurvey.options?.add(optionSurvey)
                //trường hợp này là add mới khách ta nên k liên quan tới vote
            }
            InstanceSDK.getSDKCoroutineScope().launch { mochaSDKDB.surveyDao().update(oldSurvey) }
        }
    }

    /**
     * Runs the request with execute, so it blocks the calling thread. Returns null when there is
     * no account, no body, or the response code field is not 200.
     */
    fun getSurveyApi(surveyId: String): Survey? {
        val account = ReengAccountHandler.getInstance(MochaSDKManager.getInstance().context!!)
            .reengAccount ?: return null
        val urlEx = UrlConfigHelper.urlGetDetailPoll()
        val timeStamp = TimerHelper.getCurrentTime()
        // The signed string joins number, survey id, client type, revision, token and timestamp in
        // this order, and the same timeStamp value is sent as the timestamp parameter.
        val contentEncrypt = StringBuilder(account.number).append(surveyId).append("Android").append(38)
            .append(account.token).append(timeStamp).toString()
        val security =
            EncryptData.encryptDataV2(MochaSDKManager.getInstance().context!!, contentEncrypt, account.token)
        val mapParam = ApiProvider.createBaseMapField(timeStamp, account.number)
        mapParam["pollId"] = surveyId
        mapParam["clientType"] = "Android"
        mapParam["revision"] = "38"
        mapParam["timestamp"] = timeStamp.toString()
        mapParam["security"] = security

        val requestCall = ApiProvider.getInstance(MochaSDKManager.getInstance().context!!).commonApi.getApi(urlEx, mapParam)
        val response = requestCall.execute()
        if (response != null) {
            val responseBody = response.body()
            if (responseBody != null) {
                val body = responseBody.string()
                val responseJson = GsonProvider.getParserGson().parse(body)?.asJsonObject
                // Success is decided by the JSON code field rather than the HTTP status, and the
                // survey is parsed from its data member.
                if (responseJson?.get("code")?.asInt == 200) {
                    return GsonProvider.getGsonInstance().fromJson(responseJson.get("data")?.toString(), Survey::class.java)
                }
            }
            // Reached whenever a response did not yield a survey; logs the error body if there is
            // one.
            response.errorBody()?.let { Logger.e(it.string()) }
        }
        return null
    }

    /**
     * Returns the cached entry when present, otherwise the database row, or null when neither has
     * the id.
     */
    fun loadSurvey(surveyId: String): Survey? {
        if (getMapSurvey().containsKey(surveyId))
            return getMapSurvey()[surveyId]
        val survey: Survey? = mochaSDKDB.surveyDao().getSurvey(surveyId)
        if (survey != null) {
            addNewSurvey(survey, false)
            return survey
        }
        return null
    }

    class LoadSurveyTask(var isCancel: Boolean, var surveyId: String)
}
