/*
 * Shows a couple-divination result in a dialog whose whole view tree is built in code: two
 * overlapping avatars, a percent line, a message and a send button, stacked in one vertical
 * LinearLayout. newInstance packs the result, the friend's number and a createBitmap flag into
 * arguments, and onCreateView reads them to fill the views. The caller sets sendClickCallBack to
 * hear the send tap; it receives a snapshot of the dialog's view, or null when createBitmap is
 * false. onActivityCreated then sizes the window to 80% of the screen width.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.model.api.DivineResponse
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DivineCoupleDialog : DialogFragment() {

    /**
     * Every lateinit view here is assigned only in onCreateView; the send click handler and
     * getBitmapFromView read btnSendNow and rootView, so they work only after the view has been
     * built.
     */
    private lateinit var rootView: LinearLayout
    private lateinit var tvPercent: AppCompatTextView
    private lateinit var tvMessage: AppCompatTextView
    private lateinit var myAvatar: RoundedImageView
    private lateinit var friendAvatar: RoundedImageView
    /**
     * Plain field, not kept in arguments, so a new instance starts with null and the caller must
     * set it after newInstance; the Bitmap argument is null on the createBitmap=false path.
     */
    var sendClickCallBack: ((Bitmap?) -> Unit)? = null
    private lateinit var btnSendNow: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSDialogConfirmStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = LinearLayout(context)
        // Also reused below as the message's left and right margins, so changing it moves both.
        val topBottomPadding = Utils.dpToPx(30f, rootView.context)
        rootView.apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val leftRightPadding = Utils.dpToPx(50f, context)
            setPadding(
                leftRightPadding,
                topBottomPadding,
                leftRightPadding,
                DimensionValue.contentPadding
            )
            setBackgroundResource(R.drawable.ms_bg_dinve)
            orientation = LinearLayout.VERTICAL
        }

        // Horizontal offset shared by both avatars: with 60dp avatars, myAvatar spans 0..60dp and
        // friendAvatar 45..105dp, so the wrap-content FrameLayout is 105dp wide and the two
        // overlap by 15dp.
        val divADM = 45f
        with(FrameLayout(rootView.context)) {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = DimensionValue.contentPadding }
            // Both avatars share this 60dp size and 25dp radius.
            val sizeAvatar = Utils.dpToPx(60f, context)
            val radiusAvatar = Utils.dpToPx(25f, context)

            myAvatar = RoundedImageView(
                ContextThemeWrapper(this.context, R.style.MSStyleImageAvatar), null, 0
            ).apply {
                layoutParams = FrameLayout.LayoutParams(sizeAvatar, sizeAvatar).apply {
                    rightMargin = Utils.dpToPx(divADM, context)
                }
                setRadiusNotUpdate(radiusAvatar)
            }
            addView(myAvatar)
            AvatarLoaderManager.getInstance()
                .showAvatarUser(myAvatar, ReengAccountHandler.getInstance(requireContext()).myNumber)

            friendAvatar = RoundedImageView(
                ContextThemeWrapper(this.context, R.style.MSStyleImageAvatar), null, 0
            ).apply {
                // Raises friendAvatar above myAvatar where the two overlap.
                ViewCompat.setElevation(this, 2f)
                layoutParams = FrameLayout.LayoutParams(sizeAvatar, sizeAvatar).apply {
                    leftMargin = Utils.dpToPx(divADM, context)
                }
                setRadiusNotUpdate(radiusAvatar)
            }
            addView(friendAvatar)
            // With a missing or null friendNumber this code loads nothing into friendAvatar.
            arguments?.getString("friendNumber", null)
                ?.let { avatarPhoneNumber ->
                    AvatarLoaderManager.getInstance().showAvatarUser(friendAvatar, avatarPhoneNumber)
                }
            this@DivineCoupleDialog.rootView.addView(this)
        }

        val typeface = ResourcesCompat.getFont(rootView.context, R.font.iciel_alina)

        tvPercent = AppCompatTextView(ContextThemeWrapper(rootView.context, R.style.MSTextView), null, 0).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f)
            setTextColor(ContextCompat.getColor(this.context, R.color.ms_colorTitleDivine))
            this.typeface = typeface
            this@DivineCoupleDialog.rootView.addView(this)
        }

        tvMessage = AppCompatTextView(ContextThemeWrapper(rootView.context, R.style.MSTextView), null, 0).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                leftMargin = topBottomPadding
                rightMargin = topBottomPadding
                // The 110dp gap separates the message from the send button added below it.
                bottomMargin = Utils.dpToPx(110f, context)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            setTextColor(ContextCompat.getColor(this.context, R.color.ms_colorContentDivine))
            this.typeface = typeface
            this@DivineCoupleDialog.rootView.addView(this)
        }

        btnSendNow = AppCompatImageView(rootView.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            setImageResource(R.drawable.ms_ic_send_divine)
            this@DivineCoupleDialog.rootView.addView(this)
            // The flag is read at click time: absent arguments or createBitmap false both take the
            // else path, which dismisses first and then passes null to the callback.
            setOnClickListener {
                if (arguments?.getBoolean("createBitmap") == true) {
                    getBitmapFromView()
                } else {
                    dismiss()
                    sendClickCallBack?.invoke(null)
                }
            }
        }

        // Fills the two text views only when a result was passed; the cast throws
        // ClassCastException if the stored value is not a DivineResponse.
        arguments?.getSerializable("divine")?.let { divine ->
            divine as DivineResponse
            tvPercent.text = divine.percent
            tvMessage.text = divine.content
        }


        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is sized here, once the dialog exists; with widthPixels 1080 the width
        // becomes (1080 * 0.8).toInt() = 864px, while the height wraps the content.
        dialog?.window?.setLayout(
            (PhoneSizeHolder.widthPixels * 0.8).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Hides the send button first so the snapshot of rootView leaves it out. The capture, then the
     * callback and dismiss, run at once on Main within the click. With no
     * sendClickCallBack set, the click does nothing and the dialog stays open.
     */
    private fun getBitmapFromView() {
        sendClickCallBack?.let { func ->
            btnSendNow.visibility = View.GONE
            InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.Main.immediate) {
                val bitmap: Bitmap = AndroidUtils.getBitmapFromView(rootView)
                launch(Dispatchers.Main.immediate) {
                    func(bitmap)
                    dismiss()
                }
            }
        }
    }

    companion object {
        /**
         * createBitmap defaults to true, so the send tap captures a snapshot unless the caller
         * passes false; friendNumber is stored as given, without an emptiness check.
         */
        fun newInstance(divineResponse: DivineResponse, friendNumber: String, createBitmap: Boolean = true): DivineCoupleDialog = DivineCoupleDialog().apply {
            arguments = Bundle().apply {
                putSerializable("divine", divineResponse)
                putString("friendNumber", friendNumber)
                putBoolean("createBitmap", createBitmap)
            }
        }
    }
}
