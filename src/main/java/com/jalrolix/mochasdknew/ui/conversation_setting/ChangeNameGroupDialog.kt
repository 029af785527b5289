/*
 * Shows a dialog for renaming a group conversation. The companion factory stores a conversation
 * key in the arguments, onCreate reads it back and loads the conversation from memory, and
 * onCreateView fills the text field with the current group name. Tapping the confirm button runs
 * the rename on a background dispatcher. It then switches to the main executor to dismiss the
 * dialog on a 200 code or to show an error toast. The dialog window is sized to three quarters of
 * the screen width.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class ChangeNameGroupDialog : DialogFragment(),View.OnClickListener{

    private var conversationKey: String? = null
    private lateinit var edtName: AppCompatEditText
    private lateinit var btnCancel: AppCompatButton
    private lateinit var btnChange: AppCompatButton
    private lateinit var conversation: Conversation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            R.style.MSDialogConfirmStyle_ChangeNameGroup
        )

        // On first creation the key comes only from the arguments; after recreation the
        // saved-state value is preferred, with the arguments as fallback.
        if (savedInstanceState == null) {
            arguments?.getString(KEY_CONVERSATION)?.let {
                conversationKey = it
            }
        } else {
            conversationKey = savedInstanceState.getString(KEY_CONVERSATION) ?: arguments?.getString(KEY_CONVERSATION)
        }
        if (conversationKey == null) {
            dismiss()
        }
        // This in-memory copy is used only to prefill the name; the rename in onClick looks the
        // conversation up again by key.
        conversation = ConversationHandler.getInstance(requireContext()).findConversationInMem(conversationKey!!)!!

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View =  inflater.inflate(R.layout.ms_dialog_change_name_group, container, false)
        edtName = rootView.findViewById(R.id.edtGroupName)
        btnCancel = rootView.findViewById(R.id.btnLeft)
        btnChange = rootView.findViewById(R.id.btnRight)
        btnCancel.setOnClickListener(this)
        btnChange.setOnClickListener(this)
        // The button starts disabled, and because the watcher is added after setText, the
        // prefilled name alone does not enable it; only a later edit does.
        btnChange.isEnabled = false
        edtName.setText(conversation.groupName?: "")
        edtName.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The watcher checks the untrimmed length, so any non-empty text, including spaces
                // only, enables the button.
                if(s?.length == 0) {
                    btnChange.isEnabled = false
                } else {
                    btnChange.isEnabled = true
                }
            }

        })
        // After 200 ms, focuses the field, places the cursor after the last character (position 4
        // for "Team") and shows the keyboard.
        edtName.postDelayed(
            {
                edtName.requestFocus()
                edtName.setSelection(edtName.text?.length ?: 0)
                Utils.showKeyboard(activity, edtName)
            },
            200
        )
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window = dialog.window
            // On a 1080 px wide screen this gives 810 px, while the height wraps the content.
            window?.setLayout((PhoneSizeHolder.widthPixels * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btnLeft -> {
                dismiss()
            }
            R.id.btnRight -> {
                // Runs in the SDK coroutine scope rather than the fragment's own, so the view?.let
                // check below skips the UI step once the view is gone.
                InstanceSDK.getSDKCoroutineScope().launch(AppExecutors.getInstance().dispatcher) {
                    // If no conversation matches the key, nothing further runs and the dialog
                    // stays open.
                    val con = ConversationHandler.getInstance(requireContext()).findConversationByKey(conversationKey!!)
                    con?.let {
                        // Sends the trimmed text, so " Team " is saved as "Team".
                        val res = ConversationHandler.getInstance(requireContext()).changeNameGroup(it, edtName.text.toString().trim())
                        view?.let {
                            // Switches to the main executor because dismiss and the toast touch
                            // the UI.
                            launch(AppExecutors.getInstance().executorMain.asCoroutineDispatcher()) {
                                // Only code 200 counts as success; any other code keeps the dialog
                                // open for another try.
                                if (res.code == 200) {
                                    dismiss()
                                } else {

                                    ToastUtils.showToast(requireContext(), getString(R.string.ms_error_occur))
                                }
                            }
                        }

                    }
                }

            }
        }
    }

    companion object {
        private const val KEY_CONVERSATION = "conversationKey"

        /**
         * The key is passed through the arguments bundle so onCreate can read it again after the
         * fragment is recreated.
         */
        fun newInstance(conversationKey: String): ChangeNameGroupDialog {
            val fragment = ChangeNameGroupDialog()
            val bundle = Bundle()
            bundle.putString(KEY_CONVERSATION, conversationKey)
            fragment.arguments = bundle
            return fragment
        }
    }
}
