/*
 * Holds page, row, button and app-bar pixel sizes for the SDK. Each is computed from the shared
 * context on first read and cached after that. Status and system bar heights are filled in by
 * initValue.
 */
package com.jalrolix.mochasdknew.util

import android.content.Context
import com.jalrolix.mochasdknew.R

object DimensionValue {
    /**
     * Must be set before the first read of any lazy size or any call to initValue, since each of
     * them dereferences it with !!. Replacing it later leaves sizes already cached unchanged.
     */
    var context: Context? = null
    val paddingPage: Int by lazy { Utils.dpToPx(15f, context!!) }
    val paddingRowVertical: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_padding_row_vertical,
            context!!
        )
    }
    val paddingHorizontalPage: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_padding_page,
            context!!
        )
    }
    val contentPadding: Int by lazy { Utils.dpToPx(10f, context!!) }
    val buttonPadding: Int by lazy { Utils.dpToPx(5f, context!!) }
    val appbarHeight: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_app_bar_height,
            context!!
        )
    }
    val topAppbarHeight: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_height_appbar,
            context!!
        )
    }
    val bottomRoundedAppbarHeight: Int by lazy {
        AndroidUtils.convertDpToPx(
            R.dimen.ms_height_bottom_rounded_appbar,
            context!!
        )
    }
    var statusBarHeight: Int = 0
    var systemBarHeight: Int = 0

    fun initValue() {
        statusBarHeight = Utils.getStatusBarHeight(context!!)
        systemBarHeight = Utils.getSoftNavigationBarSize(context!!.resources)
    }

}
