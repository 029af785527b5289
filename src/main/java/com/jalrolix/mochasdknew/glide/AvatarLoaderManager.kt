/*
 * Shows avatars for users, group conversations and other conversation types in ImageViews, or
 * returns them as bitmaps. When there is no avatar image it draws a placeholder instead: one or
 * two initials, or the last two digits of the number, on a colored square chosen by the key's last
 * digit. Lookups and drawing run on one worker thread, and view updates are posted to the main
 * executor. pendingAvatarJid ties each view to the jid it last asked for, so results for a reused
 * view are dropped. Drawn placeholders are kept in one byte-bounded LRU cache keyed by jid number
 * or conversation key, and change listeners are told when a conversation's avatar changes.
 */
package com.jalrolix.mochasdknew.glide

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.util.LruCache
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.RegexCommon
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * One shared instance is reached through getInstance or instance in the companion object.
 */
class AvatarLoaderManager {

    /**
     * All contact lookups and placeholder drawing queued here run one at a time, in the order they
     * were submitted, off the main thread.
     */
    private val executors: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * MochaSDKManager must already hold a context when the first instance is created; otherwise
     * checkNotNull throws IllegalStateException.
     */
    private val context: Context = checkNotNull(MochaSDKManager.getInstance().context)

    /**
     * Entries are keyed by conversation key for group placeholders and by jid number for user
     * placeholders, and both share the 3,145,728-byte budget. For example, a 120 px ARGB_8888
     * bitmap takes 120*120*4 = 57,600 bytes, so about 54 of them fit.
     */
    private val avatarCached by lazy {
        // sizeOf returns each bitmap's byte count, so CACHE_SIZE limits the total bytes held.
        object : LruCache<String, Bitmap>(CACHE_SIZE) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }

    // The jid number most recently requested for each view, so late results for a reused view are skipped.
    private val pendingAvatarJid: MutableMap<ImageView, String> =
        Collections.synchronizedMap(WeakHashMap())

    /**
     * This resolves to the same LruCache object as avatarCached, so a put, get or evict under
     * either name affects the other.
     */
    private val noHaveAvatarCache by lazy {
        avatarCached
    }

    private val contactHandler by lazy {
        ContactHandler.getInstance(context)
    }

