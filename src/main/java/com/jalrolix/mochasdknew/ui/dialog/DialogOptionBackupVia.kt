/*
 * Lets the user choose between two backup network options, stored as the boolean
 * "ms_backup_setting_network_only_wifi", where radioOne means true and radioTwo means false. The
 * stored value preselects a radio button on start. The right button sends the checked choice to
 * listener before closing, and the left button closes without calling it.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R

class DialogOptionBackupVia : DialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance(): DialogOptionBackupVia {
            val fragment = DialogOptionBackupVia()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var radioGroup: RadioGroup? = null

    /**
     * Assigned by the caller after newInstance; it is not placed in the arguments.
     */
    var listener: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSDialogConfirmStyle_Setting)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.ms_dialog_option_backup_via, container, false)
        radioGroup = rootView.findViewById(R.id.radioGroup)

        rootView.findViewById<View>(R.id.btnLeft).setOnClickListener(this)
        rootView.findViewById<View>(R.id.btnRight).setOnClickListener(this)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (dialog != null) {
            dialog!!.window?.setLayout((PhoneSizeHolder.widthPixels * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        radioGroup?.let { rg ->
            rg.clearCheck()
            // A missing key reads as true, which checks radioOne.
            val useOnlyWifi = (EncryptSharePreferenceUtil.getInstance(requireContext())
                    .getBoolean("ms_backup_setting_network_only_wifi", true))
            val radioId = if (useOnlyWifi) R.id.radioOne else R.id.radioTwo
            rg.check(radioId)
        }
    }

    /**
     * Any id other than radioTwo gives true, including -1 when nothing is checked.
     */
    private fun getValueForSelected(selectedId: Int): Boolean {
        return when (selectedId) {
            R.id.radioOne -> true
            R.id.radioTwo -> false
            else -> true
        }
    }

    override fun onClick(view: View?) {
        val id = view?.id

        if (id == R.id.btnLeft) {
            dismiss()
        } else if (id == R.id.btnRight) {
            // The choice is delivered only through listener, which runs before dismiss;
            // preferences are not updated here.
            listener?.invoke(getValueForSelected(this.view!!.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId))
            dismiss()
        }
    }
}
