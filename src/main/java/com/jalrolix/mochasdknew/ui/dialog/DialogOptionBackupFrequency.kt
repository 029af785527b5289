/*
 * Lets the user pick one of four backup frequency values, 0 to 3, from a radio group that starts
 * preselected from the stored "ms_backup_setting_auto_type" setting. The right button passes the
 * checked value to listener and closes the dialog, and the left button only closes it. Nothing is
 * written to preferences here.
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

class DialogOptionBackupFrequency : DialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance(): DialogOptionBackupFrequency {
            val fragment = DialogOptionBackupFrequency()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var radioGroup: RadioGroup? = null
    /**
     * Set by the caller after newInstance; it is not kept in the arguments.
     */
    var listener: ((Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSDialogConfirmStyle_Setting)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.ms_dialog_option_backup_frequency, container, false)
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

            // A missing key reads as 1, which checks radioTwo.
            val backupFreqType = EncryptSharePreferenceUtil.getInstance(requireContext())
                    .getInt("ms_backup_setting_auto_type", 1)

            // Values outside 0..3 also check radioTwo, the same as the default.
            val radioId = when (backupFreqType) {
                0 -> R.id.radioOne
                1 -> R.id.radioTwo
                2 -> R.id.radioThree
                3 -> R.id.radioFour
                else -> R.id.radioTwo
            }
            rg.check(radioId)
        }
    }

    /**
     * Reverses the mapping in onActivityCreated; when nothing is checked the id is -1 and the
     * result is 0.
     */
    private fun getValueForSelected(selectedId: Int): Int =
            when (selectedId) {
                R.id.radioOne -> 0
                R.id.radioTwo -> 1
                R.id.radioThree -> 2
                R.id.radioFour -> 3
                else -> 0
            }

    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.btnLeft) {
            dismiss()
        } else if (id == R.id.btnRight) {
            // Reads the group from the fragment's root view; the listener runs before dismiss.
            listener?.invoke(getValueForSelected(this.view!!.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId))
            dismiss()
        }
    }
}
