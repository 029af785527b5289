/*
 * Collects a four-digit PIN through a text field and, depending on the action argument, uses it to
 * open a hidden conversation, to hide a conversation (creating a PIN first when none is stored),
 * or to change the stored PIN. The stored PIN is read from encrypted preferences in onCreate into
 * oldPass, and onViewCreated uses it together with action to choose the layout. onTextChanged
 * copies each typed digit into pinStringBuilder and updates ViewPin; at four digits it clears the
 * field and calls applyInputPin after a short delay. Flows with several steps keep their progress
 * in oldPass and inputPassword between calls. The reset dialog clears the stored PIN and posts a
 * sticky ResetPinEvent.
 */
package com.jalrolix.mochasdknew.ui.input_pin

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.event.HideConversationEvent
import com.jalrolix.mochasdknew.model.event.ResetPinEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.ViewPin

import java.util.Objects

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class InputPinFragment : BaseFragmentFullScreen(), TextWatcher {

    private lateinit var layoutToolbar: View
    private lateinit var viewExpandToolbar: View
    private lateinit var tvTitleToolbar: AppCompatTextView
    private lateinit var viewPin: ViewPin
    private lateinit var editText: EditText
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvDescription: AppCompatTextView
    private var viewChangeResetPin: View? = null
    private var mainViewModel: MainViewModel? = null
    /**
     * Holds the stored PIN. CHANGE_PIN sets it to null once the old PIN matches, which sends the
     * next applyInputPin call to the new-PIN branch.
     */
    private var oldPass: String? = null
    /**
     * First entry of a new PIN, kept until a second entry is compared against it; a mismatch does
     * not reset it.
     */
    private var inputPassword: String? = null
    /**
     * Selects the layout in onViewCreated and the branch in applyInputPin; onClick can switch it
     * to CHANGE_PIN at runtime.
     */
    private var action: Int = OPEN_HIDE_CONVERSATION
    /**
     * Digits typed so far, kept apart from the EditText, whose text is cleared after every full
     * PIN.
     */
    private val pinStringBuilder by lazy { StringBuilder() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the view is built, because onViewCreated picks its layout by whether this
        // value is empty.
        oldPass = EncryptSharePreferenceUtil.getInstance(requireContext()).getString("pin_hide_conversation")
    
        val activity = activity
        // The shared MainViewModel is only obtained when the host is MainChatActivity; otherwise
        // it stays null.
        if (activity is MainChatActivity) {
            mainViewModel = ViewModelProvider(activity, activity.viewModelFactory).get(MainViewModel::class.java)
        }
        // The OPEN_HIDE_CONVERSATION fallback applies only when arguments is null; a bundle
        // without the key yields -1.
        action = arguments?.getInt("action", -1) ?: OPEN_HIDE_CONVERSATION
    }

  
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = layoutInflater.inflate(R.layout.ms_fragment_input_pin, container, false)
        layoutToolbar = root.findViewById(R.id.layoutToolbar)
        viewExpandToolbar = root.findViewById(R.id.viewExpandToolbar)
        // icBackToolbar is not declared in this class and is handled as nullable here.
        icBackToolbar = root.findViewById(R.id.icBackToolbar)
        tvTitleToolbar = root.findViewById(R.id.tvTitleToolbar)
        viewPin = root.findViewById(R.id.viewPin)
        editText = root.findViewById(R.id.editInput)
        tvTitle = root.findViewById(R.id.tvTitle)
        tvDescription = root.findViewById(R.id.tvDescription)
        viewChangeResetPin = root.findViewById(R.id.layoutChangeResetPin)

        // Clicks on the back icon, the dots and both buttons all go to onClick; typing goes to
        // onTextChanged.
        icBackToolbar?.setOnClickListener(this)
        viewPin.setOnClickListener(this)
        root.findViewById<View>(R.id.btnChangePin).setOnClickListener(this)
        root.findViewById<View>(R.id.btnResetPin).setOnClickListener(this)
        editText.addTextChangedListener(this)
        return root
    }

   
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus and keyboard are requested 250 ms later, through the view's message queue rather
        // than during view creation.
        editText.postDelayed({
            editText.requestFocus()
            Utils.showKeyboard(activity, editText)
        }, 250)

        // With no stored PIN, the screen shows a plain toolbar and the PIN note, so the first
        // entry is treated as a new PIN.
        if (oldPass.isNullOrEmpty()) {
            layoutToolbar.background = null
            icBackToolbar?.setColorFilter(Color.BLACK)
            viewExpandToolbar.visibility = View.GONE
            tvTitleToolbar.visibility = View.GONE
            tvTitle.setText(R.string.ms_enter_pin)
            tvDescription.visibility = View.VISIBLE
            tvDescription.setText(R.string.ms_des_note_pin)
            
        } else {
            when (action) {
                OPEN_HIDE_CONVERSATION -> {
                    layoutToolbar.setBackgroundResource(R.drawable.ms_ic_bg_header_chat)
                    icBackToolbar?.setColorFilter(Color.WHITE)
                    viewExpandToolbar.visibility = View.VISIBLE
                    tvTitleToolbar.visibility = View.VISIBLE
                    tvTitleToolbar.setText(R.string.ms_unhide_conversation)
                    tvTitle.setText(R.string.ms_enter_pin)
                    // The conversation lookup runs on the AppExecutors dispatcher, and only the
                    // title update is switched to the main dispatcher. If the fragment is
                    // detached, the SDK context is used; a missing key is looked up as an empty
                    // string.
                    fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
                        val conv = ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!).findConversationByKey(
                                arguments?.getString("conversation_key") ?: ""
                            )
                        if (conv != null) {
                            launch(AppExecutors.getInstance().mainDispatcher) {
                                tvTitleToolbar.text = conv.getConversationName(view.context)
                            }
                        }
                    }
                    tvDescription.visibility = View.GONE
                }
                HIDE_CONVERSATION_ACTION -> {
                    layoutToolbar.background = null
                    icBackToolbar?.setColorFilter(Color.BLACK)
                    viewExpandToolbar.visibility = View.GONE
                    tvTitleToolbar.visibility = View.GONE
                    tvTitle.setText(R.string.ms_enter_pin)
                    tvDescription.visibility = View.GONE
                }
                // Changing the PIN starts by asking for the current one.
                CHANGE_PIN -> {
                    layoutToolbar.setBackgroundResource(R.drawable.ms_ic_bg_header_chat)
                    icBackToolbar?.setColorFilter(Color.WHITE)
                    viewExpandToolbar.visibility = View.VISIBLE
                    tvTitleToolbar.visibility = View.VISIBLE
                    tvTitleToolbar.setText(R.string.ms_change_pin)
                    tvTitle.setText(R.string.ms_enter_old_pin)
                }
            }
        }
    }

    /**
     * Builds a SpannableString in which the first occurrence of content within source is
     * underlined, tinted with ms_colorMain and clickable. A click opens the same reset dialog as
     * btnResetPin.
     */
    private fun drawTextUnLine(source: String, content: String) {
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }

            override fun onClick(textView: View) {
                Utils.hideKeyboard(activity, editText)
                // The negative button performs the reset: it clears the stored PIN, resets the
                // hidden conversations, posts a sticky ResetPinEvent, zeroes the hidden unread
                // count and leaves the screen.
                DialogConfirm.Builder().setLayoutId(R.layout.ms_dialog_reset_pin).setNegativeCallback {
                    EncryptSharePreferenceUtil.getInstance(requireContext()).clear("pin_hide_conversation")
                    ToastUtils.showToastSuccess(requireContext(), getString(R.string.ms_msg_reset_pin_success))
                    ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!).resetPinConversation()
                    EventBus.getDefault().postSticky(ResetPinEvent())
                    ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!).countUnReadMessageHideThread = 0
                    activity?.onBackPressed()
                }.show(fragmentManager ?: childFragmentManager)
            }
        }
        val spanText = SpannableString(source)
        val indexStart = source.indexOf(content)
        val indexEnd = indexStart + content.length
        spanText.setSpan(clickableSpan, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(requireContext(), R.color.ms_colorMain)
            ), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
    }

    override fun insetsView(rootView: View, statusBarHeight: Int, bottomPadding: Int) {
        super.insetsView(rootView, statusBarHeight, bottomPadding)
        
    }

    /**
     * Hides the keyboard before the base class handles back.
     */
    override fun onBackPress(): Boolean {
        Utils.hideKeyboard(activity, editText)
        return super.onBackPress()
    }

    /**
     * Called with exactly four digits in pinStringBuilder; each branch either clears the digits
     * for another attempt or finishes the flow.
     */
    private fun applyInputPin() {
        when (action) {
            // A correct PIN opens the chat through showChatFragmentWithoutCheckPin, so the PIN is
            // not asked for again; a wrong PIN just clears the dots without a message.
            OPEN_HIDE_CONVERSATION -> {
                if (pinStringBuilder.toString().equals(oldPass)) {
                    val key = arguments?.getString("conversation_key")
                    if (key != null) {
                        val conversation = ConversationHandler.getInstance(requireContext()).findConversationByKey(key)
                        // Throws NullPointerException if the fragment has no activity, and
                        // ClassCastException if the host is not MainChatActivity.
                        if (conversation != null) (Objects.requireNonNull(
                            activity,
                            "null cannot be cast to non-null type com.jalrolix.mochasdknew.ui.MainChatActivity"
                        ) as MainChatActivity).showChatFragmentWithoutCheckPin(
                            conversation, false
                        )
                    }
                    Utils.hideKeyboard(activity, editText)
                } else {
                    pinStringBuilder.clear()
                    viewPin.setCurrentInputPin(0)
                }
            }
            HIDE_CONVERSATION_ACTION -> {
                // Without a stored PIN, setup takes two entries. For example, 1234 is kept in
                // inputPassword and the title asks for re-entry; 1243 then shows a wrong-PIN toast
                // but keeps 1234; a further 1234 is stored and the conversation is hidden.
                if (oldPass.isNullOrEmpty()) {
                    if (inputPassword == null) {
                        viewPin.setCurrentInputPin(0)
                        inputPassword = pinStringBuilder.toString()
                        pinStringBuilder.clear()
                        tvTitle.setText(R.string.ms_reenter_pin)
                        return
                    } else if (inputPassword == pinStringBuilder.toString()) {
                        EncryptSharePreferenceUtil.getInstance(requireContext()).putString("pin_hide_conversation", inputPassword)
                        val convId = arguments?.getString("conversation_key")
                        ConversationHandler.getInstance(requireContext()).hideConversation(convId)
                        if (action == CHANGE_PIN) {
                            ToastUtils.showToastSuccess(requireContext(), R.string.ms_change_pin_success)
                        }
                    } else {
                        pinStringBuilder.clear()
                        viewPin.setCurrentInputPin(0)
                        ToastUtils.showToast(requireContext(), R.string.ms_pin_wrong)
                        return
                    }
                } else if (pinStringBuilder.toString().equals(oldPass)) {
                    val convId = arguments?.getString("conversation_key")
                    ConversationHandler.getInstance(requireContext()).hideConversation(convId)
                } else {
                    pinStringBuilder.clear()
                    viewPin.setCurrentInputPin(0)
                    ToastUtils.showToast(requireContext(), R.string.ms_pin_wrong)
                    return
                }
                // Reached only after a successful hide in either path. The sticky event carries
                // the conversation key, and setPinSuccess receives true only when no PIN was read
                // in onCreate.
                EventBus.getDefault().postSticky(
                    HideConversationEvent(
                        arguments?.getString("conversation_key"),
                        false
                    )
                )
                activity?.let {
                    if (it is MainChatActivity) {
                        it.setPinSuccess(oldPass == null)
                    }
                    it.onBackPressed()
                }
            }
            // Runs in three stages: verify the old PIN, enter a new one, then confirm it. Each
            // entry clears the digits, and only a matching confirmation stores the PIN and leaves.
            CHANGE_PIN -> {
                if (oldPass != null) {
                    val check: Boolean = pinStringBuilder.toString().equals(oldPass)
                    if (check) {
                        tvTitle.setText(R.string.ms_enter_new_pin)
                        // From here on oldPass no longer holds the stored PIN for the rest of this
                        // fragment's life.
                        oldPass = null
                    } else {
                        // A wrong old PIN keeps the fragment in the verification stage.
                        ToastUtils.showToastError(activity, getString(R.string.ms_pin_wrong))
                    }
                    pinStringBuilder.clear()
                    viewPin.setCurrentInputPin(0)
                } else {
                    if (inputPassword == null) {
                        inputPassword = pinStringBuilder.toString()
                        tvTitle.setText(R.string.ms_reenter_new_pin)
                        pinStringBuilder.clear()
                        viewPin.setCurrentInputPin(0)
                    } else {
                        val checkPin = pinStringBuilder.toString().equals(inputPassword)
                        if (!checkPin) {
                            // A failed confirmation keeps inputPassword, so the next entry is
                            // compared against the same first entry.
                            ToastUtils.showToastError(activity, R.string.ms_incorrect_re_enter_pin)
                            pinStringBuilder.clear()
                            viewPin.setCurrentInputPin(0)
                        } else {
                            EncryptSharePreferenceUtil.getInstance(requireContext()).putString("pin_hide_conversation", inputPassword)
                            ToastUtils.showToastSuccess(requireContext(), R.string.ms_change_pin_success)
                            activity?.onBackPressed()
                        }
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            // Only switches the mode; the next four digits go to the CHANGE_PIN branch, using
            // oldPass as read in onCreate.
            R.id.btnChangePin -> {
                editText.requestFocus()
                action = CHANGE_PIN
                tvTitle.setText(R.string.ms_enter_old_pin)
                tvDescription.visibility = View.GONE
            }
            // Performs the same reset sequence as the span in drawTextUnLine.
            R.id.btnResetPin -> {
                Utils.hideKeyboard(activity, editText)
                DialogConfirm.Builder().setLayoutId(R.layout.ms_dialog_reset_pin).setNegativeCallback {
                    EncryptSharePreferenceUtil.getInstance(requireContext()).clear("pin_hide_conversation")
                    ToastUtils.showToastSuccess(requireContext(), getString(R.string.ms_msg_reset_pin_success))
                    ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!)
                        .resetPinConversation()
                    EventBus.getDefault().postSticky(ResetPinEvent())
                    ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!).countUnReadMessageHideThread = 0
                    activity?.onBackPressed()
                }.show(fragmentManager ?: childFragmentManager)
            }
            // Tapping the dots refocuses the hidden field and reopens the keyboard.
            R.id.viewPin -> {
                editText.requestFocus()
                Utils.showKeyboard(activity, editText)
            }
            else -> {
            }
        }
    }

   

    /**
     * Mirrors the field into pinStringBuilder by comparing lengths. With builder "123" and text
     * "12", the last digit is dropped; with builder "12" and text "123", the last character "3" is
     * appended.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (pinStringBuilder.length > s.length) {
            if (pinStringBuilder.isNotEmpty()) {
                pinStringBuilder.deleteCharAt(pinStringBuilder.length - 1)
            }
        } else {
            // Input beyond four digits is ignored.
            if (pinStringBuilder.length == 4) return
            if (s.isNotEmpty()) {
                pinStringBuilder.append(
                    s.subSequence(s.length - 1, s.length).toString()
                )
            }
        }

        // The dots always reflect the builder length, not the field length.
        viewPin.setCurrentInputPin(pinStringBuilder.length)
        // Four digits entered: detach the watcher, clear the field and check the PIN after a short delay
        if (pinStringBuilder.length == 4) {
            // The watcher is removed before the field is cleared. Otherwise, clearing the field
            // (text length 0 against builder length 4) would run the deletion branch and drop a
            // digit.
            editText.removeTextChangedListener(this)
            editText.setText("")
            // The 150 ms delay lets the fourth dot appear before the check. If the fragment was
            // detached in the meantime, the digits are discarded instead of calling applyInputPin,
            // whose requireContext would throw.
            viewPin.postDelayed({
                if (isAdded) applyInputPin() else pinStringBuilder.clear()
                editText.addTextChangedListener(this)
            }, 150)
        }
    }

    /**
     * Required by TextWatcher; all handling is in onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        
    }

    override fun afterTextChanged(s: Editable?) {
       
    }

    

    /**
     * Action codes stored in the "action" argument and compared in onViewCreated and
     * applyInputPin.
     */
    companion object {
        const val OPEN_HIDE_CONVERSATION = 0
        const val HIDE_CONVERSATION_ACTION = 1
        const val CHANGE_PIN = 2

        /**
         * Always puts the action; the conversation key may be null, which the
         * OPEN_HIDE_CONVERSATION lookup turns into an empty string.
         */
        fun newInstance(action: Int, conversationKey: String? = null): InputPinFragment {
            val bundle = Bundle()
            bundle.putInt("action", action)
            bundle.putString("conversation_key", conversationKey)
            val inputPinFragment = InputPinFragment()
            inputPinFragment.arguments = bundle
            return inputPinFragment
        }
    }
}
