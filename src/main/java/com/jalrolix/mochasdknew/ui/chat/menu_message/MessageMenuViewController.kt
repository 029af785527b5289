/*
 * Shows a grid popup of actions for a chat message on top of the chat's CoordinatorLayout and
 * removes it again with a slide animation. showMenuMessage builds the item list, creates the
 * adapter if there is none, inflates a new overlay root, adds it to rootViewChat and animates it
 * in once it is laid out. Tapping an item passes its id to MainViewModel.selectActionMenu and then
 * hides the menu, and tapping the overlay background hides it too. hideMenu and animationHideMenu
 * read the lateinit views, so they may only run after showMenuMessage has set them.
 */
package com.jalrolix.mochasdknew.ui.chat.menu_message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.listener.AdapterClickListener
import com.jalrolix.mochasdknew.model.MessageMenuModel
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.util.AnimationUtil
import com.jalrolix.mochasdknew.widget.CustomGridLayoutManager

class MessageMenuViewController(
    private val context: Context,
    private val mainViewModel: MainViewModel,
    private val rootViewChat: CoordinatorLayout
) : View.OnClickListener {
    var isShowing = false
    private var messageMenuAdapter: MessageMenuAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewRoot: ViewGroup

    fun showMenuMessage(
        conversation: Conversation?,
        message: Message
    ) {
        isShowing = true
        val items: MutableList<MessageMenuModel> = getItemListForMessage(conversation, message)
        // The adapter is kept between shows and is cleared only when a hide animation ends.
        if (messageMenuAdapter == null) {
            messageMenuAdapter =
                MessageMenuAdapter(object : AdapterClickListener<MessageMenuModel?> {
                    override fun itemClick(
                        model: MessageMenuModel?,
                        position: Int,
                        baseViewHolder: BaseViewHolder<*>?
                    ) {
                        mainViewModel.selectActionMenu(model!!.id)
                        hideMenu()
                    }
                })
        }
        messageMenuAdapter?.submitList(items)
        // Each show inflates a new overlay, and attachToRoot is false because the overlay is added
        // explicitly below.
        viewRoot = LayoutInflater.from(context)
            .inflate(R.layout.ms_layout_menu_message, rootViewChat, false) as ViewGroup
        recyclerView = viewRoot.findViewById(R.id.recyclerView)
        viewRoot.setOnClickListener(this)
        // Columns follow the item count, capped at four: 6 items give 4 columns, 3 give 3, and 0
        // give 1, since a grid needs at least one span.
        val spanCount = if (items.size > 4) 4 else maxOf(1, items.size)
        recyclerView.setLayoutManager(CustomGridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false))
        recyclerView.setAdapter(messageMenuAdapter)
        rootViewChat.addView(viewRoot)
        // Posting delays the slide-in until the overlay has been attached and measured.
        viewRoot.post { AnimationUtil.slideBottomShowItem(viewRoot, recyclerView) }
    }

    override fun onClick(v: View?) {
        hideMenu()
    }

    private fun getItemListForMessage(
        conversation: Conversation?,
        msg: Message
    ): MutableList<MessageMenuModel> {
        if (conversation != null) {
            val isSuperAdmin = conversation.isAdmin
            if (!isSuperAdmin && 1 == conversation.type) {
                conversation.isPermissionGroupSendAnyMessage()
                conversation.isPermissionGroupForwardMessage()
                conversation.isPermissionGroupPinMessage()
            }
        }
        val items: MutableList<MessageMenuModel> = ArrayList()
        msg.messageType
        msg.direction
        return items
    }


    fun hideMenu() {
        // Removing the listener stops more background taps from starting another hide while this
        // one runs.
        viewRoot.setOnClickListener(null)
        isShowing = false
        animationHideMenu()
    }

    private fun animationHideMenu() {
        // The current views are captured so the end callback removes this overlay, even if a newer
        // menu has replaced viewRoot by then.
        val menuRoot = viewRoot
        val menuList = recyclerView
        menuRoot.post {
            AnimationUtil.slideBottomHideItem(menuRoot, menuList, object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {}
                override fun onTransitionEnd(transition: Transition) {
                    rootViewChat.removeView(menuRoot)
                    // The adapter is dropped only if no newer menu was shown during the animation,
                    // because a newer menu is still using it.
                    if (viewRoot === menuRoot) messageMenuAdapter = null
                }

                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionResume(transition: Transition) {}
            })
        }
    }
}
