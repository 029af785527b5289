/*
 * Each call builds a new three-entry menu for a sent message, in the order delete only for me,
 * delete for all, then exit, each with a string, a number and an icon.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.MenuItem

    internal val createMenuDeleteSendMessage:() -> ArrayList<MenuItem> = {
        val listMenu = ArrayList<MenuItem>()
        listMenu.add(MenuItem(R.string.ms_delete_only_me, 3, R.drawable.ms_ic_delete_only_me))
        listMenu.add(MenuItem(R.string.ms_delete_for_all, 4, R.drawable.ms_ic_delete_for_all))
        listMenu.add(MenuItem(R.string.ms_exit, 0, R.drawable.ms_ic_menu_exit))
        listMenu
    }