    /**
     * This pixel size is used for every generated placeholder and is the default size passed to
     * getBitmapAvatarUser.
     */
    private val avatarSize by lazy {
        AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar, context)
    }

    /**
     * All four corner radii of the background squares come from this value, which is 0.
     */
    private val radiusAvatarCommon by lazy {
        0f
    }

    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * run twice, and remove drops only one copy.
     */
    private val listeners: MutableList<AvatarChangeListener> by lazy { mutableListOf() }

    /**
     * The color at index i is used for keys whose last character is the digit i, so there must be
     * exactly ten entries.
     */
    private val bgColors by lazy {
        arrayOf(
            "#ffcdd2", "#d1c4e9", "#80cbc4", "#0277bd", "#62757f", "#c60055",
            "#4bcbcc", "#afb42b", "#93D0AC", "#FFED46"
        )
    }

    private val appExecutors by lazy { AppExecutors.getInstance() }

    // one background per possible last digit of the number key
    private val arrayBitmapBackground by lazy {
        // Built once, on first use. Each entry is a 50 dp square filled with bgColors[index].
        // drawTextBitmap stretches it to avatarSize, so every placeholder with the same last digit
        // reuses one background.
        arrayOfNulls<Bitmap>(10).also { array ->
            for(index in 0 .. 9){
                val bm: Bitmap
                val size = Utils.dpToPx(50f, context)
                bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val color: Int
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                color = Color.parseColor(bgColors[index])
                paint.color = color
                paint.style = Paint.Style.FILL
                val canvas = Canvas(bm)
                val boundfBg = RectF(0f, 0f, size.toFloat(), size.toFloat())
                val pathBg = getPathOfRoundedRectF(
                    boundfBg,
                    radiusAvatarCommon,
                    radiusAvatarCommon,
                    radiusAvatarCommon,
                    radiusAvatarCommon
                )
                canvas.drawPath(pathBg, paint)
                array[index] = bm
            }
        }
    }

    /**
     * Eviction is queued on the worker, so it runs after any drawing already queued. The second
     * evictAll clears the same cache again, because both names point to one object.
     */
    fun onLowMemory(){
        executors.submit{
            avatarCached?.evictAll()
            noHaveAvatarCache.evictAll()
        }
    }

    /**
     * The jid is recorded as pending before any work is queued. A later call for the same view
     * then replaces it, and every main-thread post checks the entry again before touching the
     * view.
     */
    fun showAvatarUser(imageView: ImageView?, jidNumber: String) {
        if (imageView == null) {
            return
        }
        pendingAvatarJid[imageView] = jidNumber
        executors.execute {
            // For the user's own number, a PhoneNumber is built from the account's avatar and name
            // and the contact lookup is skipped. The PhoneNumber overload is then run on the main
            // thread.
            if (jidNumber == MochaSDKManager.getInstance().myNumber) {
                appExecutors.executorMain.execute {
                    if (pendingAvatarJid[imageView] == jidNumber) {
                        val user = PhoneNumber(jidNumber)
                        val account = ReengAccountHandler.getInstance(context).reengAccount
                        if (account != null) {
                            user.lastChangeAvatar = account.avatar
                            user.name = account.userName
                        }
                        showAvatarUser(imageView, user)
                    }
                }
            } else {
                // The contact lookup runs on the worker thread. Only the handoff to the
                // PhoneNumber overload happens on the main thread.
                val user = contactHandler.findPhoneNumberByPhone(jidNumber)
                if (user != null) {
                    appExecutors.executorMain.execute {
                        if (pendingAvatarJid[imageView] == jidNumber) showAvatarUser(imageView, user)
                    }
                } else {
                    // Numbers not in the contacts get a placeholder, cached under the jid number
                    // itself.
                    val bitmap = noHaveAvatarCache.get(jidNumber)
                    if (bitmap != null) {
                        appExecutors.executorMain.execute {
                            if (pendingAvatarJid[imageView] == jidNumber) imageView.setImageBitmap(bitmap)
                        }
                    } else {
                        // For example, "0912345678" gives "78", drawn on background 8. Keys of two
                        // characters or fewer are used whole, so "5" stays "5".
                        val textNeedChar =
                            if (jidNumber.length > 2) jidNumber.substring(jidNumber.length - 2) else jidNumber
                        val mBitmap = drawTextBitmap(
                            textNeedChar, jidNumber
                        )
                        // The view update is posted before the put below. The put runs on the
                        // worker thread, while setImageBitmap runs later on the main thread.
                        appExecutors.executorMain.execute {
                            if (pendingAvatarJid[imageView] == jidNumber) {
                                imageView?.setImageBitmap(
                                    mBitmap
                                )
                            }
                        }
                        // The result is cached even when the view has since moved to another jid,
                        // so the next request for this jid is a cache hit.
                        noHaveAvatarCache.put(jidNumber, mBitmap)
                    }
                }
            }
        }
    }

    /**
     * Removing the pending entry stops any earlier jid task still queued for this view from
     * setting its bitmap later. A null or empty lastChangeAvatar leads to a placeholder; any other
     * value is passed to ImageShowManager.
     */
    fun showAvatarUser(imageView: ImageView?, phoneNumber: PhoneNumber) {
        imageView?.let { pendingAvatarJid.remove(it) }
        if (phoneNumber.lastChangeAvatar == null || phoneNumber.lastChangeAvatar!!.isEmpty()) {
            showUserNoHaveAvatar(imageView, phoneNumber)
            return
        }
        ImageShowManager.showAvatar(imageView, phoneNumber)
    }


    /**
     * On a cache hit the bitmap is set at once on the caller's thread. If jidNumber is null,
     * nothing is set and the view keeps its previous image.
     */
    private fun showUserNoHaveAvatar(imageView: ImageView?, user: PhoneNumber) {
        if (imageView == null) return
        if (user.jidNumber == null) return
        if (noHaveAvatarCache.get(user.jidNumber) != null) {
            imageView.setImageBitmap(noHaveAvatarCache.get(user.jidNumber))
        } else {
            // The jid is registered again because the caller cleared it. The posted result is
            // applied only if no newer request for this view came in meanwhile.
            pendingAvatarJid[imageView] = user.jidNumber!!
            executors.execute {
                val result =
                    createBitmapNoHaveAvatar(user)
                noHaveAvatarCache.put(user.jidNumber, result)
                appExecutors.executorMain.execute {
                    if (pendingAvatarJid[imageView] == user.jidNumber) imageView?.setImageBitmap(result)
                }
            }
        }
    }

    /**
     * The Boolean is true for a generated placeholder and false for a downloaded image. The
     * callback runs on the worker thread for the placeholder paths and on an IO coroutine for the
     * download path, never on the main thread here. No view is involved, so pendingAvatarJid is
     * not used.
     */
    fun getBitmapAvatarUser(jidNumber: String, size: Int = avatarSize, callback: (Bitmap,Boolean)->Unit) {
        executors.execute {
            val user = contactHandler.findPhoneNumberByPhone(jidNumber)
            if (user != null) {
                // This uses isNullOrBlank, so an avatar value made only of spaces counts as
                // missing here. showAvatarUser checks only for null or empty.
                if(user.lastChangeAvatar.isNullOrBlank()){
                    val bitmapCache = noHaveAvatarCache.get(user.jidNumber)
                    if (bitmapCache != null) {
                        callback.invoke(bitmapCache, true)
                    } else {
                        val result =
                            createBitmapNoHaveAvatar(user)
                        noHaveAvatarCache.put(user.jidNumber, result)
                        callback.invoke(result, true)
                    }
                    return@execute
                }
                // The download runs on the IO dispatcher, so the blocking submit().get() holds an
                // IO thread rather than the single worker, which moves on to its next task.
                InstanceSDK.SDKCoroutineScope.launch(Dispatchers.IO) {
                    try {
                        // A local avatar path is used when present. Otherwise an address is
                        // derived from lastChangeAvatar and the jid.
                        val addressAvatar = user.avatarLocal ?: Utils.getAvatarUrl(
                            user.lastChangeAvatar,
                            user.jidNumber!!,
                            context
                        )
                        // The signature is keyed on lastChangeAvatar, so a new avatar value gets a
                        // new Glide cache key. override(size, size) asks for a bitmap of the
                        // requested size.
                        val bitmap = Glide.with(context)
                            .applyDefaultRequestOptions(ImageShowManager.requestOptionDefault)
                            .asBitmap()
                            .apply(
                                RequestOptions().apply(ImageShowManager.avatarOption).signature(
                                    ObjectKey(user.lastChangeAvatar!!)
                                ).override(size, size).skipMemoryCache(false)
                            )
                            .load(addressAvatar).submit().get()
                        callback?.invoke(bitmap,false)
                    } catch (e: Exception) {
                        val bitmap = createBitmapNoHaveAvatar(user)
                        if (bitmap != null) {
                            callback.invoke(bitmap, true)
                        }
                    }
                }
            } else {
                // Same rule as showAvatarUser for unknown numbers: the last two characters of the
                // jid, cached under the jid.
                val bitmapCache = noHaveAvatarCache.get(jidNumber)
                if (bitmapCache != null) {
                    callback.invoke(bitmapCache, true)
                } else {
                    val numberChar: String
                    if (jidNumber.length > 2) {
                        numberChar = jidNumber.substring(jidNumber.length - 2)
                    } else {
                        numberChar = jidNumber
                    }
                    val resultBitmap = drawTextBitmap(numberChar, jidNumber)
                    noHaveAvatarCache.put(jidNumber, resultBitmap)
                    callback.invoke(resultBitmap, true)
                }
            }
        }
    }

    /**
     * tạo bitmap cho user không có avatar
     */
    private fun createBitmapNoHaveAvatar(user: PhoneNumber): Bitmap {
        // numberKey only picks the background. A null jid becomes "0", giving background 0.
        var numberKey = user.jidNumber ?: "0"
        // name wins over nickName, and nickName is tried only when name is null or empty. A name
        // of only spaces gives no initials and goes straight to the digits fallback.
        if (user.name != null && !user.name!!.isEmpty()) {
            val avatarChar = StringBuilder()
            var i = 0
            // The loop takes the first letters of the first two items from a split on single
            // spaces. Empty items still count: "Tran Thi Mai" gives "TT", but "Nguyen  Van A"
            // splits into "Nguyen", "", "Van" and gives only "N".
            for (word in user.name!!.trim().split(" ").toTypedArray()) {
                if (i > 1) break
                if (word.isNotEmpty()) {
                    avatarChar.append(word.substring(0, 1).trim())
                }
                i++
            }
            if (avatarChar.isNotEmpty()) {
                return drawTextBitmap(avatarChar.toString(), numberKey)
            }
        } else if (user.nickName != null && !user.nickName!!.isEmpty()) {
            val avatarChar = StringBuilder()
            var i = 0
            for (word in user.nickName!!.trim().split(" ").toTypedArray()) {
                if (i > 1) break
                if (word.isNotEmpty()) {
                    avatarChar.append(word.substring(0, 1).trim())
                }
                i++
            }
            if (avatarChar.isNotEmpty()) {
                return drawTextBitmap(avatarChar.toString(), numberKey)
            }
        }
        var lastTwoChar: String
        // When there are no usable initials, the last two characters of the number are drawn, as
        // for unknown contacts.
        if (numberKey.length > 2) lastTwoChar = numberKey.substring(numberKey.length - 2) else lastTwoChar = numberKey
        return drawTextBitmap(lastTwoChar, numberKey)
    }

    /**
     * tạo bitmap từ text và background theo numberkey
     * numberkey luôn là số điện thoại hoặc là jid number
     */
    private fun drawTextBitmap(
        textThumbnail: String,
        numberKey: String? = "0"
    ): Bitmap {
        // Locale.US keeps the uppercasing the same whatever the device locale, so "i" always
        // becomes "I".
        val upperTextThumbnail = textThumbnail.uppercase(Locale.US)
        val result: Bitmap
        val size = avatarSize
        result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        var numberKeyChecked = numberKey ?: "0"
        // The last character selects the background when it matches NUMBER_REGEX. For example, key
        // "84912345673" gives index 3. An empty key, or a key ending in a character that does not
        // match, uses index 0.
        var bgKey =
            if (numberKeyChecked.isNotEmpty() && numberKeyChecked[numberKeyChecked.length.minus(1)].toString()
                    .matches(RegexCommon.NUMBER_REGEX.toRegex())
            ) numberKeyChecked[numberKeyChecked.length.minus(1)].toString().toInt() else 0
        val bgBitmap = arrayBitmapBackground[bgKey]
        val canvas = Canvas(result)
        // The 50 dp background is scaled into the full size by size square, so the result is
        // always avatarSize pixels.
        canvas.drawBitmap(bgBitmap!!, null, Rect(0, 0, size, size), null)
        val paint = Paint()
        paint.setFlags(Paint.ANTI_ALIAS_FLAG)
        paint.setTextAlign(Paint.Align.CENTER)
        // The text height is a little over a third of the bitmap. For example, at 120 px the text
        // size is 120*1.13/3 = 45.2 px.
        paint.setTextSize(size * 1.13f / 3)
        paint.setColor(Color.parseColor("#FFFFFF"))
        paint.typeface = Typeface.SANS_SERIF
        val textBoundsRect = Rect()
        paint.getTextBounds(upperTextThumbnail, 0, upperTextThumbnail.length, textBoundsRect)
        // With CENTER alignment, x is the horizontal middle. The baseline sits half the text's
        // bounds height below the center, which centers glyphs resting on the baseline. The
        // integer divisions drop odd half-pixels.
        canvas.drawText(
            upperTextThumbnail,
            (size / 2).toFloat(),
            (size / 2 + textBoundsRect.height() / 2).toFloat(),
            paint
        )
        return result
    }

    /**
     * @param radiusLeftTop     : Là giá trị radius top left cần được set. Nếu giá trị nhỏ hơn 0 thì lấy radius left top = 0
     * @param radiusRightTop    : Là giá trị radius top right cần được set. Nếu giá trị nhỏ hơn 0 thì lấy radius right top = 0
     * @param radiusRightBottom : Là giá trị radius right bottom cần được set. Nếu giá trị nhỏ hơn 0 thì lấy radius right bottom = 0
     * @param radiusLeftBottom  : Là giá trị radius left bottom cần được set. Nếu giá trị nhỏ hơn 0 thì lấy radius left bottom = 0
     * @return Path
     */
    private fun getPathOfRoundedRectF(
        rectF: RectF,
        radiusLeftTop: Float = 0F,
        radiusRightTop: Float = 0F,
        radiusRightBottom: Float = 0F,
        radiusLeftBottom: Float = 0F
    ): Path {
        val radiusLeftTopSafe = radiusLeftTop.coerceAtLeast(0F)
        val radiusRightTopSafe = radiusRightTop.coerceAtLeast(0F)
        val radiusRightBottomSafe = radiusRightBottom.coerceAtLeast(0F)
        val radiusLeftBottomSafe = radiusLeftBottom.coerceAtLeast(0F)

        // The path starts after the top-left corner and runs clockwise. Each corner is a 90-degree
        // arc on a 2r box in that corner, starting at -90, 0, 90 and 180 degrees. close() joins
        // the end back to the start.
        return Path().apply {
            moveTo(rectF.left + radiusLeftTopSafe, rectF.top)
            lineTo(rectF.right - radiusRightTopSafe, rectF.top)
            arcTo(
                RectF(
                    rectF.right - radiusRightTopSafe * 2,
                    rectF.top,
                    rectF.right,
                    rectF.top + radiusRightTopSafe * 2
                ), -90f, 90f
            )
            lineTo(rectF.right, rectF.bottom - radiusRightTopSafe)
            arcTo(
                RectF(
                    rectF.right - radiusRightBottomSafe * 2,
                    rectF.bottom - radiusRightBottomSafe * 2,
                    rectF.right,
                    rectF.bottom
                ), 0f, 90f
            )
            lineTo(rectF.left + radiusLeftBottomSafe, rectF.bottom)
            arcTo(
                RectF(
                    rectF.left,
                    rectF.bottom - radiusLeftBottomSafe * 2,
                    rectF.left + radiusLeftBottomSafe * 2,
                    rectF.bottom
                ), 90f, 90f
            )
            lineTo(rectF.left, rectF.top + radiusLeftTopSafe)
            arcTo(
                RectF(
                    rectF.left,
                    rectF.top,
                    rectF.left + radiusLeftTopSafe * 2,
                    rectF.top + radiusLeftTopSafe * 2
                ), 180f, 90f
            )
            close()
        }
    }



    /**
     * Without an avatar URL, a group gets its cached initials bitmap or one drawn on the worker
     * executor through a coroutine dispatcher. That result is set on the view without the
     * pending-jid check used for users.
     */
    fun showAvatarGroupConversation(imageView: ImageView?, conversation: Conversation) {
        if (imageView == null) {
            return
        }
        if (conversation.avatar == null || conversation.avatar!!.isEmpty()) {
            if (avatarCached.get(conversation.conversationKey) != null) {
              imageView?.setImageBitmap(avatarCached.get(conversation.conversationKey))
            } else {
                InstanceSDK.SDKCoroutineScope.launch(executors.asCoroutineDispatcher()) {
                    Timber.i("create avatar group by thread: " + Thread.currentThread().name)
                    // An empty or null group name falls back to the localized ms_group text.
                    // Initials are taken from its first two space-separated items, as for user
                    // names.
                    val nameGroup = if (conversation.groupName == null || conversation.groupName!!.isEmpty()) context.getText(R.string.ms_group) else conversation.groupName
                    val nameGroupFirstTwoWord = StringBuilder()
                    var i = 0
                    for (word in nameGroup!!.trim().split(" ").toTypedArray()) {
                        if (i > 1) break
                        if (word.isNotEmpty()) {
                            nameGroupFirstTwoWord.append(
                                word.substring(0, 1).trim())
                        }
                        i++
                    }
                    val mResult = drawTextBitmap(
                        nameGroupFirstTwoWord.toString(),
                        conversation.conversationKey
                    )
                    avatarCached .put(conversation.conversationKey, mResult)
                    // The view update runs as a child coroutine on the main dispatcher, after the
                    // bitmap has already been cached.
                    launch(appExecutors.mainDispatcher) {
                        imageView?.setImageBitmap(mResult)
                    }
                }
            }
        } else {
            ImageShowManager.showAvatarGroup(imageView, conversation)
        }
    }

    /**
     * Clearing the pending jid first stops any queued user task for this view from overwriting
     * what is shown here. Types 2, 0, 1 and 4 are handled; any other type gets the default member
     * drawable.
     */
    fun showAvatarConversation(imageView: ImageView?, conversation: Conversation) {
        if (imageView == null) {
            return
        }
        pendingAvatarJid.remove(imageView)
        when (conversation.type) {
            // official account
            2 -> {
                ImageShowManager.showImageOfficial(
                    imageView,
                    conversation.avatar,
                    conversation.conversationKey
                )
            }
            // one-to-one
            0 -> {
                // When no PhoneNumber is found, conversationKey is used as the jid number, which
                // goes through contact lookup or the digits placeholder.
                var user = conversation.getPhoneNumber(context)
                if (user == null) {
                    showAvatarUser(imageView, conversation.conversationKey)
                } else {
                    showAvatarUser(imageView, user)
                }
            }
            // group
            1 -> {
                showAvatarGroupConversation(imageView, conversation)
            }
            // broadcast
            4 -> {
                Glide.with(imageView)
                    .load(R.drawable.ms_ic_broadcast_conversation)
                    .into(imageView)
            }
            else -> {
                Glide.with(imageView)
                    .load(R.drawable.ms_df_avatar_member)
                    .into(imageView)
            }
        }
    }

    /**
     * Drawing happens on the caller's thread, unlike showAvatarGroupConversation. A cached bitmap
     * is reused, and a new one is cached under conversationKey before it is returned.
     */
    fun getBitmapConversationGroup(conversation: Conversation): Bitmap {
        if (conversation.avatar == null || conversation.avatar!!.isEmpty()) {
            if (avatarCached.get(conversation.conversationKey) == null) {
                Timber.i("create avatar group by thread: " + Thread.currentThread().name)
                val nameGroup = if (conversation.groupName == null || conversation.groupName!!.isEmpty()) context.getText(R.string.ms_group) else conversation.groupName
                val nameGroupFirstTwoWord = StringBuilder()
                var i = 0
                for (word in nameGroup!!.trim().split(" ").toTypedArray()) {
                    if (i > 1) break
                    if (word.isNotEmpty()) {
                        nameGroupFirstTwoWord.append(
                            word.substring(0, 1).trim())
                    }
                    i++
                }
                var mResult = drawTextBitmap(
                    nameGroupFirstTwoWord.toString(),
                    conversation.conversationKey
                )
                avatarCached.put(conversation.conversationKey, mResult)
                return mResult
            } else {
                return  avatarCached.get(conversation.conversationKey)
            }
        } else {
           return ImageShowManager.loadBitmapAvatarGroup(context, conversation, avatarSize)
        }
    }

    private fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        return ThumbnailUtils.extractThumbnail(
            source,
            newWidth,
            newHeight
        )
    }

    /**
     * The cached placeholder is dropped only for conversations without an avatar, so the next show
     * redraws it from the current group name. Listeners are called on the caller's thread in every
     * case.
     */
    fun conversationChangeAvatar(conversation: Conversation) {
        if (conversation.avatar == null || conversation.avatar!!.isEmpty()) {
            avatarCached.remove(conversation.conversationKey)
        }
       listeners.forEach { l->
           l.conversationChangeAvatar(conversation)
       }
    }

    /**
     * Listeners stay registered until removeListener is called with the same object.
     */
    fun addListenerChange(avatarChangeListener: AvatarChangeListener) {
        listeners.add(avatarChangeListener)
    }

    fun removeListener(avatarChangeListener: AvatarChangeListener) {
        listeners.remove(avatarChangeListener)
    }

    /**
     * The default body does nothing, so implementers can leave it out.
     */
    interface AvatarChangeListener{
     fun conversationChangeAvatar(conversation: Conversation){

     }
    }
    companion object{
        /**
         * 3 * 1024 * 1024 = 3,145,728, counted in bitmap bytes through sizeOf.
         */
        private const val CACHE_SIZE = 3 * 1024 * 1024

        /**
         * The lint suppression is there because the instance holds a Context taken from
         * MochaSDKManager.
         */
        @SuppressLint("StaticFieldLeak")
        private var INSTANCE: AvatarLoaderManager? = null

        /**
         * The first call creates the instance inside the lock; after that the stored instance is
         * returned without locking.
         */
        fun getInstance():AvatarLoaderManager{
            return INSTANCE ?: synchronized(this){
                INSTANCE ?: AvatarLoaderManager().also { INSTANCE=it }
            }
        }

        /** The same instance, for the callers that read it as a property. */
        @get:JvmName("instance")
        val instance: AvatarLoaderManager get() = getInstance()
    }
}
