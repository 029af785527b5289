/*
 * Shows a group reached through a QR code and lets the user ask to join it. newInstance stores the
 * GroupDetail as a Gson JSON string under "ms_key_data". initView parses it back into the view
 * model and leaves the screen when it is missing. onActivityCreated fills the header, observes the
 * join state and the member list, and only then calls initData. The join button shows a loading
 * dialog that stays up until the state LiveData next emits.
 */
package com.jalrolix.mochasdknew.ui.qrcode

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.core.model.GroupDetail
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.RoundedTextView

class JoinGroupByQRFragment : BaseFragmentFullScreen() {

    /**
     * Created once on first access, so the RecyclerView is given the same adapter instance each
     * time onActivityCreated runs.
     */
    private val adapter: MemberAvatarAdapter by lazy {
        MemberAvatarAdapter()
    }

    companion object {
        fun newInstance(groupDetail: GroupDetail): JoinGroupByQRFragment {
            val bundle = Bundle()
            // The key must match the one read in initView, or the screen always closes because
            // groupDetail stays null.
            bundle.putString(
                "ms_key_data",
                GsonProvider.getGsonInstance().toJson(groupDetail)
            )
            val fragment = JoinGroupByQRFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var viewModel: JoinGroupByQRViewModel
    private lateinit var tvTitleToolbar: AppCompatTextView
    private lateinit var ivAvatar: AppCompatImageView
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvTotalMember: AppCompatTextView
    private lateinit var tvDescription: AppCompatTextView
    private lateinit var btnJoinGroup: RoundedTextView
    private lateinit var recyclerView: RecyclerView

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_join_group_by_qr
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = SDKViewModelFactory(requireActivity().application)
        // The view model is scoped to this fragment through the factory, so groupDetail set in
        // initView is the value onActivityCreated reads.
        viewModel = ViewModelProvider(this, factory).get(JoinGroupByQRViewModel::class.java)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        try {
            val json = arguments?.getString("ms_key_data")
            // A null or empty argument skips parsing, and a malformed one is only logged, so in
            // both cases the null check below decides whether the screen stays.
            if (!json.isNullOrEmpty()) {
                viewModel.groupDetail = GsonProvider.getGsonInstance().fromJson(
                    json, GroupDetail::class.java
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (viewModel.groupDetail == null) {
            // The view fields are assigned only after this return, so onActivityCreated repeats
            // the null check before touching them.
            activity?.onBackPressed()
            return
        }

        tvTitleToolbar = view.findViewById(R.id.tvTitleToolbar)
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                activity?.onBackPressed()
            }
        })
        ivAvatar = view.findViewById(R.id.ivAvatar)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvTotalMember = view.findViewById(R.id.tvTotalMember)
        tvDescription = view.findViewById(R.id.tvDescription)
        btnJoinGroup = view.findViewById(R.id.btnJoinGroup)
        recyclerView = view.findViewById(R.id.recyclerView)

        btnJoinGroup.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                showDialogLoading()
                // The loading dialog is dismissed by the currentStateLiveData observer, so it
                // stays visible until joinGroup leads to a new state value.
                viewModel.joinGroup(activity)
            }
        })

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Returns here when initView bailed out, because the lateinit views were never assigned
        // and reading recyclerView would throw.
        if (viewModel.groupDetail == null) return
        // Keeps a layout manager that is already set and otherwise uses a horizontal one, so
        // avatars run in a single row.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager =
                CustomLinearLayoutManager(
                    recyclerView.context, RecyclerView.HORIZONTAL,
                    false
                )
        }
        recyclerView.adapter = adapter
        val data = viewModel.groupDetail
        if (data != null) {
            tvTitle.text = data.subject
            // totalMember is the format argument of the string resource, so a count of 12 is
            // inserted into the text that resource defines.
            tvTotalMember.text = getString(R.string.ms_number_member_group, data.totalMember)
            // avatarPath is turned into a full URL by UrlConfigHelper before ImageShowManager
            // loads it into the group avatar view.
            ImageShowManager.loadAvatarGroup(
                ivAvatar,
                UrlConfigHelper.getInstance(requireActivity())
                    .getUrlWithDomainFileV1(data.avatarPath)
            )
        }
        tvTitleToolbar.setText(R.string.ms_invite_group)
        viewModel.currentStateLiveData.observe(this, Observer {
            // Every state emission hides the loading dialog, including the first one, which may
            // come before any join request.
            hideDialogLoading()
            // Only state 0 lets the user join; any other state disables the button
            if (it == null || it != 0) {
                btnJoinGroup.isEnabled = false
                btnJoinGroup.setText(R.string.ms_send_request_join_group)
                tvTitleToolbar.setText(R.string.ms_info_group)
                btnJoinGroup.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.ms_text
                    )
                )
                btnJoinGroup.setBgColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.ms_colorDisable
                    )
                )
            } else {
                btnJoinGroup.isEnabled = true
                btnJoinGroup.setText(R.string.ms_join_group)
                tvTitleToolbar.setText(R.string.ms_invite_group)
                btnJoinGroup.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.ms_textWhite
                    )
                )
                btnJoinGroup.setBgColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.ms_colorMain
                    )
                )
            }
        })

        viewModel.listMemberLiveData.observe(this, Observer {
            // Each emission hands the whole member list to the adapter rather than appending to
            // it.
            adapter.updateItems(it)
        })
        // Runs after both observers are attached, so the values initData publishes reach the
        // button and the avatar row.
        viewModel.initData()
    }
}
