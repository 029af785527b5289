/*
 * Keeps an in-memory copy of the device address book and of known phone numbers. It covers both
 * saved contacts and numbers seen elsewhere, kept in step with a local database and a remote
 * service. initContact fills the lists and maps, either from the device on the first run or from
 * the database on later runs. It then starts background work that uploads the numbers, rebuilds
 * the display list with letter headers, and compares memory against the device through syncData.
 * Presence packets, group members and server lookups update the same cached PhoneNumber objects,
 * write changes to the database and notify registered callbacks and listeners. The state is shared
 * between callers' threads and the coroutine dispatcher, and only some methods are @Synchronized.
 */
package com.jalrolix.core.handler.contact

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.core.contact.TimeHelper
import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.PhoneNumberChangeAction
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.DBConstants
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Contact
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.util.Log

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.IQInfo
import org.jivesoftware.smack.packet.Member
import org.jivesoftware.smack.packet.Presence
import org.json.JSONObject

import timber.log.Timber

/**
 * Process-wide singleton reached through getInstance; the private constructor keeps the first
 * Context passed in for as long as the instance lives.
 */
class ContactHandler private constructor(private val context: Context) {
    /**
     * Makes a second initContact a no-op; release sets it back to false so initialization can run
     * again.
     */
    private var isInit = false
    /**
     * Rebuilt from scratch by initOtherListPhone and holds only entries flagged isReeng, each run
     * of a starting letter preceded by its own header entry of type 1.
     */
    var listNumberUseMocha: ArrayList<PhoneNumber>? = null
        private set
    /**
     * Assigned only inside the initContact and loadContactFromDatabase paths, and syncContact
     * reads it, so it must be assigned before syncData reaches syncContact.
     */
    private lateinit var listContact: ArrayList<Contact>
    /**
     * Address-book contacts keyed by contactId, built by mergeContact or lazily by syncContact.
     */
    private var mapContact: HashMap<String, Contact>? = null
    /**
     * Display list: phone entries ordered by nameUnicode with type-1 header entries mixed in by
     * initOtherListPhone; syncPhoneNumber inserts into and removes from it in place.
     */
    var listPhoneNumber: ArrayList<PhoneNumber>? = null
        private set
    /**
     * jidNumber to PhoneNumber; when several entries share a number, the last one put wins.
     */
    private var mapPhoneNumber: HashMap<String, PhoneNumber>? = null
    /**
     * jidNumber to every entry carrying that number, because one number can be saved under several
     * contacts; syncPhoneNumber and findPhoneNumberByPhone depend on it.
     */
    private var mapListPhones: HashMap<String, ArrayList<PhoneNumber>>? = null
    /**
     * Numbers not in the address book: database rows of getPhoneNumbers(0), server lookups, group
     * members and numbers saved through saveOrUpdatePhoneNumber.
     */
    private var mapPhoneNonContact: HashMap<String, PhoneNumber>? = null
    /**
     * contactId to its numbers, rebuilt by initMapPhone and read by mergeContact to attach numbers
     * to contacts.
     */
    private var mapListPhoneKeyContactId: HashMap<String, ArrayList<PhoneNumber>>? =
        null
    /**
     * Entry id to entry, built only when initMapPhone runs without isToCleanHashMap;
     * syncPhoneNumber does nothing while it is null, so after the first-time device import the
     * phone diff is skipped.
     */
    private var mapPhoneNumberId: HashMap<Long, PhoneNumber>? = null
    /**
     * Set by initContactCompleted; until then handlePresenceContactV3 parks the packet in
     * presenceUpdateV3 instead of applying it.
     */
    private var isInitContact = false
    /**
     * Holds one packet only, so a later packet arriving before initContactCompleted replaces an
     * earlier one.
     */
    private var presenceUpdateV3: Presence? = null
    private val appExecutors by lazy { AppExecutors() }
    /**
     * Logs any uncaught coroutine failure; together with the SupervisorJob below, one failed
     * launch does not cancel the others.
     */
    private val handlerException =
        CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }
    private val reengAccountHandler: ReengAccountHandler by lazy {
        ReengAccountHandler.getInstance(
            context
        )
    }
    private val xmppManager: XMPPManager by lazy {
        XMPPManager.getInstance(
            context
        )
    }


    private val mochaSDKDB by lazy { MochaSDKDB.getInstance(context) }


    /**
     * Every launch in this class runs here, on the dispatcher supplied by AppExecutors.
     */
    private val contactHandlerScope: CoroutineScope by lazy {
        CoroutineScope(
            SupervisorJob() +
                    appExecutors.dispatcher +
                    handlerException
        )
    }
    private val contactLocalSource: ContactLocalSource by lazy {
        ContactLocalSourceImp(context, mochaSDKDB, reengAccountHandler)
    }
    private val contactRemoteSource: ContactRemoteSource by lazy { ContactRemoteSourceImp(context) }

    /***
     * đối tượng observerable cho PhoneNumber thay đổi thông tin, id
     */
    private val listCallbackPhoneChange: MutableList<(PhoneNumberChangeAction) -> Unit> by lazy {
        ArrayList<(PhoneNumberChangeAction) -> Unit>()
    }
    private val phoneUtils: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

    private val phoneNumberHelper: PhoneNumberHelper by lazy { PhoneNumberHelper.getInstant() }
    private val encryptSharePreferenceUtil by lazy {
        EncryptSharePreferenceUtil.getInstance(
            context
        )
    }

    /**
     * đối tượng callback đến các listener khi đồng bộ danh bạ
     */
    private val contactChangeListeners: MutableList<ContactChangeListener> by lazy {
        ArrayList<ContactChangeListener>()
    }

    /**
     * Applies V3 presence packets to the entries in mapListPhones.
     */
    private val updateContactPresence: UpdateContactPresence by lazy {
        UpdateContactPresenceImp(
            xmppManager
        )
    }

    /**
     * Created on first use; registered by initContact and unregistered by release.
     */
    private val contactContentObserver: ContactContentObserver by lazy { ContactContentObserver() }

    /**
     * Chooses one of four paths: contacts disabled (index stored numbers only), permission denied
     * (database only), first run with an empty database (import from device), or a normal run
     * (database, then a background diff with the device). The long work (upload, header rebuild,
     * sync) is launched on contactHandlerScope, so the method returns before it finishes.
     */
    fun initContact() {
        if (isInit) return
        // Companion flag read from MochaSDKManager when the companion object is first loaded.
        if (isUseContact) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                // isInit stays false here, so a call made after the permission is granted runs the
                // full path.
                Timber.e("Not allow contact permission")
                loadContactFromDatabase()
                return
            }

            // notifyForDescendants is true, so any change below the contacts URI reaches
            // ContactContentObserver, which triggers syncData.
            context.contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactContentObserver
            )
            val beginTime = System.currentTimeMillis()
            // Set before the heavy work so that a nested or repeated call returns at the guard
            // above.
            isInit = true
            // Defaults to true and is cleared only after the imported numbers are written, or when
            // the device has nothing to import.
            val firstTimeSync =
                encryptSharePreferenceUtil.getBoolean(
                        "is_first_sync_contact",
                        true
                )
            var contacts: ArrayList<Contact>? = contactLocalSource.loadAllContact()
            var phoneNumbers: ArrayList<PhoneNumber>? = contactLocalSource.loadAllPhoneNumber()

            // Each time connectivity reports true and the server data has not yet been fully
            // received, all numbers are uploaded again. phoneNumbers is a captured var, so after
            // the device import below the lambda sees the device list.
            NetworkStateHelper.getInstance(context).getConnectedObservable().subscribe {
                if (phoneNumbers != null) {
                    if (it && !encryptSharePreferenceUtil.getBoolean(
                            GET_ALL_INFORMATION_PHONE_SUCCESS_KEY,
                            false
                        )
                    ) {
                        contactHandlerScope.launch {
                            phoneNumbers?.let { uploadAllListPhone(it) }
                        }
                    }
                }
            }
            // Imports from the device only on the first run, and only when the database has no
            // contacts or no numbers.
            if (firstTimeSync &&
                (contacts.isNullOrEmpty() || phoneNumbers.isNullOrEmpty())
            ) {
                contacts = contactLocalSource.loadAllContactFromDevice()
                phoneNumbers = contactLocalSource.loadAllPhoneNumberFromDevice()

                // Nothing on the device: empty maps are set and the flag is cleared, but
                // listContact stays unassigned and listPhoneNumber stays null.
                if (contacts.isNullOrEmpty() || phoneNumbers.isNullOrEmpty()) {
                    mapContact = HashMap()
                    mapPhoneNonContact = HashMap()
                    mapPhoneNumber = HashMap()
                    Timber.d("No contact to sync")
                    encryptSharePreferenceUtil.putBoolean(
                        "is_first_sync_contact",
                        false
                    )
                    return
                }
                // Clean mode computes rawNumber and nameUnicode for each entry and builds
                // listPhoneNumber with duplicate number-and-name pairs removed.
                initMapPhone(phoneNumbers, reengAccountHandler.regionCode, true)
                // Keeps only contacts that own at least one number, with listNumbers attached.
                contacts = mergeContact(mapListPhoneKeyContactId!!, contacts)
                listContact = contacts
                // The contact insert and the phone insert are separate launches with no ordering
                // between them; the first-run flag depends only on the phone insert.
                contactHandlerScope.launch { mochaSDKDB.contactDao().insert(contacts) }
                contactHandlerScope.launch {
                    mochaSDKDB.phoneNumberDao().insert(phoneNumbers)
                    encryptSharePreferenceUtil.putBoolean(
                        "is_first_sync_contact",
                        false
                    )
                }
                // Upload runs before the header rebuild, so server state merged into the entries
                // is in place when the display list is rebuilt; syncData is not called on this
                // path.
                contactHandlerScope.launch {
                    uploadAllListPhone(phoneNumbers)
                    initOtherListPhone()
                }
            } else {
                // Normal start: cached non-contacts load first, then the database rows are adopted
                // as the display list.
                loadNonContact()
                listContact = contacts ?: ArrayList()
                if (phoneNumbers != null) {
                    // Without clean mode the database list is used as listPhoneNumber as it is,
                    // and is indexed by id for syncPhoneNumber.
                    initMapPhone(phoneNumbers, reengAccountHandler.regionCode)
                    if (!encryptSharePreferenceUtil.getBoolean(
                            GET_ALL_INFORMATION_PHONE_SUCCESS_KEY,
                            false
                        )
                    ) {
                        // Uploads first only while the success flag is unset; both branches then
                        // rebuild headers and diff with the device.
                        contactHandlerScope.launch {
                            uploadAllListPhone(phoneNumbers)
                            initOtherListPhone()
                            syncData()
                        }
                    } else {
                        contactHandlerScope.launch {
                            initOtherListPhone()
                            syncData()
                        }
                    }
                }
            }
            Timber.d("Time init contact = ${System.currentTimeMillis() - beginTime}")
        } else {
            // Contacts disabled: only stored numbers are indexed by jidNumber, and
            // listPhoneNumber, listContact and the observer stay unset.
            isInit = true
            val listPhoneNumber = contactLocalSource.loadAllPhoneNumber()
            if (listPhoneNumber != null && listPhoneNumber.size > 0) {
                mapPhoneNumber = HashMap()
                for (needSyncItem in listPhoneNumber) {
                    mapPhoneNumber?.put(needSyncItem.jidNumber!!, needSyncItem)
                }
            }

            loadNonContact()
        }
    }


    /**
     * Compares the device numbers with memory by jidNumber. Every known entry starts as a deletion
     * candidate and each device number that matches removes its candidates. A changed name updates
     * the entry in place, and numbers not yet known are inserted into the sorted display list.
     * Database writes are launched, headers are rebuilt if anything changed, new numbers are sent
     * to the server, and pending deletions are sent for removal. The remote calls block the
     * calling thread.
     */
    private fun syncPhoneNumber(listPhoneNumber: ArrayList<PhoneNumber>) {
        if (mapPhoneNumberId == null) return
        val listPhoneNumberUpdate = ArrayList<PhoneNumber>()
        val listPhoneNumberInsert = ArrayList<PhoneNumber>()
        val listPhoneNumberDelete =
            ArrayList<PhoneNumber>()
        // Deletion candidates start as all entries known by id; whatever is left after the loop is
        // gone from the device.
        listPhoneNumberDelete.addAll(mapPhoneNumberId!!.values)
        val needSyncNumbers = ArrayList<PhoneNumber>()
        var isDataUpdate = false
        for (needSyncItem in listPhoneNumber) {
            // Matching is by jidNumber only, so a number that moves to another contact counts as
            // the same entry.
            if (mapPhoneNumber != null && mapPhoneNumber!!.containsKey(needSyncItem.jidNumber)) {
                val markPhoneItem = mapPhoneNumber!![needSyncItem.jidNumber]!!
                listPhoneNumberDelete.remove(markPhoneItem)
                // Every entry sharing the number is kept, so one number saved under two contacts
                // is not deleted just because only one copy matched.
                mapListPhones?.get(needSyncItem.jidNumber)?.let { listPhoneNumberDelete.removeAll(it) }
                if (needSyncItem.name != markPhoneItem.name) {
                    markPhoneItem.nameUnicode = CoreUtils.convertToAsciiString(needSyncItem.name)
                    markPhoneItem.name = needSyncItem.name
                    isDataUpdate = true
                    listPhoneNumberUpdate.add(markPhoneItem)
                }
            } else {
                // New numbers get rawNumber from phoneProtocol and the account region, or fall
                // back to jidNumber; an empty name is replaced by that raw number.
                val rawNumber = if (needSyncItem.phoneProtocol != null) {
                    phoneNumberHelper.getRawNumber(
                        phoneUtils,
                        needSyncItem.phoneProtocol!!, reengAccountHandler.regionCode
                    )
                } else {
                    needSyncItem.jidNumber ?: ""
                }
                needSyncItem.rawNumber = rawNumber
                if (TextUtils.isEmpty(needSyncItem.name))
                    needSyncItem.name = rawNumber
                else
                    needSyncItem.nameUnicode = CoreUtils.convertToAsciiString(needSyncItem.name)
                isDataUpdate = true
                listPhoneNumberInsert.add(needSyncItem)
                // Checked before mapListPhones is updated below, so only numbers never seen before
                // are sent to addListPhoneToServer.
                if (!mapListPhones!!.containsKey(needSyncItem.jidNumber)) {
                    needSyncNumbers.add(needSyncItem)
                }
                mapPhoneNumberId?.put(needSyncItem.id, needSyncItem)
                mapListPhones?.put(
                    needSyncItem.jidNumber!!,
                    arrayListOf(needSyncItem)
                )
                mapPhoneNumber?.put(
                    needSyncItem.jidNumber!!,
                    needSyncItem
                )
            }
        }

        //Cac phone thay doi setting can dong bo len server
        val listStorePhoneNumberDelete =
            ArrayList<PhoneNumber>()
        // Deletions that earlier runs could not confirm on the server are stored as JSON and
        // merged here so they are sent again.
        val gson =
            EncryptSharePreferenceUtil.getInstance(context)
                .getString(LIST_PHONE_NUMBER_DELETE_KEY)
        if (!gson.isNullOrEmpty()) {
            listStorePhoneNumberDelete.addAll(
                GsonProvider.gsonInstance.fromJson<ArrayList<PhoneNumber>>(
                    gson,
                    object : TypeToken<ArrayList<PhoneNumber>>() {}.type
                )
            )
        }


        // remove matches with equals, so only entries still present in the display list are taken
        // out.
        if (!listPhoneNumberDelete.isNullOrEmpty()) {
            for (deleteItem in listPhoneNumberDelete) {
                this.listPhoneNumber?.remove(deleteItem)
            }
            listStorePhoneNumberDelete.addAll(listPhoneNumberDelete)
            contactHandlerScope.launch { mochaSDKDB.phoneNumberDao().delete(listPhoneNumberDelete) }
            isDataUpdate = true
        }
        // Inserted items are placed working from the last one to the first, and from the end of
        // the display list toward the front. For each slot, the item's nameUnicode is compared
        // with the entry at j and the one before it, which is a header's name or a contact's
        // nameUnicode. Example: [header A, Anh, Binh] plus "Ai": at j=2, "Ai" is not after "Anh"
        // and not after "Binh", so insertIndex drops to 1. At j=1 it falls between "A" and "Anh"
        // and goes in at index 1. An empty nameUnicode on either side puts the item at the front.
        if (!listPhoneNumberInsert.isNullOrEmpty()) {
            contactHandlerScope.launch { mochaSDKDB.phoneNumberDao().insert(listPhoneNumberInsert) }
            // vi tri bat dau tim kiem cho so tiep theo, lui dan khi duyet qua cac so lon hon
            var insertIndex = this.listPhoneNumber!!.size - 1
            for (iNeedSyncItem in listPhoneNumberInsert.indices.reversed()) {
                var j = insertIndex
                while (j > -1) {
                    val number = this.listPhoneNumber?.get(j)!!
                    val nextNumber = if (j > 0) this.listPhoneNumber?.get(j - 1) else null
                    // type 1: header, type 0: contact
                    if (number.type != 1) {
                        val nextNumberName = if (nextNumber?.type == 0) {
                            nextNumber.nameUnicode
                        } else {
                            nextNumber?.name
                        }
                        val currentNumberUniCode = number.nameUnicode
                        val insertNumberUnicode = listPhoneNumberInsert[iNeedSyncItem].nameUnicode
                        if (insertNumberUnicode.isNullOrEmpty() || currentNumberUniCode.isNullOrEmpty()) {
                            this.listPhoneNumber?.add(0, listPhoneNumberInsert[iNeedSyncItem])
                            break
                        }
                        if (j > 0 && nextNumberName.isNullOrEmpty()) {
                            if (insertNumberUnicode.compareTo(currentNumberUniCode) >= 0) {
                                this.listPhoneNumber?.add(insertIndex, listPhoneNumberInsert[iNeedSyncItem]);
                            } else {
                                this.listPhoneNumber?.add(j - 1, listPhoneNumberInsert[iNeedSyncItem]);
                            }
                            break
                        }
                        if (j == 0) {
                            this.listPhoneNumber?.add(0, listPhoneNumberInsert[iNeedSyncItem]);
                        } else {
                            if (insertNumberUnicode.compareTo(nextNumberName.toString()) >= 0 &&
                                insertNumberUnicode.compareTo(currentNumberUniCode) <= 0
                            ) {
                                this.listPhoneNumber?.add(j, listPhoneNumberInsert[iNeedSyncItem]);
                                break
                            }
                            if (insertNumberUnicode.compareTo(currentNumberUniCode) >= 0) {
                                this.listPhoneNumber?.add(insertIndex, listPhoneNumberInsert[iNeedSyncItem])
                                break
                            }
                            insertIndex--
                        }
                    }
                    j--
                }
            }
        }

        // Name changes found above are written here and also count as a change for the header
        // rebuild.
        if (!listPhoneNumberUpdate.isNullOrEmpty()) {
            contactHandlerScope.launch { mochaSDKDB.phoneNumberDao().update(listPhoneNumberUpdate) }
            isDataUpdate =  true
        }
        // Rebuilds headers and mapPhoneNumber only when something was inserted, deleted or
        // renamed.
        if (isDataUpdate) {
            initOtherListPhone()
        }


        // Only numbers with no earlier entry in mapListPhones are sent; new duplicates of a known
        // number are not.
        if (needSyncNumbers.isNotEmpty())
            addListPhoneToServer(needSyncNumbers)

        //Thực hiện đồng bộ lại các phone number mà thay đổi setting
        EncryptSharePreferenceUtil.getInstance(context)
            .putString(LIST_PHONE_NUMBER_DELETE_KEY, GsonProvider.gsonInstance.toJson(listStorePhoneNumberDelete))
        // The combined deletion list is saved before the remote call so it survives a failure, and
        // is cleared only when the server returns a non-empty list of removed numbers.
        if (listStorePhoneNumberDelete.isNotEmpty()) {
            val listNumSuccess = contactRemoteSource.removeListNumber(listStorePhoneNumberDelete)
            if (!listNumSuccess.isNullOrEmpty()) {
                EncryptSharePreferenceUtil.getInstance(context)
                    .putString(LIST_PHONE_NUMBER_DELETE_KEY, null)
            }
        }
    }

    /**
     * Blocking call on the caller's thread: sends every number, copies the returned profile data
     * onto local entries, then marks every display entry with addRoster 1.
     */
    private fun uploadAllListPhone(phoneNumbers: List<PhoneNumber>) {
        val response = contactRemoteSource.uploadAllListNumber(phoneNumbers)
        if (response != null) {
            updatePhoneNumberFromResponse(response)
            updateStateRosterInMem()
        }
    }

    /**
     * Sends only new numbers; listeners receive just the entries whose stored fields changed,
     * while the roster marking is launched separately.
     */
    private fun addListPhoneToServer(needSyncNumbers: ArrayList<PhoneNumber>) {
        val response = contactRemoteSource.addPhoneNumbers(needSyncNumbers)
        if (response != null) {
            contactHandlerScope.launch { updateStateRosterInMem() }
            notifyPhoneNumbersChange(updatePhoneNumberFromResponse(response))
        }
    }

    /**
     * Sets addRoster to 1 on every entry, headers included, and returns their ids, or null when
     * there is no display list.
     */
    private fun updateStateRosterInMem(): List<Long>? {
        if (listPhoneNumber != null) {
            val listId = mutableListOf<Long>()
            for (needSyncItem in listPhoneNumber!!) {
                needSyncItem.addRoster = 1
                listId.add(needSyncItem.id)
            }
            return listId
        }
        return null
    }

    /** Rebuilds the list of numbers using the service, as after a contact load. */
    fun setListPhoneNumberOther() {
        initOtherListPhone()
    }

    @Synchronized
    private fun initOtherListPhone() {
        if (mapPhoneNumber == null) mapPhoneNumber =
            HashMap()
        listNumberUseMocha = ArrayList()
        val isViettel = if (reengAccountHandler.reengAccount?.isActive == true)
            PhoneNumberHelper.getInstant().isViettel(
                ConfigHandler.getInstance(context).operator,
                reengAccountHandler.reengAccount?.number
            ) else false
        var checkNameHeader = ""
        var checkNameMochaContact = ""

        if (listPhoneNumber != null) {
            var i = 0
            while (i < listPhoneNumber!!.size) {
                val phoneNumber = listPhoneNumber!![i]

                /* contact ko hien thi cac contact ko co so dien thoai */
                if (phoneNumber.type == 1 || phoneNumber.jidNumber.isNullOrEmpty()) {
                    // Headers and entries without a number are passed over, but their name becomes
                    // the current caption, so name must not be null for them.
                    i++
                    checkNameHeader = phoneNumber.name!!
                    continue
                }

                val currentNameFirstCaption =
                    if (phoneNumber.nameUnicode.isNullOrEmpty()) "" else phoneNumber.nameUnicode!!.substring(
                        0,
                        1
                    ).toUpperCase()
                if (!phoneNumber.name
                        .isNullOrEmpty() && checkNameHeader != currentNameFirstCaption
                ) {
                    // The header goes in at i, pushing the current entry to i+1; the i++ that
                    // follows moves back onto that entry before the final i++ steps past it.
                    listPhoneNumber!!.add(
                        i, PhoneNumber().apply {
                            type = 1
                            name = currentNameFirstCaption
                        }
                    )
                    i++
                    checkNameHeader = currentNameFirstCaption
                }
                if (phoneNumber.isReeng) {
                    if (!phoneNumber.name
                            .isNullOrEmpty() && checkNameMochaContact != currentNameFirstCaption
                    ) {
                        // Headers for the second list are tracked separately, since it skips
                        // non-isReeng entries and its letter runs differ from the display list.
                        listNumberUseMocha?.add(
                            PhoneNumber().apply {
                                type = 1
                                name = currentNameFirstCaption
                            }
                        )
                        checkNameMochaContact = currentNameFirstCaption
                    }
                    listNumberUseMocha?.add(phoneNumber)
                }
                // The map is refreshed from the list, so after the rebuild each number points to
                // its last entry in display order.
                mapPhoneNumber?.put(phoneNumber.jidNumber!!, phoneNumber)
                i++
            }
        }
        // Listeners are called on whichever thread ran the rebuild, often the coroutine
        // dispatcher.
        notifyInitPhoneCompleted()
    }

    /**
     * Matches each server entry to all local entries with the same jidNumber and returns only
     * those whose stored fields changed. Every listener is told the information arrived whenever
     * the response is non-empty. The success flag is set only when at least one entry changed, so
     * a response that changes nothing leaves it unset and the next connection uploads again. The
     * database update runs on the calling thread.
     */
    private fun updatePhoneNumberFromResponse(items: List<PhoneNumber>): List<PhoneNumber> {
        if (items.isEmpty()) return ArrayList();
        var listUpdate = ArrayList<PhoneNumber>()

        for (responseItem in items) {
            val listItem =
                mapListPhones?.get(responseItem.jidNumber)
            listItem?.let {
                updateItemContactInfo(responseItem, it)?.let { listUpdate.addAll(it) }
            }
        }
        contactChangeListeners.forEach { it.getAllInformationSuccess() }
        if (listUpdate.isNotEmpty()) {
            mochaSDKDB.phoneNumberDao().update(listUpdate)
            encryptSharePreferenceUtil.putBoolean(
                GET_ALL_INFORMATION_PHONE_SUCCESS_KEY,
                true
            )
        }

        return listUpdate
    }


    /**
     * Replaces mapContact with every contact, but returns only those with numbers; the result
     * follows HashMap iteration order rather than input order.
     */
    private fun mergeContact(
        mapContactId: HashMap<String, ArrayList<PhoneNumber>>,
        listContact: ArrayList<Contact>
    ): ArrayList<Contact> {
        mapContact = createMapContact(listContact)
        val listMerge = ArrayList<Contact>()
        for (item in mapContactId.entries) {
            if (mapContact!!.containsKey(item.key)) {
                val contact = mapContact!![item.key]
                contact?.listNumbers = item.value
                contact?.let {
                    listMerge.add(contact)
                } ?: kotlin.run {
                    throw IllegalStateException("Can not add null contact")
                }
            }
        }
        return listMerge
    }


    /**
     * Two modes. Without isToCleanHashMap the given list becomes listPhoneNumber as it is and is
     * indexed by id. With it, each entry gets rawNumber and nameUnicode, and a fresh
     * listPhoneNumber collects entries, skipping repeated number-and-name pairs. Both modes
     * rebuild the jidNumber and contactId groupings; mapPhoneNumber is kept if it already exists.
     */
    private fun initMapPhone(
        listPhone: ArrayList<PhoneNumber>,
        regionCode: String,
        isToCleanHashMap: Boolean = false
    ) {
        mapListPhones = HashMap()
        mapListPhoneKeyContactId =
            HashMap()

        if (mapPhoneNumber == null) {
            mapPhoneNumber =
                HashMap()
        }

        if (!isToCleanHashMap) {
            listPhoneNumber = listPhone
            mapPhoneNumberId = HashMap()
        } else {
            listPhoneNumber = ArrayList()
        }

        for (item in listPhone) {

            if (isToCleanHashMap) {
                val rawNumber: String = if (item.phoneProtocol != null) {
                    phoneNumberHelper.getRawNumber(
                        phoneUtils,
                        item.phoneProtocol!!, regionCode
                    )
                } else {
                    item.jidNumber ?: ""
                }
                item.rawNumber = rawNumber
                if (TextUtils.isEmpty(item.name)) item.name = rawNumber
                item.nameUnicode = CoreUtils.convertToAsciiString(item.name)
            } else {
                mapPhoneNumberId?.put(item.id, item)
            }

            if (!(item.contactId.isNullOrEmpty())) {
                if (!mapListPhoneKeyContactId!!.containsKey(item.contactId)) {
                    mapListPhoneKeyContactId!!.put(item.contactId!!, ArrayList())
                }
                mapListPhoneKeyContactId!![item.contactId!!]!!.add(item)
            }

            if (!mapListPhones!!.containsKey(item.jidNumber)) {
                mapListPhones!!.put(item.jidNumber!!, ArrayList())
            }
            mapListPhones!![item.jidNumber!!]!!.add(item)

            if (isToCleanHashMap) {
                // An entry is skipped when the entry already mapped to its number has the same
                // name. Example: one number saved under two contacts both called "Lan" shows once,
                // but under "Lan" and "Mai" it shows twice. Entries left in mapPhoneNumber by
                // earlier calls count too.
                if (!(mapPhoneNumber!!.containsKey(item.jidNumber) && mapPhoneNumber!![item.jidNumber]?.name == item.name)) {
                    listPhoneNumber?.add(item)
                }
            }
            // Put after the check above, so the check compares against the previous entry for this
            // number.
            mapPhoneNumber!!.put(item.jidNumber!!, item)
        }
    }

    /**
     * When ids repeat, the last entry in the list wins.
     */
    private fun createMapPhoneNumberByPhoneId(listPhone: ArrayList<PhoneNumber>): HashMap<Long, PhoneNumber> {
        val hashMap = HashMap<Long, PhoneNumber>()
        listPhone.forEach {
            hashMap.put(it.id, it)
        }
        return hashMap
    }


    /**
     * contactId must be non-null for every contact; a repeated contactId keeps the last contact.
     */
    private fun createMapContact(listContact: ArrayList<Contact>): HashMap<String, Contact> {
        val map = HashMap<String, Contact>()

        for (i in 0 until listContact.size) {
            map.put(listContact[i].contactId!!, listContact[i])
        }
        return map
    }

    /**
     * Same derivation as the clean mode of initMapPhone: rawNumber from phoneProtocol or
     * jidNumber, an empty name replaced by rawNumber, and nameUnicode taken from the final name.
     */
    private fun updateRawNumberAndNameUnicode(
        listPhone: ArrayList<PhoneNumber>,
        regionCode: String
    ) {
        for (item in listPhone) {
            val rawNumber: String = if (item.phoneProtocol != null) {
                phoneNumberHelper.getRawNumber(
                    phoneUtils,
                    item.phoneProtocol!!, regionCode
                )
            } else {
                item.jidNumber ?: ""
            }
            item.rawNumber = rawNumber
            if (TextUtils.isEmpty(item.name)) item.name = rawNumber
            item.nameUnicode = CoreUtils.convertToAsciiString(item.name)
        }
    }

    @Synchronized
    fun syncData() {
        Log.e(
            ContactHandler::class.java.canonicalName,
            "sync Data on Thead " + Thread.currentThread()
        )
        val contacts = contactLocalSource.loadAllContactFromDevice()
        val phoneNumberFromDevice = contactLocalSource.loadAllPhoneNumberFromDevice()
        if (phoneNumberFromDevice.isNullOrEmpty()) {
            // A copy is taken because the list is cleared just below while the launched removal is
            // still to run; the database tables are wiped only if the server call returns
            // non-null.
            listPhoneNumber?.let { ArrayList(it) }?.run {
                contactHandlerScope.launch {
                    contactRemoteSource.removeListNumber(this@run)?.let {
                        mochaSDKDB.phoneNumberDao().deleteAll()
                        mochaSDKDB.contactDao().deleteAll()
                    }
                }
            }
            listPhoneNumber?.clear()
            mapPhoneNumber?.clear()
            mapListPhones?.clear()
            notifyRemoveAllContact()
            return
        }
        // Phones are compared before contacts; contacts are compared only when the device query
        // returned a list.
        syncPhoneNumber(phoneNumberFromDevice)
        if (contacts != null) {
            syncContact(contacts)
        }

    }

    /**
     * Compares device contacts with listContact by contactId. When equalsValues reports a
     * difference, only favorite and name are copied onto the existing object. New and removed
     * contacts are applied to listContact at once, while their database writes are launched.
     */
    private fun syncContact(contacts: ArrayList<Contact>) {
        if (mapContact == null) {
            mapContact = createMapContact(listContact)
        }

        var listContactUpdate = ArrayList<Contact>()
        var listContactInsert = ArrayList<Contact>()
        var listContactDelete = ArrayList<Contact>()
        // Each matched contact is removed from this list; what remains no longer exists on the
        // device.
        listContactDelete.addAll(listContact)
        //bat dau so sanh 2 danh sach

        for (item in contacts) {
            if (mapContact?.containsKey(item.contactId) == true) {
                val markOldContact = mapContact?.get(item.contactId)
                listContactDelete.remove(markOldContact)
                if (!item.equalsValues(mapContact?.get(item.contactId))) {
                    markOldContact?.run {
                        favorite = item.favorite
                        name = item.name
                        listContactUpdate.add(markOldContact)
                    }
                }
            } else {
                listContactInsert.add(item)
            }
        }

        if (listContactInsert.isNotEmpty()) {
            contactHandlerScope.launch {
                mochaSDKDB.contactDao().insert(listContactInsert)
            }
            listContact.addAll(listContactInsert)
        }

        if (listContactUpdate.isNotEmpty()) {
            contactHandlerScope.launch {
                mochaSDKDB.contactDao().update(listContactUpdate)
            }
        }

        if (listContactDelete.isNotEmpty()) {
            listContactDelete.forEach { listContact.remove(it) }
            contactHandlerScope.launch {
                mochaSDKDB.contactDao().delete(listContactDelete)
            }
        }
    }

    /**
     * Synchronous database read on the caller's thread; it adds to any existing map without
     * clearing it first.
     */
    private fun loadNonContact() {
        Timber.d("load non contact")
        val listNonContact =
            mochaSDKDB.phoneNumberDao().getPhoneNumbers(0)
        if (mapPhoneNonContact == null) {
            mapPhoneNonContact =
                HashMap()
        }
        for (phoneNumber in listNonContact) {
            mapPhoneNonContact!!.put(phoneNumber.jidNumber!!, phoneNumber)
        }
    }


    /**
     * Blocking server lookup. Entries with state -1 are dropped unless getAll is set. Each kept
     * entry reuses the id of a cached non-contact, otherwise gets -1, and replaces that cache
     * entry. With isSaveLocal every returned entry, dropped ones included, is inserted and gets
     * its id back by position. Any failure, including the rethrown insert error, is caught below
     * and yields null.
     */
    fun getUserInformationByNumbers(
        numbers: List<String>,
        isSaveLocal: Boolean = true,
        getAll: Boolean = false
    ): List<PhoneNumber>? {
        try {
            val phoneNumbers =
                contactRemoteSource.getUserInformation(numbers)
            if (phoneNumbers != null) {
                val listUserInfo = mutableListOf<PhoneNumber>()
                if (mapPhoneNumber == null) mapPhoneNumber = HashMap();
                if (mapPhoneNonContact == null) mapPhoneNonContact = HashMap();
                for (item in phoneNumbers) {
                    /* lọc ng ko tồn tại */
                    if (item.state != -1) {
                        /* lấy phone number id trong mem */
                        val basicPhoneNumber = if (mapPhoneNonContact != null) {
                            mapPhoneNonContact!![item.jidNumber!!]
                        } else {
                            null
                        }
                        if (basicPhoneNumber != null) {
                            item.id = basicPhoneNumber.id
                            mapPhoneNonContact?.remove(item.jidNumber!!)
                        } else {
                            item.id = -1
                        }
                        mapPhoneNonContact?.put(item.jidNumber!!, item)
                        listUserInfo.add(item)
                    }

                    // With getAll, numbers the server reports as state -1 are cached and returned
                    // as well, keeping whatever id they arrived with.
                    if (getAll && item.state == -1) {
                        mapPhoneNonContact?.put(item.jidNumber!!, item)
                        listUserInfo.add(item)
                    }
                }

                if (isSaveLocal) {
                    try {
                        // insert returns one id per row in input order, which is what lets ids be
                        // assigned by index.
                        val ids = mochaSDKDB.phoneNumberDao().insert(phoneNumbers)
                        for (i in ids.indices)
                            phoneNumbers[i].id = ids[i]
                    } catch (e: Exception) {
                        Timber.e(e)
                        throw e
                    }
                }
                return listUserInfo
            } else {
                return null
            }
        } catch (e: Exception) {
            Timber.e(e)
            return null
        }
    }


    /**
     * Builds one PhoneNumber per element of "contacts" from its "cmsisdn" field and JSON, marks
     * each with the isGetAll flag and addRoster 1, and returns null when the array is missing or
     * empty.
     */
    private fun parserJsonPhoneNumber(
        response: JSONObject,
        isGetAll: Boolean = true
    ): ArrayList<PhoneNumber>? {
        if (response.has("timestamps")) {
            TimeHelper.getSVDurationLastSeen(response.getLong("timestamps"))
        }
        val array = response.optJSONArray("contacts")
        if (array != null && array.length() > 0) {
            val listChange = ArrayList<PhoneNumber>()
            var j = 0
            val size = array.length()
            var phoneNumber: PhoneNumber
            while (j < size) {
                val obj = array.getJSONObject(j)
                val msisdn = obj.optString("cmsisdn")
                phoneNumber = PhoneNumber(msisdn)
                phoneNumber.setJsonObject(obj)
                phoneNumber.isContact = isGetAll
                phoneNumber.addRoster = 1
                listChange.add(phoneNumber)
                j++
            }

            return listChange
        }
        return null
    }

    /**
     * Looks in the contact grouping first, then the non-contact cache, then the database. The
     * database read is blocking and its result is cached in the map that matches its isContact
     * flag. Returns null when the number is in none of them.
     */
    fun findPhoneNumberByPhone(number: String): PhoneNumber? {
        val listItem = mapListPhones?.get(number)
        var phoneNumber: PhoneNumber? = listItem?.get(0)
        if (mapListPhones == null || listItem == null || phoneNumber == null) {
            phoneNumber = mapPhoneNonContact?.get(number)
            if (phoneNumber == null) {
                var contact = mochaSDKDB.phoneNumberDao().getByNumber(number)
                if (contact != null) {
                    if (contact.isContact) {
                        if (mapPhoneNumber == null) mapPhoneNumber = HashMap();
                        mapPhoneNumber?.put(contact.jidNumber!!, contact)
                    } else {
                        if (mapPhoneNonContact == null) mapPhoneNonContact = HashMap();
                        mapPhoneNonContact?.put(contact.jidNumber!!, contact);
                    }

                    return contact;
                }

            }
        }
        return phoneNumber
    }

    /**
     * Memory only and never null. An unknown number gets a new placeholder with id -1 that is not
     * cached; a cached entry with no nickname takes the one passed in.
     */
    fun findPhoneNumberInMem(number: String, nickName: String? = ""): PhoneNumber {
        var phoneNumber: PhoneNumber? = mapPhoneNumber?.get(number)
        if (phoneNumber == null) {
            phoneNumber = mapPhoneNonContact?.get(number)
            if (phoneNumber == null) {
                phoneNumber = PhoneNumber()
                phoneNumber.id = -1
                phoneNumber.jidNumber = number
            }
        }
        if (phoneNumber.nickName.isNullOrEmpty() && !nickName.isNullOrEmpty()) {
            phoneNumber.nickName = nickName
        }
        return phoneNumber
    }


    /**
     * The text before "@" in the sender address is the number. An entry found only in the database
     * is updated without notifying callbacks.
     */
    fun handlePresencePacket(presence: Presence) {
        val fullNamePresence = presence.from
        val parts = fullNamePresence.split("@")
        val msisdn = parts[0]
        val phoneNumber = mapPhoneNumber?.get(msisdn) ?: mapPhoneNonContact?.get(msisdn)
        if (phoneNumber == null) {
            val phone = mochaSDKDB.phoneNumberDao().getByNumber(msisdn)
            phone?.let { updatePhoneByPresence(presence, phone, false) }
        } else {
            updatePhoneByPresence(presence, phone = phoneNumber)
        }
    }

    /**
     * Copies server profile fields onto every local entry with the same number and returns the
     * entries whose stored fields changed, or null if none did. Online state, and lastOnline and
     * lastSeen unless they are -1, are always copied but do not count as a change. status and
     * lastChangeAvatar treat null as a value, so a null from the server clears a local value;
     * birthday and nickname are only overwritten by non-null values.
     */
    private fun updateItemContactInfo(
        contactApi: PhoneNumber,
        list: ArrayList<PhoneNumber>
    ): ArrayList<PhoneNumber>? {
        val stateApi = contactApi.state
        val genderApi = contactApi.gender
        val statusApi = contactApi.status
        val lastChangeApi = contactApi.lastChangeAvatar
        val birthDayApi = contactApi.birthdayString
        val nickNameApi = contactApi.nickName
        val lastOnline = contactApi.lastOnline
        val lastSeen = contactApi.lastSeen
        val isOnline = contactApi.isOnline()

        var listChange: ArrayList<PhoneNumber>? = null
        for (phone in list) {
            var isChange = false
            val statePhone = phone.state
            val genderPhone = phone.gender
            val statusPhone = phone.status
            val lastChangePhone = phone.lastChangeAvatar
            val birthDayPhone = phone.birthdayString
            val nickNamePhone = phone.nickName
            val addRoster = phone.addRoster

            // update lastonline, lastseen, isOnline
            if (lastOnline != -1L) phone.lastOnline = lastOnline
            phone.setOnline(isOnline)
            if (lastSeen != -1L) phone.lastSeen = lastSeen

            // Update state for PhoneNumber
            if (stateApi != statePhone) {
                phone.state = stateApi
                // Moving to state 1 also marks the entry as newly registered.
                if (stateApi == 1) phone.isNewRegister = true
                isChange = true
            }

            // update gender for PhoneNumber
            if (genderApi != genderPhone) {
                phone.gender = genderApi
                isChange = true
            }

            // update status for PhoneNumber
            if (statusApi != null && statusPhone == null
                || statusApi == null && statusPhone != null
                || statusApi != null && statusApi != statusPhone
            ) {
                phone.status = statusApi
                isChange = true
            }

            // update last change avatar for PhoneNumber
            if (lastChangeApi != null && lastChangePhone == null
                || lastChangeApi == null && lastChangePhone != null
                || lastChangeApi != null && lastChangeApi != lastChangePhone
            ) {
                phone.lastChangeAvatar = lastChangeApi
                isChange = true
            }

            // update birth day for PhoneNumber
            if (birthDayApi != null && birthDayApi != birthDayPhone) {
                phone.birthdayString = birthDayApi
                isChange = true
            }

            //updateAddRoSter
            if (addRoster != 1) {
                phone.addRoster = 1
                isChange = true
            }

            //update nick name
            if (nickNameApi != null
                &&
                nickNameApi != nickNamePhone
            ) {
                phone.nickName = nickNameApi
                isChange = true
            }

            if (isChange) {
                if (listChange == null) {
                    listChange = ArrayList()
                }
                listChange.add(phone)
            }
        }

        return listChange
    }

    /**
     * Applies one presence packet to an entry. actionChangeList collects the codes this code uses:
     * 0 avatar, 2 online or offline, 3 background or foreground, 4 newly registered. Only changes
     * that set isUpdate are written to the database; online and last-seen changes stay in memory.
     * When isNotify is true, callbacks are told even if no code was added.
     */
    private fun updatePhoneByPresence(
        presence: Presence,
        phone: PhoneNumber?,
        isNotify: Boolean = true
    ) {
        val actionChangeList = ArrayList<Int>()
        phone?.run {
            var isUpdate = false
            when (presence.type) {
                Presence.Type.available -> {
                    // Any available packet from an entry not flagged isReeng marks it registered,
                    // whatever the subtype.
                    if (!isReeng) {
                        isNewRegister = true
                        state = DBConstants.CONTACT.NONE
                        isUpdate = true
                        actionChangeList.add(4)
                    }
                    when (presence.subType) {
                        Presence.SubType.change_status -> {
                        }

                        Presence.SubType.change_avatar -> {
                            lastChangeAvatar = presence.lastAvatar
                            actionChangeList.add(0)
                            isUpdate = true
                        }

                        Presence.SubType.change_operator -> {
                            operator = presence.operator
                            isUpdate = true
                        }

                        Presence.SubType.change_platform -> {
                            isUsingDesktop = presence.usingDesktop == 1
                            isUpdate = true
                        }

                        Presence.SubType.invisible -> {
                            lastOnline = TimerHelper.getCurrentTime()
                            setOnline(false)
                            actionChangeList.add(2)

                        }

                        Presence.SubType.available, Presence.SubType.client_info, Presence.SubType.new_user -> {
                            setOnline(true)
                            actionChangeList.add(2)
                        }

                        Presence.SubType.background -> {
                            // Worked values: an offset of 5000 with timeStamp 1000000 gives
                            // lastSeen 1005000; a non-zero offset with timeStamp 0 uses the
                            // current time; a zero offset takes timeStamp as it is.
                            val durationLastSeen =
                                TimeHelper.getSVDurationLastSeen(presence.nowSv)
                            if (durationLastSeen != 0L) {
                                if (presence.timeStamp == 0L)
                                    lastSeen = TimerHelper.getCurrentTime()
                                else lastSeen = durationLastSeen + presence.timeStamp
                            } else
                                lastSeen = presence.timeStamp
                            actionChangeList.add(3)
                            if (presence.statePresence.isNotEmpty()) {
                                // statePresence must hold digits; any other text throws
                                // NumberFormatException from toInt.
                                statePresence = presence.statePresence.toString().toInt()
                            }
                            if (!presence.operator.isNullOrEmpty()) operator = presence.operator
                            val preKey = presence.preKey ?: ""
                            if (preKey.isNotEmpty() && preKey != this.preKey) {
                                this.preKey = preKey
                                isUpdate = true
                            }

                        }

                        Presence.SubType.foreground -> {
                            // A foreground packet sets lastSeen to 0; the unavailable branch below
                            // only computes a new last-seen time when it finds 0 or -1.
                            lastSeen = 0
                            actionChangeList.add(3)
                            if (presence.statePresence.isNotEmpty()) {
                                statePresence = presence.statePresence.toString().toInt()
                            }
                            if (!presence.operator.isNullOrEmpty()) operator = presence.operator
                            val preKey = presence.preKey ?: ""
                            if (preKey.isNotEmpty() && preKey != this.preKey) {
                                this.preKey = preKey
                                isUpdate = true
                            }
                        }
                        else -> Timber.d("receive presence subtype = ${presence.subType}")
                    }
                }

                Presence.Type.unavailable -> {
                    when (presence.subType) {
                        Presence.SubType.deactive -> {
                            // A deactivated account loses its avatar reference and its
                            // new-register mark, and is saved.
                            state = DBConstants.CONTACT.DEACTIVE
                            lastChangeAvatar = null
                            isNewRegister = false
                            isUpdate = true
                        }

                        else -> {
                            if (!isReeng) {
                                isNewRegister = true
                                state = DBConstants.CONTACT.ACTIVE
                                isUpdate = true
                            }
                            setOnline(false)
                            lastOnline = presence.timeStamp
                            // lastSeen is kept if a value is already known; otherwise the current
                            // time is used when the offset is non-zero, or the packet timestamp
                            // when it is zero.
                            if (lastSeen == 0L || lastSeen == -1L) {
                                val durationLastSeen =
                                    TimeHelper.getSVDurationLastSeen(presence.timeStamp)
                                if (durationLastSeen != 0L)
                                    lastSeen = TimeHelper.getCurrentTime()
                                else lastSeen = presence.timeStamp
                            }
                        }

                    }
                }

                else -> {
                    Timber.d("receive presence other type = ${presence.type}")
                }
            }

            if (isUpdate) {
                contactHandlerScope.launch { mochaSDKDB.phoneNumberDao().update(this@run) }
            }

            if (isNotify) {
                notifyPhoneNumberChange(PhoneNumberChangeAction(jidNumber!!, actionChangeList))
            }
        }
    }


    /**
     * The contactInfo IQ is sent on every call, even when the packet is only parked. Before
     * initContactCompleted the packet is held, and it is dropped if mapListPhones has not been
     * built yet.
     */
    fun handlePresenceContactV3(presence: Presence) {
        sendIQAfterResponseContactInfo()
        if (!isInitContact) {
            presenceUpdateV3 = presence
            return
        }
        if (mapListPhones == null)
            return
        updateContactPresence.updateContactPresenceV3(
            presence,
            mapListPhones!!
        )
    }

    /**
     * Replays the single parked packet, which also sends one more contactInfo IQ.
     */
    fun initContactCompleted() {
        isInitContact = true
        if (presenceUpdateV3 != null) {
            handlePresenceContactV3(presenceUpdateV3!!)
            presenceUpdateV3 = null
        }
    }

    /**
     * Sends a SET IQ named contactInfo without waiting for a reply, and only while connected; send
     * errors are printed, not thrown.
     */
    fun sendIQAfterResponseContactInfo() {
        if (xmppManager != null && xmppManager.isConnected()) {
            val iq =
                IQInfo("contactInfo")
            iq.type = IQ.Type.SET
            try {
                xmppManager.sendPacketNoWaitResponse(iq)
                Timber.d("sendIQAfterResponseContactInfo")
            } catch (e: XMPPException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Memory only, with no database write; it does nothing until the non-contact map exists.
     */
    fun updateNewNonContact(phoneNumbers: List<PhoneNumber>) {
        for (item in phoneNumbers) {
            mapPhoneNonContact?.put(item.jidNumber!!, item)
        }
    }

    /**
     * Resolves each group member through findPhoneNumberByPhone, which may read the database.
     * Unknown members become non-contact entries, and known ones take a changed nickname or a new
     * non-null avatar. The collected entries are inserted synchronously on the caller's thread; an
     * entry changed in both fields appears twice in that list.
     */
    fun updateInsertMemberGroup(members: List<Member>) {
        val list = mutableListOf<PhoneNumber>()
        for (mem in members) {
            var phoneNum = findPhoneNumberByPhone(mem.jid)
            if (phoneNum == null) {
                phoneNum = PhoneNumber(mem.jid)
                phoneNum.nickName = mem.nickName
                phoneNum.lastChangeAvatar = mem.avatar
                phoneNum.isContact = false
                mapPhoneNonContact?.put(mem.jid, phoneNum)
                list.add(phoneNum)
            } else {
                if (phoneNum.nickName != mem.nickName) {
                    phoneNum.nickName = mem.nickName
                    list.add(phoneNum)
                }
                if (mem.avatar != null && mem.avatar != phoneNum.lastChangeAvatar) {
                    phoneNum.lastChangeAvatar = mem.avatar
                    list.add(phoneNum)
                }
            }
        }
        if (list.isNotEmpty())
            mochaSDKDB.phoneNumberDao().insert(list)
    }

    /**
     * With isInsert the row is written in the background and the new id is set on the same object
     * when the write finishes.
     */
    fun putNonContact(phoneNumber: PhoneNumber, isInsert: Boolean = false) {

        if (mapPhoneNonContact == null) {
            mapPhoneNonContact = HashMap()
        }
        mapPhoneNonContact?.put(phoneNumber.jidNumber!!, phoneNumber)
        if (isInsert) {
            contactHandlerScope.launch {
                phoneNumber.id = mochaSDKDB.phoneNumberDao().insert(phoneNumber)
            }
        }
    }


    /**
     * Luu so moi ngoai danh ba hoac cap nhat nickname, avatar cua so da co
     */
    fun saveOrUpdatePhoneNumber(
        msisdn: String?,
        name: String? = null,
        avatarUrl: String? = null
    ) {
        if (msisdn.isNullOrEmpty()) return
        // May read the database synchronously on the caller's thread when the number is not
        // cached.
        var phoneNumber = findPhoneNumberByPhone(msisdn)
        if (phoneNumber == null) {
            phoneNumber = PhoneNumber(msisdn)
            phoneNumber.isContact = false
            phoneNumber.nickName = name
            phoneNumber.lastChangeAvatar = avatarUrl
            putNonContact(phoneNumber, true)
        } else {
            var isUpdate = false
            // Empty or null arguments never clear stored values; they only fill or replace them.
            if (!name.isNullOrEmpty())
                if (phoneNumber.nickName != null) {
                    if (phoneNumber.nickName != name) {
                        phoneNumber.nickName = name
                        isUpdate = true
                    }
                } else {
                    phoneNumber.nickName = name
                    isUpdate = true
                }
            if (!avatarUrl.isNullOrEmpty()) {
                if (phoneNumber.lastChangeAvatar != null) {
                    if (phoneNumber.lastChangeAvatar != avatarUrl) {
                        phoneNumber.lastChangeAvatar = avatarUrl
                        isUpdate = true
                    }
                } else {
                    phoneNumber.lastChangeAvatar = avatarUrl
                    isUpdate = true
                }
            }
            if (isUpdate) contactHandlerScope.launch {
                mochaSDKDB.phoneNumberDao().update(phoneNumber)
            }
        }

    }


    /**
     * Runs callbacks on the thread that handled the presence packet, without taking the lock used
     * by add and remove.
     */
    private fun notifyPhoneNumberChange(action: PhoneNumberChangeAction) {
        listCallbackPhoneChange.forEach { it.invoke(action) }
    }

    /**
     * Duplicate registrations of the same lambda instance are ignored.
     */
    @Synchronized
    fun addCallbackPhoneChange(phoneChangeCallback: (PhoneNumberChangeAction) -> Unit) {
        if (!listCallbackPhoneChange.contains(phoneChangeCallback)) {
            listCallbackPhoneChange.add(phoneChangeCallback)
        }
    }

    @Synchronized
    fun removeCallbackPhoneChange(phoneChangeCallback: (PhoneNumberChangeAction) -> Unit) {
        if (listCallbackPhoneChange.contains(phoneChangeCallback)) {
            listCallbackPhoneChange.remove(phoneChangeCallback)
        }
    }

    /**
     * The insert runs synchronously on the caller's thread; the map is updated only if it already
     * exists.
     */
    fun saveNewNonContact(phoneNumber: PhoneNumber) {
        mapPhoneNonContact?.put(phoneNumber.jidNumber!!, phoneNumber)
        val id = mochaSDKDB.phoneNumberDao().insert(phoneNumber)
        phoneNumber.id = id
    }

    /**
     * Giai phong bo nho
     */
    fun release() {
        // Allows initContact to run again; listPhoneNumber, listContact and mapContact keep their
        // contents, and coroutines already launched keep running.
        isInit = false
        context.contentResolver.unregisterContentObserver(contactContentObserver)
        mapPhoneNonContact?.clear()
        mapPhoneNumber?.clear()
        mapListPhones?.clear()
    }

    /**
     * contains uses equals, so registering an equal listener twice has no effect.
     */
    @Synchronized
    fun addContactChangeListener(contactChangeListener: ContactChangeListener) {
        if (!(contactChangeListeners.contains(contactChangeListener))) {
            contactChangeListeners.add(contactChangeListener)
        }
    }

    @Synchronized
    fun removeContactChangeListener(contactChangeListener: ContactChangeListener) {
        if (contactChangeListeners.contains(contactChangeListener)) {
            contactChangeListeners.remove(contactChangeListener)
        }
    }

    private fun notifyInitPhoneCompleted() {
        // Listener callbacks run on whichever thread finished the rebuild.
        contactChangeListeners.forEach { it.initListPhoneOtherSuccess() }
    }

    private fun notifyRemoveAllContact() {
        contactChangeListeners.forEach { it.removeAll() }
    }

    private fun notifyPhoneNumbersChange(phoneNumber: List<PhoneNumber>) {
        contactChangeListeners.forEach { it.phoneNumbersChange(phoneNumber) }
    }

    private fun notifySyncContactCompleted() {
        contactChangeListeners.forEach { it.syncContactSuccess() }
    }

    private fun notifyPhoneNumberInsert(phoneInsert: List<PhoneNumber>) {
        contactChangeListeners.forEach { it.phoneNumbersInsert(phoneInsert) }
    }

    private fun notifyFirstTimeSyncContact() {
        contactChangeListeners.forEach { it.startSyncContactFirstTime() }
    }


    /**
     * Runs in the background: looks the number up, possibly in the database, then stores the new
     * preKey; a failure is only printed.
     */
    fun updateE2EContact(jid: String?, deviceKey: String?) {
        if (jid.isNullOrEmpty()) return
        contactHandlerScope.launch {
            try {
                val phoneNumber = findPhoneNumberByPhone(jid)
                phoneNumber?.run {
                    preKey = deviceKey
                    mochaSDKDB.phoneNumberDao().update(this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Same steps as the normal start in initContact, without registering the content observer and
     * without setting isInit. Background work still runs, and any exception thrown during setup is
     * printed rather than passed on.
     */
    private fun loadContactFromDatabase() {
        try {
            val contacts: ArrayList<Contact>? = contactLocalSource.loadAllContact()
            val phoneNumbers: ArrayList<PhoneNumber>? = contactLocalSource.loadAllPhoneNumber()

            // Each call adds another connectivity subscription, which uploads again whenever the
            // network returns and the success flag is still unset.
            NetworkStateHelper.getInstance(context).getConnectedObservable().subscribe {
                if (phoneNumbers != null) {
                    if(it && !encryptSharePreferenceUtil.getBoolean(GET_ALL_INFORMATION_PHONE_SUCCESS_KEY, false)) {
                        contactHandlerScope.launch {
                            uploadAllListPhone(phoneNumbers)
                        }
                    }
                }
            }

            // ko can kiem tra dong bo
            loadNonContact()
            listContact = contacts ?: ArrayList()
            if (phoneNumbers != null) {
            // Runs without clean mode, so the database list becomes the display list and is
            // indexed by id.
            initMapPhone(
                phoneNumbers,
                    reengAccountHandler.getRegionCode()
            )

            if(!encryptSharePreferenceUtil.getBoolean(GET_ALL_INFORMATION_PHONE_SUCCESS_KEY, false)) {
                contactHandlerScope.launch {
                    uploadAllListPhone(phoneNumbers)
                    initOtherListPhone()

                    syncData()
                }
            } else {
                contactHandlerScope.launch {
                    initOtherListPhone()
                    syncData()
                }
            }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val LIST_PHONE_NUMBER_DELETE_KEY = "list_phone_number_delete"
        private const val GET_ALL_INFORMATION_PHONE_SUCCESS_KEY = "get_all_information_success"
        /**
         * Read once when the companion is first loaded; because it is a var, it can be changed
         * before initContact runs.
         */
        var isUseContact = MochaSDKManager.getInstance().isUseContact

        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: ContactHandler? = null

        fun getInstance(context: Context): ContactHandler {
            return instance ?: kotlin.run {
                synchronized(this) {
                    instance ?: ContactHandler(context).also {
                        instance = it
                    }
                }
            }
        }
    }

    /**
     * Callbacks arrive on the main looper; the work is moved to contactHandlerScope so the device
     * read and sync run off the main thread.
     */
    inner class ContactContentObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        /**
         * Only logs; the sync is started from the two-argument overload below.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            Log.e(ContactContentObserver::class.java.canonicalName, "onChange")
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            Timber.d("${uri}")
            // Each change notification launches its own syncData; the @Synchronized method makes
            // them run one after another rather than merging them.
            contactHandlerScope.launch {
                syncData()
            }
        }
    }
}
