/*
 * Dial-pad screen: key taps add digits, '*' or '#' to an edit field, and every text change clears
 * the cached validation and starts a background check. That check normalizes the number, validates
 * it and looks it up in the in-memory contact list. Results come back through view posts and are
 * stored in numberValid and currentPhoneNumber only while the field still holds the checked text;
 * they also switch between the contact name and the add-number link. The call button reads that
 * cached state: it rejects invalid or own numbers, calls numbers flagged isReeng directly, and
 * otherwise runs a contact search before calling or showing a notice dialog.
 */
package com.jalrolix.mochasdknew.ui.input_call

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.search.SearchHandler
import com.jalrolix.mochasdknew.ui.call.CallActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InputNumberCallFragment : BaseFragmentFullScreen() {
    private lateinit var constraintRoot: ConstraintLayout
    private lateinit var btnCall: AppCompatImageView
    private lateinit var btnCallVideo: AppCompatImageView
    private var btnClear: AppCompatImageView? = null
    private var tvCancel: AppCompatTextView? = null
    lateinit var tvAddNumber: AppCompatTextView
    lateinit var tvName: AppCompatTextView
    private lateinit var editNumber: AppCompatEditText
    private var searchHandler: SearchHandler? = null

    /**
     * Normalized number returned by CoreUtils.isValidPhoneNumber for the current text. It is reset
     * to null on each edit and filled in later, so it lags behind typing. Both the call and
     * add-contact actions read it.
     */
    var numberValid: String? = null
    /**
     * Contact entry for numberValid, set only when the in-memory lookup finds one. It lets the
     * call button skip the contact search for entries flagged isReeng.
     */
    private var currentPhoneNumber: PhoneNumber? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        fun newInstance(): InputNumberCallFragment {
            return InputNumberCallFragment()
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_input_number_call
    }

    /**
     * Every key, both call buttons, clear, cancel and the add link send their clicks to onClick on
     * this fragment. The watcher below handles font sizing and revalidation.
     */
    override fun initView(view: View, arguments: Bundle?) {
        super.initView(view, arguments)
        view.findViewById<View>(R.id.btnZero).setOnClickListener(this)
        view.findViewById<View>(R.id.btnOne).setOnClickListener(this)
        view.findViewById<View>(R.id.btnTwo).setOnClickListener(this)
        view.findViewById<View>(R.id.btnThree).setOnClickListener(this)
        view.findViewById<View>(R.id.btnFour).setOnClickListener(this)
        view.findViewById<View>(R.id.btnFive).setOnClickListener(this)
        view.findViewById<View>(R.id.btnSix).setOnClickListener(this)
        view.findViewById<View>(R.id.btnSeven).setOnClickListener(this)
        view.findViewById<View>(R.id.btnEight).setOnClickListener(this)
        view.findViewById<View>(R.id.btnNine).setOnClickListener(this)
        view.findViewById<View>(R.id.btnFunc1).setOnClickListener(this)
        view.findViewById<View>(R.id.btnFunc2).setOnClickListener(this)
        btnCall = view.findViewById(R.id.btnCall)
        btnCall.setOnClickListener(this)
        btnCallVideo = view.findViewById(R.id.btnVideoCall)
        btnCallVideo.setOnClickListener(this)
        view.findViewById<View>(R.id.btnClear).setOnClickListener(this)
        constraintRoot = view.findViewById(R.id.constraintRoot)
        editNumber = view.findViewById(R.id.tvNumber)
        tvName = view.findViewById(R.id.tvName)
        tvAddNumber = view.findViewById(R.id.btnAddNumber)
        tvAddNumber.setOnClickListener(this)
        view.findViewById<View>(R.id.btnCancel).setOnClickListener(this)
        editNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Text shrinks as more digits are typed, down to a minimum size
                var size = (36 - (editable?.length ?: 0) * 1.5f)
                // Example: 8 characters give 36 - 12 = 24dp. 11 characters give 19.5, which this
                // check clamps to 20, so from 11 characters on the size stays at 20dp.
                if (size < 20)
                    size = 20f
                if (editable != null) {
                    // The add link shows as soon as there is any text and hides when the field is
                    // emptied. checkValidNumber may change it again once its lookup finishes.
                    tvAddNumber.visibility =
                        if (Integer.valueOf(editable.length) != 0) View.VISIBLE else View.INVISIBLE
                }
                editNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
                if (editable != null) {
                    // Clearing both before the check means the call button sees no valid number
                    // until the background result for this exact text arrives.
                    currentPhoneNumber = null
                    numberValid = null
                    checkValidNumber()
                }


            }


        })
    }

    /**
     * Snapshots the trimmed text in number and validates a copy, numberCheck, on
     * Dispatchers.Default. UI changes are posted back to the view, and each post is skipped when
     * the view is already gone.
     */
    private fun checkValidNumber() {
        var number = editNumber.text.toString().trim()
        var numberCheck = number
        fragmentScope.launch(Dispatchers.Default) {
            // Convert the international prefix 84 to the local prefix 0
            if (numberCheck.startsWith("84"))
                // Example: 84912345678 becomes 0912345678. replaceFirst runs on the snapshot,
                // which still equals numberCheck at this point.
                numberCheck = number.replaceFirst("84", "0")
            // Star and hash are stripped only for validation; the field itself keeps them.
            numberCheck = numberCheck.replace("*", "")
            numberCheck = numberCheck.replace("#", "")
            val numberValid = CoreUtils.isValidPhoneNumber(numberCheck)
            if (numberValid != null) {
                view?.post {
                    // Ignores a result that is out of date because the user typed after this check
                    // began. The guard covers only this assignment.
                    if (editNumber.text.toString().trim() == number)
                        this@InputNumberCallFragment.numberValid = numberValid
                }
                // Looks the normalized number up in the contact handler's in-memory data, from
                // inside the background coroutine.
                val phoneNumber = ContactHandler.getInstance(requireContext())
                    .findPhoneNumberInMem(numberValid)
                if (phoneNumber != null) {
                    view?.post {
                        if (editNumber.text.toString().trim() == number)
                            currentPhoneNumber = phoneNumber
                        // A saved contact shows its display name in place of the add link. A known
                        // number that is not a contact shows the add link and hides the name.
                        if (phoneNumber.isContact) {
                            tvName.text = phoneNumber.showName
                            tvName.visibility = View.VISIBLE
                            tvAddNumber.visibility = View.GONE
                        } else {
                            tvAddNumber.post {
                                tvAddNumber.visibility = View.VISIBLE
                                tvName.visibility = View.GONE
                            }
                        }
                        if (phoneNumber.isReeng) {
                            numberValid == ReengAccountHandler.getInstance(requireContext()).myNumber
                        }
                    }
                } else {
                    // Valid number with no entry in memory: keep offering to add it as a contact.
                    view?.post {
                        tvAddNumber.visibility = View.VISIBLE

                    }
                }
            } else {
                // Invalid number: hide any name left from earlier text. The add link keeps
                // whatever state the watcher set.
                view?.post { tvName.visibility = View.GONE }
            }
        }
    }

    /**
     * Pads the root by the top inset plus 10dp converted to pixels, and by the bottom inset at the
     * bottom.
     */
    override fun insetsView(rootView: View, top: Int, bottom: Int) {
        rootView.setPadding(0, top + Utils.dpToPx(10f, requireContext()), 0, bottom)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when {
            v.id == R.id.btnCancel -> activity?.onBackPressed()
            v.id == R.id.btnAddNumber -> {
                // Opens the system contact editor prefilled with numberValid, which is still null
                // if validation has not finished. The extra asks the editor to close once the
                // contact is saved.
                val intent = Intent(Intent.ACTION_INSERT)
                intent.type = ContactsContract.Contacts.CONTENT_TYPE
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberValid)
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    intent.putExtra(
                        "finishActivityOnSaveCompleted",
                        true
                    )
                }
                startActivity(intent)
            }
            v.id == R.id.btnCall -> {
                // A tap right after typing can land here, because numberValid is filled only after
                // the background check posts its result.
                if (numberValid == null || numberValid?.isEmpty() == true) {
                    ToastUtils.showToast(requireContext(), R.string.ms_phone_invalid)
                } else {
                    // Compares the normalized number with the account's own number.
                    if (numberValid!! == ReengAccountHandler.getInstance(requireContext()).myNumber)
                        ToastUtils.showToast(requireContext(), R.string.ms_not_call_yourself)
                    else {
                        // Numbers already resolved with isReeng set skip the search and start the
                        // call at once.
                        if (currentPhoneNumber != null && currentPhoneNumber!!.isReeng)
                            CallActivity.startCallActivity(
                                requireContext(),
                                numberValid!!, false
                            )
                        else {
                            // Unknown or non-user number: search contacts before calling
                            showDialogLoading()
                            // Runs the search on the AppExecutors dispatcher. The context check
                            // stops it when the fragment is detached. The SearchHandler is created
                            // on the first search and reused on later taps.
                            fragmentScope.launch(AppExecutors.getInstance().dispatcher) {
                                context?.let {
                                    if (searchHandler == null)
                                        searchHandler = SearchHandler(it)
                                    searchHandler?.let { searchHandler ->
                                        val result = searchHandler.searchContact(
                                            numberValid!!,
                                            ContactHandler.getInstance(it).listPhoneNumber!!,
                                            true
                                        )
                                        // With a result, the loading dialog is hidden on the view
                                        // thread and the first match decides: isReeng starts the
                                        // call, and anything else shows the not-chat notice.
                                        result?.let {
                                            view?.post {
                                                hideDialogLoading()
                                                if (result.size > 0) {
                                                    val number = result[0]
                                                    if (number.isReeng) {
                                                        CallActivity.startCallActivity(
                                                            requireContext(),
                                                            numberValid!!, false
                                                        )
                                                    } else {
                                                        // DialogConfirm.Builder(1) with only a positive
                                                        // button serves as a plain notice. It is shown on
                                                        // fragmentManager, or on childFragmentManager when
                                                        // that is null.
                                                        DialogConfirm.Builder(1)
                                                            .setTitle(R.string.ms_notify_title)
                                                            .setMessage(
                                                                getString(
                                                                    R.string.ms_not_chat_to_not_user,
                                                                    MochaSDKManager.getInstance().applicationName
                                                                )
                                                            )
                                                            .setButtonPositive(R.string.ms_agree)
                                                            .show(fragmentManager ?: childFragmentManager)
                                                    }
                                                } else {
                                                    // An empty result shows the not-call notice, naming
                                                    // the host application taken from MochaSDKManager.
                                                    DialogConfirm.Builder(1)
                                                        .setTitle(R.string.ms_notify_title)
                                                        .setMessage(
                                                            getString(
                                                                R.string.ms_not_call_to_not_user,
                                                                MochaSDKManager.getInstance().applicationName
                                                            )
                                                        )
                                                        .setButtonPositive(R.string.ms_agree)
                                                        .show(fragmentManager ?: childFragmentManager)
                                                }
                                            }
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }
            v.id == R.id.btnVideoCall -> {
            }
            v.id == R.id.btnClear -> {
                val editable: Editable? = editNumber.text
                val length: Int = editable?.length ?: 0
                // Removes one trailing character and does nothing on an empty field. setText fires
                // the watcher again, so the shorter number is resized and revalidated.
                if (length > 0) {
                    val currentText = editNumber.text!!.toString()
                    val data = currentText.substring(0, length - 1)
                    editNumber.setText(data)
                }
            }
            // append also fires the watcher, so each key press starts a fresh validation of the
            // whole text.
            v.id == R.id.btnZero -> editNumber.append("0")
            v.id == R.id.btnOne -> editNumber.append("1")
            v.id == R.id.btnTwo -> editNumber.append("2")
            v.id == R.id.btnThree -> editNumber.append("3")
            v.id == R.id.btnFour -> editNumber.append("4")
            v.id == R.id.btnFive -> editNumber.append("5")
            v.id == R.id.btnSix -> editNumber.append("6")
            v.id == R.id.btnSeven -> editNumber.append("7")
            v.id == R.id.btnEight -> editNumber.append("8")
            v.id == R.id.btnNine -> editNumber.append("9")
            v.id == R.id.btnFunc1 -> editNumber.append("*")
            v.id == R.id.btnFunc2 -> editNumber.append("#")
        }


    }
}
