/*
 * Lets the user build a survey for one conversation from a question, two or more answer options
 * and two switches, then sends it through SurveyViewModel. newInstance stores the conversation key
 * in the arguments; onCreate uses that key to load the conversation, and initView binds the views
 * and click listeners. Each option is an edit text inside viewOption: tvAddOption appends one, and
 * a tap on an option's right-end close icon, caught in onTouch, removes it and renumbers the later
 * hints. The create button checks the input, registers one observer on the create result, and then
 * starts the request.
 */
package com.jalrolix.mochasdknew.ui.survey

import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.getToPx
import com.jalrolix.mochasdknew.util.isActivityAlive

/**
 * Implements OnTouchListener itself, so every option edit text built in addEdtOption shares
 * onTouch to detect taps on its close icon.
 */
class CreateSurveyFragment : BaseFragmentFullScreen(), View.OnTouchListener {

    private var tvCancel: AppCompatTextView? = null

    private var btnCreateSurvey: AppCompatButton? = null

    private var titleSurvey: AppCompatEditText? = null

    /**
     * Holds only AppCompatEditText children, one per option; the casts in onClick, options and
     * removeEditOption depend on that.
     */
    private var viewOption: LinearLayout? = null

    private var tvAddOption: AppCompatTextView? = null

    private var swEnableAddOption: SwitchCompat? = null

    private var swMultipleChoice: SwitchCompat? = null

    private var surveyViewModel: SurveyViewModel? = null

    private var conversation: Conversation? = null

    /**
     * Set the first time the create button passes validation, so later presses reuse the same
     * observer instead of adding another one.
     */
    private var isObserve: Boolean = false

    /**
     * Pool of detached option views that addEdtOption takes from before it builds a new one.
     */
    private var cacheEdtOption: MutableList<AppCompatEditText>? = null

    /**
     * The view that got the last ACTION_DOWN, so that ACTION_UP removes an option only when the
     * press started on that same option; it is reset to null after each up event.
     */
    private var editTouchDown: View? = null

    override fun onClick(v: View) {
        super.onClick(v)
        when (v) {
            tvCancel -> {
                activity?.onBackPressed()
            }
            // The checks run in this order: non-empty trimmed title, at least two option views,
            // then each option non-empty and unique. The first failure shows a toast and stops, so
            // the request only runs once every check passes.
            btnCreateSurvey -> {
                val question = titleSurvey?.text?.trim()?.toString() ?: ""
                if (question.isEmpty()) {
                    ToastUtils.showToast(activity, R.string.ms_please_input_title_survey)
                } else {
                    viewOption?.let { viewGroup ->
                        val childCount = viewGroup.childCount
                        if (childCount < 2) {
                            // ít nhất phải có 2 option
                            ToastUtils.showToast(activity, R.string.ms_please_add_option)
                        } else {
                            val options = ArrayList<String>()
                            for (i in 0 until childCount) {
                                // Trimmed text is compared, so "Yes" and " Yes " count as
                                // duplicates and an option of only spaces counts as empty.
                                val text = (viewGroup.get(i) as AppCompatEditText).text?.trim()
                                    ?.toString()
                                if (text.isNullOrEmpty()) {
                                    ToastUtils.showToast(
                                        activity,
                                        R.string.ms_option_can_not_empty
                                    )
                                    return
                                } else {
                                    if (!options.contains(text)) {
                                        options.add(text)
                                    } else {
                                        ToastUtils.showToast(
                                            activity,
                                            R.string.ms_same_option_vote_error
                                        )
                                        return
                                    }
                                }
                            }
                            if (!isObserve) {
                                isObserve = true
                                // The fragment is the lifecycle owner, so results only arrive
                                // while it is started. On success the screen closes. On any other
                                // state, a non-admin without create-vote permission in the
                                // conversation gets the permission toast; everyone else gets the
                                // generic error toast.
                                surveyViewModel?.createSurveyLiveData()?.observe(this, Observer { resource ->
                                    if (isActivityAlive(this)) {
                                        hideDialogLoading()
                                        when (resource.state) {
                                            Resource.State.SUCCESS -> {
                                                activity?.onBackPressed()
                                            }
                                            else -> {
                                                conversation?.let {
                                                    if (!it.isAdmin
                                                        && !it.isPermissionGroupCreateVote()
                                                    ) {
                                                        ToastUtils.showToast(
                                                            activity,
                                                            R.string.ms_title_admin_off_permission
                                                        )
                                                        return@Observer
                                                    }
                                                }
                                                ToastUtils.showToast(
                                                    activity,
                                                    R.string.ms_error_but_undefined
                                                )
                                            }
                                        }
                                    }
                                })
                            }
                            // The loading dialog opens before the request and is hidden by the
                            // observer above, whatever the result.
                            showDialogLoading(R.string.ms_loading)
                            // create survey
                            surveyViewModel?.createSurvey(
                                question,
                                options,
                                swEnableAddOption!!.isChecked,
                                swMultipleChoice!!.isChecked,
                                conversation!!
                            )
                        }
                    }
                }
            }
            tvAddOption -> {
                addEdtOption()
            }
        }
    }

