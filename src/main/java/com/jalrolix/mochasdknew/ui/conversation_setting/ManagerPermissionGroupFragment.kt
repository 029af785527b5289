/*
 * Shows a full-screen screen where seven switches turn a group conversation's member permissions
 * on or off. The conversation key comes in through the arguments, and the view model loads it in
 * onCreate. initView and onActivityCreated both return early when no conversation was loaded. Each
 * switch change is passed to a matching update method on the view model. enableSubmitLiveData
 * decides whether the Done button shows and whether leaving asks for confirmation, and
 * updatePermissionLiveData drives the loading dialog, the exit on success and the error toast.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.util.ToastUtils

class ManagerPermissionGroupFragment : BaseFragmentFullScreen(),
        CompoundButton.OnCheckedChangeListener {


    private var swChangeAvatarName: SwitchCompat? = null
    private var swAddMember: SwitchCompat? = null
    private var swPinMessage: SwitchCompat? = null
    private var swCreateVote: SwitchCompat? = null
    private var swSendAnyMessage: SwitchCompat? = null
    private var swForwardMessage: SwitchCompat? = null
    private var swTakeScreenShot: SwitchCompat? = null
    private var btnDone: AppCompatTextView? = null

    /**
     * Set in onCreate; initView and onActivityCreated read it, so it must be created before the
     * view is built.
     */
    lateinit var viewModel: ManagerPermissionGroupViewModel

    override fun getViewLayoutId(): Int =
        R.layout.ms_fragment_manager_permision_group

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key is read under the same name newInstance uses; any exception while reading it is
        // printed and treated as a missing key.
        val conversationKey: String? = if (arguments != null) {
            try {
                arguments?.getString("ms_key_data")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }

        val viewModelFactory = SDKViewModelFactory(requireActivity().application)
        viewModel = ViewModelProvider(this, viewModelFactory).get(
                ManagerPermissionGroupViewModel::class.java
        )

        // A null or empty key closes the screen without calling loadConversation, so the later
        // lifecycle methods see a null conversation and return early.
        if (conversationKey.isNullOrEmpty()) {
            activity?.onBackPressed()
        } else {
            viewModel.loadConversation(conversationKey)
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Stops view setup when the conversation did not load, for example when onCreate found no
        // key.
        if (viewModel.conversation == null) return

        setAppBar(view.findViewById<ViewGroup>(R.id.layoutToolbar))
        val tvTitleToolbar = view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)
        tvTitleToolbar?.setText(R.string.ms_manager_permission_member)

        // OnSingleClickListener is used here and on Done, so both clicks go through onSingleClick.
        view.findViewById<View>(R.id.icBackToolbar)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View) {
                // Ask before leaving when there are unsaved permission changes
                if (viewModel.enableSubmitLiveData.value == true) {
                    // Choosing Save starts the same update as Done, and the screen then closes
                    // only through the SUCCESS branch of the observer. Choosing Cancel leaves at
                    // once and drops the changes.
                    DialogConfirm.Builder()
                            .setTitle(R.string.ms_confirm)
                            .setMessage(R.string.ms_msg_confirm_update_permission_group)
                            .setButtonNegative(R.string.ms_cancel)
                            .setButtonPositive(R.string.ms_save)
                            .setPositiveCallback { viewModel.updatePermission(activity) }
                            .setNegativeCallback { activity?.onBackPressed() }
                            .show(requireActivity().supportFragmentManager)
                } else {
                    activity?.onBackPressed()
                }
            }
        })

        swChangeAvatarName = view.findViewById(R.id.swChangeAvatarName)
        swAddMember = view.findViewById(R.id.swAddMember)
        swPinMessage = view.findViewById(R.id.swPinMessage)
        swCreateVote = view.findViewById(R.id.swCreateVote)
        swSendAnyMessage = view.findViewById(R.id.swSendAnyMessage)
        swForwardMessage = view.findViewById(R.id.swForwardMessage)
        swTakeScreenShot = view.findViewById(R.id.swTakeScreenShot)

        btnDone = view.findViewById(R.id.btnDone)
        btnDone?.run {
            // OR-ing the flag adds the underline and keeps whatever paint flags the text view
            // already has.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(view: View) {
                    viewModel.updatePermission(activity)
                }
            })
        }
        // Every switch shares this fragment as its listener, and onCheckedChanged tells them apart
        // by view id.
        swChangeAvatarName?.setOnCheckedChangeListener(this)
        swAddMember?.setOnCheckedChangeListener(this)
        swPinMessage?.setOnCheckedChangeListener(this)
        swCreateVote?.setOnCheckedChangeListener(this)
        swSendAnyMessage?.setOnCheckedChangeListener(this)
        swForwardMessage?.setOnCheckedChangeListener(this)
        swTakeScreenShot?.setOnCheckedChangeListener(this)
        swChangeAvatarName?.setOnCheckedChangeListener(this)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (viewModel.conversation == null) return

        // initData runs before the switches are set, so each is-enabled value read below comes
        // after it.
        viewModel.initData()
        // CompoundButton calls its listener when setChecked changes the state. If a listener is
        // already attached, each differing value goes back through onCheckedChanged to the view
        // model.
        swChangeAvatarName?.setChecked(viewModel.isEnableChangeAvatarName)
        swAddMember?.setChecked(viewModel.isEnableAddMember)
        swPinMessage?.setChecked(viewModel.isEnablePinMessage)
        swCreateVote?.setChecked(viewModel.isEnableCreateVote)
        swSendAnyMessage?.setChecked(viewModel.isEnableSendAnyMessage)
        swForwardMessage?.setChecked(viewModel.isEnableForwardMessage)
        swTakeScreenShot?.setChecked(viewModel.isEnableTakeScreenShot)

        // INVISIBLE hides Done but still keeps its space in the layout. The fragment is the
        // lifecycle owner, so updates stop when it is destroyed.
        viewModel.enableSubmitLiveData.observe(this, Observer { enable: Boolean ->
            btnDone?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
        })
        // LOADING shows the progress dialog. SUCCESS and ERROR both hide it first, then either
        // leave the screen or show a toast.
        viewModel.updatePermissionLiveData.observe(this, Observer { resource: Resource<Int> ->
            when (resource.state) {
                Resource.State.LOADING -> showDialogLoading(R.string.ms_processing)
                Resource.State.SUCCESS -> {
                    hideDialogLoading()
                    activity?.onBackPressed()
                }

                Resource.State.ERROR -> {
                    hideDialogLoading()
                    val throwable = resource.throwable
                    // When the throwable is null or has no message, the generic error string is
                    // shown instead.
                    val msg = throwable?.message ?: getString(R.string.ms_error_occur)
                    ToastUtils.showToastError(activity, msg)
                }
                else -> {
                }
            }
        }
        )
    }

    /**
     * A null view maps to -1, matches none of the switch ids and changes nothing. Each other id
     * passes the new checked state to its own view-model setter.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id ?: -1) {
            R.id.swChangeAvatarName -> {
                viewModel.updateChangeAvatarName(isChecked)
            }
            R.id.swAddMember -> {
                viewModel.updateAddMember(isChecked)
            }
            R.id.swPinMessage -> {
                viewModel.updatePinMessage(isChecked)
            }
            R.id.swCreateVote -> {
                viewModel.updateCreateVote(isChecked)
            }
            R.id.swSendAnyMessage -> {
                viewModel.updateSendAnyMessage(isChecked)
            }
            R.id.swForwardMessage -> {
                viewModel.updateForwardMessage(isChecked)
            }
            R.id.swTakeScreenShot -> {
                viewModel.updateTakeScreenShot(isChecked)
            }
        }

    }

    companion object {

        /**
         * Only the conversation key travels in the arguments, under "ms_key_data"; onCreate reads
         * it back and loads the full conversation through the view model.
         */
        fun newInstance(conversation: Conversation) =
                ManagerPermissionGroupFragment().apply {
                    val bundle = Bundle().apply {
                        putString("ms_key_data", conversation.conversationKey)
                    }
                    arguments = bundle
                }
    }
}
