/*
 * Loads images with Glide into views, or as bitmaps, for chat messages, avatars, group and
 * official-account avatars, stickers and conversation backgrounds, all from one singleton object.
 * Most view loaders take a RequestManager whose defaults come from requestOptionDefault, then
 * layer one of the shared lazily built option sets plus a size override on top. Several loaders
 * keep what they fetch: after the first network load they copy the bitmap and write a JPEG on
 * InstanceSDK's coroutine scope, then store the path in the database or use a fixed file name, so
 * later calls take the local branch. The loadBitmap functions block on submit().get() and so need
 * a background thread. showImageMessage(view, url) only works after a caller has set chatFragment.
 */
package com.jalrolix.mochasdknew.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.model.BackgroundConversation
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.Sticker
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

object ImageShowManager {
    /**
     * Base defaults passed to applyDefaultRequestOptions. PREFER_RGB_565 decodes at 2 bytes per
     * pixel instead of 4, so a 1000x1000 image takes about 2 MB rather than 4 MB, at the cost of
     * alpha. RESOURCE keeps only the decoded, transformed result on disk.
     */
    val requestOptionDefault: RequestOptions by lazy {
        RequestOptions()                          // định nghĩa custom sử dụng sau khi gọi with
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .skipMemoryCache(false)
    }

    /**
     * Shared options for message thumbnails: a flat colour while loading and on error, a
     * centre-crop, and Glide's automatic choice of disk caching. Callers copy it into a new
     * RequestOptions before changing anything, so the shared instance is never altered.
     */
    val imageMessageOption: RequestOptions by lazy {
        RequestOptions()
            .placeholder(R.color.ms_backgroundItem)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .error(R.color.ms_backgroundItem)
            .centerCrop()
    }

    /**
     * Decodes the bitmap at exactly width x height, for example the stored 300x400 of a message,
     * instead of the full source size, and centre-crops it into the view. Returns quietly when the
     * view or url is null.
     */
    fun showImageMessage(view: AppCompatImageView?, url: String?, width: Int, height: Int, placeholder: Boolean = false) {
        if (view == null || url == null) return
        val options = RequestOptions()
            .apply(imageMessageOption)
            .override(width, height)
        // The placeholder flag swaps the colour placeholder for the image placeholder drawable.
        // Only the placeholder changes; the error colour stays.
        if (placeholder) {
            options.placeholder(R.drawable.ms_placeholder_image)
        }
        Glide.with(view.context)
            .asBitmap()
            .load(url)
            .apply(options)
            .addListener(object : RequestListener<Bitmap> {
                // Both callbacks return false, so Glide still puts the bitmap or the error colour
                // into the view itself. The listener adds no behaviour.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
            .into(view)
    }

    /**
     * Same as the sized showImageMessage but with no override, so Glide sizes the decode from the
     * view's own layout.
     */
    fun showImageVideoMessage(view: AppCompatImageView?, url: String?, placeholder: Boolean = false) {
        if (view == null || url == null) {
            return
        }
        val options = RequestOptions()
            .apply(imageMessageOption)
        if (placeholder) {
            options.placeholder(R.drawable.ms_placeholder_image)
        }
        Glide.with(view.context)
            .asBitmap()
            .load(url)
            .apply(options)
            .addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
            .into(view)
    }

    /**
     * A message with no filePath yet is fetched from url and saved on disk. Once filePath is set,
     * the else branch loads the same url at the message's stored width and height and does not
     * save it again.
     */
    fun showImageReceive(img: AppCompatImageView, url: String, message: Message) {
        if (message.filePath == null) {
            Glide.with(img)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .load(url)
                .apply(RequestOptions().apply(imageMessageOption))
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                        // Copies the bitmap before the background write, so the file is written
                        // from a bitmap this code owns rather than the one handed to the view. If
                        // the copy fails, the listener just returns false and the view still shows
                        // the image.
                        val copy = resource.copy(resource.config, false) ?: return false
                        InstanceSDK.sdkCoroutineScope.launch(AppExecutors.instance.dispatcher) {
                            // The file is named from the message's packetId. The path is stored
                            // and the message row is updated only when compress reports success.
                            FileUtils.createImageFile(img.context, message.packetId)?.let { file ->
                                if (FileOutputStream(file).use { copy.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
                                    message.filePath = file.absolutePath
                                    MochaSDKDB.getInstance(img.context).messageDao().update(message)
                                }
                            }
                        }
                        return false
                    }
                })
                .into(img)
        } else {
            // Because the first branch writes filePath, this branch is reached on later binds of
            // the same message.
            showImageMessage(img, url, message.widthImage, message.heightImage)
        }

    }


