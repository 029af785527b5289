/*
 * Bottom sheet with delete choices that reports the choice through the activity-scoped
 * MainViewModel rather than a listener. onAttach obtains the view model from the host activity. A
 * click on deleteForAll sends code 6 to selectActionMenu, deleteOnlyMe sends 5, and either closes
 * the sheet. The exit row only closes it.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.MainViewModel

class DeleteMessageOptionDialog : BottomSheetDialogFragment(), View.OnClickListener {
    private lateinit var mainViewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSBottomSheetTransparent)
    }

    /**
     * ViewModelProvider(activity) returns the instance shared with everything else scoped to the
     * same activity. With no activity attached, this throws instead of leaving mainViewModel
     * unset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            mainViewModel = ViewModelProvider(it).get(MainViewModel::class.java)
            return
        }
        throw IllegalArgumentException("activity is null")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ms_bottom_sheet_menu_delete_message, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<LinearLayoutCompat>(R.id.deleteForAll).setOnClickListener(this)
        requireView().findViewById<LinearLayoutCompat>(R.id.exit).setOnClickListener(this)
        requireView().findViewById<LinearLayoutCompat>(R.id.deleteOnlyMe).setOnClickListener(this)
    }

    /**
     * Clicks on any other view are ignored and do not dismiss.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.deleteForAll) {
            mainViewModel.selectActionMenu(6)
            dismissAllowingStateLoss()
        } else if (v.id == R.id.deleteOnlyMe) {
            mainViewModel.selectActionMenu(5)
            dismissAllowingStateLoss()
        } else if (v.id == R.id.exit) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Adds nothing beyond the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
