/*
 * The panel is created on the first show, added to the coordinator's bottom edge with height 0 and
 * hidden. From then on it is reused until onDestroy detaches it. show sizes it and optionally
 * slides it up, hide cancels any slide and hides it, and a tap on a cell calls whatever listener
 * is set at that moment. The list of functions is fixed when the panel is built, so changes to the
 * conversation type or the host switch show only after a rebuild.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.SettingHandler

/**
 * The function panel under the chat input (the "+" button): a grid of ExtendFunction items added
 * at the bottom of the chat's coordinatorLayout. Function ids, as ChatFragment.onFuncBottom reads
 * them: 0 location, 1 voice, 2 contact, 3 file, 4 divine, 5 survey, 6 self-destruct timer.
 * Divine pairs the user with the other person, so it is offered in personal chats (type 0) only,
 * and only while the host's switch enable_func_horoscope is on; surveys belong to groups (type 1)
 * only.
 */
class ExtendFunctionViewController(
    private val viewBinding: ViewChatContainer,
    private val conversation: Conversation
) {
    /**
     * This is read at tap time, so it may be set before or after the panel is shown. It is cleared
     * by onDestroy, after which taps do nothing.
     */
    private var clickFuncListener: ((ExtendFunction) -> Unit)? = null
    /**
     * This stays null until the first show and becomes null again after onDestroy, so the next
     * show builds a new panel.
     */
    private var panel: RecyclerView? = null

    fun setClickFuncListener(listener: (ExtendFunction) -> Unit) {
        clickFuncListener = listener
    }

    /**
     * Examples of the resulting ids: a personal chat with the switch on gets 0, 1, 2, 3, 4, 6,
     * which is six cells in two rows of four. A group gets 0, 1, 2, 3, 5, 6. Any other
     * conversation type gets the five shared items.
     */
    private fun buildFunctions(): List<ExtendFunction> {
        val list = ArrayList<ExtendFunction>()
        list.add(ExtendFunction(R.string.ms_func_location, R.drawable.ms_ic_func_location, 0))
        list.add(ExtendFunction(R.string.ms_func_voice, R.drawable.ms_ic_func_voice, 1))
        list.add(ExtendFunction(R.string.ms_func_contact, R.drawable.ms_ic_func_contact, 2))
        list.add(ExtendFunction(R.string.ms_func_file, R.drawable.ms_ic_func_file, 3))
        // The host switch is read only here, when the panel is built.
        if (conversation.type == 0 && SettingHandler.getInstance(viewBinding.coordinatorLayout.context).isEnableHoroscope()) {
            list.add(ExtendFunction(R.string.ms_func_divine, R.drawable.ms_ic_func_divine, 4))
        }
        if (conversation.type == 1) {
            list.add(ExtendFunction(R.string.ms_func_survey, R.drawable.ms_ic_func_survey, 5))
        }
        list.add(ExtendFunction(R.string.ms_timed_msg, R.drawable.ms_ic_func_timer, 6))
        return list
    }

    private fun createPanel(): RecyclerView {
        val coordinatorLayout = viewBinding.coordinatorLayout
        val context = coordinatorLayout.context
        val recyclerView = RecyclerView(context)
        recyclerView.id = ViewCompat.generateViewId()
        recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.ms_chat_func_panel_bg))
        recyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT)
        recyclerView.adapter = FunctionAdapter(buildFunctions())
        // The panel starts hidden and only becomes visible through show.
        recyclerView.visibility = View.GONE
        // The height of 0 is a placeholder until show sets the real one. Bottom gravity keeps the
        // panel anchored under the chat content.
        coordinatorLayout.addView(
            recyclerView,
            CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
                gravity = Gravity.BOTTOM
            }
        )
        return recyclerView
    }

    fun isShowing(): Boolean = panel?.visibility == View.VISIBLE

    /** Shows the panel with the given height; with animate it slides up from the bottom edge. */
    fun show(height: Int, animate: Boolean) {
        // The panel is built lazily on the first call and reused after that.
        val view = panel ?: createPanel().also { panel = it }
        val params = view.layoutParams
        // The layout params are reassigned only when the height changes, so repeated shows at the
        // same height do not request a new layout.
        if (params.height != height) {
            params.height = height
            view.layoutParams = params
        }
        view.visibility = View.VISIBLE
        if (animate) {
            // The slide starts one full height below its place and moves up over 200 ms. For
            // example, a height of 600 starts 600 px down.
            view.translationY = height.toFloat()
            view.animate().translationY(0f).setDuration(DURATION_ANIMATION).start()
        } else {
            // This resets any offset left when hide cancelled a slide partway through.
            view.translationY = 0f
        }
    }

    fun hide() {
        // Cancelling first stops a running slide from carrying on after the panel is hidden.
        panel?.animate()?.cancel()
        panel?.visibility = View.GONE
    }

    fun onDestroy() {
        // The panel is taken out of the coordinator so that a later show builds a fresh panel
        // instead of adding a second one.
        panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        panel = null
        clickFuncListener = null
    }

    private inner class FunctionAdapter(private val items: List<ExtendFunction>) :
        RecyclerView.Adapter<FunctionViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FunctionViewHolder {
            val context = parent.context
            // Each cell is padded on all sides, its icon is a fixed square and its title sits
            // centred under the icon.
            val padding = context.resources.getDimensionPixelSize(R.dimen.ms_padding_function_item)
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            val iconSize = context.resources.getDimensionPixelSize(R.dimen.ms_size_function_icon)
            val icon = AppCompatImageView(context)
            root.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
            val title = AppCompatTextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.ms_chat_func_text))
            }
            root.addView(
                title,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            return FunctionViewHolder(root, icon, title)
        }

        override fun onBindViewHolder(holder: FunctionViewHolder, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.icId)
            holder.title.setText(item.idString)
            // The click listener is reset on every bind because recycled holders show different
            // items. The tap is forwarded to clickFuncListener as it stands at tap time.
            holder.itemView.setOnClickListener { clickFuncListener?.invoke(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    private class FunctionViewHolder(
        itemView: View,
        val icon: AppCompatImageView,
        val title: AppCompatTextView
    ) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * The grid has four columns, so the largest list of six functions takes two rows.
         */
        private const val SPAN_COUNT = 4
        private const val DURATION_ANIMATION = 200L
    }
}
