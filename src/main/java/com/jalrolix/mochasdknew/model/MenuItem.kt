/*
 * Menu entry identified by title and menu ids, with an icon id of -1 and no title string by
 * default.
 */
package com.jalrolix.mochasdknew.model

data class MenuItem(val idTitle: Int, val menuId: Int, var idIcon: Int = -1, var titleString: String? = null)
