/*
 * Fetches, uploads, removes, adds and searches contacts on a remote contact service, and turns the
 * server's JSON into PhoneNumber entities. Each request starts from the shared query map built by
 * buildCommonMapQuery. It then builds a signing string from the account number, the payload, the
 * client tag, the revision, the token and the same timestamp, encrypts it with the account token
 * and sends it as "security". The first four methods decrypt the whole response body and return a
 * nullable list. The later ones read a plain JSON envelope, check "code", decrypt only its "data"
 * field with XXTEA and wrap the outcome in Resource. All parsing ends in parserJsonPhoneNumber,
 * and every call uses Retrofit's execute(), so it blocks the calling thread.
 */
package com.jalrolix.core.handler.contact

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.core.encrypt.XXTEACrypt
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.Resource
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

class ContactRemoteSourceImp(
    private val context: Context
) : ContactRemoteSource {

    /**
     * Resolved on first access rather than at construction. The handler supplies myNumber, token
     * and language, which are read again on each request rather than cached here.
     */
    private val reengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context)
    }

    private val urlConfigHelper by lazy {
        UrlConfigHelper.getInstance(context)
    }

    private val apiProvider by lazy {
        ApiProvider.getInstance(context)
    }

    /**
     * Returns null when no account is set. On a 200 code inside the decrypted body it returns the
     * parsed contacts with isContact false. A failure while reading, decrypting or parsing the
     * body is logged and rethrown, and an error body raises HttpException. Any other outcome, such
     * as an undecryptable body or a non-200 code, falls through to null.
     */
    @Throws(Exception::class)
    override fun getUserInformation(jidNumbers: List<String>): ArrayList<PhoneNumber>? {
        if (reengAccountHandler.reengAccount == null) {
            return null
        }
        val url = UrlConfigHelper.urlGetContact()
        // The numbers are deduplicated and wrapped as cmsisdn objects. The same string is both
        // signed and sent, so it is built once.
        val contactStr = convertListNumberToJson(jidNumbers)
        val queryMap = buildCommonMapQuery()
        // The timestamp is read back from the map so that the signed string and the sent
        // "timestamp" parameter carry the same value.
        val timeStamp = queryMap["timestamp"]
        val dataSecurity = createDataStringBuilder(contactStr, timeStamp)
        val result = EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        queryMap["contacts"] = contactStr
        queryMap["security"] = result
        val response = apiProvider.contactApi.getInformationByNumber(url, queryMap).execute()
        try {
            response.body()?.let {
                val decryptResult = EncryptData.decryptResponse(it.string(), reengAccountHandler.token)
                if (decryptResult != null) {
                    val json = JSONObject(decryptResult)
                    // The default of -1 makes a missing "code" count as a failure.
                    if (json.optInt("code", -1) == 200) {
                        Logger.d(json.toString())
                        // Passing false marks every parsed entry as not being a contact.
                        return parserJsonPhoneNumber(json, false)
                    } else {
                        val errorCode = json.optString("message")
                        Timber.e(errorCode)
                    }
                }
            }
        } catch (ex: Exception) {
            val errorCode = ex.message
            Timber.e(errorCode)
            throw ex
        }
        // This is reached only when no successful result was returned above.
        response.errorBody()?.let {
            val errorCode = it.string()
            Timber.e(errorCode)
            throw HttpException(response)
        }
        return null
    }

    /**
     * Serializes the full PhoneNumber objects with the default flag true and returns the parsed
     * entries with isContact true. A non-200 code or an error body is only logged and yields null.
     * There is no try block, so exceptions from execute() or from JSON parsing reach the caller.
     */
    @Throws(Exception::class)
    override fun uploadAllListNumber(phoneNumbers: List<PhoneNumber>): ArrayList<PhoneNumber>? {
        if (reengAccountHandler.reengAccount == null) {
            return null
        }
        val url = UrlConfigHelper.urlSetContact()
        val contactStr = getJsonArrayFromListPhoneNumber(phoneNumbers).toString()
        val queryMap = buildCommonMapQuery()
        val timeStamp = queryMap["timestamp"]
        val dataSecurity = createDataStringBuilder(contactStr, timeStamp)
        val result = EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        queryMap["contacts"] = contactStr
        queryMap["security"] = result
        val response = apiProvider.contactApi.setListPhone(url, queryMap).execute()
        response?.body()?.let {
            val decryptResult = EncryptData.decryptResponse(it.string(), reengAccountHandler.token)
            if (decryptResult != null) {
                val json = JSONObject(decryptResult)
                // Without a default, a missing "code" reads as 0, which is also treated as a
                // failure.
                if (json.optInt("code") == 200) {
                    return parserJsonPhoneNumber(json)
                } else {
                    Timber.e(json.toString())
                    return null
                }
            }
        }
        response?.errorBody()?.let {
            val errorCode = it.string()
            Timber.e(errorCode)
        }
        return null
    }

    /**
     * Sends only the jid numbers of the given entries. The !! operator throws NullPointerException
     * for an entry without a jidNumber, before any request is made. A 200 code returns the parsed
     * contacts; anything else yields null.
     */
    @Throws(Exception::class)
    override fun removeListNumber(phoneNumbers: ArrayList<PhoneNumber>): ArrayList<PhoneNumber>? {
        if (reengAccountHandler.reengAccount == null) {
            return null
        }
        val listRemove = mutableListOf<String>()
        for (phoneNumber in phoneNumbers) {
            listRemove.add(phoneNumber.jidNumber!!)
        }
        val url = UrlConfigHelper.urlRemoveContact()
        val contactStr = convertListNumberToJson(listRemove)
        val queryMap = buildCommonMapQuery()
        val timeStamp = queryMap["timestamp"]
        val dataSecurity = createDataStringBuilder(contactStr, timeStamp)
        val result = EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        queryMap["contacts"] = contactStr
        queryMap["security"] = result
        val response = apiProvider.contactApi.removePhoneNumbers(url, queryMap).execute()

        response?.body()?.let {
            val decryptResult = EncryptData.decryptResponse(it.string(), reengAccountHandler.token)
            if (decryptResult != null) {
                //check error code
                val json = JsonParser().parse(decryptResult).asJsonObject
                // The code and message are read with Gson. The contacts are then parsed a second
                // time from the same decrypted text with org.json.
                val errorCode: Int = json["code"].asInt
                if (errorCode == 200) {
                    return parserJsonPhoneNumber(JSONObject(decryptResult))
                } else {
                    val errorDesc = json["message"].asString
                    Timber.e(errorDesc)
                    return null
                }
            }
        }
        response?.errorBody()?.let {
            val errorCode = it.string()
            Timber.e(errorCode)
        }
        return null
    }

    /**
     * Works like uploadAllListNumber, but serializes entries with the flag false. It catches every
     * exception around the request and parsing, logs it and returns null, so unlike its siblings
     * it never throws.
     */
    override fun addPhoneNumbers(phoneNumbers: ArrayList<PhoneNumber>): ArrayList<PhoneNumber>? {
        if (reengAccountHandler.reengAccount == null) {
            return null
        }
        val url = UrlConfigHelper.urlAddContact()
        val contactStr = getJsonArrayFromListPhoneNumber(
            phoneNumbers,
            false,
        ).toString()
        val queryMap = buildCommonMapQuery()
        val timeStamp = queryMap["timestamp"]
        val dataSecurity = createDataStringBuilder(contactStr, timeStamp)
        val result =
            EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        queryMap["contacts"] = contactStr
        queryMap["security"] = result
        try {
            val response = apiProvider.contactApi.addPhoneNumbers(url, queryMap).execute()
            response?.body()?.let {
                val decryptResult =
                    EncryptData.decryptResponse(it.string(), reengAccountHandler.token)
                if (decryptResult != null) {
                    //check error code
                    val json = JsonParser().parse(decryptResult).asJsonObject
                    val errorCode: Int = json["code"].asInt
                    if (errorCode == 200) {
                        return parserJsonPhoneNumber(JSONObject(decryptResult))
                    } else {
                        val errorDesc = json["message"].asString
                        Timber.e(errorDesc)
                        return null
                    }
                }
            }
            response?.errorBody()?.let {
                val errorCode = it.string()
                Timber.e(errorCode)
            }
        } catch (ex: Exception) {
            val errorCode = ex.message
            Timber.e(errorCode)
        }
        return null
    }


    /**
     * Uses its own signing order: myNumber + jidNumber + token + timestamp, with no client tag or
     * revision. The timestamp is created first and passed into buildCommonMapQuery so that the
     * signed and sent values match. Exceptions and unhandled cases all end in Resource.error with
     * an empty message.
     */
    override fun getUserInformation(jidNumber: String): Resource<PhoneNumber> {
        val timeStamp = TimerHelper.getCurrentTime().toString()
        val dataSecurity = StringBuilder()
            .append(reengAccountHandler.myNumber)
            .append(jidNumber)
            .append(reengAccountHandler.token)
            .append(timeStamp)
        val result =
            EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        val queryMap = buildCommonMapQuery(timeStamp)
        queryMap["phoneNumber"] = jidNumber
        queryMap["language"] = reengAccountHandler.language
        queryMap["security"] = result
        try {
            val response = apiProvider.contactApi.apiContactServer(
                "$BASE_DOMAIN$GET_USER_INFORMATION_PATH",
                queryMap
            ).execute()
            response?.body()?.let {
                // ResponseBody.string() consumes the body, so it is read once into a local.
                val response = it.string()
                val jsonCode = JsonParser().parse(response).getAsJsonObject()
                val errorCode: Int = jsonCode["code"].getAsInt()
                // The envelope itself is plain JSON. Only its "data" field is encrypted, so errors
                // are reported through "desc" without any decryption.
                if (errorCode != 200) {
                    val errorDesc = jsonCode["desc"].asString
                    return Resource.error(errorDesc)
                }
                val jsonData = jsonCode["data"]?.asString
                // "data" holds a Base64 XXTEA ciphertext keyed with the account token. Its
                // plaintext is a JSON object with a "contacts" array.
                val responseData =
                    XXTEACrypt.decryptBase64StringToString(
                        jsonData,
                        reengAccountHandler.token
                    )
                val phoneNumber =
                    parserJsonPhoneNumber(JSONObject(responseData), false)?.firstOrNull()
                // An empty or missing contacts array makes the parser return null, which becomes
                // an error with an empty message.
                return phoneNumber?.let { Resource.success(it) } ?: Resource.error("")
            }
            response?.errorBody()?.let {
                val errorCode = it.string()
                Timber.e(errorCode)
            }
        } catch (ex: Exception) {
            val errorDesc = ex.message
            Timber.e(errorDesc)
        }
        return Resource.error("")
    }

    /**
     * Rejects invalid accounts up front. The signature is built with the V2 builder, which adds
     * the language: for page 2 it is myNumber + "2" + "Android" + "38" + language + token +
     * timestamp. A 200 code with no contacts gives Resource.success(null) rather than an empty
     * list.
     */
    override fun getContactFromServer(page: Int): Resource<ArrayList<PhoneNumber>?> {
        if (!reengAccountHandler.isValidAccount) {
            return Resource.error("Account not valid")
        }
        val timeStamp = TimerHelper.getCurrentTime().toString()
        val dataSecurity =
            createDataStringBuilderV2(page.toString(), timeStamp)
        val result =
            EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        val queryMap: HashMap<String, String> = buildCommonMapQuery(timeStamp)
        queryMap["page"] = page.toString()
        queryMap["language"] = reengAccountHandler.language
        queryMap["security"] = result
        try {
            val response = apiProvider.contactApi.apiContactServer(
                "$BASE_DOMAIN$GET_CONTACT_IOC_PATH",
                queryMap
            ).execute()
            response?.body()?.let {
                val response = it.string()
                val jsonCode = JsonParser().parse(response).getAsJsonObject()
                val errorCode: Int = jsonCode["code"].getAsInt()
                if (errorCode == 200) {
                    val jsonData = jsonCode["data"]?.asString
                    val responseData =
                        XXTEACrypt.decryptBase64StringToString(
                            jsonData,
                            reengAccountHandler.token
                        )
                    val json = JSONObject(responseData)
                    val list = parserJsonPhoneNumber(json)
                    return Resource.success(list)
                } else {
                    val errorDesc = jsonCode["desc"].asString
                    return Resource.error(errorDesc)
                }
            }
            response?.errorBody()?.let {
                val errorCode = it.string()
                Timber.e(errorCode)
                // An HTTP error body's text becomes the error message, whereas exceptions are
                // wrapped as they are.
                return Resource.error(errorCode)
            }
        } catch (ex: Exception) {
            Timber.e(ex)
            return Resource.error(ex)
        }
        return Resource.error("")
    }

    /**
     * There is no account check here. The signed payload is page and type concatenated as text, so
     * page 1 with type 3 signs "13". The search text "content" is sent but is not covered by the
     * signature.
     */
    override fun searchContact(
        filter: String,
        type: Int,
        page: Int
    ): Resource<ArrayList<PhoneNumber>?> {
        val timeStamp: String = TimerHelper.getCurrentTime().toString()
        val dataSecurity = createDataStringBuilderV2("" + page + type, timeStamp)
        val result =
            EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        val queryMap: HashMap<String, String> = buildCommonMapQuery(timeStamp)
        queryMap["page"] = page.toString()
        queryMap["type"] = type.toString()
        queryMap["content"] = filter
        queryMap["language"] = reengAccountHandler.language
        queryMap["security"] = result
        try {
            val response = apiProvider.contactApi.apiContactServer(
                "$BASE_DOMAIN$SEARCH_CONTACT_IOC_PATH",
                queryMap
            ).execute()
            response?.body()?.let {
                val response = it.string()
                val jsonCode = JsonParser().parse(response).getAsJsonObject()
                val errorCode: Int = jsonCode["code"].getAsInt()
                if (errorCode == 200) {
                    val jsonData = jsonCode["data"]?.asString
                    val responseData =
                        XXTEACrypt.decryptBase64StringToString(
                            jsonData,
                            reengAccountHandler.token
                        )
                    val list = parserJsonPhoneNumber(JSONObject(responseData))
                    return Resource.success(list)
                } else {
                    val errorDesc = jsonCode["desc"].asString
                    return Resource.error(errorDesc)
                }
            }
            response?.errorBody()?.let {
                val errorCode = it.string()
                Timber.e(errorCode)
                return Resource.error(errorCode)
            }
        } catch (ex: Exception) {
            Timber.e(ex.message)
            return Resource.error(ex)
        }
        return Resource.error("")
    }

    /**
     * Always returns an error with an empty message and makes no request.
     */
    override fun getAgencies(): Resource<ArrayList<Any>> {

        return Resource.error("")
    }

    /**
     * Sends the jid as "contact". Unlike getContactFromServer, a null parsed list becomes an error
     * carrying the envelope's "desc", and an HTTP error body is wrapped in HttpException.
     */
    override fun getProfile(jidNumber: String): Resource<ArrayList<PhoneNumber>> {
        val timeStamp: String = TimerHelper.getCurrentTime().toString()
        val dataSecurity = createDataStringBuilderV2(jidNumber, timeStamp)
        val result =
            EncryptData.encryptDataV2(context, dataSecurity.toString(), reengAccountHandler.token)
        val queryMap: HashMap<String, String> = buildCommonMapQuery(timeStamp)
        queryMap["language"] = reengAccountHandler.language
        queryMap["contact"] = jidNumber
        queryMap["security"] = result
        try {
            val response = apiProvider.contactApi.apiContactServer(
                "$BASE_DOMAIN$GET_PROFILE_PATH",
                queryMap
            ).execute()
            response?.body()?.let {
                val response = it.string()
                val jsonCode = JsonParser().parse(response).getAsJsonObject()
                val errorCode: Int = jsonCode["code"].getAsInt()
                if (errorCode == 200) {
                    val jsonData = jsonCode["data"]?.asString
                    val responseData =
                        XXTEACrypt.decryptBase64StringToString(
                            jsonData,
                            reengAccountHandler.token
                        )
                    val list = parserJsonPhoneNumber(JSONObject(responseData))
                    return list?.let { Resource.success(it) }
                        ?: Resource.error(jsonCode["desc"].asString)
                } else {
                    val errorDesc = jsonCode["desc"].asString
                    return Resource.error(errorDesc)
                }
            }
            response?.errorBody()?.let {
                Timber.e(it.string())
                return Resource.error(HttpException(response))
            }
        } catch (ex: Exception) {
            Timber.e(ex.message)
            return Resource.error(ex)
        }
        return Resource.error("")
    }


    /**
     * Deduplication through HashSet depends on PhoneNumber's equals and hashCode. The output
     * follows the set's iteration order, not the input order. The flag is passed to getJsonObject
     * for each entry; the upload path sends true and the add path sends false.
     */
    private fun getJsonArrayFromListPhoneNumber(
        list: List<PhoneNumber>,
        convertToNameContactAndNumber: Boolean = true
    ): JSONArray {
        val jsonArray = JSONArray()
        if (list.isEmpty()) return jsonArray
        // duplicates are dropped before sending
        val set: Set<PhoneNumber> = HashSet(list)
        Timber.d("request getJsonArrayFromListPhoneNumber size : ${set.size}")
        for (phoneNumber in set) {
            jsonArray.put(phoneNumber.getJsonObject(convertToNameContactAndNumber))
        }
        return jsonArray
    }

    /**
     * When timeStamp is null a fresh one is generated. A caller that signs must either pass its
     * own value in or read it back from the map. The "Android" and "38" literals must stay in step
     * with those in both signing builders.
     */
    private fun buildCommonMapQuery(timeStamp: String? = null): HashMap<String, String> {
        val queryMap = HashMap<String, String>()
        queryMap["msisdn"] = reengAccountHandler.myNumber
        queryMap["timestamp"] = timeStamp ?: TimerHelper.getCurrentTime().toString()
        queryMap["clientType"] = "Android"
        queryMap["revision"] = "38"
        queryMap["host"] = MochaSDKManager.getInstance().host
        queryMap["countryCode"] = MochaSDKManager.getInstance().countryCode
        queryMap["languageCode"] = MochaSDKManager.getInstance().languageCode
        return queryMap
    }

    /**
     * Returns null, not an empty list, when "contacts" is missing or empty. Each element is keyed
     * by "cmsisdn", which becomes an empty string if absent. setJsonObject fills the rest of the
     * fields, and addRoster is set to 1 on every entry. getJSONObject throws JSONException for an
     * element that is not an object.
     */
    @Throws(JSONException::class)
    private fun parserJsonPhoneNumber(
        jsonObject: JSONObject,
        convertToNameContactAndNumber: Boolean = true
    ): ArrayList<PhoneNumber>? {
        val result: ArrayList<PhoneNumber>?
        var contact: PhoneNumber
        jsonObject.has("timestamps")
        val jsonObjectContacts: JSONArray? = jsonObject.optJSONArray("contacts")
        if (jsonObjectContacts != null && jsonObjectContacts.length() > 0) {
            result = ArrayList()
            val length = jsonObjectContacts.length()
            for (i in 0 until length) {
                val jsonObjectContact = jsonObjectContacts.getJSONObject(i)
                val jidNumber = jsonObjectContact.optString("cmsisdn")
                contact = PhoneNumber(jidNumber)
                contact.setJsonObject(jsonObjectContact)
                contact.isContact = convertToNameContactAndNumber
                contact.addRoster = 1
                result.add(contact)
            }
        } else {
            result = null
        }
        return result
    }

    /**
     * Removes duplicate strings and wraps each one as {"cmsisdn": item}. For example,
     * ["a","a","b"] produces two objects in HashSet order, and an empty list produces "[]".
     */
    private fun convertListNumberToJson(listRemove: List<String>): String {
        val set: Set<String> = HashSet(listRemove)
        val jsonArray = JsonArray()
        for (item in set) {
            val json = JsonObject()
            json.addProperty("cmsisdn", item)
            jsonArray.add(json)
        }
        return GsonProvider.gsonInstance.toJson(jsonArray)
    }

    /**
     * The order of the appended pieces fixes the signed string, so it has to mirror the values put
     * into the query map. StringBuilder appends a null contacts or timestamp as the text "null".
     */
    private fun createDataStringBuilder(contacts: String?, timeStamp: String?): StringBuilder {
        return StringBuilder()
            .append(reengAccountHandler.myNumber)
            .append(contacts)
            .append("Android")
            .append("38")
            .append(reengAccountHandler.token)
            .append(timeStamp)
    }

    /**
     * Same as createDataStringBuilder, but with the account language between the revision and the
     * token. Every caller in this class uses the default userLanguage.
     */
    private fun createDataStringBuilderV2(
        contacts: String?,
        timeStamp: String?,
        userLanguage: Boolean = true
    ): StringBuilder {
        return StringBuilder()
            .append(reengAccountHandler.myNumber)
            .append(contacts)
            .append("Android")
            .append("38")
            .append(if (userLanguage) reengAccountHandler.language else null)
            .append(reengAccountHandler.token)
            .append(timeStamp)
    }

    companion object {
        private const val GET_USER_INFORMATION_PATH = "getUserInfo"
        private const val SEARCH_CONTACT_IOC_PATH = "searchContacts"
        private const val GET_PROFILE_PATH = "getProfile"
        private const val GET_CONTACT_IOC_PATH = "getContacts"
        /**
         * This is a getter, so localUrl runs on every access. Each endpoint path is appended
         * directly after its trailing slash.
         */
        private val BASE_DOMAIN get() = UrlConfigHelper.localUrl("https://contacts.example/backend/ioc/")
    }

}
