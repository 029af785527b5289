/*
 * Opens an AvatarGroupCropFragment on the stored photo path; the cast throws if the fragment's
 * activity is not a MainChatActivity.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.crop_image.AvatarGroupCropFragment

internal fun openAvatarGroupCrop(fragment: ConversationSettingFragment) {
    val activity = fragment.getActivity() as MainChatActivity
    activity.addFragment(AvatarGroupCropFragment.newInstance(fragment.currentFilePath))
}
