package com.jalrolix.mochasdknew.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.jalrolix.mochasdknew.R

/**
 * The keyword prompt of the message search screen. A non-blank keyword (trimmed) goes to onSearch
 * and closes the dialog; cancelling it (back, a tap outside, the cancel button) calls onDismiss
 * instead. A dismiss() from the caller calls neither.
 */
class DialogSearchMessage : DialogFragment() {

    private var onSearch: ((String) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private var edtKeySearch: AppCompatEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callbacks live only in memory, so a dialog restored without them closes itself.
        if (onSearch == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val padding = resources.getDimensionPixelSize(R.dimen.ms_padding_function_item)
        val edtKey = AppCompatEditText(context).apply {
            setSingleLine()
            setHint(R.string.ms_search_message_hint)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submit()
                    true
                } else false
            }
        }
        edtKeySearch = edtKey
        val container = LinearLayout(context).apply {
            setPadding(padding, padding, padding, 0)
            addView(
                edtKey,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.ms_search_message_title)
            .setView(container)
            .setPositiveButton(R.string.ms_search_message_action, null)
            .setNegativeButton(R.string.ms_cancel) { _, _ -> onDismiss?.invoke() }
            .create()
        // The positive button is wired after show, so a blank keyword keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
        }
        return dialog
    }

    private fun submit() {
        val key = edtKeySearch?.text?.toString()?.trim()
        if (key.isNullOrEmpty()) return
        onSearch?.invoke(key)
        dismissAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismiss?.invoke()
    }

    override fun onDestroyView() {
        edtKeySearch = null
        super.onDestroyView()
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            onSearch: (String) -> Unit,
            onDismiss: () -> Unit
        ): DialogSearchMessage {
            val dialog = DialogSearchMessage()
            dialog.onSearch = onSearch
            dialog.onDismiss = onDismiss
            dialog.show(fragmentManager, "DialogSearchMessage")
            return dialog
        }
    }
}