    private fun addEdtOption() {
        // Reuses the first cached view and clears its text. Its hint and layout params are left as
        // they were set when it was built.
        val edtOption = if (!cacheEdtOption.isNullOrEmpty()) {
            cacheEdtOption!!.removeAt(0).also {
                it.setText("")
            }
        } else {
            // A new option takes the survey edit text style, a top margin, a close drawable at its
            // end and this fragment as its touch listener. Its hint is numbered from the current
            // child count plus one, so with two options it reads as option 3.
            AppCompatEditText(
                ContextThemeWrapper(requireContext(), R.style.MSEditTextApp_Survey),
                null,
                0
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = DimensionValue.paddingHorizontalPage
                }
                hint = getString(
                    R.string.ms_plan_option,
                    viewOption!!.childCount + 1
                )
                setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ms_ic_close_fill,
                    0
                )
                setOnTouchListener(this@CreateSurveyFragment)
            }
        }
        viewOption?.addView(edtOption)
    }

    /**
     * Unlike the check in onClick, this skips empty options and collapses duplicates rather than
     * rejecting them. onBackPress only uses its size to decide whether there is unsaved input.
     */
    private val options: ArrayList<String>
        get() {
            val options = ArrayList<String>()
            viewOption?.let { viewGroup ->
                val childCount = viewGroup.childCount
                for (i in 0 until childCount) {
                    val text =
                        (viewGroup.get(i) as AppCompatEditText).text?.trim()?.toString()
                    if (!text.isNullOrEmpty()) {
                        if (!options.contains(text)) {
                            options.add(text)
                        }
                    }
                }
            }
            return options
        }

    /**
     * Finds the index of the edit text, passes focus to the next option (or to the previous one if
     * this is the last), renumbers the hints after it and then detaches it.
     */
    private fun removeEditOption(editText: AppCompatEditText) {
        val childCount = viewOption!!.childCount
        var position = 0
        for (i in 0 until childCount) {
            if (viewOption!!.get(i) == editText) {
                position = i
                // move focus to a neighbouring option before removing this one
                if (editText.isFocused) {
                    val neighbour = if (i == viewOption!!.childCount - 1) i - 1 else i + 1
                    (viewOption!!.get(neighbour) as AppCompatEditText).requestFocus()
                }
                break
            }
        }
        // renumber the hints of the options after the removed one
        for (j in position + 1 until viewOption!!.childCount) {
            (viewOption!!.get(j) as AppCompatEditText).hint =
                getString(R.string.ms_plan_option, j)
        }
        viewOption?.removeView(editText)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_create_survey
    }

    /**
     * Leaves the screen if the key is missing or empty, or if the view model still has no
     * conversation after loadConversation. Otherwise it caches that conversation for the
     * permission check and the create call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surveyViewModel =
            ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory).get(
                SurveyViewModel::class.java
            )
        // The same argument key that newInstance writes.
        val conversationKey = arguments?.getString("conversation_key")
        if (conversationKey.isNullOrEmpty()) {
            activity?.onBackPressed()
            return
        } else {
            surveyViewModel?.loadConversation(conversationKey)
        }
        if (surveyViewModel?.conversation == null) {
            activity?.onBackPressed()
            return
        }
        conversation = surveyViewModel?.conversation
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        view.apply {
            setAppBar(findViewById(R.id.appBar))
            tvCancel = findViewById(R.id.tvCancel)
            titleSurvey = findViewById(R.id.edtTitleSurvey)
            viewOption = findViewById(R.id.viewOption)
            tvAddOption = findViewById(R.id.tvAddOption)
            swEnableAddOption = findViewById(R.id.swAddOption)
            swMultipleChoice = findViewById(R.id.swSelectMulti)
            btnCreateSurvey = findViewById(R.id.btnCreateSurvey)
            btnCreateSurvey?.setOnClickListener(this@CreateSurveyFragment)
            tvAddOption?.setOnClickListener(this@CreateSurveyFragment)
            tvCancel?.setOnClickListener(this@CreateSurveyFragment)

            // Only the two options built into the layout get hints here; the ones added later get
            // theirs in addEdtOption.
            viewOption?.findViewById<AppCompatEditText>(R.id.edtOption1)?.hint =
                getString(R.string.ms_plan_option, 1)
            viewOption?.findViewById<AppCompatEditText>(R.id.edtOption2)?.hint =
                getString(R.string.ms_plan_option, 2)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the window resize above the keyboard while this screen is shown; onDestroyView and
        // onBackPress set it back to adjust nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        } else {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    private fun removeEdtOption(editText: AppCompatEditText) {
        // cache edittext option
        if (cacheEdtOption == null) {
            cacheEdtOption = ArrayList()
        }
        cacheEdtOption?.add(editText)
        viewOption?.removeView(editText)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    /**
     * A tap removes an option only when the press starts and ends on the same view and the up
     * event lands near the right edge. The check is event.x + getToPx(15) between width -
     * getToPx(16) and width. If getToPx(15) is 45 and getToPx(16) is 48 on a view 900 wide, x must
     * be between 807 and 855.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                editTouchDown = v
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (v == editTouchDown) {
                    val width = event.x + getToPx(15)
                    if (width >= v!!.width - getToPx(16)
                        && event.x + getToPx(15) <= v.width
                    ) {
                        removeEditOption(v as AppCompatEditText)
                    }
                }
                editTouchDown = null
            }
        }
        // Returning false lets the edit text still handle the touch itself, for focus and cursor
        // placement.
        return false
    }


    /**
     * Only non-empty option text counts as unsaved input; a typed title alone does not bring up
     * the dialog. When the dialog is shown the back press is consumed, and only the positive
     * button resets the input mode and pops the back stack.
     */
    override fun onBackPress(): Boolean {
        if (options.size > 0) {
            DialogConfirm.Builder()
                .setButtonNegative(R.string.ms_cancel)
                .setButtonPositive(R.string.ms_exit)
                .setMessage(R.string.ms_confirm_dismiss_select_option)
                .setTitle(R.string.ms_confirm_un_save_vote)
                .setPositiveCallback {
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                    fragmentManager?.popBackStack()
                }.show(fragmentManager ?: childFragmentManager)
            return true
        } else {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        return super.onBackPress()
    }

    companion object {
        /**
         * The key is stored under "conversation_key", which onCreate reads to load the
         * conversation.
         */
        fun newInstance(conversationKey: String): CreateSurveyFragment {
            val bundle = Bundle().apply {
                putString("conversation_key", conversationKey)
            }
            return CreateSurveyFragment().apply {
                arguments = bundle
            }
        }
    }
}
