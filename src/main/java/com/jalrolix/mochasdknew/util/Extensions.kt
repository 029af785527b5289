/*
 * Collects top-level helpers used across the chat SDK UI: liveness checks on activities and
 * fragments, runtime permission checks and requests, navigation that pushes fragments onto
 * MainChatActivity, contact-app intents, dialogs, and small text, time and geometry conversions.
 * Most activity-based helpers first call isNotAlive or isActivityAlive and return quietly when the
 * host is null, finishing or destroyed, so callers may pass a stale or null receiver. The
 * open...Screen helpers that add fragments act only when the receiver is a MainChatActivity and do
 * nothing for any other activity. The @JvmName functions near the end expose the same helpers as
 * plain functions that take the receiver as their first argument.
 */
package com.jalrolix.mochasdknew.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.FileBackupModel
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.blocked_chat.BlockedChatFragment
import com.jalrolix.mochasdknew.ui.contact.ContactFragment
import com.jalrolix.mochasdknew.ui.conversation_setting.ManagerPermissionGroupFragment
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.notify.NotifyFragment
import com.jalrolix.mochasdknew.ui.official_account.OfficialAccountFragment
import com.jalrolix.mochasdknew.ui.profile_user.ProfileUserFragment
import com.jalrolix.mochasdknew.ui.qrcode.JoinGroupByQRFragment
import com.jalrolix.mochasdknew.ui.qrcode.QRCodeInviteToGroupFragment
import com.jalrolix.mochasdknew.ui.restore_message.RestoreMessageActivity
import com.jalrolix.mochasdknew.ui.saved_messages.SavedMessageFragment
import com.jalrolix.mochasdknew.ui.setting.SettingFragment
import com.jalrolix.mochasdknew.ui.sticker.HomeStickerFragment
import com.jalrolix.mochasdknew.ui.sticker.StickerPreviewFragment
import com.jalrolix.mochasdknew.ui.warehouse.WarehouseMediaFragment
import com.jalrolix.util.Log
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Calendar
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns without asking when the activity is dead or the list is null or empty. The !! cannot
 * fail here because isNotAlive returns false only for a non-null activity.
 */
fun Activity?.requestPermissions(permissions: List<String>?, requestCode: Int) {
    if (this.isNotAlive() || permissions.isNullOrEmpty()) {
        return
    }
    ActivityCompat.requestPermissions(this!!, permissions.toTypedArray(), requestCode)
}

/**
 * Requests through the fragment itself, so the result arrives in the fragment's
 * onRequestPermissionsResult. It does this only when the fragment is added to a live activity and
 * the list is non-empty.
 */
fun Fragment?.requestPermissions(permissions: List<String>?, requestCode: Int) {
    if (this.isActivityAlive() && !permissions.isNullOrEmpty()) {
        this!!.requestPermissions(permissions.toTypedArray(), requestCode)
    }
}

/**
 * Resolves the theme's selectableItemBackground to its drawable resource id and sets it as the
 * background, which replaces any existing background. The true flag follows attribute references
 * through to the final resource.
 */
fun View.addRipple() {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
    setBackgroundResource(typedValue.resourceId)
}

/**
 * The borderless variant, whose ripple is not clipped to the view's bounds.
 */
fun View.addRippleBorderLess() {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless,
        typedValue,
        true
    )
    setBackgroundResource(typedValue.resourceId)
}

fun AppCompatTextView.setTextColorCompat(colorResource: Int) {
    setTextColor(ContextCompat.getColor(context, colorResource))
}

fun Activity?.openProfileUserScreen(number: PhoneNumber?) {
    if (isNotAlive() || number == null) {
        return
    }

    // The profile opens only when CoreUtils.isValidPhoneNumber gives a non-empty result for the
    // jid. A null jid is checked as an empty string, and a null or empty result stops here.
    if (CoreUtils.isValidPhoneNumber(number.jidNumber ?: "").isNullOrEmpty()) {
        return
    }

    if (this is MainChatActivity) {
        this.addFragmentWithSlide(ProfileUserFragment.newInstance(number), true)
    }
}

/**
 * The screen openers below share one pattern. They return when the activity is not alive or a
 * required argument is null, and they push the fragment only if the receiver is a
 * MainChatActivity. Any other activity type is ignored without error.
 */
fun Activity?.openSettingScreen() {
    if (this.isNotAlive()) return

    if (this is MainChatActivity) {
        this.addFragmentWithSlide(SettingFragment.newInstance(), true)
    }
}

fun Activity?.openNotifyScreen() {
    if (this.isNotAlive()) return

    if (this is MainChatActivity) {
        this.addFragment(NotifyFragment.newInstance(), true)
    }
}

