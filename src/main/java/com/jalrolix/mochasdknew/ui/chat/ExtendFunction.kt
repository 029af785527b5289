/*
 * Holds three integer ids, with data-class equality and copy.
 */
package com.jalrolix.mochasdknew.ui.chat

data class ExtendFunction(val idString: Int, val icId: Int, val funcId: Int)
