/*
 * Holds the server domains the client talks to and builds request URLs from them. A single
 * instance loads the SSL flag and domain values from EncryptSharePreferenceUtil when it is
 * created. It then keeps memory and storage in step as new values arrive, either from an OTP
 * response through saveDomainFromGenOtp or from an XMPP presence through updateDomainFromXMPP.
 * Only a changed message domain from a presence makes XMPPManager reconfigure. Instance methods
 * join the stored image or file domain to fixed paths, while the companion's methods join fixed
 * paths to BASE_URL_API, whose host can be swapped through a system property.
 */
package com.jalrolix.core.utils

import android.content.Context
import com.jalrolix.core.model.UrlParam
import com.jalrolix.core.xmpp.XMPPManager
import org.jivesoftware.smack.packet.Presence
import timber.log.Timber

/**
 * The constructor is private, so instances come only from getInstance and every caller of
 * getInstance shares the same in-memory domains.
 */
class UrlConfigHelper private constructor(context: Context) {
    private val xmppManager: XMPPManager by lazy { XMPPManager.getInstance(context) }
    private val encryptSharePreferenceUtil: EncryptSharePreferenceUtil by lazy {
        EncryptSharePreferenceUtil.getInstance(
            context
        )
    }

    /**
     * Read from storage in init, 0 when nothing has been saved, and written back under the same
     * key by updateSSL and updateDomainFromXMPP.
     */
    var ssl: Int
    var domainFileV1: String? = null
        private set
    var domainImageV1: String? = null
        private set
    /**
     * Kept private because readers go through getFullDomainMsg, which maps null or blank to an
     * empty string and rewrites one address.
     */
    private var fullDomainMsg: String? = null
    private var domainFile: String? = null
    private var domainImage: String? = null
    var domainApi: String? = null
        private set
    var domainMochaVideo: String? = null
    var domainOnMediaV1: String? = null

    init {
        ssl = encryptSharePreferenceUtil.getInt("ssl_key", 0)
        // Unlike the other domains, the message domain falls back to a built-in host:port value
        // when getString finds nothing stored, while the file, image and API domains stay null
        // until saved.
        fullDomainMsg =
            encryptSharePreferenceUtil.getString("domain_message_key", "msg.chat-service.example:5223")
        domainFile = encryptSharePreferenceUtil.getString("domain_file_key")
        domainImage = encryptSharePreferenceUtil.getString("domain_image_key")
        domainFileV1 = encryptSharePreferenceUtil.getString("domain_file_v1_key")
        domainImageV1 = encryptSharePreferenceUtil.getString("domain_image_v1_key")
        domainApi = encryptSharePreferenceUtil.getString("domain_api_key")
    }

    fun updateSSL(ssl: Int) {
        this.ssl = ssl
        encryptSharePreferenceUtil.putInt("ssl_key", ssl)
    }

    /**
     * Applies the domains from an OTP response; the SSL flag is always overwritten, and each
     * domain update skips a null or unchanged value. Unlike updateDomainFromXMPP, nothing here
     * asks XMPPManager to reconfigure, and the API domain and the non-V1 file and image domains
     * are left untouched.
     */
    fun saveDomainFromGenOtp(urlParam: UrlParam) {
        updateSSL(urlParam.ssl)
        updateDomainFileV1(urlParam.domainFileV1);
        updateDomainImageV1(urlParam.domainImageV1);
        updateDomainMessage(urlParam.domainMessage)
        Timber.d(
            "domain message gen otp: ${urlParam.domainMessage}"
        )
    }