fun Activity?.openSavedMessagesScreen() {
    if (this.isNotAlive()) return

    if (this is MainChatActivity) {
        this.addFragmentWithSlide(SavedMessageFragment.newInstance(), true)
    }
}

fun Activity?.openBlockedChatScreen() {
    if (this.isNotAlive()) return

    if (this is MainChatActivity) {
        this.addFragment(BlockedChatFragment.newInstance(), true)
    }
}

fun Activity?.openListContactScreen() {
    if (this.isNotAlive()) return

    if (this is MainChatActivity) {
        this.addFragment(ContactFragment.newInstance(6), true)
    }
}

fun Activity?.openOfficialAccountScreen() {
    if (this.isNotAlive()) return

    if (this is MainChatActivity) {
        this.addFragment(OfficialAccountFragment.newInstance(), true)
    }
}

fun Activity?.openQRCodeInviteGroupScreen(groupConversation: Conversation?) {
    if (this.isNotAlive() || groupConversation == null) return

    if (this is MainChatActivity) {
        this.addFragment(QRCodeInviteToGroupFragment.newInstance(groupConversation), true)
    }
}

/**
 * mIsAnimated is forwarded as addFragment's second argument, which every other opener in this file
 * passes as true.
 */
fun Activity?.openJoinGroupByQRScreen(groupDetail: GroupDetail?, mIsAnimated: Boolean = true) {
    if (this.isNotAlive() || groupDetail == null) return

    if (this is MainChatActivity) {
        this.addFragment(JoinGroupByQRFragment.newInstance(groupDetail), mIsAnimated)
    }
}

fun Activity?.openMediaFolderChatScreen(conversation: Conversation?) {
    if (this.isNotAlive() || conversation == null) return

    if (this is MainChatActivity) {
        this.addFragment(
            WarehouseMediaFragment.newInstance(Bundle().apply {
                // The conversation id goes under ms_key_type after toInt, and the conversation key
                // goes under ms_key_data. WarehouseMediaFragment has to read these same keys.
                putInt("ms_key_type", conversation.id.toInt())
                putString("ms_key_data", conversation.conversationKey)
            }), true
        )
    }
}

fun Activity?.openManagerPermissionGroupScreen(conversation: Conversation?) {
    if (this.isNotAlive() || conversation == null) return

    if (this is MainChatActivity) {
        this.addFragment(ManagerPermissionGroupFragment.newInstance(conversation), true)
    }
}

/**
 * Starts the system picker for a phone entry. It returns true once the intent is launched, and
 * false when the activity is null or finishing or the launch throws, for example when no app
 * handles the pick. With the default requestCode of -1, startActivityForResult acts like
 * startActivity and no result comes back.
 */
fun Activity?.selectContact(requestCode: Int = -1): Boolean {
    if (this == null || this.isFinishing) {
        return false
    }

    try {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        this.startActivityForResult(intent, requestCode)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}

/**
 * Opens the contact editor prefilled with the name and number, each replaced by an empty string
 * when null. It follows the same true/false rule as selectContact.
 */
fun Activity?.insertContact(name: String?, phoneNumber: String?, requestCode: Int = -1): Boolean {
    if (this == null || this.isFinishing) {
        return false
    }

    try {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name ?: "")
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber ?: "")
        intent.putExtra("finishActivityOnSaveCompleted", true)
        this.startActivityForResult(intent, requestCode)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}

