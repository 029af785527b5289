/*
 * Shows an explanatory text bubble over a transparent, full-screen dialog, placed just below an
 * on-screen anchor whose top y and height the caller passes in. Either newInstance stores the
 * text, as a string resource id or a plain string, plus the anchor position in arguments.
 * onCreateView reads them to place and fill one text view, and onActivityCreated stretches the
 * window to the full PhoneSizeHolder size so the top margin counts from the window's top edge.
 * Tapping the root layout dismisses the dialog.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils

class ExplainFuncDialog : DialogFragment() {
    companion object {
        fun newInstance(
            title: Int,
            locationY: Int,
            heightView: Int
        ): ExplainFuncDialog {
            return ExplainFuncDialog().apply {
                arguments = Bundle().apply {
                    // Keys differ per overload so onCreateView can tell which form of title was
                    // given; each overload sets only one of title_int and title_string.
                    putInt("title_int", title)
                    putInt("location_y", locationY)
                    putInt("height_view", heightView)
                }
            }
        }
        fun newInstance(
            title: String,
            locationY: Int,
            heightView: Int
        ): ExplainFuncDialog {
            return ExplainFuncDialog().apply {
                arguments = Bundle().apply {
                    putString("title_string", title)
                    putInt("location_y", locationY)
                    putInt("height_view", heightView)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSDialogTransparent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                leftMargin = DimensionValue.paddingHorizontalPage
                rightMargin = DimensionValue.paddingHorizontalPage
            }
            setOnClickListener { dismiss() }
        }

        with(
            AppCompatTextView(
                ContextThemeWrapper(
                    requireContext(), R.style.MSTextView_Content
                )
            )
        ) {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = DimensionValue.paddingHorizontalPage
                rightMargin = DimensionValue.paddingHorizontalPage
                // Places the bubble 5dp below the anchor's bottom edge, with a missing key
                // counting as 0; for example location_y 400px, height_view 120px and a 3x density
                // give 400 + 120 + 15 = 535px.
                topMargin =
                    (arguments?.getInt("location_y") ?: 0) + (arguments?.getInt("height_view") ?: 0) +
                            Utils.dpToPx(5f, context)
            }
            val titleInt = arguments?.getInt("title_int")
            val titleStr = arguments?.getString("title_string")
            // A non-empty string wins; otherwise a nonzero title_int is used as a string resource
            // id, and with neither the text stays empty.
            if (! titleStr.isNullOrEmpty()) {
                text = titleStr
            } else {
                titleInt?.takeIf { it != 0 }?.let { setText(it) }
            }

            setTextColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
            setBackgroundResource(R.drawable.ms_v5_bg_txt_explain_setting)
            val padding10 = DimensionValue.paddingRowVertical
            setPadding(padding10, padding10, padding10, padding10)
            rootView.addView(this)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(
            PhoneSizeHolder.widthPixels, PhoneSizeHolder.heightPixels
        )
    }
}
