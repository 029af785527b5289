/*
 * Shows a bottom-sheet menu with a delete row and a mark-read row. Tapping either row passes the
 * view id of the tapped row to the activity-scoped MainViewModel and dismisses the sheet. The type
 * given to newInstance travels in the arguments bundle and is read back in onCreate.
 */
package com.jalrolix.mochasdknew.ui.conversations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel

class ConversationMenuBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Defaults to 0 when there are no arguments.
     */
    private var type: Int = 0
    private lateinit var mainViewModel: MainViewModel
    private lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MSBottomSheetTransparent)
        arguments?.let {
            type = it.getInt(TYPE_KEY)
        }
        // Requires the sheet to be attached to MainChatActivity. Using the activity as the
        // ViewModelStoreOwner gives the same MainViewModel instance that the host's fragments use.
        viewModelFactory = (activity!! as MainChatActivity).viewModelFactory
        mainViewModel = ViewModelProvider(activity!!, viewModelFactory)[MainViewModel::class.java]
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ms_bottom_sheet_menu_conversation, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only these two rows get the listener, so only they can produce a menu event.
        requireView().findViewById<LinearLayoutCompat>(R.id.viewDelete).setOnClickListener(this)
        requireView().findViewById<LinearLayoutCompat>(R.id.viewMarkRead).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The raw layout id is sent as the menu action, so renaming these ids changes what
        // observers of MainViewModel receive.
        mainViewModel.clickMenuConversation(v.id)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TYPE_KEY = "type"
        /**
         * The type is stored in arguments rather than a constructor, so the framework can restore
         * it when it recreates the fragment.
         */
        fun newInstance(type: Int): BottomSheetDialogFragment {
            val args = Bundle().apply {
                putInt(TYPE_KEY, type)
            }

            return ConversationMenuBottomSheet().apply {
                arguments = args
            }
        }
    }
}