fun Activity?.editContact(contactId: String?, requestCode: Int = -1): Boolean {
    if (this == null || this.isFinishing || contactId == null) {
        return false
    }

    try {
        // The contact URI is built by appending the id as a path segment to Contacts.CONTENT_URI.
        // A null id has already returned false, before anything is launched.
        val contactUri: Uri =
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
        this.startActivityForResult(Intent(Intent.ACTION_EDIT, contactUri), requestCode)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}

/**
 * Unlike the id overload, this one sets contactUri on the intent even when it is null. Only a null
 * or finishing activity stops the launch up front.
 */
fun Activity?.editContact(contactUri: Uri?, name: String?, requestCode: Int = -1): Boolean {
    if (this == null || this.isFinishing) {
        return false
    }

    try {
        val intentEdit = Intent(Intent.ACTION_EDIT)
        intentEdit.data = contactUri
        intentEdit.putExtra(ContactsContract.Intents.Insert.NAME, name ?: "")
        this.startActivityForResult(intentEdit, requestCode)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}

fun Activity?.viewContact(contactUri: Uri?, requestCode: Int = -1): Boolean {
    if (this == null || this.isFinishing) {
        return false
    }

    try {
        // A launch failure is printed and becomes a false result.
        this.startActivityForResult(Intent(Intent.ACTION_VIEW, contactUri), requestCode)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}

/**
 * Converts dp to pixels using the display metrics of the system Resources, not an app context, and
 * then truncates toward zero. At density 2.625, 10 becomes 26.25 and then 26.
 */
val Number.toPx: Int
    get() {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics
        ).toInt()
    }

/**
 * The same conversion as [toPx], for callers that write `16.getToPx()` or `getToPx(16)`.
 */
fun Int.getToPx(): Int = this.toPx

@JvmName("getToPxOf")
fun getToPx(dp: Int): Int = dp.toPx

/**
 * onPreExecute and onPostExecute run on the scope's own dispatcher, and only doInBackground moves
 * to Dispatchers.IO, so with a main-thread scope both callbacks may touch views. If the job is
 * cancelled while the background block runs, withContext throws CancellationException and
 * onPostExecute is skipped. An exception from doInBackground also skips it and goes to the scope's
 * own handling.
 */
fun <R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
): Job = launch {
    onPreExecute()
    val result: R = withContext(Dispatchers.IO) {
        doInBackground()
    }
    onPostExecute(result)
}

fun RectF.toPathRound(radius: Float = 0f): Path {
    return toPathRound(radius, radius, radius, radius)
}

/**
 * Traces the rectangle clockwise from the top edge and draws each corner as a quarter arc of a box
 * twice the radius wide. Negative radii are clamped to 0, which leaves that corner square.
 * Example: RectF(0, 0, 100, 50) with radius 10 starts at (10, 0) and runs to (90, 0). It then arcs
 * inside RectF(80, 0, 100, 20) from -90° through 90° to (100, 10) and continues down to (100, 40).
 */
fun RectF.toPathRound(
    topLeft: Float = 0f,
    topRight: Float = 0f,
    bottomRight: Float = 0f,
    bottomLeft: Float = 0f
): Path {
    val tl = topLeft.coerceAtLeast(0f)
    val tr = topRight.coerceAtLeast(0f)
    val br = bottomRight.coerceAtLeast(0f)
    val bl = bottomLeft.coerceAtLeast(0f)
    return Path().apply {
        moveTo(left + tl, top)
        lineTo(right - tr, top)
        // The three-argument arcTo joins a straight line to the arc's start point and does not
        // jump there, so the outline stays one connected contour.
        arcTo(RectF(right - tr * 2, top, right, tr * 2 + top), -90f, 90f)
        lineTo(right, bottom - br)
        arcTo(RectF(right - br * 2, bottom - br * 2, right, bottom), 0f, 90f)
        lineTo(left + bl, bottom)
        arcTo(RectF(left, bottom - bl * 2, bl * 2 + left, bottom), 90f, 90f)
        lineTo(left, top + tl)
        // This last arc ends at (left + tl, top), which is the starting point, so close() adds no
        // visible segment.
        arcTo(RectF(left, top, left + tl * 2, tl * 2 + top), 180f, 90f)
        close()
    }
}

fun Activity?.openStickerStoreScreen() {
    if (this.isNotAlive()) {
        return
    }

    if (this is MainChatActivity) {
        this.addFragmentWithSlide(HomeStickerFragment.newInstance(), true)
    }
}

fun Activity?.openStickerPreviewScreen(collection: StickerCollection?) {
    if (this.isNotAlive() || collection == null) {
        return
    }

    if (this is MainChatActivity) {
        this.addFragmentWithSlide(
            StickerPreviewFragment.newInstance(collection.collectionId, collection.name ?: ""),
            true
        )
    }
}

/**
 * Replaces Vietnamese accented letters with their plain ASCII letter.
 */
fun String?.convert(): String {
    // A null receiver gives an empty string, as it does in convertToAscii and convert2Log.
    if (this == null) {
        return ""
    }
    // Each char is mapped separately into an array of the same size, so the output is as long as
    // the input and every unlisted char is copied unchanged. For example, 'Đà Nẵng' becomes 'Da
    // Nang'. Only precomposed letters are listed: a base letter followed by a separate combining
    // mark keeps that mark, while convertToAscii removes it.
    val chars = toCharArray()
    val result = CharArray(chars.size)
    for (i in chars.indices) {
        val c = chars[i]
        when {
            c == 'á' || c == 'à' || c == 'ả' || c == 'ã' || c == 'ạ' || c == 'ă' || c == 'ắ' || c == 'ằ' || c == 'ẳ' || c == 'ẵ' || c == 'ặ' || c == 'â' || c == 'ấ' || c == 'ầ' || c == 'ẩ' || c == 'ẫ' || c == 'ậ' || c == 'ȃ' || c == 'ǎ' -> result[i] =
                'a'
            c == 'é' || c == 'è' || c == 'ẻ' || c == 'ẽ' || c == 'ẹ' || c == 'ê' || c == 'ế' || c == 'ề' || c == 'ể' || c == 'ễ' || c == 'ệ' || c == 'ȇ' -> result[i] =
                'e'
            c == 'í' || c == 'ì' || c == 'ỉ' || c == 'ĩ' || c == 'ị' -> result[i] = 'i'
            c == 'ó' || c == 'ò' || c == 'ỏ' || c == 'õ' || c == 'ọ' || c == 'ô' || c == 'ố' || c == 'ồ' || c == 'ổ' || c == 'ỗ' || c == 'ộ' || c == 'ơ' || c == 'ớ' || c == 'ờ' || c == 'ở' || c == 'ỡ' || c == 'ợ' || c == 'ȏ' -> result[i] =
                'o'
            c == 'ú' || c == 'ù' || c == 'ủ' || c == 'ũ' || c == 'ụ' || c == 'ư' || c == 'ứ' || c == 'ừ' || c == 'ử' || c == 'ữ' || c == 'ự' -> result[i] =
                'u'
            c == 'ý' || c == 'ỳ' || c == 'ỷ' || c == 'ỹ' || c == 'ỵ' -> result[i] = 'y'
            c == 'đ' -> result[i] = 'd'
            c == 'Á' || c == 'À' || c == 'Ả' || c == 'Ã' || c == 'Ạ' || c == 'Ă' || c == 'Ắ' || c == 'Ằ' || c == 'Ẳ' || c == 'Ẵ' || c == 'Ặ' || c == 'Â' || c == 'Ấ' || c == 'Ầ' || c == 'Ẩ' || c == 'Ẫ' || c == 'Ậ' || c == 'Ȃ' || c == 'Ǎ' -> result[i] =
                'A'
            c == 'É' || c == 'È' || c == 'Ẻ' || c == 'Ẽ' || c == 'Ẹ' || c == 'Ê' || c == 'Ế' || c == 'Ề' || c == 'Ể' || c == 'Ễ' || c == 'Ệ' || c == 'Ȇ' -> result[i] =
                'E'
            c == 'Í' || c == 'Ì' || c == 'Ỉ' || c == 'Ĩ' || c == 'Ị' -> result[i] = 'I'
            c == 'Ó' || c == 'Ò' || c == 'Ỏ' || c == 'Õ' || c == 'Ọ' || c == 'Ô' || c == 'Ố' || c == 'Ồ' || c == 'Ổ' || c == 'Ỗ' || c == 'Ộ' || c == 'Ơ' || c == 'Ớ' || c == 'Ờ' || c == 'Ở' || c == 'Ỡ' || c == 'Ợ' || c == 'Ȏ' -> result[i] =
                'O'
            c == 'Ú' || c == 'Ù' || c == 'Ủ' || c == 'Ũ' || c == 'Ụ' || c == 'Ư' || c == 'Ứ' || c == 'Ừ' || c == 'Ử' || c == 'Ữ' || c == 'Ự' -> result[i] =
                'U'
            c == 'Ý' || c == 'Ỳ' || c == 'Ỷ' || c == 'Ỹ' || c == 'Ỵ' -> result[i] = 'Y'
            c == 'Đ' || c.code == 0xD0 || c.code == 0x89 -> result[i] = 'D'
            else -> result[i] = chars[i]
        }
    }
    return String(result)
}

fun String?.convertToAscii(): String {
    if (this == null) {
        return ""
    }
    // Lowercases first, then NFD splits each letter into a base plus combining marks, and the
    // regex strips the marks, so 'Hà Nội' becomes 'ha noi'. 'đ' has no decomposition and stays as
    // it is, unlike in convert. If normalizing or matching throws, the lowercased text is
    // returned.
    var convertedString = toLowerCase()
    try {
        val temp = Normalizer.normalize(convertedString, Normalizer.Form.NFD)
        convertedString =
            Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(temp).replaceAll("")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return convertedString
}

/**
 * Decides whether a chat may open for this number and shows a dialog for refused cases. The user's
 * own number gets a no-call or no-chat dialog and false, and a chat request with isCanOpenChat
 * gets true. Otherwise a number that is not isReeng gets the not-a-user dialog. Every other path
 * returns false, so with isCall true the result is always false and at most a dialog appears.
 */
fun FragmentActivity?.checkActionPhoneNumber(phoneNumber: PhoneNumber, isCall: Boolean): Boolean {
    this ?: return false
    if (phoneNumber.jidNumber.isNullOrEmpty()) {
        return false
    }
    // The own-number test compares the jid with the signed-in account number, which
    // ReengAccountHandler looks up with this activity as its context.
    if (ReengAccountHandler.getInstance(this).myNumber == phoneNumber.jidNumber) {
        if (isCall) {
            showDialogNoCallToYourself()
        } else {
            showDialogNoChatWithYourself()
        }
        return false
    } else if (!isCall && phoneNumber.isCanOpenChat) {
        return true
    } else if (!phoneNumber.isReeng) {
        showDialogNoChatWithNotUser()
    }
    return false
}

/**
 * Makes the same decision as the PhoneNumber overload. Here the own-number test uses the raw jid,
 * and the later tests use the PhoneNumber returned by MochaSDKManager.getPhoneNumber.
 */
fun FragmentActivity?.checkActionPhoneNumber(phoneNumberJid: String?, isCall: Boolean): Boolean {
    this ?: return false
    if (phoneNumberJid.isNullOrEmpty()) return false
    if (ReengAccountHandler.getInstance(this).myNumber == phoneNumberJid) {
        if (isCall) {
            showDialogNoCallToYourself()
        } else {
            showDialogNoChatWithYourself()
        }
        return false
    }
    val phoneNumber = MochaSDKManager.getInstance().getPhoneNumber(phoneNumberJid)!!
    if (!isCall && phoneNumber.isCanOpenChat) {
        return true
    }
    if (!phoneNumber.isReeng) {
        showDialogNoChatWithNotUser()
        return false
    }
    return false
}

/**
 * Opens the chat through MainChatActivity's view model only after checkActionPhoneNumber allows
 * it. It returns false when the check fails, after any dialog the check raised, or when the
 * activity is not a MainChatActivity.
 */
fun FragmentActivity?.openConversation(phoneNumber: PhoneNumber): Boolean {
    if (checkActionPhoneNumber(phoneNumber, false)) {
        if (this is MainChatActivity) {
            this.mainViewModel.openConversation(phoneNumber)
            return true
        }
        return false
    }
    return false
}

fun FragmentActivity?.openConversation(phoneNumberJid: String): Boolean {
    if (checkActionPhoneNumber(phoneNumberJid, false)) {
        if (this is MainChatActivity) {
            this.mainViewModel.openConversation(phoneNumberJid)
            return true
        }
        return false
    }
    return false
}

fun Activity?.backPressDelay() {
    if (this == null || this.isFinishing) {
        return
    }
    // Posts onBackPressed to the main looper 250 ms later. The activity is checked once, before
    // posting, and the delayed call runs without a new check.
    Handler(Looper.getMainLooper()).postDelayed({
        this?.onBackPressed()
    }, 250)
}

fun Activity?.isAlive(): Boolean {
    // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions check only null and
    // isFinishing.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this != null && !isFinishing && !isDestroyed
    } else this != null && !isFinishing
}

fun Fragment?.isActivityAlive(): Boolean {
    // True only when the fragment is non-null, attached through isAdded, and hosted by an activity
    // that isAlive accepts.
    return this != null && isAdded && this.activity.isAlive()
}

/**
 * The exact negation of isAlive: a null activity counts as not alive.
 */
fun Activity?.isNotAlive(): Boolean {
    if (this == null) {
        return true
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        isFinishing || isDestroyed
    } else isFinishing
}

fun Context.getOriginalContext(): Context {
    try {
        // Applications and activities map to their applicationContext, and any other Context is
        // returned unchanged. An exception while reading applicationContext is swallowed and the
        // receiver itself is returned.
        return when (this) {
            is Application -> applicationContext
            is Activity -> applicationContext
            else -> this
        }
    } catch (e: Exception) {
    }
    return this
}

fun convertSecondToHHMMSS(seconds: Int): String {
    // Under one hour the result is MM:SS, and otherwise it is hours, minutes and seconds, each at
    // least two digits. For example, 75 gives '01:15' and 3725 gives '01:02:05'.
    return if (seconds < 3600) String.format(
        "%02d:%02d",
        seconds % 3600 / 60,
        seconds % 60
    ) else String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
}

fun Activity?.openRestoreMessageScreen(fileBackupModel: FileBackupModel?) {
    if (isNotAlive() || fileBackupModel == null) return
    val intent = Intent(this, RestoreMessageActivity::class.java)
    // The backup model is serialized to JSON with the shared Gson instance and passed under
    // ms_key_data, which RestoreMessageActivity has to parse back. startActivity is used, so no
    // result returns.
    intent.putExtra("ms_key_data", GsonProvider.getGsonInstance().toJson(fileBackupModel))
    this?.startActivity(intent)
}

/**
 * @return the backup time as "dd/MM/yyyy HH:mm", or as today/yesterday with "HH:mm"
 */
fun convertToLastTimeBackup(time: Long): String {
    if (time <= 0) {
        return ""
    }
    // One Calendar is reused in three steps: the backup's fields are read and padded first, then
    // it moves to now, then back one day for yesterday. Reordering these steps would mix the two
    // times.
    val sb = StringBuilder()
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    val day = calendar[Calendar.DAY_OF_MONTH]
    val month = calendar[Calendar.MONTH] + 1
    val year = calendar[Calendar.YEAR]
    val hour = calendar[Calendar.HOUR_OF_DAY]
    val minute = calendar[Calendar.MINUTE]
    // Manual zero padding, so hour 9 and minute 5 give '09' and '05'.
    val hourStr = if (hour < 10) "0$hour" else hour.toString()
    val minuteStr = if (minute < 10) "0$minute" else minute.toString()
    val monthStr = if (month < 10) "0$month" else month.toString()
    val dayStr = if (day < 10) "0$day" else day.toString()
    calendar.timeInMillis = System.currentTimeMillis()
    val dayNow = calendar[Calendar.DAY_OF_MONTH]
    val monthNow = calendar[Calendar.MONTH] + 1
    val yearNow = calendar[Calendar.YEAR]
    // Subtracting a day through Calendar rolls across month and year boundaries. A backup on the
    // last day of a month therefore still counts as yesterday on the first day of the next month.
    calendar.add(Calendar.DAY_OF_MONTH, -1)
    val isYesterday = day == calendar[Calendar.DAY_OF_MONTH] &&
            month == calendar[Calendar.MONTH] + 1 && year == calendar[Calendar.YEAR]
    // Today is matched only within the current month and year, and a yesterday in the previous
    // month enters through isYesterday. Any other day, or a null SDK context, falls through to the
    // full date form.
    if ((year == yearNow && month == monthNow) || isYesterday) {
        if (day == dayNow && MochaSDKManager.getInstance().context != null) {
            sb.append(
                MochaSDKManager.getInstance().context!!.resources.getString(
                    R.string.ms_today,
                    "$hourStr:$minuteStr"
                )
            )
        } else if (isYesterday && MochaSDKManager.getInstance().context != null) {
            sb.append(
                MochaSDKManager.getInstance().context!!.resources.getString(
                    R.string.ms_yesterday,
                    "$hourStr:$minuteStr"
                )
            )
        } else {
            sb.append(dayStr).append("/").append(monthStr).append("/").append(year)
            sb.append(" ")
            sb.append(hourStr)
            sb.append(":")
            sb.append(minuteStr)
        }
    } else {
        sb.append(dayStr).append("/").append(monthStr).append("/").append(year)
        sb.append(" ")
        sb.append(hourStr)
        sb.append(":")
        sb.append(minuteStr)
    }
    return sb.toString()
}

fun ArrayList<Conversation>.unique() {
    // Removes duplicates as judged by Conversation's equals and hashCode, and which of two equal
    // entries survives depends on the hash set. The survivors are then reordered and written back
    // into this same list.
    var newList = ArrayList(this.toHashSet().toList())

    if (newList.size > 1) {
        // First pass: newest timeUpdate first.
        newList.sortWith { c1: Conversation, c2: Conversation ->
            compareValues(
                c2.timeUpdate,
                c1.timeUpdate
            )
        }
    }
    if (newList.size > 1) {
        // Second pass: highest pin time first. sortWith is stable, so conversations with equal pin
        // times keep the timeUpdate order from the first pass.
        newList.sortWith { c1: Conversation, c2: Conversation ->
            compareValues(
                c2.getPinTime("all"),
                c1.getPinTime("all")
            )
        }
    }

    // The receiver is cleared and refilled, not replaced, so every holder of this list sees the
    // new order.
    this.clear()
    this.addAll(newList)
}

fun getFileNameQrCodeGroup(groupName: String?): String {
    var mGroupName: String? = groupName
    try {
        // URL-encodes the name, turning spaces into '+' and other non-alphanumerics into %XX
        // escapes, so 'My Group' gives 'QRCodeGroup_My+Group.jpeg'. A null name is encoded as an
        // empty string.
        mGroupName = URLEncoder.encode(groupName ?: "", "UTF-8")
    } catch (ignored: Exception) {
    }
    return "QRCodeGroup_$mGroupName.jpeg"
}

fun getLinkQrCodeGroup(codeGroup: String?): String? {
    // The result is the group code appended to the DeeplinkHelper.deepLinkGroupInvite prefix.
    return DeeplinkHelper.deepLinkGroupInvite + codeGroup
}

fun Activity?.setStatusBarLightMode(isLight: Boolean) {
    this ?: return
    // Delegates to the Window overload with the activity's window.
    return this.window.setStatusBarLightMode(isLight)
}

fun Window?.setStatusBarLightMode(isLight: Boolean) {
    this ?: return
    // From API 23 (M), only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is set or cleared, by OR-ing the flag
    // or AND-ing its inverse, and the other visibility flags stay as they were. On older versions
    // nothing changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val decor: View = decorView
        decor.systemUiVisibility = if (isLight) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

fun Activity?.checkPermissionStatus(permission: String?): Int {
    // Returns -1 for a dead activity or an empty permission, 1 when granted, 2 when
    // shouldShowRequestPermissionRationale is true, and 3 otherwise. The rationale flag is false
    // both before the first request and after the user blocks further prompts, so both of those
    // cases end in 3.
    if (isNotAlive() || permission.isNullOrEmpty()) return -1
    when {
        ContextCompat.checkSelfPermission(this!!, permission) == PackageManager.PERMISSION_GRANTED -> {
            return 1
        }
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission) -> {
            Log.e(this.javaClass.canonicalName, "$permission bị từ chối vĩnh viễn, phải mở cài đặt ứng dụng")
            return 2
        }
        else -> {
            Log.e(this.javaClass.canonicalName, "$permission chưa bị từ chối vĩnh viễn")
            return 3
        }
    }
}

fun Activity?.allowedPermission(permission: String?): Boolean {
    if (isNotAlive() || permission.isNullOrEmpty()) return false
    // Below API 23 permissions are granted at install, so this returns true there without
    // checking.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            ContextCompat.checkSelfPermission(this!!, permission) == PackageManager.PERMISSION_GRANTED)
}

fun Activity?.declinedPermission(permission: String?): Boolean {
    if (isNotAlive() || permission.isNullOrEmpty()) return false
    // Mirrors allowedPermission, except that a dead activity or an empty permission also returns
    // false. Both functions can therefore be false at once.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this!!, permission) != PackageManager.PERMISSION_GRANTED)
}

fun Activity?.requestPermission(permission: String, requestCode: Int) {
    if (isNotAlive() || permission.isEmpty()) return
    ActivityCompat.requestPermissions(this!!, arrayOf(permission), requestCode)
}

fun Activity?.requestPermissions(permission: Array<String>?, requestCode: Int) {
    if (isNotAlive() || permission.isNullOrEmpty()) return
    ActivityCompat.requestPermissions(this!!, permission, requestCode)
}

fun Fragment?.requestPermission(permission: String?, requestCode: Int) {
    if (isActivityAlive() && !permission.isNullOrEmpty()) {
        this!!.requestPermissions(arrayOf(permission), requestCode)
    }
}

fun Fragment?.requestPermissions(permission: Array<String>?, requestCode: Int) {
    if (isActivityAlive() && !permission.isNullOrEmpty()) {
        this!!.requestPermissions(permission, requestCode)
    }
}

/*
 * The same helpers for callers that pass the activity, fragment or view as the first argument
 * instead of calling them on it.
 */
@JvmName("declinedPermissionOf")
fun declinedPermission(activity: Activity?, permission: String?): Boolean = activity.declinedPermission(permission)

@JvmName("checkPermissionStatusOf")
fun checkPermissionStatus(activity: Activity?, permission: String?): Int = activity.checkPermissionStatus(permission)

@JvmName("requestPermissionOf")
fun requestPermission(activity: Activity?, permission: String, requestCode: Int) = activity.requestPermission(permission, requestCode)

@JvmName("requestPermissionOfFragment")
fun requestPermission(fragment: Fragment?, permission: String?, requestCode: Int) = fragment.requestPermission(permission, requestCode)

@JvmName("requestPermissionsOf")
fun requestPermissions(activity: Activity?, permissions: List<String>?, requestCode: Int) = activity.requestPermissions(permissions, requestCode)

@JvmName("requestPermissionsOfFragment")
fun requestPermissions(fragment: Fragment?, permissions: List<String>?, requestCode: Int) = fragment.requestPermissions(permissions, requestCode)

@JvmName("isAliveOf")
fun isAlive(activity: Activity?): Boolean = activity.isAlive()

@JvmName("isActivityAliveOf")
fun isActivityAlive(fragment: Fragment?): Boolean = fragment.isActivityAlive()

@JvmName("backPressDelayOf")
fun backPressDelay(activity: Activity?) = activity.backPressDelay()

@JvmName("openApplicationDetailsSettingOf")
fun openApplicationDetailsSetting(activity: Activity?) = activity.openApplicationDetailsSetting()

@JvmName("showDialogOpenSettingRequestPermissionOf")
fun showDialogOpenSettingRequestPermission(activity: Activity?, msg: String, action: (() -> Unit)? = null) =
    activity.showDialogOpenSettingRequestPermission(msg, action)

@JvmName("showDialogNoChatWithNotUserOf")
fun showDialogNoChatWithNotUser(activity: Activity?) = activity.showDialogNoChatWithNotUser()

@JvmName("openMediaFolderChatScreenOf")
fun openMediaFolderChatScreen(activity: Activity?, conversation: Conversation?) = activity.openMediaFolderChatScreen(conversation)

@JvmName("checkActionPhoneNumberOf")
fun checkActionPhoneNumber(activity: FragmentActivity?, phoneNumber: PhoneNumber, isCall: Boolean): Boolean =
    activity.checkActionPhoneNumber(phoneNumber, isCall)

@JvmName("checkActionPhoneNumberOfJid")
fun checkActionPhoneNumber(activity: FragmentActivity?, phoneNumberJid: String?, isCall: Boolean): Boolean =
    activity.checkActionPhoneNumber(phoneNumberJid, isCall)

@JvmName("addRippleOf")
fun addRipple(view: View) = view.addRipple()

@JvmName("addRippleBorderLessOf")
fun addRippleBorderLess(view: View) = view.addRippleBorderLess()

fun Activity?.openApplicationDetailsSetting() {
    if (isNotAlive()) return
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Targets this app's own details page through a package: URI. FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task, and a launch failure is only printed.
        val uri: Uri = Uri.fromParts("package", this!!.packageName, null)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Activity?.showDialogOpenSettingRequestPermission(msg: String, action: (() -> Unit)? = null) {
    // Nothing is shown unless the activity is alive and is a FragmentActivity, because the dialog
    // needs its supportFragmentManager. The positive button opens the app's settings page, and the
    // negative button runs action, which may be null.
    if (isNotAlive()) return
    (this as? FragmentActivity)?.let {
        DialogConfirm.Builder().setTitle(R.string.ms_allow_permission)
            .setMessage(msg)
            .setPositiveCallback {
                openApplicationDetailsSetting()
            }
            .setNegativeCallback(action)
            .show(it.supportFragmentManager)
    }
}

fun Activity?.showDialogIntroRequestPermission(
    msg: String, okCallback: (Any?) -> Unit, action: (() -> Unit)? = null
) {
    // Has the same guard as the settings dialog, but the ms_allow positive button calls okCallback
    // and does not open settings.
    if (isNotAlive()) return
    (this as? FragmentActivity)?.let {
        DialogConfirm.Builder().setTitle(R.string.ms_allow_permission)
            .setMessage(msg)
            .setButtonPositive(R.string.ms_allow)
            .setPositiveCallback(okCallback)
            .setNegativeCallback(action)
            .show(it.supportFragmentManager)
    }
}

fun Activity?.showDialogNoChatWithNotUser() {
    // The three notice dialogs below have only an OK button and no callbacks. This one inserts
    // MochaSDKManager's applicationName into its message.
    if (isNotAlive()) return
    (this as? FragmentActivity)?.let {
        DialogConfirm.Builder().setTitle(R.string.ms_notify_title)
            .setMessage(it.getString(R.string.ms_not_chat_to_not_user, MochaSDKManager.getInstance().applicationName))
            .setType(1)
            .setButtonPositive(R.string.ms_ok).show(it.supportFragmentManager)
    }
}

fun Activity?.showDialogNoChatWithYourself() {
    if (isNotAlive()) return
    (this as? FragmentActivity)?.let {
        DialogConfirm.Builder().setTitle(R.string.ms_notify_title)
            .setMessage(R.string.ms_not_chat_yourself)
            .setType(1)
            .setButtonPositive(R.string.ms_ok).show(it.supportFragmentManager)
    }
}

fun Activity?.showDialogNoCallToYourself() {
    if (isNotAlive()) return
    (this as? FragmentActivity)?.let {
        DialogConfirm.Builder().setTitle(R.string.ms_notify_title)
            .setMessage(R.string.ms_not_call_yourself)
            .setType(1)
            .setButtonPositive(R.string.ms_ok).show(it.supportFragmentManager)
    }
}

/**
 * Masks digits and '+' with letters so numbers are not written to logs in plain form.
 */
fun String?.convert2Log(): String {
    // Each digit maps to a fixed letter and '+' maps to 'Z', so '+8490' becomes 'ZIEJA'. The
    // replacement letters are not digits, so later replace calls never change earlier output. Null
    // and empty input both give an empty string.
    if (!isNullOrEmpty()) {
        return this.replace("0", "A").replace("1", "B").replace("2", "C").replace("3", "D")
            .replace("4", "E").replace("5", "F").replace("6", "G").replace("7", "H")
            .replace("8", "I").replace("9", "J").replace("+", "Z")
    }
    return ""
}
