/*
 * Builds the tabbed reaction breakdown for one message on a background dispatcher and publishes it
 * through reactionDataLiveData. loadData reads the stored reaction record for the message's
 * packetId and parses its reactionInfo JSON as an object keyed by user id, where each user maps
 * reaction-type keys to counts. The posted list starts with the all-users page, followed by one
 * page for each reaction type 0 to 5 that at least one user gave. If no record is stored, an empty
 * list is posted.
 */
package com.jalrolix.mochasdknew.ui.reaction_detail

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.ReactionValue
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import kotlinx.coroutines.launch

class ReactionDetailViewModel(app: Application) : BaseAppViewModel(app) {
    /**
     * Both singletons are resolved lazily, on the first loadData call, inside the coroutine rather
     * than on the main thread.
     */
    private val mochaSDKDB by lazy {
        MochaSDKDB.getInstance(app)
    }
    private val contactHandler by lazy {
        ContactHandler.getInstance(app)
    }

    /**
     * Kept private so that only loadData writes it; observers get the read-only view below, and
     * each call replaces the previous list.
     */
    private val reactionDataMutable by lazy { MutableLiveData<List<PageReactionData>>() }
    val reactionDataLiveData: LiveData<List<PageReactionData>> = reactionDataMutable
    fun loadData(message: Message) {
        // postValue is used further down because this block runs on appExecutors.dispatcher, not
        // necessarily the main thread.
        viewModelScope.launch(appExecutors.dispatcher) {
            val result = arrayListOf<PageReactionData>()
            val info = mochaSDKDB.reactionMessageDao().getReactionOfMessage(message.packetId)
            info?.let {
                GsonProvider.parserGson.parse(it.reactionInfo)?.asJsonObject?.let { json ->
                    // Page -1 holds every user's reactions; the other pages hold one reaction type each
                    result.add(PageReactionData(-1).apply {
                        // This total comes from the message itself, not from summing the parsed
                        // JSON, so it can differ from the per-user counts listed on this page.
                        count = message.countReaction
                    })
                    // Each type page stays null until a user with that type is seen, so types
                    // nobody used never get a page.
                    var pageLike: PageReactionData? = null
                    var pageLove: PageReactionData? = null
                    var pageHaha: PageReactionData? = null
                    var pageWow: PageReactionData? = null
                    var pageSad: PageReactionData? = null
                    var pageAngry: PageReactionData? = null

                    json.entrySet().forEach { userEntry ->
                        val userId = userEntry.key
                        // If the user is not among the in-memory contacts, a PhoneNumber built
                        // from the raw id stands in, so every user still appears.
                        val number = contactHandler.findPhoneNumberInMem(userId) ?: PhoneNumber(userId)
                        val listReaction = arrayListOf<ReactionValue>()
                        var countReaction = 0
                        // Example: {"0":2,"3":1} yields listReaction [(0,2),(3,1)] and
                        // countReaction 3. It adds this user with count 2 to the type-0 page and
                        // with count 1 to the type-3 page. A non-numeric key makes toInt throw.
                        userEntry.value.asJsonObject.entrySet().forEach { reactionEntry ->
                            val value = reactionEntry.value.asInt
                            val type = reactionEntry.key.toInt()
                            val reactionValue = ReactionValue(type, value)
                            listReaction.add(reactionValue)
                            countReaction += value
                            // Types outside 0 to 5 still add to the user's total and to their
                            // all-users entry, but they get no page of their own.
                            when (type) {
                                0 -> {
                                    val pData = ReactionData(number, arrayListOf(reactionValue), value)
                                    if (pageLike == null) {
                                        pageLike = PageReactionData(0)
                                    }
                                    // A page's count is the sum of its users' values for that one
                                    // type; each user appears there with only that single
                                    // ReactionValue.
                                    pageLike!!.count += pData.count
                                    pageLike!!.list.add(pData)
                                }
                                1 -> {
                                    val pData = ReactionData(number, arrayListOf(reactionValue), value)
                                    if (pageLove == null) {
                                        pageLove = PageReactionData(1)
                                    }
                                    pageLove!!.count += pData.count
                                    pageLove!!.list.add(pData)
                                }
                                2 -> {
                                    val pData = ReactionData(number, arrayListOf(reactionValue), value)
                                    if (pageHaha == null) {
                                        pageHaha = PageReactionData(2)
                                    }
                                    pageHaha!!.count += pData.count
                                    pageHaha!!.list.add(pData)
                                }
                                3 -> {
                                    val pData = ReactionData(number, arrayListOf(reactionValue), value)
                                    if (pageWow == null) {
                                        pageWow = PageReactionData(3)
                                    }
                                    pageWow!!.count += pData.count
                                    pageWow!!.list.add(pData)
                                }
                                4 -> {
                                    val pData = ReactionData(number, arrayListOf(reactionValue), value)
                                    if (pageSad == null) {
                                        pageSad = PageReactionData(4)
                                    }
                                    pageSad!!.count += pData.count
                                    pageSad!!.list.add(pData)
                                }
                                5 -> {
                                    val pData = ReactionData(number, arrayListOf(reactionValue), value)
                                    if (pageAngry == null) {
                                        pageAngry = PageReactionData(5)
                                    }
                                    pageAngry!!.count += pData.count
                                    pageAngry!!.list.add(pData)
                                }
                            }
                        }
                        val data = ReactionData(number, listReaction, countReaction)
                        // Index 0 is the all-users page added before the loop, so each user gets
                        // exactly one entry there with their combined total.
                        result[0].list.add(data)
                    }
                    // Sorts by count, highest first. Equal counts keep their order.
                    result[0].list.sortWith { o1, o2 ->
                        o2.count.compareTo(o1.count)
                    }
                    // Each type page is sorted the same way, highest count first.
                    pageLike?.list?.sortWith { o1, o2 -> o2.count.compareTo(o1.count) }
                    pageLove?.list?.sortWith { o1, o2 -> o2.count.compareTo(o1.count) }
                    pageHaha?.list?.sortWith { o1, o2 -> o2.count.compareTo(o1.count) }
                    pageWow?.list?.sortWith { o1, o2 -> o2.count.compareTo(o1.count) }
                    pageSad?.list?.sortWith { o1, o2 -> o2.count.compareTo(o1.count) }
                    pageAngry?.list?.sortWith { o1, o2 -> o2.count.compareTo(o1.count) }

                    // Pages are appended in fixed type order 0 to 5 after the all-users page. When
                    // a type is missing, later pages shift down, so a page's position in the list
                    // does not equal its type number.
                    if (pageLike != null) {
                        result.add(pageLike!!)
                    }
                    if (pageLove != null) {
                        result.add(pageLove!!)
                    }
                    if (pageHaha != null) {
                        result.add(pageHaha!!)
                    }
                    if (pageWow != null) {
                        result.add(pageWow!!)
                    }
                    if (pageSad != null) {
                        result.add(pageSad!!)
                    }
                    if (pageAngry != null) {
                        result.add(pageAngry!!)
                    }
                }
            }

            // Posted even when empty, so observers are also updated for messages that have no
            // stored reactions.
            reactionDataMutable.postValue(result)
        }
    }
}
