/*
 * Backs a search screen: it runs content searches, keeps a recent-search history and resolves a
 * typed number into a phone number for opening a conversation. A search cancels the previous job,
 * runs SearchHandler on appExecutors.dispatcher and publishes the result list. loadHistory reads
 * stored history rows, turns them into result items under a title row and posts them to the
 * history LiveData. The add, clear and delete-all calls write to the database on InstanceSDK's
 * scope while reading or editing that in-memory history list, so duplicate removal in
 * addSearchHistory only works after loadHistory has filled it. getUserInfo reports its lookup
 * through phoneNumberAction as a success or error Resource.
 */
package com.jalrolix.mochasdknew.ui.search

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.model.Resource
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.SearchHistory
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.model.TitleFuncAdapter
import com.jalrolix.mochasdknew.search.SearchHandler
import com.jalrolix.mochasdknew.search.SearchResultContent
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(app: Application) : BaseAppViewModel(app) {
    private var oldContentSearch: String? = null
    /**
     * Holds the running search so that a newer search or cancelSearch can cancel it.
     */
    private var currentJobSearch: Job? = null

    private val searchResultMutableLiveData by lazy {
        MutableLiveData<ArrayList<SearchResultContent>>()
    }

    val searchResultLiveData: LiveData<ArrayList<SearchResultContent>> by lazy {
        searchResultMutableLiveData
    }

    private val openConversation by lazy {
        MutableLiveData<Resource<PhoneNumber>>()
    }

    val phoneNumberAction: LiveData<Resource<PhoneNumber>> by lazy {
        openConversation
    }

    private val searchHandler by lazy { SearchHandler(app) }
    internal val mochaSDKDB by lazy { MochaSDKDB.getInstance(app) }
    private val contactHandler by lazy { ContactHandler.getInstance(app) }
    private val conversationHandler by lazy { ConversationHandler.getInstance(app) }

    internal val _searchHistoryLiveData by lazy {
        MutableLiveData<List<SearchResultContent>>()
    }
    var searchHistoryLiveData: LiveData<List<SearchResultContent>> = _searchHistoryLiveData

    fun search(content: String) {
        // Cancelling first stops an older, slower search from overwriting newer results, because a
        // cancelled job throws when withContext returns and never assigns its value.
        currentJobSearch?.cancel()
        currentJobSearch = viewModelScope.launch {
            // The search runs on the background dispatcher, and the assignment happens back on
            // viewModelScope's main dispatcher, so setting value directly is allowed here.
            searchResultMutableLiveData.value = withContext(appExecutors.dispatcher) {
                searchHandler.searchContent(content)
            }
        }
    }

    fun loadHistory() {
        viewModelScope.launch(appExecutors.dispatcher) {
            val searchHistoryList = mochaSDKDB.searchHistoryDao().getAllHistory()
            // An empty history posts nothing, so observers keep whatever value they already had.
            if (!searchHistoryList.isNullOrEmpty()) {
                val searchResultList = ArrayList<SearchResultContent>()
                // The first item is a title row (type 2) that carries the delete-all action, and
                // each history entry after it is type 1, so three usable rows give a list of four
                // items.
                searchResultList.add(
                    SearchResultContent(
                        TitleFuncAdapter(
                            app.getString(R.string.ms_recent_search),
                            R.string.ms_delete_all
                        ), 2
                    )
                )
                // Walks the DAO result from its end, so the last row returned is shown first.
                for (i in searchHistoryList.size - 1 downTo 0) {
                    val item = searchHistoryList[i]
                    val obj = when (item.type) {
                        0 -> {
                            // Only looks up an existing conversation (isCreateNew = false), so
                            // history never creates one, and a null result drops the row at the
                            // check below.
                            conversationHandler.findOrCreateConversationByKey(
                                item.content!!,
                                isCreateNew = false
                            )
                        }
                        1 -> {
                            contactHandler.findPhoneNumberInMem(item.content ?: "")
                        }
                        else -> {
                            null
                        }
                    }
                    if (obj != null) {
                        val searchResultContent = SearchResultContent(obj, 1)
                        // Keeps the database id so that clearSearchHistory can delete the matching
                        // row.
                        searchResultContent.id = item.id
                        searchResultList.add(searchResultContent)
                    }
                }
                // postValue is used because this coroutine runs off the main thread.
                _searchHistoryLiveData.postValue(searchResultList)
            }
        }
    }

    fun addSearchHistory(searchResultContent: SearchResultContent) {
        // History type: 0 = conversation key, 1 = phone number
        var type = 1
        var content: String? = null
        // Data that is neither a Conversation nor a PhoneNumber keeps type 1 with null content.
        if (searchResultContent.data is Conversation) {
            type = 0
            content = searchResultContent.data.conversationKey
        } else if (searchResultContent.data is PhoneNumber) {
            type = 1
            content = searchResultContent.data.jidNumber
        }
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            val insertItem = SearchHistory(0, type, content)
            // Any in-memory history item with the same key is deleted before the insert, so
            // picking an item again re-adds it as the latest row instead of duplicating it. If
            // history was never loaded, the value is null and nothing is deleted.
            val allData = _searchHistoryLiveData.value
            allData?.forEach {
                val deleteItemKey = when {
                    it.data is Conversation -> {
                        it.data.conversationKey
                    }
                    it.data is PhoneNumber -> {
                        it.data.jidNumber
                    }
                    else -> {
                        null
                    }
                }
                if (deleteItemKey == content) {
                    mochaSDKDB.searchHistoryDao().delete(SearchHistory(it.id))
                }
            }
            mochaSDKDB.searchHistoryDao().insert(insertItem)
        }
    }

    fun clearSearchHistory(searchResultContent: SearchResultContent) {
        // Edits the list held by the LiveData in place and sets no new value, so observers are not
        // notified by this call.
        val searchItem = _searchHistoryLiveData.value as MutableList<SearchResultContent>?
        // Only the title and one entry left: drop the whole list
        if (_searchHistoryLiveData.value?.size == 2) {
            searchItem?.clear()
        } else {
            searchItem?.remove(searchResultContent)
        }
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            // Deletes the database row by the id copied in loadHistory, even when the in-memory
            // list was cleared.
            mochaSDKDB.searchHistoryDao().delete(SearchHistory(searchResultContent.id))
        }
    }

    fun deleteAllHistory() {
        // Uses setValue, so this must be called on the main thread. Observers receive null rather
        // than an empty list.
        _searchHistoryLiveData.value = null
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            mochaSDKDB.searchHistoryDao().deleteAll()
        }
    }

    fun cancelSearch() {
        currentJobSearch?.cancel()
    }

    fun getUserInfo(jidNumber: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val list = contactHandler.getUserInformationByNumbers(arrayListOf(jidNumber))
                // With no match, a valid number gives a PhoneNumber built from it and an invalid
                // one gives an empty PhoneNumber, and both are posted as a success.
                if (list.isNullOrEmpty()) {
                    if (PhoneNumberHelper.getInstant().isValidPhoneNumber(jidNumber)) {
                        openConversation.postValue(Resource.success(PhoneNumber(jidNumber)))
                    } else {
                        openConversation.postValue(Resource.success(PhoneNumber()))
                    }
                } else {
                    openConversation.postValue(Resource.success(list.get(0)))
                }
            } catch (ex: Exception) {
                // Any failure in the lookup or the validation is posted as an error Resource
                // rather than thrown.
                openConversation.postValue(Resource.error(ex))
            }
        }
    }
}
