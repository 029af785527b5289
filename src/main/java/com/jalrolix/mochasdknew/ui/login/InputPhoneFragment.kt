/*
 * Collects a phone number and consent to the terms, then opens the OTP step. The fragment shares
 * LoginViewModel with its host activity. Each text change validates the input and stores the
 * result in numberStart0, and the checkbox listener reads that value back. This keeps the continue
 * button enabled only when the number is valid and the box is checked. Phone errors published by
 * the view model are shown on the input field.
 */
package com.jalrolix.mochasdknew.ui.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.util.Utils

class InputPhoneFragment : BaseFragmentFullScreen() {
    private lateinit var edtPhone: AppCompatEditText
    private lateinit var btnContinue: AppCompatButton
    private lateinit var tvAgreeTerm: AppCompatTextView
    private lateinit var cbTerm: AppCompatCheckBox
    /**
     * Obtained from the activity's ViewModelStore, so the number stored in it outlives this
     * fragment being replaced.
     */
    private lateinit var loginViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginViewModel = ViewModelProvider(requireActivity(),
            (activity as LoginActivity).viewModelFactory
        ).get(LoginViewModel::class.java)

        // The observer writes to edtPhone, so it relies on initView having assigned the field
        // before an error value is delivered.
        loginViewModel.errorPhone.observe(this) {
            edtPhone.error = it
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        edtPhone = view.findViewById(R.id.edtPhone)
        btnContinue = view.findViewById(R.id.btnContinue)
        tvAgreeTerm = view.findViewById(R.id.tvAgreeTerm)
        cbTerm = view.findViewById(R.id.cbTerm)
        edtPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Input of nine characters or fewer is treated as incomplete without calling the
                // validator.
                if (s!!.length > 9) {
                    // A non-null result is stored for the next step. Null means the number is
                    // invalid, which clears the stored value and disables the button.
                    CoreUtils.isValidPhoneNumber(s.toString().trim())?.let {
                        btnContinue.isEnabled = cbTerm.isChecked
                        loginViewModel.numberStart0 = it
                    } ?: run {
                        btnContinue.isEnabled = false
                        loginViewModel.numberStart0 = null
                    }
                } else {
                    btnContinue.isEnabled = false
                    loginViewModel.numberStart0 = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices use the single-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) tvAgreeTerm.text = Html.fromHtml(getString(R.string.ms_agree_term), Html.FROM_HTML_MODE_COMPACT) else tvAgreeTerm.text = Html.fromHtml(getString(R.string.ms_agree_term))
        btnContinue.setOnClickListener {
            // Created through the manager's fragment factory, which LoginActivity sets to
            // FragmentLoginFactory.
            val fragment = fragmentManager!!.fragmentFactory.instantiate(
                context!!.applicationContext.classLoader,
                LoginOtpFragment::class.java.name
            )
            // Added to the back stack so pressing back returns to phone entry.
            fragmentManager?.beginTransaction()
                ?.replace(R.id.viewContainer, fragment, LoginOtpFragment::class.java.name)
                ?.addToBackStack(LoginOtpFragment::class.java.name)
                ?.commit()
        }
        tvAgreeTerm.setOnClickListener {
            activity?.let {
                Utils.openWebView(it, "http://chatapp.example")
            }
        }
        // Checks the stored number again, so ticking the box cannot enable the button for invalid
        // input.
        cbTerm.setOnCheckedChangeListener { _, isChecked ->
            btnContinue.isEnabled = isChecked && loginViewModel.numberStart0 != null
        }
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_input_phone
    }
}
