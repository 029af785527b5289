/*
 * One menu entry: an int key plus drawable icon and string title resources.
 */
package com.jalrolix.mochasdknew.ui.contact

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class MenuData(
        val menu: Int,
        @DrawableRes val idIcon: Int,
        @StringRes val idTitle: Int
)
