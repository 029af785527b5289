/*
 * Shows a pager of reaction pages, each page a holder with its own vertical list of people.
 * PageViewHolder hands a page's list to a nested UserReactionAdapter through submitList, and each
 * UserReactionViewHolder draws one person's name, avatar and row of reaction icons.
 */
package com.jalrolix.mochasdknew.ui.reaction_detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.common.EmojiLoaderManger
import com.jalrolix.mochasdknew.glide.AvatarLoaderManager
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.RoundedImageView

/**
 * Pages of ReactionDetailBottomSheet's pager: page 0 lists everyone who reacted with all their
 * reactions, each other page the people of one reaction type. Rows come sorted by the view model.
 */
class ReactionPageAdapter : BaseAdapter<PageReactionData, ReactionPageAdapter.PageViewHolder>() {

    /**
     * Every page uses the same ms_item_page_reaction layout; only the list submitted on bind
     * differs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        return PageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.ms_item_page_reaction, parent, false)
        )
    }

    /**
     * Each page holder keeps one UserReactionAdapter for its whole life, so rebinding it to
     * another page only submits a new list.
     */
    class PageViewHolder(view: View) : BaseViewHolder<PageReactionData>(view) {
        private val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        private val userAdapter = UserReactionAdapter()

        init {
            recyclerView.layoutManager = CustomLinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = userAdapter
        }

        override fun bindObject(page: PageReactionData) {
            super.bindObject(page)
            userAdapter.submitList(page?.list)
        }
    }

    /**
     * Only chooses the row layout, inflating ms_item_user_reaction into a UserReactionViewHolder.
     */
    class UserReactionAdapter : BaseAdapter<ReactionData, UserReactionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserReactionViewHolder {
            return UserReactionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.ms_item_user_reaction, parent, false)
            )
        }
    }

    class UserReactionViewHolder(view: View) : BaseViewHolder<ReactionData>(view) {
        private val ivAvatar: RoundedImageView = view.findViewById(R.id.ivAvatar)
        private val tvName: AppCompatTextView = view.findViewById(R.id.tvName)
        private val layoutReaction: LinearLayout = view.findViewById(R.id.layoutReaction)

        override fun bindObject(item: ReactionData) {
            super.bindObject(item)
            item ?: return
            tvName.text = item.holder.showName
            // The avatar is loaded from the same holder object whose showName is shown above.
            AvatarLoaderManager.getInstance().showAvatarUser(ivAvatar, item.holder)
            // One icon for each reaction type this person used.
            layoutReaction.removeAllViews()
            // Every icon is a square of ms_size_icon_remove_react pixels, read from resources on
            // each bind.
            val size = resources.getDimensionPixelSize(R.dimen.ms_size_icon_remove_react)
            item.listReaction.forEach { reaction ->
                val icon = AppCompatImageView(context)
                // Icons are added in the order of listReaction, so a person with two reaction
                // types shows two icons in that order; they are rebuilt on every bind because
                // holders are recycled between people.
                layoutReaction.addView(icon, LinearLayout.LayoutParams(size, size))
                EmojiLoaderManger.getInstance(context).showReaction(icon, reaction.key)
            }
        }
    }
}
