/*
 * Presents a radio-group choice in one of two modes set by the "type" argument: type 0 offers
 * durations in seconds and type 1 offers a font size. The mode is read in onCreate. In type 1,
 * onCreateView relabels the buttons, trims them to three and preselects the stored size.
 * onActivityCreated then sizes the window. The right button maps the checked radio id to a number,
 * passes it to listener and dismisses; the left button only dismisses.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.common.SettingHandler

class OptionTurnOfNotificationDialog : DialogFragment(), View.OnClickListener {

    /**
     * Any value other than 0 or 1 leaves the buttons unlabelled and makes getValueForSelected
     * return the font steps (-1, 1, 4) for the first three buttons.
     */
    private var type: Int = 0
    private var radioGroup: RadioGroup? = null
    /**
     * Assigned only in the type 1 branch of onCreateView, so setSelectFontSize may only run after
     * that branch has bound them.
     */
    private lateinit var rdOne: AppCompatRadioButton
    private lateinit var rdTwo: AppCompatRadioButton
    private lateinit var rdThree: AppCompatRadioButton
    /**
     * Receives the selected value as an Int boxed in Any?, which is 0 when no button is checked.
     */
    var listener: ((Any?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSDialogConfirmStyle_Setting)
        // Missing arguments fall back to 0, the duration mode.
        type = arguments?.getInt("type") ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ms_dialog_option_notification_setting, container, false)
        radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup)
        view.findViewById<View>(R.id.btnLeft).setOnClickListener(this)
        view.findViewById<View>(R.id.btnRight).setOnClickListener(this)
        if (type == 1) {
            view.findViewById<AppCompatTextView>(R.id.tvTitle)
                .setText(R.string.ms_setting_font_title_dialog)

            view.findViewById<View>(R.id.radioFour).visibility = View.GONE
            view.findViewById<View>(R.id.radioFive).visibility = View.GONE
            rdOne = view.findViewById<AppCompatRadioButton>(R.id.radioOne)
            rdOne.setText(R.string.ms_small)

            rdTwo = view.findViewById<AppCompatRadioButton>(R.id.radioTwo)
            rdTwo.setText(R.string.ms_medium)

            rdThree = view.findViewById<AppCompatRadioButton>(R.id.radioThree)
            rdThree.setText(R.string.ms_large)
            setSelectFontSize()
        }
        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs once the dialog window exists; on a 1080-pixel-wide screen the dialog is 810 pixels
        // wide, and its height wraps its content.
        dialog?.window?.setLayout(
            (PhoneSizeHolder.widthPixels * 0.75).toInt(), ViewGroup
                .LayoutParams.WRAP_CONTENT
        )

    }

    private fun setSelectFontSize() {
        // Falls back to the SDK manager's context when the fragment is detached; the !! throws if
        // that is null too.
        val context: Context = context ?: MochaSDKManager.getInstance().context!!
        val fontSize: Int = SettingHandler.getInstance(context).fontSize
        // A stored -2 selects small, 0 selects medium, and any other value selects large.
        if (fontSize != -2) {
            if (fontSize != 0) {
                rdThree.isChecked = true
            } else {
                rdTwo.isChecked = true
            }
        } else {
            rdOne.isChecked = true
        }
    }


    // Type 0 yields a duration in seconds, type 1 a font size step.
    private fun getValueForSelected(id: Int): Int {
        // Example: with type 0, radioTwo gives 60 * 60 = 3600 seconds. radioFour gives 86400 in
        // either mode, and no selection (id -1) gives 0.
        return when (id) {
            R.id.radioOne -> if (type == 0) 15 * 60 else -1
            R.id.radioTwo -> if (type == 0) 60 * 60 else 1
            R.id.radioThree -> if (type == 0) 8 * 60 * 60 else 4
            R.id.radioFour -> 1440 * 60
            else -> 0
        }
    }

    /**
     * The show transaction is only scheduled here, so on a fresh instance radioGroup is still null
     * and neither branch acts. On a reused instance, type 0 clears the old choice and type 1
     * reselects the stored size.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        when (type) {
            0 -> radioGroup?.clearCheck()
            1 -> radioGroup?.let {
                setSelectFontSize()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLeft -> dismiss()
            R.id.btnRight -> {
                // view!! throws once the view is destroyed; the lookup finds the same group that
                // radioGroup holds.
                listener?.invoke(getValueForSelected(
                    view!!.findViewById<RadioGroup>(
                        R.id.radioGroup
                    ).checkedRadioButtonId)
                )
                dismiss()
            }
        }
    }

    companion object {
        fun newInstance(type: Int = 0): OptionTurnOfNotificationDialog {
            val args = Bundle()
            args.putInt("type", type)
            val fragment = OptionTurnOfNotificationDialog()
            fragment.arguments = args
            return fragment
        }
    }


}
