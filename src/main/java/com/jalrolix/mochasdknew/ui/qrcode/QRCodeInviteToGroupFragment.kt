/*
 * Shows a QR-code invite screen for one group conversation and hands every link and QR action to a
 * fragment-scoped ViewModel. newInstance serializes the Conversation into the arguments, and
 * initView parses it back into viewModel.currentConversation and wires the click handlers. If no
 * conversation results, the screen closes. onActivityCreated registers observers for loading, link
 * state and the QR bitmap before it calls initData and createQRCode. Values emitted by those calls
 * therefore reach views that are already bound. The state observer sets which actions appear, and
 * non-admin users are then denied create and delete regardless of state.
 */
package com.jalrolix.mochasdknew.ui.qrcode

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.ui.forward.ShareContentBottomSheet
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils

class QRCodeInviteToGroupFragment : BaseFragmentFullScreen() {
    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_qr_invite_group
    }

    private lateinit var progressLoading: ProgressBar
    private lateinit var ivCover: AppCompatImageView
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvDescription: AppCompatTextView
    private lateinit var tvContent: AppCompatTextView
    private lateinit var btnReload: View
    private lateinit var btnCreateLink: View
    private lateinit var btnDeleteLink: View
    private lateinit var btnShareLink: View
    private lateinit var viewCopy: View

    lateinit var viewModel: QRCodeInviteToGroupViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = SDKViewModelFactory(requireActivity().application)
        viewModel = ViewModelProvider(this, factory)[QRCodeInviteToGroupViewModel::class.java]
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        try {
            // The key must match the one written in newInstance. Malformed JSON throws; the
            // exception is printed and currentConversation is left as it was, so the null check
            // below decides what happens next.
            val data = arguments?.getString("ms_key_data")
            if (!data.isNullOrEmpty())
                viewModel.currentConversation = GsonProvider.gsonInstance.fromJson(data, Conversation::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Later code dereferences currentConversation with !!, so without one the fragment backs
        // out. This return only skips the rest of initView, and the lateinit views stay
        // unassigned, which is why onActivityCreated repeats the check.
        if (viewModel.currentConversation == null) {
            activity?.onBackPressed()
            return
        }

        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar).setText(R.string.ms_invite_group)
        view.findViewById<View>(R.id.icBackToolbar).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                activity?.onBackPressed()
            }
        })
        // Copying acts only when the ViewModel holds a non-empty link; with a null or empty link
        // the tap does nothing.
        view.findViewById<View>(R.id.btnCopy).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val content = viewModel.currentLink
                if (!content.isNullOrEmpty()) {
                    Utils.copyToClipboard(v.context, content)
                    ToastUtils.showToastSuccess(v.context, R.string.ms_copy_link_success)
                }
            }
        })

        progressLoading = view.findViewById(R.id.progressLoading)
        ivCover = view.findViewById(R.id.ivCover)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvDescription = view.findViewById(R.id.tvDescription)
        tvContent = view.findViewById(R.id.tvContent)
        btnReload = view.findViewById(R.id.btnReload)
        btnCreateLink = view.findViewById(R.id.btnCreateLink)
        btnDeleteLink = view.findViewById(R.id.btnDeleteLink)
        btnShareLink = view.findViewById(R.id.btnShareLink)
        viewCopy = view.findViewById(R.id.layout_copy)
        btnReload.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                viewModel.createQRCode()
            }
        })
        btnCreateLink.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                viewModel.createLink()
            }
        })
        btnDeleteLink.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // Revoking goes through a confirmation dialog, and deleteLink runs only from its
                // positive callback.
                DialogConfirm.Builder()
                    .setLayoutId(R.layout.ms_dialog_confirm_revoke_link_group)
                    .setPositiveCallback {
                        viewModel.deleteLink()
                    }.show(fragmentManager!!)
            }
        })
        btnShareLink.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // The QR image is saved first. The share sheet then receives a title, a text that
                // combines the group name with currentLink, and qrCodeData.
                viewModel.saveQRCodeImage(activity)
                ShareContentBottomSheet.newInstance(
                    getString(R.string.ms_share),
                    getString(R.string.ms_content_share_link_group, viewModel.currentConversation!!.groupName, viewModel.currentLink),
                    viewModel.qrCodeData
                ).show(fragmentManager ?: childFragmentManager, ShareContentBottomSheet::class.java.simpleName)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This mirrors the early return in initView. Skipping here keeps the observers below from
        // touching lateinit views that were never assigned, and keeps data loading from starting.
        if (viewModel.currentConversation == null) return
        viewModel.isShowProcessing().observe(this, Observer {
            progressLoading.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        // The state value decides the layout. With 1, the cover is fully opaque and delete, share
        // and copy are shown. With 0, the cover is dimmed, create is offered, and the texts depend
        // on isAdmin. With -1, the cover is dimmed and every link action is hidden. Any other
        // value changes nothing in the when.
        viewModel.currentStateLiveData.observe(this, Observer {
            val data = viewModel.currentConversation
            val isAdmin = data!!.isAdmin
            when (it) {
                1 -> {
                    ivCover.alpha = 1.0f
                    tvTitle.setText(R.string.ms_invite_friend_join_group)
                    tvDescription.setText(R.string.ms_scan_this_qr)
                    btnCreateLink.visibility = View.GONE
                    btnDeleteLink.visibility = View.VISIBLE
                    btnShareLink.visibility = View.VISIBLE
                    viewCopy.visibility = View.VISIBLE
                }
                0 -> {
                    ivCover.alpha = 0.3f
                    tvTitle.setText(
                        if (isAdmin) R.string.ms_invite_friend_join_group
                        else R.string.ms_title_no_link_invite_group
                    )
                    tvDescription.setText(
                        if (isAdmin) R.string.ms_create_link_group_chat_mess
                        else R.string.ms_desc_no_link_invite_group
                    )
                    btnCreateLink.visibility = View.VISIBLE
                    btnDeleteLink.visibility = View.GONE
                    btnShareLink.visibility = View.GONE
                    viewCopy.visibility = View.GONE
                }
                -1 -> {
                    ivCover.alpha = 0.3f
                    tvTitle.setText(R.string.ms_invite_friend_join_group)
                    tvDescription.setText(R.string.ms_scan_this_qr)
                    btnCreateLink.visibility = View.GONE
                    btnDeleteLink.visibility = View.GONE
                    btnShareLink.visibility = View.GONE
                    viewCopy.visibility = View.GONE
                }
            }
            // This runs after the when so that for non-admins create and delete stay hidden,
            // whatever branch ran.
            if (!isAdmin) {
                btnCreateLink.visibility = View.GONE
                btnDeleteLink.visibility = View.GONE
            }
        })

        // A null bitmap only reveals reload, which calls createQRCode again, and the cover keeps
        // any earlier image. A non-null bitmap sets opacity from the current state: 1.0 when the
        // state is 1, otherwise 0.05, replacing the 0.3 the state observer applied.
        viewModel.bitmapQRCodeLiveData.observe(this, Observer<Bitmap?> {
            if (it == null) {
                btnReload.visibility = View.VISIBLE
            } else {
                ivCover.setImageBitmap(it)
                ivCover.alpha = if (viewModel.currentStateLiveData.value == 1) 1.0f else 0.05f
                btnReload.visibility = View.GONE
            }
        })

        // Both calls run only after all three observers are attached, so their results are
        // rendered. tvContent is set once from currentLink here and is not refreshed by any
        // observer in this file.
        viewModel.initData()
        viewModel.createQRCode()
        tvContent.text = viewModel.currentLink
    }

    companion object {
        fun newInstance(conversation: Conversation): QRCodeInviteToGroupFragment {
            val args = Bundle()
            // The conversation travels as a Gson JSON string under the same key that initView
            // reads.
            args.putString("ms_key_data", GsonProvider.gsonInstance.toJson(conversation))
            val fragment = QRCodeInviteToGroupFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
