/*
 * Gathers helpers used across the chat SDK: turning Message records into preview and notification
 * text, formatting timestamps, durations and file sizes, building avatar download URLs, sizing and
 * drawing bitmaps including QR codes, and small keyboard, clipboard and view operations. The
 * message-text helpers branch on messageType and then on callState. Several of them turn phone
 * numbers into display names through ContactHandler, and use the localized "you" string when a
 * number equals MochaSDKManager's own number. The only state kept is a lazily created main-looper
 * Handler shared by the UI-thread posting methods. The self-destruct timer constants tie three
 * lookup methods together, and those methods must stay in step.
 */
package com.jalrolix.mochasdknew.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.DBConstants
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.EnumMap
import java.util.regex.Matcher

/**
 * Declared as a Kotlin object, so from Kotlin the members are called as Utils.x. Only the three
 * methods marked JvmStatic are also plain static methods when called from Java.
 */
object Utils {

    /**
     * Binary units used only by getFileSize. They are Float so that the division there keeps a
     * fraction, e.g. 1536 / ONE_KB = 1.5.
     */
    private const val ONE_KB = 1024.0f
    private const val ONE_MB = 1024.0f * 1024.0f

    /**
     * Self-destruct durations in seconds. getResTitleTimer, getIndexFromTimeInSecond and
     * getTimeInSecondFromIndex each map exactly these six values, so adding or changing one means
     * updating all three.
     */
    const val TIME_RESET = 0
    const val TIME_30s = 30
    const val TIME_1m = 60
    const val TIME_5m = 300
    const val TIME_10m = 600
    const val TIME_30m = 1800

    /**
     * Main-thread Handler created on first use. runOnUiThread, runOnUiThreadDelayed and
     * removeCallback all go through this one instance, which is why removeCallback can cancel
     * runnables posted by the other two.
     */
    private val utilHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Parses listNumber as a JSON array of phone numbers and joins their display names with ", ".
     * A null or empty listNumber gives an empty string. Any parse or lookup exception is
     * swallowed, and the text built up to that point is returned.
     */
    private fun getActionName(
        contactHandler: ContactHandler,
        listNumber: String?,
        myNumber: String? = ""
    ): String {
        val contentBuilder = StringBuilder()
        if (!listNumber.isNullOrEmpty()) {
            try {
                val list =
                    GsonProvider.gsonInstance.fromJson<List<String>>(
                        listNumber,
                        object : TypeToken<List<String>>() {}.type
                    )
                for (number in list) {
                    var name = ""
                    // With the default myNumber of "" this check never passes, so callers that
                    // leave it out never get the "you" substitution. The substitution also falls
                    // back to a lookup when the SDK context is null.
                    if (!myNumber.isNullOrEmpty() && myNumber == number) {
                        name = MochaSDKManager.getInstance().context?.getString(R.string.ms_you) ?: ""
                    }
                    if (name.isEmpty()) {
                        // When no in-memory contact is found for the number, the raw number itself
                        // is shown.
                        name = contactHandler.findPhoneNumberInMem(number)?.showName ?: number
                    }
                    contentBuilder.append(name)
                    contentBuilder.append(", ")
                }
                // Removes the trailing ", " that the loop leaves after the last name, e.g. "A, B,
                // " (length 6) becomes "A, B". The length check skips an empty builder.
                if (contentBuilder.length > 2) {
                    contentBuilder.delete(contentBuilder.length - 2, contentBuilder.length)
                }
            } catch (e: Exception) {
            }
        }
        return contentBuilder.toString()
    }

