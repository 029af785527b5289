package com.jalrolix.mochasdknew.util

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.text.Spanned
import android.util.LruCache
import com.jalrolix.mochasdknew.common.EmojiLoaderManger

/**
 * Caches the spanned text (emoji images and member tags) built for message contents, keyed by the
 * content, so list rows need not parse the same text again; and gives the image getter that draws
 * emoji tags found in message HTML.
 */
class TagEmoticonManager private constructor(private val context: Context) {
    val mEmoticonCache: LruCache<String, Spanned> = LruCache(CACHE_SIZE)

    private val emojiSize: Int by lazy { (context.resources.displayMetrics.density * 20).toInt() }

    val imageGetter: Html.ImageGetter = Html.ImageGetter { source ->
        EmojiLoaderManger.getInstance(context).getDrawable(source ?: "", emojiSize)
    }

    fun getSpannedFromEmoticonCache(key: String?): Spanned? {
        if (key == null) return null
        return mEmoticonCache.get(key)
    }

    fun addSpannedToEmoticonCache(key: String?, spanned: Spanned?) {
        if (key == null || spanned == null) return
        mEmoticonCache.put(key, spanned)
    }

    companion object {
        private const val CACHE_SIZE = 200

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: TagEmoticonManager? = null

        fun getInstance(context: Context): TagEmoticonManager {
            return instance ?: synchronized(this) {
                instance ?: TagEmoticonManager(context.applicationContext ?: context).also { instance = it }
            }
        }
    }
}