    /**
     * Applies server-pushed values carried on a presence. The SSL flag is stored unconditionally,
     * but each domain is written only when the presence carries a non-null value that differs
     * case-sensitively from the current one, so a missing field never clears a stored domain.
     */
    fun updateDomainFromXMPP(presence: Presence) {
        ssl = presence.ssl
        encryptSharePreferenceUtil.putInt("ssl_key", ssl)
        if (presence.domainMsg != null) {
            if (fullDomainMsg == null || !fullDomainMsg!!.equals(presence.domainMsg, ignoreCase = false)) {
                fullDomainMsg = presence.domainMsg
                Timber.d("domain message change domain : $fullDomainMsg")
                encryptSharePreferenceUtil.putString("domain_message_key", fullDomainMsg)
                // Called only after the field and storage hold the new message domain; changes to
                // any of the other domains never trigger it.
                xmppManager.changeConfigXmpp()
            }
        }
        if (presence.domainFile != null) {
            if (domainFile == null || !domainFile!!.equals(presence.domainFile, ignoreCase = false)) {
                domainFile = presence.domainFile
                encryptSharePreferenceUtil.putString("domain_file_key", domainFile)
            }
        }

        if (presence.domainImage != null) {
            if (domainImage == null || !domainImage!!.equals(presence.domainImage, ignoreCase = false)) {
                domainImage = presence.domainImage
                encryptSharePreferenceUtil.putString("domain_image_key", domainImage)
            }
        }

        if (presence.domainFileV1 != null) {
            if (domainFileV1 == null || !domainFileV1!!.equals(presence.domainFileV1, ignoreCase = false)) {
                domainFileV1 = presence.domainFileV1
                encryptSharePreferenceUtil.putString("domain_file_v1_key", domainFileV1)
            }
        }

        if (presence.domainImageV1 != null) {
            if (domainImageV1 == null || !domainImageV1!!.equals(
                    presence.domainImageV1,
                    ignoreCase = false
                )
            ) {
                domainImageV1 = presence.domainImageV1
                encryptSharePreferenceUtil.putString("domain_image_v1_key", domainImageV1)
            }
        }

        // The API domain has no equality check, so it is rewritten to storage on every presence
        // that carries it, even when the value is unchanged.
        if (presence.mochaApi != null) {
            domainApi = presence.mochaApi
            encryptSharePreferenceUtil.putString("domain_api_key", domainApi)
        }
    }

    /**
     * A null argument leaves the current value in place and an equal value skips the storage
     * write; for example, passing the domain already held does nothing, while a different one
     * replaces both the field and the stored copy.
     */
    fun updateDomainFileV1(domainFileV1: String?) {
        domainFileV1?.let {
            if (domainFileV1 != this.domainFileV1) {
                this.domainFileV1 = domainFileV1
                encryptSharePreferenceUtil.putString("domain_file_v1_key", this.domainFileV1)
            }
        }
    }

    fun updateDomainImageV1(domainImageV1: String?) {
        domainImageV1?.let {
            if (domainImageV1 != this.domainImageV1) {
                this.domainImageV1 = domainImageV1;
                encryptSharePreferenceUtil.putString("domain_image_v1_key", this.domainImageV1)
            }
        }
    }

    fun updateDomainMessage(fullDomainMsg: String?) {
        fullDomainMsg?.let {
            if (fullDomainMsg != this.fullDomainMsg) {
                this.fullDomainMsg = fullDomainMsg;
                encryptSharePreferenceUtil.putString("domain_message_key", this.fullDomainMsg)
            }
        }
    }

    /**
     * Returns an empty string rather than null when no message domain is known, so callers need no
     * null check.
     */
    fun getFullDomainMsg(): String {
        if (fullDomainMsg.isNullOrBlank()) {
            return ""
        } else {
            // The old message server address is swapped for its replacement
            if (fullDomainMsg?.contains("203.0.113.10") == true) {
                // replace substitutes every occurrence and keeps whatever surrounds the address,
                // such as a port suffix; the stored value itself is not changed, so the rewrite
                // happens again on each call.
                return fullDomainMsg!!.replace("203.0.113.10", "203.0.113.20")
            }
            return fullDomainMsg!!
        }
    }

    /**
     * All media and avatar URLs are built on domainImageV1; when it is null, for example after
     * release, getUrlWithDomain returns the bare path.
     */
    fun urlUploadMedia(): String {
        return getUrlWithDomain(domainImageV1, "/api/media/upload")
    }

    fun urlDownloadMedia(): String {
        return getUrlWithDomain(domainImageV1, "/api/media/download")
    }

    fun urlDownloadAvatarThumb(): String {
        return getUrlWithDomain(domainImageV1, "/api/thumbnail/download")
    }

    fun urlDownloadAvatar(): String {
        return getUrlWithDomain(domainImageV1, "/api/thumbnail/download-orginal")
    }

    fun urlDownloadAvatarGroup(): String {
        return getUrlWithDomain(domainImageV1, "/api/group/download")
    }

    fun getUrlWithDomainFileV1(path: String?): String {
        return getUrlWithDomain(domainFileV1, path)
    }

    /**
     * Clears only in-memory domains: the SSL flag and message domain stay set, nothing is removed
     * from storage, and the singleton itself remains, so URLs built from these fields fall back to
     * bare paths until the update methods set them again.
     */
    fun release() {
        domainImageV1 = null
        domainImage = null
        domainApi = null
        domainMochaVideo = null
        domainFile = null
        domainFileV1 = null
        domainOnMediaV1 = null
    }

