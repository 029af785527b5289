/*
 * Ranks conversations, group conversations and contacts against a typed query. Exact name matches
 * come first, then names that match once converted to ASCII, then prefix or per-word prefix
 * matches. searchContent scans all conversations, then group conversations, then ContactHandler's
 * phone-number list. One `created` key map is shared across the scans, so a group or contact whose
 * key is already matched is skipped. checkConversation performs the per-conversation test and
 * writes into the same three buckets. searchContact applies the contact ranking to a
 * caller-supplied list. When nothing matches and the query is a valid phone number, both methods
 * fall back to a stranger lookup through ContactHandler.
 */
package com.jalrolix.mochasdknew.search

import android.content.Context
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.RegexCommon
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager

class SearchHandler(context: Context) {
    /**
     * Only checkConversation uses this handler. Being lazy, it reads the `context` field at first
     * use, after construction, and falls back to the SDK manager's context when that field is
     * null.
     */
    private val contactHandler: ContactHandler by lazy { ContactHandler.getInstance(this@SearchHandler.context ?: MochaSDKManager.getInstance().context!!) }

    /**
     * Both public search methods return null instead of a list while this is null.
     */
    private var context: Context? = context

    /**
     * When the query splits into no non-empty tokens and isSearchCasuallyFirst is true, every
     * named conversation and every type-0 contact is returned unfiltered in the first bucket.
     * isSearchStranger enables the phone-number fallback at the end.
     */
    fun searchContent(searchContent: String, isSearchCasuallyFirst: Boolean = false, isSearchStranger: Boolean = true): ArrayList<SearchResultContent>? {
        if (context == null) {
            return null
        }
        val conversationHandler = ConversationHandler.getInstance(context!!)
        val contactHandler = ContactHandler.getInstance(context!!)
        val result = ArrayList<SearchResultContent>()
        // The `!!` means a null from the ASCII conversion throws here instead of returning an
        // empty result.
        var searchContentNormalize = CoreUtils.convertToAsciiString(searchContent)!!
        var isPhoneNumberSearch = false
        // A query of digits, optionally led by a plus sign, is treated as a phone number and
        // rewritten to a local form. For example, "+84912345678" and "84912345678" both become
        // "0912345678". The regex only allows '+' first, so `replace` can only hit the leading
        // prefix.
        if (searchContentNormalize.matches("\\+\\d+|\\d+".toRegex())) {
            isPhoneNumberSearch = true
            if (searchContentNormalize.startsWith("+84")) {
                searchContentNormalize = searchContentNormalize.replace("+84", "0")
            } else if (searchContentNormalize.startsWith("84")) {
                searchContentNormalize = searchContentNormalize.replaceFirst("84", "0")
            }
        }
        // Only the keys matter, because every value stored is null. Keys are conversation keys and
        // jidNumbers, and they prevent the same item from being added twice.
        val created = HashMap<String, Int?>()
        // Runs of two or more whitespace characters collapse to one space, so splitting does not
        // produce extra empty tokens from them.
        val cleanTarget = searchContentNormalize.replace("\\s{2,}".toRegex(), " ")
        var list: ArrayList<String>? = null
        val split = cleanTarget.split(RegexCommon.REPLACE_KEY_SEARCH_REGEX.toRegex())
        if (split.isNotEmpty()) {
            list = ArrayList(split)
            // The list is walked backwards so that removing an empty token does not shift the
            // indices still to be visited.
            for (i in list.size - 1 downTo 0) {
                val value = list[i]
                if (value.isEmpty()) {
                    list.removeAt(i)
                }
            }
        }
        // These are the three ranking buckets: exact (case-insensitive) on the original name,
        // exact on the ASCII form, and prefix or word-prefix. Their concatenation order below
        // fixes the result order.
        val contentAbsoluteSearchList = ArrayList<SearchResultContent>()
        val contentAbsoluteSearchListNormalize = ArrayList<SearchResultContent>()
        val contentContainSearchList = ArrayList<SearchResultContent>()
        // A hidden conversation can be found only when the normalized query equals this stored
        // value. The comparison is plain string equality inside checkConversation.
        val encryptPin = EncryptSharePreferenceUtil.getInstance(context!!).getString("pin_hide_conversation")
        // conversation
        for (threadMessage in conversationHandler.allConversation()) {
            checkConversation(threadMessage, searchContent, searchContentNormalize, list, contentAbsoluteSearchList, contentAbsoluteSearchListNormalize, contentContainSearchList, created, encryptPin, isSearchCasuallyFirst)
        }
        // group
        for (threadMessage in conversationHandler.listGroupConversation) {
            // A group already matched in the previous pass is skipped, so it is not listed twice.
            if (!created.containsKey(threadMessage.conversationKey)) {
                checkConversation(threadMessage, searchContent, searchContentNormalize, list, contentAbsoluteSearchList, contentAbsoluteSearchListNormalize, contentContainSearchList, created, encryptPin, isSearchCasuallyFirst)
            }
        }
        // contact
        contactHandler.listPhoneNumber?.let{
            for (phoneNumber in it) {
                // Only type-0 numbers are searched. A number whose jidNumber was already added as
                // a one-to-one conversation key is skipped.
                if (!created.containsKey(phoneNumber.jidNumber) && phoneNumber.type == 0) {
                    if ((list == null || list.isEmpty()) && isSearchCasuallyFirst) {
                        contentAbsoluteSearchList.add(SearchResultContent(phoneNumber))
                        created[phoneNumber.jidNumber!!] = null
                        continue
                    }
                    val nameCompare = phoneNumber.showName
                    // The comparison name falls back from nameUnicode to the ASCII form of
                    // showName, then to the bare jidNumber. A contact is skipped only when all
                    // three are null.
                    var nameCompareAscii = phoneNumber.nameUnicode
                    if (nameCompareAscii == null) {
                        nameCompareAscii = CoreUtils.convertToAsciiString(nameCompare)
                        if (nameCompareAscii == null) {
                            nameCompareAscii = phoneNumber.jidNumber
                        }
                    }
                    if (nameCompareAscii == null) {
                        continue
                    }
                    val escapeNameCompareAscii = nameCompareAscii.replace("\\s{2,}".toRegex(), " ")
                    val targetArr = escapeNameCompareAscii.split(RegexCommon.REPLACE_KEY_SEARCH_REGEX.toRegex())
                    // The tests run in strict order and the first hit wins. Equality ignores case,
                    // but both prefix tests are case-sensitive, so "Nguyen Van" matches the query
                    // "Nguyen" but not "nguyen" at this step.
                    if (nameCompare.equals(searchContent, ignoreCase = true)) {
                        contentAbsoluteSearchList.add(SearchResultContent(phoneNumber))
                        created[phoneNumber.jidNumber!!] = null
                    } else if (nameCompareAscii.equals(searchContentNormalize, ignoreCase = true)) {
                        contentAbsoluteSearchListNormalize.add(SearchResultContent(phoneNumber))
                        created[phoneNumber.jidNumber!!] = null
                    } else if (nameCompare.startsWith(searchContent)) {
                        contentContainSearchList.add(SearchResultContent(phoneNumber))
                        created[phoneNumber.jidNumber!!] = null
                    } else if (nameCompareAscii.startsWith(searchContentNormalize)) {
                        contentContainSearchList.add(SearchResultContent(phoneNumber))
                        created[phoneNumber.jidNumber!!] = null
                    } else if (list != null) {
                        // Every query token must be a prefix of at least one name token. For
                        // example, query tokens ["van", "ng"] against name tokens ["nguyen",
                        // "van"] match, while ["van", "x"] stop at "x". With no query tokens the
                        // outer loop never runs and the flag stays false.
                        var isAllStartsWith = false
                        for (s in list) {
                            for (s1 in targetArr) {
                                if (s1.startsWith(s)) {
                                    isAllStartsWith = true
                                    break
                                } else {
                                    isAllStartsWith = false
                                }
                            }
                            if (!isAllStartsWith) break
                        }
                        if (isAllStartsWith) {
                            contentContainSearchList.add(SearchResultContent(phoneNumber))
                            created[phoneNumber.jidNumber!!] = null
                        } else if (isPhoneNumberSearch && searchContent.length > 1) {
                            if ((phoneNumber.jidNumber ?: "").startsWith(searchContent)) {
                                contentContainSearchList.add(SearchResultContent(phoneNumber))
                                created[phoneNumber.jidNumber!!] = null
                            }
                        }
                    }
                }
            }
        }

        // Concatenating the buckets in this order produces the final ranking. Within a bucket,
        // items keep the order in which the scans reached them.
        result.addAll(contentAbsoluteSearchList)
        result.addAll(contentAbsoluteSearchListNormalize)
        result.addAll(contentContainSearchList)
        // stranger
        if (result.isEmpty() && isSearchStranger && isPhoneNumberSearch && CoreUtils.isValidPhoneNumber(searchContentNormalize) != null) {
            val phoneNumberDb = contactHandler.findPhoneNumberByPhone(searchContentNormalize)
            if (phoneNumberDb != null) {
                created[phoneNumberDb.jidNumber!!] = null
                result.add(SearchResultContent(phoneNumberDb))
                // A number known locally but neither a contact nor isReeng is added as is, and its
                // user information is also requested. The returned value is ignored here.
                if (!phoneNumberDb.isContact && !phoneNumberDb.isReeng) {
                    contactHandler.getUserInformationByNumbers(listOf(phoneNumberDb.jidNumber!!), true)
                }
            } else {
                // An unknown number is queried with the extra third flag. The first returned user
                // becomes the only result and is registered as a non-contact in the handler.
                val users = contactHandler.getUserInformationByNumbers(listOf(searchContentNormalize), false, true)
                if (users != null && users.isNotEmpty()) {
                    created[users[0].jidNumber!!] = null
                    result.add(SearchResultContent(users[0]))
                    contactHandler.putNonContact(users[0], false)
                }
            }
        }
        return result
    }

