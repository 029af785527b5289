/*
 * A dialog fragment that shows a loading layout with an optional message. The factory puts the
 * message text into the arguments bundle. The view is inflated and its text view captured, and the
 * message is then copied into that text view once the activity exists.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.jalrolix.mochasdknew.R

class LoadingDialog : DialogFragment() {
    private lateinit var tvMessage: AppCompatTextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so the title bar is dropped
        // and the loading theme is applied.
        setStyle(
            STYLE_NO_TITLE,
            R.style.MSDialogLoading
        )
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.ms_dialog_loading, container, false)
        // tvMessage is lateinit and assigned here because onActivityCreated runs after
        // onCreateView and writes to it.
        tvMessage = root.findViewById(R.id.tvMessage)
        return root
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        val message = arguments?.getString(MESSAGE_KEY)
        // If the arguments hold no message, the layout's own text is left in place.
        if (message != null)
            tvMessage.text = message
    }

    companion object {

        private const val MESSAGE_KEY = "message key"

        /**
         * The message goes in the arguments rather than a field, so it is kept when the system
         * recreates the fragment.
         */
        fun newInstance(message: String) = LoadingDialog().apply {
            arguments = Bundle().apply {
                this.putString(MESSAGE_KEY, message)
            }
        }

        // The argument is not used; the dialog is created without a message.
        fun newInstance(messageRes: Int) = LoadingDialog().apply {
            arguments = Bundle()
        }
    }
}
