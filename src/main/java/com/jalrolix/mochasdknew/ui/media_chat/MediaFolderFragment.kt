/*
 * Full-screen fragment that shows the media folder layout for one conversation. Callers build it
 * through newInstance, which packs the Conversation as JSON into the fragment arguments. The
 * view-setup and activity-created hooks only pass through to the base class.
 */
package com.jalrolix.mochasdknew.ui.media_chat

import android.os.Bundle
import android.view.View
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen

class MediaFolderFragment : BaseFragmentFullScreen() {

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_media_folder
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    companion object {
        fun newInstance(conversation: Conversation): MediaFolderFragment {
            val mediaFolderFragment = MediaFolderFragment()
            val bundle = Bundle()
            // The conversation is stored as a JSON string, so a reader must use this same key and
            // parse it back into a Conversation.
            bundle.putString("ms_key_data", GsonProvider.gsonInstance.toJson(conversation))
            mediaFolderFragment.arguments = bundle
            return mediaFolderFragment
        }
    }
}