    /**
     * Builds the text of a group notification message, choosing the template from
     * message.callState. senderName is resolved once up front. The list-valued events (kick, add,
     * join request, add via QR) parse message.content as a JSON array of numbers and join their
     * names with ", ". Codes with no branch give an empty string.
     */
    fun getContentMessageNotify(context: Context, message: Message): String {
        val contactHandler = ContactHandler.getInstance(context)
        // The sender is shown as the localized "you" when their number matches the SDK's own
        // number; otherwise showName comes from the in-memory contact lookup.
        var senderName = if (message.senderNumber == MochaSDKManager.getInstance().myNumber) {
            context.getString(R.string.ms_you)
        } else {
            contactHandler.findPhoneNumberInMem(message.senderNumber).showName
        }
        // For NOTIFY messages, callState carries the group event code rather than a call state;
        // getContentMessageFull routes NOTIFY here.
        return when (message.callState) {
            // invited me
            0 -> context.getString(
                R.string.ms_noti_invite_member,
                senderName,
                context.getString(R.string.ms_you)
            )
            // The leave event fills only the sender's name into its template.
            2 -> context.getString(
                R.string.ms_noti_leave_member,
                senderName
            )
            3 -> context.getString(
                R.string.ms_noti_rename_group,
                senderName,
                message.content
            )
            // Admin promotion: message.content holds the single target number, which is shown as
            // "you" when it equals the own number.
            4 -> context.getString(
                R.string.ms_noti_make_admin,
                senderName,
                if (message.content == MochaSDKManager.getInstance().myNumber) context.getString(R.string.ms_you) else contactHandler.findPhoneNumberInMem(
                    message.content!!
                ).showName
            )

            // kick members
            5 -> {
                // content must be a JSON array of phone numbers. For example, ["a","b"] becomes
                // "NameA, NameB" after trimming, and any kicked number equal to the own number is
                // rendered as "you".
                var listKicked =
                    GsonProvider.gsonInstance.fromJson<List<String>>(
                        message.content!!,
                        object : TypeToken<List<String>>() {}.type
                    )
                val removeAll = StringBuilder()
                for (number in listKicked) {
                    removeAll.append(
                        if (number == MochaSDKManager.getInstance().myNumber) context.getString(
                            R.string.ms_you
                        ) else contactHandler.findPhoneNumberInMem(number).showName
                    )
                    removeAll.append(", ")
                }
                // Same trailing-separator trim as in getActionName. An empty list leaves the
                // builder empty, so nothing is deleted.
                if (removeAll.length > 2) {
                    removeAll.delete(removeAll.length - 2, removeAll.length)
                }
                context.getString(
                    R.string.ms_noti_kick_member,
                    senderName, removeAll.toString()
                )
            }

            6 -> context.getString(
                R.string.ms_content_message_create_group,
                senderName
            )
            // Mirrors the admin branch for demotion to member, with the target number again taken
            // from message.content.
            7 -> context.getString(
                R.string.ms_noti_make_member,
                senderName,
                if (message.content == MochaSDKManager.getInstance().myNumber) context.getString(R.string.ms_you) else contactHandler.findPhoneNumberInMem(
                    message.content!!
                ).showName
            )

            8 -> context.getString(
                R.string.ms_noti_change_avatar_group,
                senderName
            )
            9 -> context.getString(
                R.string.ms_noti_set_private,
                senderName
            )
            10 -> context.getString(
                R.string.ms_noti_unset_private,
                senderName
            )

            // add members
            11 -> {
                // Unlike the kick branch, added members are always looked up by contact name with
                // no "you" substitution. The result reuses the invite template together with the
                // sender's name.
                val newMembers =
                    GsonProvider.gsonInstance.fromJson<List<String>>(
                        message.content!!,
                        object : TypeToken<List<String>>() {}.type
                    )
                val added = StringBuilder()
                for (number in newMembers) {
                    added.append(contactHandler.findPhoneNumberInMem(number).showName)
                    added.append(", ")
                }
                if (added.length > 2) {
                    added.delete(added.length - 2, added.length)
                }
                context.getString(
                    R.string.ms_noti_invite_member, senderName, added.toString()
                )
            }
            12 -> context.getString(
                R.string.ms_noti_change_permission_group,
                senderName
            )
            // request to join group
            13 -> {
                // The join-request template lists only the requesters; the sender's name is not
                // passed in.
                var listRequest =
                    GsonProvider.gsonInstance.fromJson<List<String>>(
                        message.content!!,
                        object : TypeToken<List<String>>() {}.type
                    )
                val init = StringBuilder()
                for (number in listRequest) {
                    init.append(contactHandler.findPhoneNumberInMem(number).showName)
                    init.append(", ")
                }
                if (init.length > 2) {
                    init.delete(init.length - 2, init.length)
                }
                context.getString(
                    R.string.ms_noti_request_join_group,
                    init.toString()
                )
            }
            // add members via QR code
            14 -> {
                // Same parsing and joining as code 11, but uses the invite-via-QR template.
                var newMembers =
                    GsonProvider.gsonInstance.fromJson<List<String>>(
                        message.content!!,
                        object : TypeToken<List<String>>() {}.type
                    )
                val added = StringBuilder()
                for (number in newMembers) {
                    added.append(contactHandler.findPhoneNumberInMem(number).showName)
                    added.append(", ")
                }
                if (added.length > 2) {
                    added.delete(added.length - 2, added.length)
                }
                context.getString(
                    R.string.ms_noti_invite_member_via_qr, senderName, added.toString()
                )
            }
            15 -> context.getString(R.string.ms_noti_dissolve_group, senderName)
            // E2E change events are delegated to getContentMessageChangeE2e, which uses senderName
            // only for the disable text.
            19 -> getContentMessageChangeE2e(
                context,
                message,
                senderName
            )
            // Codes 20 and 21 use templates that take no arguments, so no names are looked up for
            // them.
            20 -> context.getString(R.string.ms_msg_noti_make_admin_me)
            21 -> context.getString(R.string.ms_msg_noti_make_member_me)
            else -> ""
        }
    }

