package com.jalrolix.mochasdknew.widget

/**
 * A tap on a detected part of a message text. type: 1 phone number, 2 e-mail, 3 web link,
 * 4 link with the app's own scheme.
 */
interface SmartTextClickListener {
    fun onSmartTextClick(text: String?, type: Int)
}
