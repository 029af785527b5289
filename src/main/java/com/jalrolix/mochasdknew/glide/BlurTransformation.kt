/*
 * Glide transformation that shrinks the source to half size, darkens it with a translucent black
 * overlay, and then blurs it in place with RenderScript's Gaussian blur intrinsic. Equality, hash
 * and disk cache key all come from one fixed ID string, so Glide's caches treat every instance as
 * the same transformation. blurBitmap is synchronized, and if RenderScript throws it returns the
 * darkened bitmap without the blur.
 */
package com.jalrolix.mochasdknew.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.charset.Charset
import java.security.MessageDigest

class BlurTransformation(private val context: Context): BitmapTransformation() {

    private val ID = "com.bumptech.glide.transformations.BlurTransformation"
    private val ID_BYTES = ID.toByteArray(Charset.forName("UTF-8"))

    private val rs by lazy { RenderScript.create(context) }
    private val DEFAULT_DOWN_SAMPLING = 0.5f

    override fun hashCode(): Int {
        return ID.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is BlurTransformation
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }


    public override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        // Truncation rounds down, so a 1001x600 source gives a 500x300 target.
        val downsampledWidth = (toTransform.width * DEFAULT_DOWN_SAMPLING).toInt()
        val downsampledHeight = (toTransform.height * DEFAULT_DOWN_SAMPLING).toInt()
        val bitmap = pool.get(downsampledWidth, downsampledHeight, Bitmap.Config.ARGB_8888)
        // An alpha of 90 out of 255 darkens the image by about 35 percent.
        val blurColor = Color.argb(90, 0,0,0)
        val blurredBitmap = blurBitmap(context, toTransform, bitmap, blurColor)
        return BitmapResource.obtain(blurredBitmap, pool)?.get()
    }

    @Synchronized
    fun blurBitmap(context: Context, sentBitmap: Bitmap?, bitmap: Bitmap, overlayColor: Int): Bitmap {
        if (sentBitmap == null)  return bitmap

        var canvas = Canvas(bitmap)
        // Scaling by the same 0.5 factor makes the full-size source exactly fill the half-size
        // target.
        canvas.scale(DEFAULT_DOWN_SAMPLING, DEFAULT_DOWN_SAMPLING)
        var paint = Paint()
        // Bitmap filtering smooths the image as it is shrunk, so it is not just sampled pixel by
        // pixel.
        paint.flags = Paint.FILTER_BITMAP_FLAG
        canvas.drawBitmap(sentBitmap, 0f, 0f, paint)
        canvas.drawColor(overlayColor)


        return try {
            blur(context, bitmap)
        } catch (e: RSRuntimeException) {
            e.printStackTrace()
            bitmap
        }
    }

    @Throws(RSRuntimeException::class)
    private fun blur(context: Context, bitmap: Bitmap): Bitmap {
        var rs: RenderScript? = null
        var input: Allocation? = null
        var output: Allocation? = null
        var script: ScriptIntrinsicBlur? = null
        // 25 is the largest radius that ScriptIntrinsicBlur accepts.
        val BLUR_RADIUS = 25f

        try {
            rs = RenderScript.create(context)
            rs.messageHandler = RenderScript.RSMessageHandler()
            input = Allocation.createFromBitmap(
                rs,
                bitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT
            )
            // Output has the same type as input, so copyTo can write the result back into the same
            // bitmap.
            output = Allocation.createTyped(rs, input.type)
            // U8_4 matches the four bytes per pixel of ARGB_8888.
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setInput(input)
            script.setRadius(BLUR_RADIUS)
            script.forEach(output)
            output.copyTo(bitmap)
        } finally {
            rs?.destroy()
            input?.destroy()
            output?.destroy()
            script?.destroy()
        }
        return bitmap
    }

}
