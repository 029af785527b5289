/*
 * Shows a full-screen notifications screen whose code here only sets up the toolbar: a title and a
 * back icon that hands off to the activity's back handling.
 */
package com.jalrolix.mochasdknew.ui.notify

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen

class NotifyFragment : BaseFragmentFullScreen() {
    companion object {
        /**
         * Creates the fragment with an empty argument bundle.
         */
        fun newInstance(): NotifyFragment {
            val args = Bundle()
            val fragment = NotifyFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewLayoutId(): Int = R.layout.ms_fragment_recycler_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        setAppBar(view.findViewById(R.id.appBar))
        // The safe call skips the title if the layout has no tvTitleToolbar.
        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_notify)
        // The fragment itself listens for the click, and onClick routes it by view id.
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.icBackToolbar -> activity?.onBackPressed()
        }
    }
}