    /**
     * Uses submit() instead of into(view), so the listener does the display itself. It sizes the
     * view from the message ratio, sets the bitmap, then saves a JPEG copy and records its path on
     * the message.
     */
    fun showReceiveMessageImageNonSize(view: AppCompatImageView?, url: String, message: Message) {
        if (view == null) return
        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .asBitmap()
            .apply(RequestOptions().apply(imageMessageOption))
            .load(url)
            .addListener(object : RequestListener<Bitmap> {
                // Returning true here and in onResourceReady marks the result as handled. With no
                // view target, nothing is shown on failure; the view keeps whatever it had.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                    return true
                }

                override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Width and height for the view come from the message's ratio, not from the
                    // decoded bitmap. Index 0 is the width and index 1 is the height.
                    val integers = AndroidUtils.calculateImageMessageSize(message.ratio)
                    // The listener can run off the main thread, so the layout changes and
                    // setImageBitmap are posted to the view's thread.
                    view.post {
                        view.layoutParams.width = integers[0]
                        view.layoutParams.height = integers[1]
                        view.setImageBitmap(resource)
                    }
                    // Unlike showImageReceive, this writes the bitmap it received, not a copy, and
                    // names the file without a packetId.
                    InstanceSDK.sdkCoroutineScope.launch(AppExecutors.instance.dispatcher) {
                        FileUtils.createImageFile(view.context)?.let { file ->
                            if (FileOutputStream(file).use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
                                message.filePath = file.absolutePath
                                MochaSDKDB.getInstance(view.context).messageDao().update(message)
                            }
                        }
                    }
                    return true
                }
            }).submit()
    }


    /**
     * Set by callers so showImageMessage(view, url) can tie its request to that fragment's
     * lifecycle. While it is null, that overload does nothing.
     */
    var chatFragment: Fragment? = null
    /**
     * Loads a drawable, not a bitmap, sized to the view's current width and height. It uses the
     * fragment instead of the view to choose the RequestManager.
     */
    fun showImageMessage(view: AppCompatImageView?, url: String?) {
        if (view == null || url == null) return
        chatFragment?.let {
            Glide.with(it)
                .applyDefaultRequestOptions(requestOptionDefault)
                .load(url)
                .apply(RequestOptions().apply(imageMessageOption).override(view.width, view.height))
                .into(view)
        }
    }

    /**
     * Options shared by avatar loaders: the user placeholder drawable while loading and on error,
     * with automatic disk caching.
     */
    val avatarOption: RequestOptions by lazy {
        RequestOptions()                          // định nghĩa custom sử dụng sau khi gọi with
            .placeholder(R.drawable.ms_ic_place_holder_user)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .error(R.drawable.ms_ic_place_holder_user)
    }


    /**
     * A null or blank path shows the placeholder drawable itself through Glide. Any other path or
     * URL is loaded into the view at its current size. The sign argument is not read.
     */
    fun showAvatar(view: ImageView?, path: String?, sign: String) {
        if (view == null) return
        // Loading the drawable resource through Glide, rather than calling setImageResource,
        // replaces any earlier request on this view, so a late result cannot overwrite the
        // placeholder.
        if (path.isNullOrBlank()) {
            Glide.with(view)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .apply(RequestOptions().apply(avatarOption).override(view.width, view.height))
                .load(R.drawable.ms_ic_place_holder_user)
                .into(view)
            return
        }
        // Fields not set in avatarOption keep the manager defaults, so RGB_565 and RESOURCE disk
        // caching still apply here.
        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .load(path)
            .apply(RequestOptions().apply(avatarOption).override(view.width, view.height))
            .into(view)
    }

    /**
     * Picks a source in order. If there is no avatar version, it goes to AvatarLoaderManager, or
     * to the placeholder when number is null. Otherwise it uses a saved local file if avatarLocal
     * is set, and failing that the network URL built from the version and jidNumber.
     */
    fun showAvatar(view: ImageView?, number: PhoneNumber?, isSave: Boolean = true) {
        if (view == null) return
        // An empty lastChangeAvatar means the contact has no uploaded avatar. The cases handled
        // below all have a non-empty version.
        if (number?.lastChangeAvatar.isNullOrEmpty()) {
            number?.let {
                AvatarLoaderManager.instance.showAvatarUser(view, it)
            } ?: showAvatar(view, "", "")
            return
        } else number?.avatarLocal?.let {
            // The saved file path is passed as the path argument and the version as sign. Because
            // of the early return, the network branch below runs only while avatarLocal is null.
            showAvatar(view, it, number.lastChangeAvatar!!)
            return
        }

        val avatar = number?.lastChangeAvatar
        val owner = number?.jidNumber
        // jidNumber is forced non-null here. A non-empty version always reaches this line with a
        // non-null number, since the null case returned above.
        val url = Utils.getAvatarUrl(avatar, owner!!, view.context)

        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .asBitmap()
            .apply(RequestOptions().apply(avatarOption).override(view.width, view.height))
            .load(url)
            .addListener(object : RequestListener<Bitmap?> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // isSave defaults to true. With it false, the avatar is shown but neither
                    // saved nor recorded.
                    if (isSave) {
                        val copy = resource?.copy(resource.config, false) ?: return false
                        InstanceSDK.sdkCoroutineScope.launch(AppExecutors.instance.dispatcher) {
                            // The file name combines jidNumber and the avatar version, for example
                            // "123_456". A later avatar change therefore gets a new file instead
                            // of reusing the old one.
                            FileUtils.createAvatarImageFile(view.context, "${number!!.jidNumber!!}_${number.lastChangeAvatar}")?.let { file ->
                                if (FileOutputStream(file).use { copy.compress(Bitmap.CompressFormat.JPEG, 80, it) }) {
                                    // Recording avatarLocal in the phone number row sends the next
                                    // showAvatar call for this contact to the local-file branch.
                                    number.avatarLocal = file.absolutePath
                                    MochaSDKDB.getInstance(view.context).phoneNumberDao().update(number)
                                }
                            }
                        }
                    }
                    return false
                }
            })
            .into(view)
    }

    /**
     * Options for files on the device: no disk strategy is set here, so the manager's RESOURCE
     * default stays, and a failed load shows the error image.
     */
    private val imageLocalOption: RequestOptions by lazy {
        RequestOptions()
            .placeholder(R.color.ms_backgroundItem)
            .skipMemoryCache(false)
            .error(R.drawable.ms_img_error_loaded_image)
    }

    /**
     * Loads a local path as a drawable at the view's size with a cross-fade. showImageLocalFull
     * does the same but takes a non-null path.
     */
    fun showImageLocal(view: ImageView?, path: String?) {
        if (view == null) return
        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .load(path)
            .apply(RequestOptions().apply(imageLocalOption).override(view.width, view.height))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view)
    }

    /**
     * Tying the request to the RecyclerView scopes it to the list's lifecycle. A failure also
     * flags the FileMedia, so callers can tell which selected items could not be read.
     */
    fun showImageSelectMessage(view: RecyclerView?, imageView: AppCompatImageView?, fileMedia: FileMedia) {
        if (view == null || imageView == null) return
        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .load(fileMedia.path)
            .apply(RequestOptions().apply(imageLocalOption).override(imageView.width, imageView.height))
            .addListener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The flag is set on the caller's FileMedia object itself. It is never reset
                    // here on a later successful load.
                    fileMedia.isLoadFailure = true
                    // Clears the request and sets the error image on the view's thread. This
                    // matches the error drawable in imageLocalOption, which Glide also applies
                    // because the callback returns false.
                    view.post{
                        clear(view, imageView)
                        imageView.setImageResource(R.drawable.ms_img_error_loaded_image)
                    }
                    return false
                }

                override fun onResourceReady(
                    drawable: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(imageView)
    }


    /**
     * Identical to showImageLocal except that path is non-null.
     */
    fun showImageLocalFull(view: ImageView?, path: String) {
        if (view == null) return
        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .load(path)
            .apply(RequestOptions().apply(imageLocalOption).override(view.width, view.height))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view)
    }


    // Load bitmap bằng phương thức truyền dữ liệu
    fun loadBitmapByPhoneNumber(context: Context?, number: PhoneNumber?, width: Int, height: Int): Bitmap? {
        // Blocking loader: it waits on submit().get(), so it needs a background thread. It returns
        // null for a null context, for a missing or blank source, or for any exception thrown
        // while loading.
        if (context == null) {
            return null
        }
        // Prefers the saved avatar file. Otherwise it builds the network URL from the version and
        // jidNumber. A null number gives "" and so a null result below.
        val url = if (number != null) {
            if (number.avatarLocal != null)
                number.avatarLocal
            else {
                val avatar = number.lastChangeAvatar
                val owner = number.jidNumber
                Utils.getAvatarUrl(avatar, owner!!, context)
            }

        } else ""
        // Reaching past this check means number was non-null, so the number!! below does not
        // throw. If lastChangeAvatar is null, its !! throws inside the try and the method returns
        // null.
        if (url.isNullOrBlank()) {
            return null
        }
        return try {
            // The signature keys Glide's cache on the avatar version, so a new version is fetched
            // instead of reusing a cached bitmap. skipMemoryCache(true) makes each call decode a
            // fresh bitmap at width x height.
            Glide.with(context)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .apply(RequestOptions().apply(avatarOption).signature(ObjectKey(number!!.lastChangeAvatar!!)).override(width, height).skipMemoryCache(true))
                .load(url)
                .submit()
                .get()
        } catch (ex: Exception) {
            null
        }

    }


    /**
     * Cancels any request bound to view and releases what it holds. manager only selects the
     * RequestManager, such as the RecyclerView in showImageSelectMessage.
     */
    fun clear(manager: View, view: View) {
        Glide.with(manager).clear(view)
    }


    /**
     * A group with no avatar shows the create-group icon directly. Otherwise it loads a saved file
     * named from conversationKey and avatar if one exists, or the sized network URL, which is then
     * saved so the next call finds the file.
     */
    fun showAvatarGroup(view: ImageView?, conversation: Conversation) {
        if (view == null) return
        if (conversation.avatar.isNullOrEmpty()) {
            view.setImageResource(R.drawable.ms_ic_create_group_menu)
        } else {
            var url: String
            // The expected file is <pathFolderApp>/avatars/groups/<conversationKey>_<avatar>.jpg.
            // Because the avatar value is part of the name, a changed avatar misses the old file.
            val avatarLocal = "${MochaSDKManager.instance.pathFolderApp}/avatars/groups${File.separator}${conversation.conversationKey}_${conversation.avatar}.jpg"
            var loadOnline = false
            if (File(avatarLocal).exists()) {
                url = avatarLocal
            } else {
                // ms_size_avatar in pixels is passed to getAvatarGroupUrl, so the server is asked
                // for an image near the displayed size.
                val screenSize = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar, view.context)
                url = Utils.getAvatarGroupUrl(MochaSDKManager.instance.context!!, conversation, screenSize)
                loadOnline = true
            }
            val options = RequestOptions().apply(avatarOption)
            if (!loadOnline) { // load offline sẽ không biết kích thước -> phải set
                options.override(view.width, view.height)
            }
            // The request is built as a bitmap request so onResourceReady receives a Bitmap it can
            // compress.
            Glide.with(view)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .load(url)
                .apply(options)
                .load(url)
                .addListener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                        // Only network results are written back. A local-file load returns false
                        // without writing, so the file is not rewritten each time it is shown.
                        if (loadOnline) {
                            val copy = resource?.copy(resource.config, false) ?: return false
                            InstanceSDK.sdkCoroutineScope.launch(Dispatchers.IO) {
                                // Saved under /avatars/groups with the same conversationKey_avatar
                                // name that the local check above looks for. Success is only
                                // logged; no database row changes.
                                FileUtils.createAvatarImageFile(MochaSDKManager.instance.context!!, "${conversation.conversationKey}_${conversation.avatar}", "/avatars/groups")?.let { file ->
                                    if (FileOutputStream(file).use { copy.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
                                        Timber.d("save avatar group success")
                                    }
                                }
                            }
                        }
                        return false
                    }
                }).into(view)
        }
    }


    // Load bitmap bằng phương thức truyền dữ liệu
    fun loadBitmapAvatarGroup(context: Context, conversation: Conversation, size: Int): Bitmap {
        // Blocking like the other loadBitmap functions, but with no try, so Glide exceptions reach
        // the caller. A group with no avatar returns the decoded ms_ic_group resource without a
        // network call.
        return if (conversation.avatar.isNullOrEmpty()) {
            BitmapFactory.decodeResource(context.resources, R.drawable.ms_ic_group)
        } else {
            var url: String

            // This looks in <pathFolderApp>/avatars/ directly, not in the groups subfolder that
            // showAvatarGroup writes to.
            val avatarLocal = "${MochaSDKManager.instance.pathFolderApp}/avatars${File
                    .separator}${conversation.conversationKey}_${conversation.avatar}.jpg"
            if (File(avatarLocal).exists()) {
                url = avatarLocal
            } else {
                val screenSize = AndroidUtils.convertDpToPx(R.dimen.ms_size_avatar, context)
                url = Utils.getAvatarGroupUrl(MochaSDKManager.instance.context!!, conversation, screenSize)

            }
            val options = RequestOptions().apply(avatarOption)
            options.override(size, size)
            // Always size x size. Unlike showAvatarGroup, nothing is saved after a network load.
            return Glide.with(context)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .load(url)
                .apply(options)
                .load(url)
                .submit()
                .get()
        }
    }

    /**
     * The id "support" always shows the application icon, centre-cropped. Any other id loads a
     * saved file under avatars/official if it exists, or else the given URL, saving a copy after
     * the first network load.
     */
    fun showImageOfficial(view: ImageView?, url_img_offical: String?, officialId: String) {
        if (view == null) return

        // Comparing with a fixed id means a "support" account never uses url_img_offical.
        if (officialId == "support") {
            val options = RequestOptions().apply(avatarOption)
            options.override(view.width, view.height)
            Glide.with(view)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .load(MochaSDKManager.instance.getIconApplication())
                .centerCrop()
                .apply(options)
                .into(view)
        } else {
            var loadOnline = false
            var url = url_img_offical
            // The file is keyed by officialId alone, for example avatars/official/42.jpg. A
            // changed image URL for the same id keeps showing the saved file.
            val avatarLocal = "${MochaSDKManager.instance.pathFolderApp}/avatars/official${File.separator}${officialId}.jpg"
            if (File(avatarLocal).exists()) {
                url = avatarLocal
            } else {
                loadOnline = true
            }
            // Both branches size the decode to the view's current width and height.
            val options = RequestOptions().apply(avatarOption)
            options.override(view.width, view.height)

            Glide.with(view)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .load(url)
                .apply(options)
                .addListener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {

                        // loadOnline is set only when the local file was missing, so each official
                        // avatar is downloaded and written at most until its file exists.
                        if (loadOnline) {
                            val copy = resource?.copy(resource.config, false) ?: return false
                            InstanceSDK.sdkCoroutineScope.launch(Dispatchers.IO) {
                                // Writes into /avatars/official named by officialId, which is the
                                // path the local check builds. Success is only logged.
                                FileUtils.createAvatarImageFile(MochaSDKManager.instance.context!!, officialId, "/avatars/official")?.let { file ->
                                    if (FileOutputStream(file).use { copy.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
                                        Timber.d("save avatar official success")
                                    }
                                }
                            }
                        }
                        return false
                    }
                }).into(view)
        }


    }

    // Load bitmap bằng phương thức truyền dữ liệu
    fun loadBitmapOfficial(context: Context, url_img_offical: String?, officialId: String): Bitmap? {
        // url is Any? so it can hold either the URL string or whatever getIconApplication returns
        // for the "support" id. A saved file under avatars/official wins over the URL for other
        // ids.
        var url: Any? = url_img_offical
        if (officialId == "support") {
            url = MochaSDKManager.instance.getIconApplication()
        } else {
            val avatarLocal = "${MochaSDKManager.instance.pathFolderApp}/avatars/official${File.separator}${officialId}.jpg"
            if (File(avatarLocal).exists()) {
                url = avatarLocal
            }
        }
        // A null source becomes "", which fails to load. Like any other failure, the exception is
        // logged and the method returns null.
        return try {
            Glide.with(context)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .apply(RequestOptions().apply(avatarOption).skipMemoryCache(true))
                .load(url ?: "")
                .submit()
                .get()

        } catch (ex: Exception) {
            Timber.e(ex)
            return null
        }
    }

    // Load bitmap bằng phương thức truyền dữ liệu
    fun loadBitmapOnline(context: Context, url: String, w: Int, h: Int): Bitmap? {
        // Blocking network fetch at w x h with the memory cache skipped, so each call returns a
        // newly decoded bitmap. Failures are logged and give null.
        return try {
            Glide.with(context)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .apply(
                    RequestOptions().skipMemoryCache(true)
                        .skipMemoryCache(true)
                        .override(w, h)
                )
                .load(url)
                .submit()
                .get()
        } catch (ex: Exception) {
            Timber.e(ex)
            null
        }
    }

    /**
     * Parses s as a URI, with null becoming an empty URI, and centre-crops into the view. Because
     * exceptions are swallowed, a bad value leaves the view as it was with no log.
     */
    fun loadAvatarOfficial(view: AppCompatImageView?, s: String?) {
        if (view == null)
            return
        try {
            // autoClone makes any later change to the inner options act on a copy. The RESOURCE
            // strategy stores only the decoded result on disk.
            Glide.with(view)
                .asBitmap()
                .load(Uri.parse(s ?: ""))
                .apply(
                    RequestOptions()
                        .apply(
                            RequestOptions()
                                .placeholder(R.color.ms_backgroundItem)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .centerCrop()
                                .autoClone()
                        )
                ).into(view)
        } catch (ex: Exception) {
        }
    }

    /**
     * Same shape as loadAvatarOfficial, but sets no disk cache strategy. It passes s through
     * Uri.parse, so the caller supplies a full URI string, such as one for an asset.
     */
    fun loadImageFromAsset(view: AppCompatImageView?, s: String?) {
        if (view == null)
            return
        try {
            Glide.with(view)
                .asBitmap()
                .load(Uri.parse(s ?: ""))
                .apply(
                    RequestOptions()
                        .apply(
                            RequestOptions()
                                .placeholder(R.color.ms_backgroundItem)
                                .skipMemoryCache(false)
                                .centerCrop()
                                .autoClone()
                        )
                ).into(view)
        } catch (ex: Exception) {
        }
    }

    /**
     * No background means a plain white colour. Otherwise source chooses how path is read, and
     * every load is centre-cropped into the view.
     */
    fun setBackgroundConversation(view: AppCompatImageView?, backgroundConversation: BackgroundConversation?) {
        if (view == null)
            return
        if (backgroundConversation == null) {
            try {
                view.setBackgroundColor(ContextCompat.getColor(view.context, android.R.color.white))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else
            try {
                // source 0 treats path as any URI string. source 1 treats it as a file path
                // wrapped with Uri.fromFile. Any other value passes path straight to Glide with
                // automatic disk caching.
                if (0 == backgroundConversation.source)
                    Glide.with(view)
                        .asBitmap()
                        .load(Uri.parse(backgroundConversation.path ?: ""))
                        .apply(
                            RequestOptions()
                                .apply(RequestOptions().centerCrop().autoClone())
                                .skipMemoryCache(false)
                        ).into(view)
                else if (1 == backgroundConversation.source)
                    Glide.with(view)
                        .asBitmap()
                        .load(
                            Uri.fromFile(
                                File(
                                    backgroundConversation.path ?: ""
                                )
                            )
                        )
                        .apply(
                            RequestOptions()
                                .apply(RequestOptions().centerCrop().autoClone())
                                .skipMemoryCache(false)
                        ).into(view)
                else
                    Glide.with(view)
                        .asBitmap()
                        .load(backgroundConversation.path)
                        .apply(
                            RequestOptions()
                                .apply(RequestOptions().centerCrop().autoClone())
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        )
                        .into(view)
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
    }

    /**
     * Group avatar from a URI string, with the default group drawable shown while loading and on
     * error. Exceptions are swallowed.
     */
    fun loadAvatarGroup(view: AppCompatImageView?, s: String?) {
        if (view == null)
            return
        try {
            Glide.with(view)
                .asBitmap()
                .load(Uri.parse(s ?: ""))
                .apply(
                    RequestOptions()
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.ms_df_avatar_group)
                                .error(R.drawable.ms_df_avatar_group)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .centerCrop()
                                .autoClone()
                        )
                ).into(view)
        } catch (ex: Exception) {
        }
    }

    /**
     * Same as loadAvatarGroup but with the default member drawable as placeholder and error image.
     */
    fun loadAvatarMember(view: AppCompatImageView?, s: String?) {
        if (view == null)
            return
        try {
            Glide.with(view)
                .asBitmap()
                .load(Uri.parse(s ?: ""))
                .apply(
                    RequestOptions()
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.ms_df_avatar_member)
                                .error(R.drawable.ms_df_avatar_member)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .centerCrop()
                                .autoClone()
                        )
                ).into(view)
        } catch (ex: Exception) {
        }
    }

    /**
     * Loads a bitmap at w x h into the view and reports the outcome through interfaceCallback.
     * Passing null skips the report.
     */
    fun loadImageOnline(view: ImageView?, url: String, w: Int, h: Int, interfaceCallback: ((Int) -> (Unit))? = null) {
        if (view == null) return
        Glide.with(view)
            .applyDefaultRequestOptions(requestOptionDefault)
            .asBitmap()
            .load(url)
            .override(w, h)
            .addListener(object : RequestListener<Bitmap?> {
                // Returns false after reporting, so Glide still applies its normal error handling
                // to the view.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                    // 0: load failed
                    interfaceCallback?.invoke(0)
                    return false
                }

                // Returning false lets Glide put the bitmap into the view after the callback runs.
                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // 1: loaded
                    interfaceCallback?.invoke(1)
                    return false
                }
            })
            .into(view)
    }

    /**
     * Both branches read <sticker folder for collectionId>/<imagePath>. type 0 is a still image.
     * Any other type is played as a GIF once. The size argument is not read.
     */
    fun showStickerLocal(view: AppCompatImageView?, sticker: Sticker?, size: Int) {
        if (view == null) return
        if (sticker == null) return
        // The still branch sets no size override, so Glide sizes the decode from the view.
        if (sticker.type == 0) {
            Glide.with(view)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asBitmap()
                .load("${FileUtils.getStickerFolder(view.context, sticker.collectionId)}/${sticker.imagePath}")
                .into(view)
        } else {
            // skipMemoryCache(true) decodes the GIF again on every call instead of taking it from
            // the memory cache. ARGB_8888 overrides the RGB_565 default so GIF frames keep full
            // colour.
            Glide.with(view)
                .applyDefaultRequestOptions(requestOptionDefault)
                .asGif()
                .skipMemoryCache(true)
                .load("${FileUtils.getStickerFolder(view.context, sticker.collectionId)}/${sticker.imagePath}")
                .format(DecodeFormat.PREFER_ARGB_8888)
                .into(object : CustomTarget<GifDrawable>() {
                    // A custom target is used so the loop count can be set to 1 and playback
                    // started before the drawable goes into the view.
                    override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                        resource.setLoopCount(1)
                        view.setImageDrawable(resource)
                        resource.start()
                    }

                    // A GIF decode failure falls back to showImageLocal on the same path, which
                    // loads it as an ordinary drawable or shows the error image.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        showImageLocal(view, "${FileUtils.getStickerFolder(
                            view.context,
                            sticker.collectionId
                        )}/${sticker.imagePath}")
                    }

                    // Left empty, so the GifDrawable stays in the view after the request is
                    // cleared.
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }
    }


}