    /**
     * This method resolves a display name by conversation type: type 0 uses the contact's showName
     * for the conversation key, type 4 uses the broadcast string resource, and any other type uses
     * groupName. It returns without adding anything when there is no name or no ASCII form, even
     * in casual-first mode.
     */
    private fun checkConversation(threadMessage: Conversation, searchContent: String, searchContentNormalize: String, searchStrings: List<String>?, contentAbsoluteSearchList: ArrayList<SearchResultContent>,
                                  contentAbsoluteSearchListNormalize: ArrayList<SearchResultContent>, contentContainSearchList: ArrayList<SearchResultContent>, created: HashMap<String, Int?>, encryptPin: String?, isSearchCasuallyFirst: Boolean = false) {
        val name: String?
        if (threadMessage.type == 0) {
            val phoneNumber = contactHandler.findPhoneNumberByPhone(threadMessage.conversationKey)
            name = phoneNumber?.showName
        } else if (threadMessage.type == 4) {
            name = context!!.getString(R.string.ms_broadcast)
        } else {
            name = threadMessage.groupName
        }
        name ?: return
        val nameCompareAscii = CoreUtils.convertToAsciiString(name) ?: return
        val escapeNameCompareAscii = nameCompareAscii.replace("\\s{2,}".toRegex(), " ")
        val targetArr = escapeNameCompareAscii.split(RegexCommon.REPLACE_KEY_SEARCH_REGEX.toRegex())
        // The casual-first shortcut is checked only after a name has been resolved, so unnamed
        // conversations never appear in the unfiltered listing.
        if ((searchStrings == null || searchStrings.isEmpty()) && isSearchCasuallyFirst) {
            contentAbsoluteSearchList.add(SearchResultContent(threadMessage))
            created[threadMessage.conversationKey] = null
            return
        }
        if (name.equals(searchContent, ignoreCase = true)) {
            contentAbsoluteSearchList.add(SearchResultContent(threadMessage))
            created[threadMessage.conversationKey] = null
        } else if (nameCompareAscii.equals(searchContentNormalize, ignoreCase = true)) {
            contentAbsoluteSearchListNormalize.add(SearchResultContent(threadMessage))
            created[threadMessage.conversationKey] = null
        } else if (name.startsWith(searchContent)) {
            contentContainSearchList.add(SearchResultContent(threadMessage))
            created[threadMessage.conversationKey] = null
        } else if (nameCompareAscii.startsWith(searchContentNormalize)) {
            contentContainSearchList.add(SearchResultContent(threadMessage))
            created[threadMessage.conversationKey] = null
        } else if (threadMessage.hide > 0 && searchContentNormalize == encryptPin) {
            contentContainSearchList.add(SearchResultContent(threadMessage))
            created[threadMessage.conversationKey] = null
        } else searchStrings?.let {
            //Search split key contains
            var isAllStartsWith = false
            for (s in it) {
                for (s1 in targetArr) {
                    if (s1.startsWith(s)) {
                        isAllStartsWith = true
                        break
                    } else {
                        isAllStartsWith = false
                    }
                }
                if (!isAllStartsWith) break
            }
            if (isAllStartsWith) {
                contentContainSearchList.add(SearchResultContent(threadMessage))
                created[threadMessage.conversationKey] = null
            }
        }
    }

