/*
 * Shows one chat contact's profile: name, number, avatar and block state, plus buttons that
 * message, audio-call, video-call or mobile-call the contact through the hosting MainChatActivity.
 * onCreate gets ProfileUserViewModel from the activity's factory, restores the PhoneNumber from
 * the arguments and subscribes to contact updates. initView then binds the views, fills them from
 * the current number, observes the contact and block LiveData and asks for the block state. The
 * contact observer registered in onCreate writes to lateinit views assigned only in initView, so
 * its events must arrive after initView has run.
 */
package com.jalrolix.mochasdknew.ui.profile_user

import android.app.Activity
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.BuildConfig
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm

class ProfileUserFragment : BaseFragmentFullScreen() {

    companion object {
        private const val ARG_DATA = "phone_number_data"
        /**
         * Stores the number as a Serializable under ARG_DATA; onCreate reads it back into the view
         * model.
         */
        fun newInstance(number: PhoneNumber): ProfileUserFragment {
            val args = Bundle()
            args.putSerializable(ARG_DATA, number)
            val fragment = ProfileUserFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewLayoutId() = R.layout.ms_fragment_profile_user

    /**
     * Assigned in onCreate before initView touches it; reading this lateinit field earlier throws.
     */
    lateinit var viewModel: ProfileUserViewModel

    //view
    private lateinit var btnEditProfile: AppCompatTextView
    private lateinit var ivAvatar: AppCompatImageView
    private lateinit var tvUsername: AppCompatTextView
    private lateinit var tvPhoneNumber: AppCompatTextView
    private lateinit var tvBlockUser: AppCompatTextView
    private lateinit var btnCallMobile: View


    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                activity?.onBackPressed()
            }
        })

        btnEditProfile = view.findViewById(R.id.btnEditProfile)
        // OR-ing the flag adds the underline while keeping any paint flags the layout already set.
        btnEditProfile.paintFlags = btnEditProfile.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnEditProfile.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                // Opens the contact through the view model; isContactLiveData later switches the
                // label between ms_edit and ms_save.
                viewModel.viewContact(activity)
            }
        })
        view.findViewById<View>(R.id.btnCallAudio).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                val activity: Activity? = activity
                if (activity is MainChatActivity) {
                    // All three call buttons use startCall with the same conversionKey: audio
                    // passes (false, false), video passes (true, false) and mobile passes (false,
                    // true).
                    activity.startCall(viewModel.conversionKey, false, false)
                }
            }
        })
        view.findViewById<View>(R.id.btnSendMessage).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                val activity: Activity? = activity
                if (activity is MainChatActivity) {
                    activity.mainViewModel.showConversation(viewModel.conversionKey)
                }
            }
        })
        view.findViewById<View>(R.id.btnVideoCall).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                val activity: Activity? = activity
                if (activity is MainChatActivity) {
                    activity.startCall(viewModel.conversionKey, true, false)
                }
            }
        })
        btnCallMobile = view.findViewById(R.id.btnCallMobile)
        btnCallMobile.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                val activity: Activity? = activity
                if (activity is MainChatActivity) {
                    activity.startCall(viewModel.conversionKey, false, true)
                }
            }
        })
        view.findViewById<View>(R.id.btnBlockUser).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                // Comparing with true treats a null value, when the state is not yet loaded, as
                // not blocked, so the confirm dialog appears. Unblocking runs at once without a
                // dialog.
                if (true == viewModel.blockUserLiveData.value) {
                    viewModel.blockUser(false)
                } else {
                    DialogConfirm.Builder()
                        .setLayoutId(R.layout.ms_dialog_confirm_block_chat)
                        .setPositiveCallback {
                            // The loading dialog stays up until the blockUserLiveData observer
                            // runs and hides it.
                            showDialogLoading(R.string.ms_loading)
                            viewModel.blockUser(true)
                        }
                        .show(fragmentManager!!)
                }
            }
        })

        ivAvatar = view.findViewById(R.id.ivAvatar)
        tvUsername = view.findViewById(R.id.tvUsername)
        tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber)
        tvBlockUser = view.findViewById(R.id.tvBlockUser)

        // Fills the header once from the restored number; if no number was restored, the views
        // keep their layout defaults until a contact event arrives.
        viewModel.currentPhoneNumber?.let { number ->
            tvUsername.text = number.showName
            tvPhoneNumber.text = number.jidNumber

            AvatarLoaderManager.getInstance().showAvatarUser(ivAvatar, number)

            btnEditProfile.text = if (number.isContact) getString(R.string.ms_edit)
            else getString(R.string.ms_save)

            // The mobile call button shows only when ENABLE_CALL_OUT is set and both the contact's
            // jidNumber and the user's own account number pass isViettelNumber; any false check
            // hides it with GONE.
            val checkEnableCallMobile = BuildConfig.ENABLE_CALL_OUT && PhoneNumberHelper.getInstant()
                .isViettelNumber(viewModel.currentPhoneNumber?.jidNumber)
                    && PhoneNumberHelper.getInstant()
                .isViettelNumber(ReengAccountHandler.getInstance(requireContext()).getReengAccount()?.number)
            btnCallMobile.visibility = if (checkEnableCallMobile) View.VISIBLE else View.GONE
        }

        viewModel.isContactLiveData.observe(this,
            Observer {
                btnEditProfile.text = if (true == it) getString(R.string.ms_edit)
                else getString(R.string.ms_save)
            }
        )

        viewModel.blockUserLiveData.observe(this,
            Observer {
                // Hides the loading dialog on every emission, including the first result from
                // checkBlockState, whether or not it was shown.
                hideDialogLoading()
                tvBlockUser.text = getString(if (true == it) R.string.ms_func_unblock_user
                else R.string.ms_func_block_user)
            }
        )

        // Asks for the block state; the answer arrives through blockUserLiveData and sets the
        // block label.
        viewModel.checkBlockState(viewModel.currentPhoneNumber?.jidNumber)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory)
            .get(ProfileUserViewModel::class.java)
        // A missing or wrongly typed argument is swallowed, so currentPhoneNumber keeps its
        // previous value, which may be null.
        if (arguments != null) {
            try {
                viewModel.currentPhoneNumber = (requireArguments().getSerializable(ARG_DATA) as PhoneNumber?)
            } catch (e: Exception) {

            }
        }
        viewModel.eventContactLiveData().observe(this, Observer {
            // Replaces the current number so later clicks and block checks use the updated
            // contact.
            viewModel.currentPhoneNumber = (it)

            tvUsername.text = it.showName
            tvPhoneNumber.text = it.jidNumber

            AvatarLoaderManager.getInstance().showAvatarUser(ivAvatar, it)

            btnEditProfile.text = if (it.isContact) getString(R.string.ms_edit)
            else getString(R.string.ms_save)

            // This gate uses MochaSDKManager.checkEnableCallOut() where initView uses
            // BuildConfig.ENABLE_CALL_OUT, so the two paths can disagree on showing the mobile
            // call button.
            val checkEnableCallMobile = MochaSDKManager.getInstance().checkEnableCallOut() &&
                    PhoneNumberHelper.getInstant().isViettelNumber(it.jidNumber) &&
                    PhoneNumberHelper.getInstant()
                        .isViettelNumber(ReengAccountHandler.getInstance(requireContext()).getReengAccount()?.number)
            btnCallMobile.visibility = if (checkEnableCallMobile) View.VISIBLE else View.GONE
        })
    }


}
