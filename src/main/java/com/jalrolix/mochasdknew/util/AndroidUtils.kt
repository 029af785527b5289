/*
 * Provides stateless Android helpers for resource dimensions, dialing, sizing image bubbles
 * against the screen, pixel-to-dp conversion, capturing a view as a bitmap, edge-to-edge window
 * setup, media rescans and a go-to-settings permission dialog. Both image sizing overloads read
 * the screen size from PhoneSizeHolder, so it must hold real values before they are called.
 */
package com.jalrolix.mochasdknew.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity

import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm

import kotlin.math.roundToInt

object AndroidUtils {

    /**
     * The argument is used as a dimension resource id, not as a dp count, and the result is that
     * dimension resolved to an integer pixel size.
     */
    fun convertDpToPx(dp: Int, context: Context): Int {
        return context.resources.getDimensionPixelSize(dp)
    }

    /**
     * Same resource lookup, but the pixel value is returned as an unrounded float.
     */
    fun convertDpToPxNew(dp: Int, context: Context): Float {
        return context.resources.getDimension(dp)
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    fun startActionDial(context: Context, jidNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$jidNumber")
        }

        context.startActivity(intent)
    }


    /**
     * Fits an image with the given width/height ratio into a box of 5/7 of the screen width by
     * 3.2/7 of the screen height. On a 1080x1920 screen the box is about 771x878 and the cutoff
     * ratio is about 0.88. A ratio of 1.5 fills the width, giving [771, 514]. A ratio of 0.5 fills
     * the height, giving [439, 878].
     */
    fun calculateImageMessageSize(orientedRatio: Float): Array<Int> {
        val maxWidth: Float = PhoneSizeHolder.widthPixels * 5f / 7
        val maxHeight: Double = PhoneSizeHolder.heightPixels * 3.2 / 7

        return if (orientedRatio.toDouble() >= maxWidth / maxHeight) {
            arrayOf(maxWidth.roundToInt(), (maxWidth / orientedRatio).roundToInt())
        } else {
            arrayOf(
                (orientedRatio.toDouble() * maxHeight).roundToInt(),
                maxHeight.roundToInt()
            )
        }
    }

    fun calculateImageMessageSize(orientedRatio: Float, width: Int, height: Int): Array<Int> {
        val maxWidth: Float = PhoneSizeHolder.widthPixels * 5f / 7
        val maxHeight: Double = PhoneSizeHolder.heightPixels * 3.2 / 7

        // Images smaller than half the box in both directions keep their own size. On a 1080x1920
        // screen that means width under about 386 and height under about 439. Larger images are
        // scaled as in the other overload.
        return if (width < maxWidth / 2 && height < maxHeight / 2) {
            arrayOf(width, height)
        } else if (orientedRatio >= maxWidth / maxHeight) {
            arrayOf(maxWidth.roundToInt(), (maxWidth / orientedRatio).roundToInt())
        } else {
            arrayOf(
                (orientedRatio * maxHeight).roundToInt(),
                maxHeight.roundToInt()
            )
        }
    }

    fun convertPixelsToDp(px: Float, context: Context): Float {
        val metrics = context.resources.displayMetrics
        // Divides by the density factor densityDpi/160. For example, at 480 dpi the factor is 3,
        // so 300 px becomes 100 dp.
        return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Lấy bitmap từ view, nền trắng
     */
    fun getBitmapFromView(view: View): Bitmap {
        // createBitmap throws when width or height is 0, so the view must already be laid out.
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

        returnedBitmap.eraseColor(Color.TRANSPARENT)

        val canvas = Canvas(returnedBitmap)
        // The white fill covers the transparent erase, so any transparent parts of the view come
        // out white in the bitmap.
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)

        return returnedBitmap
    }

    /**
     * Method này dùng để set up dữ liệu flag đặc biệt cho full màn hình, gồm :
     * 1: Màu navigation bar thành [R.color.ms_color_navi_bar]
     * 2: Đổi màu icon thành tối khi sdk > 28
     * 3. Đổi mode để full màn hình kể cả notch khi sdk >= 28
     * 4. Set fullscreen khi sdk >= 30 hoặc >= 19
     */
    fun setUpFlagFullScreen(window: Window, context: Context) {
        // The controller can be null, in which case the light-navigation-icon step below is
        // skipped.
        val windowInsectController: WindowInsetsControllerCompat? =
            ViewCompat.getWindowInsetsController(window.decorView)

        if (SDK_INT >= 21) {
            window.navigationBarColor = ContextCompat.getColor(context, R.color.ms_color_navi_bar)
        }
        // Applies only on API 29 and above.
        if (SDK_INT > 28) {
            windowInsectController?.isAppearanceLightNavigationBars = true
        }
        // full màn hình kể cả noctch
        if (SDK_INT >= 28) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // From API 30 the decor stops fitting system windows, so content draws behind the bars and
        // must handle insets itself. Older versions get the same layout through the deprecated
        // systemUiVisibility flags.
        if (SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController
        } else if (SDK_INT >= 19) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    /**
     * Method này dùng để báo cho MediaScanner quét lại file tại path
     */
    fun notifyMediaFileChange(path: String, context: Context) {
        // The scan runs asynchronously, and the completion callback only logs the scanned path.
        MediaScannerConnection.scanFile(context,
            arrayOf(path), null
        ) { filePath, _ ->
            Logger.d("Scan complete for: ", filePath)
        }
    }

    /**
     * Method dialog khi 1 tính năng không được cấp quyền nhưng vẫn cho user 1 con đường giải quyết  tiếp
     * mà không chết luôn
     */
    fun showDialogGotoSetting(activity: FragmentActivity?, message: String) {
        // Nothing is shown when the activity is not alive. Otherwise the positive button opens
        // this app's details settings, and the negative button runs an empty callback.
        if (activity.isNotAlive()) return
        DialogConfirm.Builder()
            .setMessage(message)
            .setTitle(activity!!.getString(R.string.ms_allow_permission))
            .setPositiveCallback {
                openApplicationDetailsSetting(activity)
            }
            .setNegativeCallback {

            }.show(activity.supportFragmentManager)
    }
}
