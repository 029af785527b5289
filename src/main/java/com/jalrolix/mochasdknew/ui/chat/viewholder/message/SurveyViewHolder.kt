/*
 * Shows a survey notice in the chat as a centered line of text, with an optional shared survey
 * card placed under it. The constructor builds the layout in code. bindObject shortens the text,
 * adds a tappable vote link unless callState is 15, and then loads the survey on an IO thread.
 * Back on the main thread, it attaches a ViewSurveyMessage taken from cacheViewSurveyMessage, a
 * list passed in so several holders can share the same card views. A card's tag records the holder
 * that owns it. removeViewSurvey detaches the card and clears its survey so the cache treats it as
 * free again.
 */
package com.jalrolix.mochasdknew.ui.chat.viewholder.message

import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.handler.SurveyHandler
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.Survey
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.model.DataMessageAdapter
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageAdapterListener
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.ViewSurveyMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SurveyViewHolder(
    root: LinearLayout,
    var cacheViewSurveyMessage: MutableList<ViewSurveyMessage>,
    private var clickListener: MessageAdapterListener? = null
) : BaseViewHolder<DataMessageAdapter<Any>>(root), View.OnClickListener, ViewSurveyMessage.ViewSurveyListener {

    private var viewSurveyMessage: ViewSurveyMessage? = null

    private var tvNotify: AppCompatTextView? = null
    private var clickAbleSpan: ClickableSpan? = null

    init {
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.layoutParams = (RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)).apply {
            rightMargin = DimensionValue.paddingHorizontalPage
            leftMargin = DimensionValue.paddingHorizontalPage
            topMargin = DimensionValue.contentPadding
        }
        tvNotify = AppCompatTextView(
            ContextThemeWrapper(
                context,
                R.style.MSTextView_Content_Description_Small
            ), null, 0
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textAlignment = View.TEXT_ALIGNMENT_CENTER
            }

            // LinkMovementMethod is what lets the ClickableSpan set in bindObject receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        root.addView(tvNotify!!)
    }

    override fun onClick(v: View?) {
    }

    override fun bindObject(obj: DataMessageAdapter<Any>) {
        super.bindObject(obj)
        val message = obj!!.data as Message
        var content = Utils.getContentMessageSurveyChat(context, message)
        // Text longer than 150 characters keeps its first 147 and gains "...", so a 200-character
        // text becomes exactly 150.
        if(content.length > 150) {
            content = content.substring(0, 147) + "..."
        }
        if (message.callState == 15) {
            tvNotify?.text = content
        } else {
            // The span is created once per holder and reads data at tap time, so it reports
            // whichever message is bound when tapped.
            if (clickAbleSpan == null) {
                clickAbleSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        clickListener?.clickContent(
                            data!!.data as Message,
                            adapterPosition,
                            this@SurveyViewHolder
                        )
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = ContextCompat.getColor(context, R.color.ms_colorMain)
                        ds.isUnderlineText = false
                    }
                }
            }
            // The span runs from content.length to the end, so it covers the space and the vote
            // label but not the notice text.
            val fullContent = "$content ${getString(R.string.ms_vote)}"
            val span = SpannableString(fullContent)
            span.setSpan(
                clickAbleSpan,
                content.length,
                fullContent.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvNotify?.text = span

        }
        message.fileId?.let {surveyId ->
            InstanceSDK.SDKCoroutineScope.launch(Dispatchers.Main) {
                val surveyNew = withContext(Dispatchers.IO) {
                    SurveyHandler.getInstance().loadSurvey(surveyId)
                }
                // The load is asynchronous; if the holder was rebound to a different message
                // object while it ran, the result is dropped.
                if (data?.data !== message) return@launch
                if (surveyNew != null && tvNotify != null) {
                    if (message.isTagAll) {
                        if(viewSurveyMessage == null){
                            // Reuse a free cached view or the one already showing this survey
                            for (viewMessage in cacheViewSurveyMessage) {
                                // A cached card is chosen if it is free or already shows this
                                // survey; later matches overwrite earlier ones, so the last match
                                // in the list wins.
                                if(viewMessage.currentSurvey == null || viewMessage.currentSurvey?.id == surveyId){
                                    viewSurveyMessage = viewMessage
                                }
                                // A card already showing this survey may still be attached to
                                // another holder, so that holder is made to detach it before it is
                                // reused here.
                                if(viewMessage.currentSurvey?.id == surveyId && viewSurveyMessage != null) {
                                    val holder = viewSurveyMessage?.tag
                                    if(holder is SurveyViewHolder) holder.removeViewSurvey()
                                }
                            }
                            // No suitable card was found in the cache, so a new one is created and
                            // added to the shared list for other holders to reuse.
                            if(viewSurveyMessage == null) {
                                viewSurveyMessage = ViewSurveyMessage(context)
                                cacheViewSurveyMessage.add(viewSurveyMessage!!)
                            }
                            viewSurveyMessage?.tag = this@SurveyViewHolder
                            (itemView as LinearLayout).addView(viewSurveyMessage)
                        }

                        // This runs for a newly attached card and for one kept from an earlier
                        // bind, so visibility, listener and survey are refreshed each time.
                        viewSurveyMessage?.visibility = View.VISIBLE
                        viewSurveyMessage?.listener = this@SurveyViewHolder
                        viewSurveyMessage?.bindSurvey(surveyNew)
                    } else {
                        // A survey that is not tagged to all, a failed load or a missing fileId
                        // removes any attached card.
                        removeViewSurvey()
                    }
                } else {
                    removeViewSurvey()
                }
            }
        } ?: removeViewSurvey()
    }

    override fun bindAny(any: Any?) {
        super.bindAny(any)
        val message = (any as DataMessageAdapter<Any>).data as Message
    }

    /**
     * Tapping the card reports the same event as the vote link, using the currently bound message.
     */
    override fun onClickSee(survey: Survey) {
        clickListener?.clickContent(
            data!!.data as Message,
            adapterPosition,
            this
        )
    }

    override fun onLayoutChange(height: Int) {
        clickListener?.onLayoutChange(height)
    }

    fun removeViewSurvey(){
        viewSurveyMessage?.let {
            (itemView as LinearLayout).removeView(viewSurveyMessage)
            // Clearing currentSurvey marks the card as free, so the cache loop in bindObject can
            // hand it to another holder.
            it.currentSurvey = null
        }
        viewSurveyMessage = null
    }
}
