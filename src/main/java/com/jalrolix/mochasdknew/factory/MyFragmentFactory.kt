package com.jalrolix.mochasdknew.factory

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

/**
 * Recreates the SDK's saved fragments (all of them have a no-argument constructor; their state
 * comes back from the saved arguments) when MainChatActivity is restored.
 */
class MyFragmentFactory : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return loadFragmentClass(classLoader, className).getDeclaredConstructor().newInstance()
    }
}
