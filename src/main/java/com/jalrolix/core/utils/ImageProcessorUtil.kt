/*
 * Turns an image file into a downscaled, orientation-corrected copy on disk, and saves bitmaps
 * into the cache directory. Sending and plain compression both decode with a size cap (through
 * getDownScaleBitmap, or through Glide when the media type is not 1). They then pass the bitmap
 * through modifyOrientation, which uses rotate or flip. Finally they compress it to a file: PNG
 * when the path contains ".png", JPEG at quality 80 otherwise. Failures are logged and reported as
 * null or false rather than thrown.
 */
package com.jalrolix.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import com.bumptech.glide.Glide
import com.jalrolix.core.contact.TimeHelper
import com.jalrolix.core.model.FileMedia
import com.jalrolix.log.Logger
import com.jalrolix.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlin.math.roundToInt

import timber.log.Timber

object ImageProcessorUtil {
    /**
     * Please using this function before send image.Because it will compress image with setting.
     * if large = true, compress image to 1920 resolution, otherwise to 1280.
     * */
    fun preProcessSendImage(context: Context,
                            fileMedia: FileMedia,
                            large: Boolean,
                            fileName : String? = null
    ): Array<String>? {
        try {
            var bitmap: Bitmap
            // Type 1 is decoded straight from the file with sampling; every other type goes
            // through Glide and is then scaled so its longer side equals the cap.
            if (fileMedia.type == 1) {
                bitmap = getDownScaleBitmap(fileMedia.path, if (large) 1920 else 1280)
            } else {
                // get() blocks the calling thread until Glide has finished loading.
                bitmap = Glide.with(context).asBitmap().load(fileMedia.path).submit().get()
                // Landscape or square: the width is fixed to the cap and the aspect ratio kept,
                // e.g. 3000x2000 with large gives 1920 x 2000*1920/3000 = 1280.
                if (bitmap.width >= bitmap.height) {
                    if (bitmap.width > if (large) 1920 else 1280) {
                        val resized = Bitmap.createScaledBitmap(bitmap, if (large) 1920 else 1280, bitmap.height * (if (large) 1920 else 1280) / bitmap.width, true)
                        // The source is recycled once the scaled copy exists, since only the copy
                        // is used afterwards.
                        bitmap.recycle()
                        bitmap = resized
                    }
                } else {
                    // Portrait: the height is fixed instead, e.g. 1000x2560 without large gives
                    // 1000*1280/2560 = 500 x 1280.
                    if (bitmap.height > if (large) 1920 else 1280) {
                        val resized = Bitmap.createScaledBitmap(bitmap, bitmap.width * (if (large) 1920 else 1280) / bitmap.height, if (large) 1920 else 1280, true)
                        bitmap.recycle()
                        bitmap = resized
                    }
                }
            }
            // A null file skips writing and falls through to the null return.
            val file = FileUtils.createImageFile(context, fileName)
            if (file != null) {
                // EXIF orientation is read from the source path and applied after scaling, so
                // rotation works on the smaller bitmap.
                bitmap = modifyOrientation(bitmap, fileMedia.path)!!
                FileOutputStream(file).use { out ->
                    bitmap.compress(
                            if (fileMedia.path.contains(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                            80,
                            out)
                }
                bitmap.recycle()
                // Returns the output path followed by the width and height as decimal strings.
                return arrayOf(file.absolutePath, bitmap.width.toString(), bitmap.height.toString())
            }
        } catch (e: Exception) {
            Logger.e(e.message)
        }
        return null
    }

    /**
     * Decodes path capped at maxSize, applies EXIF orientation and writes the result to outPath,
     * replacing any existing file; returns true only when writing completes without an exception.
     */
    fun compressImageFile(outPath: String, path: String, maxSize: Int = 1080): Boolean {
        try {
            var bm: Bitmap? = getDownScaleBitmap(path, maxSize)
            bm = modifyOrientation(bm!!, path)
            if (bm != null) {
                val dest = File(outPath)
                if (dest.exists()) {
                    dest.delete()
                }
                try {
                    // A failure to create the file is only logged; the FileOutputStream below
                    // still tries to open outPath and throws into the outer catch if it cannot.
                    dest.createNewFile()
                } catch (e: IOException) {
                    Timber.e(e)
                }
                FileOutputStream(outPath).use { out ->
                    bm.compress(if (path.contains(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 80, out)
                }
                return true
            }
        } catch (e: Exception) {
            Logger.e(e.message)
        }
        return false
    }

    /**
     * Reads only the dimensions first, then decodes the real pixels with a sample size taken from
     * the longer side; images no larger than maxSize are decoded at full size.
     */
    @Throws(NullPointerException::class, FileNotFoundException::class)
    private fun getDownScaleBitmap(path: String, maxSize: Int = 1080): Bitmap {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            var imageWidth = options.outWidth
            val imageHeight = options.outHeight
            if (imageWidth < imageHeight) imageWidth = imageHeight
            options.inJustDecodeBounds = false
            return if (imageWidth > maxSize) {
                // Integer division, e.g. a 4000x3000 image with maxSize 1280 gives 4000/1280 = 3;
                // the decoded size depends on how the decoder applies that factor, so it may still
                // exceed maxSize.
                options.inSampleSize = (imageWidth / maxSize).toDouble().roundToInt()
                BitmapFactory.decodeFile(path, options)
            } else {
                BitmapFactory.decodeFile(path, options)
            }
        } catch (e: Exception) {
            // Exceptions are rethrown unchanged, so decode failures reach the callers' catch
            // blocks.
            throw e
        }
    }

    /**
     * Applies the EXIF orientation stored in the file to the bitmap,
     * since photos from the camera may be saved with a different orientation.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, filePath: String?): Bitmap? {
        // A null filePath throws here, and ExifInterface throws IOException when the file cannot
        // be read.
        val ei = ExifInterface(filePath!!)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Only the three rotations and two flips are handled; any other orientation value,
        // including transpose and transverse, returns the input bitmap itself.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
            else -> bitmap
        }
    }

    /**
     * Rotates with filtering; 90 or 270 degrees swaps width and height, e.g. 1920x1280 becomes
     * 1280x1920. The input bitmap is not recycled here.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale of -1 on an axis mirrors the image along that axis; the size stays the same.
     */
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap? {
        val matrix = Matrix()
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Writes the bitmap into the external cache directory and returns the file, or null when
     * context or bitmap is null or any error, including running out of memory, occurs. Without a
     * non-empty fileName, a unique name is built from a random UUID and the current time string.
     */
    fun saveBitmapToFile(context: Context?, bitmap: Bitmap?, fileName: String? = null): File? {
        var file: File? = null
        if (context != null && bitmap != null) {
            try {
                val imageFileName = if (fileName.isNullOrEmpty()) {
                    "Img_${UUID.randomUUID()}_${TimeHelper.getNowString()}.jpeg"
                } else {
                    fileName!!
                }
                file = File(context.externalCacheDir, imageFileName)
                file.createNewFile()

                //Convert bitmap to byte array
                val bos = ByteArrayOutputStream()
                // The whole image is compressed into memory first and then written in one go; the
                // format is JPEG at quality 100 even when fileName has another extension.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                val bitmapData = bos.toByteArray()

                //write the bytes in file
                FileOutputStream(file).use { fos ->
                    fos.write(bitmapData)
                    fos.flush()
                }

            } catch (ex: OutOfMemoryError) {
                ex.printStackTrace()
                file = null
            } catch (ex: IOException) {
                ex.printStackTrace()
                file = null
            } catch (ex: Exception) {
                ex.printStackTrace()
                file = null
            }
        }
        // Logs the outcome in both cases, tagged with the class's canonical name.
        Log.d(
                ImageProcessorUtil::class.java.canonicalName,
                if (file == null) "saveBitmapToFile error. File is null!"
                else "saveBitmapToFile success. File path: ${file.absolutePath}")
        return file
    }
}
