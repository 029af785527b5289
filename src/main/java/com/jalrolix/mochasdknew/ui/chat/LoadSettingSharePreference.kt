/*
 * When the setting is on, the keyboard's action key sends the message; when it is off, the input
 * box is left unchanged.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.view.inputmethod.EditorInfo

internal fun ChatFragment.loadSettingSharePreference(isSendInKeyboard: Boolean) {
        if (isSendInKeyboard){
            viewChatContainer.edtInputMessage.imeOptions = EditorInfo.IME_ACTION_SEND;
            viewChatContainer.edtInputMessage.setOnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    viewController.clickSend()
                }
                // True is returned for every action, including ones that are not Send.
                return@setOnEditorActionListener true
            }
        }

    }
