/*
 * Shows the settings screen for the PIN that guards hidden conversations, with actions to change
 * the PIN, reset it and open an explanation popup. The base fragment drives the flow: initView
 * binds the views and routes their clicks to onClick, then onViewCreated reads the stored PIN from
 * encrypted preferences under pin_hide_conversation. When no PIN is stored, setupWhenOldPinNull
 * greys out and disables the change and reset controls and shows a guide text. A confirmed reset
 * clears that key, runs the same disabling, resets hidden-conversation state in
 * ConversationHandler and broadcasts a sticky ResetPinEvent.
 */
package com.jalrolix.mochasdknew.ui.setting

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.event.ResetPinEvent
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.dialog.ExplainFuncDialog
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment
import com.jalrolix.mochasdknew.util.ToastUtils
import org.greenrobot.eventbus.EventBus

class PinCodeHideConversationSetting : BaseFragmentFullScreen() {
    private lateinit var tvChangePin: AppCompatTextView
    private lateinit var tvTitleToolbar: AppCompatTextView
    private lateinit var viewResetPin: View
    private lateinit var tvResetPin: AppCompatTextView
    private lateinit var icExplain: AppCompatImageView
    private lateinit var icLeftArrowReset: AppCompatImageView
    private lateinit var tvDes: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        tvChangePin = view.findViewById(R.id.tvChangPin)
        tvTitleToolbar = view.findViewById(R.id.tvTitleToolbar)
        tvTitleToolbar.setText(R.string.ms_hide_conversation)
        tvResetPin = view.findViewById(R.id.tvResetPin)
        icExplain = view.findViewById(R.id.icExplainReset)
        icLeftArrowReset = view.findViewById(R.id.icLeftArrowReset)
        viewResetPin = view.findViewById(R.id.viewResetPin)
        tvDes = view.findViewById(R.id.tvDesHideConversation)

        // All three listeners point at this fragment, so every tap lands in onClick and is told
        // apart by view id.
        icExplain.setOnClickListener(this)
        viewResetPin.setOnClickListener(this)
        tvChangePin.setOnClickListener(this)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_pin_code_setting
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sharePreferenceUtil = EncryptSharePreferenceUtil.getInstance(requireContext())
        val oldPin = sharePreferenceUtil.getString("pin_hide_conversation")
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)
        // Sets the toolbar title to the manage-PIN string; whichever of this and the assignment in
        // initView runs last decides the title shown.
        tvTitle.setText(R.string.ms_manage_pin)
        // A null value means no PIN was ever stored or it was cleared by a reset. With a PIN
        // stored, the controls keep the enabled state they have in the layout.
        if (oldPin == null) {
            setupWhenOldPinNull()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.icExplainReset -> {
                // getLocationOnScreen fills index 0 with x and index 1 with y; only the icon's top
                // y and its height are passed to the dialog.
                val location = IntArray(2)
                icExplain.getLocationOnScreen(location)
                val explainFuncDialog = ExplainFuncDialog.newInstance(
                    R.string.ms_reset_pin_des,
                    location[1],
                    icExplain.height
                )
                // fragmentManager can be null when the fragment is not attached, and the child
                // manager is used instead.
                explainFuncDialog.show(fragmentManager ?: childFragmentManager, "ExplainFuncDialog")
            }

            R.id.viewResetPin -> {
                DialogConfirm.Builder().setLayoutId(R.layout.ms_dialog_reset_pin)
                    .setNegativeCallback {
                        // The stored PIN is removed first, so a later onViewCreated reads null and
                        // shows the screen in its disabled state again.
                        EncryptSharePreferenceUtil.getInstance(requireContext())
                            .clear("pin_hide_conversation")
                        ToastUtils.showToastSuccess(
                            requireContext(),
                            getString(R.string.ms_msg_reset_pin_success)
                        )
                        setupWhenOldPinNull()
                        // When the fragment has lost its context, the SDK manager's context is
                        // used instead; the !! throws if that is null too.
                        ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!).resetPinConversation()
                        // Posted as sticky, so subscribers that register after this point still
                        // receive the latest ResetPinEvent.
                        EventBus.getDefault().postSticky(ResetPinEvent())
                        // Sets the unread counter for hidden threads to 0 together with the
                        // conversation reset.
                        ConversationHandler.getInstance(context ?: MochaSDKManager.getInstance().context!!).setCountUnReadMessageHideThread(0)
                        // action 1: return to the main screen after the reset
                        if (arguments?.getInt("action") == 1) {
                            if (activity is MainChatActivity) (activity as MainChatActivity).showMainFragment(
                                false
                            )

                        }
                    }.show(fragmentManager ?: childFragmentManager)
            }

            // The host must be MainChatActivity; otherwise the tap does nothing.
            R.id.tvChangPin -> {
                if (activity is MainChatActivity) {
                    (activity as MainChatActivity).addFragmentWithSlide(
                        InputPinFragment.newInstance(2)
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The action argument defaults to 0; only 1 makes a confirmed reset go back to the main
         * fragment.
         */
        fun newInstance(action: Int = 0): PinCodeHideConversationSetting {
            val bundle = Bundle()
            bundle.putInt("action", action)
            val fragment = PinCodeHideConversationSetting()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The reset row and the change text are disabled, but the explanation icon keeps its listener,
     * so it stays tappable even though it is tinted with the same disabled colour.
     */
    private fun setupWhenOldPinNull() {
        tvDes.visibility = View.VISIBLE
        tvDes.setText(R.string.ms_guide_hide_thread_chat)
        viewResetPin.isEnabled = false
        tvChangePin.isEnabled = false
        val color = ContextCompat.getColor(requireContext(), R.color.ms_btn_report_user_disable)
        tvChangePin.setTextColor(color)
        // compoundDrawables returns four slots (left, top, right, bottom) with null for sides that
        // have no drawable, hence filterNotNull before the SRC_IN tint is applied.
        tvChangePin.compoundDrawables.filterNotNull()
            .forEach { it.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
        tvResetPin.setTextColor(color)
        icExplain.setColorFilter(color)
        icLeftArrowReset.setColorFilter(color)
    }
}