    /**
     * Formats a timestamp against the device clock. Today gives "HH:mm", the previous day of the
     * same month and year gives the yesterday template with "HH:mm", and anything else gives
     * "day/month" with no zero padding, e.g. the 5th of month 3 gives "5/3".
     */
    fun convertToShortTime(resource: Resources, time: Long): String {
        val timeString = StringBuilder()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar[Calendar.DAY_OF_WEEK]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH] + 0
        val year = calendar[Calendar.YEAR]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        // Zero-pads single digits, e.g. hour 7 gives "07".
        val hourFormat = if (hour < 10) "0$hour" else hour.toString() + ""
        val minuteFormat = if (minute < 10) "0$minute" else minute.toString() + ""
        // The same Calendar is reused to read the current time; this is only correct because the
        // fields of time were already read above.
        calendar.timeInMillis = System.currentTimeMillis()
        val nowDay = calendar[Calendar.DAY_OF_MONTH]
        val nowMonth = calendar[Calendar.MONTH]
        val nowYear = calendar[Calendar.YEAR]
        if (year == nowYear && month == nowMonth && day == nowDay) {
            timeString.append("$hourFormat:$minuteFormat")
        } else if (year == nowYear && month == nowMonth && day == nowDay - 1) { // Yesterday
            timeString.append(
                resource.getString(
                    R.string.ms_yesterday,
                    "$hourFormat:$minuteFormat"
                )
            )
        } else {
            // Calendar months are 0-based, so 1 is added for display here only; the comparisons
            // above use 0-based values on both sides.
            timeString.append(day).append("/").append(month + 1)
        }
        return timeString.toString()
    }

    /**
     * convert mili thoi gian sang gio phut giay
     */
    fun convertTimeToDuration(resources: Resources, milliseconds: Long): String {
        // Worked example: 3725000 ms becomes 3725 s; 3725 >= 3600 gives 1 hour, leaving 125 s,
        // which is 2 minutes and 5 seconds, printed as "1 <hour> 2 <minute> 5 <seconds>". Hours
        // and minutes are left out when zero; seconds always appear.
        var media = milliseconds
        // Integer division drops the sub-second remainder, e.g. 1999 ms counts as 1 s.
        media /= 1000
        val oneHour: Long = 3600
        var hour = 0
        if (media >= oneHour) {
            hour = (media / oneHour).toInt()
        }
        // Removes the whole hours, so minute and second come from the remainder, which is below
        // 3600.
        media -= hour * 3600
        val minute = (media / 60).toInt()
        val second = (media - minute * 60).toInt()
        val result = StringBuilder()
        if (hour > 0) {
            result.append(hour.toString() + " " + resources.getString(R.string.ms_hour) + " ")
        }
        if (minute > 0) {
            result.append(minute.toString() + " " + resources.getString(R.string.ms_minute) + " ")
        }
        result.append(second.toString() + " " + resources.getString(R.string.ms_seconds))
        return result.toString()
    }

    /**
     * Chuyen mili sang dang dd/mm/yyyy
     */
    fun convertToTimeString(resources: Resources, time: Long): String {
        // Returns the today template or the yesterday template with "HH:mm", or else a zero-padded
        // "dd/mm/yyyy" date; e.g. day 4 of month 7 gives "04/07/" followed by the four-digit year.
        val timeString = StringBuilder()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val day = calendar[Calendar.DAY_OF_MONTH]
        // The month is shifted to 1-based here and also for now, so both sides of sameMonth use
        // the same scale.
        val month = calendar[Calendar.MONTH] + 1
        val year = calendar[Calendar.YEAR]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        calendar.timeInMillis = System.currentTimeMillis()
        val nowDay = calendar[Calendar.DAY_OF_MONTH]
        val nowMonth = calendar[Calendar.MONTH] + 1
        val nowYear = calendar[Calendar.YEAR]
        val monthString = if (month < 10) "0$month" else "" + month
        val dayString = if (day < 10) "0$day" else "" + day
        // sameMonth also requires the same year, so the same month of another year falls through
        // to the full date.
        val sameMonth = year == nowYear && month == nowMonth
        val hourString = if (hour < 10) "0$hour" else "" + hour
        val minuteString = if (minute < 10) "0$minute" else "" + minute
        if (sameMonth && day == nowDay) {
            timeString.append(
                resources.getString(
                    R.string.ms_today,
                    "$hourString:$minuteString"
                )
            )
        } else if (sameMonth && day == nowDay - 1) {
            timeString.append(
                resources.getString(
                    R.string.ms_yesterday,
                    "$hourString:$minuteString"
                )
            )
        } else {
            timeString.append(dayString).append("/").append(monthString).append("/")
                .append(year)
        }
        return timeString.toString()
    }

    /**
     * Returns only the zero-padded local "HH:mm" of time, whatever the date, e.g. 9:05 gives
     * "09:05".
     */
    fun getTimeStateMessage(time: Long): String {
        val timeString = StringBuilder()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        timeString.append(if (hour < 10) "0$hour" else "" + hour)
        timeString.append(":")
        timeString.append(if (minute < 10) "0$minute" else "" + minute)
        return timeString.toString()
    }

    /**
     * Takes a dimension resource id and returns getDimensionPixelSize for it. That call already
     * applies screen density and rounds to whole pixels.
     */
    fun convertDpToPx(id: Int, context: Context): Int {
        return context.resources.getDimensionPixelSize(id)
    }

    /**
     * Scales by the user's font scale as well as density, through the display metrics, and returns
     * a fractional pixel value.
     */
    fun convertSpToPx(value: Float, context: Context): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, value,
            context.resources.displayMetrics
        )
    }

    /**
     * ------------------phim mem-----------------
     */
    fun hideSoftKeyboard(activity: Activity?) {
        // Hides the keyboard for whichever view currently has focus. A null activity or no focused
        // view means nothing happens, and any exception from the system service is swallowed.
        try {
            if (activity == null) return
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (activity.currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(
                    activity.currentFocus!!.windowToken,
                    0
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Hides the keyboard using the given view's window token rather than the focused view. A null
     * context or view does nothing.
     */
    fun hideKeyboard(context: Context?, edt: View?) {
        if (context != null && edt != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edt.windowToken, 0)
        }
    }

    /**
     * SHOW_IMPLICIT requests the keyboard without forcing it, and the view normally needs focus
     * for the request to take effect.
     */
    fun showKeyboard(context: Context?, edt: View?) {
        if (context != null && edt != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Measures the view off-screen to get its height before layout. Width is capped at the display
     * width (AT_MOST) and height is left unconstrained (UNSPECIFIED), so the result is the height
     * the content wants at that width. Calling measure overwrites the view's current measured
     * size.
     */
    fun getHeightViewBeforeDraw(view: View): Int {
        val width: Int
        val windowManager = view.context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        // Display.getSize is used from API level 13 on; older releases read display.width instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val size = Point()
            display.getSize(size)
            width = size.x
        } else {
            width = display.width
        }
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            width, View.MeasureSpec.AT_MOST
        )
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0, View.MeasureSpec.UNSPECIFIED
        )
        view.measure(widthMeasureSpec, heightMeasureSpec)
        return view.measuredHeight
    }

    /**
     * Passes the URL to whichever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    fun openWebView(activity: Activity, url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        activity.startActivity(intent)
    }

    /**
     * Puts msg on the system clipboard as plain text, with the localized copy string as the clip
     * label.
     */
    fun copyToClipboard(context: Context, msg: String?) {
        val clipboard: ClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip =
            ClipData.newPlainText(context.resources.getString(R.string.ms_copy), msg)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Maps a raw numeric type to preview text. Type 1 returns content itself; types 2, 3, 5, 6, 7
     * and 8 return a fixed localized label; any other type, including 4, returns an empty string.
     */
    fun getContentMessage(msgType: Int, content: String?, context: Context): String? {
        var result: String? = ""
        when (msgType) {
            1 -> // one to one chat && group
                result = content
            2 -> result = context.getString(R.string.ms_image_message)
            3 -> result =
                context.getString(R.string.ms_file_message)
            5 -> result = context.getString(R.string.ms_voice_message)
            6 -> result =
                context.getString(R.string.ms_location_message)
            7 -> result =
                context.getString(R.string.ms_contact_message)
            8 -> result = context.getString(R.string.ms_call_message)
        }
        return result
    }

    /**
     * Produces the one-line preview of a message. Media and system types return a fixed label at
     * once, and text and deep-link messages may rewrite mentions when name is given. NOTIFY,
     * SURVEY and ENABLE_E2E are handed to the helpers below, and every other type is treated as a
     * call and described by its direction and callState.
     */
    fun getContentMessageFull(
        message: Message,
        context: Context,
        name: String? = null,
        isChat: Boolean = true
    ): String? {
        var result: String? = null
        when (message.messageType) {
            // text
            Message.TEXT -> {
                // The checks run in order. An encrypted message never shows its content; next, a
                // readTimeSeconds above zero shows the timed label; only after both are mentions
                // considered.
                result = if ("encrypt" == message.messageEncrypt) {
                    context.getString(R.string.ms_encrypt_message)
                } else if (message.readTimeSeconds > 0) {
                    context.getString(R.string.ms_timed_msg)
                } else if (!message.listTagContent.isNullOrEmpty() && name != null) {
                    // If the own number is tagged, or tagContent contains the tag-all text, the
                    // preview becomes the ms_another_tag_you template. It is filled with
                    // senderName, or senderNumber when senderName is null, and with name.
                    if (message.tagContent!!
                            .contains("@" + MochaSDKManager.getInstance().myNumber) || message.tagContent!!
                            .contains(context.resources.getString(R.string.ms_tag_all))
                    ) {
                        context.resources.getString(
                            R.string.ms_another_tag_you,
                            message.senderName ?: message.senderNumber,
                            name
                        )
                    } else {
                        // Otherwise every "@msisdn" token in content is replaced with that
                        // member's name, e.g. "hi @123" with member 123 named A gives "hi A".
                        var content = message.content
                        message.listTagContent?.forEach { member ->
                            content = content?.replace(
                                "@${member.msisdn!!}",
                                member.name!!
                            )
                        }
                        content
                    }
                } else {
                    // Untagged plain text returns its content directly, so it skips the final
                    // return.
                    return message.content
                }
            }
            Message.IMAGE -> return context.getString(R.string.ms_image_message)
            Message.FILE -> return context.getString(R.string.ms_file_message)
            Message.SHARE_VIDEO -> return context.getString(R.string.ms_video_message)
            Message.VOICE_MAIL -> return context.getString(R.string.ms_voice_message)
            Message.LOCATION -> return context.getString(R.string.ms_location_message)
            Message.SHARE_CONTACT -> return context.getString(R.string.ms_contact_message)
            Message.RECALL -> return context.getString(
                R.string.ms_message_restored
            )

            Message.NOTIFY -> return getContentMessageNotify(context, message)
            // quote
            Message.DEEPLINK -> if (!message.listTagContent.isNullOrEmpty() && name != null) {
                if (message.tagContent!!
                        .contains("@" + MochaSDKManager.getInstance().myNumber) || message.tagContent!!
                        .contains(context.resources.getString(R.string.ms_tag_all))
                ) {
                    return context.resources.getString(
                        R.string.ms_another_tag_you,
                        message.senderName ?: message.senderNumber,
                        name
                    )
                } else {
                    result = message.content
                    message.listTagContent?.forEach { member ->
                        result = result?.replace("@${member.msisdn!!}", member.name!!)
                    }
                    return result
                }
            } else {
                return message.content
            }
            Message.STICKER -> return context.getString(R.string.ms_voice_sticker_message)
            Message.SURVEY -> {
                return getContentMessageSurvey(context, message, isChat)
            }

            Message.ENABLE_E2E -> {
                // Resolves the sender the same way as getContentMessageNotify before handing off
                // to the E2E text helper.
                val senderName = if (message.senderNumber == MochaSDKManager.getInstance().myNumber) {
                    context.getString(R.string.ms_you)
                } else {
                    ContactHandler.getInstance(context).findPhoneNumberInMem(
                        message.senderNumber
                    ).showName
                }
                return getContentMessageChangeE2e(context, message, senderName)
            }

            // call messages
            else -> if (message.direction == 0) {
                // Direction 0 selects the caller wording and any other direction the callee
                // wording. State 503 is the only one that picks a separate video variant through
                // isVideoCall.
                when (message.callState) {
                    500 -> result =
                        context.getString(R.string.ms_caller_call_state_busy)
                    501 -> result =
                        context.getString(
                            R.string.ms_caller_call_state_cancelled
                        )
                    502 -> result =
                        context.getString(R.string.ms_caller_call_state_miss)
                    503 -> result = if (message.isVideoCall()) {
                        context.getString(R.string.ms_caller_call_video_state_call)
                    } else {
                        context.getString(R.string.ms_caller_call_state_call)
                    }
                    504 -> result =
                        context.getString(
                            R.string.ms_caller_call_state_miss
                        )
                    505 -> result =
                        context.getString(R.string.ms_caller_call_state_reject)
                }
            } else when (message.callState) {
                // The callee side has no case for 501, so that state, like any state not listed,
                // leaves result null.
                500 -> result =
                    context.getString(R.string.ms_callee_call_state_miss)
                502, 504 -> result =
                    context.getString(
                        R.string.ms_callee_call_state_miss
                    )
                503 -> result = if (message.isVideoCall()) {
                    context.getString(R.string.ms_callee_call_video_state_call)
                } else {
                    context.getString(R.string.ms_callee_call_state_call)
                }
                505 -> result =
                    context.getString(R.string.ms_callee_call_state_reject)
            }
        }
        // Reached only from the call branches and from the TEXT branches that assign result. It is
        // null when no call state matched.
        return result
    }

    /**
     * With isChat true, the text starts with the sender's name ("you" for the own number) and a
     * space; otherwise only the action text is returned. callState 15 and 18 pick fixed templates.
     * Any other state reads content as the chosen option, and null or empty content selects the
     * un-vote text.
     */
    fun getContentMessageSurvey(context: Context, message: Message, isChat: Boolean = true) :String{
        if (isChat) {
            val senderName = if (message.senderNumber == MochaSDKManager.getInstance().myNumber) {
                context.getString(R.string.ms_you)
            } else {
                ContactHandler.getInstance(context).findPhoneNumberInMem(
                    message.senderNumber
                ).showName
            }

            return senderName + " " + when (message.callState) {
                // survey created
                15 -> context.getString(R.string.ms_user_create_survey)

                // option added
                18 -> context.getString(
                    R.string.ms_user_added_option_survey,
                    message.content
                )

                else -> if (message.content.isNullOrEmpty()) {
                    context.getString(R.string.ms_user_un_vote)
                } else {
                    context.getString(R.string.ms_user_selected_option_survey, message.content)
                }
            }
        } else {
            return when (message.callState) {
                15 -> context.getString(R.string.ms_user_create_survey)

                18 -> context.getString(
                    R.string.ms_user_added_option_survey,
                    message.content
                )

                else -> if (message.content.isNullOrEmpty()) {
                    context.getString(R.string.ms_user_un_vote)
                } else {
                    context.getString(R.string.ms_user_selected_option_survey, message.content)
                }
            }
        }
    }

    /**
     * Like the isChat path of getContentMessageSurvey, but uses the underscore-suffixed string
     * resources for state 18 and for the vote texts; state 15 shares the same resource.
     */
    fun getContentMessageSurveyChat(context: Context, message: Message) :String{
        val senderName = if (message.senderNumber == MochaSDKManager.getInstance().myNumber) {
            context.getString(R.string.ms_you)
        } else {
            ContactHandler.getInstance(context).findPhoneNumberInMem(
                message.senderNumber
            ).showName
        }
        return senderName + " " + when (message.callState){
            15 -> context.getString(R.string.ms_user_create_survey)

            18 -> context.getString(
                R.string.ms_user_added_option_survey_,
                message.content
            )

            else -> {
                if (message.content.isNullOrEmpty()) context.getString(R.string.ms_user_un_vote_) else context.getString(
                    R.string.ms_user_selected_option_survey_,
                    message.content
                )
            }
        }
    }

    /**
     * Draws a rounded rectangle into a transparent ARGB_8888 bitmap of the same size, then draws
     * the source with SRC_IN so that only pixels inside that shape keep the image. pixels is the
     * corner radius in px. The source bitmap is left as it is and a new bitmap is returned.
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()
        paint.isAntiAlias = true
        // Clears the canvas to fully transparent, so the areas outside the rounded rectangle stay
        // transparent after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = -0xbdbdbe
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        // Must be set after the mask is drawn: SRC_IN keeps source pixels only where the
        // destination already has alpha.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Fits an image with the given width/height ratio into the box formed by two dimension
     * resources and returns [width, height] in px. A ratio at least as wide as the box fixes the
     * width and derives the height. For a 200x100 box (ratio 2), image ratio 4 gives [200, 50],
     * while ratio 1 takes the else branch and gives [100, 100].
     */
    fun calculateImageReplyMessageSize(originalWidthOnHeightRatio: Float, context: Context): Array<Int> {
        val fixedWidth = convertDpToPx(
            R.dimen.ms_max_width_image_reply,
            context
        )
        val fixedHeight = convertDpToPx(
            R.dimen.ms_max_height_contact_message,
            context
        )
        return if (originalWidthOnHeightRatio >= fixedWidth
                .toFloat() / fixedHeight.toFloat()
        ) /* width/height */ {
            arrayOf(fixedWidth, (fixedWidth.toFloat() / originalWidthOnHeightRatio).toInt())
        } else {
            arrayOf(
                (fixedHeight.toFloat() * originalWidthOnHeightRatio).toInt(),
                fixedHeight
            )
        }
    }

    /**
     * Returns presence text only while the XMPP connection is up and phone is non-null. For
     * isReeng contacts, lastSeen 0 gives the online text, -1 gives null, and any other value is
     * formatted by defineTimeSeen. For other contacts, SYSTEM_BLOCK state gives null and any other
     * state gives the free-SMS text.
     */
    fun getStateSeenByPhoneNumber(phone: PhoneNumber?, context: Context): String? {
        if (XMPPManager.getInstance(context).isConnected() && phone != null) {
            if (phone.isReeng) {
                return if (phone.lastSeen == 0L) {
                    context.getString(R.string.ms_online)
                } else if (phone.lastSeen == -1L) {
                    null
                } else {
                    defineTimeSeen(phone.lastSeen!!, context)
                }
            } else {
                return if (phone.state == DBConstants.CONTACT.SYSTEM_BLOCK) {
                    null
                } else context.getString(R.string.ms_free_sms)
            }
        }
        return null
    }

    /**
     * Uses the absolute gap to now, so a time slightly in the future is treated like one in the
     * past. A gap under 120000 ms (2 minutes) gives the just-now text, and under 1800000 ms (30
     * minutes) gives whole minutes. Over 2592000000 ms (30 days) gives the more-than-a-month text;
     * otherwise the calendar date decides between today, yesterday and day/month.
     */
    private fun defineTimeSeen(timeInMillis: Long, context: Context): String? {
        val distance =
            Math.abs(timeInMillis - System.currentTimeMillis())
        if (distance < 120000L) {
            return context.getString(R.string.ms_just_now)
        } else if (distance < 1800000L) {
            // Integer division rounds down, e.g. 359999 ms gives 359 s and then 5 minutes.
            val minute = distance / 1000 / 60
            return context.getString(R.string.ms_offline_ago_minute, minute.toString())
        } else if (distance > 2592000000L) {
            return context.getString(R.string.ms_last_seen_greater_one_month)
        } else {
            val timeString = StringBuilder()
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeInMillis
            val day = calendar[Calendar.DATE]
            val month = calendar[Calendar.MONTH]
            val hour = calendar[Calendar.HOUR_OF_DAY]
            val minute = calendar[Calendar.MINUTE]
            val hourFormat = if (hour < 10) "0$hour" else "" + hour
            val minuteFormat = if (minute < 10) "0$minute" else "" + minute
            calendar.timeInMillis = System.currentTimeMillis()
            val nowDay = calendar[Calendar.DATE]
            // Today and yesterday compare only the month and the day of the month, not the year.
            val sameMonth = month == calendar[Calendar.MONTH]
            if (sameMonth && day == nowDay) {
                timeString.append(
                    context.getString(
                        R.string.ms_offline_ago_today,
                        "$hourFormat:$minuteFormat"
                    )
                )
            } else if (sameMonth && day == nowDay - 1) { // Yesterday
                timeString.append(context.getString(R.string.ms_offline_ago, context.getString(
                    R.string.ms_yesterday_normal)))
            } else
                timeString.append(
                    context.getString(
                        R.string.ms_offline_ago,
                        context.getString(R.string.ms_day_of_month, day, month + 1)
                    )
                )

            return timeString.toString()
        }
    }

    /**
     * Writes bitmap as a JPEG at quality 100 into the file returned by FileUtils.createImageFile
     * and returns that file's absolute path. It returns null when no file was created or compress
     * reported failure. use closes the stream even if compress throws. A FileNotFoundException
     * from opening the stream reaches the caller.
     */
    @Throws(FileNotFoundException::class)
    fun saveImageWithBitmap(bitmap: Bitmap, context: Context, pathToSave: String? = null): String? {
        val file = FileUtils.createImageFile(context, pathToSave)
        return if (file != null && FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
            file.absolutePath
        } else {
            null
        }
    }

    /**
     * Returns the framework's navigation_bar_height dimension in px, or 0 when getIdentifier finds
     * no such resource and returns id 0.
     */
    fun heightSoftNavigationBar(context: Context): Int {
        val res = context.resources
        val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            res.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Same lookup pattern as heightSoftNavigationBar, for the framework's status_bar_height
     * dimension.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Same lookup as heightSoftNavigationBar, but takes Resources directly instead of a Context.
     */
    fun getSoftNavigationBarSize(res: Resources): Int {
        val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            res.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Converts dp using the display density and truncates toward zero. For example, 10.5 dp at
     * density 2 gives 21, but 1.3 dp at density 1.5 gives 1 because 1.95 is truncated.
     */
    fun dpToPx(dp: Float, context: Context): Int {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    /**
     * Builds the thumbnail download URL from the base URL and the query parameters host, u (own
     * number), ac (contact number), v (EncryptData's verify value for that number) and t
     * (lastChangeAvatar, appended without encoding). Returns "" when either input is null or
     * empty.
     */
    fun getAvatarUrl(lastChangeAvatar: String?, phoneNumber: String?, context: Context): String {
        if (lastChangeAvatar.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) return ""
        val verify: String? = EncryptData.getVerify(phoneNumber)
        val myNumber: String = MochaSDKManager.getInstance().myNumber
        return UrlConfigHelper.getInstance(context).urlDownloadAvatarThumb() +
                "?" +
                "host=" + CoreUtils.encodeUrl(
            MochaSDKManager.getInstance().host
        ) + "&" +
                "u=" + CoreUtils.encodeUrl(myNumber) + "&" +
                "ac=" + CoreUtils.encodeUrl(phoneNumber) + "&" +
                "v=" + CoreUtils.encodeUrl(verify.orEmpty()) + "&" +
                "t=" + lastChangeAvatar
    }

    /**
     * Same query as getAvatarUrl, built against the full-size avatar base URL.
     */
    fun getAvatarFull(lastChangeAvatar: String?, phoneNumber: String?, context: Context): String {
        if (lastChangeAvatar.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) return ""
        val verify: String? = EncryptData.getVerify(phoneNumber)
        val myNumber: String = MochaSDKManager.getInstance().myNumber
        return UrlConfigHelper.getInstance(context).urlDownloadAvatar() +
                "?" +
                "host=" + CoreUtils.encodeUrl(
            MochaSDKManager.getInstance().host
        ) + "&" +
                "u=" + CoreUtils.encodeUrl(myNumber) + "&" +
                "ac=" + CoreUtils.encodeUrl(phoneNumber) + "&" +
                "v=" + CoreUtils.encodeUrl(verify.orEmpty()) + "&" +
                "t=" + lastChangeAvatar
    }

    /**
     * Builds a group avatar URL asking for a square center crop of minHeight on both sides at
     * quality 70, identified by conversationKey and the current avatar value.
     */
    fun getAvatarGroupUrl(
        context: Context,
        mConversation: Conversation,
        minHeight: Int
    ): String {
        val myNumber: String = MochaSDKManager.getInstance().myNumber
        var verify = mConversation.verifyAvatarGroup
        // When the conversation has no verify value, one is computed from the own number plus
        // conversationKey and stored back on mConversation, so later calls on the same object
        // reuse it.
        if (verify.isNullOrEmpty()) {
            // check lai phong truong hop dedao sao k cap nhap duoc verify
            verify = EncryptData.getVerify(myNumber + mConversation.conversationKey)
            mConversation.verifyAvatarGroup = verify
        }
        return UrlConfigHelper.getInstance(context).urlDownloadAvatarGroup() +
                "?" +
                "host=" + CoreUtils.encodeUrl(MochaSDKManager.getInstance().host) + "&" +
                "crop=center" + "&" +
                "h=" + minHeight + "&" +
                "w=" + minHeight + "&" +
                "q=70" + "&" +
                "ac=" + CoreUtils.encodeUrl(myNumber) + "&" +
                "v=" + CoreUtils.encodeUrl(verify.orEmpty()) + "&" +
                "groupid=" + CoreUtils.encodeUrl(mConversation.conversationKey) + "&" +
                "lavatar=" + CoreUtils.encodeUrl(mConversation.avatar.orEmpty())
    }

    /**
     * Formats a size with binary unit steps. Sizes of zero or below return "0", and sizes up to
     * 1023 stay in bytes.
     */
    fun readableFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // floor(log base 1024 of size) picks the unit. For example, 1536 gives about 1.06, so
        // group 1, and 1536/1024 = 1.5 gives "1.5 kB". The pattern shows at most one decimal place
        // and drops a trailing zero, so 2048 gives "2 kB".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / Math.pow(
                1024.0,
                digitGroups.toDouble()
            )
        ) + " " + units[digitGroups]
    }

    /**
     * Only text, shared-video and image messages can be replied to.
     */
    fun isMessageReplyAble(message: Message): Boolean {
        return message.messageType == Message.TEXT || message.messageType == Message.SHARE_VIDEO || message.messageType == Message.IMAGE
    }

    /**
     * Looks for a match of Android's WEB_URL pattern anywhere in input. Null input or any matcher
     * exception gives false.
     */
    fun isContainsUrl(input: String?): Boolean {
        if (input != null) {
            try {
                val matcher: Matcher = Patterns.WEB_URL.matcher(input)
                if (matcher.find()) {
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return false
    }

    /**
     * Returns the first substring matching WEB_URL, or "" for null or empty input, no match or an
     * exception. On a match, the whole input and the result are logged at debug level.
     */
    fun getFirstUrl(input: String?): String {
        if (input.isNullOrEmpty()) {
            return ""
        }
        try {
            val matcher: Matcher = Patterns.WEB_URL.matcher(input)
            if (matcher.find()) {
                val result = input.subSequence(matcher.start(), matcher.end())
                Log.d("getFirstUrl", "getFirstUrl: $input\nresult: $result")
                return result.toString()
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * Returns only the host of the parsed URI. Input without a scheme and authority parses with a
     * null host and gives "".
     */
    fun getDomain(input: String?): String {
        if (input.isNullOrEmpty()) {
            return ""
        }
        return try {
            Uri.parse(input).host ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Call, video-call, recall and fake-call messages cannot be forwarded, and neither can media
     * messages whose directLink is null.
     */
    fun isForwardAble(message: Message): Boolean {
        return (message.messageType != Message.CALL
                && message.messageType != Message.VIDEO_CALL
                && message.messageType != Message.RECALL
                && message.messageType != Message.FAKE_CALL)
                && !(message.isMessageMedia() && message.directLink == null)
    }

    /**
     * Formats time against TimerHelper's current time. The same day gives the in-day template with
     * "HH:mm", and a day of year one higher gives the tomorrow template. Any other day, or a
     * different month or year, gives the in-day template with "HH:mm, dd/MM", or "HH:mm,
     * dd/MM/yyyy" when the year differs.
     */
    fun getTimeOnNotification(context: Context, time: Long): String {
        val resources = context.resources
        val currentSystemTime = TimerHelper.getCurrentTime()
        // SimpleDateFormat uses the default locale and time zone, and new instances are created on
        // each call.
        val sdfHHmm = SimpleDateFormat("HH:mm")
        val sdfddMM = SimpleDateFormat("dd/MM")
        val sdfdd_MM_yyyy = SimpleDateFormat("dd/MM/yyyy")

        val calendarCurrent = Calendar.getInstance()
        calendarCurrent.timeInMillis = currentSystemTime
        val calendarNoti = Calendar.getInstance()
        calendarNoti.timeInMillis = time
        val nowDay = calendarCurrent[Calendar.DAY_OF_YEAR].toInt()
        val timeOffDay = calendarNoti[Calendar.DAY_OF_YEAR]
        val nowMonth = calendarCurrent[Calendar.MONTH]
        val timeOffMonth = calendarNoti[Calendar.MONTH]
        val nowYear = calendarCurrent[Calendar.YEAR]
        val timeOffYear = calendarNoti[Calendar.YEAR]
        val timeUntil: String
        timeUntil = if (timeOffYear == nowYear) {
            if (timeOffMonth == nowMonth) {
                if (timeOffDay == nowDay) {
                    resources.getString(R.string.ms_setting_off_time_until_inday, sdfHHmm.format(time))
                } else {
                    // Days are compared by day of year within the same month, e.g. today day 100
                    // and time day 101 gives the tomorrow template; earlier days give the dated
                    // form.
                    if (timeOffDay - nowDay == 1) {
                        resources.getString(
                            R.string.ms_setting_off_time_until_tomorrow,
                            sdfHHmm.format(time)
                        )
                    } else {
                        resources.getString(
                            R.string.ms_setting_off_time_until_inday,
                            sdfHHmm.format(time) + ", " + sdfddMM.format(time)
                        )
                    }
                }
            } else {
                resources.getString(
                    R.string.ms_setting_off_time_until_inday,
                    sdfHHmm.format(time) + ", " + sdfddMM.format(time)
                )
            }
        } else {
            resources.getString(
                R.string.ms_setting_off_time_until_inday,
                sdfHHmm.format(time) + ", " + sdfdd_MM_yyyy.format(time)
            )
        }
        return timeUntil
    }

    /**
     * Encodes qrCodeData as a QR BitMatrix at the requested size, then copies it row by row into
     * an ARGB_8888 bitmap with black set modules on a white background. Returns null when encoding
     * or bitmap creation throws, and the exception is only printed.
     */
    fun createQRCode(
        qrCodeData: String,
        qrCodeHeight: Int,
        qrCodeWidth: Int,
        charset: Charset = Charsets.UTF_8
    ): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val hintMap: MutableMap<EncodeHintType, Any> =
                EnumMap(EncodeHintType::class.java)
            // Level H is the highest ZXing error-correction level; it keeps the code readable
            // after more damage, at the cost of a denser matrix.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
            qrCodeData.toByteArray(Charsets.UTF_8)
            val qrCodeWriter = MultiFormatWriter()
            // The data is first encoded to bytes in charset and decoded back, so characters
            // charset cannot represent are replaced before ZXing sees the string. No CHARACTER_SET
            // hint is passed.
            val bitMatrix: BitMatrix = qrCodeWriter.encode(
                String(qrCodeData.toByteArray(charset), charset), BarcodeFormat.QR_CODE,
                qrCodeWidth, qrCodeHeight, hintMap
            )
            val bitMatrixWidth: Int = bitMatrix.getWidth()
            val bitMatrixHeight: Int = bitMatrix.getHeight()
            val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
            for (y in 0 until bitMatrixHeight) {
                // pixels is row-major, with index y * width + x, which matches the stride of
                // bitMatrixWidth passed to setPixels.
                val offset = y * bitMatrixWidth
                for (x in 0 until bitMatrixWidth) {
                    pixels[offset + x] =
                        if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            bitmap = Bitmap.createBitmap(
                bitMatrixWidth, bitMatrixHeight,
                Bitmap.Config.ARGB_8888
            )
            bitmap.setPixels(
                pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth,
                bitMatrixHeight
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Asks the media scanner to index file through the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast.
     * Null arguments are ignored and exceptions are printed.
     */
    fun refreshGallery(context: Context?, file: File?) {
        if (context != null && file != null) {
            try {
                val uri = Uri.fromFile(file)
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Day of the year in the default time zone, starting from 1.
     */
    fun getDayInYear(time: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return calendar[Calendar.DAY_OF_YEAR]
    }

    /**
     * Counterpart of getTimeOnNotification for past times. The same day gives "HH:mm", one day of
     * year earlier in the same month gives the yesterday text, other days in the same year give
     * "dd/MM", and other years give "dd/MM/yyyy".
     */
    fun formatCommonTime(context: Context, time: Long): String {
        val currentSystemTime = TimerHelper.getCurrentTime()
        val resources = context.resources
        val sdfHHmm = SimpleDateFormat("HH:mm")
        val sdfddMM = SimpleDateFormat("dd/MM")
        val sdfdd_MM_yyyy = SimpleDateFormat("dd/MM/yyyy")
        val calendarCurrent = Calendar.getInstance()
        calendarCurrent.timeInMillis = currentSystemTime
        val calendarNoti = Calendar.getInstance()
        calendarNoti.timeInMillis = time
        val nowDay = calendarCurrent[Calendar.DAY_OF_YEAR].toInt()
        val timeOffDay = calendarNoti[Calendar.DAY_OF_YEAR]
        val nowMonth = calendarCurrent[Calendar.MONTH]
        val timeOffMonth = calendarNoti[Calendar.MONTH]
        val nowYear = calendarCurrent[Calendar.YEAR]
        val timeOffYear = calendarNoti[Calendar.YEAR]
        val timeUntil: String
        timeUntil = if (timeOffYear == nowYear) {
            if (timeOffMonth == nowMonth) {
                if (timeOffDay == nowDay) {
                    sdfHHmm.format(time)
                } else {
                    // The order of subtraction is the reverse of getTimeOnNotification, so here
                    // the previous day gets the special text.
                    if (nowDay - timeOffDay == 1) {
                        resources.getString(R.string.ms_yesterday_normal)
                    } else {
                        sdfddMM.format(time)
                    }
                }
            } else {
                sdfddMM.format(time)
            }
        } else {
            sdfdd_MM_yyyy.format(time)
        }
        return timeUntil
    }

    /**
     * Runs the runnable at once when already on the main thread, before this method returns; from
     * any other thread it is posted to utilHandler and runs later.
     */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            utilHandler.post(runnable)
        }
    }

    /**
     * Removes pending posts of this exact Runnable instance from utilHandler. A runnable that is
     * already running, or that runOnUiThread ran synchronously, is unaffected.
     */
    @JvmStatic
    fun removeCallback(runnable: Runnable) {
        utilHandler.removeCallbacks(runnable)
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after at least delay ms and
     * can be cancelled with removeCallback until then.
     */
    @JvmStatic
    fun runOnUiThreadDelayed(runnable: Runnable, delay: Long) {
        utilHandler.postDelayed(runnable, delay)
    }

    /**
     * Switches units only when the size is strictly above each threshold, e.g. 1024 prints "1024
     * Bytes" while 1536 prints "1.50 KB". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    fun getFileSize(size: Long): String {
        return if (size > ONE_MB) {
            String.format("%.2f ${"MB"}", size / ONE_MB)
        } else if (size > ONE_KB) {
            String.format("%.2f ${"KB"}", size / ONE_KB)
        } else {
            "$size ${"Bytes"}"
        }
    }

    /**
     * Enabling shows a template filled with the application name and no sender; disabling fills in
     * senderName.
     */
    fun getContentMessageChangeE2e(context: Context, message: Message, senderName: String): String {
        return if (message.isEnableE2E()) {
            context.getString(
                R.string.ms_noti_enable_e2e_config,
                MochaSDKManager.getInstance().applicationName
            )
        } else {
            context.getString(R.string.ms_noti_disable_e2e_config, senderName)
        }
    }

    /**
     * Maps a timer duration in seconds to its title string resource, or returns -1 for any other
     * value. -1 is not a resource id, so callers must check for it before calling getString.
     */
    fun getResTitleTimer(timeInSecond: Int): Int {
        return when(timeInSecond) {
            TIME_RESET -> R.string.ms_destruct_time_off
            TIME_30s -> R.string.ms_destruct_time_30s
            TIME_30m -> R.string.ms_destruct_time_30m
            TIME_1m -> R.string.ms_destruct_time_1m
            TIME_5m -> R.string.ms_destruct_time_5m
            TIME_10m -> R.string.ms_destruct_time_10m
            else -> {
                -1
            }
        }
    }

    private fun defineTimeAgoSeen(timeInMillis: Long) {}

    /**
     * Position of each duration in the option list: off 0, 30s 1, 1m 2, 5m 3, 10m 4, 30m 5.
     * Unknown values give -1.
     */
    fun getIndexFromTimeInSecond(timeInSecond: Int): Int {
        return when(timeInSecond) {
            TIME_RESET -> 0
            TIME_30s -> 1
            TIME_30m -> 5
            TIME_1m -> 2
            TIME_5m -> 3
            TIME_10m -> 4
            else -> {
                -1
            }
        }
    }

    /**
     * Inverse of getIndexFromTimeInSecond. For example, index 3 gives TIME_5m = 300, and indexes
     * outside 0..5 give -1.
     */
    fun getTimeInSecondFromIndex(itemIndex: Int): Int {
        return when(itemIndex) {
            0 -> {
                TIME_RESET
            }

            1 -> {
                TIME_30s
            }
            5 -> {
                TIME_30m
            }
            2 -> {
                TIME_1m
            }

            3 -> {
                TIME_5m
            }
            4 -> {
                TIME_10m
            }
            else -> {
                -1
            }
        }
    }
}
