package com.jalrolix.mochasdknew.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.LruCache
import android.widget.ImageView
import com.jalrolix.mochasdknew.model.EmojiModel

/**
 * The emoji set of the chat. In message text an emoji is written as a tag, "[key]" (or one of the
 * short forms such as ":)" and "<3"); on screen the tag is covered by an image span whose source
 * is the tag, so the raw text can be read back (EmotionUtil.getRawTextFromSpan). The images are
 * the Unicode emoji drawn into bitmaps. Reactions 0..5 are like, heart, smile, surprise, sad and
 * angry.
 */
class EmojiLoaderManger private constructor(context: Context) {
    private val resources = context.applicationContext.resources
    private val bitmapCache = LruCache<String, Bitmap>(64)
    private val bitmapSize = (resources.displayMetrics.density * 48).toInt().coerceAtLeast(32)

    private val reactionKeys = arrayOf("like", "heart", "smile", "surprise", "sad", "angry")

    /** The emoji panel: one EmojiModel per emoji, content is the tag typed into the input. */
    val listEmoji: ArrayList<EmojiModel> by lazy {
        ArrayList(emojiByKey.keys.map { EmojiModel(it, tagOf(it)) })
    }

    private fun tagOf(key: String) = "[$key]"

    /** The key of a tag ("[smile]") or a short form (":)"), or null. */
    fun keyOfTag(text: String?): String? = keyOf(text)

    /** The text itself when it is a known emoji tag or short form, otherwise null. */
    fun getExistEmoTagFromText(text: String?): String? {
        return if (keyOfTag(text) != null) text else null
    }

    /**
     * The tag with an image span of its emoji at the given text size (px); the span's source is
     * the tag.
     */
    fun getSpannedFromTag(context: Context, tag: String?, textSize: Float): Spanned {
        val text = tag ?: ""
        val key = keyOfTag(text) ?: return SpannableString(text)
        val spannable = SpannableString(text)
        spannable.setSpan(
            ImageSpan(getDrawable(key, (textSize * 1.25f).toInt()), text),
            0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /** The emoji image of a key or tag as a drawable of the given size (px). */
    fun getDrawable(keyOrTag: String, size: Int): Drawable {
        val key = keyOfTag(keyOrTag) ?: keyOrTag
        val drawable = BitmapDrawable(resources, getBitmap(key))
        val bounds = size.coerceAtLeast(1)
        drawable.setBounds(0, 0, bounds, bounds)
        return drawable
    }

    fun loadBitmapEmojiByKey(key: String, callback: (Bitmap) -> Unit) {
        callback(getBitmap(key))
    }

    /** The image of reaction id 0..5; other ids are ignored. */
    fun getBitmapReaction(reaction: Int, callback: (Bitmap) -> Unit) {
        val key = reactionKeys.getOrNull(reaction) ?: return
        callback(getBitmap(key))
    }

    fun showReaction(imageView: ImageView?, reaction: Int) {
        getBitmapReaction(reaction) { imageView?.setImageBitmap(it) }
    }

    private fun getBitmap(key: String): Bitmap {
        bitmapCache.get(key)?.let { return it }
        val emoji = emojiByKey[key] ?: key
        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmapSize * 0.8f
            textAlign = Paint.Align.CENTER
        }
        val y = bitmapSize / 2f - (paint.descent() + paint.ascent()) / 2f
        Canvas(bitmap).drawText(emoji, bitmapSize / 2f, y, paint)
        bitmapCache.put(key, bitmap)
        return bitmap
    }

    companion object {
        /** key -> the Unicode emoji drawn for it, in the order of the emoji panel. */
        private val emojiByKey: LinkedHashMap<String, String> = linkedMapOf(
            "smile" to "\uD83D\uDE0A", "grin" to "\uD83D\uDE01", "laugh" to "\uD83D\uDE02",
            "wink" to "\uD83D\uDE09", "love" to "\uD83D\uDE0D", "kiss" to "\uD83D\uDE18",
            "tongue" to "\uD83D\uDE1B", "cool" to "\uD83D\uDE0E", "think" to "\uD83E\uDD14",
            "neutral" to "\uD83D\uDE10", "sleepy" to "\uD83D\uDE34", "surprise" to "\uD83D\uDE2E",
            "sad" to "\uD83D\uDE22", "cry" to "\uD83D\uDE2D", "angry" to "\uD83D\uDE21",
            "scared" to "\uD83D\uDE31", "sick" to "\uD83E\uDD12", "heart" to "\u2764\uFE0F",
            "broken" to "\uD83D\uDC94", "like" to "\uD83D\uDC4D", "dislike" to "\uD83D\uDC4E",
            "ok" to "\uD83D\uDC4C", "clap" to "\uD83D\uDC4F", "pray" to "\uD83D\uDE4F",
            "muscle" to "\uD83D\uDCAA", "fire" to "\uD83D\uDD25", "star" to "\u2B50",
            "party" to "\uD83C\uDF89", "gift" to "\uD83C\uDF81", "rose" to "\uD83C\uDF39",
            "coffee" to "\u2615", "beer" to "\uD83C\uDF7A"
        )

        /** Short text forms and the key each one stands for. */
        private val aliases: Map<String, String> = mapOf(
            ":)" to "smile", ":-)" to "smile", ":D" to "grin", ":-D" to "grin", ";)" to "wink",
            ";-)" to "wink", ":P" to "tongue", ":p" to "tongue", ":(" to "sad", ":-(" to "sad",
            ":o" to "surprise", ":O" to "surprise", "<3" to "heart", ":*" to "kiss"
        )

        /** The key of a tag ("[smile]") or a short form (":)"), or null. */
        fun keyOf(text: String?): String? {
            if (text.isNullOrEmpty()) return null
            aliases[text]?.let { return it }
            if (text.length > 2 && text.startsWith("[") && text.endsWith("]")) {
                val key = text.substring(1, text.length - 1)
                if (emojiByKey.containsKey(key)) return key
            }
            return null
        }

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: EmojiLoaderManger? = null

        fun getInstance(context: Context): EmojiLoaderManger {
            return instance ?: synchronized(this) {
                instance ?: EmojiLoaderManger(context.applicationContext ?: context).also { instance = it }
            }
        }
    }
}
