/*
 * Shows, in a bottom sheet, the users who chose one option of a survey. The whole view tree is
 * built in code: a title, a divider and a height-capped RecyclerView stacked in a vertical
 * LinearLayout. A coroutine on a Main-dispatcher scope loads the survey on the IO dispatcher, then
 * fills the title with the option's count and title and hands the option's voters to an inline
 * adapter. Each row turns a phone number into either the current user's label or a contact name,
 * plus an avatar. The scope is cancelled in onDestroyView, and callers are expected to build the
 * sheet through newInstance so both ids are in the arguments.
 */
package com.jalrolix.mochasdknew.ui.survey

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.jalrolix.core.handler.SurveyHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.addRipple
import com.jalrolix.mochasdknew.util.getToPx
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.RoundedImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads its survey id and option id only from the fragment arguments, so it keeps no other state
 * between creation and display.
 */
class DetailSelectionOptionBottomSheet : BottomSheetDialogFragment() {
    private lateinit var tabLayout: TabLayout

    /**
     * Created on first use in onCreateView; it is not bound to viewLifecycleOwner, so the cancel
     * in onDestroyView is what stops a pending load from updating detached views.
     */
    private val dialogScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }
    private lateinit var adapterUser: BaseAdapter<String, BaseViewHolder<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the dialog title and applies the sheet theme, so the rounded white background set
        // on the root layout gives the sheet its visible shape.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MSBottomSheetTransparentDialogTheme)
    }

    /**
     * Needed because androidx.appcompat.view.ContextThemeWrapper, used for the styled text views,
     * is restricted library API.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This local shadows the container parameter; the parent passed in is ignored and the new
        // layout is returned unattached, as onCreateView requires.
        val container = LinearLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.ms_bg_round_top_white)
        }

        // Left empty here and filled only after the survey loads, so it stays blank if the survey
        // or option is not found.
        val textTitle = AppCompatTextView(ContextThemeWrapper(context, R.style.MSTextView_Title), null, 0).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = 20.getToPx()
                leftMargin = DimensionValue.paddingHorizontalPage
                rightMargin = DimensionValue.paddingHorizontalPage
            }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(ContextCompat.getColor(context, R.color.ms_colorBlack))
        }
        container.addView(textTitle)

        val viewDivider = View(context).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.getToPx()
                ).apply {
                    topMargin = 22.getToPx()
                }

            setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.ms_gray_light
                )
            )
        }
        container.addView(viewDivider)

        // The list is at most 375dp tall, less on screens without enough room
        val maxHeight =
            if ((PhoneSizeHolder.heightPixels - DimensionValue.statusBarHeight - DimensionValue.systemBarHeight - 30.getToPx()) < 375.getToPx()) {
                (PhoneSizeHolder.heightPixels - DimensionValue.statusBarHeight - DimensionValue.systemBarHeight - 30.getToPx())
            } else {
                // Example with a density of 3: a 2000px screen minus a 60px status bar, a 120px
                // system bar and 90px (30dp) gives 1730px, which is more than 1125px (375dp), so
                // 1125px is used.
                375.getToPx()
            }

        // A fixed height instead of wrap_content, so the sheet keeps the same list height however
        // few voters there are.
        val recyclerView = RecyclerView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxHeight
            )
            layoutManager =
                CustomLinearLayoutManager(
                    context,
                    RecyclerView.VERTICAL,
                    false
                )
        }
        container.addView(recyclerView)

        dialogScope.launch {
            val survey = withContext(Dispatchers.IO) {
                // A missing survey id argument is passed on as an empty string; the loaded survey,
                // or null, is returned to the Main dispatcher for the view updates below.
                SurveyHandler.getInstance().loadSurvey(arguments?.getString(ARG_SURVEY_ID) ?: "")
            }

            // When no survey comes back, nothing below runs: the title stays empty and the list
            // never gets an adapter.
            survey?.apply {
                // lastOrNull means that if several options share the requested id, the last one in
                // the list wins; null options or no match leave option null.
                val option = options?.lastOrNull { it.id == arguments?.getString(ARG_OPTION_ID) }
                option?.apply {
                    // Formats the option's selection count and its title into the header string.
                    textTitle.text = getString(
                        R.string.ms_count_user_selected_option,
                        countSelectOption,
                        title
                    )
                }

                // Built inline after loading, so the rows can use the fragment's context and the
                // views created in onCreateViewHolder.
                val adapter = object : BaseAdapter<String, BaseViewHolder<String>>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): BaseViewHolder<String> {
                        val context = parent.context
                        val container = LinearLayout(context).apply {
                            layoutParams = RecyclerView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            setPadding(
                                DimensionValue.paddingHorizontalPage,
                                DimensionValue.paddingRowVertical,
                                DimensionValue.paddingHorizontalPage,
                                DimensionValue.paddingRowVertical
                            )
                            orientation = LinearLayout.HORIZONTAL
                            addRipple(this)
                        }

                        // The avatar and the name view are created once per holder and captured by
                        // the holder object below, so each row updates only its own views.
                        val imgAvatar = RoundedImageView(requireContext()).apply {
                            layoutParams = LinearLayout.LayoutParams(29.getToPx(), 29.getToPx()).apply {
                                gravity = Gravity.CENTER_VERTICAL
                            }
                            radius = 10.getToPx()
                        }
                        container.addView(imgAvatar)

                        // Styled through a ContextThemeWrapper, since the text appearance comes
                        // from the style and not from XML attributes.
                        val tvUser = AppCompatTextView(ContextThemeWrapper(requireContext(), R.style.MSTextView_Content), null, 0).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                leftMargin = DimensionValue.contentPadding
                                gravity = Gravity.CENTER_VERTICAL
                            }
                        }
                        container.addView(tvUser)

                        // The holder also acts as its own click listener, registered on the whole
                        // row, which already carries a ripple.
                        return object :
                            BaseViewHolder<String>(container),
                            View.OnClickListener {
                            init {
                                itemView.setOnClickListener(this)
                            }

                            override fun onClick(v: View?) {}

                            // Compares the bound phone number with the SDK's own number: on a
                            // match it shows that user's avatar and the ms_you string, otherwise
                            // it looks the number up in the in-memory contacts for the name and
                            // the avatar.
                            override fun bindObject(item: String) {
                                super.bindObject(item)
                                if (data == MochaSDKManager.getInstance().myNumber) {
                                    AvatarLoaderManager.getInstance()
                                        .showAvatarUser(imgAvatar, data!!)
                                    tvUser.setText(R.string.ms_you)
                                } else {
                                    val phoneNumber =
                                        ContactHandler.getInstance(this.context)
                                            .findPhoneNumberInMem(data!!)
                                    tvUser.text = phoneNumber.showName
                                    AvatarLoaderManager.getInstance()
                                        .showAvatarUser(
                                            imgAvatar,
                                            phoneNumber
                                        )
                                }
                            }
                        }
                    }
                }
                recyclerView.adapter = adapter
                // With no matching option or no voters this submits null, leaving the list empty.
                adapter.submitList(option?.voters)
            }
        }

        return container
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the load after the base teardown; a survey arriving later no longer writes to
        // the old title or list.
        dialogScope.cancel()
    }

    companion object {
        private const val ARG_SURVEY_ID = "survey_id"
        private const val ARG_OPTION_ID = "option_id"

        /**
         * surveyId may be null and is stored as such; onCreateView then reads it back as an empty
         * string.
         */
        fun newInstance(surveyId: String?, optionId: String) =
            DetailSelectionOptionBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_SURVEY_ID, surveyId)
                    putString(ARG_OPTION_ID, optionId)
                }
            }
    }
}
