/*
 * Runs the group-creation screen: it shows the contacts held in the shared MainViewModel, takes a
 * group name and an optional avatar, and asks CreateGroupViewModel to create the group.
 * currentFilePath, the avatar path, is set by one of two routes before AvatarGroupCropFragment
 * opens: a camera capture into a newly created file, or a gallery pick resolved to a path on a
 * background dispatcher. cropSuccess then stores and previews the final path. The bottom-sheet
 * menu checks permissions per API level and either starts the picker, requests permissions or
 * shows a settings dialog, and onRequestPermissionsResult resumes the same action once every
 * permission is granted. On a result with code 200 and a conversation, any stored path goes to
 * changeAvatar, two back-stack entries are popped and the new conversation is shown.
 */
package com.jalrolix.mochasdknew.ui.create_group

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.ui.contact.ContactFragment
import com.jalrolix.mochasdknew.ui.crop_image.AvatarGroupCropFragment
import com.jalrolix.mochasdknew.ui.dialog.BottomSheetMenuDialog
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.requestPermission
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogOpenSettingRequestPermission
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.RoundedImageView
import com.jalrolix.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File
import java.util.ArrayList

class CreateGroupFragment : BaseFragmentFullScreen() {
    /**
     * Activity-scoped, so the same instance is seen by other screens of the host activity; its
     * listContactSelect is both the member list shown here and the list sent with the create
     * request.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Fragment-scoped and built through the host's viewModelFactory, which requires the host
     * activity to be a MainChatActivity because of the cast in onCreate.
     */
    private lateinit var createGroupViewModel: CreateGroupViewModel

    private lateinit var edtNameGroup: TextInputEditText
    private lateinit var imgAvatar: RoundedImageView
    private lateinit var tvCreateGroup: AppCompatTextView
    private lateinit var recyclerViewMember: RecyclerView
    private lateinit var tvChooseAvatar: AppCompatTextView
    private lateinit var tvCountMember: AppCompatTextView

    /**
     * Created only when listContactSelect is non-null in initView; otherwise it stays null and the
     * member list stays empty.
     */
    private var memberAdapter: MemberAdapter? = null

    /**
     * Avatar path picked so far. It is set just before the camera starts (the file the camera
     * writes into), after a gallery URI is resolved, and by cropSuccess. It is read when the
     * create result arrives, so whatever it holds at that moment is passed to changeAvatar.
     */
    var currentFilePath: String? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        val viewModelFactory: ViewModelProvider.Factory =
            (requireActivity() as MainChatActivity).viewModelFactory
        createGroupViewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(CreateGroupViewModel::class.java)