    /**
     * This method ranks only the given targetsSearch list, with no casual-first shortcut. It
     * returns the PhoneNumber objects themselves, and unlike searchContent it leaves the stranger
     * fallback off by default.
     */
    fun searchContact(searchContent: String, targetsSearch: ArrayList<PhoneNumber>, isSearchStranger: Boolean = false): ArrayList<PhoneNumber>? {
        if (context == null) {
            return null
        }
        val contactHandler = ContactHandler.getInstance(context!!)
        val result = ArrayList<PhoneNumber>()
        // The same normalization as in searchContent applies, including the `!!` on the ASCII
        // conversion and the "+84"/"84" to "0" rewrite.
        var searchContentNormalize = CoreUtils.convertToAsciiString(searchContent)!!
        var isPhoneNumberSearch = false
        if (searchContentNormalize.matches("\\+\\d+|\\d+".toRegex())) {
            isPhoneNumberSearch = true
            if (searchContentNormalize.startsWith("+84")) {
                searchContentNormalize = searchContentNormalize.replace("+84", "0")
            } else if (searchContentNormalize.startsWith("84")) {
                searchContentNormalize = searchContentNormalize.replaceFirst("84", "0")
            }
        }
        // Only keys are used. Within this call they skip a second entry with the same jidNumber in
        // targetsSearch.
        val created = HashMap<String, Any?>()
        val contentAbsoluteSearchList = ArrayList<PhoneNumber>()
        val contentAbsoluteSearchListNormalize = ArrayList<PhoneNumber>()
        val contentContainSearchList = ArrayList<PhoneNumber>()
        val cleanTarget = searchContentNormalize.replace("\\s{2,}".toRegex(), " ")
        var list: ArrayList<String>? = null
        val split = cleanTarget.split(RegexCommon.REPLACE_KEY_SEARCH_REGEX.toRegex())
        if (split.isNotEmpty()) {
            list = ArrayList(split)
            for (i in list.size - 1 downTo 0) {
                val value = list[i]
                if (value.isEmpty()) {
                    list.removeAt(i)
                }
            }
        }
        // contact
        for (phoneNumber in targetsSearch) {
            // The filter and ranking cascade mirror the contact pass in searchContent. The same
            // nameUnicode, ASCII and jidNumber fallback decides the comparison name.
            if (!created.containsKey(phoneNumber.jidNumber) && phoneNumber.type == 0) {
                val nameCompare = phoneNumber.showName
                var nameCompareAscii = phoneNumber.nameUnicode
                if (nameCompareAscii == null) {
                    nameCompareAscii = CoreUtils.convertToAsciiString(nameCompare)
                    if (nameCompareAscii == null) {
                        nameCompareAscii = phoneNumber.jidNumber
                    }
                }
                if (nameCompareAscii == null) {
                    continue
                }
                val escapeNameCompareAscii = nameCompareAscii.replace("\\s{2,}".toRegex(), " ")
                val targetArr = escapeNameCompareAscii.split(RegexCommon.REPLACE_KEY_SEARCH_REGEX.toRegex())
                // Equality ignores case here too, but the two prefix tests are case-sensitive.
                if (nameCompare.equals(searchContent, ignoreCase = true)) {
                    contentAbsoluteSearchList.add(phoneNumber)
                    created[phoneNumber.jidNumber!!] = null
                } else if (nameCompareAscii.equals(searchContentNormalize, ignoreCase = true)) {
                    contentAbsoluteSearchListNormalize.add(phoneNumber)
                    created[phoneNumber.jidNumber!!] = null
                } else if (nameCompare.startsWith(searchContent)) {
                    contentContainSearchList.add(phoneNumber)
                    created[phoneNumber.jidNumber!!] = null
                } else if (nameCompareAscii.startsWith(searchContentNormalize)) {
                    contentContainSearchList.add(phoneNumber)
                    created[phoneNumber.jidNumber!!] = null
                } else if (list != null) {
                    // Every query token must prefix some name token. An empty token list leaves
                    // the flag false and falls through to the phone-number prefix test.
                    var isAllStartsWith = false
                    for (s in list) {
                        for (s1 in targetArr) {
                            if (s1.startsWith(s)) {
                                isAllStartsWith = true
                                break
                            } else {
                                isAllStartsWith = false
                            }
                        }
                        if (!isAllStartsWith) break
                    }
                    if (isAllStartsWith) {
                        contentContainSearchList.add(phoneNumber)
                        created[phoneNumber.jidNumber!!] = null
                    } else if (isPhoneNumberSearch && searchContent.length > 1) {
                        if ((phoneNumber.jidNumber ?: "").startsWith(searchContent)) {
                            contentContainSearchList.add(phoneNumber)
                            created[phoneNumber.jidNumber!!] = null
                        }
                    }
                }
            }
        }
        result.addAll(contentAbsoluteSearchList)
        result.addAll(contentAbsoluteSearchListNormalize)
        result.addAll(contentContainSearchList)
        // stranger
        if (result.isEmpty() && isSearchStranger && isPhoneNumberSearch && CoreUtils.isValidPhoneNumber(searchContentNormalize) != null) {
            val phoneNumberDb = contactHandler.findPhoneNumberByPhone(searchContentNormalize)
            if (phoneNumberDb != null) {
                created[phoneNumberDb.jidNumber!!] = null
                result.add(phoneNumberDb)
                if (!phoneNumberDb.isContact && !phoneNumberDb.isReeng) {
                    contactHandler.getUserInformationByNumbers(listOf(phoneNumberDb.jidNumber!!), true)
                }
            } else {
                // Unlike searchContent, this lookup passes only two arguments. The first returned
                // user is added to the result and registered as a non-contact.
                val users = contactHandler.getUserInformationByNumbers(listOf(searchContentNormalize), false)
                if (users != null && users.isNotEmpty()) {
                    result.add(users[0])
                    contactHandler.putNonContact(users[0], false)
                    created[users[0].jidNumber!!] = null
                }
            }
        }
        return result
    }
}
