/*
 * Renders one sticker collection row in the sticker store, showing the name, the sticker count, a
 * new or update badge, a state icon and the collection icon loaded with Glide. typeTab 1 gives
 * downloaded collections an update or delete icon, and other tabs give them a completed icon. Taps
 * on the state icon and on the whole row go to the OnClickStateSticker listener. Both click
 * listeners are set again on each bind, so they capture the collection bound at that moment.
 */
package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jalrolix.core.listener.OnSingleClickListener
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.ui.sticker.StickerStoreAdapter

class StickerStoreViewHolder(
    view: View,
    private val typeTab: Int,
    private val listener: StickerStoreAdapter.OnClickStateSticker?
) :
    BaseViewHolder<StickerCollection>(view) {

    private val viewContainer: View = view.findViewById(R.id.layout_root)
    private val tvNameSticker: AppCompatTextView = view.findViewById(R.id.tv_sticker_name)
    private val tvAmountSticker: AppCompatTextView = view.findViewById(R.id.tv_sticker_amount)
    private val tvNew: AppCompatTextView = view.findViewById(R.id.tv_new)
    private val tvUpdate: AppCompatTextView = view.findViewById(R.id.tv_update)
    private val ivStickerAvatar: AppCompatImageView = view.findViewById(R.id.iv_avatar_sticker)
    private val ivStickerState: AppCompatImageView = view.findViewById(R.id.iv_state_sticker)

    override fun bindObject(`object`: StickerCollection) {
        super.bindObject(`object`)
        `object`?.let { collection ->
            tvNameSticker.text = `object`.name
            val amount = `object`.numberSticker
            // Only counts above 1 use the plural string, so 0 and 1 both use the single form and 5
            // uses the plural.
            val strAmount = if (amount > 1) {
                resources.getString(R.string.ms_amount_stickers_text, amount)
            } else {
                resources.getString(R.string.ms_amount_stickers_text_single, amount)
            }
            tvAmountSticker.text = strAmount

            // The new badge needs a collection that is new and not yet downloaded. Every other
            // case can show only the update badge, so the two badges are never visible together.
            if (`object`.isNewCollection && !`object`.isDownloaded) {
                tvNew.visibility = View.VISIBLE
                tvUpdate.visibility = View.GONE
            } else {
                tvUpdate.visibility =
                    if (`object`.isUpdateCollection) View.VISIBLE else View.GONE
                tvNew.visibility = View.GONE
            }

            // Icon choice: not downloaded gives download; downloaded on tab 1 gives update or
            // delete depending on the update flag; downloaded on any other tab gives complete.
            if (`object`.isDownloaded) {
                if (typeTab == 1) {
                    // my sticker
                    if (`object`.isUpdateCollection) {
                        ivStickerState.setImageResource(R.drawable.ms_ic_update_sticker)
                    } else {
                        ivStickerState.setImageResource(R.drawable.ms_ic_delete_sticker)
                    }
                } else {
                    ivStickerState.setImageResource(R.drawable.ms_ic_complete_sticker)
                }
            } else {
                ivStickerState.setImageResource(R.drawable.ms_ic_download_sticker)
            }
            try {
                // While loading, the default sticker icon is shown; on error, the member avatar is
                // shown. Only the decoded resource is cached on disk.
                Glide.with(ivStickerAvatar).load(`object`.getFullUrlIcon(context))
                    .apply(
                        RequestOptions().apply(
                            RequestOptions().placeholder(R.drawable.ms_ic_sticker_default)
                                .error(R.drawable.ms_df_avatar_member)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).autoClone()
                        )
                    )
                    .into(ivStickerAvatar)
            } catch (ex: Exception) {
                // a failed icon load leaves the avatar unchanged
            }

            ivStickerState.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // The action comes from the downloaded and update flags alone, not from
                    // typeTab. An update triggers download with true, a plain downloaded
                    // collection triggers delete, and a collection that is not downloaded triggers
                    // download with false.
                    if (`object`.isDownloaded) {
                        if (`object`.isUpdateCollection) {
                            listener?.onClickDownloadSticker(`object`, true)
                        } else {
                            listener?.onClickDeleteSticker(`object`)
                        }
                    } else {
                        listener?.onClickDownloadSticker(`object`, false)
                    }
                }
            })

            // A tap anywhere else on the row reports the whole collection as an item click.
            viewContainer.setOnClickListener { listener?.onClickItemSticker(`object`) }
        }
    }
}
