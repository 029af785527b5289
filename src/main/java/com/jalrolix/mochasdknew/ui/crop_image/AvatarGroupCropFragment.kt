/*
 * Shows a full-screen square cropper for the image at the "path" argument and saves the crop as a
 * JPEG for a group avatar. onCreateView builds the whole view tree in code. A post callback then
 * runs after layout, when the bottom menu's height and the root's size are known, to place the
 * crop area and load the image. Every button routes to onClick, which tells them apart by
 * comparing view ids with the stored fields. Save crops asynchronously, scales and writes the
 * result in a coroutine, then passes the file path to MainChatActivity and goes back.
 */
package com.jalrolix.mochasdknew.ui.crop_image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.view.setPadding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.theartofdev.edmodo.croppervtm.CropImageView
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.toPx
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AvatarGroupCropFragment : BaseFragmentFullScreen() {

    private var icRotateRight: AppCompatImageView? = null
    /**
     * Set once in onCreateView and read by the post callback, the Glide target and onClick; each
     * use reads it through a null check.
     */
    var cropView: CropImageView? = null

    private var tvCancel: AppCompatButton? = null
    private var tvCrop: AppCompatButton? = null

    companion object {
        /**
         * A null path is stored as an empty string. A null conversationKey stays null, and onClick
         * then names the output file from the current time.
         */
        fun newInstance(
            path: String?,
            conversationKey: String? = null
        ): AvatarGroupCropFragment {
            val fragment = AvatarGroupCropFragment()
            val bundle = Bundle()
            bundle.putString("path", path ?: "")
            bundle.putString("conversation_key", conversationKey)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = FrameLayout(requireContext())
        rootView.isClickable = true
        // -1 is MATCH_PARENT on both axes.
        rootView.layoutParams = FrameLayout.LayoutParams(-1, -1)
        rootView.setBackgroundResource(R.drawable.ms_bg_black)
        val cropView = CropImageView(requireContext())
        cropView.id = (ViewCompat.generateViewId())
        cropView.layoutParams = (
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // A locked 1:1 ratio keeps the crop window square whatever the image shape.
        cropView.setFixedAspectRatio(true)
        cropView.setAspectRatio(1, 1)
        rootView.addView(cropView)
        this.cropView = cropView

        val bottomMenu = LinearLayout(requireContext())
        bottomMenu.layoutParams = (
            FrameLayout.LayoutParams(
                -1, -2
            ).let {
                it.gravity = Gravity.BOTTOM
                it.bottomMargin = DimensionValue.contentPadding
                it.leftMargin = DimensionValue.paddingHorizontalPage
                it.rightMargin = DimensionValue.paddingHorizontalPage
                it
            }
        )
        bottomMenu.orientation = LinearLayout.HORIZONTAL
        rootView.addView(bottomMenu)

        val tvCancel = AppCompatButton(
            ContextThemeWrapper(requireContext(), R.style.MSButtonAppStyle), null, 0
        )
        tvCancel.id = (ViewCompat.generateViewId())
        tvCancel.layoutParams = (
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).let {
                it.gravity = Gravity.CENTER_VERTICAL
                // Cancel and Save both take weight 1, so they split whatever width the fixed 60 px
                // rotate icon leaves.
                it.weight = 1f
                it
            }
        )
        tvCancel.setPadding(10.toPx)
        tvCancel.setText(R.string.ms_cancel)
        // The fragment itself is the listener for all three controls, so every tap lands in
        // onClick below.
        tvCancel.setOnClickListener(this)
        bottomMenu.addView(tvCancel)
        this.tvCancel = tvCancel

        val icRotateRight = AppCompatImageView(requireContext())
        icRotateRight.id = (ViewCompat.generateViewId())
        icRotateRight.layoutParams = (
            LinearLayout.LayoutParams(60.toPx, 60.toPx).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        )
        icRotateRight.setPadding(5.toPx)
        icRotateRight.setImageResource(R.drawable.ms_ic_rotate_left)
        icRotateRight.setOnClickListener(this)
        bottomMenu.addView(icRotateRight)
        // INVISIBLE still reserves the icon's slot in the row, so the two buttons keep their
        // widths, but the view receives no taps while hidden.
        icRotateRight.visibility = View.INVISIBLE
        this.icRotateRight = icRotateRight

        val tvSave = AppCompatButton(
            ContextThemeWrapper(requireContext(), R.style.MSButtonAppStyle), null, 0
        )
        tvSave.id = (ViewCompat.generateViewId())
        tvSave.layoutParams = (
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).let {
                it.weight = 1f
                it.gravity = Gravity.CENTER_VERTICAL
                it
            }
        )
        tvSave.setPadding(10.toPx)
        tvSave.setText(R.string.ms_save)
        tvSave.setOnClickListener(this)
        bottomMenu.addView(tvSave)
        // onClick recognises the save tap by comparing against this field's id.
        tvCrop = tvSave

        // After layout: keep the crop area above the bottom menu, then load the image at the root's size
        rootView.post {
            val layoutParams = this.cropView?.layoutParams
            if (layoutParams is FrameLayout.LayoutParams) {
                // Raises the crop area's bottom edge above the menu so the menu never covers the
                // crop handles.
                layoutParams.bottomMargin = bottomMenu.height + DimensionValue.contentPadding
                this.cropView?.layoutParams = layoutParams
            }
            // Sizing the target to the root's measured width and height makes Glide decode the
            // bitmap at screen size rather than at the file's full resolution.
            Glide.with(this).asBitmap().load(arguments?.getString("path") ?: "")
                .into(object : CustomTarget<Bitmap>(
                    rootView.width, rootView.height
                ) {
                    override fun onResourceReady(
                        resource: Bitmap, transition: Transition<in Bitmap>?
                    ) {
                        val cropView = this@AvatarGroupCropFragment.cropView
                        if (cropView != null) {
                            cropView.setImageBitmap(resource)
                        }
                    }

                    // Nothing to clear here; the crop view keeps the bitmap it was given.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id
        if (tvCrop != null && id == tvCrop?.id) {
            val appContext = requireContext().applicationContext
            // The listener is set on every save tap, replacing the previous one, and must be in
            // place before getCroppedImageAsync below delivers its result.
            cropView?.setOnCropImageCompleteListener { _: CropImageView, result: CropImageView.CropResult ->
                InstanceSDK.SDKCoroutineScope.launch {
                    // Scaling, compression and the file write all run inside the SDK coroutine
                    // scope, not directly in the crop callback.
                    var resultBitmap = result.getBitmap()

                    // Downscale so the longer side is at most 1920 px
                    if (Math.max(
                            resultBitmap.getWidth(), resultBitmap.getHeight()
                        ) > 1920
                    ) {
                        // Example: a 4000x3000 crop gives scale 0.48, so 1920x1440. A 2500x1000
                        // crop gives scale 0.768, so 1920x768. Width is rounded and height
                        // truncated, so one side can come out a pixel short.
                        val scaleSize = 1920f / Math.max(
                            resultBitmap.getWidth(), resultBitmap.getHeight()
                        ).toFloat()
                        val scaledResultBitmap = Bitmap.createScaledBitmap(
                            resultBitmap,
                            (resultBitmap.width * scaleSize).roundToInt(),
                            (resultBitmap.height * scaleSize).toInt(),
                            true
                        )
                        resultBitmap = scaledResultBitmap
                    }
                    // With a conversation key the file name is tied to that conversation; without
                    // one the current time is used.
                    val outputFile = FileUtils.createCacheFile(
                        appContext, arguments?.getString("conversation_key") ?: TimerHelper.getCurrentTime()
                            .toString(), "jpg"
                    )
                    outputFile.outputStream().use {
                        // Quality 90 is on the 0–100 JPEG scale; use closes the stream even if
                        // compress throws.
                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    }

                    // Frees the pixels once they are on disk; the bitmap must not be used after
                    // this.
                    resultBitmap.recycle()

                    // Activity calls are made on the main thread, and only while the fragment is
                    // still attached.
                    launch(Dispatchers.Main) {
                        val activity = activity
                        if (activity != null) {
                            (activity as? MainChatActivity)?.cropImageAvatarSuccess(
                                outputFile.absolutePath
                            )
                            // Runs after the path is handed over, so the caller has the file
                            // before this screen closes.
                            activity.onBackPressed()
                        }
                    }
                }
            }



            cropView?.getCroppedImageAsync()
            return
        }

        if (tvCancel != null && id == tvCancel?.id) {
            // Cancel leaves without cropping or writing any file.
            activity?.onBackPressed()
            return
        }

        if (icRotateRight != null  && id == icRotateRight?.id) {
            val cropView = cropView
            if (cropView != null) {
                // Each tap adds 90 degrees to the current rotation.
                cropView.rotatedDegrees = cropView.rotatedDegrees + 90
            }
        }
    }
}
