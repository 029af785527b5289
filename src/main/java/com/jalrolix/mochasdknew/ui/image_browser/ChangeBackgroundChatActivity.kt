/*
 * Lets the user pick a chat background for one conversation from a grid of bundled images. The
 * conversation arrives as JSON in the ms_key_data intent extra and is parsed into the view model;
 * without it the screen closes at once. Taps reach the view model's selectedItem and indexSelected
 * through ChooseImageAdapter's delegate, and those two fields hold at most one selection. Done
 * hands off to changeBackground, and the list comes from loadData through listImageLiveData.
 */
package com.jalrolix.mochasdknew.ui.image_browser

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.core.model.FileMedia
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.widget.CustomGridLayoutManager

class ChangeBackgroundChatActivity : BaseChatActivity() {

    private val viewModelFactory by lazy { SDKViewModelFactory(application) }

    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ChangeBackgroundChatViewModel::class.java)
    }

    private lateinit var recyclerView: RecyclerView

    private lateinit var btnDone: View

    private val adapter by lazy {
        ChooseImageAdapter()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ms_activity_change_background_chat)
        // Malformed JSON is only logged; currentConversation then stays null, and the check below
        // closes the screen.
        try {
            val json = intent.getStringExtra("ms_key_data")
            if (!json.isNullOrEmpty()) {
                viewModel.currentConversation =
                    GsonProvider.gsonInstance.fromJson(json, Conversation::class.java)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Returning here also stops the rest of setup, including the lateinit btnDone, from
        // running on a screen that is already closing.
        if (viewModel.currentConversation == null) {
            finish()
            return
        }
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<View>(R.id.btnCamera)?.setOnClickListener {

        }
        btnDone = findViewById(R.id.btnDone)
        btnDone.setOnClickListener {
            viewModel.changeBackground(this)
        }
        adapter.delegate = object : ChooseImageAdapter.Delegate {
            override fun click(position: Int, item: FileMedia?) {
                item?.let {
                    // The tapped item's flag is flipped, so tapping the selected item again
                    // deselects it and resets indexSelected to -1.
                    it.isSelect = !it.isSelect
                    adapter.notifyItemChanged(position)
                    if (it.isSelect) {
                        // Only one background can be selected: clear the previous one
                        if (viewModel.indexSelected >= 0) {
                            viewModel.selectedItem?.isSelect = false
                            // indexSelected holds the item's indexSelect, which loadData sets to
                            // its position in the list, so it also serves as the adapter position
                            // to redraw.
                            adapter.notifyItemChanged(viewModel.indexSelected)
                        }
                        viewModel.indexSelected = it.indexSelect
                        viewModel.selectedItem = it
                    } else {
                        viewModel.indexSelected = -1
                        viewModel.selectedItem = null
                    }
                    // Done is enabled only while the last tapped item is selected.
                    btnDone.isEnabled = it.isSelect
                }
            }
        }
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.let { rc ->
            if (rc.layoutManager == null) {
                // A layout manager already set from the layout is kept; otherwise a vertical grid
                // of three columns is used.
                rc.layoutManager = CustomGridLayoutManager(rc.context , 3,GridLayoutManager.VERTICAL , false)
            }
            rc.setHasFixedSize(true)
            rc.adapter = this.adapter
        }
        viewModel.listImageLiveData.observe(this, Observer { listFileMedia ->
            adapter.updateItems(listFileMedia)
        })
        viewModel.loadData()
    }

}
