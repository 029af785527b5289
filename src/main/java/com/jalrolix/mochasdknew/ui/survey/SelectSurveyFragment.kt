package com.jalrolix.mochasdknew.ui.survey

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.Survey
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.util.ToastUtils

/**
 * The survey detail that a survey message of the chat opens: the question, each option with its
 * votes, and a vote button. A survey with choice 2 takes several answers, any other one answer;
 * a closed survey (close 1) only shows the results. The arrow of an option with votes opens who
 * voted for it. The vote goes through SurveyViewModel.voteOption, which also posts the survey
 * message to the group.
 */
class SelectSurveyFragment : BaseFragmentFullScreen(), SurveyOptionAdapter.SurveyOptionAdapterListener {

    private var surveyViewModel: SurveyViewModel? = null
    private var surveyId: String? = null
    private var survey: Survey? = null
    private var optionAdapter: SurveyOptionAdapter? = null

    /** The user's answers as loaded, which the vote replaces. */
    private var oldSelect: List<Survey.Option>? = null

    private var tvTitleSurvey: AppCompatTextView? = null
    private var rvOption: RecyclerView? = null
    private var btnVote: AppCompatButton? = null

    override fun getViewLayoutId(): Int = R.layout.ms_fragment_select_survey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surveyViewModel =
            ViewModelProvider(this, (requireActivity() as MainChatActivity).viewModelFactory).get(
                SurveyViewModel::class.java
            )
        surveyId = arguments?.getString(ARG_SURVEY_ID)
        val conversationKey = arguments?.getString(ARG_CONVERSATION_KEY)
        if (surveyId.isNullOrEmpty() || conversationKey.isNullOrEmpty()) {
            activity?.onBackPressed()
            return
        }
        surveyViewModel?.loadConversation(conversationKey)
        if (surveyViewModel?.conversation == null) {
            activity?.onBackPressed()
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        val viewModel = surveyViewModel ?: return
        val id = surveyId ?: return
        view.findViewById<AppCompatTextView>(R.id.tvTitleToolbar)?.setText(R.string.ms_vote)
        tvTitleSurvey = view.findViewById(R.id.tvTitleSurvey)
        rvOption = view.findViewById(R.id.rvOption)
        btnVote = view.findViewById(R.id.btnVote)
        rvOption?.layoutManager = LinearLayoutManager(requireContext())
        btnVote?.setOnClickListener(this)

        // loadSurvey answers through the create LiveData.
        viewModel.createSurveyLiveData().observe(this) { resource ->
            if (resource.state == Resource.State.SUCCESS) {
                resource.value?.let { bindSurvey(it) }
            }
        }
        // Another member voted or added an option: the survey is read again.
        viewModel.changeSurveyLiveData().observe(this) {
            viewModel.loadSurvey(id)
        }
        viewModel.voteOptionLiveData().observe(this) { resource ->
            hideDialogLoading()
            when (resource.state) {
                Resource.State.SUCCESS -> {
                    resource.value?.let { bindSurvey(it) }
                }
                Resource.State.ERROR -> {
                    val message = resource.throwable?.message
                    if (message.isNullOrEmpty()) {
                        ToastUtils.showToast(requireContext(), R.string.ms_error_occur)
                    } else {
                        ToastUtils.showToast(requireContext(), message)
                    }
                }
                else -> {}
            }
        }
        viewModel.loadSurvey(id)
    }

    private fun bindSurvey(survey: Survey) {
        this.survey = survey
        tvTitleSurvey?.text = survey.title
        // The stored poll keeps the voters; the user's answers and the others' counts follow them.
        val me = ReengAccountHandler.getInstance(requireContext()).myNumber
        survey.options?.forEach {
            it.selected = it.voters?.contains(me) == true
            it.countSelectExcludeUser = it.countSelectOption - if (it.selected) 1 else 0
        }
        oldSelect = survey.options?.filter { it.selected }
        val adapter = SurveyOptionAdapter(survey, this)
        adapter.countAllSelect = survey.getCountSelectWhenEdit()
        adapter.submitList(survey.options)
        optionAdapter = adapter
        rvOption?.adapter = adapter
        btnVote?.visibility = if (survey.close == 1) View.GONE else View.VISIBLE
    }

    /** Every vote, counting the user's current answers as they are being edited. */
    private fun Survey.getCountSelectWhenEdit(): Int {
        var count = 0
        options?.forEach { count += it.countSelectExcludeUser + if (it.selected) 1 else 0 }
        return count
    }

    override fun clickSelect(
        option: Survey.Option,
        position: Int,
        viewHolder: SurveyOptionAdapter.SurveyOptionViewHolder
    ) {
        val survey = survey ?: return
        if (survey.close == 1) return
        val select = !option.selected
        if (select && survey.choice != 2) {
            // One answer only: the other answers are dropped.
            survey.options?.forEach { it.selected = false }
        }
        option.selected = select
        optionAdapter?.countAllSelect = survey.getCountSelectWhenEdit()
        optionAdapter?.notifyDataSetChanged()
    }

    override fun clickDetail(
        option: Survey.Option,
        position: Int,
        viewHolder: SurveyOptionAdapter.SurveyOptionViewHolder
    ) {
        if (option.countSelectOption > 0) {
            DetailSelectionOptionBottomSheet.newInstance(surveyId, option.id)
                .show(childFragmentManager, "DetailSelectionOptionBottomSheet")
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v == btnVote) {
            val survey = survey ?: return
            val options = optionAdapter?.items ?: return
            showDialogLoading(R.string.ms_loading)
            // Action 2 sends the vote; lower actions only add options.
            surveyViewModel?.voteOption(survey, oldSelect, 2, options)
        }
    }

    companion object {
        private const val ARG_SURVEY_ID = "survey_id"
        private const val ARG_CONVERSATION_KEY = "conversation_key"

        fun newInstance(surveyId: String?, conversationKey: String?): SelectSurveyFragment {
            return SelectSurveyFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SURVEY_ID, surveyId)
                    putString(ARG_CONVERSATION_KEY, conversationKey)
                }
            }
        }
    }
}