        // The observer uses the fragment itself as lifecycle owner, so it is registered once in
        // onCreate rather than per view. Each emission first closes the loading dialog opened in
        // onClick. A null response, any code other than 200, or a 200 without a conversation all
        // end in the same generic error toast.
        createGroupViewModel.createGroupResultLiveData
            .observe(this) { createGroupResponse ->
                hideDialogLoading()
                if (createGroupResponse != null) {
                    if (createGroupResponse.code == 200 && createGroupResponse.conversation != null) {
                        createGroupResponse.conversation?.let {
                            // The avatar is applied only after the group exists, because
                            // changeAvatar takes the new conversation; with no image picked this
                            // step is skipped.
                            currentFilePath?.let { path ->
                                createGroupViewModel.changeAvatar(path, it)
                            }
                            val conversationKey = it.conversationKey
                            Timber.d("create group success")
                            // Animation is switched off on this fragment and, when present and a
                            // BaseFragmentFullScreen, on the fragment tagged with
                            // ContactFragment's class name, before the two pops below.
                            useAnimation = false
                            fragmentManager?.let {
                                it.findFragmentByTag(ContactFragment::class.java.name)?.let { fragment ->
                                    if (fragment is BaseFragmentFullScreen) {
                                        fragment.useAnimation = false
                                    }
                                }
                            }

                            // The keyboard is hidden while edtNameGroup is still attached, before
                            // the pops tear the view down.
                            Utils.hideKeyboard(activity, edtNameGroup)
                            // Two immediate pops remove this entry and the one beneath it. The
                            // conversation key was read beforehand, so showConversation can open
                            // the new group after the stack has changed.
                            fragmentManager?.popBackStackImmediate()
                            fragmentManager?.popBackStackImmediate()
                            mainViewModel.showConversation(conversationKey)
                        }
                    } else {
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.ms_error_occur)
                        )
                    }
                } else {
                    ToastUtils.showToast(
                        requireContext(),
                        getString(R.string.ms_error_occur)
                    )
                }
            }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        edtNameGroup = view.findViewById(R.id.edtGroupName)
        imgAvatar = view.findViewById(R.id.imgAvatar)
        tvCreateGroup = view.findViewById(R.id.tvCreate)
        recyclerViewMember = view.findViewById(R.id.recyclerMember)
        tvChooseAvatar = view.findViewById(R.id.tvChooseAvatar)
        tvCountMember = view.findViewById(R.id.tvCountMember)

        // The list and counter are set up only when a selection exists. The counter formats the
        // selection size over a fixed 500 into ms_number_per_max_member; for example, three
        // contacts give "3/500".
        mainViewModel.listContactSelect?.let {
            memberAdapter = MemberAdapter()
            memberAdapter?.submitList(it)
            recyclerViewMember.layoutManager =
                CustomLinearLayoutManager(recyclerViewMember.context, RecyclerView.VERTICAL, false)
            recyclerViewMember.adapter = memberAdapter
            tvCountMember.text = getString(
                R.string.ms_number_per_max_member,
                "${it.size}/500"
            )
        }

        // Focus is requested at once, while showing the keyboard is posted on the view to run 200
        // ms later.
        edtNameGroup.requestFocus()
        view.postDelayed({
            Utils.showKeyboard(activity, edtNameGroup)
        }, 200)

        // Both clicks are handled by this fragment's onClick, which dispatches on the view id.
        tvCreateGroup.setOnClickListener(this)
        tvChooseAvatar.setOnClickListener(this)

        edtNameGroup.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // The create button is visible only for non-blank names: "  " trims to length 0 and
            // hides it, while " A " trims to 1 and shows it. onClick still substitutes a default
            // name if the text is blank when clicked.
            override fun afterTextChanged(s: Editable?) {
                tvCreateGroup.visibility = if (s?.trim()?.length!! > 0) View.VISIBLE
                else View.GONE
            }
        })
    }

    /**
     * Margins are applied only while isSetInset is false. The back icon's top margin becomes the
     * top inset plus 5 dp; for example, a 24 px inset with dpToPx(5) giving 15 yields 39. The
     * bottom inset becomes bottom padding on the root view.
     */
    override fun insetsView(view: View, topMargin: Int, bottomMargin: Int) {
        if (!isSetInset) {
            icBackToolbar?.let {
                val params = it.layoutParams
                // The cast requires the icon's parent to be a ConstraintLayout; the params are
                // assigned back so the view picks up the new margin.
                if (params != null) {
                    (params as ConstraintLayout.LayoutParams).topMargin =
                        topMargin + Utils.dpToPx(5F, requireContext())
                    icBackToolbar?.layoutParams = params
                }
            }
            view.setPadding(0, 0, 0, bottomMargin)
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_create_group
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.tvCreate -> {
                // Nothing happens when the selection is null or empty.
                mainViewModel.listContactSelect?.let {
                    if (it.isNotEmpty()) {
                        // The labelled run block lets return@t leave only this block when offline,
                        // which skips both the loading dialog and the request.
                        run t@{
                            var groupName: String = edtNameGroup.text.toString().trim()

                            // A blank name falls back to the ms_group string, so the request never
                            // carries an empty name.
                            if (groupName.isEmpty()) {
                                groupName = getString(R.string.ms_group)
                            }
                            Timber.d("start create group")
                            if (!NetworkStateHelper.getInstance(requireContext())
                                    .isConnectedNetwork()
                            ) {
                                ToastUtils.showToast(
                                        requireContext(), getString(R.string.ms_no_internet_connection)
                                )
                                return@t
                            }
                            // The dialog opened here is closed by the createGroupResultLiveData
                            // observer in onCreate once a result arrives.
                            showDialogLoading(R.string.ms_creating)
                            createGroupViewModel.createGroup(groupName, it)
                        }
                    }
                }
            }
            R.id.tvChooseAvatar -> showBottomSheetSelectImage()
        }
    }

    /**
     * Only RESULT_OK is handled. A cancelled camera or picker changes nothing on screen, and
     * currentFilePath keeps whatever value it had, including the camera file path stored before
     * launch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The capture result intent is ignored; the camera wrote into the file whose path
            // startCaptureImage already stored, so that path goes straight to the crop screen.
            if (requestCode == REQUEST_TAKE_IMAGE) {
                (activity as MainChatActivity).addFragment(
                        AvatarGroupCropFragment.newInstance(
                                currentFilePath
                        )
                )
            } else if (requestCode == REQUEST_SELECT_IMAGE && data != null) {
                val uri = data.data
                if (uri != null) {
                    // Turning the content URI into a file path runs on the app's background
                    // dispatcher. getRealPath is tried first and getPath only if it returns null.
                    // If both return null, currentFilePath is left null and no crop screen opens.
                    fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
                        currentFilePath = FileUtils.getRealPath(requireContext(), uri)
                        if (currentFilePath == null) {
                            currentFilePath = FileUtils.getPath(requireContext(), uri)
                        }
                        currentFilePath?.let {
                            // The fragment transaction is started from a Main-dispatched child
                            // coroutine, since fragments are added on the main thread.
                            launch(Dispatchers.Main) {

                                (activity as MainChatActivity).addFragment(
                                        AvatarGroupCropFragment.newInstance(
                                                currentFilePath
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the earlier source path with the cropped file and previews it in the avatar view.
     * This is the path later handed to changeAvatar.
     */
    fun cropSuccess(filePath: String) {
        currentFilePath = filePath
        ImageShowManager.showImageLocal(imgAvatar, currentFilePath)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single non-granted entry clears the flag and stops the loop. An empty grantResults
        // array leaves the flag true.
        var isAllowedAllPermission = true

        for (element in grantResults) {
            if (element != PackageManager.PERMISSION_GRANTED) {
                isAllowedAllPermission = false
                break
            }
        }

        // With every permission granted, the action that asked for them is resumed. On any denial
        // nothing happens, and the user has to pick the menu item again.
        if (isAllowedAllPermission) {
            // 1010: camera request, 1009: gallery request
            when (requestCode) {
                1010 -> {
                    startCaptureImage()
                }
                1009 -> {
                    selectImage()
                }
            }
        }
    }

    /**
     * Builds three menu items with menuId 0 (camera), 1 (gallery) and 2 (exit). The click handler
     * below has branches only for 0 and 1.
     */
    private fun showBottomSheetSelectImage() {
        val listMenuItem: MutableList<MenuItem> = ArrayList()
        listMenuItem.add(
                MenuItem(R.string.ms_take_image, 0, R.drawable.ms_ic_message_camera)
        )
        listMenuItem.add(
                MenuItem(
                        R.string.ms_select_from_gallery,
                        1,
                        R.drawable.ms_ic_message_photo
                )
        )
        listMenuItem.add(MenuItem(R.string.ms_exit, 2, R.drawable.ms_ic_menu_exit))
        val menuFragment = BottomSheetMenuDialog.newInstance()
        menuFragment.setListMenu(listMenuItem)
        menuFragment.setItemClick { menuItem ->
            when (menuItem.menuId) {
                0 -> {
                    if (isActivityAlive(this)) {
                        // On API 33 and above, capture checks only CAMERA. If it is declined and
                        // checkPermissionStatus returns 2, a settings dialog is shown instead of a
                        // new request. Any other status re-requests with code 1010, which
                        // onRequestPermissionsResult turns back into startCaptureImage.
                        if (Build.VERSION.SDK_INT >= 33) {
                            if (declinedPermission(
                                    activity,
                                    android.Manifest.permission.CAMERA
                                )
                            ) {
                                val statusPermission =
                                    checkPermissionStatus(
                                        activity,
                                        android.Manifest.permission.CAMERA
                                    )
                                if (statusPermission == 2) {
                                    showDialogOpenSettingRequestPermission(
                                        activity,
                                        getString(
                                            R.string.ms_open_setting_permission,
                                            getString(R.string.ms_permission_camera)
                                        )
                                    )
                                } else {
                                    requestPermission(
                                        this,
                                        android.Manifest.permission.CAMERA,
                                        1010
                                    )
                                }
                            } else {
                                startCaptureImage()
                            }
                        } else {
                            // Below API 33, CAMERA and WRITE_EXTERNAL_STORAGE are checked
                            // separately and each declined one is collected. A status of 2 for
                            // either switches the whole flow to the settings dialog. For example,
                            // camera declined with another status plus storage declined with
                            // status 2 gives two entries and allowOpenSetting true, so no request
                            // is made.
                            val listPermission: MutableList<String> = ArrayList()
                            var allowOpenSetting = false
                            if (declinedPermission(
                                    activity,
                                    android.Manifest.permission.CAMERA
                                )
                            ) {
                                listPermission.add(android.Manifest.permission.CAMERA)

                                if (checkPermissionStatus(
                                        activity,
                                        android.Manifest.permission.CAMERA
                                    ) == 2
                                ) {
                                    allowOpenSetting = true
                                }
                            }
                            if (declinedPermission(
                                    activity,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            ) {
                                listPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                if (checkPermissionStatus(
                                        activity,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) == 2
                                ) {
                                    allowOpenSetting = true
                                }
                            }
                            // An empty list means neither permission is declined, so capture
                            // starts directly.
                            if (listPermission.isEmpty()) {
                                startCaptureImage()
                            } else if (allowOpenSetting) {
                                showDialogOpenSettingRequestPermission(
                                    activity,
                                    getString(
                                        R.string.ms_open_setting_permission,
                                        getString(R.string.ms_permission_camera_and_storage)
                                    )
                                )
                            } else {
                                requestPermissions(
                                    this,
                                    listPermission,
                                    1010
                                )
                            }
                        }
                    }
                }
                1 -> {
                    if (isActivityAlive(this)) {
                        // Gallery on API 33 and above collects READ_MEDIA_IMAGES and
                        // READ_MEDIA_VIDEO the same way the camera branch does below 33, using
                        // request code 1009.
                        if (Build.VERSION.SDK_INT >= 33) {
                            val listPermission: MutableList<String> = ArrayList()
                            var allowOpenSetting = false
                            if (declinedPermission(
                                    activity,
                                    android.Manifest.permission.READ_MEDIA_IMAGES
                                )
                            ) {
                                listPermission.add(android.Manifest.permission.READ_MEDIA_IMAGES)
                                if (checkPermissionStatus(
                                        activity,
                                        android.Manifest.permission.READ_MEDIA_IMAGES
                                    ) == 2
                                ) {
                                    allowOpenSetting = true
                                }
                            }
                            if (declinedPermission(
                                    activity,
                                    android.Manifest.permission.READ_MEDIA_VIDEO
                                )
                            ) {
                                listPermission.add(android.Manifest.permission.READ_MEDIA_VIDEO)
                                if (checkPermissionStatus(
                                        activity,
                                        android.Manifest.permission.READ_MEDIA_VIDEO
                                    ) == 2
                                ) {
                                    allowOpenSetting = true
                                }
                            }
                            if (listPermission.isEmpty()) {
                                selectImage()
                            } else if (allowOpenSetting) {
                                showDialogOpenSettingRequestPermission(
                                    activity,
                                    getString(
                                        R.string.ms_open_setting_permission,
                                        getString(R.string.ms_permission_images_video)
                                    )
                                )
                            } else {
                                requestPermissions(
                                    this,
                                    listPermission,
                                    1009
                                )
                            }
                        } else {
                            // Below API 33 only READ_EXTERNAL_STORAGE is checked, following the
                            // same single-permission pattern as the camera branch on API 33 and
                            // above.
                            if (declinedPermission(
                                    activity,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                                )
                            ) {
                                val statusPermission =
                                    checkPermissionStatus(
                                        activity,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                                    )
                                if (statusPermission == 2) {
                                    showDialogOpenSettingRequestPermission(
                                        activity,
                                        getString(
                                            R.string.ms_open_setting_permission,
                                            getString(R.string.ms_permission_read_storage)
                                        )
                                    )
                                } else {
                                    requestPermission(
                                        this,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        1009
                                    )
                                }
                            } else {
                                selectImage()
                            }
                        }
                    }
                }
            }
        }
        // fragmentManager is asserted non-null, so the menu can only be shown while the fragment
        // is attached.
        menuFragment.show(fragmentManager!!, BottomSheetMenuDialog::class.java.name)
    }

    /**
     * The keyboard is hidden before the base class tears down the view, while edtNameGroup is
     * still attached.
     */
    override fun onDestroyView() {
        Utils.hideKeyboard(activity, edtNameGroup)
        super.onDestroyView()
    }

    /**
     * Creates the target file on the background dispatcher, named from the current time. Then, on
     * Main, it stores the file's path and exposes the file through FileProvider under the SDK's
     * fileAuthor authority, so the camera app can write there via EXTRA_OUTPUT.
     */
    private fun startCaptureImage() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                // Create the File where the photo should go
                fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
                    try {
                        // If creating the file throws, the catch below logs it and the camera is
                        // never launched.
                        val photoFile: File? = FileUtils.createImageFile(context!!, TimerHelper.getCurrentTime().toString())
                        launch(Dispatchers.Main) {
                            // Continue only if the File was successfully created
                            photoFile?.also {
                                // The path must be stored before startActivityForResult, because
                                // onActivityResult reads the captured image only through this
                                // field, never from the result intent.
                                currentFilePath = it.absolutePath
                                val photoURI: Uri = FileProvider.getUriForFile(
                                    context!!,
                                    MochaSDKManager.getInstance().fileAuthor,
                                    it
                                )
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                startActivityForResult(takePictureIntent, REQUEST_TAKE_IMAGE)
                            }
                        }
                    } catch (ex: Exception) {
                        Log.e(javaClass.canonicalName, "startCaptureImage", ex)
                    }
                }
            }
        }
    }

    /**
     * Picks from the external images collection; the returned content URI is resolved to a path in
     * onActivityResult under REQUEST_SELECT_IMAGE.
     */
    private fun selectImage() {
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(i, REQUEST_SELECT_IMAGE)
    }

    companion object {
        /**
         * Activity-result codes for this fragment, separate from the 1009 and 1010 permission
         * request codes used in onRequestPermissionsResult.
         */
        private const val  REQUEST_TAKE_IMAGE = 1
        private const val REQUEST_SELECT_IMAGE = 2
        /**
         * The arguments bundle is empty; the screen takes its members from MainViewModel instead.
         */
        fun newInstance(): CreateGroupFragment {
            val args = Bundle()
            val fragment = CreateGroupFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
