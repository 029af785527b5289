/*
 * Gives setting screens a bound toolbar title view and applies window insets as padding.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen

abstract class BaseSettingFragment : BaseFragmentFullScreen() {
    lateinit var tvTitleToolbar: AppCompatTextView
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        tvTitleToolbar = view.findViewById(R.id.tvTitleToolbar)
    }

    /**
     * Only while isSetInset is false: the status-bar height pads the top of appBar, and the
     * navigation-bar height pads the bottom of the root view.
     */
    override fun insetsView(view: View, paddingStatus: Int, paddingNavigation: Int) {
        if (!isSetInset) {
            appBar?.setPadding(0, paddingStatus, 0, 0)
            view.setPadding(0, 0, 0, paddingNavigation)
        }
    }
}
