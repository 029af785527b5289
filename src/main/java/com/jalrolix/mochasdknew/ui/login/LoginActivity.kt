/*
 * Hosts the login flow. It installs a custom fragment factory and shows the phone input screen
 * first, and its fragments reach viewModelFactory through this activity.
 */
package com.jalrolix.mochasdknew.ui.login

import android.os.Bundle
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.common.SDKViewModelFactory

class LoginActivity : BaseChatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so that fragments restored from saved state are also
        // recreated by this factory.
        supportFragmentManager.fragmentFactory = fragmentLoginFactory
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ms_activity_login)
        // Restored fragments already exist after recreation, so the fragment is added only on
        // first launch.
        if (savedInstanceState == null) {
            val fragment = fragmentLoginFactory.instantiate(
                classLoader,
                InputPhoneFragment::class.java.name
            )
            supportFragmentManager.beginTransaction()
                .replace(R.id.viewContainer, fragment, InputPhoneFragment::class.java.name)
                .disallowAddToBackStack()
                .commitAllowingStateLoss()
        }
    }

    val viewModelFactory by lazy {
        SDKViewModelFactory(application)
    }

    private val fragmentLoginFactory by lazy {
        FragmentLoginFactory()
    }
}
