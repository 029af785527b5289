package com.jalrolix.mochasdknew.ui.login

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

/**
 * Builds the login screens (phone number, then OTP) for LoginActivity, also when its saved fragments
 * are recreated. Any other class goes through the default FragmentFactory.
 */
class FragmentLoginFactory : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return when (loadFragmentClass(classLoader, className)) {
            InputPhoneFragment::class.java -> InputPhoneFragment()
            LoginOtpFragment::class.java -> LoginOtpFragment()
            else -> super.instantiate(classLoader, className)
        }
    }
}
