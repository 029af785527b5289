package com.jalrolix.mochasdknew.common

import android.view.View
import com.jalrolix.mochasdknew.base.BaseViewHolder

/**
 * The loading row (ms_item_load_more) shown for a LoadMore item; it binds no data.
 */
class LoadMoreViewHolder<O>(view: View) : BaseViewHolder<O>(view)