    companion object {
        @Volatile
        private var INSTANCE: UrlConfigHelper? = null

        /**
         * A getter rather than a stored value, so localUrl re-reads the system property each time
         * a companion URL is built, and a property set at run time applies to the next URL.
         */
        val BASE_URL_API get() = localUrl("https://api.chat-service.example")

        /**
         * A fixed URL of the code, with its scheme and host replaced by the system property "mocha.server"
         * when that is set (the servers' replacements on this machine); unset, the URL stays as given.
         */
        fun localUrl(url: String): String {
            val server = System.getProperty("mocha.server") ?: return url
            // The pattern matches from the start through the host, stopping at the first slash
            // after "://", so the path of the given URL survives the swap.
            return url.replaceFirst(Regex("^[a-z]+://[^/]+"), server)
        }
        /**
         * Same double-checked locking as the other singletons: the volatile read serves later
         * calls without locking, and only the first caller's context is used.
         */
        fun getInstance(context: Context): UrlConfigHelper {
            return INSTANCE
                ?: synchronized(this) {
                    INSTANCE ?: UrlConfigHelper(context).also { INSTANCE = it }
                }
        }

        /**
         * Plain concatenation, so the result has exactly the slashes the two parts bring; domain
         * "D" and path "/p" give "D/p". With a null domain the path alone is returned, or an empty
         * string when the path is null too.
         */
        internal fun getUrlWithDomain(domain: String?, path: String?): String {
            return if (domain == null) {
                path ?: ""
            } else domain + path
        }

        /**
         * Companion URLs need no instance and no stored domain; each one is built on BASE_URL_API
         * at call time.
         */
        fun urlGetContact(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/contact/getContact/v4")
        }

        fun urlUploadAvatarGroup(): String {
            return getUrlWithDomain(BASE_URL_API, "/api/group/upload")
        }

        fun urlRecallMessage(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/restore/message/v2")
        }

        fun urlOnOffNotify(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/v2/user/setting/notification")
        }

        fun urlBlockPush(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/block/setBlockPush/v6")
        }

        fun urlBlockChat(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/block/setBlockChat/v7")
        }

        fun urlGetOfficialAccount(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/config/getOfficialAccount/v2")
        }

        fun urlGetBlockList(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/block/getBlockList/v8")
        }

        fun urlGetGroupDetail(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/invite-group/getGroupDetails")
        }

        fun urlSetLinkState(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/invite-group/setLinkState")
        }

        fun urlJoinGroup(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/invite-group/addPendingMember")
        }

        fun urlGetPendingMemberGroup(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/invite-group/getPendingMembers")
        }

        fun urlSetApprovalGroup(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/invite-group/setApprovals")
        }

        fun urlSetActionGroup(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/invite-group/setAction")
        }

        fun urlSetGroupPermission(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/settingApp/setGroupPermission")
        }

        fun urlGetServiceActionList(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/feedback/getServiceActionList/v2")
        }

        fun urlCreatePoll(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/poll/create/v3")
        }

        fun urlVotePoll(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/poll/vote/v2")
        }

        fun urlGetDetailPoll(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/poll/find/byId/v2")
        }

        fun urlAddItemPoll(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/poll/addMore/V2")
        }

        fun urlGetBackupFile(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/backupmessage/list")
        }

        fun urlUploadBackupFile(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/backupmessage/upload")
        }

        fun urlDeleteBackupFile(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/backupmessage/delete")
        }

        fun urlGetUserInfo(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/user/getUserInfo/v3")
        }

        fun urlGetListGroups(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/mucroom/getlist/v2")
        }

        fun urlGetListStickerCollection(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/sticker/getAllCollection/v2.2")
        }

        fun urlDownloadSticker(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/downloadSticker/v21")
        }

        fun urlGetDivine(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/fortune/double/v1")
        }

        fun urlSetContact(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/contact/setContact/v3")
        }

        fun urlRemoveContact(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/contact/removeContact/v3")
        }

        fun urlAddContact(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/contact/addContact/v3")
        }

        fun urlSetUserInfo(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/user/setUserInfo/v3")
        }

        fun urlCheckTokenAuth(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/sdk/checkTokenAuthJWT")
        }

        fun urlGetOTP() : String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/genotp/v31")
        }

        fun urlSetRegId(): String {
            return getUrlWithDomain(BASE_URL_API, "/ReengBackendBiz/sdk/setRegid")
        }
    }
}
