/*
 * Bottom sheet offering two ways to call a number. It reuses the delete-message layout and
 * replaces the icons and the first label. newInstance stores the number and an enable_callOut flag
 * in the arguments, and onActivityCreated reads them back. When the flag is false,
 * onActivityCreated hides the call-out row. Any click dismisses the sheet after informing
 * listener, which the caller must set and which a recreated fragment does not get back.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrolix.mochasdknew.R

class CallOptionDialog : BottomSheetDialogFragment(), View.OnClickListener {
    var listener: CallOptionListener? = null
    /**
     * Starts as "" and is replaced by the "number" argument in onActivityCreated. If that key is
     * missing it becomes null, so the callbacks substitute "".
     */
    var phoneNumber: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSBottomSheetTransparent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ms_bottom_sheet_menu_delete_message, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.icOne)
            .setImageResource(R.drawable.ms_ic_call_mocha)
        requireView().findViewById<AppCompatImageView>(R.id.icTwo)
            .setImageResource(R.drawable.ms_ic_call_out)
        requireView().findViewById<AppCompatTextView>(R.id.tvOne).setText(R.string.ms_call_mocha)
        val b = arguments
        if (b != null) {
            // Bundle.getBoolean returns false for a missing key, so a missing flag hides the
            // call-out row just as false does.
            if (!b.getBoolean("enable_callOut")) {
                    requireView().findViewById<LinearLayoutCompat>(R.id.deleteForAll).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayoutCompat>(R.id.deleteForAll).setOnClickListener(this)
                requireView().findViewById<LinearLayoutCompat>(R.id.deleteForAll).visibility = View.VISIBLE
            }
            phoneNumber = b.getString("number")
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvTwo)
            .setText(getString(R.string.ms_call_out, getArguments()?.getString("number")))
        requireView().findViewById<LinearLayoutCompat>(R.id.exit)
            .setOnClickListener(this)
        // This row, which maps to onClickCallData, is always clickable, even when there are no
        // arguments.
        requireView().findViewById<LinearLayoutCompat>(R.id.deleteOnlyMe).setOnClickListener(this)
    }

    /**
     * With no listener, a click on either row only dismisses. The exit row also falls through to
     * the dismiss.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.deleteForAll) {
            if (listener != null) {
                listener!!.onClickCallOut(phoneNumber?: "")
            }
        } else if (v.id == R.id.deleteOnlyMe) {
            if (listener != null) {
                listener!!.onClickCallData(phoneNumber ?: "")
            }
        }
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both methods receive the number from the arguments, or "" when it is absent.
     */
    interface CallOptionListener {
        /**
         * call out
         */
        fun onClickCallOut(phoneNumber: String)

        /**
         * call data
         */
        fun onClickCallData(phoneNumber: String)
    }


    companion object {
        /**
         * jidNumber is stored under "number", which fills both the label and the value passed to
         * the listener.
         */
        fun newInstance(jidNumber: String, enableCallOut: Boolean): CallOptionDialog {
            val args = Bundle()
            args.putString("number", jidNumber)
            args.putBoolean("enable_callOut", enableCallOut)
            val fragment = CallOptionDialog()
            fragment.setArguments(args)
            return fragment
        }
    }
}
